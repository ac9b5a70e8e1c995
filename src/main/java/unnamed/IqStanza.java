/*
 * Wraps an XML element as an "iq" stanza, reading its id, sender and type attributes and its
 * "query" child from the base element. The type attribute maps to a small integer code, and the
 * status code reuses it unchanged. The sender check lets through stanzas with no sender or a
 * sender under the configured server prefix, and compares any other sender's host with the
 * configured server domain.
 */
package unnamed;

import java.util.Hashtable;

public class IqStanza extends XmlElement {
    public IqStanza() {
    }

    public IqStanza(XmlElement header, Hashtable attributes) {
        super(header, attributes);
    }

    public void setAttribute(String key, String value) {
        super.setAttribute(key, value);
    }

    public String getName() {
        return "iq";
    }

    public String getId() {
        return super.getAttribute("id");
    }

    public String getAttribute(String key) {
        return super.getAttribute(key);
    }

    /**
     * Maps "get", "set", "result" and "error" to 1 to 4; a missing value or any other text,
     * including other letter case, gives -1.
     */
    public int getTypeCode() {
        String typeAttr = super.getAttribute("type");
        if (typeAttr != null) {
            if (typeAttr.equals("get")) {
                return 1;
            }
            if (typeAttr.equals("set")) {
                return 2;
            }
            if (typeAttr.equals("result")) {
                return 3;
            }
            if (typeAttr.equals("error")) {
                return 4;
            }
        }
        return -1;
    }

    /** The type code: 3 result, 4 error. */
    public int getStatusCode() {
        return getTypeCode();
    }

    public boolean isComplete() {
        return true;
    }

    public XmlElement getQueryStanza() {
        return getChild("query");
    }

    public String getFrom() {
        return super.getAttribute("from");
    }

    // accepts stanzas without sender, from the server prefix, or from the server domain
    public boolean isFromAllowed() {
        String from = getFrom();
        if (!(from == null || from.equals("") || from.startsWith(SystemInfo.getServerPrefix()))) {
            return isServerDomainHost(from, SystemInfo.getServerDomain());
        }
        return true;
    }

    private static boolean isServerDomainHost(String jid, String domain) {
        if (domain == null || domain.length() == 0) {
            return false;
        }
        String host = jid;
        int slash = host.indexOf('/');
        if (slash != -1) {
            host = host.substring(0, slash);
        }
        int at = host.indexOf('@');
        if (at != -1) {
            host = host.substring(at + 1);
        }
        host = host.toLowerCase();
        String expected = domain.toLowerCase();
        return host.equals(expected) || host.endsWith("." + expected);
    }
}
