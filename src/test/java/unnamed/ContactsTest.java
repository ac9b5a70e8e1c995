package unnamed;

import static unnamed.Phone.paint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quabedor.controller.datatypes.RosterItem;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Nonza;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/** Contacts (issue 6): own status, the list's views, add, authorize, details, remove, groups. */
public class ContactsTest {
    static String user;
    /** Contacts of the user: online (friend, other, gone before the login ends), one to remove. */
    static Peer friend, other, gone, leaving;

    @BeforeClass
    public static void logIn() throws Exception {
        Phone.start();
        user = Peer.newName("ct");
        Peer.createAccount(user, "pw-" + user);
        friend = Peer.create("ctf");
        other = Peer.create("cto");
        gone = Peer.create("ctg");
        leaving = Peer.create("ctl");
        // The peers become contacts before the phone logs in, so the phone gets them in its first
        // roster.
        befriend(friend, other, gone, leaving);
        // Disconnecting before the phone logs in leaves this contact offline for the views that
        // hide or show offline contacts.
        gone.connection.disconnect();
        Phone.login(user, "pw-" + user);
        assertTrue(Phone.waitForScreen(RosterScreen.class, 10000) instanceof RosterScreen);
        // The roster screen can appear before the items do. Waiting for the last peer befriended
        // covers all of them.
        waitFor("roster loaded", () -> AppController.findRosterItem(leaving.jid()) != null);
    }

    /** Back to the contact list with nothing open, as after pressing back. */
    @After
    public void home() throws Exception {
        // Each test starts on the contact list with no menu or dialog open, as choose() and
        // openMenu() read whatever is on top.
        AppController2.getInstance().showHome();
        RosterScreen list = roster();
        list.clearMenus();
        list.clearDialogs();
        list.mainMenuOpen = list.altMenuOpen = false;
    }

    static String me() {
        return user + "@chat.example";
    }

    /** The user's roster on the server, through a second session of the user. */
    static Roster serverRoster() throws Exception {
        XMPPTCPConnection c = Peer.connect();
        // A new resource on every call, so two checks never share one full JID.
        c.login(user, "pw-" + user, Resourcepart.from("check" + System.nanoTime()));
        Roster r = Roster.getInstanceFor(c);
        // reloadAndWait blocks until the roster is fetched, so entries and groups read afterwards
        // reflect the server.
        r.reloadAndWait();
        return r;
    }

    /** Before the phone logs in: the user and each peer subscribed to each other. */
    static void befriend(Peer... peers) throws Exception {
        XMPPTCPConnection me = Peer.connect();
        me.login(user, "pw-" + user);
        Roster mine = Roster.getInstanceFor(me);
        // accept_all on both sides approves each request automatically. Asking in both directions
        // ends in a two-way subscription.
        mine.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        for (Peer peer : peers) {
            Roster theirs = Roster.getInstanceFor(peer.connection);
            theirs.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
            // Peers go into "Friends", which the group tests open and expect to survive deleting
            // other groups.
            mine.createItemAndRequestSubscription(JidCreate.bareFrom(peer.jid()), peer.user, new String[] {"Friends"});
            theirs.createItemAndRequestSubscription(JidCreate.bareFrom(me()), user, null);
        }
        // All requests are sent before any wait, so they complete in parallel rather than one
        // after another.
        for (Peer peer : peers) {
            waitFor("subscribed both ways with " + peer.user, () -> {
                RosterEntry e = mine.getEntry(JidCreate.bareFrom(peer.jid()));
                return e != null && e.canSeeHisPresence() && e.canSeeMyPresence();
            });
        }
        me.disconnect();
    }

    static RosterScreen roster() throws Exception {
        return (RosterScreen) Phone.waitForScreen(RosterScreen.class, 5000);
    }

    /** The rows the contact list shows (group headers and contacts). */
    static Vector rows() throws Exception {
        TextUtil list = roster().rosterList;
        Field f = TextUtil.class.getDeclaredField("rows");
        f.setAccessible(true);
        // Rows are read after a paint, as after every key in these helpers.
        paint();
        return (Vector) f.get(list);
    }

    static boolean shows(Peer peer) throws Exception {
        for (Object o : rows()) {
            if (o instanceof RosterItem && ((RosterItem) o).jid.equals(peer.jid())) {
                return true;
            }
        }
        return false;
    }

