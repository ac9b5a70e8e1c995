package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screen framework as the user meets it: the login screen's fields, typing into one, the
 * full-screen error dialog and the message box with their soft keys, the main menu with a submenu.
 * One phone for the class; the tests run in name order (login screen first, then signed in).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UiTest {

    /**
     * The same reflective read of a private AccountScreen field as in SignupTest.
     */
    private static Object field(Object screen, String name) throws Exception {
        Field f = AccountScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    /**
     * The phone may open straight on the login screen, or on the language choice first; the left
     * soft key accepts that choice.
     */
    private static AccountScreen loginScreen() throws Exception {
        Phone.start();
        // A short 3 s wait: if the login screen is not up by then, the language choice has to be
        // answered first.
        if (!(Phone.waitForScreen(AccountScreen.class, 3000) instanceof AccountScreen)) {
            Phone.waitForScreen(ChoiceScreen.class, 10000);
            Phone.key(BaseScreen.softKeyLeft);
        }
        return (AccountScreen) Phone.waitForScreen(AccountScreen.class, 10000);
    }

    /** Moves the focus down to the item and fires it, as the user does. */
    private static void fire(BaseScreen screen, Object item) {
        // At most 15 DOWN presses; assertSame then fails if the item was not reached.
        for (int i = 0; i < 15 && screen.getSelectedItem() != item; i++) {
            Phone.action(Canvas.DOWN);
        }
        assertSame(item, screen.getSelectedItem());
        Phone.action(Canvas.FIRE);
    }

    /** The menu on top: the last submenu, else the open main menu. */
    private static MenuItem topMenu(BaseScreen s) {
        // menuStack may be null before any submenu has opened; a null return means no menu is up.
        if (s.menuStack != null && !s.menuStack.empty()) {
            return (MenuItem) s.menuStack.peek();
        }
        return s.mainMenuOpen ? s.mainMenu : null;
    }

    /** A key, then the frame the phone paints after it (menus place their rows when painted). */
    private static void key(int code) {
        Phone.key(code);
        Phone.paint();
    }

    private static void action(int gameAction) {
        Phone.action(gameAction);
        Phone.paint();
    }

    @Test
    public void a1LoginFieldsTypingAndTheEmptyUserNameDialog() throws Exception {
        AccountScreen login = loginScreen();
        TextInputItem user = (TextInputItem) field(login, "usernameField");
        assertEquals("Sign in", login.leftHint);
        assertSame(user, login.getSelectedItem());

        // drawn: the list is longer than the screen, so the scroll thumb is sized to the part shown
        Phone.paint();
        // A thumb strictly between 1 and the list height shows it was scaled to the visible part.
        assertTrue(login.getThumbHeight() > 1 && login.getThumbHeight() < login.getListHeight());

        // Sign in with no user name: the error dialog, dismissed by its OK soft key
        Phone.key(BaseScreen.softKeyLeft);
        BaseScreen dialog = Phone.waitForScreen(RosterActionScreen.class, 5000);
        assertTrue(dialog instanceof RosterActionScreen);
        assertEquals(AppController.getText((short) 60), dialog.leftHint);
        Phone.key(BaseScreen.softKeyLeft);
        assertSame(login, Phone.waitForScreen(AccountScreen.class, 5000));

        // typing into the user name field: the text stays in the field
        fire(login, user);
        Phone.type("alice");
        assertSame(login, Phone.shown());
        assertEquals("alice", user.getText());
    }

    @Test
    public void a1bATwoLineValueIsKeptAndTheBoxCloses() throws Exception {
        AccountScreen login = loginScreen();
        TextInputItem user = (TextInputItem) field(login, "usernameField");
        fire(login, user);
        Phone.type("al\nice"); // a first line shorter than the "..." that cuts it
        assertSame(login, Phone.shown());
        assertEquals("al\nice", user.getText());
    }

    @Test
    public void a2AMessageBoxIsAnsweredByItsSoftKeyAndLeavesNoPopup() throws Exception {
        AccountScreen login = loginScreen();
        fire(login, field(login, "secondaryLink")); // "Forgot your password?"
        AccountScreen forgot = (AccountScreen) Phone.waitForScreen(AccountScreen.class, 5000);
        assertTrue(forgot != login);
        assertEquals(5, forgot.getType());

        Phone.key(BaseScreen.softKeyLeft); // Send with only "+": not a number
        MenuItem box = AppController2.getInstance().getActiveDialog();
        assertNotNull(box);
        assertTrue(box.isShown());
        assertEquals(AppController.getText((short) 60), box.getLeftLabel());

        Phone.action(Canvas.DOWN); // other keys go nowhere while the box is up
        Phone.key(BaseScreen.softKeyRight); // no label on the right: the box stays
        assertTrue(box.isShown());
        Phone.key(BaseScreen.softKeyLeft);
        assertFalse(box.isShown());
        assertNull(AppController2.getInstance().getPopup());
        assertSame(forgot, Phone.shown());

        Phone.key(BaseScreen.softKeyRight); // Back
        assertEquals(3, ((AccountScreen) Phone.waitForScreen(AccountScreen.class, 5000)).getType());
    }

    @Test
    public void a3MainMenuSubmenuChoiceAndClose() throws Exception {
        Peer me = Peer.create("ui");
        // Only the peer's user name and password are used here; its own connection is closed
        // first.
        me.connection.disconnect();
        LoginTest.signIn(me.user, me.password, "onlineOption", false);
        RosterScreen roster = (RosterScreen) Phone.waitForScreen(RosterScreen.class, 15000);

        key(BaseScreen.softKeyLeft); // Menu
        assertTrue(roster.mainMenuOpen);
        MenuItem main = roster.mainMenu;
        // Entry 52 has to be the one selected as soon as the menu opens.
        assertEquals(52, main.items[main.selected].id); // Add contact
        action(Canvas.DOWN); // past the separator
        MenuItem contactList = main.items[main.selected];
        assertEquals(121, contactList.id);

        // the submenu opens beside its entry, right of the main menu, and UP/DOWN move in it
        action(Canvas.FIRE);
        MenuItem sub = topMenu(roster);
        assertTrue(sub != main);
        // anchor and the menu's position are set only when the menu is painted, which is why key()
        // and action() paint after every press.
        assertEquals(contactList.anchor, sub.top);
        assertTrue(sub.getX() >= main.getX() + main.getWidth());
        assertTrue(sub.getX() + sub.getWidth() <= roster.getScreenWidth());
        assertEquals(114, sub.items[sub.selected].id);
        action(Canvas.DOWN);
        assertEquals(113, sub.items[sub.selected].id);
        action(Canvas.UP);
        assertEquals(114, sub.items[sub.selected].id);

        // the right soft key closes the submenu and the menu
        key(BaseScreen.softKeyRight);
        assertNull(topMenu(roster));

        // a choice in a submenu closes the menus and reaches the screen: offline contacts hidden
        boolean offline = AppController.isShowingOffline();
        // Menu, then DOWN to the contact-list entry, FIRE to open its submenu, and FIRE again to
        // pick its first item, 114.
        key(BaseScreen.softKeyLeft);
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        action(Canvas.FIRE);
        assertNull(topMenu(roster));
        // Picking that item toggles the offline setting, so the flag flips whichever way it
        // started.
        assertEquals(!offline, AppController.isShowingOffline());
        assertSame(roster, Phone.shown());
    }
}
