package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ConnectionTest {
    /** Logs the peer in; a phone left signed in by another test signs out first. */
    private static void logIn(Peer peer) throws Exception {
        // Tests share one phone and its static session state, so a session left by an earlier test
        // is ended before this login.
        if (SessionManager.isLoggedIn()) {
            SettingsTest.signOut();
        }
        Phone.login(peer.user, peer.password);
    }

    /** Settings -> Connection -> Connection type -> HTTP, sign out, sign in: the session runs over BOSH. */
    @Test
    public void withConnectionTypeHttpTheLoginRunsOverBosh() throws Exception {
        Peer peer = Peer.create("bosh");
        logIn(peer);
        SettingsTest.setConnectionType("httpItem");
        assertEquals(2, AppController.getSettings().transport);
        // The chosen transport only shows in the connection after a new login, so the test signs
        // out and logs in again.
        SettingsTest.signOut();
        Phone.login(peer.user, peer.password);
        assertEquals(2, AppController.getConnection().getTransportType());
        // Over HTTP the session has no socket connection object.
        assertNull(SessionManager.getXmppConnection());
        assertTrue(Phone.waitForScreen(RosterScreen.class, 10000) instanceof RosterScreen);
    }

    /** Automatic, and nothing listens on the socket port: the login falls back to BOSH. */
    @Test
    public void automaticFallsBackToBoshWhenTheSocketPortIsClosed() throws Exception {
        Peer peer = Peer.create("auto");
        logIn(peer);
        SettingsTest.setConnectionType("autoItem");
        assertEquals(4, AppController.getSettings().transport);
        SettingsTest.signOut();
        // Only the login runs against the host with the closed port. The settings change before it
        // must still reach the real server.
        withSocketPortClosed(() -> Phone.login(peer.user, peer.password));
        assertEquals(2, AppController.getConnection().getTransportType());
        assertTrue(Phone.waitForScreen(RosterScreen.class, 10000) instanceof RosterScreen);
    }

    /**
     * TCP chosen and the socket port closed: "The TCP connection failed" offers TCP, HTTP or
     * offline; unticking "Remember my choice" and taking HTTP logs in over BOSH, and the next sign
     * in asks "How do you want to connect?".
     */
    @Test
    public void aFailedConnectionAndAnUnsetConnectionTypeAskHowToConnectOrWorkOffline() throws Exception {
        Peer peer = Peer.create("ask");
        logIn(peer);
        SettingsTest.setConnectionType("tcpItem"); // TCP
        assertEquals(1, AppController.getSettings().transport);
        SettingsTest.signOut();
        withSocketPortClosed(() -> {
            SettingsTest.signIn(peer.user, peer.password);
            // The screen is checked inside the step, so the failure dialog is reached while the
            // closed-port host is still in place. Type 9 is the screen shown after the failed TCP
            // connection.
            assertEquals(9, messageType(Phone.waitForScreen(RosterActionScreen.class, 10000)));
        });
        // With the choice not remembered, the setting reads 0 afterwards (asserted below), and the
        // next sign-in asks again.
        SettingsTest.fire(RosterActionScreen.class, "rememberChoice"); // untick "Remember my choice"
        SettingsTest.fire(RosterActionScreen.class, "httpOption"); // "Connect with HTTP"
        assertTrue(SettingsTest.waitForLogin(15000));
        assertEquals(2, AppController.getConnection().getTransportType());
        assertEquals(0, AppController.getSettings().transport);

        SettingsTest.signOut();
        SettingsTest.signIn(peer.user, peer.password);
        // Type 8 is the screen asked at sign-in when no connection type is set, as opposed to 9
        // after a failure.
        assertEquals(8, messageType(Phone.waitForScreen(RosterActionScreen.class, 10000)));
        SettingsTest.fire(RosterActionScreen.class, "tcpOption"); // "Connect with TCP"
        assertTrue(SettingsTest.waitForLogin(15000));
        assertEquals(1, AppController.getConnection().getTransportType());
        assertTrue(Phone.waitForScreen(RosterScreen.class, 10000) instanceof RosterScreen);

        SettingsTest.signOut();
        SettingsTest.signIn(peer.user, peer.password);
        // TCP taken from the prompt is not kept either, so the third sign-in asks once more.
        assertEquals(8, messageType(Phone.waitForScreen(RosterActionScreen.class, 10000)));
        SettingsTest.fire(RosterActionScreen.class, "offlineOption"); // "Work offline"
        assertTrue(Phone.waitForScreen(RosterScreen.class, 10000) instanceof RosterScreen);
        // Working offline shows the contact list without opening a session.
        assertFalse(SessionManager.isLoggedIn());
    }

    /**
     * Work offline after a fresh start shows the contact list kept on the phone: a first start signs
     * in and chooses TCP; at the next one the socket fails, and the user works offline.
     */
    @Test
    public void workOfflineAfterAFreshStartShowsTheKeptContacts() throws Exception {
        Peer me = Peer.create("off");
        Peer friend = Peer.create("offf");
        LoginTest.befriend(me, friend);
        File home = Files.createTempDirectory("offline").toFile();
        // Two separate phone processes share one home directory. The first stores TCP, which reads
        // as transport 1 as above. The second is a fresh start that can only show contacts left on
        // disk by the first.
        assertEquals("PRIORITY 1", PhoneProcess.run(home, "offline", me.user, me.password, "TCP"));
        assertEquals("CONTACTS [" + friend.jid() + "]", PhoneProcess.run(home, "offline", me.user, me.password, "-"));
    }

    /** A phone process's step: signs in and chooses TCP, or (fresh start) fails the socket and works offline. */
    static void offlineStep(String user, String password, boolean tcp) throws Exception {
        if (tcp) {
            Phone.login(user, password);
            SettingsTest.setConnectionType("tcpItem");
            System.out.println("PRIORITY " + AppController.getSettings().transport);
            // The process ends here, so the next run sees only what this one left in the home
            // directory.
            System.exit(0);
        }
        // A fresh start with no login, unlike the TCP branch.
        Phone.start();
        withSocketPortClosed(() -> {
            SettingsTest.signIn(user, password);
            assertEquals(9, messageType(Phone.waitForScreen(RosterActionScreen.class, 15000)));
        });
        SettingsTest.fire(RosterActionScreen.class, "offlineOption"); // "Work offline"
        Phone.waitForScreen(RosterScreen.class, 10000);
        java.util.List<String> shown = new java.util.ArrayList<String>();
        for (Object row : ContactsTest.rows()) {
            // The rows mix group headers and contacts, and only contacts are printed.
            if (row instanceof com.quabedor.controller.datatypes.RosterItem) {
                shown.add(((com.quabedor.controller.datatypes.RosterItem) row).jid);
            }
        }
        System.out.println("CONTACTS " + shown);
        System.exit(0);
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs the step with the socket host set to one whose socket port is closed. */
    private static void withSocketPortClosed(Step step) throws Exception {
        // serverHost is a private static of SessionManager. It is swapped by reflection and
        // restored in finally, so a failing step does not leave later logins on the closed-port
        // host.
        Field host = SessionManager.class.getDeclaredField("serverHost");
        host.setAccessible(true);
        Object socketHost = host.get(null);
        host.set(null, "bosh.chat.example"); // a host with no socket port open
        try {
            step.run();
        } finally {
            host.set(null, socketHost);
        }
    }

    private static int messageType(BaseScreen screen) throws Exception {
        // The field is declared on RosterActionScreen, so a screen of another class makes getInt
        // throw IllegalArgumentException.
        Field type = RosterActionScreen.class.getDeclaredField("messageType");
        type.setAccessible(true);
        return type.getInt(screen);
    }
}
