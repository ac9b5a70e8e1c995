package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.RoomsTest.waitUntil;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.caps.EntityCapsManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.GroupChatInvitation;
import org.junit.BeforeClass;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/** Chat with a contact group (issue 7, job 18): a room on Prosody's MUC, its members invited. */
public class GroupChatTest {
    static String user;
    static Peer friend;
    static Peer other;

    @BeforeClass
    public static void logIn() throws Exception {
        Phone.start();
        user = Peer.newName("gc");
        Peer.createAccount(user, "pw-" + user);
        friend = Peer.create("gcf");
        ContactsTest.user = user;
        ContactsTest.befriend(friend); // the friend is in my group "Friends"
        other = Peer.create("gco");
        // This is a second connection on my account, used only to add the other contact. It is
        // closed before the phone logs in as the same user.
        XMPPTCPConnection mine = Peer.connect();
        mine.login(user, "pw-" + user);
        ChatTest.befriend(mine, other.connection, other.jid()); // a contact outside the group
        mine.disconnect();
        // The friend's client has the group chat feature, as a phone announces it (caps ext).
        EntityCapsManager.getInstanceFor(friend.connection).disableEntityCaps();
        Presence p = new Presence(Presence.Type.available);
        // The ext attribute carries the phone's capability names, so the phone treats the friend
        // as able to group chat.
        p.addExtension(StandardExtensionElement.builder("c", "http://jabber.org/protocol/caps")
                .addAttribute("node", "quabedor:caps").addAttribute("ver", "1")
                .addAttribute("ext", SessionManager.midpCapabilities).build());
        friend.connection.sendStanza(p);
        Phone.login(user, "pw-" + user);
        Phone.waitForScreen(RosterScreen.class, 10000);
        // The other contact must also be online, because the first test invites it into the room.
        waitUntil("the friend online", () -> AppController.findRosterItem(friend.jid()) != null
                && AppController.findRosterItem(friend.jid()).type == 2
                && AppController.findRosterItem(other.jid()) != null && AppController.findRosterItem(other.jid()).type == 2);
    }

    @Test
    public void startAGroupChatTheMemberJoinsBothTalkInviteAnotherSeeTheMembersThenLeave() throws Exception {
        // The collector is set up before the chat starts, so the invite sent on starting cannot be
        // missed.
        StanzaCollector invites = friend.connection.createStanzaCollector(
                s -> s instanceof Message && s.getExtension("x", "jabber:x:conference") != null);
        AppController2.getInstance().setViewMode(2); // View, Groups
        GroupEditor editor = (GroupEditor) Phone.waitForScreen(GroupEditor.class, 3000);
        Field f = GroupEditor.class.getDeclaredField("itemList");
        f.setAccessible(true);
        // This moves down until the selected group is "Friends", for at most 20 presses.
        for (int i = 0; i < 20 && !"Friends".equals(((GroupBase) ((Vector) f.get(editor)).elementAt(editor.selectedIndex)).name); i++) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.FIRE);
        ContactsTest.choose(4); // Send to group
        ContactsTest.choose(7); // Start group chat
        Phone.waitForScreen(ChatActionsScreen.class, 5000);

        Message invite = (Message) invites.nextResult(5000);
        assertTrue("an invite", invite != null);
        String room = ((GroupChatInvitation) invite.getExtension("x", "jabber:x:conference")).getRoomAddress().toString();
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(friend.connection).getMultiUserChat(JidCreate.entityBareFrom(room));
        muc.join(Resourcepart.from(friend.user)); // fails while the room is locked

        RoomsTest.enter("hello group");
        // My message is shown in the room under my user name as nickname.
        assertEquals("hello group", RoomsTest.said(muc, user));
        muc.sendMessage("hi all");
        ChatActionsScreen chat = AppController2.getInstance().getChatScreen();
        Object group = chat.findItemByName("Friends");
        // The entry's name carries the latest message, so the friend's line appearing there shows
        // it reached the phone.
        waitUntil("the phone shows it", () -> chat.getEntryName(group).indexOf("hi all") != -1);

        // This is created before the invite is sent, for the same reason as the first collector.
        StanzaCollector otherInvites = other.connection.createStanzaCollector(
                s -> s instanceof Message && s.getExtension("x", "jabber:x:conference") != null);
        // A MenuItem passed to onDialogClosed acts as choosing that entry from the chat menu.
        chat.onDialogClosed(new MenuItem(4, "")); // Invite to chat: the contacts outside the group
        Phone.waitForScreen(ContactActionScreen.class, 3000);
        Phone.action(Canvas.FIRE); // tick the other contact
        Phone.key(BaseScreen.softKeyLeft);
        invite = (Message) otherInvites.nextResult(5000);
        assertTrue("the other is invited", invite != null);
        assertEquals(room, ((GroupChatInvitation) invite.getExtension("x", "jabber:x:conference")).getRoomAddress().toString());

        chat.onDialogClosed(new MenuItem(5, "")); // Show participants
        BaseScreen members = Phone.waitForScreen(ContactActionScreen.class, 3000);
        // Only the friend joined, so the friend is the first participant listed.
        assertEquals(friend.jid(), ((com.quabedor.controller.datatypes.RosterItem[]) RoomsTest.field(members, "rosterItems"))[0].jid);
        Phone.key(BaseScreen.softKeyLeft);

        chat.onDialogClosed(new MenuItem(2, "")); // Leave group chat
        waitUntil("I am out", () -> muc.getOccupants().size() == 1);
    }

    @Test
    public void anInviteFromAContactJoinsTheRoomAndAddsTheGroupToMyChats() throws Exception {
        String room = Peer.newName("gcr");
        MultiUserChat muc = RoomsTest.muc(friend, room);
        // makeInstant unlocks the new room. Without it the phone's join from the invite would
        // fail.
        muc.create(Resourcepart.from(friend.user)).makeInstant();
        // This is a direct invitation (jabber:x:conference) in a normal message, with the room
        // address in the jid attribute.
        Message m = new Message(JidCreate.from(user + "@chat.example"), Message.Type.normal);
        m.addExtension(StandardExtensionElement.builder("x", "jabber:x:conference")
                .addAttribute("jid", room + "@conference.chat.example").build());
        friend.connection.sendStanza(m);
        // The phone joins under my user name as nickname.
        waitUntil("I am in the room under my name", () -> muc.getOccupants().contains(
                JidCreate.entityFullFrom(room + "@conference.chat.example/" + user)));
        waitUntil("the group in my chats", () -> AppController2.getInstance().getChatScreen() != null
                && AppController2.getInstance().getChatScreen().findByName(room) instanceof ContactGroup);
        ChatActionsScreen chat = AppController2.getInstance().getChatScreen();
        muc.sendMessage("welcome");
        waitUntil("the phone shows it", () -> chat.getEntryName(chat.findByName(room)).indexOf("welcome") != -1);
    }
}
