package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabedor.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.BeforeClass;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;

/** The inbox (event log) and acting on a notice in it, with a peer (Smack) that sends notices. */
public class InboxTest {
    static Peer peer;
    static Peer other;
    static String me;

    @BeforeClass
    public static void contactsAndLogin() throws Exception {
        Phone.start();
        peer = Peer.create("inboxpeer");
        other = Peer.create("inboxother");
        me = Peer.newName("inboxme");
        Peer.createAccount(me, "pw-" + me);
        XMPPTCPConnection mine = Peer.connect();
        mine.login(me, "pw-" + me);
        ChatTest.befriend(mine, peer.connection, peer.jid());
        ChatTest.befriend(mine, other.connection, other.jid());
        mine.disconnect();
        // This records every message the other contact receives. The forward test reads
        // ChatTest.received to see what was forwarded to it.
        other.connection.addAsyncStanzaListener(s -> ChatTest.received.add(s.toXML().toString()), s -> s instanceof Message);
        Phone.login(me, "pw-" + me);
        RosterItem contact = AppController.findRosterItem(peer.jid());
        ChatTest.waitFor(() -> contact.isOnline());
        Phone.waitForScreen(RosterScreen.class, 3000);
    }

    /** A notice: a message of type normal, which the phone files in its inbox. */
    static void notice(String body) throws Exception {
        Message m = new Message(JidCreate.from(me + "@chat.example"), Message.Type.normal);
        m.setBody(body);
        peer.connection.sendStanza(m);
    }

    static String inbox() {
        StringBuilder b = new StringBuilder();
        // The events of group 1 come newest first, each with its text followed by '|'. An empty
        // inbox gives "".
        Vector events = AppController.getEvents(1, false);
        for (int i = 0; i < events.size(); i++) {
            b.append(((AppController2) events.elementAt(i)).getEventText()).append('|');
        }
        return b.toString();
    }

    @Test
    public void theInboxListsOpensRepliesDeletesOneAndClearsAll() throws Exception {
        // Clearing the group keeps notices from earlier tests out of the counts and texts below.
        AppController.clearGroup(1);
        notice("first notice");
        notice("second notice");
        // Both notices must be filed and unread before the inbox is read.
        ChatTest.waitFor(() -> AppController.getUnreadCount(1) == 2);
        assertEquals("second notice|first notice|", inbox());

        AppController2.getInstance().openLog(8); // Messages -> History
        RosterListScreen log = (RosterListScreen) Phone.waitForScreen(RosterListScreen.class, 5000);
        ChatTest.keys(-1, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE); // Show > Text messages
        ChatTest.keys(Canvas.FIRE); // open the newest
        ContactRequestScreen open = (ContactRequestScreen) Phone.waitForScreen(ContactRequestScreen.class, 5000);
        assertEquals("second notice", text(open));
        // Opening a notice marks it read, so one of the two stays unread.
        assertEquals(1, AppController.getUnreadCount(1));
        ChatTest.keys(-1, Canvas.FIRE, Canvas.FIRE); // Reply > Chat, with the sender (a contact)
        ChatActionsScreen chat = (ChatActionsScreen) Phone.waitForScreen(ChatActionsScreen.class, 5000);
        assertEquals(AppController.findRosterItem(peer.jid()), chat.getSelectedChat());

        AppController2.getInstance().openLog(1);
        Phone.waitForScreen(RosterListScreen.class, 5000);
        // The newest notice is still selected, so Delete removes "second notice".
        ChatTest.keys(-1, Canvas.UP, Canvas.UP, Canvas.FIRE); // Delete (the selected, newest)
        Phone.key(BaseScreen.softKeyLeft); // yes
        assertEquals("first notice|", inbox());

        ChatTest.paint();
        ChatTest.keys(-1, Canvas.UP, Canvas.FIRE); // Delete all
        Phone.key(BaseScreen.softKeyLeft);
        assertEquals("", inbox());
    }

    /** Main menu -> Messages -> History, then Back (the right soft key): the contact list again. */
    @Test
    public void backLeavesTheHistoryForTheContactList() throws Exception {
        AppController2.getInstance().showHome(); // from the contact list, where an earlier test may have left another screen
        openHistory();
        Phone.key(BaseScreen.softKeyRight);
        assertTrue(Phone.waitForScreen(RosterScreen.class, 5000) instanceof RosterScreen);
    }