    /** Moves down the contact list to the peer (opening a closed group on the way) and presses fire. */
    static void openContactMenu(Peer peer) throws Exception {
        highlight(peer);
        Phone.action(Canvas.FIRE);
    }

    /** Moves down the contact list to the peer, opening a closed group on the way. */
    static void highlight(Peer peer) throws Exception {
        TextUtil list = roster().rosterList;
        // At most 40 moves. A closed group is opened with RIGHT before moving down, or its
        // contacts would never be reached.
        for (int i = 0; i < 40; i++) {
            Object o = list.getSelected();
            if (o instanceof RosterItem && ((RosterItem) o).jid.equals(peer.jid())) {
                return;
            }
            if (o instanceof ContactGroup && !((ContactGroup) o).isExpanded()) {
                Phone.action(Canvas.RIGHT);
            }
            Phone.action(Canvas.DOWN);
            paint();
        }
        throw new AssertionError(peer.user + " is not in the list");
    }

    /** Collects what the peer receives from now on. */
    static StanzaCollector collect(Peer peer, StanzaFilter filter) {
        return peer.connection.createStanzaCollector(filter);
    }

    static Stanza next(StanzaCollector c) throws Exception {
        // Waits up to 5 s. A null result means nothing matching arrived.
        Stanza s = c.nextResult(5000);
        assertNotNull("nothing arrived", s);
        return s;
    }

    static StanzaFilter presence(Presence.Type type) throws Exception {
        // The true flag matches the bare JID, so a presence from any resource of the user counts.
        return new AndFilter(StanzaTypeFilter.PRESENCE, new FromMatchesFilter(JidCreate.bareFrom(me()), true),
                s -> ((Presence) s).getType() == type);
    }

    static void subscribe(Peer from) throws Exception {
        Presence p = new Presence(Presence.Type.subscribe);
        p.setTo(JidCreate.bareFrom(me()));
        from.connection.sendStanza(p);
    }

    /** The menu or dialog on top of the shown screen. */
    static MenuItem openMenu() {
        BaseScreen s = Phone.shown();
        // Dialogs are checked before the menu stack and the stack before the main and alternative
        // menus, so the one on top is used.
        if (s.dialogs != null && !s.dialogs.empty()) {
            return (MenuItem) s.dialogs.peek();
        }
        if (s.menuStack != null && !s.menuStack.empty()) {
            return (MenuItem) s.menuStack.peek();
        }
        return s.mainMenuOpen ? s.mainMenu : s.altMenuOpen ? s.altMenu : null;
    }

    /** Moves down the open menu to the entry with that command id and presses fire. */
    static void choose(int id) {
        choose(id, -1);
    }

    /** The same for the entry at index (-1: the first with that id). */
    static void choose(int id, int index) {
        MenuItem menu = openMenu();
        assertNotNull("no menu open", menu);
        paint();
        // Up to three passes over the menu allow for wraparound. The status entries share id 84,
        // so choose(84, 1) stops only at position 1.
        for (int i = 0; i < 3 * menu.items.length && !(menu.items[menu.selected].id == id
                && (index == -1 || menu.selected == index)); i++) {
            int before = menu.selected;
            Phone.action(Canvas.DOWN);
            paint();
            if (menu.selected == before) {
                // Waits 100 ms when a key did not move the highlight, so an opening menu does not
                // use up the tries.
                java.util.concurrent.locks.LockSupport.parkNanos(100000000L); // the menu is still opening: the key is tried again
            }
        }
        assertEquals(id, menu.items[menu.selected].id);
        Phone.action(Canvas.FIRE);
    }

    static void waitFor(String what, Check check) throws Exception {
        waitFor(what, 5000, check);
    }

