/*
 * A small XML tree node: a name, an optional attribute table, buffered text and child elements.
 * The parent link is set only through a constructor. toString writes the node and its children
 * recursively, and toBytes encodes that with the platform default charset. getText and
 * getAttribute decode stored strings again as UTF-8 when AppController2 reports UTF-8 in use.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class XmlElement
{
    protected XmlElement parent;
    protected Vector children;
    protected StringBuffer text;
    /**
     * When false, a node with content is written without its end tag; nodes without content never
     * get one.
     */
    public boolean needsClosingTag = true;
    private String name;
    protected Hashtable attributes;
    
    public byte[] toBytes() {
        return this.toString().getBytes();
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getTagName() {
        return this.getName();
    }
    
    public XmlElement getParent() {
        return this.parent;
    }
    
    public Vector getChildren() {
        return this.children;
    }
    
    public XmlElement() {
        this("unknown", null, null);
    }
    
    public XmlElement(final XmlElement xmlElement, final Hashtable hashtable) {
        this("unknown", xmlElement, hashtable);
    }
    
    public XmlElement(final String name, final boolean needsClosingTag) {
        this.name = name;
        this.needsClosingTag = needsClosingTag;
    }
    
    /**
     * Only records the parent; the parent's child list is unchanged until addChild is called on
     * it.
     */
    public XmlElement(final String name, final XmlElement parent, final Hashtable attributes) {
        this.parent = parent;
        this.attributes = attributes;
        this.name = name;
    }
    
    public XmlElement(final String name) {
        this.name = name;
    }
    
    /**
     * Appends rather than replaces, so setText twice joins the strings: "a" then "b" gives "ab".
     */
    public void appendText(final String text) {
        if (this.text == null) {
            this.text = new StringBuffer();
        }
        this.text.append(text);
    }
    
    public void setText(final String text) {
        this.appendText(text);
    }
    
    public void addChild(final XmlElement xmlElement) {
        if (this.children == null) {
            this.children = new Vector();
        }
        this.children.addElement(xmlElement);
    }
    
    public void setAttribute(final String name, final String value) {
        // A null name or value is dropped; a repeated name replaces the old value.
        if (name == null || value == null) {
            return;
        }
        if (this.attributes == null) {
            this.attributes = new Hashtable();
        }
        this.attributes.put(name, value);
    }
    
    public String getText() {
        if (this.text == null) {
            return null;
        }
        if (!AppController2.usesUtf8()) {
            return this.text.toString();
        }
        try {
            // Encodes with the platform default charset and decodes those bytes as UTF-8; without
            // a UTF-8 decoder the stored text is returned as it is.
            return new String(this.text.toString().getBytes(), "UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            return this.text.toString();
        }
    }
    
    public String getAttribute(final String name) {
        if (this.attributes == null || this.attributes.isEmpty()) {
            return null;
        }
        final Object value = this.attributes.get(name);
        if (value == null) {
            return null;
        }
        if (!AppController2.usesUtf8()) {
            return (String)value;
        }
        try {
            return new String(((String)value).getBytes(), "UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            return (String)value;
        }
    }
    
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append('<');
        sb.append(this.getName());
        if (this.attributes != null) {
            // Attribute order follows Hashtable enumeration, not insertion order; each value is
            // written in single quotes, as in id='1'.
            final Enumeration<String> keys = (Enumeration<String>)this.attributes.keys();
            while (keys.hasMoreElements()) {
                final String key = keys.nextElement();
                final String value = (String)this.attributes.get(key);
                sb.append(' ');
                sb.append(key);
                sb.append("='");
                sb.append(value);
                sb.append('\'');
            }
        }
        // An element with no children and no text is written self-closing, this time only: one
        // that gets children or text later is written with its closing tag.
        boolean closingTag = this.needsClosingTag;
        if ((this.children == null || this.children.size() <= 0) && (this.text == null || this.text.length() <= 0)) {
            closingTag = false;
            // stream:stream gets '>' instead of '/>' and no closing tag.
            if (!this.getName().equals("stream:stream")) {
                sb.append("/>");
            }
            else {
                sb.append(">");
            }
        }
        else {
            sb.append('>');
        }
        // Text is written as stored, before all children.
        if (this.text != null) {
            sb.append((Object)this.text);
        }
        if (this.children != null) {
            final Enumeration<XmlElement> elements = this.children.elements();
            while (elements.hasMoreElements()) {
                sb.append(elements.nextElement().toString());
            }
        }
        if (closingTag) {
            sb.append("</");
            sb.append(this.getName());
            sb.append('>');
        }
        return sb.toString();
    }
    
    /**
     * Returns the first child with that name, or null when none matches.
     */
    public XmlElement getChild(final String name) {
        if (this.children == null || this.children.size() == 0) {
            return null;
        }
        for (int i = 0; i < this.children.size(); ++i) {
            final XmlElement xmlElement = (XmlElement)this.children.elementAt(i);
            if (xmlElement.getName().equals(name)) {
                return xmlElement;
            }
        }
        return null;
    }
    
    public Vector getChildrenNamed(final String name) {
        Vector v = null;
        // Returns null, not an empty Vector, when there are no children or none match, so callers
        // must check for null.
        if (this.children == null || this.children.size() == 0) {
            return null;
        }
        for (int i = 0; i < this.children.size(); ++i) {
            final XmlElement xmlElement = (XmlElement)this.children.elementAt(i);
            if (xmlElement.getName().equals(name)) {
                if (v == null) {
                    v = new Vector();
                }
                v.addElement(xmlElement);
            }
        }
        return v;
    }
}
