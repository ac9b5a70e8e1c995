/*
 * Callback that receives a roster item with its presence and an integer type.
 */
package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

public interface RosterItemListener {
    void onRosterItem(RosterItem rosterItem, Presence presence, int type);
}
