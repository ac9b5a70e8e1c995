/*
 * An XML message element with typed accessors. The type attribute maps to the numbers 1 to 5, and
 * chat-state child elements map to 11 to 15. The body, delay stamp and error code come from the
 * first matching child. setType and setChatState turn the same numbers back into names, so each
 * pair of mappings must change together.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class MessageStanza extends XmlElement {

	public String getName() {

		return "message";

	}

	public String getFrom() {
		return getAttribute("from");
	}

	public Vector children() {
		return getChildren();
	}

	/**
	 * Only messages of type 5 ("error") are searched. The first error child's code attribute is
	 * parsed as an integer; otherwise 0 is returned.
	 */
	public int getErrorCode() {

		XmlElement xmlelement = null;

		if (getType() == 5) {

			Vector vector;

			if ((vector = children()) != null) {

				for (int i = 0, j = vector.size(); i < j; i++) {

					XmlElement child = (XmlElement) vector.elementAt(i);

					if (child.getTagName().equals("error")) {

						xmlelement = child;

						break;

					}

				}

			}

		}

		if (xmlelement != null) {

			return Integer.parseInt(xmlelement.getAttribute("code"));

		}

		return 0;

	}

	/**
	 * Returns the stamp of the first x child whose xmlns is jabber:x:delay. Other x children are
	 * passed over, and null means none was found.
	 */
	public String getDelayStamp() {

		Vector vector;

		if ((vector = children()) != null)

			for (int i = 0, j = vector.size(); i < j; i++) {

				XmlElement xmlelement = (XmlElement) vector.elementAt(i);

				if (xmlelement.getTagName().equals("x")) {

					String s;

					if ((s = xmlelement.getAttribute("xmlns")) != null

							&& s.equals("jabber:x:delay"))

						return xmlelement.getAttribute("stamp");

				}

			}

		return null;

	}

	/**
	 * Text of the first body child, or "" when there is none.
	 */
	public String getBody() {

		if (children != null) {

			for (int i = 0; i < children.size(); i++) {

				XmlElement xmlelement = (XmlElement) children.elementAt(i);

				if (xmlelement.getTagName().equals("body")) {

					return xmlelement.getText();

				}

			}

		}

		return "";

	}

	public XmlElement getChild(String s) {

		if (children != null) {

			for (int i = 0; i < children.size(); i++) {

				XmlElement xmlelement = (XmlElement) children.elementAt(i);

				if (xmlelement.getTagName().equals(s)) {

					return xmlelement;

				}

			}

		}

		return null;

	}

	/**
	 * A missing attribute, "normal" or any unknown value all give 1.
	 */
	public int getType() {

		String s;

		if ((s = getAttribute("type")) != null) {

			if (!s.equals("normal")) {

				if (s.equals("chat")) {

					return 2;

				}

				if (s.equals("groupchat")) {

					return 3;

				}

				if (s.equals("headline")) {

					return 4;

				}

				if (s.equals("error")) {

					return 5;

				}

			}

			return 1;

		}

		return 1;

	}

	/**
	 * Checked in this order, so when several state children are present the earliest wins. -1
	 * means none.
	 */
	public int getChatState() {

		if (getChild("active") == null) {

			if (getChild("composing") == null) {

				if (getChild("paused") == null) {

					if (getChild("inactive") == null) {

						if (getChild("gone") == null) {

							return -1;

						}

						return 15;

					}

					return 14;

				}

				return 13;

			}

			return 12;

		}

		return 11;

	}

	/**
	 * Numbers outside 1 to 5 leave the attribute unchanged.
	 */
	public void setType(int i) {

		String s = null;

		switch (i) {

		case 1:

			s = "normal";

			break;

		case 2:

			s = "chat";

			break;

		case 3:

			s = "groupchat";

			break;

		case 4:

			s = "headline";

			break;

		case 5:

			s = "error";

			break;

		default:

			break;

		}

		if (s != null) {

			setAttribute("type", s);

		}

	}

	/**
	 * Each call adds a new child in the chat-states namespace, and any earlier state child stays,
	 * so getChatState reports by its own check order. Numbers outside 11 to 15 add nothing.
	 */
	public void setChatState(int i) {

		String s = null;

		switch (i) {

		case 11:

			s = "active";

			break;

		case 12:

			s = "composing";

			break;

		case 13:

			s = "paused";

			break;

		case 14:

			s = "inactive";

			break;

		case 15:

			s = "gone";

		}

		if (s != null) {

			XmlElement xmlelement = new XmlElement(s, null, null);

			xmlelement.setAttribute("xmlns", AppController2.NS_CHATSTATES);

			addChild(xmlelement);

		}

	}

	/**
	 * A null address or body leaves that part out.
	 */
	public MessageStanza(String to, String body) {

		if (to != null) {

			setAttribute("to", to);

		}

		if (body != null) {

			XmlElement xmlelement = new XmlElement("body", null, null);

			xmlelement.setText(body);

			addChild(xmlelement);

		}

	}

	public void setFrom(String jabberId) {
		setAttribute("from", jabberId);
	}

	public MessageStanza(String to) {

		this(to, null);

	}

	/**
	 * Wraps an existing element, passing both arguments unchanged to the superclass.
	 */
	public MessageStanza(XmlElement xmlelement,

			Hashtable hashtable) {

		super(xmlelement, hashtable);

	}

	public MessageStanza() {

		this(null);

	}

}
