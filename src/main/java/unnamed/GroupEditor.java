/*
 * Shows a screen that works in two modes, kept in mode: mode 2 lists the contact groups, sorted,
 * each with online and total counts and a per-group menu, and mode 1 shows a checklist of all
 * roster items for editing one group's members. A menu choice in onDialogClosed stores a code in
 * spareValue before opening a text input, confirmation or recipient picker. onTextEntered,
 * onScrollChanged and onResult then branch on that code, and the first two reset it to -1.
 * Creating, editing, renaming and deleting groups each rewrite the affected RosterItem.groups
 * arrays and send them to the roster service in one updateGroups call with parallel jid, nick and
 * group arrays.
 */
package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class GroupEditor extends BaseScreen implements PhoneWorkerListener, TextInputListener, DialogListener, CommandListener, RosterItemListener {
    /**
     * 1 means the member checklist and 2 means the group list. It is set by the constructors or
     * setMode, and populateItems, the soft keys, onFireKey and the geometry overrides all branch
     * on it.
     */
    private int mode;
    /**
     * The group being edited or acted on. onDialogClosed replaces it with the highlighted entry of
     * itemList before it handles any menu id.
     */
    private ContactGroup currentGroup;
    /**
     * Created in populateItems for mode 1 only. Its row i shows rosterItems element i, so its
     * checked flags index straight into rosterItems.
     */
    private ChoiceList selectionList;
    /**
     * The roster snapshot taken when the checklist was built. onLeftSoftKey maps checked positions
     * back through it, so it must stay unchanged while the checklist is open.
     */
    private Vector rosterItems;
    /**
     * False when AppController reports no accounts. It then disables the new-group and chat menu
     * entries and hides the left-hand menu in mode 2.
     */
    private boolean hasItems = true;
    /**
     * Holds groups in the same order as the rows added by buildGroupList, so selectedIndex picks
     * the group for a row.
     */
    private Vector itemList;

    /**
     * The callbacks from here down to onHide do nothing; the PhoneWorkerListener adapters at the
     * end forward into several of them.
     */
    public void onItems(Bookmark[] bookmarks) {
    }

    public void paintContent(Graphics g) {
    }

    /**
     * These icons are static, so every instance shares them. init loads them only in mode 2, and
     * buildGroupList reads them for rows that are not network groups.
     */
    private static Image allGroupImage;
    private static Image groupChatImage;

    public void onError(Exception e) {
    }

    public void onData(byte[] data, long length) {
    }

    public void onErrorFlag(Exception e, boolean retry) {
    }

    public void onEvent(int type, AccountInfo accountInfo) {
    }

    public void onIndexChanged(int type) {
    }

    public void onBytes(byte[] data) {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * Commits the checklist in mode 1 and does nothing in other modes. Existing members that were
     * unchecked lose this group's name, newly checked items gain it, and all changed items go to
     * the server in one batch.
     */
    public void onLeftSoftKey() {
        boolean closeEditor = true;
        switch (mode) {
            case 1:
                if (selectionList.countChecked() > 0) {
                    // spareValue is 12 only when the manage menu's edit-members entry opened this
                    // editor, so message 863 goes to edits of an existing group and 862 to the
                    // other cases, such as a just-created group.
                    if (spareValue != 12) {
                        manager.showMessage(3, null, AppController.getString((short) 862), this);
                    } else {
                        manager.showMessage(3, null, AppController.getString((short) 863), this);
                    }

                    // These are the members before the edit. Members not in newMembers are removed in the
                    // loop below, and checked items that were not already members are added after
                    // it.
                    Vector oldMembers = currentGroup.getMembers();
                    // Position i in the checked array is the same position in rosterItems, because
                    // populateItems built the display names in rosterItems order.
                    Vector newMembers = new Vector(selectionList.countChecked());
                    boolean[] checked = selectionList.getChecked();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            newMembers.addElement(rosterItems.elementAt(i));
                        }
                    }

                    String[][] newStructuredGroups = null;
                    Vector changedRosterItems = new Vector(oldMembers.size());
                    int index = 0;
                    while (index < oldMembers.size()) {
                        RosterItem ri = (RosterItem) oldMembers.elementAt(index);
                        // Only members that are no longer checked are handled here. Kept members
                        // just advance index.
                        if (newMembers.indexOf(ri) == -1) {
                            boolean onlyOneGroup = true;
                            if (ri.groups.length >= 2) {
                                onlyOneGroup = false;
                            }
                            String[] nGroups = null;
                            // Removes this group's name from the member's group list. For example,
                            // groups {Work, Family} while editing Work becomes {Family}, which is
                            // one slot shorter.
                            if (!onlyOneGroup) {
                                int k = 0;
                                nGroups = new String[ri.groups.length - 1];
                                for (int l = 0; l < ri.groups.length; l++) {
                                    if (!ri.groups[l].equals(((GroupBase) currentGroup).name)) {
                                        nGroups[k] = ri.groups[l];
                                        k++;
                                    }

                                }
                                ri.groups = nGroups;
                            } else {
                                // A member whose only group was this one ends up with a null
                                // groups array rather than an empty one.
                                ri.groups = null;
                            }

                            currentGroup.removeMember(ri);

                            changedRosterItems.addElement(ri);
                            // the removed member's slot now holds the next one
                            continue;
                        }
                        index++;
                    }

                    for (int i = 0; i < newMembers.size(); i++) {
                        RosterItem rosterItem = (RosterItem) newMembers.elementAt(i);
                        // Only items that were not members before are added, so checking an
                        // existing member again does not add a duplicate name.
                        if (oldMembers.indexOf(rosterItem) == -1) {
                            String[] nGroups = null;
                            if (rosterItem.groups != null) {
                                // Appends this group's name after the existing ones. For example,
                                // {Family} becomes {Family, Work}, and a null array becomes
                                // {Work}.
                                nGroups = new String[rosterItem.groups.length + 1];
                                System.arraycopy(rosterItem.groups, 0, nGroups, 0, rosterItem.groups.length);
                            } else {
                                nGroups = new String[1];
                            }
                            nGroups[nGroups.length - 1] = ((GroupBase) currentGroup).name;
                            rosterItem.groups = nGroups;
                            currentGroup.addMember(rosterItem);
                            changedRosterItems.addElement(rosterItem);
                        }
                    }

                    // The three arrays are parallel, so entry i of each describes
                    // changedRosterItems element i. When no membership changed, no server call is
                    // made.
                    int c = changedRosterItems.size();
                    if (c > 0) {
                        String[] jids = new String[c];
                        String[] nicks = new String[c];
                        newStructuredGroups = new String[c][];
                        for (int i = 0; i < c; i++) {
                            RosterItem ri = (RosterItem) changedRosterItems.elementAt(i);
                            jids[i] = ri.jid;
                            nicks[i] = ri.getNickname();
                            newStructuredGroups[i] = ri.groups;
                        }
                        AppController.getRosterService().updateGroups(jids, nicks, newStructuredGroups);
                        newStructuredGroups = null;
                    }
                } else {
                    // With nothing checked, the editor stays open, and spareValue becomes 2, the
                    // same code onTextEntered uses for a new group name.
                    closeEditor = false;
                    spareValue = 2;
                    manager.showMessage(3, null, AppController.getString((short) 266), this);
                }
                if (closeEditor) {
                    // Switches back to the group list before reset(), so the screen is rebuilt in
                    // mode 2.
                    mode = 2;
                    reset();
                }
                break;
        }
    }

    /**
     * In mode 1 this cancels without saving, but a group that still has no contacts, such as a
     * just-created one, is removed from the global group list. In mode 2 it leaves for the main
     * screen.
     */
    public void onRightSoftKey() {
        switch (mode) {
            case 1:
                if (currentGroup.getContactCount() == 0) {
                    AppController.getGroups().removeElement(currentGroup);
                }
                mode = 2;
                reset();
                break;
            case 2:
                manager.showMainScreen();
                break;
        }
    }

    /**
     * PhoneWorker reaches this through onListReceived. spareValue 9 is set by the send menu before
     * the worker is shown, and the selected items are passed to startSend together with all
     * current group members. Result type 3 sets the boolean flag.
     */
    public void onResult(int type, Vector selectedItems) {
        manager.closeDialog();
        switch (spareValue) {
            case 9:
                manager.startSend(0, selectedItems, type == 3, currentGroup.getMemberArray(), 1);
                break;
        }
    }

    /**
     * Acts on spareValue 14, the delete confirmation. It removes the group's name from every
     * member in the same way the checklist removal does, sends the batch, drops the group from the
     * list and selects the selected group again. Every path resets spareValue to -1.
     */
    public void onScrollChanged(int type) {
        manager.closeDialog();
        switch (spareValue) {
            case 14:
                Vector members = currentGroup.getMembers();

                String[] jids = new String[members.size()];
                String[] nicks = new String[members.size()];
                // Entry j is filled either with a new shorter array or left null. A member that
                // was only in this group therefore sends null groups.
                String[][] newStructuredGroups = new String[members.size()][];

                for (int j = 0; j < members.size(); j++) {
                    RosterItem ri = (RosterItem) members.elementAt(j);
                    jids[j] = ri.jid;
                    nicks[j] = ri.getNickname();

                    boolean onlyOneGroup = true;
                    if (ri.groups.length >= 2) {
                        onlyOneGroup = false;
                    }
                    if (!onlyOneGroup) {
                        int count = ri.groups.length - 1;
                        newStructuredGroups[j] = new String[count];
                        int pos = 0;
                        for (int z = 0; z < ri.groups.length; z++) {
                            if (!ri.groups[z].equals(((GroupBase) currentGroup).name)) {
                                newStructuredGroups[j][pos] = ri.groups[z];
                                pos++;
                            }
                        }
                        ri.groups = newStructuredGroups[j];
                    } else {
                        ri.groups = null;
                    }
                }

                manager.showMessage(3, null, AppController.getString((short) 859), this);

                AppController.getRosterService().updateGroups(jids, nicks, newStructuredGroups);
                AppController.getGroups().removeElement(currentGroup);
                AppController.selectGroup(AppController.getSelectedGroup());
                newStructuredGroups = null;

                reset();
                break;
            default:
                reset();
                break;
        }
        spareValue = -1;
    }

    /**
     * spareValue 2 creates a group and 13 renames currentGroup. The trimmed input is used, and
     * input that is empty after trimming shows message 857 for either code instead.
     */
    public void onTextEntered(String input) {
        if (input != null) {
            if (input.trim().compareTo("") != 0) {
                input = input.trim();
                String newGroupName = "";
                switch (spareValue) {
                    case 2:
                        // The name returned by string 328 is rejected in any letter case.
                        // onFireKey also treats the group with that name as one that cannot be
                        // managed. A name that findGroup already finds is rejected with message
                        // 332.
                        if (!input.toLowerCase().equals(AppController.getString((short) 328).toLowerCase())) {
                            if (AppController.findGroup(input) == null) {
                                newGroupName = input;
                                ContactGroup group = new ContactGroup(newGroupName);
                                group.applySettings(AppController.getGroupTemplate().hideOffline,
                                        AppController.getGroupTemplate().sortByNetwork);
                                // The new group is inserted before the current last element of the
                                // list, so that element stays last.
                                AppController.getGroups().insertElementAt(group, AppController.getGroups().size() - 1);
                                // Opens the editor in mode 1 on the new group so members can be
                                // picked. Cancelling there with no members deletes the group again
                                // through onRightSoftKey.
                                manager.openGroupEditor(1, group);
                            } else {
                                manager.showMessage(3, null, AppController.getString((short) 332), this);
                            }

                        } else {
                            manager.showMessage(3, null, AppController.getString((short) 333), this);
                        }
                        break;
                    case 13:
                        // The old name is saved before the group is renamed, because it is needed
                        // to find the matching entry in each member's groups array.
                        String oldName = ((GroupBase) currentGroup).name;
                        newGroupName = input;
                        ((GroupBase) currentGroup).name = newGroupName;
                        Vector rosterItems = currentGroup.getMembers();
                        String[] jids = new String[rosterItems.size()];
                        String[] nicks = new String[rosterItems.size()];
                        String[][] newStructuredGroups = new String[rosterItems.size()][];
                        for (int i = 0; i < rosterItems.size(); i++) {
                            RosterItem ri = (RosterItem) rosterItems.elementAt(i);
                            jids[i] = ri.jid;
                            nicks[i] = ri.getNickname();

                            // Only the first entry equal to the old name is replaced, in place, so
                            // the member's own array is changed before it is sent.
                            for (int j = 0; j < ri.groups.length; j++) {
                                if (ri.groups[j].equals(oldName)) {
                                    ri.groups[j] = newGroupName;
                                    break;
                                }
                            }

                            newStructuredGroups[i] = ri.groups;
                        }
                        AppController.getRosterService().updateGroups(jids, nicks, newStructuredGroups);
                        manager.showMessage(3, null, AppController.getString((short) 860), this);
                        newStructuredGroups = null;

                        reset();
                        break;
                }
            } else {
                switch (spareValue) {
                    case 2:
                    case 13:
                        manager.showMessage(3, null, AppController.getString((short) 857), this);
                        break;
                }
            }
        }
        // This always runs, even when input is null, so the text-input screen is always left.
        spareValue = -1;
        // Reached on every path, after spareValue has been cleared.
        manager.returnToScreen();
    }

    /**
     * Builds the screen content for the current mode, then sets the soft-key hints and the command
     * bar. initCommands runs last, so the bar always matches the mode.
     */
    public void populateItems() {
        thumbHeight = -1;
        switch (mode) {
            case 1:
                setMessage(TextUtil.wrapText(boldFont, screenWidth,
                        AppController.formatString((short) 756, ((GroupBase) currentGroup).name)));
                selectionList = new ChoiceList(screenWidth, listHeight,
                        4, this, 1, mainFont);
                addItem(selectionList);
                String header = AppController.getString((short) 330);
                selectionList.setHeader(header, mainFont);
                rosterItems = AppController.getRosterItems(false);
                String[] displayNames = new String[rosterItems.size()];
                for (int i = 0; i < displayNames.length; i++) {
                    RosterItem ri = (RosterItem) rosterItems.elementAt(i);
                    displayNames[i] = ri.getDisplayName();
                    // Items whose protocol is not "quabedor" get their protocol name in
                    // parentheses, so names on other networks can be told apart, for example "Ann
                    // (X)".
                    if (!ri.protocol.equals("quabedor")) {
                        displayNames[i] = ri.getDisplayName() + " (" + ri.protocolName + ")";
                    }
                }

                selectionList.setItems(displayNames);
                // Pre-checks the current members. A member missing from the roster snapshot gets
                // no row and is skipped.
                Vector members = currentGroup.getMembers();
                for (int i = 0; i < members.size(); i++) {
                    RosterItem ri = (RosterItem) members.elementAt(i);
                    int index = rosterItems.indexOf(ri);
                    if (index != -1) {
                        selectionList.setChecked(index, true);
                    }
                }
                break;
            case 2:
                buildGroupList();
                break;
        }
        switch (mode) {
            case 1:
                setLeftHint(AppController.getString((short) 60));
                setRightHint(AppController.getString((short) 14));
                break;
            case 2:
                // The menu holds new group (id 2), a separator and id 3. Without accounts, no menu
                // or left hint is set, and only the right hint remains.
                if (hasItems) {
                    int i = 0;
                    MenuItem[] items = new MenuItem[3];
                    items[i++] = new MenuItem(2,
                            AppController.getString((short) 420), null, hasItems, false);
                    items[i++] = new MenuItem(false);
                    items[i++] = new MenuItem(3,
                            AppController.getString((short) 22), null, hasItems, true);
                    setDialogs(items);
                    setLeftHint(AppController.getString((short) 55));
                }
                setRightHint(AppController.getString((short) 6));
                break;
        }

        initCommands();
    }

    /**
     * Adds one row per group to show and records the same groups in itemList. Empty groups are
     * then removed from the global list, except the all-contacts group.
     */
    private void buildGroupList() {
        setMessage(TextUtil.wrapText(boldFont, screenWidth,
                AppController.getString((short) 252)));
        Vector groups = AppController.getGroups();
        Vector emptyGroups = new Vector(groups.size());

        itemList = new Vector(groups.size());

        if (groups.size() > 0) {
            Vector sortedGroups = new Vector(groups.size());

            // binary insertion keeps the groups sorted
            for (int i = 0, count = groups.size(); i < count; i++) {
                GroupBase contactGroup = (GroupBase) groups.elementAt(i);
                // Entries that are not ContactGroup are left out of the sorted list, so they never
                // get a row and are never removed as empty.
                if (contactGroup instanceof ContactGroup) {
                    ContactGroup cg = (ContactGroup) contactGroup;
                    // Binary search for the first slot whose group is not smaller. For example,
                    // with sorted [A, C] and inserting B: mid 0 gives B > A so lo becomes 1, then
                    // mid 1 gives B not greater than C so hi becomes 0, and B goes in at 1, giving
                    // [A, B, C]. A group equal to an existing one goes before it.
                    if (sortedGroups.size() != 0) {
                        int lo = 0;
                        int hi = sortedGroups.size() - 1;
                        while (lo <= hi) {
                            int mid = (lo + hi) / 2;
                            if (cg.compareTo((ContactGroup) sortedGroups.elementAt(mid)) > 0) {
                                lo = mid + 1;
                            } else {
                                hi = mid - 1;
                            }
                        }
                        sortedGroups.insertElementAt(cg, lo);
                    } else {
                        sortedGroups.addElement(cg);
                    }
                }
            }

            for (int i = 0; i < sortedGroups.size(); i++) {
                ContactGroup group = (ContactGroup) sortedGroups.elementAt(i);
                int contactCount = group.getContactCount();
                // The all-contacts group is listed even when it has no contacts. Any other empty
                // group is collected in emptyGroups instead.
                if (group.isAllGroup() || contactCount != 0) {
                    StringBuffer sb = new StringBuffer(100);
                    Image icon;

                    if (!group.isNetworkGroup()) {
                        if (!group.isAllGroup()) {
                            icon = groupChatImage;
                        } else {
                            icon = allGroupImage;
                        }
                        sb.append(((GroupBase) group).name);
                    } else {
                        // Network groups use a network-specific icon and display name in place of
                        // the stored name.
                        icon = MediaHelper.getNetworkIcon(((GroupBase) group).name);
                        sb.append(MediaHelper.getNetworkDisplayName(((GroupBase) group).name));
                    }
                    // The label ends in online/total, for example "Work (2/5)".
                    sb.append(" (");
                    sb.append(group.getOnlineCount());
                    sb.append("/");
                    sb.append(contactCount);
                    sb.append(")");

                    addItem(new CheckItem(0, 20, 1, 0,
                            2, 2, this, mainFont,
                            icon, null, null, sb.toString()));

                    itemList.addElement(group);
                } else {
                    emptyGroups.addElement(group);
                }
            }
        }
        hasItems = true;
        if (AppController.getAccountList().length <= 0) {
            hasItems = false;
        }

        // empty groups are dropped from the group list
        if (emptyGroups.size() != 0) {
            for (int i = 0; i < emptyGroups.size(); i++) {
                AppController.getGroups().removeElement(emptyGroups.elementAt(i));
            }
        }
    }

    /**
     * In mode 2, opens the menu for the highlighted group after selecting that group in the roster
     * view. Entry 4, chat actions, is enabled only for a group that is not a network group and has
     * someone online. Entry 5, manage, is enabled only when the group is also not the
     * reserved-name group.
     */
    public void onFireKey() {
        switch (mode) {
            case 2:
                GroupBase g = (GroupBase) itemList.elementAt(selectedIndex);
                if (g instanceof ContactGroup) {
                    final MenuItem[] items = new MenuItem[4];
                    int i = 0;
                    ContactGroup cg = (ContactGroup) g;
                    manager.getRosterView().select(g);
                    manager.getRosterView().applySelection();

                    boolean manageable = true;
                    manageable = !g.name.equals(AppController.getString((short) 328));

                    items[i++] = new MenuItem(1,
                            AppController.formatString((short) 447, g.name), null, true, false);

                    items[i++] = new MenuItem(false);

                    boolean visible = false;
                    if (!cg.isNetworkGroup() && cg.getOnlineCount() > 0) {
                        visible = true;
                    }
                    items[i++] = new MenuItem(4,
                            AppController.getString((short) 830), null, visible, true);
                    visible = false;
                    if (manageable && !cg.isNetworkGroup()) {
                        visible = true;
                    }
                    items[i++] = new MenuItem(5,
                            AppController.getString((short) 461), null, visible, true);

                    pushDialog(MenuItem.buildDialog(items, this, this, g.name));
                }
                break;
        }
    }

    /**
     * Dispatches every menu id from the menus built here and in onFireKey. Ids 12, 13, 14 and 9
     * store their id in spareValue so that the callback opened next knows which action to finish.
     */
    public void onDialogClosed(MenuItem m) {
        if (itemList.elementAt(selectedIndex) instanceof ContactGroup) {
            ContactGroup g = (ContactGroup) itemList.elementAt(selectedIndex);
            currentGroup = g;
        }

        switch (m.id) {
            case 1:
                currentGroup.active = true;
                AppController.selectGroup(currentGroup);
                manager.showMainScreen();
                AppController2.updateRoster();
                break;
            case 2:
                spareValue = 2;
                // Asks for a new group name of up to 25 characters; onTextEntered finishes the
                // work under code 2.
                manager.showTextInput(null, this, AppController.getString((short) 757), null,
                        25, TextField.NON_PREDICTIVE, false, null, null, false);
                break;
            case 3:
                // Unlike the other ids, this one works on the roster's selected group rather than
                // currentGroup, and it does nothing when no group is selected.
                ContactGroup group = AppController.getSelectedGroup();
                if (group != null) {
                    manager.getRosterView().select(group);
                    manager.getRosterView().applySelection();
                    group.refreshState();
                    boolean groupChatAvailable = group.isGroupChatAvailable();
                    boolean voiceAvailable = group.isVoiceAvailable();
                    ChatActionsScreen chatScreen = manager.getChatScreen();
                    String openChatStr = AppController.getString((short) 489);
                    if (chatScreen != null) {
                        // The chat entry is labeled with string 435 instead of 489 when the chat
                        // screen already has an item with this group's name.
                        boolean containsContact = chatScreen.findItemByName(((GroupBase) group).name) == null ? false : true;
                        if (containsContact) {
                            openChatStr = AppController.getString((short) 435);
                        }
                    }
                    MenuItem[] items = new MenuItem[2];
                    int j = 0;
                    items[j++] = new MenuItem(7, openChatStr, null,
                            hasItems && groupChatAvailable, false);
                    items[j++] = new MenuItem(8, AppController.getString((short) 478), null,
                            hasItems && voiceAvailable, false);
                    showMenu(items, m, null);
                }
                break;
            case 4:
                currentGroup.refreshState();
                boolean groupChatAvailable = currentGroup.isGroupChatAvailable();
                boolean voiceAvailable = currentGroup.isVoiceAvailable();

                // optionalCount counts the optional entries. It starts at 1 for item 9, which is
                // always added. Example: both extra send options enabled gives 3, so the array
                // holds 5 items.
                boolean sendPicture = false;
                int optionalCount = 0;
                optionalCount++;

                if (manager.sendOptionEnabled) {
                    sendPicture = true;
                    optionalCount++;
                }

                boolean sendVoice = false;
                if (manager.isExtraSendEnabled()) {
                    sendVoice = true;
                    optionalCount++;
                }

                boolean sendable = currentGroup.hasSendableMembers();
                ChatActionsScreen chatScreen = manager.getChatScreen();
                String openChatStr = AppController.getString((short) 489);
                if (chatScreen != null) {
                    boolean containsContact = chatScreen.findItemByName(((GroupBase) currentGroup).name) == null ? false : true;
                    if (containsContact) {
                        openChatStr = AppController.getString((short) 435);
                    }
                }

                int c = 0;
                MenuItem[] items = new MenuItem[2 + optionalCount];
                items[c++] = new MenuItem(7, openChatStr, null,
                        groupChatAvailable, false);
                items[c++] = new MenuItem(8, AppController.getString((short) 478), null,
                        voiceAvailable, false);
                if (true) {
                    items[c++] = new MenuItem(9,
                            AppController.getString((short) 753), null,
                            sendable, false);
                }
                if (sendPicture) {
                    items[c++] =
                            new MenuItem(10,
                                    AppController.getString((short) 481), null,
                                    sendable, false);
                }

                if (sendVoice) {
                    items[c++] = new MenuItem(11,
                            AppController.getString((short) 482), null,
                            sendable, false);
                }

                addMenu(items, m, null);
                break;
            case 5:
                // The manage menu: 12 edits members (needs accounts), 13 renames and 14 deletes.
                items = new MenuItem[3];
                int i = 0;
                items[i++] = new MenuItem(12, AppController.getString((short) 36), null,
                        hasItems, false);
                items[i++] = new MenuItem(13, AppController.getString((short) 758), null,
                        true, false);
                items[i++] = new MenuItem(14, AppController.getString((short) 440), null,
                        true, false);
                addMenu(items, m, null);
                break;
            case 12:
                spareValue = 12;
                // Opens a mode 1 editor. spareValue 12 makes onLeftSoftKey there choose message
                // 863.
                manager.openGroupEditor(1, currentGroup);
                break;
            case 13:
                spareValue = 13;
                manager.showTextInput(null, this, AppController.getString((short) 758),
                        ((GroupBase) currentGroup).name, 25, TextField.NON_PREDICTIVE, false, null, null, false);
                break;
            case 14:
                spareValue = 14;
                // Message type 7 asks for confirmation. The deletion itself happens in
                // onScrollChanged under code 14.
                manager.showMessage(7, null, AppController.formatString((short) 329, ((GroupBase) currentGroup).name), this);
                break;
            case 10:
                // Ids 10, 9 and 11 each refuse the all-contacts group and show notices 18, 17 and
                // 19 instead.
                if (!currentGroup.isAllGroup()) {
                    manager.startSend(30, null, false, currentGroup.getMemberArray(), 1);
                } else {
                    manager.showNotice(18, 1);
                }
                break;
            case 9:
                spareValue = 9;
                // Recipients are cleared before the PhoneWorker picker opens; its result comes
                // back through onResult.
                manager.setRecipients((RosterItem[]) null);
                if (!currentGroup.isAllGroup())
                    new PhoneWorker(this).show();
                else {
                    manager.showNotice(17, 1);
                }
                break;
            case 11:
                if (!currentGroup.isAllGroup()) {
                    RosterItem[] rs = currentGroup.getMemberArray();
                    manager.prepareRecipients(rs);
                    // Sends to the group's members only when canSend(false) allows it. For the
                    // all-contacts group, the notice needs canSend(true).
                    if (manager.canSend(false)) {
                        manager.sendToRecipients(rs);
                    }
                } else {
                    if (manager.canSend(true)) {
                        manager.showNotice(19, 1);
                    }
                }
                break;
            case 7:
                manager.getGroupController().startGroupChat(currentGroup);
                break;
            case 8:
                // Switches the roster view to another display mode and rebuilds it right away.
                AccountInfo.setRosterViewMode(2);
                manager.getRosterView().setDisplayMode(1);
                manager.getRosterView().rebuild();
                break;
        }
    }

    /**
     * In mode 1 the scroll position comes from the checklist's own offset, because the list
     * scrolls internally. It falls back to the base class before the list exists.
     */
    protected int getScrollOffset() {
        int scrollOffset = 0;
        switch (mode) {
            case 1:
                if (selectionList == null) {
                    scrollOffset = super.getScrollOffset();
                } else {
                    scrollOffset = selectionList.getListOffset();
                }
                break;
            default:
                scrollOffset = super.getScrollOffset();
                break;
        }
        return scrollOffset;
    }

    /**
     * Uses the same rule as getScrollOffset: in mode 1 the checklist's full height is the content
     * height, once the list exists.
     */
    protected int getContentHeight() {
        int contentHeight = 0;
        switch (mode) {
            case 1:
                if (selectionList != null) {
                    contentHeight = selectionList.getListHeight();
                } else {
                    contentHeight = super.getContentHeight();
                }
                break;
            default:
                contentHeight = super.getContentHeight();
                break;
        }
        return contentHeight;
    }

    /**
     * Runs from init and again at the end of every populateItems, so each rebuild gets a fresh
     * scrollBar, which holds a new AppController(...) instance.
     */
    private void initCommands() {
        switch (mode) {
            case 1:
                // The command bar exists only in mode 1. In other modes it is null, so onBack and
                // onClose need mode 1.
                scrollBar = new AppController(1, mainFont, bottomBarHeight, this);
                scrollBar.setActive(true);
                break;
            default:
                scrollBar = null;
        }
    }

    /**
     * Jumps the checklist to the entry that TextUtil.findIndex matches with the command string. It
     * does nothing without a list, without numbered items or without a match.
     */
    public synchronized void onCommand(String command) {
        if (selectionList != null) {
            String[] items = selectionList.getNumberedItems();
            if (items != null) {
                int index = TextUtil.findIndex(items, command);

                if (index != -1) {
                    selectionList.setSelected(index);
                    selectionList.scrollToSelected();
                    manager.repaintScreen();
                }
            }
        }
    }

    public synchronized void onBack() {
        // onBack and onClose shrink and restore listHeight by the same bar height, so calls must
        // pair up or the height drifts.
        listHeight -= scrollBar.getHeight();
        if (selectionList != null) {
            selectionList.setViewHeight(listHeight);
        }
    }

    /**
     * Scrolling is reset to the top before scrollToSelected, so the selected row is placed
     * relative to the restored height.
     */
    public synchronized void onClose() {
        listHeight += scrollBar.getHeight();

        if (selectionList != null) {
            selectionList.setViewHeight(listHeight);
            selectionList.setScrollY(0);
            selectionList.scrollToSelected();
        }
    }

    /**
     * Called only from the constructors, after mode and any group are set.
     */
    private void init() {
        initCommands();
        hintVisible = true;
        switch (mode) {
            case 2:
                allGroupImage = MediaHelper.loadIcon("all");
                groupChatImage = MediaHelper.loadIcon("groupchat");
                break;
            default:
                break;
        }
    }

    /**
     * In mode 2, roster item events of types 2 and 3 rebuild the group list so the counts stay
     * current. Other types and modes are ignored.
     */
    public void onItemEvent(RosterItem item, Presence presence, int type) {
        if (mode == 2) {
            switch (type) {
                case 2:
                case 3:
                    refresh();
                    break;
            }
        }
    }

    public void onKeyReleased(int type) {
        manager.closeDialog();
    }

    /**
     * Always reports the key as unhandled.
     */
    public boolean onKeyPressed(int keyCode, int gameAction) {
        return false;
    }

    /**
     * Leaves currentGroup null, so this form suits mode 2. Mode 1 needs the group constructor,
     * because populateItems reads currentGroup.
     */
    public GroupEditor(int type) {
        mode = type;
        // Registers for roster item events before init, which is where onItemEvent refreshes come
        // from.
        AppController.addListener(this);
        init();
    }

    public GroupEditor(int type, ContactGroup group) {
        mode = type;
        currentGroup = group;
        AppController.addListener(this);
        init();
    }

    /**
     * Only stores the mode. The icons and command bar follow it when populateItems or init runs
     * next.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setCurrentGroup(ContactGroup currentGroup) {
        this.currentGroup = currentGroup;
    }

    /**
     * Rebuilds only the group rows and leaves the hints and menus from populateItems in place, so
     * it is meant for mode 2.
     */
    public synchronized void refresh() {
        super.clearItems();
        buildGroupList();
        super.updateSelection();
    }

    // PhoneWorkerListener under the names PhoneWorker calls.
    public void onConnecting() {
        onShow();
    }

    public void onDisconnected() {
        onHide();
    }

    public void onDataReceived(byte[] data, long length) {
        onData(data, length);
    }

    public void onNodeReceived(int type, AccountInfo item) {
        onEvent(type, item);
    }

    public void onListReceived(int type, Vector items) {
        onResult(type, items);
    }

    public void onErrorWithRetry(Exception e, boolean retry) {
        onErrorFlag(e, retry);
    }

    public void onConnectionsLoaded(Bookmark[] items) {
        onItems(items);
    }

    public void onBytesSent(byte[] data) {
        onBytes(data);
    }

    // RosterItemListener: roster item changes reach onItemEvent.
    public void onRosterItem(RosterItem item, Presence presence, int type) {
        onItemEvent(item, presence, type);
    }
}
