package unnamed;

import java.util.Hashtable;

/**
 * In Bookmark, setKey picks which field the next setAttribute value fills.
 */
public interface XmppConnection
{
    void setKey(final String p0, final Hashtable p1);
    
    void setAttribute(final String p0);
    
    void setText(final String p0);
    
    void reset();
}
