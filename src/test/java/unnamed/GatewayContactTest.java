package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.iqregister.packet.Registration;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;

/**
 * A contact on another IM network (job 8 through a gateway, issue 11): with an ICQ account linked,
 * Menu -> Add contact -> ICQ -> the contact's ID subscribes to name%host@icq.chat.example; the
 * stand-in gateway passes the request to the user who linked that ICQ name, and chat follows.
 */
public class GatewayContactTest {
    /**
     * The gateway's domain. Both the registration target and the domain part of every address
     * built from a network name use it.
     */
    static final String GATEWAY = "icq.chat.example";

    /** Menu -> Add contact -> the network (the own network comes first in the list). */
    static void addContactOn(String network) throws Exception {
        ContactsTest.roster();
        Phone.key(BaseScreen.softKeyLeft);
        ContactsTest.choose(52);
        ContactActionScreen add = (ContactActionScreen) Phone.waitForScreen(ContactActionScreen.class, 3000);
        // The Add contact list has the own network in row 0, so a gateway's row is its index plus
        // one. A network missing from the list gives -1 and so row 0.
        int row = 1 + MediaHelper.getNetworks().indexOf(network);
        // There are at most 20 presses, so a row that is never reached cannot hang the test. FIRE
        // then picks whatever row is selected.
        for (int i = 0; i < 20 && add.selectedIndex != row; i++) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.FIRE);
    }

    @Test
    public void anIcqContactIsAddedThroughTheGatewayAndChatsWithMe() throws Exception {
        // the other person: a chat.example user who linked the ICQ name "bob<n>" on the gateway
        Peer bob = Peer.create("gcb");
        // Manual mode leaves bob's subscription requests unanswered, so the subscribe can be seen
        // in his collector and accepted by hand below.
        Roster.getInstanceFor(bob.connection).setSubscriptionMode(Roster.SubscriptionMode.manual); // bob answers
        String bobIcq = Peer.newName("bob");
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("username", bobIcq);
        fields.put("password", "pw");
        Registration link = new Registration(fields);
        link.setType(IQ.Type.set);
        link.setTo(JidCreate.domainBareFrom(GATEWAY));
        // This links bob's ICQ name on the gateway. The call throws on an error reply or on no
        // reply within 5 s.
        bob.connection.createStanzaCollectorAndSend(link).nextResultOrThrow(5000);
        // A collector only sees stanzas that arrive after it is created, so it must exist before
        // the phone sends the request.
        StanzaCollector bobGets = bob.connection.createStanzaCollector(StanzaTypeFilter.PRESENCE);

        // me, with the ICQ account "ann<n>"
        String user = Peer.newName("gca");
        String annIcq = Peer.newName("ann");
        Peer.createAccount(user, "secret");
        Phone.login(user, "secret");
        Phone.waitForScreen(RosterScreen.class, 10000);
        // addContactOn indexes into this list, and the list is null until the phone has learned
        // the server's gateways.
        ContactsTest.waitFor("the server's gateways", () -> MediaHelper.getNetworks() != null
                && MediaHelper.getNetworks().contains("icq"));
        // Menu -> Add contact -> ICQ: not linked yet, so the left key opens the ICQ sign-in (state 25)
        addContactOn("icq");
        Phone.key(BaseScreen.softKeyLeft);
        SettingsScreen form = GatewayTest.waitForState(25);
        Phone.action(Canvas.FIRE);
        Phone.type(annIcq);
        for (int i = 0; i < 5 && form.getSelectedItem() != GatewayTest.get(form, "passwordField"); i++) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.FIRE);
        Phone.type("icq-pw");
        Phone.key(BaseScreen.softKeyRight);
        GatewayTest.answer(3); // linked
        // The second Add contact on ICQ only asks for an ID once the gateway is on the roster, so
        // wait for that first.
        ContactsTest.waitFor("the gateway is on my roster", () -> AppController.getServices().contains("icq"));

        // linked, back on the contact list: Menu -> Add contact -> ICQ now asks for the contact's ID
        addContactOn("icq");
        ContactsTest.enterText(bobIcq + "@legacy.example");
        Phone.key(BaseScreen.softKeyLeft);

        // bob is asked by my ICQ name, and authorizes me
        String annAddress = annIcq + "%legacy.example@" + GATEWAY;
        String bobAddress = bobIcq + "%legacy.example@" + GATEWAY;
        Presence asked = null;
        // This polls in 500 ms steps for up to 5 s and skips other presences until the subscribe
        // from my ICQ address arrives.
        for (long end = System.currentTimeMillis() + 5000; asked == null && System.currentTimeMillis() < end;) {
            Presence p = (Presence) bobGets.nextResult(500);
            if (p != null && p.getType() == Presence.Type.subscribe && p.getFrom().toString().equals(annAddress)) {
                asked = p;
            }
        }
        assertNotNull("bob is asked by " + annAddress, asked);
        Presence yes = new Presence(Presence.Type.subscribed);
        yes.setTo(JidCreate.bareFrom(annAddress));
        bob.connection.sendStanza(yes);
        ContactsTest.waitFor("bob is my contact, authorized", () -> {
            com.quabedor.controller.datatypes.RosterItem item = AppController.findRosterItem(bobAddress);
            return item != null && (item.subscription == 1 || item.subscription == 3); // to, both
        });

        // bob writes to my ICQ name; it reaches me from his
        StanzaCollector bobMessages = bob.connection.createStanzaCollector(StanzaTypeFilter.MESSAGE);
        Message hello = new Message(JidCreate.from(annAddress), "hello from icq");
        hello.setType(Message.Type.chat);
        bob.connection.sendStanza(hello);
        // Found once, after the wait above has shown the item exists. The lambdas below need a
        // final reference.
        com.quabedor.controller.datatypes.RosterItem contact = AppController.findRosterItem(bobAddress);
        ContactsTest.waitFor("the message shows in bob's chat", () -> ChatTest.panelText(contact).contains("hello from icq"));

        // I answer from the chat: it reaches bob from my ICQ name
        ChatTest.openChatFromRoster(contact);
        Phone.action(Canvas.FIRE);
        Phone.type("hello from the phone");
        Message got = null;
        // This matches on the body, because other messages may reach bob on this connection in the
        // meantime.
        for (long end = System.currentTimeMillis() + 5000; got == null && System.currentTimeMillis() < end;) {
            Message m = (Message) bobMessages.nextResult(500);
            if (m != null && "hello from the phone".equals(m.getBody())) {
                got = m;
            }
        }
        assertNotNull("bob gets my answer", got);
        assertEquals(annAddress, got.getFrom().toString());
        // This stops both collectors from gathering stanzas after the test.
        bobGets.cancel();
        bobMessages.cancel();
    }
}
