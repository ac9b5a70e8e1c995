package unnamed;

import java.util.Hashtable;

/**
 * In Bookmark, startTag picks which field the next text value fills.
 */
public interface XmlHandler
{
    void startTag(final String name, final Hashtable attributes);
    
    /**
     * Text between tags; a handler places it by the tag last started.
     */
    void text(final String text);
    
    void endTag(final String name);
    
    void endDocument();
}
