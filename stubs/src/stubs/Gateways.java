/*
 * Stand-in for the proprietary IM gateways (transports to other networks: ICQ, AIM, Yahoo, ...):
 * one external component (XEP-0114) per network at <network>.chat.example (Prosody's config lists
 * them; they show in the server's disco#items, which is how the app learns the networks).
 * Wire format (XEP-0077 and XEP-0100; the app's builders are AppController2.registration,
 * accountUpdate and accountRemove):
 *   get <query xmlns='jabber:iq:register'/>  -> <query><registered/><username>U</username></query>
 *       when the user linked an account, else <query><instructions/><username/><password/></query>
 *   set <query><username>U</username><password>P</password></query> -> empty result; the account is
 *       linked (kept in memory) and the gateway asks for the user's presence (subscribe).
 *   set <query><remove/></query> -> first an iq set <x xmlns='http://jabber.org/protocol/rosterx'><item
 *       action='delete' jid='<network>.chat.example'/></x> (XEP-0144: the gateway leaves the roster),
 *       then the empty result; unlinked, the gateway unsubscribes.
 *   Legacy contacts are name%host@<network>.chat.example. There is no other network here: a
 *   message to one goes to the chat.example user who linked the legacy name U (any host) on the same
 *   gateway, coming from the sender's legacy name as name%host@<network>.chat.example; nobody with
 *   that name: error service-unavailable. Presence of linked users is passed on the same way.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class Gateways implements Runnable {
    /** The networks served, as the app names them (MediaHelper.buildNetworkList). */
    public static final String[] NETWORKS = {"live", "yahoo", "gtalk", "aim", "icq", "facebook"};
    private static final String NS_REGISTER = "jabber:iq:register";
    private static final String LEGACY_HOST = "legacy.example";

    private final String domain;
    private OutputStream out;
    private boolean failed;
    /** Bare JID on chat.example -> linked legacy user name; and the other way. */
    private final Map<String, String> names = new HashMap<String, String>();
    private final Map<String, String> users = new HashMap<String, String>();

    Gateways(String network) {
        this.domain = network + ".chat.example";
    }

    /** Starts one gateway component per network, each on a thread of its own. */
    public static void start() {
        for (String network : NETWORKS) {
            Thread t = new Thread(new Gateways(network), "gateway " + network);
            t.setDaemon(true);
            t.start();
        }
    }

    public void run() {
        while (true) {
            try {
                serve();
            } catch (Exception e) {
                if (!failed) { // once: the component may be missing from Prosody's config
                    System.out.println("gateway " + domain + ": " + e);
                }
                failed = true;
            }
            try {
                Thread.sleep(3000); // Prosody not up yet, or the component unknown to it
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void serve() throws Exception {
        Socket socket = new Socket(InetAddress.getByName("o.chat.example"), 5347);
        try {
            out = socket.getOutputStream();
            send("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='"
                    + domain + "'>");
            InputStream in = socket.getInputStream();
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
            XMLStreamReader r = factory.createXMLStreamReader(in, "UTF-8");
            r.nextTag();
            send("<handshake>" + sha1(r.getAttributeValue(null, "id") + "stand-in") + "</handshake>");
            while (r.hasNext()) {
                if (r.next() == XMLStreamConstants.START_ELEMENT) { // each one a stanza: stanza() reads it whole
                    stanza(r);
                }
            }
        } finally {
            socket.close();
        }
    }

    /** Reads one stanza (flat enough for these: its name, attributes, child names and texts). */
    private void stanza(XMLStreamReader r) throws Exception {
        String name = r.getLocalName();
        String from = r.getAttributeValue(null, "from");
        String to = r.getAttributeValue(null, "to");
        String id = r.getAttributeValue(null, "id");
        String type = r.getAttributeValue(null, "type");
        Map<String, String> children = new HashMap<String, String>();
        String queryNs = null;
        int level = 0; // below the stanza
        String current = null;
        StringBuilder text = new StringBuilder();
        while (r.hasNext()) {
            int e = r.next();
            if (e == XMLStreamConstants.START_ELEMENT) {
                if (++level == 1 && "query".equals(r.getLocalName())) {
                    queryNs = r.getNamespaceURI();
                }
                current = r.getLocalName();
                text.setLength(0);
                children.put(current, "");
            } else if (e == XMLStreamConstants.CHARACTERS && current != null) {
                text.append(r.getText());
                children.put(current, text.toString());
            } else if (e == XMLStreamConstants.END_ELEMENT) {
                current = null;
                if (level-- == 0) {
                    break;
                }
            }
        }
        String bare = from == null ? "" : from.indexOf('/') > 0 ? from.substring(0, from.indexOf('/')) : from;
        if (name.equals("iq") && NS_REGISTER.equals(queryNs)) {
            register(bare, from, id, type, children);
        } else if (name.equals("iq") && ("get".equals(type) || "set".equals(type))) {
            send("<iq type='error' from='" + esc(to) + "' to='" + esc(from) + "' id='" + esc(id) + "'><error type='cancel'>"
                    + "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        } else if (name.equals("message") || name.equals("presence")) {
            relay(name, bare, to, id, type, children);
        }
    }

    private synchronized void register(String user, String full, String id, String type, Map<String, String> q)
            throws IOException {
        String head = "<iq from='" + esc(domain) + "' to='" + esc(full) + "' id='" + esc(id) + "' type='result'>";
        if ("get".equals(type)) {
            String linked = names.get(user);
            send(head + "<query xmlns='" + NS_REGISTER + "'>" + (linked != null ? "<registered/><username>" + esc(linked)
                    + "</username>" : "<instructions>Your user name and password on that network</instructions>"
                    + "<username/><password/>") + "</query></iq>");
        } else if (q.containsKey("remove")) {
            String linked = names.remove(user);
            if (linked != null) {
                users.remove(linked);
            }
            send("<iq type='set' from='" + esc(domain) + "' to='" + esc(full) + "' id='" + esc(id) + "-x'><x xmlns="
                    + "'http://jabber.org/protocol/rosterx'><item action='delete' jid='" + esc(domain) + "'/></x></iq>");
            send(head + "</iq>");
            send("<presence type='unsubscribe' from='" + esc(domain) + "' to='" + esc(user) + "'/>");
            send("<presence type='unsubscribed' from='" + esc(domain) + "' to='" + esc(user) + "'/>");
        } else {
            String legacy = q.get("username") == null ? "" : q.get("username").trim().toLowerCase();
            // Any non-empty password is accepted as is and never tried on another network. A
            // XEP-0100 gateway would log in to the legacy service with it and fail the
            // registration if that login failed.
            if (legacy.length() == 0 || q.get("password") == null || q.get("password").length() == 0) {
                send("<iq type='error' from='" + esc(domain) + "' to='" + esc(full) + "' id='" + esc(id)
                        + "'><error type='modify'><not-acceptable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>"
                        + "</error></iq>");
                return;
            }
            String old = names.put(user, legacy);
            if (old != null) {
                users.remove(old);
            }
            users.put(legacy, user);
            send(head + "</iq>");
            send("<presence type='subscribe' from='" + esc(domain) + "' to='" + esc(user) + "'/>");
        }
    }

    /** A stanza to a legacy contact goes to the user who linked that name, from the sender's name. */
    private synchronized void relay(String name, String user, String to, String id, String type,
            Map<String, String> children) throws IOException {
        String sender = names.get(user);
        if (to == null || to.indexOf('@') < 0) {
            if (name.equals("presence") && "subscribe".equals(type)) {
                send("<presence type='subscribed' from='" + esc(domain) + "' to='" + esc(user) + "'/>");
            }
            return;
        }
        String legacy = to.substring(0, to.indexOf('@'));
        legacy = legacy.indexOf('%') >= 0 ? legacy.substring(0, legacy.indexOf('%')) : legacy;
        String target = users.get(legacy.toLowerCase());
        if (sender == null || target == null) {
            if (name.equals("message") && !"error".equals(type)) {
                send("<message type='error' from='" + esc(to) + "' to='" + esc(user) + "'" + (id == null ? "" : " id='"
                        + esc(id) + "'") + "><error type='cancel'><service-unavailable"
                        + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></message>");
            }
            return;
        }
        String as = sender + "%" + LEGACY_HOST + "@" + domain;
        if (name.equals("message")) {
            String body = children.get("body");
            send("<message type='" + esc(type == null ? "chat" : type) + "' from='" + esc(as) + "' to='" + esc(target) + "'"
                    + (id == null ? "" : " id='" + esc(id) + "'") + ">" + (body == null ? "" : "<body>" + esc(body)
                    + "</body>") + "</message>");
        } else {
            send("<presence from='" + esc(as) + "' to='" + esc(target) + "'" + (type == null ? "" : " type='" + esc(type)
                    + "'") + "/>");
        }
    }

    private synchronized void send(String xml) throws IOException {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String esc(String s) {
        return Component.escape(s == null ? "" : s);
    }

    private static String sha1(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
