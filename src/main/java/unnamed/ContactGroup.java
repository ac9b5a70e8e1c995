/*
 * Keeps a roster group's members twice: allItems holds every RosterItem in insertion order, and
 * visibleItems holds a sorted view. That view can be limited to available members (type 2). Each
 * add runs a binary-search insertion into the view. setSorting rebuilds the view from allItems
 * under a lock on allItems whenever the filter or sort mode changes. Feature and reachability
 * queries scan one list or the other. compareGroups puts the unfiled group first and collapsed
 * groups before expanded ones. Most later methods forward to these, plus feature flags cached by
 * refreshState.
 */
package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

import java.util.Vector;

public class ContactGroup extends GroupBase
{
    /**
     * Shared by all groups and appended to each generated name. Being a byte, it wraps from 127 to
     * -128.
     */
    private static byte nextId;
    private Vector allItems;
    public boolean expanded;
    private boolean sortByName;
    private boolean onlineOnly;
    /**
     * Sorted subset of allItems; with onlineOnly set, it holds only type 2 items.
     */
    private Vector visibleItems;
    public int count;
    /**
     * Hides GroupBase's name and holds a generated id; methods that compare titles read super.name
     * instead.
     */
    public String name;
    public String roomJid;
    
    public int getItemCount() {
        if (this.allItems != null) {
            return this.allItems.size();
        }
        return 0;
    }
    
    public boolean isExpanded() {
        return this.expanded;
    }
    
    public Vector getSortedItems() {
        return this.visibleItems;
    }
    
    public Vector getItems() {
        return this.allItems;
    }
    
    public void setName(final String name) {
        this.name = name;
    }
    
    public void removeItem(final Object item) {
        // Vector.removeElement ignores an item that is not present, so removing from both lists is
        // harmless when the view filtered it out.
        this.allItems.removeElement(item);
        this.visibleItems.removeElement(item);
    }
    
    public void addItem(final Object item) {
        this.allItems.addElement(item);
        // The item must be a RosterItem, because the sorted insert casts it.
        this.insertSorted((RosterItem)item);
    }
    
    /**
     * Re-sorts one member after its state changed. With onlineOnly set, a member that went offline
     * is left out of the view. Items not in allItems are ignored.
     */
    public void refreshItem(final RosterItem rosterItem) {
        if (this.allItems.indexOf(rosterItem) != -1) {
            this.visibleItems.removeElement(rosterItem);
            this.insertSorted(rosterItem);
        }
    }
    
    public boolean isUnfiledGroup() {
        return super.name != null && super.name.equals(SystemInfo.getString((short)328));
    }
    
    public boolean hasGroupChatMembers() {
        return this.getItemCount() > 0 && TextUtil.filterItems(this.allItems, true, new String[] { SessionManager.groupChatFeature }, true).size() > 0;
    }
    
    public boolean hasVoiceMembers() {
        return this.getItemCount() > 0 && TextUtil.filterItems(this.allItems, true, new String[] { SessionManager.voiceRelayFeature, SessionManager.voiceFeature }, true).size() > 0;
    }
    
    /**
     * Negative puts this group first. The unfiled group comes before all others, collapsed groups
     * come before expanded ones, and then network display names compare case-insensitively. When
     * both groups are unfiled, -1 is returned.
     */
    public int compareGroups(final ContactGroup contactGroup) {
        if (this.isUnfiledGroup()) {
            return -1;
        }
        if (contactGroup.isUnfiledGroup()) {
            return 1;
        }
        if (!this.expanded && contactGroup.expanded) {
            return -1;
        }
        if (this.expanded && !contactGroup.expanded) {
            return 1;
        }
        return MediaHelper.getNetworkDisplayName(super.name).toLowerCase().compareTo(MediaHelper.getNetworkDisplayName(((GroupBase)contactGroup).name).toLowerCase());
    }
    
