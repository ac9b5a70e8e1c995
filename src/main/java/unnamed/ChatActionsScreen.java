/*
 * Runs a screen around one shared chat panel, the static model, which lists open chats with roster
 * items, contact groups and chat rooms, and turns keys and dialog results into messages, leave
 * requests, room queries and role grants. The screen is in one of three states: 1 shows the panel
 * with a menu built by relayout for the selected entry, 2 shows a chooser filled from a parsed
 * room list, and 3 shows a chooser of users for a role action. Dialog results reach onDialogClosed
 * as numeric actions and are stored in lastCommand. Room queries register this screen as a stanza
 * listener, and onStanza fills options and switches state from the replies. Each state change sets
 * hintVisible and calls reset, and populateItems builds the items for the current state. Many
 * methods use model without a null check, so populateItems must first have run in state 1.
 */
package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Serves as its own listener for roster updates, dialogs, template parsing, text input and
 * stanzas, so every callback path ends in methods of this class.
 */
public class ChatActionsScreen extends BaseScreen implements RosterItemListener, DialogListener, ParserCallback, TextInputListener, StanzaListener {

    /**
     * Smiley codes shared by all instances, replaced by each constructor call. Menu positions map
     * onto this vector: the first page holds codes 0 to 11 and the second page holds codes 12 to
     * 22.
     */
    private static Vector smileyCodes;
    /**
     * The single chat panel for every instance. It is created only by populateItems in state 1 and
     * is never reset to null here.
     */
    private static ChatPanel model;

    /**
     * Names parsed from the latest stanza reply. The selector shows them, and
     * selector.getSelected() is used as an index into this array.
     */
    private String[] options;
    /**
     * Written only by setCurrentItem for RosterItem entries. When true, the right soft key in
     * state 1 resets state and selects the chat in the roster view before closing.
     */
    private boolean keepOpen = false;
    /**
     * Created anew by populateItems in states 2 and 3 and null before that, so actions 11, 12 and
     * 14 and applyGroupAction depend on one of those states having been built.
     */
    private ChoiceList selector;
    /**
     * Room name used by room queries. Actions 5 and 15 to 18 set it, and the room jid built in
     * action 12 and the grant calls in applyGroupAction read it.
     */
    private String currentJid;
    /**
     * Action of the most recent dialog result. relayout uses it to pick the left hint in states 2
     * and 3, and applyGroupAction uses it to pick which grant or kick request to send.
     */
    private int lastCommand;
    /**
     * 1 is the chat panel, 2 is the room-list chooser and 3 is the user chooser. The scroll and
     * thumb methods below switch on it.
     */
    private int state = 1;

    /**
     * The spinner is shown when a request starts and hidden when it finishes or when a key is
     * released.
     */
    public void onKeyReleased(int type) {
        manager.hideSpinner();
    }

    public void onRequestDone(int type) {
        manager.hideSpinner();
    }

    public void onRequestStarted(int type) {
        manager.showSpinner();
    }