    /** A notice read from Messages -> History and left with Back is pending no more, and stays read on the phone. */
    @Test
    public void aNoticeReadFromTheHistoryIsPendingNoMore() throws Exception {
        AppController.clearGroup(1);
        notice("read in the history");
        // This waits for the notice to be filed, so that opening the history finds it.
        ChatTest.waitFor(() -> AppController2.getPendingNotifications() == 1);
        AppController2.getInstance().showHome();
        openHistory();
        ChatTest.keys(Canvas.FIRE); // the notice
        assertEquals("read in the history", text((ContactRequestScreen) Phone.waitForScreen(ContactRequestScreen.class, 5000)));
        FilesTest.press("Back");
        // Leaving the notice with Back clears it from the pending count.
        assertEquals(0, AppController2.getPendingNotifications());
        java.lang.reflect.Field stored = AppController.class.getDeclaredField("events");
        stored.setAccessible(true);
        ((Object[]) stored.get(null))[1] = null; // read again from the phone's records, as after a restart
        // With the cache entry cleared, a count of 0 shows that the read state was kept in the
        // phone's records, not only in memory.
        assertEquals(0, AppController.getUnreadCount(1));
    }

    /** From the contact list: Menu -> Messages -> History. */
    static void openHistory() throws Exception {
        Phone.key(BaseScreen.softKeyLeft);
        ContactsTest.choose(100); // Messages
        ContactsTest.choose(101); // History
        Phone.waitForScreen(RosterListScreen.class, 5000);
    }

    static String text(ContactRequestScreen screen) throws Exception {
        java.lang.reflect.Field f = ContactRequestScreen.class.getDeclaredField("text");
        f.setAccessible(true);
        return (String) f.get(screen);
    }

    /** Opens the newest notice from the text messages of the inbox. */
    static ContactRequestScreen openNewest() throws Exception {
        AppController2.getInstance().openLog(1);
        Phone.waitForScreen(RosterListScreen.class, 5000);
        ChatTest.keys(Canvas.FIRE);
        return (ContactRequestScreen) Phone.waitForScreen(ContactRequestScreen.class, 5000);
    }

    /** The profile service's community notice: another member joined my community. */
    @Test
    public void aCommunityNoticeIsForwardedToContactsAndDeleted() throws Exception {
        AppController.clearGroup(1);
        // This joins my account to the "hiking" community and waits until the profile service has
        // stored it. Only then does the peer's join produce a notice for me.
        AppController.getController().sendProfileRequest("set", ProfileTest.freshNumber(), null, "hiking");
        ChatTest.waitFor(() -> "hiking".equals(ProfileTest.kept().getProperty(me + "@chat.example|visibility")));
        ProfileTest.setProfile(peer, ProfileTest.freshNumber(), "hiking");
        ChatTest.waitFor(() -> AppController.getUnreadCount(1) == 1);
        // This is only the tail of the notice text, matched with contains, since the text before
        // the peer's address is not checked.
        String notice = peer.jid() + ") joined Hikers and walkers.";
        assertTrue(inbox(), inbox().contains(notice));

        // the right soft key on the contact list opens it; read and left, it is pending no more
        AppController2.getInstance().showHome();
        // With a notice pending, the right soft key on the contact list opens it.
        Phone.key(BaseScreen.softKeyRight);
        BaseScreen read = Phone.waitForScreen(ContactRequestScreen.class, 5000);
        // The notice comes from the profile service, not from a contact. That is why Reply is not
        // offered further down.
        assertEquals("services.chat.example", ((String) ProfileTest.texts(read).elementAt(0)).trim()); // the sender
        FilesTest.press("Back");
        Phone.waitForScreen(RosterScreen.class, 5000);
        assertEquals(0, AppController2.getPendingNotifications());
        Phone.key(BaseScreen.softKeyLeft);
        MenuItem messages = java.util.Arrays.stream(ContactsTest.openMenu().items).filter(m -> m.id == 100).findFirst().get();
        // Once the notice is read, the Messages entry shows its plain label with no unread count.
        assertEquals(AppController.getString((short) 463), messages.getLabel()); // "Messages", no count
        Phone.key(BaseScreen.softKeyRight);

        openNewest();
        Phone.key(BaseScreen.softKeyLeft);
        ContactsTest.choose(2); // Forward (Reply needs a sender in my contacts): the contacts to tick
        ChatTest.keys(Canvas.FIRE, Canvas.DOWN, Canvas.FIRE); // tick both contacts
        // This is cleared just before Send, so that only the forwarded message is looked for.
        ChatTest.received.clear();
        Phone.key(BaseScreen.softKeyLeft); // Send
        assertTrue(ChatTest.peerReceives(notice).contains(notice));

        openNewest();
        Phone.key(BaseScreen.softKeyLeft);
        ContactsTest.choose(3); // Delete
        Phone.key(BaseScreen.softKeyLeft); // yes
        assertTrue(Phone.waitForScreen(RosterListScreen.class, 5000) instanceof RosterListScreen);
        // Deleting the only notice leaves nothing unread.
        assertEquals(0, AppController.getUnreadCount(1));
    }
}
