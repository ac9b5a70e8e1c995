/*
 * Listener for connection and status changes, roster item updates, and sync start and finish.
 */
package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

public interface ConnectionCallback {

    void onConnectionChanged(boolean connected);

    void onStatusChanged(int status);

    void onRosterUpdated(RosterItem[] items);
    
    void onSyncFinished();
    
    void onSyncStarted();
}
