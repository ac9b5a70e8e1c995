/*
 * Builds and reads presence stanzas on top of XmlElement. The child setters each append a new
 * child element, so calling one twice yields two children, while setTo and setType set attributes.
 * The getters read these back, mapping type and show between strings and int codes.
 */
package unnamed;

import java.util.Hashtable;

public class Presence extends XmlElement {
	public Presence() {
		this(null, null);
	}

	public Presence(XmlElement xmlelement, Hashtable hashtable) {
		super(xmlelement, hashtable);
	}

	/**
	 * Appends a capabilities element whose ver and ext attributes carry the given values.
	 */
	public void setCaps(String ver, String ext) {
		XmlElement xmlelement = new XmlElement("c");
		xmlelement.setAttribute("xmlns", "http://jabber.org/protocol/caps");
		xmlelement.setAttribute("node", "quabedor:caps");
		xmlelement.setAttribute("ver", ver);
		xmlelement.setAttribute("ext", ext);
		addChild(xmlelement);
	}

	/**
	 * Appends another priority child on each call instead of replacing one.
	 */
	public void setPriority(String priority) {
		XmlElement xmlelement = new XmlElement("priority");
		xmlelement.setText(priority);
		addChild(xmlelement);
	}

	public void setStatus(String status) {
		XmlElement xmlelement = new XmlElement("status");
		xmlelement.setText(status);
		addChild(xmlelement);
	}

	public void setNick(String nick) {
		XmlElement xmlelement = new XmlElement("nick");
		xmlelement.setAttribute("xmlns", "http://jabber.org/protocol/nick");
		xmlelement.setText(nick);
		addChild(xmlelement);
	}

	public void setGhost(String ghost) {
		XmlElement xmlelement = new XmlElement("x");
		xmlelement.setAttribute("xmlns", "quabedor:ghost");
		xmlelement.setText(ghost);
		addChild(xmlelement);
	}

	public String getName() {
		return "presence";
	}

	public String getFrom() {
		return getAttribute("from");
	}

	public void setTo(String to) {
		setAttribute("to", to);
	}

	/**
	 * Returns the text of the first direct child with the tag, or "" when there is none; a matching
	 * child with no text gives its getText() result unchanged.
	 */
	private String findChildText(String tagName) {
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				XmlElement xmlelement = (XmlElement) children.elementAt(i);
				if (xmlelement.getTagName().equals(tagName))
					return xmlelement.getText();
			}

		}
		return "";
	}

	/**
	 * Returns null when there is no status child and "" when it has no text, so an absent status
	 * can be told from an empty one.
	 */
	public String getStatus() {
		XmlElement xmlelement = getChild("status");
		if (xmlelement != null) {
			String s = xmlelement.getText();
			if (s != null)
				return s;
			else
				return "";
		} else {
			return null;
		}
	}

	/**
	 * Returns null without a nick child and "" when it has no text.
	 */
	public String getNick() {
		XmlElement xmlelement = getChild("nick");
		if (xmlelement != null) {
			String s = xmlelement.getText();
			if (s != null)
				return s;
			else
				return "";
		} else {
			return null;
		}
	}

	public String getCapsExt() {
		XmlElement xmlelement = getChild("c");
		if (xmlelement != null)
			return xmlelement.getAttribute("ext");
		else
			return null;
	}

	/**
	 * A missing or empty priority gives 0, and so does text that is no integer, such as "high";
	 * spaces around the number are ignored.
	 */
	public int getPriority() {
		// findChildText gives "" when no priority child exists, which lands in the 0 branch.
		String s = findChildText("priority");
		if (s != null && s.length() > 0)
			return TextUtil.parseInt(s, 0);
		else
			return 0;
	}

	/**
	 * Returns "" when there is no show child, unlike getStatus, which returns null.
	 */
	public String getShow() {
		return findChildText("show");
	}

	/**
	 * A missing type and any unknown value both give 2, the same as "available"; only "error"
	 * gives 1.
	 */
	public int getType() {
		String s = getAttribute("type");
		if (s == null || s.equals("available"))
			return 2;
		if (s.equals("unavailable"))
			return 3;
		if (s.equals("probe"))
			return 4;
		if (s.equals("subscribe"))
			return 5;
		if (s.equals("unsubscribe"))
			return 6;
		if (s.equals("subscribed"))
			return 7;
		if (s.equals("unsubscribed"))
			return 8;
		return !s.equals("error") ? 2 : 1;
	}

	/**
	 * Only codes 1 to 4 add a show child; any other code adds none.
	 */
	public void setShow(int i) {
		String s = null;
		switch (i) {
		default:
			break;

		case 1:
			s = "chat";
			break;

		case 2:
			s = "away";
			break;

		case 3:
			s = "xa";
			break;

		case 4:
			s = "dnd";
			break;
		}
		if (s != null) {
			XmlElement xmlelement = new XmlElement("show");
			xmlelement.setText(s);
			addChild(xmlelement);
		}
	}

	/**
	 * Codes 3 to 8 set the type attribute. Any other code, including 2, sets nothing and leaves an
	 * existing type as it was.
	 */
	public void setType(int i) {
		String s = null;
		switch (i) {
		default:
			break;

		case 3:
			s = "unavailable";
			break;

		case 4:
			s = "probe";
			break;

		case 5:
			s = "subscribe";
			break;

		case 6:
			s = "unsubscribe";
			break;

		case 7:
			s = "subscribed";
			break;

		case 8:
			s = "unsubscribed";
			break;
		}
		if (s != null)
			setAttribute("type", s);
	}

}
