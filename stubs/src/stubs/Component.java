/*
 * Stand-in for the proprietary XMPP services (no package serves them): an external component
 * (XEP-0114) that Prosody routes services.chat.example to. It reads the stanzas addressed to it and
 * hands each iq to the handler registered for the namespace of the iq's first child; the handler
 * answers with the payload of the result, or throws Fault for an error reply. Handlers keep what
 * they are told in memory for as long as the stand-in runs. Wire formats: see each handler.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Component {
    public static final String DOMAIN = "services.chat.example";

    /** Answers one iq: returns the result's payload (XML text, may be empty) or throws Fault. */
    public interface Handler {
        String handle(Component component, Element iq, Element query) throws Fault;
    }

    /** An iq error reply: the condition (RFC 6120) and an optional text. */
    public static class Fault extends Exception {
        final String condition;
        int code;

        public Fault(String condition, String text) {
            super(text);
            this.condition = condition;
        }

        /** With the legacy error code the app's reply readers go by (e.g. 406). */
        public Fault(String condition, String text, int code) {
            this(condition, text);
            this.code = code;
        }
    }

    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private OutputStream out;
    /** The iqs this component sent and awaits a reply to (see query), by id. */
    private final Map<String, Element[]> replies = new HashMap<String, Element[]>();
    private int lastId;
    /** The handlers run here, one after another, so that the reader stays free for the replies. */
    private final ExecutorService answers = Executors.newSingleThreadExecutor();

    public void register(String namespace, Handler handler) {
        handlers.put(namespace, handler);
    }

    /** Connects to the server's component port and serves until the stream ends. */
    public void serve(String host, int port, String secret) throws Exception {
        Socket socket = new Socket(InetAddress.getByName(host), port);
        out = socket.getOutputStream();
        send("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='"
                + DOMAIN + "'>");
        InputStream in = socket.getInputStream();
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
        XMLStreamReader reader = factory.createXMLStreamReader(in, "UTF-8");
        reader.nextTag();
        // The server's answer to the handshake is not waited for. Its empty <handshake/> arrives
        // as the first stanza and is passed over because it is not an iq. A refused secret shows
        // only as the stream ending.
        send("<handshake>" + sha1(reader.getAttributeValue(null, "id") + secret) + "</handshake>");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        while (reader.hasNext()) {
            if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                Element stanza = read(reader, doc);
                if (stanza.getLocalName().equals("iq") && !replied(stanza)) {
                    answers.execute(() -> {
                        try {
                            answer(stanza);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        }
        socket.close();
    }

    private void answer(Element iq) throws IOException {
        String type = iq.getAttribute("type");
        if (!type.equals("get") && !type.equals("set")) {
            return;
        }
        Element query = firstChild(iq);
        Handler handler = query == null ? null : handlers.get(query.getNamespaceURI());
        String head = "<iq from='" + escape(iq.getAttribute("to")) + "' to='" + escape(iq.getAttribute("from"))
                + "' id='" + escape(iq.getAttribute("id")) + "' type=";
        try {
            if (handler == null) {
                throw new Fault("service-unavailable", null);
            }
            String payload = handler.handle(this, iq, query);
            send(head + "'result'>" + (payload == null ? "" : payload) + "</iq>");
        } catch (Fault f) {
            send(head + "'error'><error type='cancel'" + (f.code == 0 ? "" : " code='" + f.code + "'") + "><" + f.condition
                    + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>"
                    + (f.getMessage() == null ? "" : "<text xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'>"
                    + escape(f.getMessage()) + "</text>") + "</error></iq>");
        } catch (RuntimeException e) {
            send(head + "'error'><error type='wait'><internal-server-error"
                    + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        }
    }

    /**
     * Sends an iq (type get or set, the payload as XML text) from `from` (this domain or a JID on it)
     * to `to`, and waits for the reply: returns the result iq, or throws Fault with the error's
     * condition. For handlers that ask the server (e.g. Prosody's MUC service) before answering.
     */
    public Element query(String from, String to, String type, String payload) throws Fault {
        Element[] reply = new Element[1];
        String id;
        synchronized (replies) {
            id = "c" + (++lastId);
            replies.put(id, reply);
        }
        try {
            synchronized (reply) {
                send("<iq from='" + escape(from) + "' to='" + escape(to) + "' id='" + id + "' type='" + type + "'>"
                        + payload + "</iq>");
                long end = System.currentTimeMillis() + 10000;
                while (reply[0] == null && System.currentTimeMillis() < end) {
                    reply.wait(end - System.currentTimeMillis());
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new Fault("remote-server-timeout", e.toString());
        } finally {
            synchronized (replies) {
                replies.remove(id);
            }
        }
        if (reply[0] == null) {
            throw new Fault("remote-server-timeout", null);
        }
        if (reply[0].getAttribute("type").equals("error")) {
            Element error = firstChild(reply[0]);
            while (error != null && !error.getLocalName().equals("error")) {
                error = next(error);
            }
            Element condition = error == null ? null : firstChild(error);
            throw new Fault(condition == null ? "undefined-condition" : condition.getLocalName(), null);
        }
        return reply[0];
    }

    /** Hands a reply to the query waiting for it; false when the iq is not such a reply. */
    private boolean replied(Element iq) {
        Element[] reply;
        synchronized (replies) {
            reply = replies.get(iq.getAttribute("id"));
        }
        String type = iq.getAttribute("type");
        if (reply == null || !(type.equals("result") || type.equals("error"))) {
            return false;
        }
        synchronized (reply) {
            reply[0] = iq;
            reply.notifyAll();
        }
        return true;
    }

    /** The next sibling element, or null. */
    public static Element next(Element e) {
        for (Node n = e.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /** Sends a stanza (XML text) to the server. */
    public synchronized void send(String xml) throws IOException {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public static Element firstChild(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
                .replace("\"", "&quot;");
    }

    private static Element read(XMLStreamReader r, Document doc) throws Exception {
        Element e = doc.createElementNS(r.getNamespaceURI(), r.getLocalName());
        for (int i = 0; i < r.getAttributeCount(); i++) {
            e.setAttribute(r.getAttributeLocalName(i), r.getAttributeValue(i));
        }
        while (true) {
            int event = r.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                e.appendChild(read(r, doc));
            } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                e.appendChild(doc.createTextNode(r.getText()));
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                return e;
            }
        }
    }

    private static String sha1(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
