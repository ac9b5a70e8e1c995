package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quabedor.controller.datatypes.RosterItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.Test;

/** Logging in over the socket to Prosody and seeing the contact list with presence. */
public class LoginTest {

    /** Makes a and b each other's contacts (subscription both), as two real clients would. */
    static void befriend(Peer a, Peer b) throws Exception {
        // With accept_all each side accepts the other's request by itself, so the two requests end
        // in a mutual subscription.
        Roster ra = Roster.getInstanceFor(a.connection);
        Roster rb = Roster.getInstanceFor(b.connection);
        ra.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        rb.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        BareJid ja = JidCreate.bareFrom(a.jid());
        BareJid jb = JidCreate.bareFrom(b.jid());
        ra.createItemAndRequestSubscription(jb, b.user, null);
        rb.createItemAndRequestSubscription(ja, a.user, null);
        // Up to 10 s for both subscriptions to be confirmed.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !(ra.iAmSubscribedTo(jb) && rb.iAmSubscribedTo(ja))) {
            Thread.sleep(50);
        }
        assertTrue(ra.iAmSubscribedTo(jb) && rb.iAmSubscribedTo(ja));
    }

    private static Object field(Object screen, String name) throws Exception {
        // Looks the field up on AccountScreen, so only that class's fields can be named.
        Field f = AccountScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    /** Moves the focus down the login screen to the named item, as the user does, and fires it. */
    private static void fire(AccountScreen screen, String item) throws Exception {
        Object target = field(screen, item);
        // At most 15 moves down. If the item is never reached, the assert fails naming it.
        for (int i = 0; i < 15 && screen.getSelectedItem() != target; i++) {
            Phone.action(Canvas.DOWN);
        }
        assertTrue(item, screen.getSelectedItem() == target);
        Phone.action(Canvas.FIRE);
    }

    /**
     * From the start to the login screen, then user name, password, the initial status (the
     * option's field name) and, if remember, "Remember password"; then Sign in.
     */
    static void signIn(String user, String password, String status, boolean remember) throws Exception {
        Phone.start();
        // All tests in the class share one phone, so a session left by an earlier test is ended
        // first.
        if (SessionManager.isLoggedIn()) { // an earlier test's session: sign out (Account menu)
            AppController2.getInstance().exitToLogin();
        }
        // On a first start the language list comes before the login. Its left soft key takes the
        // preselected language.
        if (!(Phone.waitForScreen(AccountScreen.class, 3000) instanceof AccountScreen)) {
            Phone.waitForScreen(ChoiceScreen.class, 10000);
            Phone.key(BaseScreen.softKeyLeft);
        }
        AccountScreen screen = (AccountScreen) Phone.waitForScreen(AccountScreen.class, 10000);
        fire(screen, "usernameField");
        Phone.type(user);
        fire(screen, "passwordField");
        Phone.type(password);
        // status is the option's field name, for example "awayOption".
        fire(screen, status);
        if (remember) {
            fire(screen, "rememberToggle");
        }
        // The left soft key signs in.
        Phone.key(BaseScreen.softKeyLeft);
    }

    /** Signs in as online with "Remember password" ticked and waits for the session. */
    static void signInRemembering(String user, String password) throws Exception {
        // Returns after 15 s even without a session; callers check the outcome themselves.
        signIn(user, password, "onlineOption", true);
        long end = System.currentTimeMillis() + 15000;
        while (!SessionManager.isLoggedIn() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /** The contact's row in the roster screen's list, or null when the list does not show it. */
    static RosterItem row(String jid) {
        RosterScreen screen = RosterScreen.getInstance();
        // The list ends where getItem returns null. A missing roster screen also ends the search
        // with null.
        for (int i = 0; screen != null && screen.rosterList.getItem(i) != null; i++) {
            Object o = screen.rosterList.getItem(i);
            if (o instanceof RosterItem && ((RosterItem) o).jid.equals(jid)) {
                return (RosterItem) o;
            }
        }
        return null;
    }

    /** Waits for the contact's row to show the presence state; returns the state shown then. */
    static int waitForPresence(String jid, int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        RosterItem item = row(jid);
        while ((item == null || item.getPresenceState() != state) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            item = row(jid);
        }
        // -1 means the row never showed up, so the caller's assertEquals reports that case apart
        // from a wrong state.
        return item == null ? -1 : item.getPresenceState();
    }

    @Test
    public void signingInShowsTheContactsPresenceAndTellsThemTheChosenStatus() throws Exception {
        Phone.start(); // the servers
        Peer me = Peer.create("me");
        Peer friend = Peer.create("friend");
        befriend(me, friend);
        // Disconnected so that the presence the friend sees afterwards comes from the phone's
        // session.
        me.connection.disconnect();

        signIn(me.user, me.password, "awayOption", false); // initial status: away
        assertTrue(Phone.waitForScreen(RosterScreen.class, 15000) instanceof RosterScreen);
        assertEquals(1, waitForPresence(friend.jid(), 1)); // online

        Roster friends = Roster.getInstanceFor(friend.connection);
        BareJid myJid = JidCreate.bareFrom(me.jid());
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for my presence to reach the friend before checking its mode.
        while (!friends.getPresence(myJid).isAvailable() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(Presence.Mode.away, friends.getPresence(myJid).getMode());

        // Away is an available presence with mode away. An unavailable presence would show as
        // offline instead.
        Presence away = new Presence(Presence.Type.available);
        away.setMode(Presence.Mode.away);
        friend.connection.sendStanza(away);
        assertEquals(2, waitForPresence(friend.jid(), 2)); // away

        friend.connection.disconnect();
        assertEquals(5, waitForPresence(friend.jid(), 5)); // offline (ContactActionScreen: 271)
    }

    /** Signed in, the status canvas's 120 s sign-in timeout is over: it can't throw the user out later. */
    @Test
    public void theSignInTimeoutEndsWithTheSignIn() throws Exception {
        Peer me = Peer.create("timer");
        Phone.login(me.user, me.password);
        assertTimeoutOver("the sign-in's timeout still runs on the contact list");
    }

    /** The status canvas's timeout was cancelled (its timer takes no more tasks): it can't fire later. */
    static void assertTimeoutOver(String failure) throws Exception {
        // The timer is a static field, hence get(null).
        Field timer = StatusCanvas.class.getDeclaredField("timeoutTimer");
        timer.setAccessible(true);
        assertCancelled((java.util.Timer) timer.get(null), failure);
    }

    /** Keeps each full-screen dialog (RosterActionScreen) the phone shows, until done is set. */
    static class DialogWatch extends Thread {
        /**
         * Concurrent set because the watcher thread adds to it while the test thread reads it.
         */
        final java.util.Set<RosterActionScreen> seen = java.util.concurrent.ConcurrentHashMap.newKeySet();
        /**
         * Volatile, so the loop sees the value the test thread sets.
         */
        volatile boolean done;

        /**
         * Starts watching as soon as it is constructed.
         */
        DialogWatch() {
            start();
        }

        public void run() {
            while (!done) {
                BaseScreen s = Phone.shown();
                if (s instanceof RosterActionScreen) {
                    seen.add((RosterActionScreen) s);
                }
                java.util.concurrent.locks.LockSupport.parkNanos(200000L); // a thread that never waits is the one the scheduler leaves out for milliseconds
            }
        }
    }

    /** The timer was cancelled (it takes no more tasks): it can't fire later. */
    static void assertCancelled(java.util.Timer timer, String failure) {
        try {
            // java.util.Timer throws IllegalStateException from schedule once it has been
            // cancelled. A live timer just runs the empty task.
            timer.schedule(new java.util.TimerTask() {
                public void run() {
                }
            }, 0);
            // Reached only when the timer still accepts tasks.
            throw new AssertionError(failure);
        } catch (IllegalStateException cancelled) {
        }
    }

    /**
     * "Remember password" keeps the account on the phone: the next start of the MIDlet (a phone
     * of its own with the same records) signs in by itself and shows the contact list.
     */
    @Test
    public void theNextStartSignsInWithTheRememberedAccount() throws Exception {
        Phone.start(); // the servers
        Peer me = Peer.create("again");
        me.connection.disconnect();
        File home = Files.createTempDirectory("phone").toFile();
        // Both runs share home. The second start finds the account the first one remembered.
        assertEquals("SHOWN RosterScreen", PhoneProcess.run(home, "remember", me.user, me.password));
        assertEquals("SHOWN RosterScreen", PhoneProcess.run(home, "start"));
    }

    /**
     * A request made while I was away waits on the server, which sends it again at each sign-in: it
     * is announced each time, also when the phone has kept it from the last start.
     */
    @Test
    public void aRequestWaitingAtSignInIsAnnouncedAtEachStart() throws Exception {
        Phone.start(); // the servers
        Peer me = Peer.create("asked");
        me.connection.disconnect();
        Peer asking = Peer.create("asking");
        Presence request = new Presence(Presence.Type.subscribe);
        request.setTo(JidCreate.bareFrom(me.jid()));
        asking.connection.sendStanza(request);
        Roster.getInstanceFor(asking.connection).reloadAndWait(); // the server has taken the request
        File home = Files.createTempDirectory("phone").toFile();
        assertEquals("SHOWN ContactActionScreen", PhoneProcess.run(home, "request", me.user, me.password));
        // Same scenario again on the same home. The request the phone kept from the first run must
        // not stop the second announcement.
        assertEquals("SHOWN ContactActionScreen", PhoneProcess.run(home, "request", me.user, me.password));
    }

    /** The refused login shows "Connection failed!" on the status canvas; Back returns to the login. */
    @Test
    public void aWrongPasswordShowsTheFailure() throws Exception {
        Phone.start(); // the servers
        Peer me = Peer.create("wrong");
        me.connection.disconnect();
        // The "not-" prefix guarantees a wrong password.
        signIn(me.user, "not-" + me.password, "onlineOption", false);
        assertEquals(9, Phone.waitForState(9, 10000));
        StatusCanvas status = (StatusCanvas) Phone.current();
        Field message = StatusCanvas.class.getDeclaredField("message");
        message.setAccessible(true);
        // Compared with the app's own string table, so the check does not depend on the wording of
        // the loaded pack.
        assertEquals(AppController.getString((short) 126), message.get(status));
        assertEquals(false, SessionManager.isLoggedIn());

        Phone.key(BaseScreen.softKeyRight); // Back
        assertTrue(Phone.waitForScreen(AccountScreen.class, 5000) instanceof AccountScreen);
        signIn(me.user, me.password, "onlineOption", false); // the right password then gets in
        assertTrue(Phone.waitForScreen(RosterScreen.class, 15000) instanceof RosterScreen);
    }

    /**
     * DIGEST-MD5 against RFC 2831's worked example (section 4): the challenge as the server sends
     * it, decoded and answered by the builders the session uses, with the RFC's cnonce. The
     * response-value is the RFC's for its digest-uri imap/...; the session's answer, for
     * xmpp/..., carries the challenge's realm and nonce and the value the RFC's formula gives.
     */
    @Test
    public void digestMd5AnswersRfc2831sExample() throws Exception {
        // The challenge arrives base64-encoded in the element's text, as the session receives it.
        String challengeText = "realm=\"elwood.innosoft.com\",nonce=\"OA6MG9tEQGm2hh\",qop=\"auth\","
                + "algorithm=md5-sess,charset=utf-8";
        XmlElement challenge = new XmlElement("challenge");
        challenge.appendText(Base64Codec.encode(challengeText.getBytes("UTF-8")));
        assertTrue(AppController2.isSaslChallenge(challenge));
        String decoded = AppController2.getChallenge(challenge);
        // With digest-uri imap/... the builder must give the example's published value. The
        // session's own answer below uses xmpp/.
        assertEquals("d388dad90d4bbd760a152321f2143af7", AppController2.digestValue("chris",
                AppController2.getDigestParam(decoded, "realm"), "secret",
                AppController2.getDigestParam(decoded, "nonce"), "OA6MHXh6VqTrRk", "00000001",
                "imap/elwood.innosoft.com"));

        String answer = AppController2.digestMd5Response(decoded, "chris", "secret", "elwood.innosoft.com",
                "OA6MHXh6VqTrRk");
        // The answer must come out unchanged after base64 encoding and decoding.
        String sent = new String(Base64Codec.decode(AppController2.saslResponse(answer.getBytes()).getText()), "UTF-8");
        assertEquals(answer, sent);
        assertEquals("chris", AppController2.getDigestParam(sent, "username"));
        assertEquals("elwood.innosoft.com", AppController2.getDigestParam(sent, "realm"));
        assertEquals("OA6MG9tEQGm2hh", AppController2.getDigestParam(sent, "nonce"));
        assertEquals("OA6MHXh6VqTrRk", AppController2.getDigestParam(sent, "cnonce"));
        assertEquals("00000001", AppController2.getDigestParam(sent, "nc"));
        assertEquals("auth", AppController2.getDigestParam(sent, "qop"));
        assertEquals("xmpp/elwood.innosoft.com", AppController2.getDigestParam(sent, "digest-uri"));
        // The xmpp/ uri changes the value, so it is recomputed with the formula below.
        assertEquals(rfc2831("chris", "elwood.innosoft.com", "secret", "OA6MG9tEQGm2hh", "OA6MHXh6VqTrRk",
                "xmpp/elwood.innosoft.com"), AppController2.getDigestParam(sent, "response"));
    }

    /** RFC 2831 section 2.1.2.1 for qop=auth, nc 1, with the JDK's MD5. */
    private static String rfc2831(String user, String realm, String password, String nonce, String cnonce,
                                  String uri) throws Exception {
        java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
        // The first part of A1 is the raw 16-byte MD5, not its hex form. digest() resets md5, so
        // update then feeds it as the first input of A1.
        byte[] secret = md5.digest((user + ":" + realm + ":" + password).getBytes("UTF-8"));
        md5.update(secret);
        String a1 = hex(md5.digest((":" + nonce + ":" + cnonce).getBytes("UTF-8")));
        String a2 = hex(md5.digest(("AUTHENTICATE:" + uri).getBytes("UTF-8")));
        // nc is fixed at 00000001 and qop at auth.
        return hex(md5.digest((a1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + a2).getBytes("UTF-8")));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two hex digits per byte: 0x0a gives "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
