package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabedor.controller.datatypes.RosterItem;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.junit.BeforeClass;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;

/** Chat with a contact: the phone's user and a peer (Smack) on Prosody, contacts of each other. */
public class ChatTest {
    static Peer peer;
    static Peer longPeer;
    /**
     * The phone's account; its password is "pw-" followed by this name.
     */
    static String me;
    /**
     * Filled by the peer's listener thread; the blocking queue lets peerReceives wait for it.
     */
    static final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

    @BeforeClass
    public static void contactsOfEachOtherAndLoggedIn() throws Exception {
        Phone.start();
        peer = Peer.create("chatpeer");
        me = Peer.newName("chatme");
        Peer.createAccount(me, "pw-" + me);
        // A Smack session of the phone's own account, used only to set up the subscriptions.
        XMPPTCPConnection mine = Peer.connect();
        mine.login(me, "pw-" + me);
        befriend(mine, peer.connection, peer.jid());
        // A second contact with a name too long for the chat header, for the header test.
        longPeer = Peer.create("chatpeerwhosenameistoolongforthechatheader");
        befriend(mine, longPeer.connection, longPeer.jid());
        // Disconnected before the phone logs in, so the phone's session is the only one of this
        // account.
        mine.disconnect();
        // Only message stanzas are queued; the listener is in place before the phone logs in, so
        // nothing it sends is missed.
        peer.connection.addAsyncStanzaListener(s -> received.add(s.toXML().toString()), s -> s instanceof Message);
        Phone.login(me, "pw-" + me);
    }

