package unnamed;

import static unnamed.ContactsTest.choose;
import static unnamed.ContactsTest.openMenu;
import static unnamed.Phone.paint;
import static unnamed.ContactsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quabedor.controller.datatypes.RosterItem;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;

/** Profiles and account settings (issue 9): view and edit profiles, number, visibility, nickname. */
public class ProfileTest {
    static String user;
    /**
     * Befriended like friend but never saves a vCard, which gives the item-not-found case.
     */
    static Peer friend, none; // none saves no profile

    @BeforeClass
    public static void logIn() throws Exception {
        Phone.start();
        user = Peer.newName("pf");
        Peer.createAccount(user, "pw-" + user);
        friend = Peer.create("pff");
        // Both peers are subscribed before the phone logs in, so the roster it loads already holds
        // them.
        befriend(friend);
        none = Peer.create("pfn");
        befriend(none);
        Phone.login(user, "pw-" + user);
        // Tests open the friend from the contact list, so they wait until the roster has arrived.
        waitFor("roster loaded", () -> AppController.findRosterItem(friend.jid()) != null);
    }

    @Before
    public void home() throws Exception {
        // Each test starts on the contact list with no dialog left over from the one before.
        AppController2.getInstance().dismissDialog();
        AppController2.getInstance().showHome();
        Phone.waitForScreen(RosterScreen.class, 5000);
    }

    static String me() {
        return user + "@chat.example";
    }

    @Test
    public void viewingAContactsProfileShowsTheirVCard() throws Exception {
        VCard card = new VCard();
        card.setFirstName("Ada");
        card.setLastName("Lovelace");
        card.setField("BDAY", "1815-12-10");
        card.setField("GENDER", "F");
        card.setAddressFieldHome("LOCALITY", "London");
        card.setAddressFieldHome("CTRY", "England");
        VCardManager.getInstanceFor(friend.connection).saveVCard(card);

        openContactMenu(friend.jid());
        choose(97);
        ProfileForm form = (ProfileForm) Phone.waitForScreen(ProfileForm.class, 5000);
        Vector shown = texts(form);
        assertTrue(shown.toString(), shown.contains("Ada"));
        assertTrue(shown.toString(), shown.contains("Lovelace"));
        // The expected month name comes from MediaHelper.getKeyName(11) rather than a literal.
        assertTrue(shown.toString(), shown.contains("10-" + MediaHelper.getKeyName(11) + "-1815"));
        assertTrue(shown.toString(), shown.contains("Female"));
        assertTrue(shown.toString(), shown.contains("London"));
        assertTrue(shown.toString(), shown.contains("England"));
        assertEquals("Back", form.rightHint);
        Phone.key(BaseScreen.softKeyRight);
        assertTrue(Phone.waitForScreen(RosterScreen.class, 5000) instanceof RosterScreen);
    }

    /** A contact who never saved a profile (the server's item-not-found): the message at once, OK back to the list. */
    @Test
    public void aContactWithNoProfileIsToldAtOnce() throws Exception {
        openContactMenu(none.jid());
        choose(97);
        waitFor("the message", () -> AppController2.getInstance().getActiveDialog() != null);
        assertEquals(AppController.formatString((short) 295, "item-not-found"),
                String.join(" ", AppController2.getInstance().getActiveDialog().lines));
        Phone.key(BaseScreen.softKeyLeft); // OK
        assertTrue(Phone.shown() instanceof RosterScreen);
    }

