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

        public Fault(String condition, String text) {
            super(text);
            this.condition = condition;
        }
    }

    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private OutputStream out;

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
        send("<handshake>" + sha1(reader.getAttributeValue(null, "id") + secret) + "</handshake>");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        while (reader.hasNext()) {
            if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                Element stanza = read(reader, doc);
                if (stanza.getLocalName().equals("iq")) {
                    answer(stanza);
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
            send(head + "'error'><error type='cancel'><" + f.condition
                    + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>"
                    + (f.getMessage() == null ? "" : "<text xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'>"
                    + escape(f.getMessage()) + "</text>") + "</error></iq>");
        } catch (RuntimeException e) {
            send(head + "'error'><error type='wait'><internal-server-error"
                    + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        }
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
