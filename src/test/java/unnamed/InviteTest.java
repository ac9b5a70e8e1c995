package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Invite friends by SMS (job 28, behind the purchase gate: reached through main-menu item 9's
 * handler): an empty phone book is first filled from the phone's address book (the PIM stand-in);
 * numbers picked from the phone book, the sender's name, the language from the service's list; the
 * invitation reaches the stand-in, which texts each number.
 */
public class InviteTest {
    /**
     * Reads a field declared on the object's own class; getDeclaredField does not find inherited
     * fields.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Any screen other than a ContactActionScreen, null included, counts as mode -1, so a wait for
     * a form's mode never matches another kind of screen.
     */
    static int mode(BaseScreen s) throws Exception {
        return s instanceof ContactActionScreen ? (Integer) get(s, "mode") : -1;
    }

    /**
     * Polls every 30 ms for up to 5 s. On a timeout the assert fails showing the mode that is
     * actually on top.
     */
    static BaseScreen waitForMode(int mode) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (mode(AppController2.getInstance().getCurrentScreen()) != mode && System.currentTimeMillis() < end) {
            Thread.sleep(30);
        }
        assertEquals(mode, mode(AppController2.getInstance().getCurrentScreen()));
        return AppController2.getInstance().getCurrentScreen();
    }

    @Test
    public void friendsPickedFromThePhoneBookGetAnSmsInvitation() throws Exception {
        String user = Peer.newName("invite");
        Peer.createAccount(user, "secret");
        // A fresh number each run: for a non-negative nanoTime the remainder plus 10000000 keeps
        // eight digits (1234567 gives 11234567).
        String ann = "+49152" + (System.nanoTime() % 10000000L + 10000000L);
        String bob = "+49153" + (System.nanoTime() % 10000000L + 10000000L);
        File pim = File.createTempFile("pim-contacts", ".txt"); // the phone's address book has them
        pim.deleteOnExit();
        // The first two tab-separated fields make the shown name: "Ann" and "A" list as "Ann A".
        Files.write(pim.toPath(), Arrays.asList("Ann\tA\t\t0:" + ann, "Bob\tB\t\t0:" + bob), StandardCharsets.UTF_8);
        // Must be set before the import reads the address book.
        System.setProperty("pim.contacts.file", pim.getPath());
        Phone.login(user, "secret");
        AppController.saveFirstName("Carla"); // my name in my profile

        MenuItem invite = new MenuItem(9, ""); // main menu "Invite friends", behind the gate
        // The same menu item is handled twice. With an empty phone book it offers the import;
        // afterwards it opens the picker.
        ContactsTest.roster().onDialogClosed(invite);
        GatewayTest.answer(7); // "Your address book is empty. Import contacts from your phone now?" Yes
        ContactScreen found = PhoneBookTest.book(null, 1); // "Reading your phonebook...", then its contacts
        assertEquals(Arrays.asList("Ann A", "Bob B"), PhoneBookTest.names(found, "sortedContacts"));
        Phone.key(BaseScreen.softKeyLeft); // Import
        GatewayTest.answer(3); // imported, back to the contact list
        ContactsTest.roster().onDialogClosed(invite); // now the phone book's invitation picker
        PhoneBookTest.book(found, 8);
        PhoneBookTest.menu(0); // Select all
        PhoneBookTest.menu(1); // Send
        BaseScreen form = waitForMode(14);
        Field link = ContactActionScreen.class.getDeclaredField("confirmCheck");
        link.setAccessible(true);
        // At most six moves down to reach the link. If it is missed, the presses below land
        // elsewhere and the wait for the language list fails.
        for (int i = 0; i < 6 && form.getSelectedItem() != link.get(form); i++) {
            Phone.action(Canvas.DOWN);
        }
        // Language: the service's list. The link is a toggle that starts ticked and asks on
        // being ticked again, so it takes a second press (first-commit CheckItem and onFireKey).
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.FIRE);
        BaseScreen languages = waitForMode(15);
        Phone.action(Canvas.FIRE); // English
        waitForMode(14);
        assertEquals("en", get(form, "langCode"));
        Phone.key(BaseScreen.softKeyLeft); // Send

        // Each picked number gets its own SMS, polled for up to 5 s. "+" is sent as %2B because a
        // raw "+" in a query decodes as a space.
        for (String number : new String[] {ann, bob}) {
            long end = System.currentTimeMillis() + 5000;
            String sms = "";
            while (sms.length() == 0 && System.currentTimeMillis() < end) {
                sms = PhoneCodeTest.http("/sms?phone=" + number.replace("+", "%2B"), null);
                Thread.sleep(50);
            }
            // The text carries the profile's first name, the user's JID and the chosen language
            // code.
            assertTrue(sms, sms.startsWith("Carla (" + user + "@chat.example) invites you to Quabedor [en]"));
        }
        ContactsTest.waitFor("sent: \"Please wait...\" closes on the contact list, no message", // first-commit onStanza
                () -> Phone.shown() instanceof RosterScreen && AppController2.getInstance().getActiveDialog() == null);
    }

    /** My name over the 18 characters the invitation's name field takes starts it, cut at the end. */
    @Test
    public void aLongNameOfMineIsOfferedByItsFirst18Characters() throws Exception {
        String user = Peer.newName("invite");
        Peer.createAccount(user, "secret");
        Phone.login(user, "secret");
        AppController.saveFirstName("Carla Christabel Montgomery");
        // Opens the form directly with one number, skipping the menu path.
        AppController2.getInstance().showScreenWithItems(14, new String[] {"+4915200000000"}); // the phone book's Send
        // "Carla Christabel M" is 5 + 1 + 10 + 1 + 1 = 18 characters.
        assertEquals("Carla Christabel M", ((TextInputItem) get(waitForMode(14), "nameInput")).getText());
    }
}
