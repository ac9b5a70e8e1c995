package unnamed;

import java.util.Vector;

/**
 * Listener of PhoneWorker's results. onConnectionsLoaded delivers Bookmark entries, and onErrorWithRetry
 * adds a flag to the exception.
 */
public interface PhoneWorkerListener
{
    void onConnecting();
    
    void onDataReceived(final byte[] data, final long length);
    
    /**
     * listType is LIST_FOLDER when PhoneWorker opens a file.
     */
    void onNodeReceived(final int listType, final AccountInfo item);
    
    /**
     * listType is LIST_ROOTS or LIST_FOLDER; items holds AccountInfo entries.
     */
    void onListReceived(final int listType, final Vector items);
    
    void onErrorWithRetry(final Exception e, final boolean retry);
    
    void onConnectionsLoaded(final Bookmark[] contacts);
    
    void onBytesSent(final byte[] image);
    
    void onDisconnected();
    
    void onError(final Exception e);
}