    static void waitFor(String what, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 50 ms. The check runs once more after the deadline, so the assertion reports
        // the final state.
        while (!check.ok() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(what, check.ok());
    }

    /** Waits for the message box that reads the text with that id; returns it. */
    static MenuItem waitForMessage(String what, long ms, short id) throws Exception {
        // The dialog holds its text as lines. Joined with single spaces, they must equal the whole
        // text.
        waitFor(what, ms, () -> AppController2.getInstance().getActiveDialog() != null
                && String.join(" ", AppController2.getInstance().getActiveDialog().lines).equals(AppController.getText(id)));
        return AppController2.getInstance().getActiveDialog();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    // ----- job 6: my status

    @Test
    public void awayFromTheMeMenuReachesMyFriends() throws Exception {
        Roster roster = Roster.getInstanceFor(friend.connection);
        // The friend must see the user online first, or "away" could be read from an earlier
        // state.
        waitFor("friend sees me online", () -> roster.getPresence(JidCreate.bareFrom(me())).isAvailable());
        roster();
        Phone.key(BaseScreen.softKeyRight); // Me
        assertEquals("Tools", openMenu().items[4].getLabel()); // its Send a file, Camera, Reconnect
        choose(8); // Status
        choose(84, 1); // Online, Away, Busy, Invisible
        waitFor("friend sees me away", () -> roster.getPresence(JidCreate.bareFrom(me())).getMode() == Presence.Mode.away);
        assertEquals(2, AppController.getPresenceState().status);
        // Back to Online, as the shared session is used by the following tests.
        setStatus(0);
    }

    static void setStatus(int index) throws Exception {
        roster();
        Phone.key(BaseScreen.softKeyRight);
        choose(8);
        choose(84, index);
    }

    @Test
    public void invisibleShowsItsNoteUntilToldNotToAskAgain() throws Exception {
        Roster roster = Roster.getInstanceFor(friend.connection);
        // Rounds 0 and 1 show the note, round 1 ticks "don't ask again", and round 2 must show no
        // note.
        for (int time = 0; time < 3; time++) {
            setStatus(3); // Invisible
            if (time < 2) {
                assertTrue(Phone.waitForScreen(RosterActionScreen.class, 3000) instanceof RosterActionScreen);
                if (time == 1) {
                    Phone.action(Canvas.DOWN); // "don't ask again"
                    Phone.action(Canvas.FIRE);
                }
                Phone.key(BaseScreen.softKeyLeft);
            } else {
                assertTrue("no note the third time", Phone.shown() instanceof RosterScreen);
            }
            // Each change is awaited at the friend before the next, so one round's presences
            // cannot satisfy another's wait.
            waitFor("friend sees me gone", () -> !roster.getPresence(JidCreate.bareFrom(me())).isAvailable());
            setStatus(0);
            waitFor("friend sees me online", () -> roster.getPresence(JidCreate.bareFrom(me())).isAvailable());
        }
    }

    /**
     * A contact whose client pads its priority (" 5 ", a valid xs:byte) tells me it is away: the
     * contact list shows it away. (Written as such: Smack's own presence carries a priority of its own.)
     */
    @Test
    public void aContactWithAPaddedPriorityShowsAway() throws Exception {
        roster();
        other.connection.sendNonza(presenceWith("<show>away</show><priority> 5 </priority>"));
        waitFor("other shown away", () -> AppController.findRosterItem(other.jid()).getPresenceState() == 2);
        other.connection.sendNonza(presenceWith("<priority> 5 </priority>"));
        waitFor("other shown online", () -> AppController.findRosterItem(other.jid()).getPresenceState() == 1);
    }

    /** A presence to me with these children, as another client writes it. */
    static Nonza presenceWith(String children) {
        return new Nonza() {
            public String getNamespace() {
                return "jabber:client";
            }

            public String getElementName() {
                return "presence";
            }

            public CharSequence toXML(XmlEnvironment environment) {
                // No from attribute: the server stamps the sender, as for any client stanza.
                return "<presence to='" + me() + "'>" + children + "</presence>";
            }
        };
    }

    // ----- job 7: the list's view and offline contacts

    @Test
    public void onlineContactsViewHidesOfflineOnesUntilShownAgain() throws Exception {
        roster();
        Phone.key(BaseScreen.softKeyLeft);
        choose(116); // View
        choose(29); // Online contacts
        assertTrue(shows(friend));
        // The contact disconnected in setup is hidden in this view.
        assertTrue(!shows(gone));
        Phone.key(BaseScreen.softKeyLeft);
        choose(121); // Contact list
        choose(114); // Show offline contacts
        assertTrue(shows(gone));
        Phone.key(BaseScreen.softKeyLeft);
        choose(116);
        choose(31); // Networks
        // In the Networks view the first row is the own network.
        assertEquals("quabedor", ((GroupBase) rows().elementAt(0)).name);
        Phone.key(BaseScreen.softKeyLeft);
        choose(116);
        // Back to the Contacts view, which the other tests expect.
        choose(28); // Contacts
    }

    // ----- job 8: add a contact

    @Test
    public void addContactOnOwnNetworkAsksForAuthorization() throws Exception {
        Peer wanted = Peer.create("ctw");
        // The collector is created before the action, so the subscribe cannot arrive unseen.
        StanzaCollector asked = collect(wanted, presence(Presence.Type.subscribe));
        roster();
        Phone.key(BaseScreen.softKeyLeft);
        choose(52); // Add contact
        Phone.waitForScreen(ContactActionScreen.class, 3000);
        Phone.action(Canvas.FIRE); // the own network, first in the list
        enterText(wanted.user);
        Phone.key(BaseScreen.softKeyLeft);
        next(asked);
        asked.cancel();
        waitFor("the roster push lists it", () -> AppController.findRosterItem(wanted.jid()) != null);
    }

    @Test
    public void addContactAddressRules() throws Exception {
        roster();
        Phone.key(BaseScreen.softKeyLeft);
        choose(52);
        Phone.waitForScreen(ContactActionScreen.class, 3000);
        Phone.action(Canvas.FIRE);
        enterText("no such/name");
        Phone.key(BaseScreen.softKeyLeft);
        RosterActionScreen popup = (RosterActionScreen) Phone.waitForScreen(RosterActionScreen.class, 3000);
        assertEquals(AppController.getText((short) 245), popup.message); // not a valid ID
        Phone.key(BaseScreen.softKeyLeft);
        enterText(friend.user);
        Phone.key(BaseScreen.softKeyLeft);
        popup = (RosterActionScreen) Phone.waitForScreen(RosterActionScreen.class, 3000);
        assertEquals(AppController.formatText((short) 242, friend.user), popup.message); // listed already
        Phone.key(BaseScreen.softKeyLeft);
        // a host typed for the own network is replaced by the own domain
        Peer wanted = Peer.create("cth");
        StanzaCollector asked = collect(wanted, presence(Presence.Type.subscribe));
        enterText(wanted.user + "@elsewhere.example");
        Phone.key(BaseScreen.softKeyLeft);
        next(asked);
        asked.cancel();
    }

    /** Goes down to the first text field of the screen, opens it and types. */
    static void enterText(String text) throws Exception {
        BaseScreen s = Phone.shown();
        // At most 10 moves. If no text field is reached, FIRE presses whatever is selected.
        for (int i = 0; i < 10 && !(s.items[s.selectedIndex] instanceof TextInputItem); i++) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.FIRE);
        Phone.type(text);
    }

    // ----- job 9: authorization requests

    @Test
    public void authorizationFromTheNotificationAcceptsAndAsksBack() throws Exception {
        Peer asking = Peer.create("cta");
        StanzaCollector answers = collect(asking, new AndFilter(StanzaTypeFilter.PRESENCE,
                new FromMatchesFilter(JidCreate.bareFrom(me()), true), s -> ((Presence) s).getType() == Presence.Type.subscribe || ((Presence) s).getType() == Presence.Type.subscribed));
        subscribe(asking);
        // Waits until the request has reached the phone before pressing the notification key.
        waitFor("notification shown", () -> AppController2.notificationType == 4);
        roster();
        Phone.key(BaseScreen.softKeyRight); // the notification
        Phone.waitForScreen(ContactActionScreen.class, 3000);
        Phone.key(BaseScreen.softKeyLeft); // Accept
        // Accepting answers "subscribed" first and then asks back with "subscribe", in that order.
        assertEquals(Presence.Type.subscribed, ((Presence) next(answers)).getType());
        assertEquals(Presence.Type.subscribe, ((Presence) next(answers)).getType());
        // The accepted request leaves the pending list.
        assertEquals(0, AppController.getPendingList().size());
        answers.cancel();
        waitFor("the contact list shows the requester", () -> shows(asking));
    }

    @Test
    public void aRepeatedRequestIsPendingOnce() throws Exception {
        Peer asking = Peer.create("ctr");
        subscribe(asking);
        subscribe(asking);
        waitFor("request pending", () -> AppController.getPendingList().size() == 1);
        // Without the pause, size 1 could be read before the duplicate has been handled.
        Thread.sleep(300); // the second request has arrived too
        assertEquals(1, AppController.getPendingList().size());
        // Cleared so later tests that wait for exactly one pending request start from none.
        AppController.removePending(asking.jid());
    }

    @Test
    public void authorizationFromThePendingListDenies() throws Exception {
        Peer asking = Peer.create("ctd");
        StanzaCollector answers = collect(asking, presence(Presence.Type.unsubscribed));
        subscribe(asking);
        waitFor("request pending", () -> AppController.getPendingList().size() == 1);
        AppController.clearGroup(1);
        // A message from friend adds a second kind of notification, so the right soft key opens a
        // menu instead of one notification.
        Message notice = new Message(JidCreate.from(me()));
        notice.setBody("a notice too");
        friend.connection.sendStanza(notice);
        waitFor("notice unread", () -> AppController2.unreadCounts[0] == 1);
        roster();
        Phone.key(BaseScreen.softKeyRight); // the notifications of two kinds: their menu
        paint();
        MenuItem requests = java.util.Arrays.stream(openMenu().items).filter(m -> m.id == 64).findFirst().get();
        // The entry's label carries the number of pending requests.
        assertEquals("Contact requests (1)", requests.getLabel());
        choose(64); // the pending requests
        Phone.waitForScreen(RosterListScreen.class, 3000);
        Phone.key(BaseScreen.softKeyLeft); // Menu
        choose(4); // Show
        assertEquals("Contact requests", openMenu().items[3].getLabel());
        choose(7);
        Field title = BaseScreen.class.getDeclaredField("wrappedMessage");
        title.setAccessible(true);
        assertEquals("History (Contact requests)", title.get(Phone.shown()));
        Phone.action(Canvas.FIRE);
        Phone.waitForScreen(ContactActionScreen.class, 3000);
        Phone.key(BaseScreen.softKeyRight); // Deny
        next(answers);
        assertEquals(0, AppController.getPendingList().size());
        answers.cancel();
        // Leaves the notifications and the screen as the other tests expect.
        AppController.clearGroup(1);
        AppController2.getInstance().handleNavigation(0);
        AppController2.getInstance().showHome();
    }

    // ----- job 10: details and rename

    @Test
    public void contactDetailsRenameTheContactOnTheServer() throws Exception {
        openContactMenu(other);
        choose(16); // Manage contact
        choose(18); // Contact details
        Phone.waitForScreen(ContactActionScreen.class, 3000);
        enterText("Olga");
        Phone.key(BaseScreen.softKeyLeft);
        Roster server = serverRoster();
        assertEquals("Olga", server.getEntry(JidCreate.bareFrom(other.jid())).getName());
        // The phone's own copy takes the new name as well as the server.
        assertEquals("Olga", AppController.findRosterItem(other.jid()).getDisplayName());
    }

    /** Offline contacts hidden under the highlight: it moves, and the details are of the contact it is on. */
    @Test
    public void contactDetailsAreOfTheHighlightedContactAfterTheListChanged() throws Exception {
        roster();
        Phone.key(BaseScreen.softKeyLeft);
        choose(116);
        choose(28); // View, Contacts: offline ones too
        // The offline contact is highlighted while offline contacts are shown. Hiding them removes
        // that row, so the highlight must move to another contact.
        highlight(gone);
        Phone.key(BaseScreen.softKeyLeft);
        choose(121);
        choose(114); // Contact list, Hide offline contacts
        Object highlighted = roster().rosterList.getSelected();
        assertTrue(highlighted instanceof RosterItem && !((RosterItem) highlighted).jid.equals(gone.jid()));
        Phone.action(Canvas.FIRE);
        choose(16);
        choose(18);
        Field f = ContactActionScreen.class.getDeclaredField("rosterItem");
        f.setAccessible(true);
        assertEquals(((RosterItem) highlighted).jid, ((RosterItem) f.get(Phone.waitForScreen(ContactActionScreen.class, 3000))).jid);
        // Called directly to close the open screens before the view is restored.
        home();
        Phone.key(BaseScreen.softKeyLeft);
        choose(116);
        choose(28); // offline ones shown again
    }

    // ----- job 11: remove

    @Test
    public void removeContactDropsTheSubscription() throws Exception {
        Roster theirs = Roster.getInstanceFor(leaving.connection);
        openContactMenu(leaving);
        choose(16);
        choose(19); // Delete contact
        Phone.waitForScreen(RosterActionScreen.class, 3000);
        Phone.key(BaseScreen.softKeyLeft); // Yes
        // Removing the contact also ends the other side's subscription to the user.
        waitFor("the other side lost my presence", () -> !theirs.getEntry(JidCreate.bareFrom(me())).canSeeHisPresence());
        waitFor("gone from the phone", () -> AppController.findRosterItem(leaving.jid()) == null);
        assertTrue(serverRoster().getEntry(JidCreate.bareFrom(leaving.jid())) == null);
        AppController2.getInstance().showHome();
    }

    // ----- job 12: send contacts, accept contacts sent to me

    @Test
    public void recommendContactSendsTheRosterItemExchange() throws Exception {
        StanzaCollector got = collect(friend, new AndFilter(StanzaTypeFilter.MESSAGE,
                new FromMatchesFilter(JidCreate.bareFrom(me()), true)));
        openContactMenu(friend);
        choose(16);
        choose(20); // Recommend contact
        Phone.waitForScreen(ContactActionScreen.class, 3000);
        // The first label of the screen's list is its header.
        String header = ((String[]) FilesTest.field(FilesTest.field(Phone.shown(), "itemList"), "labels"))[0];
        assertTrue(header, header.startsWith("Recommend to ")); // the ticked contacts go to the contact
        Phone.action(Canvas.FIRE); // tick the first contact
        Phone.key(BaseScreen.softKeyLeft);
        Message m = (Message) next(got);
        String xml = m.toXML().toString();
        assertTrue(xml, xml.contains("http://jabber.org/protocol/rosterx"));
        // The recipient is not offered to itself.
        assertTrue(xml, xml.contains("<item ") && xml.contains("action='add'") && !xml.contains("jid='" + friend.jid()));
        got.cancel();
        AppController2.getInstance().showHome();
    }

    @Test
    public void contactsSentToMeAreAddedWhenAccepted() throws Exception {
        Peer suggested = Peer.create("cts");
        StanzaCollector asked = collect(suggested, presence(Presence.Type.subscribe));
        Message m = new Message(JidCreate.from(me()), Message.Type.normal);
        // The rosterx namespace is set on both the x element and its item, as the phone reads it.
        m.addExtension(StandardExtensionElement.builder("x", "http://jabber.org/protocol/rosterx")
                .addElement(StandardExtensionElement.builder("item", "http://jabber.org/protocol/rosterx")
                        .addAttribute("action", "add").addAttribute("jid", suggested.jid())
                        .addAttribute("name", "Sue").build()).build());
        friend.connection.sendStanza(m);
        Phone.waitForScreen(ContactActionScreen.class, 5000);
        Phone.key(BaseScreen.softKeyLeft); // add the ticked ones (all)
        next(asked);
        asked.cancel();
        waitFor("the roster push lists Sue", () -> AppController.findRosterItem(suggested.jid()) != null);
        AppController2.getInstance().showHome();
    }

    // ----- job 13: groups

    @Test
    public void groupsNewRenameDelete() throws Exception {
        newGroup("Team");
        Phone.key(BaseScreen.softKeyLeft); // the "saved" note
        // Saving is asynchronous, so the server is polled.
        waitFor("Team on the server", () -> serverRoster().getGroup("Team") != null);

        editGroup("Team", 12); // Edit (members)
        Phone.waitForScreen(GroupEditor.class, 3000);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE); // tick the second contact too
        Phone.key(BaseScreen.softKeyLeft);
        assertEquals(AppController.getString((short) 863), ((RosterActionScreen) Phone.waitForScreen(RosterActionScreen.class, 3000)).message);
        Phone.key(BaseScreen.softKeyLeft);
        // The first contact ticked when the group was made, plus the second ticked here.
        waitFor("two in Team", () -> serverRoster().getGroup("Team").getEntryCount() == 2);

        editGroup("Team", 13); // Rename group
        Phone.type("Crew");
        Phone.key(BaseScreen.softKeyLeft); // the note
        waitFor("Crew on the server", () -> serverRoster().getGroup("Crew") != null
                && serverRoster().getGroup("Team") == null);

        editGroup("Crew", 14); // Delete group
        Phone.key(BaseScreen.softKeyLeft); // Yes
        waitFor("Crew gone from the server", () -> serverRoster().getGroup("Crew") == null);
        // Only the chosen group is deleted. The groups made by befriend() stay.
        assertTrue(serverRoster().getGroup("Friends") != null);
    }