    /** Both accounts subscribe to each other (the way two users add each other). */
    static void befriend(XMPPTCPConnection a, XMPPTCPConnection b, String bJid) throws Exception {
        // With accept_all on both rosters, each side accepts the other's request itself, so the
        // loop below only waits.
        Roster.getInstanceFor(a).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        Roster.getInstanceFor(b).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // The local part of the JID serves as the roster name.
        Roster.getInstanceFor(a).createItemAndRequestSubscription(JidCreate.bareFrom(bJid), bJid.split("@")[0], null);
        String aJid = a.getUser().asBareJid().toString();
        Roster.getInstanceFor(b).createItemAndRequestSubscription(JidCreate.bareFrom(aJid), aJid.split("@")[0], null);
        // Waits up to five seconds for the mutual subscription and returns without failing if it
        // never comes.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !(Roster.getInstanceFor(a).isSubscribedToMyPresence(JidCreate.bareFrom(bJid))
                && Roster.getInstanceFor(b).isSubscribedToMyPresence(JidCreate.bareFrom(aJid)))) {
            Thread.sleep(50);
        }
    }

    /** The next message stanza the peer receives that contains part, or fails. */
    static String peerReceives(String part) throws Exception {
        // One five-second deadline covers the whole search. Messages that don't match are taken
        // off the queue, so later calls never see them.
        long end = System.currentTimeMillis() + 5000;
        String s;
        // The wait never drops below 1 ms; past the deadline the loop still drains queued messages
        // and ends once a poll finds the queue empty.
        while ((s = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (s.contains(part)) {
                return s;
            }
        }
        throw new AssertionError("the peer got no message with " + part);
    }

    /** The lines of one chat in the chat panel, as text. */
    static String panelText(Object chat) throws Exception {
        ChatActionsScreen screen = AppController2.getInstance().getChatScreen();
        // -1 when there is no chat screen or chat list, or the chat isn't open; the text is then
        // empty.
        int i = screen == null || screen.getChats() == null ? -1 : screen.getChats().indexOf(chat);
        if (i < 0) {
            return "";
        }
        // The model is a static field (read with null). Its itemLines holds one Vector of lines
        // per open chat, taken here by the chat's index in getChats.
        Field f = ChatPanel.class.getDeclaredField("itemLines");
        f.setAccessible(true);
        Field m = ChatActionsScreen.class.getDeclaredField("model");
        m.setAccessible(true);
        Vector lines = (Vector) ((Vector) f.get(m.get(null))).elementAt(i);
        StringBuilder b = new StringBuilder();
        for (int j = 0; j < lines.size(); j++) {
            AppController line = (AppController) lines.elementAt(j);
            // A line holds either whole text or parts; parts are joined by getPartText.
            if (line.text != null) {
                b.append(line.text);
            } else {
                for (int k = 0; k < line.parts.size(); k++) {
                    b.append(line.getPartText(k));
                }
            }
            b.append('\n');
        }
        return b.toString();
    }

    /**
     * Polls every 50 ms for up to five seconds and returns quietly on timeout; callers assert
     * afterwards. An exception from the condition propagates.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /**
     * Addressed to the phone's user by bare JID. A null body gives a bare chat message, to which
     * the caller adds its own chat state.
     */
    static Message chat(String body) throws Exception {
        Message m = new Message(JidCreate.from(me + "@chat.example"), Message.Type.chat);
        if (body != null) { // as a client that sends chat states does
            m.setBody(body);
            m.addExtension(new ChatStateExtension(ChatState.active));
        }
        return m;
    }

    /** Opens the chat from the roster: the contact selected, fire, then "Chat" in its menu. */
    static ChatActionsScreen openChatFromRoster(RosterItem contact) throws Exception {
        waitFor(() -> contact.isOnline());
        // Goes home to the roster if it isn't shown within three seconds.
        if (!(Phone.waitForScreen(RosterScreen.class, 3000) instanceof RosterScreen)) {
            AppController2.getInstance().showHome();
        }
        assertTrue(AppController2.getInstance().getRosterView().selectItem(contact));
        keys(Canvas.FIRE, Canvas.FIRE);
        return (ChatActionsScreen) Phone.waitForScreen(ChatActionsScreen.class, 5000);
    }

    @Test
    public void chatWithAContactBothWaysWithTypingUnreadAndClose() throws Exception {
        final RosterItem contact = AppController.findRosterItem(peer.jid());
        waitFor(() -> contact.isOnline());
        ChatActionsScreen chat = openChatFromRoster(contact);
        assertEquals(contact, chat.getSelectedChat());

        // the peer types: the chat shows it; the phone answers with chat states from now on
        Message typing = chat(null);
        typing.addExtension(new ChatStateExtension(ChatState.composing));
        peer.connection.sendStanza(typing);
        waitFor(() -> panelText(contact).contains("is typing"));

        Phone.action(Canvas.FIRE); // the message box; the peer sees the user typing
        // The phone sends chat states only after the peer has sent one, so this follows the typing
        // notice above.
        assertTrue(peerReceives("<composing").contains("http://jabber.org/protocol/chatstates"));
        Phone.type("hello :)");
        String sent = peerReceives("hello :)");
        assertTrue(sent, sent.contains("type='chat'") && sent.contains("<active"));

        // the peer answers while the chat is shown: in the panel, read
        peer.connection.sendStanza(chat("hi back"));
        waitFor(() -> panelText(contact).contains("hi back"));
        assertFalse(panelText(contact).contains("is typing"));
        assertFalse(contact.unread);

        // back on the roster, a new message counts as unread until the chat is opened again
        Phone.key(BaseScreen.softKeyRight);
        assertTrue(Phone.waitForScreen(RosterScreen.class, 5000) instanceof RosterScreen);
        peer.connection.sendStanza(chat("are you there?"));
        // The unread mark and the counter are both awaited, since they need not be set together.
        waitFor(() -> contact.unread && AppController2.unreadCounts[4] == 1); // then counted
        // The message shows whether the item was replaced, which screen is shown and the panel
        // text.
        assertTrue("same item " + (AppController.findRosterItem(peer.jid()) == contact) + ", shown "
                + Phone.shown() + ", panel: " + panelText(contact), contact.unread);
        assertEquals(1, AppController2.unreadCounts[4]);
        AppController2.getInstance().openNotifications(); // "Go to chats"
        assertEquals(contact, ((ChatActionsScreen) Phone.waitForScreen(ChatActionsScreen.class, 5000)).getSelectedChat());
        assertFalse(contact.unread);
        assertEquals(0, AppController2.unreadCounts[4]);

        // close this chat (menu: Close): the peer is told, the chat screen closes
        keys(-1, Canvas.UP, Canvas.FIRE);
        assertTrue(peerReceives("<gone").contains(me));
        assertTrue(Phone.waitForScreen(RosterScreen.class, 5000) instanceof RosterScreen);
        // Closing the only chat leaves none.
        assertEquals(0, chat.getCount());
    }

    /**
     * Two chats open, the second with a name too long for the header above the chat: the header
     * marks the chat shown, so the arrow to the chat before it comes first and its name after.
     */
    @Test
    public void theChatHeaderMarksTheChatShownWhenItsNameIsCutShort() throws Exception {
        openChatFromRoster(AppController.findRosterItem(peer.jid()));
        Phone.key(BaseScreen.softKeyRight);
        RosterItem second = AppController.findRosterItem(longPeer.jid());
        assertEquals(second, openChatFromRoster(second).getSelectedChat());
        javax.microedition.lcdui.Image image = paint();
        RosterEntryItem header = ChatPanel.getRenderer();
        int[] row = new int[image.getWidth()];
        int arrow = row.length, name = row.length;
        // Scans the header rows for the first orange pixel (the arrow) and the first black pixel
        // (the name); the alpha byte is masked off.
        for (int y = header.getY(); y < header.getY() + header.getHeight(); y++) {
            image.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int x = 0; x < row.length; x++) {
                arrow = (row[x] & 0xffffff) == 0xff6600 ? Math.min(arrow, x) : arrow;
                name = (row[x] & 0xffffff) == 0 ? Math.min(name, x) : name;
            }
        }
        // name < row.length also proves that some black pixel was found.
        assertTrue("the arrow at " + arrow + ", the name shown at " + name, arrow < name && name < row.length);

        Phone.key(BaseScreen.softKeyRight);
        Phone.waitForScreen(RosterScreen.class, 5000);
        Phone.key(BaseScreen.softKeyLeft);
        // Leaves no chat open for the tests that follow.
        ContactsTest.choose(116); // View
        ContactsTest.choose(32); // Close all chats
    }

    /** Paints the canvas shown, as the phone does after each key: the menus lay out their rows; returns the picture. */
    static javax.microedition.lcdui.Image paint() {
        // An off-screen image the size of the screen. Nothing is painted unless a BaseCanvas is
        // current.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(BaseScreen.screenWidth, BaseScreen.screenHeight);
        if (Phone.current() instanceof BaseCanvas) {
            ((BaseCanvas) Phone.current()).paint(image.getGraphics());
        }
        return image;
    }

    /** Presses the keys, painting after each as the phone does. */
    static void keys(int... gameActions) {
        for (int a : gameActions) {
            // -1 is no game action; here it stands for the left soft key.
            if (a == -1) {
                Phone.key(BaseScreen.softKeyLeft);
            } else {
                Phone.action(a);
            }
            paint();
        }
    }

    /** Runs a command of the text box that is open (Browse, Attach, OK). */
    static InputTextBox boxCommand(String field) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Waits up to five seconds for the text box; if it never appears, the cast below fails.
        while (!(Phone.current() instanceof InputTextBox) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        InputTextBox box = (InputTextBox) Phone.current();
        // The commands are private fields; calling commandAction directly stands for pressing
        // them.
        Field f = InputTextBox.class.getDeclaredField(field);
        f.setAccessible(true);
        box.commandAction((javax.microedition.lcdui.Command) f.get(box), box);
        return box;
    }

    @Test
    public void closeAllChatsTellsTheContactAndEmptiesTheChats() throws Exception {
        final RosterItem contact = AppController.findRosterItem(peer.jid());
        peer.connection.sendStanza(chat("before closing"));
        waitFor(() -> panelText(contact).contains("before closing"));
        assertTrue(contact.flagged);
        openChatFromRoster(contact);
        Phone.key(BaseScreen.softKeyRight);
        Phone.waitForScreen(RosterScreen.class, 5000);
        // Drops stanzas from earlier steps, so the next peerReceives sees only what the close
        // sends.
        received.clear();

        Phone.key(BaseScreen.softKeyLeft);
        ContactsTest.choose(116); // View
        ContactsTest.choose(32); // Close all chats
        assertTrue(peerReceives("<gone").contains(me));
        assertEquals(0, AppController2.getInstance().getChatScreen().getCount());
        Phone.key(BaseScreen.softKeyLeft); // the main menu offers no Go to chats any more
        // Id 5 is Go to chats, as the end of this test shows.
        assertTrue(ContactsTest.openMenu().items[0].id != 5);
        Phone.key(BaseScreen.softKeyRight);
        SettingsTest.openRow(2); // new text sizes with no chat open: the settings list follows OK
        SettingsTest.fire("mediumMenuFontItem");
        Phone.key(BaseScreen.softKeyLeft);
        assertTrue(Phone.waitForScreen(SettingsScreen.class, 5000) instanceof SettingsScreen);
        AppController2.getInstance().showHome();

        // a chat again, a message, Back: the main menu offers Go to chats
        openChatFromRoster(contact);
        Phone.action(Canvas.FIRE);
        Phone.type("back soon");
        Phone.key(BaseScreen.softKeyRight);
        Phone.waitForScreen(RosterScreen.class, 5000);
        Phone.key(BaseScreen.softKeyLeft);
        assertEquals(5, ContactsTest.openMenu().items[0].id);
        Phone.key(BaseScreen.softKeyRight);
    }

    /**
     * The contact's message after the chats were closed (Close on the only one; Close all chats
     * while the second of two is shown) opens its chat again and counts as unread.
     */
    @Test
    public void aMessageAfterTheChatsWereClosedCountsAsUnread() throws Exception {
        final RosterItem contact = AppController.findRosterItem(peer.jid());
        ChatActionsScreen chat = openChatFromRoster(contact);
        // Repeats Close while chats remain and the chat screen is still shown, so chats left by
        // earlier tests are closed too.
        while (chat.getCount() > 0 && Phone.shown() == chat) {
            keys(-1, Canvas.UP, Canvas.FIRE); // Close
        }
        assertTrue(Phone.waitForScreen(RosterScreen.class, 5000) instanceof RosterScreen);
        peer.connection.sendStanza(chat("after Close"));
        waitFor(() -> contact.unread);
        assertTrue("unread after Close", contact.unread);

        // Not a contact, so its message opens a second chat.
        Peer stranger = Peer.create("chatstranger"); // not a contact: a chat of its own
        stranger.connection.sendStanza(chat("hello from outside"));
        // Two chats: the contact's, reopened by its message, and the stranger's.
        waitFor(() -> chat.getCount() == 2);
        openChatFromRoster(contact); // Go to chat
        keys(Canvas.RIGHT); // the stranger's chat
        // RIGHT moved to the second chat, index 1.
        assertEquals(1, chat.getChats().indexOf(chat.getSelectedChat()));
        Phone.key(BaseScreen.softKeyRight);
        Phone.waitForScreen(RosterScreen.class, 5000);
        Phone.key(BaseScreen.softKeyLeft);
        ContactsTest.choose(116); // View
        ContactsTest.choose(32); // Close all chats
        assertEquals(0, chat.getCount());
        peer.connection.sendStanza(chat("after Close all chats"));
        waitFor(() -> contact.unread);
        assertTrue("unread after Close all chats", contact.unread);
        assertTrue(panelText(contact).contains("after Close all chats"));
        stranger.connection.disconnect();
    }

    /** Opens the chat with the peer, with the one template "On my way" kept on the phone. */
    static void openChatWithATemplate() throws Exception {
        AppController.clearTemplates();
        AppController.saveTemplate(new AppController("", "On my way"));
        openChatFromRoster(AppController.findRosterItem(peer.jid()));
    }

    @Test
    public void smileysAndATemplateGoIntoMessages() throws Exception {
        openChatWithATemplate();

        // menu: Send smiley > the first smiley
        keys(-1, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE);
        assertTrue(peerReceives(":-)").contains("<body>:-)</body>"));

        // menu: Send template > the first template
        keys(-1, Canvas.DOWN, Canvas.FIRE);
        assertTrue(Phone.waitForScreen(ItemListScreen.class, 5000) instanceof ItemListScreen);
        Phone.action(Canvas.FIRE);
        assertTrue(peerReceives("On my way").contains("<body>On my way</body>"));

        // in the message box: Browse inserts a smiley, Attach a template
        Phone.waitForScreen(ChatActionsScreen.class, 5000);
        Phone.action(Canvas.FIRE);
        boxCommand("browseCommand");
        assertTrue(Phone.waitForScreen(ListScreen.class, 5000) instanceof ListScreen);
        // DOWN selects the second smiley, ":-(", which goes into the box.
        keys(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        InputTextBox box = boxCommand("attachCommand");
        assertTrue(Phone.waitForScreen(ItemListScreen.class, 5000) instanceof ItemListScreen);
        Phone.action(Canvas.FIRE);
        waitFor(() -> Phone.current() == box);
        assertEquals(":-(On my way", box.getString());
        boxCommand("okCommand");
        assertTrue(peerReceives("On my way").contains("<body>:-(On my way</body>"));
    }

    @Test
    public void aTemplateAttachedToANearlyFullMessageBoxFillsIt() throws Exception {
        openChatWithATemplate();
        Phone.action(Canvas.FIRE); // the message box: 560 characters at most
        waitFor(() -> Phone.current() instanceof InputTextBox);
        // 555 characters leave room for 5 of the 560: "On my way" is cut to "On my".
        String typed = new String(new char[555]).replace('\0', 'x');
        ((InputTextBox) Phone.current()).setString(typed);
        InputTextBox box = boxCommand("attachCommand");
        assertTrue(Phone.waitForScreen(ItemListScreen.class, 5000) instanceof ItemListScreen);
        Phone.action(Canvas.FIRE);
        waitFor(() -> Phone.current() == box);
        assertEquals(typed + "On my", box.getString());
        boxCommand("okCommand");
        // The "<" proves that the body ends right after "On my".
        assertTrue(peerReceives("xOn my<").contains(typed + "On my</body>"));
    }

    /**
     * Each template's text followed by "|"; empty when there are none.
     */
    static String templates() {
        StringBuilder b = new StringBuilder();
        Vector list = AppController.getTemplates();
        for (int i = 0; i < list.size(); i++) {
            b.append(((AppController) list.elementAt(i)).text).append('|');
        }
        return b.toString();
    }

    @Test
    public void templatesAreAddedDeletedClearedAndKeptOnThePhone() throws Exception {
        AppController.clearTemplates();
        final RosterItem contact = AppController.findRosterItem(peer.jid());
        waitFor(() -> contact.isOnline());
        Phone.waitForScreen(RosterScreen.class, 3000);
        // Dialog 1 with no callback opens the template list.
        AppController2.getInstance().showDialog(1, (ParserCallback) null); // Settings > Templates
        assertTrue(Phone.waitForScreen(ItemListScreen.class, 5000) instanceof ItemListScreen);
        keys(-1); // none yet: the left soft key adds
        Phone.type("Call me later");
        keys(-1, Canvas.FIRE); // menu: Add new
        Phone.type("On my way");
        assertEquals("Call me later|On my way|", templates());

        // The template cache is a static field.
        Field cache = AppController.class.getDeclaredField("templates");
        cache.setAccessible(true);
        cache.set(null, null); // as after a restart: read back from the phone's record store
        assertEquals("Call me later|On my way|", templates());
        AppController2.getInstance().showDialog(1, (ParserCallback) null);
        paint();

        keys(-1, Canvas.DOWN, Canvas.FIRE); // menu: Delete (the first, selected)
        Phone.key(BaseScreen.softKeyLeft); // yes
        assertEquals("On my way|", templates());

        paint();
        keys(-1, Canvas.UP, Canvas.FIRE); // menu: Delete all
        Phone.key(BaseScreen.softKeyLeft);
        assertEquals("", templates());
    }

    @Test
    public void atMostFiftyTemplatesOf250CharactersAreKept() {
        AppController.clearTemplates();
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            longText.append('x');
        }
        // 300 characters are stored as the first 250.
        AppController.saveTemplate(new AppController("", longText.toString()));
        assertEquals(250, ((AppController) AppController.getTemplates().elementAt(0)).text.length());
        // The long text and t1..t49 fill the fifty places; t50, the fifty-first save, is not kept,
        // so the last is t49.
        for (int i = 1; i <= 50; i++) {
            AppController.saveTemplate(new AppController("", "t" + i));
        }
        assertEquals(50, AppController.getTemplates().size());
        assertEquals("t49", ((AppController) AppController.getTemplates().lastElement()).text);
        AppController.clearTemplates();
    }
}