    @Test
    public void editingMyProfilePublishesItToOthers() throws Exception {
        ((RosterScreen) Phone.waitForScreen(RosterScreen.class, 5000)).onRightSoftKey(); // "Me" menu
        choose(49);
        BaseScreen form = Phone.waitForScreen(ProfileForm.class, 5000);
        fill(form, 0, "Grace");
        fill(form, 1, "Hopper");
        // Day 9, month 12, year 1906 are published as BDAY "1906-12-09", with the day zero-padded.
        fill(form, 3, "9");
        fill(form, 4, "12");
        fill(form, 5, "1906");
        // Fire on item 9 ticks it; this is published as GENDER "F".
        select(form, 9); // Female
        Phone.action(Canvas.FIRE);
        fill(form, 10, "USA");
        fill(form, 12, "New York");
        assertEquals("OK", form.rightHint);
        Phone.key(BaseScreen.softKeyRight);
        // OK brings up a new form instance, not the one filled in.
        assertTrue(Phone.waitForScreen(ProfileForm.class, 5000) != form);

        // The friend retries until the server holds a vCard, so the read does not race the save.
        VCard card = loadVCard(friend, me());
        assertEquals("Grace", card.getFirstName());
        assertEquals("Hopper", card.getLastName());
        assertEquals("1906-12-09", card.getField("BDAY"));
        assertEquals("F", card.getField("GENDER"));
        assertEquals("USA", card.getAddressFieldHome("CTRY"));
        assertEquals("New York", card.getAddressFieldHome("LOCALITY"));

        // Settings -> Account -> Profile opens it again from the server, birthday and all.
        Phone.key(BaseScreen.softKeyRight); // Back
        AppController2.getInstance().openScreen(27);
        BaseScreen settings = Phone.waitForScreen(SettingsScreen.class, 5000);
        select(settings, 1);
        Phone.action(Canvas.FIRE);
        choose(7);
        form = Phone.waitForScreen(ProfileForm.class, 5000);
        Vector shown = texts(form);
        assertTrue(shown.toString(), shown.contains("1906") && shown.contains("Grace") && shown.contains("USA"));
        Phone.key(BaseScreen.softKeyLeft);
    }

    @Test
    public void numberVisibilityAndNicknameArePublishedKeptAndShownToAContact() throws Exception {
        // Starts with no number stored, so the save below is the first one.
        noNumberYet();
        // Settings -> Account -> E-mail address (the nickname): the editor opens with what is stored.
        BaseScreen settings = openSettings();
        select(settings, 1);
        Phone.action(Canvas.FIRE);
        choose(8);
        BaseScreen editor = waitForState(21);
        fill(editor, 1, "grace@example.org");
        Phone.key(BaseScreen.softKeyRight);
        accept(78);
        assertEquals(27, ((SettingsScreen) Phone.shown()).getScreenState());

        // Settings -> Account -> Mobile number: "Everyone" and the number; contacts get a presence.
        BaseScreen form = openMobileNumber();
        select(form, 0);
        Phone.action(Canvas.FIRE); // to the options
        select(form, 2);
        Phone.action(Canvas.FIRE);
        assertEquals("Everyone", texts(form).elementAt(0));
        // Nine digits from the clock, zero-padded. Digits "012345678" are typed as "+44 0123
        // 45678" and expected back without spaces as "+44012345678".
        String digits = String.format("%09d", System.nanoTime() % 1000000000L);
        fill(form, 5, "+44 " + digits.substring(0, 4) + " " + digits.substring(4));
        // The collector is created before the save, so the presence sent on saving cannot be
        // missed.
        org.jivesoftware.smack.StanzaCollector presences = friend.connection.createStanzaCollector(
                new org.jivesoftware.smack.filter.AndFilter(org.jivesoftware.smack.filter.StanzaTypeFilter.PRESENCE,
                        new org.jivesoftware.smack.filter.FromMatchesFilter(JidCreate.bareFrom(me()), true)));
        Phone.key(BaseScreen.softKeyRight);
        accept(45);
        String number = "+44" + digits;

        // Shown to the contact: the presence after the number is saved carries the nickname.
        org.jivesoftware.smack.packet.Presence p = presences.nextResult(5000);
        assertNotNull(p);
        assertEquals("grace@example.org",
                ((org.jivesoftware.smackx.nick.packet.Nick) p.getExtension(org.jivesoftware.smackx.nick.packet.Nick.NAMESPACE)).getName());
        // Kept by the service on disk and on the phone (its record store), so a restart finds them.
        java.util.Properties kept = kept();
        assertEquals(number, kept.getProperty(me() + "|number"));
        assertEquals("all", kept.getProperty(me() + "|visibility"));
        assertEquals("grace@example.org", kept.getProperty(me() + "|nickname"));
        java.io.DataInputStream record = new java.io.DataInputStream(
                new java.io.ByteArrayInputStream(Resources.readRecord(SystemInfo.PROFILE_STORE, 1)));
        // Reads the record in the order it was written: a boolean, the number, a skipped string,
        // then the visibility label.
        record.readBoolean();
        assertEquals(number, record.readUTF());
        record.readUTF();
        assertEquals("Everyone", record.readUTF());
        // Read back from the service: the form shows the number and the visibility, ticked.
        form = openMobileNumber();
        assertEquals("Everyone", texts(form).elementAt(0));
        assertEquals(number, texts(form).elementAt(5));
        // Four ticks for items 1-4; the second is "Everyone". The "Other..." label shows no
        // community.
        assertEquals("[false, true, false, false] Other...", ticks(form) + " " + texts(form).elementAt(4));
        Phone.key(BaseScreen.softKeyLeft);
    }