    @Test
    public void aNewGroupNeedsAFreeName() throws Exception {
        // The same view as View, Groups, set without the menus.
        AppController2.getInstance().setViewMode(2); // View, Groups
        Phone.waitForScreen(GroupEditor.class, 3000);
        Phone.key(BaseScreen.softKeyLeft);
        choose(2);
        Phone.type("friends"); // taken, whatever the case
        RosterActionScreen note = (RosterActionScreen) Phone.waitForScreen(RosterActionScreen.class, 3000);
        assertEquals(AppController.getString((short) 332), note.message);
        Phone.key(BaseScreen.softKeyLeft);
        Phone.key(BaseScreen.softKeyLeft);
        choose(2);
        Phone.type(AppController.getString((short) 328)); // the reserved "All"
        note = (RosterActionScreen) Phone.waitForScreen(RosterActionScreen.class, 3000);
        assertEquals(AppController.getString((short) 333), note.message);
    }

    /** A view chosen after a group was shown shows what it names. */
    @Test
    public void aViewAfterShowingAGroupShowsAllContacts() throws Exception {
        roster();
        Phone.key(BaseScreen.softKeyLeft);
        choose(116);
        choose(30); // View, Groups
        openGroup("Friends");
        choose(1); // Show
        assertEquals("Friends", ((GroupBase) rows().elementAt(0)).name);
        Phone.key(BaseScreen.softKeyLeft);
        choose(116);
        choose(28); // View, Contacts
        assertEquals(AppController.getString((short) 328), ((GroupBase) rows().elementAt(0)).name); // All
    }

