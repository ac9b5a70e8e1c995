package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Other IM networks (job 30): Settings -> "Other networks" (state 19) lists the gateways the server
 * offers; an ICQ account is linked through the gateway (XEP-0077), shown as linked, and removed.
 */
public class GatewayTest {
    /**
     * This reads a field declared on SettingsScreen itself, ignoring access. Any other name throws
     * NoSuchFieldException.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = SettingsScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Waits for the settings screen to be shown in the state. */
    static SettingsScreen waitForState(int state) throws Exception {
        // This polls every 30 ms for up to 5 s. On timeout the message names the last screen seen,
        // which may be null.
        long end = System.currentTimeMillis() + 5000;
        BaseScreen s = null;
        while (System.currentTimeMillis() < end) {
            s = AppController2.getInstance().getCurrentScreen();
            if (s instanceof SettingsScreen && ((SettingsScreen) s).getScreenState() == state) {
                return (SettingsScreen) s;
            }
            Thread.sleep(30);
        }
        throw new AssertionError("settings state " + state + " not shown; shown " + s);
    }

    /** Waits for the controller's dialog of the type and answers it with the left key; returns it. */
    static BaseScreen answer(int type) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        BaseScreen dialog = null;
        while (System.currentTimeMillis() < end) {
            dialog = AppController2.getInstance().getCurrentScreen();
            // Only a RosterActionScreen of the given message type counts. Any other dialog is left
            // alone until time runs out.
            if (dialog instanceof RosterActionScreen && RosterActionScreen.getMessageType((RosterActionScreen) dialog) == type) {
                Phone.key(BaseScreen.softKeyLeft);
                return dialog;
            }
            Thread.sleep(30);
        }
        throw new AssertionError("no dialog " + type + "; shown " + dialog);
    }

    static void pickNetwork(SettingsScreen list, String network) throws Exception {
        // Unlike Add contact, the settings list has no extra first row: rows follow getNetworks()
        // directly. A missing network gives -1 and an out-of-bounds index.
        int row = MediaHelper.getNetworks().indexOf(network);
        // This compares by identity with the row's item. It gives up after 20 presses.
        for (int i = 0; i < 20 && list.getSelectedItem() != list.items[row]; i++) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.FIRE);
    }

    /** Types the network's user name and a password into the sign-in form, OK, and accepts "linked". */
    static void signIn(SettingsScreen form, String name) throws Exception {
        // Typing starts only once the user name field has focus, so that no keys are lost while
        // the form is still opening.
        ContactsTest.waitFor("the user name in focus", () -> form.getSelectedItem() == get(form, "usernameField"));
        Phone.settle();
        Phone.action(Canvas.FIRE);
        Phone.type(name);
        for (int i = 0; i < 5 && form.getSelectedItem() != get(form, "passwordField"); i++) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.FIRE);
        Phone.type("pw");
        Phone.key(BaseScreen.softKeyRight); // OK
        // The phone shows this dialog once the gateway has asked for my presence, which confirms
        // the link.
        String linked = ((RosterActionScreen) answer(3)).message; // the gateway asked for my presence
        assertTrue(linked, linked.endsWith(" account has been added."));
    }

    @Test
    public void anIcqAccountIsLinkedThroughTheGatewayAndRemoved() throws Exception {
        String user = Peer.newName("gw");
        Peer.createAccount(user, "secret");
        Phone.login(user, "secret");
        Phone.waitForScreen(RosterScreen.class, 10000);
        long end = System.currentTimeMillis() + 5000;
        // This waits up to 5 s. If the list is still null afterwards, the assertion fails with a
        // NullPointerException rather than a message.
        while ((MediaHelper.getNetworks() == null || !MediaHelper.getNetworks().contains("icq"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(30);
        }
        assertTrue("the server's gateways are the networks", MediaHelper.getNetworks().contains("icq"));

        BaseScreen settings = ProfileTest.openSettings();
        // The first settings row must be "Other networks" for FIRE to open the gateway list.
        assertEquals("Other networks", ((CheckItem) settings.items[0]).getText());
        Phone.action(Canvas.FIRE);
        SettingsScreen list = waitForState(19);
        pickNetwork(list, "icq");
        signIn(waitForState(9), "annicq"); // not linked yet: user name and password
        waitForState(19);
        Phone.key(BaseScreen.softKeyLeft); // Back

        // This uses the Add contact list, whose rows are offset by one from the settings list.
        GatewayContactTest.addContactOn("yahoo"); // Yahoo! linked later, from Add contact
        Phone.key(BaseScreen.softKeyLeft);
        signIn(waitForState(25), "annyahoo");
        SettingsTest.openRow(0); // Settings -> other networks: both marked linked
        list = waitForState(19);
        for (String network : new String[] {"icq", "yahoo"}) {
            // Settings rows are indexed like getNetworks(), so each network's row holds its own
            // label.
            String name = ((CheckItem) list.items[MediaHelper.getNetworks().indexOf(network)]).getText();
            assertTrue(name, name.endsWith(" (linked)"));
        }

        pickNetwork(list, "icq"); // linked: its user name, and the question whether to remove it
        BaseScreen question = answer(47);
        Field message = RosterActionScreen.class.getDeclaredField("message");
        message.setAccessible(true);
        assertTrue((String) message.get(question), ((String) message.get(question)).contains("annicq"));
        answer(3); // removed
        // Removal takes the gateway off the roster. Picking it again before that could still show
        // it as linked.
        ContactsTest.waitFor("the gateway leaves the contact list", () -> !AppController.getServices().contains("icq"));
        pickNetwork(waitForState(19), "icq");
        waitForState(9); // not linked any more
    }
}
