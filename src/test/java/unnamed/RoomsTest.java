package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MUCRole;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.xdata.form.FillableForm;
import org.junit.BeforeClass;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * Public chat rooms (MUC on Prosody's conference.chat.example, found and made through the room
 * directory stand-in): the phone's user on one side, a peer (Smack's MultiUserChat) on the other.
 * The first commit opens RoomForm only in mode 9 (my rooms, View menu); the list, search and create
 * modes have no opener there, so these tests open them as the controller would.
 */
public class RoomsTest {
    static String me;
    static Peer peer;

    @BeforeClass
    public static void login() throws Exception {
        Phone.start();
        peer = Peer.create("roompeer");
        me = Peer.newName("roomme");
        Peer.createAccount(me, "pw-" + me);
        Phone.login(me, "pw-" + me);
        Phone.waitForScreen(RosterScreen.class, 10000);
    }

    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before any sleep, so a condition already true returns at once;
        // after 10 s the error shows the current screen and its text fields.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what + "; shown " + Phone.shown() + " " + dump(Phone.shown()));
            }
            Thread.sleep(50);
        }
    }

    static String dump(Object o) throws Exception {
        StringBuilder b = new StringBuilder();
        // Walks up the class chain to Object. Static fields give null and are left out; a null
        // object gives an empty string.
        for (Class c = o == null ? null : o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                Object v = java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : f.get(o);
                if (v instanceof String || v instanceof String[]) {
                    b.append(f.getName()).append('=').append(v instanceof String[] ? java.util.Arrays.toString((String[]) v) : v).append(' ');
                }
            }
        }
        return b.toString();
    }

    static Object field(Object o, String name) throws Exception {
        // Only fields declared on the object's own class are found; an inherited one throws
        // NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Opens the room form in a mode as the user does: View > Chat rooms, then its menu. */
    static RoomForm open(int mode) throws Exception {
        AppController2.getInstance().setViewMode(9); // View > Chat rooms
        RoomForm form = (RoomForm) Phone.waitForScreen(RoomForm.class, 5000);
        Phone.key(BaseScreen.softKeyLeft);
        // The menu rows do not follow the mode numbers: mode 1 is row 5, mode 5 is row 6, and the
        // others are mode + 5 (2 is row 7, 3 is row 8).
        ContactsTest.choose(mode == 1 ? 5 : mode == 5 ? 6 : mode + 5);
        // A shifted menu row fails here, before any text is typed into the wrong form.
        assertEquals(mode, mode(form));
        return form;
    }

    /** FIRE on the focused text field, then types into the text box it opens. */
    static void enter(String text) throws Exception {
        // Up to 20 FIRE presses 100 ms apart, stopping as soon as the text box is current.
        for (int i = 0; i < 20 && !(Phone.current() instanceof InputTextBox); i++) {
            Phone.action(Canvas.FIRE);
            Thread.sleep(100);
        }
        if (!(Phone.current() instanceof InputTextBox)) {
            MenuItem box = AppController2.getInstance().getActiveDialog();
            throw new AssertionError("no text box; shown " + Phone.shown() + " " + dump(Phone.shown()) + " box " + dump(box));
        }
        Phone.type(text);
    }

    static int mode(RoomForm form) throws Exception {
        // Field.get boxes an int field, hence the cast to Integer.
        return ((Integer) field(form, "mode")).intValue();
    }

    static MultiUserChat muc(Peer p, String room) throws Exception {
        return MultiUserChatManager.getInstanceFor(p.connection).getMultiUserChat(
                JidCreate.entityBareFrom(room + "@conference.chat.example"));
    }

    /** A public room the peer made (Smack), optionally with a password. */
    static MultiUserChat peerRoom(String room, String password) throws Exception {
        MultiUserChat muc = muc(peer, room);
        // Under MUC rules a new room stays locked until its owner sends the configuration form, so
        // nobody can enter before sendConfigurationForm.
        muc.create(Resourcepart.from(peer.user));
        FillableForm form = muc.getConfigurationForm().getFillableForm();
        // Public, so the room shows in the directory list and search.
        form.setAnswer("muc#roomconfig_publicroom", true);
        if (password != null) {
            form.setAnswer("muc#roomconfig_roomsecret", password);
        }
        muc.sendConfigurationForm(form);
        return muc;
    }

    /** Creates a room on the phone: form mode 2 (public) or 3 (with the password form). */
    static ChatRoom create(int mode, String room, String password) throws Exception {
        final RoomForm form = open(mode);
        enter(room);
        Phone.key(BaseScreen.softKeyLeft);
        if (password != null) {
            // Mode 4 is the new room's password form; the screen must also be shown, not just the
            // mode set.
            waitUntil("the password form", () -> mode(form) == 4 && Phone.shown() == form);
            enter(password);
            // DOWN moves to the confirmation field, which takes the same password.
            Phone.action(Canvas.DOWN);
            enter(password);
            Phone.key(BaseScreen.softKeyLeft);
        }
        return entered(room);
    }

    /** The room on the chat screen, once I am in it. */
    static ChatRoom entered(String room) throws Exception {
        Phone.waitForScreen(ChatActionsScreen.class, 10000);
        final ChatActionsScreen chat = AppController2.getInstance().getChatScreen();
        waitUntil("I am in " + room, () -> chat.findByName(room) instanceof ChatRoom
                && !((ChatRoom) chat.findByName(room)).role.equals("none"));
        return (ChatRoom) chat.findByName(room);
    }

    /** Picks a row of the chat screen's chooser (state 2 or 3) with the keys. */
    static void choose(ChatActionsScreen chat, String option) throws Exception {
        // State 1 is the chat list; a chooser is any other state, and it must be on screen.
        waitUntil("a chooser " + chat.getState(), () -> chat.getState() != 1 && Phone.shown() == chat);
        String[] options = (String[]) field(chat, "options");
        int want = java.util.Arrays.asList(options).indexOf(option);
        assertTrue(option + " in " + java.util.Arrays.toString(options), want != -1);
        ChoiceList list = (ChoiceList) field(chat, "selector");
        // At most options.length + 1 presses, one full pass from any row; the assertion below
        // catches an option the keys never reach.
        for (int i = 0; i < options.length + 1 && list.getSelected() != want; i++) {
            Phone.action(Canvas.DOWN);
        }
        assertEquals(want, list.getSelected());
    }

    @Test
    public void createAPasswordRoomThenMakeTheOtherAModeratorAndKickThem() throws Exception {
        String room = Peer.newName("secret");
        ChatRoom c = create(3, room, "s3cret");
        assertEquals("owner", c.affiliation);
        RoomInfo info = MultiUserChatManager.getInstanceFor(peer.connection).getRoomInfo(
                JidCreate.entityBareFrom(room + "@conference.chat.example"));
        assertTrue(info.isPasswordProtected());

        MultiUserChat muc = muc(peer, room);
        muc.join(Resourcepart.from(peer.user), "s3cret");
        ChatActionsScreen chat = AppController2.getInstance().getChatScreen();
        waitUntil("the peer is seen", () -> c.occupants.get(peer.user) != null);
        waitUntil("Manage in the menu, as I own the room", () -> menu(chat).contains(new Integer(19)));

        muc.sendMessage("hi owner");
        waitUntil("the phone shows it", () -> chat.getEntryName(c).indexOf("hi owner") != -1);
        enter("welcome");
        assertEquals("welcome", said(muc, me));

        // Calling onDialogClosed runs the menu action directly; 15 makes the chosen occupant a
        // moderator and 18 below kicks them.
        chat.onDialogClosed(new MenuItem(15, ""));
        choose(chat, peer.user);
        Phone.key(BaseScreen.softKeyLeft);
        waitUntil("the peer is a moderator", () -> muc.getOccupant(JidCreate.entityFullFrom(
                room + "@conference.chat.example/" + peer.user)).getRole() == MUCRole.moderator);

        chat.onDialogClosed(new MenuItem(18, ""));
        choose(chat, peer.user);
        Phone.key(BaseScreen.softKeyLeft);
        // A kicked peer is no longer joined.
        waitUntil("the peer is out", () -> !muc.isJoined());
        waitUntil("the phone saw it", () -> c.occupants.get(peer.user) == null);
    }

    @Test
    public void searchARoomAndJoinItWithItsPasswordThenTalk() throws Exception {
        String room = Peer.newName("findme");
        MultiUserChat muc = peerRoom(room, "open-sesame");
        final RoomForm form = open(5);
        // Dropping the last two characters and upper-casing shows the search matches part of a
        // name in any case, yet still exactly one room.
        enter(room.substring(0, room.length() - 2).toUpperCase());
        Phone.key(BaseScreen.softKeyLeft);
        // Mode 7 is the search results page.
        waitUntil("the results", () -> mode(form) == 7 && Phone.shown() == form);
        java.util.Vector found = (java.util.Vector) field(form, "roomPage");
        assertEquals(1, found.size());
        // encrypted marks a room with a password.
        assertTrue(((ChatRoom) found.elementAt(0)).encrypted);

        Phone.action(Canvas.FIRE);
        // Mode 8 asks for the password needed to enter.
        waitUntil("the password form", () -> mode(form) == 8);
        enter("open-sesame");
        Phone.key(BaseScreen.softKeyLeft);
        entered(room);
        // Two occupants: the peer and me.
        waitUntil("the peer sees me", () -> muc.getOccupants().size() == 2);

        enter("hello room");
        assertEquals("hello room", said(muc, me));
        muc.sendMessage("hello phone");
        ChatActionsScreen chat = AppController2.getInstance().getChatScreen();
        waitUntil("the phone shows it", () -> chat.getEntryName(chat.findByName(room)).indexOf("hello phone") != -1);
        muc.leave();
    }

    /** Searches the room by its whole name and picks it (no password): I enter it. */
    static ChatRoom join(String room) throws Exception {
        final RoomForm form = open(5);
        enter(room);
        Phone.key(BaseScreen.softKeyLeft);
        waitUntil("the results", () -> mode(form) == 7 && Phone.shown() == form);
        pick(form, room);
        return entered(room);
    }

    /** Moves to the room's row of the room list with the keys and presses FIRE. */
    static void pick(RoomForm form, String room) throws Exception {
        java.util.Vector page = (java.util.Vector) field(form, "roomPage");
        int want = -1;
        for (int i = 0; i < page.size(); i++) {
            // The last row with the name wins; -1 means it is not on this page.
            want = ((ChatRoom) page.elementAt(i)).name.equals(room) ? i : want;
        }
        assertTrue(room + " listed", want != -1);
        ChoiceList list = (ChoiceList) field(form, "roomList");
        for (int i = 0; i < page.size() + 1 && list.getSelected() != want; i++) {
            Phone.action(Canvas.DOWN);
        }
        assertEquals(want, list.getSelected());
        Phone.action(Canvas.FIRE);
    }

    static String[] names(RoomForm form) throws Exception {
        java.util.Vector page = (java.util.Vector) field(form, "roomPage");
        String[] names = new String[page.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((ChatRoom) page.elementAt(i)).name;
        }
        return names;
    }

    @Test
    public void listThePublicRoomsAndEnterOne() throws Exception {
        String room = Peer.newName("0list");
        MultiUserChat muc = peerRoom(room, null);
        final RoomForm form = open(1);
        Phone.key(BaseScreen.softKeyLeft);
        // Mode 6 is the public room list.
        waitUntil("the list", () -> mode(form) == 6 && Phone.shown() == form);
        // Rooms from other tests may be listed too, hence at least 1.
        assertTrue(((Integer) field(form, "total")).intValue() >= 1);
        pick(form, room);
        entered(room);
        waitUntil("the peer sees me", () -> muc.getOccupants().size() == 2);
        muc.leave();
    }

    @Test
    public void searchPagesTenRoomsAtATime() throws Exception {
        String prefix = Peer.newName("pg");
        java.util.List<MultiUserChat> rooms = new java.util.ArrayList<MultiUserChat>();
        // 11 rooms are one full page of 10 plus one. Zero padding keeps name order numeric: i = 9
        // gives "09", before i = 10 "10".
        for (int i = 0; i < 11; i++) {
            rooms.add(peerRoom(prefix + (i < 10 ? "0" : "") + i, null));
        }
        final RoomForm form = open(5);
        enter(prefix);
        Phone.key(BaseScreen.softKeyLeft);
        waitUntil("page 1", () -> mode(form) == 7 && Phone.shown() == form);
        assertEquals(11, ((Integer) field(form, "total")).intValue());
        assertEquals(prefix + "00", names(form)[0]);
        assertEquals(prefix + "09", names(form)[9]);
        assertTrue((Boolean) field(form, "hasMore"));

        // On the results page the left soft key is More; the next page starts at offset 10.
        Phone.key(BaseScreen.softKeyLeft); // More
        waitUntil("page 2", () -> ((Integer) field(form, "offset")).intValue() == 10 && Phone.shown() == form);
        assertEquals(java.util.Arrays.asList(prefix + "10"), java.util.Arrays.asList(names(form)));
        assertFalse((Boolean) field(form, "hasMore"));
        for (MultiUserChat muc : rooms) {
            muc.leave();
        }
    }

    @Test
    public void searchSortsByTheNumberOfParticipants() throws Exception {
        String prefix = Peer.newName("size");
        MultiUserChat a = peerRoom(prefix + "a", null);
        MultiUserChat b = peerRoom(prefix + "b", null);
        Peer other = Peer.create("roomsize");
        // The second occupant makes b hold 2 against a's 1, so sorting by participants puts b
        // first.
        muc(other, prefix + "b").join(Resourcepart.from(other.user));
        final RoomForm form = open(5);
        enter(prefix);
        // DOWN moves from the text field to the sort check box.
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE); // tick "Sort by number of participants"
        assertTrue(((CheckItem) field(form, "sortChoice")).getValue());
        Phone.key(BaseScreen.softKeyLeft);
        waitUntil("the results", () -> mode(form) == 7 && Phone.shown() == form);
        assertEquals(java.util.Arrays.asList(prefix + "b", prefix + "a"), java.util.Arrays.asList(names(form)));
        assertEquals(2, ((ChatRoom) ((java.util.Vector) field(form, "roomPage")).elementAt(0)).getOnlineCount());
        other.connection.disconnect();
        a.leave();
        b.leave();
    }

    @Test
    public void createAPublicRoom() throws Exception {
        String room = Peer.newName("pub");
        ChatRoom c = create(2, room, null);
        assertEquals("owner", c.affiliation);
        assertFalse(c.encrypted);
        RoomInfo info = MultiUserChatManager.getInstanceFor(peer.connection).getRoomInfo(
                JidCreate.entityBareFrom(room + "@conference.chat.example"));
        assertFalse(info.isPasswordProtected());
        // Rooms made on the phone are expected to be persistent.
        assertTrue(info.isPersistent());
        MultiUserChat muc = muc(peer, room);
        muc.join(Resourcepart.from(peer.user));
        assertEquals(MUCAffiliation.owner, muc.getOccupant(JidCreate.entityFullFrom(room + "@conference.chat.example/" + me)).getAffiliation());
        muc.leave();
    }

    @Test
    public void cancellingTheNewRoomsPasswordDeletesTheRoom() throws Exception {
        String room = Peer.newName("gone");
        final RoomForm form = open(3);
        enter(room);
        Phone.key(BaseScreen.softKeyLeft);
        waitUntil("the password form", () -> mode(form) == 4 && Phone.shown() == form);
        MultiUserChatManager rooms = MultiUserChatManager.getInstanceFor(peer.connection);
        // The room already exists on the server while its password form shows, so Cancel has to
        // destroy it; getRoomInfo throws XMPPErrorException once it is gone.
        assertNotNull(rooms.getRoomInfo(JidCreate.entityBareFrom(room + "@conference.chat.example")));
        Phone.key(BaseScreen.softKeyRight); // Cancel
        waitUntil("the room is gone", () -> {
            try {
                rooms.getRoomInfo(JidCreate.entityBareFrom(room + "@conference.chat.example"));
                return false;
            } catch (org.jivesoftware.smack.XMPPException.XMPPErrorException e) {
                return true;
            }
        });
    }

    @Test
    public void myRoomsListsTheRoomsIEnteredAndOpensOne() throws Exception {
        String room = Peer.newName("mine");
        MultiUserChat muc = peerRoom(room, null);
        ChatRoom c = join(room);
        // Record 1 of NVisitCRooms holds the visited rooms as UTF-8 text.
        String stored = new String(Resources.readRecord("NVisitCRooms", 1), "UTF-8");
        assertTrue(stored, stored.indexOf(room) != -1);

        AppController2.getInstance().setViewMode(9); // View menu: Chat rooms
        RoomForm form = (RoomForm) Phone.waitForScreen(RoomForm.class, 5000);
        java.util.Vector mine = (java.util.Vector) field(form, "joinedRooms");
        // The same object, expected at the top of my rooms.
        assertTrue(mine.elementAt(0) == c);
        Phone.action(Canvas.FIRE);
        Phone.waitForScreen(ChatActionsScreen.class, 5000);
        assertTrue(AppController2.getInstance().getChatScreen().getSelectedChat() == c);
        muc.leave();
    }

    @Test
    public void aWrongPasswordKeepsMeOut() throws Exception {
        String room = Peer.newName("locked");
        MultiUserChat muc = peerRoom(room, "right");
        final RoomForm form = open(5);
        enter(room);
        Phone.key(BaseScreen.softKeyLeft);
        waitUntil("the results", () -> mode(form) == 7 && Phone.shown() == form);
        pick(form, room);
        waitUntil("the password form", () -> mode(form) == 8);
        // An empty password only brings a notice, and the form stays in mode 8.
        Phone.key(BaseScreen.softKeyLeft); // empty: a notice, nothing sent
        waitUntil("the notice", () -> Phone.shown() instanceof RosterActionScreen);
        assertEquals(8, mode(form));
        Phone.key(BaseScreen.softKeyLeft);
        waitUntil("the password form", () -> Phone.shown() == form);
        enter("wrong");
        Phone.key(BaseScreen.softKeyLeft);
        // A wrong password still opens the chat screen; the refusal comes as a dialog, the room
        // stays unjoined and the peer stays alone.
        Phone.waitForScreen(ChatActionsScreen.class, 10000);
        ChatActionsScreen chat = AppController2.getInstance().getChatScreen();
        waitUntil("the refusal", () -> AppController2.getInstance().getActiveDialog() != null);
        assertFalse(((ChatRoom) chat.findByName(room)).joined);
        assertEquals(1, muc.getOccupantsCount());
        muc.leave();
    }

    @Test
    public void showTheOccupantsOfARoom() throws Exception {
        String room = Peer.newName("occ");
        MultiUserChat muc = peerRoom(room, null);
        join(room);
        ChatActionsScreen chat = AppController2.getInstance().getChatScreen();
        // Action 5 lists the occupants in a chooser, which also includes me.
        chat.onDialogClosed(new MenuItem(5, "")); // Show info
        choose(chat, peer.user);
        assertTrue(java.util.Arrays.asList((String[]) field(chat, "options")).contains(me));
        Phone.key(BaseScreen.softKeyRight); // Back to the chats
        assertEquals(1, chat.getState());
        muc.leave();
    }

    @Test
    public void openAPrivateChatWithAnOccupant() throws Exception {
        String room = Peer.newName("priv");
        MultiUserChat muc = peerRoom(room, null);
        join(room);
        ChatActionsScreen chat = AppController2.getInstance().getChatScreen();
        chat.onDialogClosed(new MenuItem(5, ""));
        choose(chat, peer.user);
        // Action 12 opens a private chat whose JID is room/nick.
        chat.onDialogClosed(new MenuItem(12, "")); // Private chat
        assertEquals(room + "@conference.chat.example/" + peer.user,
                ((com.quabedor.controller.datatypes.RosterItem) chat.getSelectedChat()).jid);
        // The collector is made before typing so the private message cannot arrive unseen; it
        // takes only chat messages from my nick in the room.
        org.jivesoftware.smack.StanzaCollector got = peer.connection.createStanzaCollector(
                new org.jivesoftware.smack.filter.AndFilter(org.jivesoftware.smack.filter.MessageTypeFilter.CHAT,
                        org.jivesoftware.smack.filter.FromMatchesFilter.createFull(
                                JidCreate.from(room + "@conference.chat.example/" + me))));
        waitUntil("the chat", () -> Phone.shown() == chat);
        enter("just you");
        Message m = got.nextResult(5000);
        assertNotNull(m);
        assertEquals("just you", m.getBody());
        muc.leave();
    }

    @Test
    public void addAnOccupantAsContact() throws Exception {
        String room = Peer.newName("add");
        Peer other = Peer.create("roomadd");
        MultiUserChat muc = peerRoom(room, null);
        muc(other, room).join(Resourcepart.from(other.user));
        join(room);
        // Made before Add contact, so the subscribe request from my bare JID is caught.
        org.jivesoftware.smack.StanzaCollector asked = other.connection.createStanzaCollector(
                new org.jivesoftware.smack.filter.AndFilter(org.jivesoftware.smack.filter.PresenceTypeFilter.SUBSCRIBE,
                        org.jivesoftware.smack.filter.FromMatchesFilter.createBare(JidCreate.from(me + "@chat.example"))));
        ChatActionsScreen chat = AppController2.getInstance().getChatScreen();
        chat.onDialogClosed(new MenuItem(5, ""));
        choose(chat, other.user);
        chat.onDialogClosed(new MenuItem(11, "")); // Add contact
        assertNotNull(asked.nextResult(5000));
        other.connection.disconnect();
        muc.leave();
    }

    /** What nick said next in the room, as the peer got it (other messages are skipped), or null. */
    static String said(MultiUserChat muc, String nick) throws Exception {
        // Each wait is 5 s. Messages without a body or from another nick are skipped, and null
        // comes back once 5 s pass with nothing.
        for (Message m = muc.nextMessage(5000); m != null; m = muc.nextMessage(5000)) {
            if (m.getBody() != null && m.getFrom().toString().endsWith("/" + nick)) {
                return m.getBody();
            }
        }
        return null;
    }

    /** The actions of the menu the left soft key opens. */
    static java.util.List<Integer> menu(BaseScreen screen) throws Exception {
        // menuDialogs is declared on BaseScreen, so it is looked up there and not on the screen's
        // own class as field() would. Null rows stay null so positions line up.
        Field f = BaseScreen.class.getDeclaredField("menuDialogs");
        f.setAccessible(true);
        java.util.List<Integer> actions = new java.util.ArrayList<Integer>();
        MenuItem[] items = (MenuItem[]) f.get(screen);
        for (int i = 0; items != null && i < items.length; i++) {
            actions.add(items[i] == null ? null : items[i].action);
        }
        return actions;
    }

    /** Manage -> Make admin turns the participant into an admin (and moderator), Make member then takes it back to member. */
    @Test
    public void makeAnOccupantAdminThenMember() throws Exception {
        String room = Peer.newName("aff");
        ChatRoom c = create(2, room, null);
        MultiUserChat muc = muc(peer, room);
        muc.join(Resourcepart.from(peer.user));
        ChatActionsScreen chat = AppController2.getInstance().getChatScreen();
        waitUntil("the peer is seen", () -> c.occupants.get(peer.user) != null);
        org.jxmpp.jid.EntityFullJid them = JidCreate.entityFullFrom(room + "@conference.chat.example/" + peer.user);

        String[] steps = {"admin", "member"};
        // i = 0 picks row 16, Make admin, and i = 1 picks row 17, Make member, matching steps.
        for (int i = 0; i < 2; i++) {
            Phone.key(BaseScreen.softKeyLeft); // Menu
            ContactsTest.choose(19); // Manage
            ContactsTest.choose(16 + i); // Make admin, Make member
            choose(chat, peer.user);
            Phone.key(BaseScreen.softKeyLeft);
            String want = steps[i];
            waitUntil("the peer is " + want, () -> muc.getOccupant(them).getAffiliation() == MUCAffiliation.fromString(want));
            // An occupant's String[] holds the affiliation at index 1.
            waitUntil("the phone saw it", () -> ((String[]) c.occupants.get(peer.user))[1].equals(want));
        }
        muc.leave();
    }

    /** A room I made with a password, after a restart (a phone of its own, records on disk): picked, it asks for the password and lets me in. */
    @Test
    public void myProtectedRoomAsksForItsPasswordAfterARestart() throws Exception {
        Peer p = Peer.create("roomkeep");
        // The account exists but holds no session, so only the phone processes log in with it.
        p.connection.disconnect();
        // Both runs share this directory, so records written by "make" are read by "pick".
        java.io.File home = java.nio.file.Files.createTempDirectory("phone").toFile();
        String room = Peer.newName("kept");
        assertEquals("MADE true", PhoneProcess.run(RoomsTest.class, home, "make", p.user, p.password, room));
        assertEquals("MODE 8 IN true", PhoneProcess.run(RoomsTest.class, home, "pick", p.user, p.password, room));
    }

    public static void main(String[] args) throws Exception {
        // Record stores go to files under the home directory so they survive a restart; it must be
        // set before login.
        System.setProperty("phone.rms", "file");
        try {
            Phone.login(args[1], args[2]);
            if (args[0].equals("make")) {
                System.out.println("MADE " + create(3, args[3], "s3cret").encrypted);
            } else {
                AppController2.getInstance().setViewMode(9); // View > Chat rooms
                RoomForm form = (RoomForm) Phone.waitForScreen(RoomForm.class, 5000);
                // FIRE opens the first of my rooms; its mode is read before typing, and 8 means it
                // asked for the password.
                Phone.action(Canvas.FIRE);
                int asked = mode(form);
                enter("s3cret");
                Phone.key(BaseScreen.softKeyLeft);
                System.out.println("MODE " + asked + " IN " + entered(args[3]).joined);
            }
        } catch (Throwable t) {
            // The parent compares the printed line, so a failure prints its cause there; exit ends
            // the process even with threads still running.
            System.out.println(t);
        }
        System.exit(0);
    }

    @Test
    public void aPlainParticipantGetsNoManageMenu() throws Exception {
        String room = Peer.newName("plain");
        MultiUserChat muc = peerRoom(room, null);
        ChatRoom c = join(room);
        assertEquals("participant", c.role);
        assertEquals("none", c.affiliation);
        ChatActionsScreen chat = AppController2.getInstance().getChatScreen();
        // Waiting for Show info first proves the menu is built, so the missing Manage entry is not
        // just an empty menu.
        waitUntil("the menu", () -> menu(chat).contains(new Integer(5)));
        assertFalse(menu(chat).contains(new Integer(19)));
        muc.leave();
    }
}