    /** A group just made lists below All, as the groups saved before it do. */
    @Test
    public void aNewGroupListsBelowAll() throws Exception {
        GroupEditor editor = newGroup("Aces");
        Field f = GroupEditor.class.getDeclaredField("itemList");
        f.setAccessible(true);
        Vector groups = (Vector) f.get(editor); // the list under the "saved" note
        // All comes first and the new group directly below it, at positions 0 and 1.
        assertEquals(AppController.getString((short) 328) + ", Aces", ((GroupBase) groups.elementAt(0)).name + ", "
                + ((GroupBase) groups.elementAt(1)).name);
        Phone.key(BaseScreen.softKeyLeft); // the note
        // Removed again, so the group list is as before for the other tests.
        editGroup("Aces", 14); // Delete group
        Phone.key(BaseScreen.softKeyLeft); // Yes
        waitFor("Aces gone from the server", () -> serverRoster().getGroup("Aces") == null);
    }

    /** View, Groups, New group with that name, the first contact ticked, saved; its editor, now the list. */
    static GroupEditor newGroup(String name) throws Exception {
        roster();
        Phone.key(BaseScreen.softKeyLeft);
        choose(116);
        choose(30); // Groups
        Phone.waitForScreen(GroupEditor.class, 3000);
        Phone.key(BaseScreen.softKeyLeft);
        choose(2); // New group
        Phone.type(name);
        GroupEditor editor = (GroupEditor) Phone.waitForScreen(GroupEditor.class, 3000);
        Phone.action(Canvas.FIRE); // tick the first contact
        Phone.key(BaseScreen.softKeyLeft);
        return editor;
    }

    /** In the group list: down to the group, fire, Edit group, then the entry with that id. */
    static void editGroup(String name, int id) throws Exception {
        openGroup(name);
        choose(5); // Edit group
        choose(id);
    }

    /** In the group list: down to the group and fire. */
    static void openGroup(String name) throws Exception {
        GroupEditor editor = (GroupEditor) Phone.waitForScreen(GroupEditor.class, 3000);
        Field f = GroupEditor.class.getDeclaredField("itemList");
        f.setAccessible(true);
        // At most 20 moves. The name under the highlight is read after every move.
        for (int i = 0; i < 20 && !name.equals(((GroupBase) ((Vector) f.get(editor)).elementAt(editor.selectedIndex)).name); i++) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.FIRE);
    }
}