    public void onDialogClosed(MenuItem menuItem) {
        // Recorded before the switch so that later states can still tell which role action led to
        // them.
        lastCommand = menuItem.action;
        switch (menuItem.action) {
            // Actions 1 and 8 first perform action 12 on a selected roster item. Action 8 then
            // opens the smiley menu, and action 1 opens the template list.
            case 1:
            case 8: {
                if (menuItem.action == 1) {
                    boolean busy = manager.busy;
                }
                if (model.getSelectedItem() instanceof RosterItem) {
                    AppController.getController().performAction((RosterItem) model.getSelectedItem(), null, 12, false);
                }
                if (menuItem.action != 1) {
                    // Slot 0 holds the "more" entry (action 22) and slots 1 to 12 hold entries 0
                    // to 11. pos advances even when an entry is null, so entry 3 always lands in
                    // slot 4. Action 20 subtracts 1 from the chosen index to undo this shift.
                    MenuItem[] menuItemArr = new MenuItem[13];
                    int pos = 0 + 1;
                    menuItemArr[0] = new MenuItem(22, AppController.getString((short) 56), null, true, true);
                    for (int j = 0; j < 12; j++) {
                        String[] menuEntry = AppController.getMenuEntry(j);
                        if (menuEntry != null) {
                            menuItemArr[pos] = new MenuItem(20, menuEntry[0], MediaHelper.loadIcon(menuEntry[1]), true, false);
                        }
                        pos++;
                    }
                    showMenu(menuItemArr, menuItem, AppController.getString((short) 736));
                    return;
                }
                // The chosen template comes back through onParser, because this screen is passed
                // as the ParserCallback.
                manager.openTemplates(2, (ParserCallback) this);
                return;
            }
            case 2:
                // Action 2 closes only the selected entry and sends the leave request, since
                // skipLeave is false.
                leaveCurrent(false);
                return;
            case 3:
                // Action 3 performs action 14 on every roster item in the panel, skips groups and
                // rooms, and then closes the screen.
                Vector items = model.getItems();
                int size = items.size();
                for (int j = 0; j < size; j++) {
                    if (items.elementAt(j) instanceof RosterItem) {
                        AppController.getController().performAction((RosterItem) items.elementAt(j), null, 14, false);
                    }
                }
                manager.popScreen(true);
                return;
            case 4: {
                // Action 4 only acts on a ContactGroup. It offers the remaining contacts in a
                // dialog and returns silently when the filtered list is empty or nothing survives
                // the checks.
                Object selectedItem = model.getSelectedItem();
                if (selectedItem instanceof ContactGroup) {
                    ContactGroup contactGroup = (ContactGroup) selectedItem;
                    Vector members = contactGroup.getMembers();
                    Vector filterContacts = TextUtil.filterContacts(AppController.getContacts(false), true, null, true);
                    int contactCount = filterContacts.size();
                    if (contactCount > 0) {
                        // The loop walks backwards so that removeElement only shifts elements that
                        // have already been checked.
                        for (int j = contactCount - 1; j >= 0; j--) {
                            RosterItem rosterItem = (RosterItem) filterContacts.elementAt(j);
                            // Keeps only "quabedor" contacts that are not already members and are
                            // not the room itself. If nothing is left, no dialog is shown.
                            if (!rosterItem.protocol.equals("quabedor") || (members != null && members.indexOf(rosterItem) != -1) || rosterItem.jid.equals(contactGroup.roomJid)) {
                                filterContacts.removeElement(rosterItem);
                            }
                        }
                        int remaining = filterContacts.size();
                        if (remaining > 0) {
                            RosterItem[] rosterItemArr = new RosterItem[remaining];
                            filterContacts.copyInto(rosterItemArr);
                            manager.showDialogItems(11, null, rosterItemArr);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 5: {
                // Action 5 shows a group's entries, passing a null array when there are none, or
                // asks the server about a room.
                RosterItem[] entryArr;
                Object selection = model.getSelectedItem();
                if (selection instanceof ContactGroup) {
                    Vector entries = ((ContactGroup) selection).getEntries();
                    if (entries == null || entries.size() <= 0) {
                        entryArr = null;
                    } else {
                        entryArr = new RosterItem[entries.size()];
                        entries.copyInto(entryArr);
                    }
                    manager.showDialogItems(10, null, entryArr);
                    return;
                } else if (selection instanceof ChatRoom) {
                    this.currentJid = ((ChatRoom) selection).name;
                    // The listener is added before the request goes out, so onStanza is in place
                    // when the reply arrives. A room-list reply moves the screen to state 2.
                    manager.openForm(1, null, null, AppController.getString((short) 198), this);
                    AppController.getController().addListener(this);
                    AppController.getController().requestInfo(this.currentJid);
                    return;
                } else {
                    return;
                }
            }
            case 9: {
                // Action 9 hands the selected roster item to the manager and displays it, with
                // this screen pushed so it can be returned to.
                Object selected = this.getSelectedChat();
                if (selected instanceof RosterItem) {
                    RosterItem rosterItem = (RosterItem) selected;
                    if (rosterItem != null) {
                        manager.setSelectedItems(new RosterItem[]{rosterItem});
                        manager.pushScreen(this);
                        manager.display();
                        return;
                    }
                    return;
                }
                return;
            }
            case 10: {
                // Action 10 pushes this screen and then starts task 32 for the selected roster
                // item.
                Object selected = this.getSelectedChat();
                if (selected instanceof RosterItem) {
                    RosterItem rosterItem = (RosterItem) selected;
                    if (rosterItem != null) {
                        manager.pushScreen(this);
                        manager.startTask(32, null, false, new RosterItem[]{rosterItem}, null, 0L);
                        return;
                    }
                    return;
                }
                return;
            }
            case 11:
            case 14: {
                // The jid is the chosen name in lower case plus "@" plus the domain, so "Bob" with
                // domain "host" becomes "bob@host". If nothing is selected, nothing happens.
                int selected = this.selector.getSelected();
                if (selected != -1) {
                    String jid = String.valueOf(this.options[selected].toLowerCase()) + "@" + AppController.getDomain();
                    RosterItem[] rosterItems = AppController.getRosterItems();
                    boolean found = false;
                    RosterItem match = null;
                    int j = 0;
                    // A linear search that stops at the first roster item matching the jid. If
                    // none matches, found stays false and match stays null.
                    while (true) {
                        if (j < rosterItems.length) {
                            if (rosterItems[j].matchesJid(jid)) {
                                found = true;
                                match = rosterItems[j];
                                break;
                            } else {
                                j++;
                            }
                        } else {
                            break;
                        }
                    }
                    handleAddResult(menuItem.action, found, match, jid);
                    return;
                }
                return;
            }
            case 12: {
                int selected = this.selector.getSelected();
                if (selected != -1) {
                    // Builds a room occupant address from the room name, the conference host and
                    // the chosen nick. For example, room "lobby" and choice "Ann" give
                    // "lobby@conference." + domain + "/ann".
                    handleAddResult(menuItem.action, false, null, String.valueOf(this.currentJid) + "@conference." + AppController2.XMPP_DOMAIN + "/" + this.options[selected].toLowerCase());
                    return;
                }
                return;
            }
            case 15:
            case 16:
            case 17:
            case 18:
                // Assumes the selection is a ChatRoom. Only the role submenu built for
                // ChatRoom selections reaches these actions.
                this.currentJid = ((ChatRoom) model.getSelectedItem()).name;
                // The listener is registered before one of four candidate requests is sent. The
                // reply goes through onStanza to showPrompt, which moves to state 3.
                // applyGroupAction then uses lastCommand to send the matching grant or kick.
                manager.openForm(1, null, null, AppController.getString((short) 199), this);
                AppController.getController().addListener(this);
                switch (menuItem.action) {
                    case 15:
                        AppController.getController().requestModeratorCandidates(this.currentJid);
                        return;
                    case 16:
                        AppController.getController().requestAdminCandidates(this.currentJid);
                        return;
                    case 17:
                        AppController.getController().requestMemberCandidates(this.currentJid);
                        return;
                    case 18:
                        AppController.getController().requestKickCandidates(this.currentJid);
                        return;
                    default:
                        return;
                }
            case 19: {
                // Action 19 builds the role submenu with three entries, or four for an owner.
                // Entry 15 is enabled for moderators, 16 and 17 for admins or owners, and 18
                // exists only for owners.
                int count = 3;
                if (isOwner()) {
                    count = 3 + 1;
                }
                MenuItem[] roleItems = new MenuItem[count];
                int pos = 0 + 1;
                roleItems[0] = new MenuItem(15, AppController.getString((short) 184), null, this.isModerator(), false);
                roleItems[pos] = new MenuItem(16, AppController.getString((short) 167), null, this.isAdminOrOwner(), false);
                // pos is 1 here, so next is 3 and entry 17 goes in slot 2. For an owner, next
                // becomes 4 and entry 18 goes in slot 3.
                int next = pos + 1 + 1;
                roleItems[next - 1] = new MenuItem(17, AppController.getString((short) 209), null, this.isAdminOrOwner(), false);
                if (isOwner()) {
                    next++;
                    roleItems[next - 1] = new MenuItem(18, AppController.getString((short) 180), null, true, false);
                }
                addMenu(roleItems, menuItem);
                return;
            }
            case 20: {
                // Undoes the one-slot shift from the "more" entry. For example, index 1 selects
                // smiley code 0.
                int index = menuItem.index - 1;
                onSmileySelected((String) smileyCodes.elementAt(index));
                return;
            }
            case 21: {
                // The second page starts at code 12. For example, index 0 selects code 12 and
                // index 10 selects code 22.
                int index = menuItem.index + 12;
                onSmileySelected((String) smileyCodes.elementAt(index));
                return;
            }
            case 22: {
                // Eleven slots for entries 12 to 22. pos advances with entry even when an entry is
                // null, so slot n always holds entry n + 12.
                MenuItem[] moreItems = new MenuItem[11];
                int pos = 0;
                int entry = 12;
                while (entry < 23) {
                    String[] smiley = AppController.getMenuEntry(entry);
                    if (smiley != null) {
                        moreItems[pos] = new MenuItem(21, smiley[0], MediaHelper.loadIcon(smiley[1]), true, false);
                    }
                    entry++;
                    pos++;
                }
                showMenu(moreItems, menuItem, AppController.getString((short) 736));
                return;
            }
        }
    }

    public void relayout() {
        // Builds the soft-key menu and hints for the current state. It is called after every
        // change that can alter the selection or the room role.
        switch (state) {
            case 1: {
                Object selectedItem = model.getSelectedItem();
                // A group, or a roster item whose presence state is not 5 or whose protocol is
                // known, gets the chat menu. Any other entry falls through to the room check and
                // then to the fallback menu.
                if (selectedItem != null && (selectedItem instanceof ContactGroup || selectedItem instanceof RosterItem && (((RosterItem) selectedItem).getPresenceState() != 5 || ((RosterItem) selectedItem).isKnownProtocol()))) {
                    MenuItem[] menuItemArr;
                    if (selectedItem instanceof RosterItem) {
                        // count starts at 3 and gains one slot each for the edit and reachable
                        // entries. size then adds one more slot for the separator. For example, a
                        // reachable editable contact gives count 5 and six slots: 8, 1, 9, 10,
                        // separator, 2.
                        int count = 0 + 1 + 2;
                        boolean isReachable = ((RosterItem) selectedItem).isReachable();
                        // The edit entry needs both manager.canEdit and a reachable contact.
                        boolean editable = !manager.canEdit ? false : isReachable;
                        boolean reachable = !isReachable ? false : true;
                        if (editable) {
                            count++;
                        }
                        if (reachable) {
                            count++;
                        }
                        int size = count > 2 ? count + 1 : count;
                        menuItemArr = new MenuItem[size];
                        int first = 0 + 1;
                        menuItemArr[0] = new MenuItem(8, AppController.getString((short) 75), null, true, true);
                        int pos = first + 1;
                        menuItemArr[first] = new MenuItem(1, AppController.getString((short) 77), null, true, false);
                        if (0 != 0) {
                            String displayName = ((RosterItem) selectedItem).getDisplayName();
                            if (displayName != null) {
                                if (displayName.length() >= 23) {
                                    displayName = String.valueOf(displayName.substring(0, 20)) + "...";
                                }
                            } else {
                                displayName = "";
                            }
                            menuItemArr[pos] = new MenuItem(6, String.valueOf(AppController.getString((short) 12)) + " " + displayName);
                            pos++;
                        }
                        if (reachable) {
                            // The enabled flag comes from isReachable, which is always true inside
                            // this branch.
                            menuItemArr[pos] = new MenuItem(9, AppController.getString((short) 753), null, isReachable, false);
                            pos++;
                        }
                        if (editable) {
                            menuItemArr[pos] = new MenuItem(10, AppController.getString((short) 481), null, true, false);
                            pos++;
                        }
                        if (count > 2) {
                            menuItemArr[pos] = new MenuItem(false);
                            pos++;
                        }
                        menuItemArr[pos] = new MenuItem(2, AppController.getString((short) 21));
                    } else {
                        // A fixed six-entry menu for contact groups: smileys, templates, add
                        // member (4), members or info (5), a separator and close.
                        menuItemArr = new MenuItem[6];
                        menuItemArr[0] = new MenuItem(8, AppController.getString((short) 75), null, true, true);
                        menuItemArr[1] = new MenuItem(1, AppController.getString((short) 77));
                        menuItemArr[2] = new MenuItem(4, AppController.getString((short) 50));
                        menuItemArr[3] = new MenuItem(5, AppController.getString((short) 80));
                        menuItemArr[4] = new MenuItem(false);
                        menuItemArr[5] = new MenuItem(2, AppController.getString((short) 52));
                    }
                    setDialogs(menuItemArr);
                    setRightHint(AppController.getString((short) 6));
                    return;
                }
                // Moderators, admins and owners get an extra separator and the Manage submenu
                // (action 19), giving 7 entries instead of 5. Both role checks require the room's
                // role and affiliation to be non-null.
                if (selectedItem != null && selectedItem instanceof ChatRoom) {
                    int count = 5;
                    if (isModerator() || isAdminOrOwner()) {
                        count = 5 + 2;
                    }
                    MenuItem[] contactItems = new MenuItem[count];
                    contactItems[0] = new MenuItem(8, AppController.getString((short) 75), null, true, true);
                    contactItems[1] = new MenuItem(1, AppController.getString((short) 77));
                    contactItems[2] = new MenuItem(5, AppController.getString((short) 79));
                    int pos = 3;
                    if (isModerator() || isAdminOrOwner()) {
                        contactItems[pos] = new MenuItem(false);
                        contactItems[pos + 1] = new MenuItem(19, AppController.getString((short) 54), null, true, true);
                        pos += 2;
                    }
                    contactItems[pos] = new MenuItem(false);
                    contactItems[pos + 1] = new MenuItem(2, AppController.getString((short) 51));
                    setDialogs(contactItems);
                    setRightHint(AppController.getString((short) 6));
                    return;
                }
                // The fallback for a null selection or an offline contact of unknown protocol:
                // only close (2) and the close-all action (3), with no right hint.
                setDialogs(new MenuItem[]{new MenuItem(2, AppController.getString((short) 21)), new MenuItem(3, AppController.getString((short) 7))});
                setRightHint(null);
                return;
            }
            case 2:
            case 3:
                // The left hint names the pending role action. After a room-list reply,
                // lastCommand is usually 5, so no left hint is shown.
                switch (lastCommand) {
                    case 15:
                        setLeftHint(AppController.getString((short) 457));
                        break;
                    case 16:
                        setLeftHint(AppController.getString((short) 424));
                        break;
                    case 17:
                        setLeftHint(AppController.getString((short) 493));
                        break;
                    case 18:
                        setLeftHint(AppController.getString((short) 453));
                        break;
                    default:
                        setLeftHint(null);
                        break;
                }
                setRightHint(AppController.getString((short) 6));
                return;
            default:
                return;
        }
    }

    public void showMessageInput() {
        // The length limit is 560 for a contact and 200 for groups and rooms. For a contact,
        // action 12 is performed before the input opens. An offline contact of unknown protocol
        // gets no input at all.
        String chatName = null;
        int maxLength = 560;
        boolean show = true;
        if (model.getSelectedItem() instanceof RosterItem) {
            RosterItem rosterItem = (RosterItem) model.getSelectedItem();
            if (rosterItem != null && (rosterItem.getPresenceState() != 5 || rosterItem.isKnownProtocol())) {
                AppController.getController().performAction(rosterItem, null, 12, false);
            } else {
                show = false;
            }
            chatName = rosterItem.getDisplayName();
        } else if (model.getSelectedItem() instanceof ContactGroup) {
            chatName = ((GroupBase) model.getSelectedItem()).name;
            maxLength = 200;
        } else if (model.getSelectedItem() instanceof ChatRoom) {
            maxLength = 200;
            chatName = ((ChatRoom) model.getSelectedItem()).name;
        }
        if (show) {
            boolean busy = manager.busy;
            // The entered text returns through onTextEntered, because this screen is the
            // TextInputListener. The last argument enables smileys only when the controller has
            // them.
            manager.showInput(null, this, AppController.getString((short) 578, chatName), null, maxLength, 0, true, null, null, AppController.hasSmileys());
        }
    }

    public void onTextEntered(String text) {
        // The message is echoed into the panel before it is sent. A contact gets action 11, while
        // groups and rooms are addressed by name. Null or empty text sends nothing, but the screen
        // still navigates back.
        AppController2.setLocked(false);
        boolean busy = manager.busy;
        if (text != null && text.length() > 0) {
            addSystemMessage(text);
            if (model.getSelectedItem() instanceof RosterItem) {
                AppController.getController().performAction((RosterItem) model.getSelectedItem(), text, 11, false);
            } else {
                String target = null;
                if (model.getSelectedItem() instanceof ContactGroup) {
                    target = ((ContactGroup) model.getSelectedItem()).name;
                } else if (model.getSelectedItem() instanceof ChatRoom) {
                    target = ((ChatRoom) model.getSelectedItem()).name;
                }
                if (target != null) {
                    AppController.getController().sendRoomMessage(target, text);
                }
            }
        }
        // This screen is pushed before goBack so that going back lands on it.
        manager.pushScreen(this);
        manager.goBack();
    }

    /**
     * skipLeave = true skips the leaveRoom request, but the local entry is still removed. When the
     * last item is removed, state is reset and the screen closes. Otherwise the menu is rebuilt for
     * the new selection.
     */
    public void leaveCurrent(boolean skipLeave) {
        if (model.getSelectedItem() instanceof RosterItem) {
            RosterItem rosterItem = (RosterItem) model.getSelectedItem();
            AppController.getController().performAction(rosterItem, null, 15, false);
            if (rosterItem.getRoomName() != null) {
                AppController.removeRoom(rosterItem);
            }
        } else if (model.getSelectedItem() instanceof ChatRoom || model.getSelectedItem() instanceof ContactGroup) {
            String roomName = null;
            if (model.getSelectedItem() instanceof ContactGroup) {
                roomName = ((ContactGroup) model.getSelectedItem()).name;
            } else if (model.getSelectedItem() instanceof ChatRoom) {
                ChatRoom room = (ChatRoom) model.getSelectedItem();
                room.joined = false;
                roomName = room.name;
                AppController.removeContact(room);
            }
            if (roomName != null && !skipLeave) {
                AppController.getController().leaveRoom(roomName);
            }
        }
        // The selected entry is removed only after the leave calls above, because those calls read
        // it through getSelectedItem.
        model.removeSelected();
        if (model.getItems().size() > 0) {
            relayout();
            return;
        }
        AppController2.resetState();
        manager.popScreen(true);
    }

    /**
     * Completes the three choices offered for a room-list name (actions 11, 12 and 14) once the
     * roster lookup has been done.
     */
    private void handleAddResult(int action, boolean found, RosterItem item, String jid) {
        switch (action) {
            case 11:
                if (!found) {
                    // When no roster item matches, a presence of type 5 carrying this user's own
                    // status text and nickname is sent to the jid, and the screen returns to state
                    // 1. When one matches, a confirmation is shown; item is non-null because found
                    // is true.
                    AppController.getController().sendStatusPresence(5, jid, null, 0, AppController.getOwnPresence().getStatusText(), AppController.getOwnPresence().getNickname());
                    state = 1;
                    hintVisible = true;
                    reset();
                    return;
                }
                manager.showConfirm(3, null, AppController.getString((short) 242, item.getDisplayName()), this);
                return;
            case 12: {
                // Reuses the roster item for the room jid or creates and registers a new one,
                // selects it in the panel, and returns to state 1.
                RosterItem lookup = AppController.findRosterItem(jid);
                if (lookup == null) {
                    lookup = new RosterItem(jid, null, null, null, 0, null, false);
                    AppController.addRosterItem(lookup);
                }
                setCurrentItem(lookup);
                state = 1;
                model.updateLayout();
                hintVisible = true;
                reset();
                return;
            }
            case 14:
                if (!found) {
                    // Without a match, a new roster item is built just to carry the jid into
                    // openChat. It is not added to the roster here.
                    item = new RosterItem(jid, null, null, null, 0, null);
                }
                manager.pushScreen(this);
                manager.openChat(item.jid, 4);
                return;
            default:
                return;
        }
    }

    /**
     * Sends the role change for the chosen user and returns to state 1. The moderator grant takes
     * the bare nick, admin and member grants take the full jid, and a kick takes both. For
     * example, "Ann" gives nick "ann" and jid "ann@" + domain.
     */
    private void applyGroupAction() {
        int selected = this.selector.getSelected();
        if (selected != -1) {
            String lowerCase = this.options[selected].toLowerCase();
            String jid = String.valueOf(lowerCase) + "@" + AppController.getDomain();
            switch (lastCommand) {
                case 15:
                    AppController.getController().grantModerator(this.currentJid, lowerCase);
                    break;
                case 16:
                    AppController.getController().grantAdmin(this.currentJid, jid);
                    break;
                case 17:
                    AppController.getController().grantMember(this.currentJid, jid);
                    break;
                case 18:
                    AppController.getController().kickParticipant(this.currentJid, jid, lowerCase);
                    break;
            }
            // The return to state 1 also happens when lastCommand is not one of 15 to 18, in which
            // case no request is sent.
            this.state = 1;
            this.hintVisible = true;
            reset();
        }
    }

    /**
     * Type 3 replies are tested in a fixed order, room list first and then admin, member, owner
     * and nick lists, and only the first match is used. Type 4 shows the error text from the
     * reply, or a default string when it has none.
     */
    public void onStanza(IqStanza response, int stanzaType) {
        switch (stanzaType) {
            case 3:
                if (AppController2.isRoomList(response)) {
                    // A null parse keeps the current state, but the spinner is hidden in either
                    // case.
                    this.options = AppController2.parseRoomList(response);
                    if (this.options != null) {
                        this.state = 2;
                        this.hintVisible = true;
                        this.reset();
                    }
                    this.manager.hideSpinner();
                    break;
                }
                if (AppController2.isAdminList(response)) {
                    this.options = AppController2.parseAdminList(response);
                    this.showPrompt(AppController.getString((short) 190));
                    break;
                }
                if (AppController2.isMemberList(response)) {
                    this.options = AppController2.parseMemberList(response);
                    this.showPrompt(AppController.getString((short) 192));
                    break;
                }
                if (AppController2.isOwnerList(response)) {
                    this.options = AppController2.parseOwnerList(response);
                    this.showPrompt(AppController.getString((short) 195));
                    break;
                }
                if (AppController2.isNickList(response)) {
                    this.options = AppController2.parseNickList(response);
                    this.showPrompt(AppController.getString((short) 196));
                    break;
                }
                break;
            case 4:
                String errorText = AppController2.getErrorText(response);
                if (errorText == null) {
                    errorText = AppController.getString((short) 296);
                }
                manager.showMessage(errorText, true, false);
                break;
        }
    }

    /**
     * Switches to the user chooser when the parsed list is non-null. Otherwise it shows the message
     * and the spinner is not hidden here.
     */
    private void showPrompt(String message) {
        if (this.options != null) {
            this.state = 3;
            this.hintVisible = true;
            this.reset();
            this.manager.hideSpinner();
            return;
        }
        this.manager.showMessage(message, false, false);
    }

    public void onRightSoftKey() {
        // Closing from state 1 pops the screen. States 2 and 3 return to the chat panel instead of
        // closing.
        switch (this.state) {
            case 1:
                if (keepOpen) {
                    AppController2.resetState();
                    this.manager.getRosterView().selectItem(this.getSelectedChat());
                }
                this.manager.popScreen(true);
                break;
            case 2:
            case 3:
                this.state = 1;
                this.hintVisible = true;
                this.reset();
                break;
        }
    }

    public void onFireKey() {
        // In state 2 the fire key opens a three-entry menu for the chosen room name, and its
        // result returns to onDialogClosed as action 11, 12 or 14.
        switch (this.state) {
            case 1:
                this.showMessageInput();
                break;
            case 2:
                int selected = this.selector.getSelected();
                if (selected != -1) {
                    MenuItem[] menuItemArr = new MenuItem[3];
                    int pos = 0 + 1;
                    menuItemArr[0] = new MenuItem(11, AppController.getString((short) 3), null, true, false);
                    int next = pos + 1;
                    menuItemArr[pos] = new MenuItem(12, AppController.getString((short) 220), null, true, false);
                    menuItemArr[next] = new MenuItem(14, AppController.getString((short) 496), null, true, false);
                    pushDialog(MenuItem.buildMenu(menuItemArr, this, this, this.options[selected]));
                    break;
                }
                break;
            case 3:
                this.applyGroupAction();
                break;
        }
    }

    /**
     * Builds the items for the current state. thumbHeight is set to -1 before the items are added.
     * The shared panel is created only once, while a new selector is made each time state 2 or 3
     * is built.
     */
    public void populateItems() {
        this.thumbHeight = -1;
        switch (this.state) {
            case 1:
                this.setMessage(TextUtil.wrapText(this.boldFont, BaseScreen.screenWidth, AppController.getString((short) 16)));
                if (model == null) {
                    model = new ChatPanel(BaseScreen.screenWidth, this.listHeight, this);
                }
                this.addItem(model);
                this.relayout();
                return;
            case 2:
                this.setMessage(TextUtil.wrapText(this.boldFont, BaseScreen.screenWidth, AppController.getString((short) 734)));
                this.selector = new ChoiceList(BaseScreen.screenWidth, this.listHeight, 4, this, 3, this.mainFont);
                this.addItem(this.selector);
                this.selector.setHeader(AppController.getString((short) 213, this.currentJid), this.mainFont);
                this.selector.setItems(this.options);
                this.relayout();
                return;
            case 3:
                this.setMessage(TextUtil.wrapText(this.boldFont, BaseScreen.screenWidth, AppController.getString((short) 211)));
                this.selector = new ChoiceList(BaseScreen.screenWidth, this.listHeight, 4, this, 3, this.mainFont);
                this.addItem(this.selector);
                this.selector.setItems(this.options);
                this.relayout();
                return;
            default:
                return;
        }
    }

    /**
     * Resizes and reattaches the shared panel, then clears the screen's items, dialogs, hints and
     * scroll before adding the panel back, so nothing from an earlier state remains.
     */
    public void refreshItems() {
        model.setup(this);
        model.setHeight(this.listHeight);
        model.updateLayout();
        clearItems();
        setDialogs(null);
        setLeftHint(null);
        setRightHint(null);
        resetScroll();
        setMessage(TextUtil.wrapText(this.boldFont, BaseScreen.screenWidth, AppController.getString((short) 16)));
        addItem(model);
        updateSelection();
        relayout();
    }

    /**
     * Receives the chosen template. Its text is echoed into the panel and sent to the current
     * selection, after which this screen is pushed and left with goBack. The message stays null
     * when no object is given, and it is still passed on.
     */
    public void onParser(AppController appController) {
        String name = null;
        AppController2.setLocked(false);
        boolean busy = manager.busy;
        manager.setCurrentObject(model.getSelectedItem());
        if (appController != null) {
            name = appController.text;
            addSystemMessage(appController.text);
        }
        sendMessageTo(name);
        manager.pushScreen(this);
        manager.goBack();
    }

    /**
     * Works like onParser for a smiley code, but leaves the screen where it is.
     */
    public void onSmileySelected(String code) {
        String message = null;
        AppController2.setLocked(false);
        boolean busy = manager.busy;
        manager.setCurrentObject(model.getSelectedItem());
        if (code != null) {
            message = code;
            addSystemMessage(code);
        }
        sendMessageTo(message);
    }

    /**
     * A contact gets action 11 with the text, while groups and rooms are sent a room message by
     * name. Any other selection sends nothing.
     */
    private void sendMessageTo(String message) {
        Object selectedItem = model.getSelectedItem();
        if (selectedItem instanceof RosterItem) {
            AppController.getController().performAction((RosterItem) selectedItem, message, 11, false);
        } else if (selectedItem instanceof ContactGroup) {
            AppController.getController().sendRoomMessage(((ContactGroup) selectedItem).name, message);
        } else if (selectedItem instanceof ChatRoom) {
            AppController.getController().sendRoomMessage(((ChatRoom) selectedItem).name, message);
        }
    }

    /**
     * Compares group and room names ignoring case. name must be non-null whenever the panel holds
     * a group or room, because toLowerCase is called on it.
     */
    public Object findByName(String name) {
        Vector items = model.getItems();
        if (items != null) {
            int size = items.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    Object elementAt = items.elementAt(i);
                    if (elementAt instanceof ContactGroup) {
                        ContactGroup contactGroup = (ContactGroup) elementAt;
                        if (contactGroup.name.toLowerCase().equals(name.toLowerCase())) {
                            return contactGroup;
                        }
                    } else if ((elementAt instanceof ChatRoom) && ((ChatRoom) elementAt).name.toLowerCase().equals(name.toLowerCase())) {
                        return elementAt;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unlike findByName, group names must match exactly including case, while room names are still
     * compared ignoring case.
     */
    public Object findItemByName(String name) {
        Vector items = model.getItems();
        if (items != null) {
            int size = items.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    Object elementAt = items.elementAt(i);
                    if (elementAt instanceof ContactGroup) {
                        ContactGroup entry = (ContactGroup) elementAt;
                        if (((GroupBase) entry).name.equals(name)) {
                            return entry;
                        }
                    } else if ((elementAt instanceof ChatRoom) && ((ChatRoom) elementAt).name.toLowerCase().equals(name.toLowerCase())) {
                        return elementAt;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a new vector holding every entry except chat rooms, in panel order. It is empty when
     * the panel has no item list.
     */
    public Vector getNonConferenceItems() {
        Vector vector = new Vector();
        if (model.getItems() != null) {
            Vector items = model.getItems();
            Vector found = new Vector(items.size());
            for (int i = 0; i < items.size(); i++) {
                Object elementAt = items.elementAt(i);
                if (!(elementAt instanceof ChatRoom)) {
                    found.addElement(elementAt);
                }
            }
            vector = found;
        }
        return vector;
    }

    public boolean onKeyPressed(int keyCode, int gameAction) {
        // Left and right, other than the numeric keys 4 and 6, switch between panel items when
        // there is more than one, and the key is consumed.
        if (!mainMenuOpen && model != null && model.getItems() != null && model.getItems().size() > 1 && ((gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) || (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6))) {
            setThumbHeight(-1);
            relayout();
            return true;
        }
        // This test requires gameAction to be both LEFT and RIGHT at once, so it never holds.
        if (state == 1 && gameAction != Canvas.UP && gameAction != Canvas.DOWN && gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 && gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
            showMessageInput();
        }
        return false;
    }

    /**
     * The thumb top is listTop minus offset scaled by available over content height. For example,
     * listTop 20, offset -50, available 100 and content 400 give 20 + 12 = 32, then 33 after the
     * one-pixel step, then plus header height and 2. A thumb that would pass the bottom bar is
     * pinned just above it.
     */
    public int getThumbY() {
        switch (state) {
            case 1: {
                int availableHeight = availableHeight();
                int scrollOffset = this.listTop - ((getScrollOffset() * availableHeight) / getContentHeight());
                if (scrollOffset != this.listTop) {
                    scrollOffset++;
                }
                if (model != null && ChatPanel.getRenderer() != null) {
                    scrollOffset += ChatPanel.getRenderer().getHeight() + 2;
                }
                if (scrollOffset + this.thumbHeight <= (BaseScreen.screenHeight - this.bottomBarHeight) - 2) {
                    return scrollOffset;
                }
                return ((BaseScreen.screenHeight - this.bottomBarHeight) - 1) - this.thumbHeight;
            }
            default:
                return super.getThumbY();
        }
    }

    /**
     * The thumb length is available height squared over content height, with a minimum of 1. For
     * example, 100 and 400 give 25. It is 0 when the content fits or is empty.
     */
    public int getThumbSize() {
        switch (state) {
            case 1: {
                int availableHeight = availableHeight();
                if (getContentHeight() == 0 || getContentHeight() <= availableHeight) {
                    return 0;
                }
                int i = (availableHeight * availableHeight) / getContentHeight();
                if (i >= 1) {
                    return i;
                }
                return 1;
            }
            default:
                return super.getThumbSize();
        }
    }

    /**
     * Only states 1 and 2 use their own component. State 3 falls back to the base class.
     */
    protected int getScrollOffset() {
        switch (state) {
            case 1:
                if (model != null) {
                    return model.getScrollOffset();
                }
                return 0;
            case 2:
                if (selector != null) {
                    return selector.getScrollOffset();
                }
                return 0;
            default:
                return super.getScrollOffset();
        }
    }

    protected int getContentHeight() {
        switch (state) {
            case 1:
                if (model != null) {
                    return model.getContentHeight();
                }
                return 0;
            case 2:
                if (selector != null) {
                    return selector.getContentHeight();
                }
                return 0;
            default:
                return super.getContentHeight();
        }
    }

    /**
     * Refreshes the panel offset and then the header renderer's offset, saving the panel offset
     * after each step. Other states use the base class.
     */
    public void relayoutItems() {
        switch (state) {
        case 1:
            if (model != null) {
                model.updateOffset();
                model.saveOffset();
                if (ChatPanel.getRenderer() != null) {
                    ChatPanel.getRenderer().updateOffset();
                    model.saveOffset();
                    return;
                }
                return;
            }
            return;
        default:
            super.relayoutItems();
            return;
        }
    }

    /**
     * In state 1 the scrollbar track starts below the header renderer plus 2 pixels. The renderer
     * must exist here, because it is not checked.
     */
    protected void drawScrollbar(Graphics g, int x) {
        switch (this.state) {
            case 1:
                int bottom = BaseScreen.screenHeight - this.bottomBarHeight;
                g.drawLine(x, this.listTop + ChatPanel.getRenderer().getHeight() + 2, x, bottom);
                return;
            default:
                super.drawScrollbar(g, x);
                return;
        }
    }

    /**
     * The left soft key only acts in state 3, where it applies the pending role action like the
     * fire key does.
     */
    public void onLeftSoftKey() {
        switch (state) {
            case 3:
                applyGroupAction();
                return;
            default:
                return;
        }
    }

    /**
     * A selected room is dropped from the panel before the refresh.
     */
    public void onRefresh() {
        if (model.getItems() != null) {
            if (model.getSelectedItem() instanceof ChatRoom) {
                model.removeSelected();
            }
            model.refresh();
        }
    }

    /**
     * Owners count as admins here, so both may grant admin and member.
     */
    private boolean isAdminOrOwner() {
        // Only valid when the selection is a ChatRoom. The affiliation must be non-null.
        String affiliation = ((ChatRoom) model.getSelectedItem()).affiliation;
        if (affiliation.equals("admin") || affiliation.equals("owner")) {
            return true;
        }
        return false;
    }

    /**
     * The selection must be a ChatRoom with a non-null role.
     */
    private boolean isModerator() {
        if (((ChatRoom) model.getSelectedItem()).role.equals("moderator")) {
            return true;
        }
        return false;
    }

    /**
     * indexOf compares with equals, so an equal entry counts even if it is a different object.
     */
    public boolean containsItem(Object chat) {
        if (model.getItems().indexOf(chat) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Null and empty text are ignored.
     */
    public void addSystemMessage(String text) {
        if (text != null && text.length() > 0) {
            model.addSystemMessage(text);
        }
    }

    public void paintContent(Graphics graphics) {
    }

    public void removeItem(Object chat) {
        if (model != null) {
            model.removeItem(chat);
        }
    }

    // list height left below the chat panel's header renderer
    private int availableHeight() {
        int headerHeight = 0;
        if (!(model == null || ChatPanel.getRenderer() == null)) {
            headerHeight = ChatPanel.getRenderer().getHeight();
        }
        return this.listHeight - headerHeight - 2;
    }

    /**
     * Null and empty text are ignored.
     */
    public void setItemProperty(Object chat, String prefix, String text) {
        if (text != null && text.length() > 0) {
            model.appendLines(chat, prefix, text);
        }
    }

    public void setItemDetail(Object chat, String sender, String body, String stamp) {
        // body must not be null. Empty text is ignored.
        if (body.length() > 0) {
            model.addMessage(chat, sender, body, null);
        }
    }

    /**
     * Any earlier chat-state line for this contact is removed first, so only state 12 leaves a
     * line and every other state just clears it.
     */
    public void updateChatState(RosterItem rosterItem, int chatState) {
        model.removeLinesWithPrefix(rosterItem, "CHATSTATE");
        if (chatState == 12) {
            model.appendLines(rosterItem, "CHATSTATE", AppController.getString((short) 221, rosterItem.getDisplayName()));
        }
    }

    /**
     * Ignores contacts that are not in the panel. Type 2 removes STATUS lines, and type 3 adds one
     * only when the presence state is 5. Both rebuild the menu, since the chat menu depends on
     * presence.
     */
    public void onPresenceUpdate(RosterItem rosterItem, Presence presence, int type) {
        if (rosterItem != null && containsItem(rosterItem)) {
            switch (type) {
                case 2:
                    model.removeLinesWithPrefix(rosterItem, "STATUS");
                    relayout();
                    return;
                case 3:
                    if (rosterItem.getPresenceState() == 5) {
                        model.appendLines(rosterItem, "STATUS", AppController.getString((short) 222, rosterItem.getDisplayName()));
                        relayout();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * keepOpen takes the result of selectItem only for contacts. Selecting a group or room keeps
     * its previous value.
     */
    public void setCurrentItem(Object chat) {
        boolean selected = model.selectItem(chat);
        if (chat instanceof RosterItem) {
            keepOpen = selected;
        }
        relayout();
    }

    public void addChat(Object chat) {
        model.addItem(chat);
    }

    public String getEntryName(Object chat) {
        return model.getText(chat);
    }

    /**
     * Adds the contact to the entry's member list in the panel and logs a GROUP line with string
     * 218.
     */
    public void removeMember(Object chat, RosterItem rosterItem) {
        model.addGroupMember(chat, rosterItem);
        model.appendLines(chat, "GROUP", AppController.getString((short) 218, rosterItem.getDisplayName()));
    }

    /**
     * Removes the contact from the group in the panel and logs a GROUP line with string 215.
     */
    public void addMember(ContactGroup contactGroup, RosterItem rosterItem) {
        model.removeGroupMember(contactGroup, rosterItem);
        model.appendLines(contactGroup, "GROUP", AppController.getString((short) 215, rosterItem.getDisplayName()));
    }

    /**
     * Join, leave, role, status and affiliation events each append one GROUP line naming the nick,
     * using their own string.
     */
    public void showParticipantJoined(ChatRoom room, String nick) {
        model.appendLines(room, "GROUP", AppController.getString((short) 215, nick));
    }

    public void showParticipantLeft(ChatRoom room, String nick) {
        model.appendLines(room, "GROUP", AppController.getString((short) 218, nick));
    }

    public void setParticipantRole(ChatRoom room, String nick) {
        model.appendLines(room, "GROUP", AppController.getString((short) 182, nick));
    }

    public void setParticipantStatus(ChatRoom room, String nick) {
        model.appendLines(room, "GROUP", AppController.getString((short) 186, nick));
    }

    public void setParticipantAffiliation(ChatRoom room, String nick) {
        model.appendLines(room, "GROUP", AppController.getString((short) 169, nick));
    }

    /**
     * The selection must be a ChatRoom with a non-null affiliation.
     */
    private boolean isOwner() {
        return ((ChatRoom) model.getSelectedItem()).affiliation.equals("owner");
    }

    public Object getSelectedChat() {
        return model.getSelectedItem();
    }

    public void onElement(XmlElement xmlElement) {
    }

    public int getState() {
        return this.state;
    }

    public Vector getItemList() {
        return model.getItems();
    }

    public void clearChats() {
        model.clear();
    }

    /**
     * Registers the screen and reloads the shared smiley codes, so every new instance replaces the
     * vector used by all instances.
     */
    public ChatActionsScreen() {
        AppController.register(this);
        hintVisible = true;
        smileyCodes = AppController.getSortKeys(false);
    }


    // RosterItemListener
    public void onRosterItem(RosterItem rosterItem, Presence presence, int type) {
        onPresenceUpdate(rosterItem, presence, type);
    }

    /** The open chats, rooms and participants of the shared panel. */
    public Vector getChats() {
        // Null until the shared panel has been created.
        return model != null ? getItemList() : null;
    }

    public int getCount() {
        Vector chats = getChats();
        return chats != null ? chats.size() : 0;
    }

    /**
     * False until the panel exists and has an item list.
     */
    public boolean hasChatWith(RosterItem item) {
        return model != null && model.getItems() != null && containsItem(item);
    }

    /**
     * "Close all chats": ends every chat and leaves every room in the panel, as leaveCurrent does
     * for one entry, then empties the panel.
     */
    public void closeAll() {
        // Walks backwards and sends the same per-entry requests as leaveCurrent, then clears the
        // panel in one step instead of removing entries one by one. Groups only get leaveRoom and
        // are not removed as contacts.
        Vector chats = getChats();
        if (chats == null) {
            return;
        }
        for (int i = chats.size() - 1; i >= 0; i--) {
            Object item = chats.elementAt(i);
            if (item instanceof RosterItem) {
                RosterItem rosterItem = (RosterItem) item;
                AppController.getController().performAction(rosterItem, null, 15, false);
                if (rosterItem.getRoomName() != null) {
                    AppController.removeRoom(rosterItem);
                }
            } else if (item instanceof ContactGroup) {
                AppController.getController().leaveRoom(((ContactGroup) item).name);
            } else if (item instanceof ChatRoom) {
                ChatRoom room = (ChatRoom) item;
                room.joined = false;
                AppController.removeContact(room);
                AppController.getController().leaveRoom(room.name);
            }
        }
        clearChats();
    }

    /** Drops the open chats without telling the server: the session is being closed. */
    public void endAll() {
        // Safe to call before the panel exists; nothing is sent anywhere.
        if (model != null) {
            clearChats();
        }
    }

    /**
     * The same as endAll.
     */
    public void closeChats() {
        endAll();
    }

    /**
     * A presence from a room in the panel (XEP-0045). Mine (status 110) sets my role and affiliation
     * there, which decide the Manage menu, or ends my stay (left, kicked); an error means I could not
     * enter (e.g. a wrong password). Others' add a line when they join, leave or change role or
     * affiliation. False when no room here sent it.
     */
    public boolean onRoomPresence(Presence presence, int type) {
        // The parsed occupant holds the room name at 0, the nick at 1, the role at 2, the
        // affiliation at 3 and the status codes at 4. Element 4 is searched for " 110 " with a
        // space on each side.
        String[] occupant = AppController2.roomOccupant(presence);
        Object found = occupant == null || model == null ? null : findByName(occupant[0]);
        if (!(found instanceof ChatRoom)) {
            return false;
        }
        ChatRoom room = (ChatRoom) found;
        // The previous role and affiliation are read before the map is updated, so the comparisons
        // below see the old values.
        String[] old = (String[]) room.occupants.get(occupant[1]);
        if (type == 1) {
            // Type 1 marks the room as not joined, shows the error and changes no occupant entry.
            room.joined = false;
            manager.showMessage(AppController.getString((short) 296), true, false);
            return true;
        }
        if (occupant[4].indexOf(" 110 ") != -1) {
            room.role = occupant[2];
            room.affiliation = occupant[3];
            // A leave (type 3) about this user clears joined, and any other type sets it.
            room.joined = type != 3;
        }
        if (type == 3) {
            // A leave line is shown only if the nick was known.
            if (room.occupants.remove(occupant[1]) != null) {
                showParticipantLeft(room, occupant[1]);
            }
        } else {
            // Only one line is added per presence, with role taking precedence. For example, an
            // old {"participant", "member"} and a new {"moderator", "admin"} log only the role
            // change.
            room.occupants.put(occupant[1], new String[] {occupant[2], occupant[3]});
            if (old == null) {
                showParticipantJoined(room, occupant[1]);
            } else if (!old[0].equals(occupant[2])) {
                setParticipantRole(room, occupant[1]);
            } else if (!old[1].equals(occupant[3])) {
                setParticipantAffiliation(room, occupant[1]);
            }
        }
        // The menu is rebuilt because this user's role and affiliation may have changed.
        relayout();
        return true;
    }
}