    @Test
    public void choosingACommunityListsTheServicesCommunitiesAndPublishesTheChoice() throws Exception {
        openSettings();
        BaseScreen form = openMobileNumber();
        assertEquals("Visibility:", FilesTest.field(form.items[0], "label"));
        select(form, 0);
        Phone.action(Canvas.FIRE); // to the options
        select(form, 4); // Other...
        Phone.action(Canvas.FIRE);
        BaseScreen picker = waitForState(5);
        String header = ((String[]) FilesTest.field(FilesTest.field(picker, "communityList"), "labels"))[0];
        assertTrue(header, header.startsWith("Choose who can see"));
        // A static field, hence get(null).
        Field labels = SettingsScreen.class.getDeclaredField("communityLabels"); // the list's rows
        labels.setAccessible(true);
        assertEquals(java.util.Arrays.asList("Chess players", "Hikers and walkers", "Jazz lovers", "Students"),
                labels.get(null));
        Phone.action(Canvas.DOWN);
        Phone.key(BaseScreen.softKeyRight); // OK: Hikers and walkers
        waitFor("back in the form", () -> ((SettingsScreen) picker).getScreenState() == 24);
        assertEquals("Hikers and walkers", texts(picker).elementAt(0));
        // A number is filled in only when none is stored, since saving with no number is refused.
        if (((String) texts(picker).elementAt(5)).length() == 0) {
            fill(picker, 5, freshNumber());
        }
        Phone.key(BaseScreen.softKeyRight);
        // Waits for any dialog other than type 1 before reading what was kept.
        waitFor("saved", () -> Phone.shown() instanceof RosterActionScreen
                && RosterActionScreen.getMessageType((RosterActionScreen) Phone.shown()) != 1);
        // The row "Hikers and walkers" is stored as "hiking".
        assertEquals("hiking", kept().getProperty(me() + "|visibility"));
        Phone.key(BaseScreen.softKeyLeft);
        form = openMobileNumber();
        assertEquals("[false, false, false, true] Other (Hikers and walkers)", ticks(form) + " " + texts(form).elementAt(4));
        Phone.key(BaseScreen.softKeyLeft);
    }

    /** Which of the mobile-number form's four visibilities are ticked. */
    static java.util.List<Boolean> ticks(BaseScreen form) {
        java.util.List<Boolean> ticks = new java.util.ArrayList<Boolean>();
        // Items 1-4 must be CheckItems. Item 0 holds the visibility label and item 5 the number.
        for (int i = 1; i < 5; i++) {
            ticks.add(((CheckItem) form.items[i]).isChecked());
        }
        return ticks;
    }

