package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The phone book (job 27, behind the purchase gate: opened with the main menu's opener, as item
 * 122 does): contacts are imported from the phone's address book (the PIM stand-in's file), added,
 * edited, deleted, and exported back to the address book.
 */
public class PhoneBookTest {
    private static File addressBook;
    private static String user;

    @BeforeClass
    public static void phone() throws Exception {
        addressBook = File.createTempFile("pim-contacts", ".txt");
        addressBook.deleteOnExit();
        // Tab-separated first name, last name, an empty field, then a "0:"-prefixed number. The
        // third contact has no number, so the import leaves it out and only two names are
        // expected; the export must write the same layout.
        Files.write(addressBook.toPath(), Arrays.asList("Ann\tAdams\t\t0:+4915111111", "Bob\tBrown\t\t0:+4915122222",
                "\t\tNo Number"), StandardCharsets.UTF_8);
        // Set before the phone signs in, so the import and export in the test use this file.
        System.setProperty("pim.contacts.file", addressBook.getPath());
        user = Peer.newName("book");
        Peer.createAccount(user, "secret");
    }

    /** The phone book screen shown, once it is a fresh one in state 9 (the list). */
    static ContactScreen book(BaseScreen before) throws Exception {
        return book(before, 9);
    }

    static ContactScreen book(BaseScreen before, int state) throws Exception {
        // Polls every 30 ms for up to 5 s. Comparing with the earlier screen means a list already
        // on show cannot pass for the new one.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            BaseScreen s = Phone.shown();
            if (s instanceof ContactScreen && s != before && state(s) == state) {
                return (ContactScreen) s;
            }
            Thread.sleep(30);
        }
        throw new AssertionError("no phone book list; shown " + Phone.shown());
    }

    static int state(Object screen) throws Exception {
        return (Integer) get(screen, "state");
    }

    static Object get(Object screen, String name) throws Exception {
        // Fields are read by name through reflection, so renaming them in ContactScreen only fails
        // at run time.
        Field f = ContactScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    /** The names the list shows. */
    static List<String> names(ContactScreen screen) throws Exception {
        return names(screen, "contacts");
    }

    static List<String> names(ContactScreen screen, String field) throws Exception {
        Bookmark[] contacts = (Bookmark[]) get(screen, field);
        // A null contact array counts as an empty list, which is what a fresh book is expected to
        // show.
        String[] names = new String[contacts == null ? 0 : contacts.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = contacts[i].getDisplayName();
        }
        return Arrays.asList(names);
    }

    /** Opens the menu and picks its entry n (0 = first; separators are passed over). */
    static void menu(int n) throws InterruptedException {
        Phone.key(BaseScreen.softKeyLeft);
        Thread.sleep(300); // the menu is laid out when it is first drawn
        for (int i = 0; i < n; i++) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.FIRE);
    }

    static void select(ContactScreen screen, String name) throws Exception {
        int row = names(screen).indexOf(name);
        assertTrue(name + " listed", row >= 0);
        ((ChoiceList) get(screen, "list")).setSelected(row);
    }

    @Test
    public void contactsComeInFromTheAddressBookAreEditedAndGoBackOut() throws Exception {
        Phone.login(user, "secret");
        Phone.waitForScreen(RosterScreen.class, 10000);
        AppController2.getInstance().openPhoneBook(); // main menu 122, "Address book"
        ContactScreen screen = book(null);
        assertEquals(0, names(screen).size());

        menu(0); // Import contacts: the address book's contacts with a number, all ticked
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for state 1. On timeout the loop ends silently, and the next key goes to
        // whatever is shown.
        while (!(Phone.shown() instanceof ContactScreen && state(Phone.shown()) == 1)
                && System.currentTimeMillis() < end) {
            Thread.sleep(30);
        }
        Phone.key(BaseScreen.softKeyLeft); // Import
        GatewayTest.answer(3); // "Contacts imported."
        screen = book(screen);
        assertEquals(Arrays.asList("Ann Adams", "Bob Brown"), names(screen));

        menu(2); // New contact
        Phone.action(Canvas.FIRE);
        Phone.type("Cleo");
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.type("Clark");
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.type("+4915133333");
        Phone.key(BaseScreen.softKeyLeft);
        GatewayTest.answer(3); // "The contact has been added"
        screen = book(screen);
        assertTrue(names(screen).contains("Cleo Clark"));

        select(screen, "Ann Adams"); // Edit: her number
        Phone.action(Canvas.FIRE);
        Thread.sleep(300); // the popup is laid out when it is first drawn
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        assertEquals(7, state(Phone.shown()));
        // Moves down at most five times until the extra field is selected.
        for (int i = 0; i < 5 && screen.getSelectedItem() != get(screen, "extraField"); i++) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.FIRE);
        Phone.type("+4915144444");
        Phone.key(BaseScreen.softKeyLeft);
        GatewayTest.answer(3);
        screen = book(screen);
        // Names are built in the order of the contacts array, so an index into one points at the
        // same contact in the other.
        Bookmark ann = ((Bookmark[]) get(screen, "contacts"))[names(screen).indexOf("Ann Adams")];
        assertEquals("+4915144444", ann.getNumbers()[0]);

        select(screen, "Bob Brown"); // Delete, confirmed
        Phone.action(Canvas.FIRE);
        Thread.sleep(300);
        Phone.action(Canvas.FIRE);
        GatewayTest.answer(7);
        screen = book(screen);
        assertEquals(2, names(screen).size());
        assertTrue(!names(screen).contains("Bob Brown"));
        // Checks the store and not just the list: the deletion reached the contacts kept by the
        // phone.
        assertEquals(2, SystemInfo.getContactStore().size());

        menu(1); // Export contacts: all ticked
        Phone.key(BaseScreen.softKeyLeft);
        GatewayTest.answer(3); // done
        // Waits for the list to come back so the export has finished before the file is read.
        book(screen);
        String file = new String(Files.readAllBytes(addressBook.toPath()), StandardCharsets.UTF_8);
        assertTrue(file, file.contains("Cleo\tClark\t\t0:+4915133333"));
        assertTrue(file, file.contains("Ann\tAdams\t\t0:+4915144444"));
    }
}
