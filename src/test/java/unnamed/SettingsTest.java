package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SettingsTest {
    /**
     * Display & fonts -> Large menu and chat text, Connection type -> HTTP, Alerts -> Chat alert
     * volume 4 and vibration 3: applied at once (the screens take the large font) and, after a
     * restart of the phone, still set (the screens use the large font, the login runs over BOSH).
     */
    @Test
    public void fontsAndConnectionTypeAreAppliedAtOnceAndAfterARestart() throws Exception {
        Peer peer = Peer.create("restart");
        // One directory per peer, shared by both runs so the restart reads the stored settings.
        File home = new File(System.getProperty("java.io.tmpdir"), "settings-" + peer.user);
        // Fields in order: settings shown, large font, transport 2, alert page shown, volume 40
        // and vibration 600. Bar 4 is stored as 40 and bar 3 as 600 ms.
        assertEquals("SET true true 2 true 40 600", PhoneProcess.run(SettingsTest.class, home, "set", peer.user, peer.password));
        // After the restart: large font, transport type 2, menu and chat font size 3, volume 40,
        // vibration 600.
        assertEquals("START true 2 3 3 40 600", PhoneProcess.run(SettingsTest.class, home, "start", peer.user, peer.password));
    }

    /** Settings -> Connection -> Data traffic shows the counted bytes; Reset, Yes clears and stores them. */
    @Test
    public void trafficCountersShowTheSessionsBytesAndReset() throws Exception {
        Peer peer = Peer.create("traffic");
        Phone.login(peer.user, peer.password);
        openRow(3); // Connection
        // Painting lays out the menu before the keys move through it.
        Phone.paint(); // the menu shows
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE); // Data traffic
        BaseScreen page = Phone.waitForScreen(OptionsScreen.class, 5000);
        assertTrue("shown: " + page, page instanceof OptionsScreen);
        AppController stats = AppController.getStats();
        assertTrue(stats.sentBytes > 0 && stats.receivedBytes > 0);
        Field text = LabelItem.class.getDeclaredField("text");
        text.setAccessible(true);
        // Row 2 shows text 605 with the sent bytes in kB.
        assertEquals(AppController.getText((short) 605, TextUtil.formatKilobytes(stats.sentBytes)) + " kB",
                text.get(page.items[2]));
        long before = stats.statsResetTime;
        Phone.key(BaseScreen.softKeyLeft); // Reset
        Phone.waitForScreen(RosterActionScreen.class, 5000);
        Phone.key(BaseScreen.softKeyLeft); // Yes
        assertTrue(Phone.waitForScreen(OptionsScreen.class, 5000) instanceof OptionsScreen);
        assertTrue(stats.statsResetTime > before);
        // Some traffic may already follow the reset, but well under 200 bytes.
        assertTrue(stats.sentBytes < 200);
        assertEquals(AppController.getText((short) 605, TextUtil.formatKilobytes(stats.sentBytes)) + " kB",
                text.get(Phone.shown().items[2]));
    }

    /** Alerts -> Chat alert -> vibration 3, Save: a chat message then vibrates the phone for 600 ms. */
    @Test
    public void aChatMessageVibratesForTheStoredTime() throws Exception {
        Peer peer = Peer.create("vibrate");
        Phone.login(peer.user, peer.password);
        openRowFromEnd(4); // Alerts
        Phone.paint();
        Phone.action(Canvas.FIRE); // Chat alert
        Phone.waitForScreen(OptionsScreen.class, 5000);
        focus(OptionsScreen.class, "vibrationBar");
        Phone.action(Canvas.RIGHT); // vibration 1 -> 3
        Phone.action(Canvas.RIGHT);
        Phone.key(BaseScreen.softKeyLeft); // Save
        // The phone's device, which MicroEmulator does not let vibrate, with the calls kept.
        java.util.Vector<Object> vibrations = new java.util.Vector<Object>();
        // The static device is replaced by a proxy that records each vibrate argument and passes
        // every call on to the real device.
        Field device = org.microemu.device.DeviceFactory.class.getDeclaredField("device");
        device.setAccessible(true);
        Object real = device.get(null);
        device.set(null, java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {org.microemu.device.Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add(args[0]);
                    }
                    return method.invoke(real, args);
                }));
        Phone.waitForScreen(RosterScreen.class, 5000);
        org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(
                org.jxmpp.jid.impl.JidCreate.from(peer.jid() + "/Quabedor"), org.jivesoftware.smack.packet.Message.Type.chat);
        m.setBody("ping"); // from another client of mine
        peer.connection.sendStanza(m);
        for (long end = System.currentTimeMillis() + 5000; vibrations.isEmpty() && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        // Exactly one vibration, of 600 ms.
        assertEquals("[600]", vibrations.toString());
    }

    /** Settings -> Display pictures -> On, Save: a contact's photo (its vCard) stands for its icon in the list; Off: gone. */
    @Test
    public void displayPicturesShowTheContactsPhotos() throws Exception {
        Peer peer = Peer.create("pictures");
        Peer friend = Peer.create("face");
        ChatTest.befriend(peer.connection, friend.connection, friend.jid());
        // 8 by 8 pixels (x = i % 8, y = i / 8), all of one colour, so its pixels can be counted on
        // the painted list.
        java.awt.image.BufferedImage photo = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) {
            photo.setRGB(i % 8, i / 8, PHOTO);
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(photo, "png", png);
        org.jivesoftware.smackx.vcardtemp.packet.VCard card = new org.jivesoftware.smackx.vcardtemp.packet.VCard();
        card.setAvatar(png.toByteArray(), "image/png");
        org.jivesoftware.smackx.vcardtemp.VCardManager.getInstanceFor(friend.connection).saveVCard(card);
        Phone.login(peer.user, peer.password);
        setDisplayPictures("enabledItem");
        // The photo loads in the background; poll up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; photoPixels() == 0 && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        assertTrue(photoPixels() > 0);
        setDisplayPictures("disabledItem");
        // No wait: turning it Off must remove the photo at once.
        assertEquals(0, photoPixels());
    }

    static final int PHOTO = 0x12AB34;

    /** Settings -> Display pictures: chooses the item (enabledItem On, disabledItem Off), saves, back to the list. */
    static void setDisplayPictures(String item) throws Exception {
        openRowFromEnd(6); // Display pictures (above Templates, Alerts, About, Check for updates, Languages)
        fire(item);
        Phone.key(BaseScreen.softKeyLeft);
        Phone.waitForScreen(SettingsScreen.class, 5000);
        // Back to the list so photoPixels paints what the phone now shows.
        AppController2.getInstance().showHome();
        Phone.waitForScreen(RosterScreen.class, 5000);
    }

    /** How many pixels of the contact list, painted as the phone shows it, have the photo's colour. */
    static int photoPixels() {
        int w = BaseScreen.screenWidth, h = BaseScreen.screenHeight;
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(w, h);
        RosterScreen.getInstance().paint(screen.getGraphics());
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, 0, 0, w, h);
        int count = 0;
        for (int p : rgb) {
            // getRGB returns ARGB, so alpha is masked off before comparing.
            count += (p & 0xFFFFFF) == PHOTO ? 1 : 0;
        }
        return count;
    }

    /** "set USER PASSWORD": logs in and changes the settings; "start USER PASSWORD": logs in again. */
    public static void main(String[] args) throws Exception {
        try {
            step(args);
        } catch (Throwable t) {
            t.printStackTrace();
            // Prints the step in capitals and the cause, so the parent's compared line shows what
            // failed.
            System.out.println(args[0].toUpperCase() + " " + t);
        }
        System.exit(0);
    }

    private static void step(String[] args) throws Exception {
        // File record stores keep the settings for the second process; set before login.
        System.setProperty("phone.rms", "file");
        Phone.login(args[1], args[2]);
        if (args[0].equals("set")) {
            openRow(2); // Display & fonts
            fire("largeMenuFontItem"); // menu text Large
            fire("largeChatFontItem"); // chat text Large
            Phone.key(BaseScreen.softKeyLeft);
            BaseScreen settings = Phone.waitForScreen(SettingsScreen.class, 5000);
            Phone.key(BaseScreen.softKeyLeft); // Back: the contact list's rows take the size too
            boolean large = settings.mainFont == MediaHelper.largePlainFont && FilesTest.field(
                    ((RosterScreen) Phone.waitForScreen(RosterScreen.class, 5000)).rosterList, "font") == MediaHelper.largePlainFont;
            setConnectionType("httpItem"); // HTTP
            openRowFromEnd(4); // Alerts (above About, Check for updates, Languages)
            Phone.paint(); // the menu shows
            Phone.action(Canvas.FIRE); // Chat alert
            BaseScreen alert = Phone.waitForScreen(OptionsScreen.class, 5000);
            focus(OptionsScreen.class, "volumeBar");
            // Three LEFT presses take volume 7 to 4.
            for (int i = 0; i < 3; i++) {
                Phone.action(Canvas.LEFT); // volume 7 -> 4
            }
            focus(OptionsScreen.class, "vibrationBar");
            // Two RIGHT presses take vibration 1 to 3.
            Phone.action(Canvas.RIGHT); // vibration 1 -> 3
            Phone.action(Canvas.RIGHT);
            Phone.key(BaseScreen.softKeyLeft);
            AppSettings set = AppController.getSettings();
            System.out.println("SET " + (settings instanceof SettingsScreen) + " " + large + " "
                    + set.transport + " " + (alert instanceof OptionsScreen) + " " + set.chatAlertVolume + " " + set.chatAlertVibration);
        } else {
            BaseScreen roster = Phone.waitForScreen(RosterScreen.class, 10000);
            System.out.println("START " + (roster.mainFont == MediaHelper.largePlainFont) + " "
                    + AppController.getConnection().getTransportType() + " " + AppController.getSettings().menuFontSize
                    + " " + AppController.getSettings().chatFontSize + " " + AppController.getSettings().chatAlertVolume + " "
                    + AppController.getSettings().chatAlertVibration);
        }
    }

    /** The main menu's Settings entry; returns once the list has its first row selected. */
    static BaseScreen openSettings() throws Exception {
        Phone.waitForScreen(RosterScreen.class, 10000); // the main menu is the roster's
        // Screen 27 is Settings.
        AppController2.getInstance().showScreen(27);
        BaseScreen settings = Phone.waitForScreen(SettingsScreen.class, 10000);
        // Keys pressed before the first row is selected can be lost; after 10 s the list is
        // returned anyway.
        for (long end = System.currentTimeMillis() + 10000; settings.getSelectedItem() == null
                && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        return settings;
    }

    /** Opens row n of the settings list (0 communities, 1 account, 2 fonts, 3 connection, ...). */
    static void openRow(int n) throws Exception {
        openSettings();
        for (int i = 0; i < n; i++) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.FIRE);
    }

    /** Opens the settings row counted from the end of the list (1 = Languages, the last). */
    static void openRowFromEnd(int n) throws Exception {
        openSettings();
        // From the first row, UP wraps to the end, so one press reaches the last row.
        for (int i = 0; i < n; i++) {
            Phone.action(Canvas.UP);
        }
        Phone.action(Canvas.FIRE);
    }

    /** Moves the focus down to the named item of the page shown and fires it. */
    static void fire(String field) throws Exception {
        fire(OptionsScreen.class, field);
    }

    static void fire(Class screen, String field) throws Exception {
        focus(screen, field);
        Phone.action(Canvas.FIRE);
    }

    /** Moves the focus down (then up) to the named item of the screen shown. */
    static void focus(Class screen, String field) throws Exception {
        BaseScreen page = Phone.waitForScreen(screen, 5000);
        Phone.paint();
        Field f = screen.getDeclaredField(field);
        f.setAccessible(true);
        Object item = f.get(page);
        // Up to 10 DOWN and then up to 10 UP, so items above the focus are reached too.
        for (int i = 0; i < 20 && page.getSelectedItem() != item; i++) {
            Phone.action(i < 10 ? Canvas.DOWN : Canvas.UP);
        }
        assertTrue(field + " not reached: " + page.getSelectedItem() + " on " + page, page.getSelectedItem() == item);
    }

    /** Settings -> Connection -> Connection type: chooses the item (autoItem, tcpItem TCP, httpItem HTTP) and saves. */
    static void setConnectionType(String item) throws Exception {
        openRow(3);
        Phone.action(Canvas.FIRE); // the menu's first entry, Connection type
        fire(item);
        Phone.key(BaseScreen.softKeyLeft);
    }

    /** On the login screen: types the user name and password and presses Sign in (no waiting). */
    static void signIn(String user, String password) throws Exception {
        Phone.waitForScreen(AccountScreen.class, 10000);
        // FIRE on the user field opens its text box; two DOWN reach the password field.
        Phone.action(Canvas.FIRE);
        Phone.type(user);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.type(password);
        Phone.key(BaseScreen.softKeyLeft);
    }

    static boolean waitForLogin(long ms) throws InterruptedException {
        // Returns the final state, false if still logged out when ms runs out.
        for (long end = System.currentTimeMillis() + ms; !SessionManager.isLoggedIn() && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        return SessionManager.isLoggedIn();
    }

    /** Me -> Status -> Sign out, Yes: returns once the login screen shows. */
    static void signOut() throws Exception {
        // Action 109 is Sign out; the left soft key answers Yes.
        RosterScreen.getInstance().onDialogClosed(new MenuItem(109, ""));
        Phone.key(BaseScreen.softKeyLeft);
        assertTrue(Phone.waitForScreen(AccountScreen.class, 10000) instanceof AccountScreen);
    }
}
