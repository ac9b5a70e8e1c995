package unnamed;

import java.util.Vector;

/**
 * Connection event listener. onConnectionsLoaded delivers Bookmark entries, and onErrorWithRetry
 * adds a flag to the exception.
 */
public interface ActionListener
{
    void onConnecting();
    
    void onDataReceived(final byte[] p0, final long p1);
    
    void onNodeReceived(final int p0, final AccountInfo p1);
    
    void onListReceived(final int p0, final Vector p1);
    
    void onErrorWithRetry(final Exception p0, final boolean p1);
    
    void onConnectionsLoaded(final Bookmark[] p0);
    
    void onBytesSent(final byte[] p0);
    
    void onDisconnected();
    
    void onError(final Exception p0);
}