    public RosterItem[] getReachableItems() {
        // Scans the sorted view, so with onlineOnly set, offline members are never returned even
        // if reachable.
        final int size = this.visibleItems.size();
        final Vector reachable = new Vector();
        for (int i = 0; i < size; ++i) {
            final RosterItem rosterItem = (RosterItem)this.visibleItems.elementAt(i);
            if (rosterItem.isReachable()) {
                reachable.addElement(rosterItem);
            }
        }
        final RosterItem[] array = new RosterItem[reachable.size()];
        reachable.copyInto(array);
        return array;
    }
    
    public boolean hasReachableItems() {
        for (int size = this.visibleItems.size(), i = 0; i < size; ++i) {
            if (((RosterItem)this.visibleItems.elementAt(i)).isReachable()) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasQuabedorMembers() {
        if (this.getItemCount() > 0) {
            for (int i = 0; i < this.getItemCount(); ++i) {
                if (((RosterItem)this.allItems.elementAt(i)).isQuabedorNetwork()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Counts over allItems, not the view, so the result does not depend on onlineOnly.
     */
    public int countOnlineItems() {
        int count = 0;
        if (this.allItems != null) {
            for (int size = this.allItems.size(), i = 0; i < size; ++i) {
                if (((RosterItem)this.allItems.elementAt(i)).type == 2) {
                    ++count;
                }
            }
            return count;
        }
        return 0;
    }
    
    public void setSorting(final boolean onlineOnly, final boolean sortByName) {
        this.onlineOnly = onlineOnly;
        this.sortByName = sortByName;
        // The view is rebuilt only when allItems is non-empty; insertSorted takes the same lock
        // again, which Java monitors allow.
        synchronized (this.allItems) {
            if (this.allItems.size() > 0) {
                this.visibleItems.removeAllElements();
                for (int size = this.allItems.size(), i = 0; i < size; ++i) {
                    this.insertSorted((RosterItem)this.allItems.elementAt(i));
                }
            }
        }
    }
    
    // Binary-search insertion keeping visibleItems ordered by type, then network or display name.
    private void insertSorted(final RosterItem rosterItem) {
        synchronized (this.allItems) {
            // Items filtered out stay in allItems, so a later setSorting without onlineOnly brings
            // them back.
            if (!this.onlineOnly || rosterItem.type == 2) {
                if (this.visibleItems.size() != 0) {
                    int low = 0;
                    int high = this.visibleItems.size() - 1;
                    while (low <= high) {
                        final int mid = (low + high) / 2;
                        final RosterItem other = (RosterItem)this.visibleItems.elementAt(mid);
                        int compareTo;
                        // Type 2 comes before other types. Within one type, when sortByName is set
                        // and protocols differ, "quabedor" comes first and other protocols are
                        // compared alphabetically. Otherwise display names are compared
                        // case-insensitively, and so are items of two different non-2 types.
                        if (rosterItem.type == other.type) {
                            if (this.sortByName && rosterItem.protocol.compareTo(other.protocol) != 0) {
                                if (rosterItem.protocol.compareTo("quabedor") != 0) {
                                    if (other.protocol.compareTo("quabedor") != 0) {
                                        compareTo = rosterItem.protocol.toLowerCase().compareTo(other.protocol.toLowerCase());
                                    }
                                    else {
                                        compareTo = 1;
                                    }
                                }
                                else {
                                    compareTo = -1;
                                }
                            }
                            else {
                                compareTo = rosterItem.getDisplayName().toLowerCase().compareTo(other.getDisplayName().toLowerCase());
                            }
                        }
                        else if (rosterItem.type == 2) {
                            compareTo = -1;
                        }
                        else if (other.type == 2) {
                            compareTo = 1;
                        }
                        else {
                            compareTo = rosterItem.getDisplayName().toLowerCase().compareTo(other.getDisplayName().toLowerCase());
                        }
                        // Ties move left, so a new item goes before equal ones; for example,
                        // inserting "b" into [a, b, c] of one type ends with low 1.
                        if (compareTo <= 0) {
                            high = mid - 1;
                        }
                        else {
                            low = mid + 1;
                        }
                    }
                    // low ends at the first position whose item is not smaller, anywhere from 0 to
                    // size.
                    this.visibleItems.insertElementAt(rosterItem, low);
                }
                else {
                    this.visibleItems.addElement(rosterItem);
                }
            }
        }
    }
    
    public ContactGroup(final String title) {
        // Starts with empty lists, and with onlineOnly and sortByName false until setSorting.
        super(title);
        this.name = SystemInfo.getController().commandKey.toLowerCase() + ContactGroup.nextId++;
        this.allItems = new Vector();
        this.visibleItems = new Vector();
        this.expanded = false;
    }
    
    public ContactGroup(final String title, final boolean expanded) {
        super(title);
        this.name = SystemInfo.getController().commandKey.toLowerCase() + ContactGroup.nextId++;
        this.allItems = new Vector();
        this.visibleItems = new Vector();
        this.expanded = expanded;
    }
    
    static {
        ContactGroup.nextId = 1;
    }

    /** Row index of the group header in the roster list (set by the list). */
    public int index;
    /** The group chosen as the roster filter. */
    public boolean active;
    private boolean groupChatAvailable;
    private boolean voiceAvailable;

    public Vector getMembers() {
        return this.getItems();
    }

    public Vector getEntries() {
        return this.getItems();
    }

    public Vector getContacts() {
        return this.getItems();
    }

    public void add(final Object item) {
        this.addItem(item);
    }

    public void addMember(final Object item) {
        this.addItem(item);
    }

    public void remove(final Object item) {
        this.removeItem(item);
    }

    public void removeMember(final Object item) {
        this.removeItem(item);
    }

    public int getContactCount() {
        return this.getItemCount();
    }

    /** Members that are available (type 2). */
    public int getOnlineCount() {
        return this.countOnlineItems();
    }

    public RosterItem[] getMemberArray() {
        // Sized from getItemCount, so the array is empty when allItems is null.
        final RosterItem[] array = new RosterItem[this.getItemCount()];
        if (this.allItems != null) {
            this.allItems.copyInto(array);
        }
        return array;
    }

    public RosterItem[] getReachableMembers() {
        return this.getReachableItems();
    }

    public boolean hasReachableMembers() {
        return this.hasReachableItems();
    }

    public boolean hasSendableMembers() {
        return this.hasReachableItems();
    }

    public void applySettings(final boolean onlineOnly, final boolean sortByName) {
        this.setSorting(onlineOnly, sortByName);
    }

    public int compareTo(final ContactGroup contactGroup) {
        return this.compareGroups(contactGroup);
    }

    /** The group of all contacts. */
    public boolean isAllGroup() {
        return this.isUnfiledGroup();
    }

    /** A gateway network's group: its title is the protocol of its (non-Quabedor) members. */
    public boolean isNetworkGroup() {
        if (super.name == null || super.name.equals("quabedor")) {
            return false;
        }
        for (int i = 0; i < this.getItemCount(); ++i) {
            if (super.name.equals(((RosterItem)this.allItems.elementAt(i)).protocol)) {
                return true;
            }
        }
        return false;
    }

    /** Recomputes which group actions the members' client features allow. */
    public void refreshState() {
        // Both flags stay false until the first call; canSendFile and canCall recompute on every
        // call instead.
        this.groupChatAvailable = this.hasGroupChatMembers();
        this.voiceAvailable = this.hasVoiceMembers();
    }

    /** Group chat possible (a member's client has the group chat feature), as of refreshState. */
    public boolean isGroupChatAvailable() {
        return this.groupChatAvailable;
    }

    /** A member's client has the voice feature, as of refreshState. */
    public boolean isVoiceAvailable() {
        return this.voiceAvailable;
    }

    public boolean canSendFile() {
        return this.hasGroupChatMembers();
    }

    public boolean canCall() {
        return this.hasVoiceMembers();
    }
}