    @Test
    public void aBadDateANumberInUseOrNoNumberAtAllIsRefusedWithItsReason() throws Exception {
        ((RosterScreen) Phone.waitForScreen(RosterScreen.class, 5000)).onRightSoftKey();
        choose(49);
        BaseScreen editor = Phone.waitForScreen(ProfileForm.class, 5000);
        // 30 February 2001 is not a date, so OK leaves the editor showing.
        fill(editor, 3, "30");
        fill(editor, 4, "2");
        fill(editor, 5, "2001");
        Phone.key(BaseScreen.softKeyRight);
        Thread.sleep(300);
        assertTrue("the editor stays", AppController2.getInstance().getCurrentScreen() == editor);
        AppController2.getInstance().showHome();

        // The friend takes this number first, so the user's attempt gets "already in use". "12" is
        // refused as not valid.
        String taken = freshNumber(); // the friend's number
        setProfile(friend, taken, "all");
        String[] numbers = {taken, "12"};
        String[] reasons = {"This mobile number is already in use.", "The mobile number is not valid."};
        for (int i = 0; i < 2; i++) {
            openSettings();
            BaseScreen form = openMobileNumber();
            select(form, 0);
            Phone.action(Canvas.FIRE);
            select(form, 1); // Private
            Phone.action(Canvas.FIRE);
            fill(form, 5, numbers[i]);
            Phone.key(BaseScreen.softKeyRight);
            accept(3, reasons[i]);
            // After a refusal the kept number must differ from the one tried.
            assertTrue(!numbers[i].equals(kept().getProperty(me() + "|number")));
            AppController2.getInstance().showHome();
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The user has no number on the service (the phone sends the removal Settings would send). */
    static void noNumberYet() throws Exception {
        // With no listener, no screen waits on the answer; the test polls the kept file instead.
        AppController.getConnection().setListener(null);
        // An empty number removes the one on record.
        AppController.getConnection().sendProfileRequest("set", "", null, "");
        // A missing key reads as "", i.e. no number.
        waitFor("no number", () -> kept().getProperty(me() + "|number", "").length() == 0);
    }

    /** A peer's client stores its number and visibility at the profile service. */
    static void setProfile(Peer peer, String number, String visibility) throws Exception {
        IQ set = new IQ("profile", "quabedor:profile") {
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.attribute("action", "set").attribute("name", number).attribute("visibility", visibility);
                xml.setEmptyElement();
                return xml;
            }
        };
        set.setType(IQ.Type.set);
        set.setTo(JidCreate.from("services.chat.example"));
        // nextResultOrThrow throws on an error reply or a timeout, so a refused set fails the test
        // here.
        peer.connection.createStanzaCollectorAndSend(set).nextResultOrThrow();
    }

    static String freshNumber() {
        // "+44" plus nine zero-padded digits from the clock. For example, a remainder of 12345
        // gives "+44000012345".
        return "+44" + String.format("%09d", System.nanoTime() % 1000000000L);
    }

    /** What the profile service keeps on disk. */
    static java.util.Properties kept() throws Exception {
        java.util.Properties kept = new java.util.Properties();
        // A relative path, so the tests must run from the directory holding stubs/.
        java.io.FileInputStream in = new java.io.FileInputStream("stubs/data/profiles.properties");
        kept.load(in);
        in.close();
        return kept;
    }

    /** The main menu's Settings. */
    static BaseScreen openSettings() throws Exception {
        Phone.waitForScreen(RosterScreen.class, 5000);
        Phone.key(BaseScreen.softKeyLeft);
        choose(3);
        return waitForState(27);
    }

    /** From the settings list: Account -> Mobile number; returns its form. */
    static BaseScreen openMobileNumber() throws Exception {
        select(Phone.shown(), 1);
        Phone.action(Canvas.FIRE);
        choose(5);
        return waitForState(24);
    }

    static SettingsScreen waitForState(int state) throws Exception {
        waitFor("settings state " + state, () -> Phone.shown() instanceof SettingsScreen
                && ((SettingsScreen) Phone.shown()).getScreenState() == state);
        return (SettingsScreen) Phone.shown();
    }

    /** Waits for the message dialog of that type and answers it with the left soft key. */
    static void accept(int type) throws Exception {
        accept(type, null);
    }

    /** The same, checking the dialog's message when it is given. */
    static void accept(int type, String message) throws Exception {
        waitFor("dialog " + type, () -> Phone.shown() instanceof RosterActionScreen
                && RosterActionScreen.getMessageType((RosterActionScreen) Phone.shown()) == type);
        if (message != null) {
            assertEquals(message, ((RosterActionScreen) Phone.shown()).message);
        }
        Phone.key(BaseScreen.softKeyLeft);
    }

    /** The user and the peer subscribed to each other (before or after the phone logs in). */
    static void befriend(Peer peer) throws Exception {
        XMPPTCPConnection me = Peer.connect();
        me.login(user, "pw-" + user, org.jxmpp.jid.parts.Resourcepart.from("setup"));
        Roster mine = Roster.getInstanceFor(me);
        Roster theirs = Roster.getInstanceFor(peer.connection);
        mine.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        theirs.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        mine.createItemAndRequestSubscription(JidCreate.bareFrom(peer.jid()), peer.user, null);
        theirs.createItemAndRequestSubscription(JidCreate.bareFrom(me()), user, null);
        // Waits until each side sees the other's presence, i.e. the subscription goes both ways.
        waitFor("subscribed", () -> {
            org.jivesoftware.smack.roster.RosterEntry e = mine.getEntry(JidCreate.bareFrom(peer.jid()));
            return e != null && e.canSeeHisPresence() && e.canSeeMyPresence();
        });
        me.disconnect();
    }

    /** The vCard of jid as the peer loads it, once the server has one. */
    static VCard loadVCard(Peer peer, String jid) throws Exception {
        // A one-element array so the lambda can hand the card out.
        VCard[] card = new VCard[1];
        waitFor("a vCard of " + jid, () -> {
            try {
                card[0] = VCardManager.getInstanceFor(peer.connection).loadVCard(JidCreate.entityBareFrom(jid));
            } catch (org.jivesoftware.smack.XMPPException.XMPPErrorException e) {
                return false;
            }
            return true;
        });
        return card[0];
    }

    /** Moves the selection down (or up) to the item at index. */
    static void select(BaseScreen screen, int index) throws Exception {
        Field f = BaseScreen.class.getDeclaredField("selectedIndex");
        f.setAccessible(true);
        // At most 30 steps, repainting after each one. The assertion catches an index that was
        // never reached.
        for (int i = 0; i < 30 && f.getInt(screen) != index; i++) {
            Phone.action(f.getInt(screen) < index ? Canvas.DOWN : Canvas.UP);
            paint();
        }
        assertEquals(index, f.getInt(screen));
    }

    /** Selects the text field at index, opens it with fire and types the text. */
    static void fill(BaseScreen screen, int index, String text) throws Exception {
        select(screen, index);
        Phone.action(Canvas.FIRE);
        Phone.type(text);
    }

    /** The texts of the shown screen's items: labels, fields and options. */
    static Vector texts(BaseScreen screen) throws Exception {
        Vector texts = new Vector();
        Field items = BaseScreen.class.getDeclaredField("items");
        items.setAccessible(true);
        Field label = LabelItem.class.getDeclaredField("text");
        label.setAccessible(true);
        Object[] all = (Object[]) items.get(screen);
        // A null item array gives an empty vector. Other item types add nothing, so a position
        // here matches the item index only while every earlier item is one of these three types.
        for (int i = 0; all != null && i < all.length; i++) {
            if (all[i] instanceof LabelItem) {
                texts.addElement(label.get(all[i]));
            } else if (all[i] instanceof TextInputItem) {
                texts.addElement(((TextInputItem) all[i]).getText());
            } else if (all[i] instanceof CheckItem) {
                texts.addElement(((CheckItem) all[i]).getText());
            }
        }
        return texts;
    }

    /** Moves down the contact list to the contact (opening closed groups) and presses fire. */
    static void openContactMenu(String jid) throws Exception {
        TextUtil list = ((RosterScreen) Phone.waitForScreen(RosterScreen.class, 5000)).rosterList;
        // At most 40 moves. A closed group is opened with RIGHT before moving down, so its
        // contacts can be reached.
        for (int i = 0; i < 40; i++) {
            paint();
            Object o = list.getSelected();
            if (o instanceof RosterItem && ((RosterItem) o).jid.equals(jid)) {
                Phone.action(Canvas.FIRE);
                return;
            }
            if (o instanceof ContactGroup && !((ContactGroup) o).isExpanded()) {
                Phone.action(Canvas.RIGHT);
            }
            Phone.action(Canvas.DOWN);
        }
        throw new AssertionError(jid + " is not in the list");
    }
}
