/*
 * Shows a list of entries chosen by mode, with a menu for switching mode, deleting one entry or
 * clearing them all, and opening a contact's profile. populateItems sets the title and loads the
 * entries, buildList builds the list or a placeholder label, and relayout rebuilds the menu from
 * the entry count. onDialogClosed turns menu choices into a mode change plus reset(), or sets
 * inDeleteMode and shows a confirm dialog; onScrollChanged then removes entries according to that
 * flag.
 */
package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class RosterListScreen extends BaseScreen implements SessionEventListener,
        DialogListener {
    private MessageList list;
    /**
     * Modes handled here are 1, 2, 5, 6, 7 and 8: 5 reads the pending list, 8 the manager's
     * current list, and the others the controller's items for that mode.
     */
    private int mode;
    private Vector entries;
    /**
     * Set by menu action 2 and cleared by action 1; onScrollChanged reads it to choose bulk or
     * single removal.
     */
    private boolean inDeleteMode;
    private RosterItem selectedItem;
    /**
     * Applied to the list only when non-null.
     */
    private AppController2 preselected = null;

    public void paintContent(Graphics g) {
    }

    /**
     * Event 1 rebuilds the menu only while this screen is on top, but makes the menu visible in
     * every case.
     */
    public void notifyEvent(int index) {
        if (index == 1) {
            if (isTopScreen()) {
                relayout();
            }
            manager.setMenuVisible(true);
        }
    }

    public void onRightSoftKey() {
        manager.openMenu();
    }

    /**
     * With entries, mode 2 gets only actions 1 and 2, and other modes also get 4, 11 and a
     * MenuItem(false) ahead of them, which is why count is 5. Without entries, modes other than 8
     * and 2 get just 4 and 11, while modes 8 and 2 leave the previous dialogs in place.
     */
    public void relayout() {
        if (entries != null && entries.size() > 0) {
            int start = 0;
            int count = mode == 2 ? 2 : 5;
            MenuItem[] items = new MenuItem[count];
            if (mode != 2) {
                items[start++] = new MenuItem(4, AppController.getString((short) 78),
                        null, true, true);
                items[start++] = new MenuItem(11, AppController
                        .getString((short) 5),
                        null, true, false);
                items[start++] = new MenuItem(false);
            }
            items[start++] = new MenuItem(1, AppController
                    .getString((short) 28));
            items[start++] = new MenuItem(2, AppController
                    .getString((short) 29));
            setDialogs(items);
        } else if (mode != 8
                && mode != 2) {
            MenuItem[] items = { new MenuItem(4, AppController
                    .getString((short) 78), null,true, true),
                    new MenuItem(11, AppController
                            .getString((short) 5),
                            null, true, false), };
            setDialogs(items);
        }
    }

    /**
     * A non-null but empty vector still gets a list; only null shows the centered label with
     * string 512. relayout runs either way so the menu matches the result.
     */
    private void buildList() {
        if (entries != null) {
            list = new MessageList(screenWidth, this.listHeight, this, mode);
            list.setItems(entries);
            addItem(list);
            if (preselected != null)
                list.selectItem(preselected);
            hintVisible = true;
        } else {
            list = null;
            addItem(new LabelItem(getScreenWidth() / 2, 65, mainFont
                    .getHeight() * 2, 0, 0, 0, this, AppController
                    .getString((short) 512),
                    mainFont));
        }
        relayout();
        setRightHint(AppController.getString((short) 6));
    }

    public void onIndexChanged(int cursorIndex) {
        manager.refreshView();
    }

    public boolean onKeyPressed(int keycode, int keyTrans) {
        return false;
    }

    public void onKeyReleased(int keycode) {
        manager.refreshView();
    }

    /**
     * Both this and getScrollOffset report 0 while the placeholder label is shown, because list is
     * null then.
     */
    protected int getContentHeight() {
        if (list != null) {
            return list.getContentSize();
        }
        return 0;
    }

    protected int getScrollOffset() {
        if (list != null) {
            return list.getScrollPos();
        }
        return 0;
    }

    public void onFireKey() {
    }

    public void onLeftSoftKey() {
    }

    public void refreshItems() {
        if (list != null) {
            list.prepare();
            list.layout();
        }
    }

    /**
     * A mode without a case keeps the empty title.
     */
    public void populateItems() {
        String title = "";
        switch (mode) {
        case 1:
            title = AppController.getString((short) 793)+" ("+AppController.getString((short) 798)+")";
            break;
        case 2:
            title = AppController
                    .getString((short) 796);
            break;
        case 5:
            title = AppController.getString((short) 793)+" ("+AppController.getString((short) 797)+")";
            break;
        case 6:
            title = AppController.getString((short) 793)+" ("+AppController.getString((short) 750)+")";
            break;
        case 7:
            title = AppController.getString((short) 793)+" ("+AppController.getString((short) 799)+")";
            break;
        case 8:
            title = AppController.getString((short) 793)+" ("+AppController.getString((short) 791)+")";
            break;
        }
        setMessage(TextUtil.wrapText(boldFont, screenWidth, title));

        // Mode 5 leaves entries null when there is no pending list, so buildList shows the
        // placeholder label.
        if (mode != 8) {
            if (mode == 5) {
                Vector vct = AppController.getPendingList();
                if (vct != null) {
                    entries = AppController2.fromVector(vct);
                } else {
                    entries = null;
                }
                buildList();
                return;
            } else {
                entries = AppController2.fromRoster(AppController
                        .getItemsByMode (mode, false));
                buildList();
            }
        } else {
            entries = manager.getCurrentList();
            buildList();
        }
    }

    /**
     * Only stores the mode and preselected entry and registers for session events; populateItems
     * builds the content.
     */
    public RosterListScreen(int mode, AppController2 preselected,
            boolean idleScreen) {
        this.mode = mode;
        this.preselected = preselected;

        AppController.getController().setSessionEventListener(this);
    }

    /**
     * Submenu action 9 switches mode to 7, 5 to 1, 10 to 6 and 7 to 5, while 11 switches to 8,
     * each followed by reset().
     */
    public void onDialogClosed(MenuItem item) {
        switch (item.action) {
        case 1:
            inDeleteMode = false;
            int index = list.getSelectedIndex();
            AppController2 selectedEntry = (AppController2) entries.elementAt(index);
            String question = AppController
                    .getString((short) 506);
            // The question defaults to string 506 and is replaced only for entry types 5, 6 and 7.
            switch (selectedEntry.type) {
            case 5:
                question = AppController.getString((short) 508);
                break;
            case 6:
                question = AppController.getString((short) 504);
                break;
            case 7:
                question = AppController.getString((short) 505);
                break;
            }
            manager.showConfirmDialog(
                    7, null, question,
                    this);
            break;
        case 2:
            inDeleteMode = true;
            question = AppController.getString((short) 501);
            switch (mode) {
            case 5:
                question = AppController
                        .getString((short) 503);
                break;
            case 6:
                question = AppController
                        .getString((short) 499);
                break;
            case 7:
                question = AppController
                        .getString((short) 500);
                break;
            case 8:
                question = AppController
                        .getString((short) 498);
                break;
            }
            manager.showConfirmDialog(
                    7, null, question,
                    this);
            break;
        case 4:
            MenuItem[] subItems = new MenuItem[4];
            subItems[0] = new MenuItem(9, AppController.getString((short) 94));
            subItems[1] = new MenuItem(5, AppController.getString((short) 90));
            subItems[2] = new MenuItem(10, AppController.getString((short) 41));
            subItems[3] = new MenuItem(7, AppController.getString((short) 88));
            showSubMenu(subItems, item, AppController.getString((short) 78));
            break;
        case 5:
            mode = 1;
            reset();
            break;
        case 7:
            mode = 5;
            reset();
            break;
        case 9:
            mode = 7;
            reset();
            break;
        case 10:
            mode = 6;
            reset();
            break;
        case 11:
            mode = 8;
            reset();
            break;
        case 14:
        case 15:
            index = list.getSelectedIndex();
            AppController2 entry = (AppController2) entries.elementAt(index);
            // When no item exists for the jid, a new one is built from the jid and nickname, so
            // the profile panel still has an item to show.
            RosterItem rosterItem = AppController.findItem (entry.jid);
            if (rosterItem == null) {
                rosterItem = new RosterItem(entry.jid, entry.nickname, null,
                        null, 0, null);
            }
            selectedItem = rosterItem;
            manager.getRosterPanel().setItem (selectedItem);
            manager.getRosterPanel().loadContact();
            // Both actions load the contact first; 14 shows the profile with account mode 1, and
            // 15 with mode 2 after setting spareValue to 3.
            switch (item.action) {
            case 14:
                AccountInfo.setMode(1);
                manager.getRosterPanel().showProfile();
                break;
            case 15:
                spareValue = 3;
                AccountInfo.setMode(2);
                manager.getRosterPanel().showProfile();
                break;
            }
            break;
        }
    }

    /**
     * delta is not used. Single removal acts on the selected index: a type 5 entry sends actions 8
     * and 6 with its jid and also drops that index from the pending list, while other types are
     * deleted by type and group name.
     */
    public void onScrollChanged(int delta) {
        if (!inDeleteMode) {
            if (list != null && entries != null) {
                int index = list.getSelectedIndex();
                AppController2 pid = (AppController2) entries.elementAt(index);
                if (pid.type == 5) {
                    AppController.getController().sendAction(
                            8,
                            pid.jid, "0", 0);
                    AppController.getController().sendAction(
                            6, pid.jid,
                            "0", 0);
                    Vector lst = AppController.getPendingList();
                    if (lst != null)
                        lst.removeElementAt(index);
                } else {
                    AppController.deleteEntry(pid.type, pid.groupName);
                }
                entries.removeElementAt(index);
            }
        } else {
            // Bulk removal: mode 8 clears groups 1, 6 and 7 and then runs clearAll, mode 5 runs
            // clearAll, and any other mode clears its own group and empties the entries.
            if (mode != 8) {
                if (mode != 5) {
                    AppController.clearGroup(mode);
                    if (entries != null) {
                        entries.removeAllElements();
                    }
                } else {
                    clearAll();
                }
            } else {
                AppController.clearGroup(1);
                AppController.clearGroup(6);
                AppController.clearGroup(7);
                clearAll();
            }
        }

        // After either path the list is reloaded and the menu rebuilt, so an emptied list in modes
        // other than 2 and 8 drops to the two-item menu.
        list.setItems(entries);
        manager.refreshView();
        relayout();
        reset();
    }

    /**
     * Sends actions 8 and 6 for each type 5 entry before emptying entries and the pending list;
     * with null entries nothing is sent and the pending list is left as it is.
     */
    private void clearAll() {
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                AppController2 pid = (AppController2) entries
                        .elementAt(i);
                if (pid.type == 5) {
                    AppController.getController().sendAction(
                            8,
                            pid.jid, "0", 0);
                    AppController.getController().sendAction(
                            6,
                           pid.jid, "0", 0);
                }
            }
            entries.removeAllElements();
            Vector pendings = AppController.getPendingList();
            if (pendings != null)
                pendings.removeAllElements();
        }
    }
}
