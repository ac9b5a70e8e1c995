/*
 * Runs the contact-list screen: it builds and repaints the roster list, assembles the main,
 * contact, "Me", group and notification menus as arrays of MenuItem ids, and acts on the chosen id
 * in onDialogClosed. Actions that need an answer store a code in spareValue before showing the
 * prompt. onScrollChanged reads that code when the answer arrives and then resets it to -1. The
 * vCard lookup pairs spareValue with manager.pendingRequestId so that onStanza accepts only the
 * matching reply. The selected entry is held in selection and the contact for the contact submenu
 * in selectedItem; several menu cases cast these, so they must be set before those menus open.
 */
package unnamed;

import com.quabedor.Quabedor;
import com.quabedor.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The listener methods at the end of the class only forward to handlers above: session events go
 * to onConnectionStateChanged, roster item events go to onRosterAction, and phone-worker events go
 * to the empty or message methods.
 */
public class RosterScreen extends BaseScreen implements CommandListener, StanzaListener,
																											 SessionEventListener, PhoneWorkerListener, DialogListener,
																											 RosterItemListener {

	/**
	 * Set only by getInstance. The constructor registers itself with AppController but not here,
	 * so an object made with new is not returned by getInstance.
	 */
	private static RosterScreen instance;
	public TextUtil rosterList;
	/**
	 * Written by setSelection, and holds either a ContactGroup or a RosterItem. Menu cases 15 and
	 * 97 cast it to RosterItem, so a contact must be selected when they fire. isGroupSelected and
	 * getSelectedItems branch on its type.
	 */
	private Object selection;

	/**
	 * The contact captured when the contact submenu (id 16) opens. Cases 18, 19 and 20 and the
	 * delete confirmation (spareValue 2) use it after the submenu has closed. clearSelection sets
	 * it back to null.
	 */
	private RosterItem selectedItem;

	/**
	 * Notification icons are loaded lazily in paintContent. reloadRoster drops the message, auth
	 * and chat icons when nothing is pending, so they are loaded again on next use; the file and
	 * voice icons stay cached.
	 */
	private static Image messageIcon;
	private static Image authIcon;
	private static Image chatIcon;
	private static Image fileIcon;
	private static Image voiceIcon;
	/**
	 * The presence icons are loaded once when the class is initialised. onlineBadge is a grayscale
	 * copy of the online icon, and the presence menu uses it for its invisible entry.
	 */
	private static Image onlineIcon = MediaHelper.loadIcon("nimbuzzonline");
	private static Image awayIcon = MediaHelper.loadIcon("away");
	private static Image dndIcon = MediaHelper.loadIcon("dnd");
	private static Image onlineBadge = TextUtil.toGrayscale(onlineIcon);

	public RosterScreen() {
		super();
		// Registers this screen with AppController and as the connection's session listener, so
		// that connection-state changes reach notifyEvent.
		AppController.setRosterScreen(this);
		AppController.getConnection().setSessionEventListener(this);
		// The bottom bar is built with the current bar height and font. onClose and onBack add or
		// subtract its height from the list height, so it must exist before either of them runs.
		scrollBar = new AppController(1, mainFont, bottomBarHeight, this);
		scrollBar.setVisible(true);
		hintVisible = true;
	}

	public static RosterScreen getInstance() {
		// The first call creates the screen, loads it and shows it. Later calls return the same
		// object without reloading, so fresh data needs reloadRoster or onRefresh.
		if (instance == null) {
			instance = new RosterScreen();
			instance.reloadRoster();
			instance.show();
		}
		return instance;
	}

	public void reloadRoster() {
		manager.updateTitle();
		manager.refreshStatus();
		// With nothing pending, setting notificationType to -1 stops paintContent drawing the
		// icon, and clearNotification closes the notification menu. Otherwise a refresh is
		// scheduled with the value 500. Both paths end by rebuilding the main menu.
		if (AppController2.getPendingNotifications() == 0) {
			messageIcon = null;
			authIcon = null;
			chatIcon = null;
			AppController2.notificationType = -1;
			clearNotification();
		} else {
			manager.scheduleRefresh(500);
		}
		onCommand();
	}

	public void populateItems() {
		// Builds a new list sized screenWidth by listHeight, so listHeight must already be set, as
		// setMenuVisible(false) does before calling this. The list is added to the screen before
		// load() fills it.
		setTitleImage(TextUtil.createTitleImage(boldFont, screenWidth, AppController.getString((short) 0)));
		rosterList = new TextUtil(screenWidth, listHeight, 1, 1, mainFont, this);
		addItem(rosterList);
		rosterList.load();
		onCommand();
	}

	protected int getContentHeight() {
		// Returns 0 until populateItems has built the list, so layout code can run before the list
		// exists.
		return rosterList != null ? rosterList.getContentHeight() : 0;
	}

	protected int getScrollOffset() {
		return rosterList != null ? rosterList.getScrollOffset() : 0;
	}

	public void reloadList() {
		rosterList.load();
	}

	public void onClose() {
		// onClose and onBack move listHeight by the bar height in opposite directions. Calls must
		// come in pairs, or the list height drifts by one bar height with each unpaired call.
		listHeight += scrollBar.getHeight();
		rosterList.setHeight(listHeight);
	}

	public void onBack() {
		listHeight -= scrollBar.getHeight();
		rosterList.setHeight(listHeight);
	}

	public void rebuildList() {
		// The main menu is rebuilt first so that its labels, such as the unread counts, match the
		// list that is then repainted.
		onCommand();
		rosterList.repaintList();
	}

	public void updateList(boolean flag) {
		onCommand();
		rosterList.update(flag);
	}

	public void onDialogClosed(final MenuItem item) {
		// Dispatches on the chosen menu id. Entries of submenus built here carry their own ids and
		// return through this same switch. Examples are the presence entries (84), the view
		// entries (27 to 32) and the tools entries (110 to 112). Cases ending in break fall out of
		// the method just as those ending in return.
		switch (item.id) {
			case 3:
				manager.showScreen(27);
				return;

			case 4:
				// Code 9 is read by onScrollChanged when the answer arrives. A result of 7 then
				// closes the application.
				spareValue = 9;
				manager.showDialog(7, null, null, AppController.getString((short) 853), this);
				return;

			case 5:
				manager.openNotifications();
				return;

			case 8: {
				// Presence menu: online, away, busy, invisible
				int iconOffsetX = onlineIcon.getWidth() - awayIcon.getWidth();
				int iconOffsetY = onlineIcon.getHeight() - awayIcon.getHeight();
				// Each entry is enabled only when its status differs from the current one, so the
				// current state cannot be chosen again. Away and busy overlay their icon on the
				// online icon, shifted by the size difference.
				int status = AppController.getPresenceState().status;
				// Entries 0 to 3 all carry id 84. Case 84 tells them apart by item.index, mapping
				// indexes 0, 1, 2 and 3 to presence values 0, 2, 4 and 5, the same values compared
				// here. Entry 4 (id 109) leads to the logout confirmation.
				MenuItem[] statusItems = new MenuItem[5];
				statusItems[0] = new MenuItem(84, AppController.getString((short) 469), onlineIcon,
						status != 0, false);
				statusItems[1] = new MenuItem(84, AppController.getString((short) 423), onlineIcon, awayIcon,
						iconOffsetX, iconOffsetY, status != 2, false);
				statusItems[2] = new MenuItem(84, AppController.getString((short) 444), onlineIcon, dndIcon,
						iconOffsetX, iconOffsetY, status != 4, false);
				statusItems[3] = new MenuItem(84, AppController.getString((short) 422), onlineBadge,
						status != 5, false);
				statusItems[4] = new MenuItem(109, AppController.getString((short) 82), onlineIcon.getHeight(),
						true, false);
				// Shows the entries as a titled menu when a menu was already open, and otherwise
				// as a child dialog of the chosen item.
				if (wasMenuOpen) {
					showMenu(statusItems, item, AppController.getString((short) 785));
					return;
				}
				pushChildDialog(statusItems, item, null);
				return;
			}

			case 9: {
				if (AppController.getUserSettings().offlineMode) {
					manager.openContactScreen(12, null);
					return;
				}
				// Without an offline mode, a non-empty address book opens the phone book directly.
				// An empty or null book asks first, with code 8, and on a positive answer
				// onScrollChanged starts the contact import.
				Bookmark[] bookmarks = AppController.getAddressBook();

				if ((bookmarks != null) && (bookmarks.length != 0)) {
					manager.openPhoneBook(8, bookmarks);
					return;
				}
				spareValue = 8;
				manager.showPrompt(7, null, AppController.getString((short) 369), this);
				return;
			}

			case 12:
				AccountInfo.setLoginMode(1);
				manager.getCommandBar().reset();
				return;

			case 15:
				manager.openProfile(((RosterItem) this.selection).jid, 1);
				return;

			case 16: {
				// Saves the selection, because later cases 18 to 20 run after this submenu has
				// replaced the context. Remove is disabled for locked contacts, and recommend is
				// disabled when cannotBeRecommended is true.
				selectedItem = (RosterItem) this.selection;
				MenuItem[] contactItems = new MenuItem[3];
				contactItems[0] = new MenuItem(18, AppController.getString((short) 740), null, true, false);
				contactItems[1] = new MenuItem(19, AppController.getString((short) 31), null,
						!selectedItem.isLocked(), false);
				contactItems[2] = new MenuItem(20, AppController.getString((short) 746), null,
						!selectedItem.cannotBeRecommended(), false);
				pushChildDialog(contactItems, item, null);
				return;
			}

			case 18:
				manager.openContactScreen(4, selectedItem);
				break;

			case 19:
				// Code 2 makes a positive answer (7) in onScrollChanged remove selectedItem, send
				// it presence type 4 and rebuild the list.
				spareValue = 2;
				manager.showPrompt(7, null, AppController.formatString((short) 438,
						selectedItem.getDisplayName()), this);
				return;

			case 20:
				manager.openContactScreen(5, selectedItem);
				return;

			case 27:
				manager.setViewMode(9);
				return;

			case 28:
				manager.setViewMode(1);
				return;

			case 29:
				manager.setViewMode(5);
				return;

			case 30:
				manager.setViewMode(2);
				return;

			case 31:
				manager.setViewMode(3);
				return;

			case 32: {
				ChatActionsScreen chat = manager.getChatScreen();

				// Open chats are closed before the session is cleared and the roster is shown
				// again.
				if ((chat != null) && (chat.getChats().size() > 0)) {
					chat.closeAll();
				}

				AppController2.setChatsOpen(false);
				AppController.clearSession();
				AppController.getChatManager().closeChats();
				manager.returnToRoster();
				return;
			}

			case 48:
				manager.openProfile(null, 5);
				return;

			case 49:
				manager.openProfile(null, 9);
				return;

			case 52:
				manager.openContactScreen(2, null);
				return;

			case 55: {
				// The last entry (112) is always present, and one more entry is added when file
				// sharing is on; item 0 adds one further slot. With file sharing on, the menu
				// holds 110, 111 and 112. With it off, it holds 110 and 112, and posTools stays 1.
				int tools = 1;
				if (manager.fileSharingEnabled) {
					tools++;
				}

				MenuItem[] toolsMenu = new MenuItem[1 + tools];
				toolsMenu[0] = new MenuItem(110, AppController.getString((short) 452), null, true, false);
				int posTools = 1;
				if (manager.fileSharingEnabled) {
					toolsMenu[posTools] = new MenuItem(111, AppController.getString((short) 451), null, true, false);
					posTools++;
				}
				toolsMenu[posTools] = new MenuItem(112, AppController.getString((short) 430), null, true, false);
				if (!wasMenuOpen) {
					pushChildDialog(toolsMenu, item, null);
					return;
				}
				showMenu(toolsMenu, item, AppController.getString((short) 785));
				return;
			}

			case 58:
				manager.openLog(8);
				return;

			case 59:
				manager.openLog(2);
				return;

			case 60:
				manager.openNotifications();
				return;

			case 61: {
				int unread = AppController.getUnreadCount(1);
				String logsTitle = AppController.getString((short) 793);
				// The unread count is appended only when positive. With 3 unread, the title
				// becomes the label followed by " (3)".
				if (unread > 0) {
					logsTitle = logsTitle + " (" + unread + ")";
				}
				showMenu(new MenuItem[] {
						new MenuItem(58, logsTitle, null, true, false),
						new MenuItem(59, AppController.getString((short) 483), null, true, false) }, item, null);
				return;
			}

			case 64:
				manager.openLog(5);
				return;

			case 65:
				manager.openLog(1);
				return;

			case 76:
				// A group with reachable members starts group action 17, and anything else opens
				// the dialer. Both paths clear the call targets first.
				if (isGroupSelected()) {
					manager.setCallTargets((RosterItem[]) null);
					manager.startAction(17, -1);
					return;
				}
				manager.setCallTargets((RosterItem[]) null);
				manager.openDialer();
				return;

			case 78:
				// With one unread event of type 6 or none, openFileTransfer opens it directly; it
				// does nothing when no event exists. With more than one, the event list opens.
				if (AppController.getUnreadCount(6) <= 1) {
					openFileTransfer();
					return;
				}
				manager.openEventList(6, true);
				return;

			case 82:
				manager.openEventList(6, true);
				return;

			case 84:
				switch (item.index) {
					case 0:
						AppController.setPresence(0);
						break;
					case 1:
						AppController.setPresence(2);
						break;
					case 2:
						AppController.setPresence(4);
						break;
					case 3:
						// Going invisible asks for confirmation until invisibleConfirmed is set.
						// The answer comes back to onScrollChanged as result 76, which then sets
						// presence 5.
						if (!AppController.getUserSettings().invisibleConfirmed) {
							manager.confirm(76, this);
							break;
						}
						AppController.setPresence(5);
						break;
					default:
						break;
				}
				// Runs for every index, including while the invisible confirmation is still open.
				rosterList.refresh();
				manager.repaint();
				return;

			case 87: {
				if (isGroupSelected()) {
					manager.startAction(18, -1);
					return;
				}
				// For a single contact, getSelectedItems wraps it in a one-element array. A group
				// without reachable members also lands here and passes that group's (possibly
				// empty) reachable members.
				RosterItem[] items = getSelectedItems();
				manager.openComposer(30, null, false, items, null, 0L);
				return;
			}

			case 89:
				manager.openLog(7);
				return;

			case 91:
				spareValue = 3;
				AccountInfo.setLoginMode(2);
				manager.getCommandBar().reset();
				return;

			case 92:
				// For a single contact the targets are set before the transfer check, and the
				// files are sent only if the check allows it. A group uses the check with true and
				// starts action 19. When the check fails, nothing else happens.
				if (!isGroupSelected()) {
					RosterItem[] targets = getSelectedItems();
					manager.setTargets(targets);
					if (manager.checkTransferAllowed(false)) {
						manager.sendFiles(targets);
						return;
					}
					break;
				}
				if (manager.checkTransferAllowed(true)) {
					manager.startAction(19, -1);
					return;
				}
				break;

			case 97: {
				// Code 6 marks a vCard request as live. The reply is accepted in onStanza only
				// while spareValue is not -1 and its id equals the stored jid plus resource.
				// onKeyReleased cancels by clearing both.
				spareValue = 6;
				RosterItem contact = (RosterItem) this.selection;
				AppController.getConnection().setStanzaListener(this);
				manager.showPrompt(1, null, AppController.formatString((short) 398, contact.getDisplayName()), this);
				manager.pendingRequestId = contact.jid + contact.getResource();
				AppController.getConnection().sendVCardRequest(manager.pendingRequestId);
				return;
			}

			case 100: {
				// The size starts at 4 fixed entries, adds 1 for file sharing, always adds 1 for
				// the call entry (104), and adds 1 for voice. With both features on, it reaches 7:
				// 101, 108, 102, 106, 104, 105 and 107.
				int itemCount = 4;
				boolean hasFileSharing = false;
				if (manager.fileSharingEnabled) {
					itemCount = 4 + 1;
					hasFileSharing = true;
				}
				boolean hasVoice = false;
				itemCount++;
				if (manager.isVoiceEnabled()) {
					hasVoice = true;
					itemCount++;
				}
				ContactGroup group = AppController.getCurrentGroup();
				boolean canSendFile = false;
				// Without a current group, both flags stay false, so the send-file, call,
				// file-sharing and voice entries are all shown disabled.
				if (group != null) {
					canSendFile = group.canSendFile();
				}
				boolean canCall = false;
				if (group != null) {
					canCall = group.canCall();
				}
				String unreadText = "";
				int unread = AppController2.getUnreadTotal();
				if (unread > 0) {
					unreadText = "" + " (" + unread + ")";
				}
				MenuItem[] groupItems = new MenuItem[itemCount];
				groupItems[0] = new MenuItem(101, AppController.getString((short) 793) + unreadText, null, true,
						false);
				groupItems[1] = new MenuItem(108, AppController.getString((short) 751), null, true, false);
				groupItems[2] = new MenuItem(102, AppController.getString((short) 483), null, true, false);
				groupItems[3] = new MenuItem(106, AppController.getString((short) 480), null, canSendFile, false);
				int pos = 4;
				if (true) {
					groupItems[pos] = new MenuItem(104, AppController.getString((short) 753), null, canCall, false);
					pos++;
				}
				if (hasFileSharing) {
					groupItems[pos] = new MenuItem(105, AppController.getString((short) 481), null, canCall, false);
					pos++;
				}
				if (hasVoice) {
					groupItems[pos] = new MenuItem(107, AppController.getString((short) 482), null, canCall, false);
				}
				showMenu(groupItems, item, AppController.getString((short) 786));
				return;
			}

			case 101:
				manager.openLog(8);
				return;

			case 102:
				manager.openEventList(2, true);
				return;

			case 104:
				manager.setCallTargets((RosterItem[]) null);
				manager.startAction(17, -1);
				return;

			case 105:
				manager.startAction(18, -1);
				return;

			case 106: {
				ContactGroup group = AppController.getCurrentGroup();
				// Selects the current group and then clears the contact, then takes the same path
				// as case 91. With no current group, nothing happens.
				if (group != null) {
					setSelection(group);
					clearSelection();
					spareValue = 3;
					AccountInfo.setLoginMode(2);
					manager.getCommandBar().reset();
					return;
				}
				break;
			}

			case 107:
				if (manager.checkTransferAllowed(true)) {
					manager.startAction(19, -1);
					return;
				}
				break;

			case 108:
				manager.openScreen(51, null);
				return;

			case 109:
				spareValue = 10;
				manager.showDialog(7, null, null, AppController.getString((short) 854), this);
				return;

			case 110:
				manager.fromTools = true;
				manager.openDialer();
				return;

			case 111:
				manager.fromTools = true;
				manager.openScreen(30, null);
				return;

			case 112:
				AppController.prepareReconnect();
				AppController.getConnection().reconnect();
				return;

			case 113: {
				MenuItem[] options = new MenuItem[2];
				// Only the option that is not active is enabled. When sorted by network, only 118
				// can be picked, and it turns sorting off.
				boolean enabled = AppController.isSortedByNetwork();
				options[0] = new MenuItem(117, AppController.getString((short) 264), null, !enabled, false);
				options[1] = new MenuItem(118, AppController.getString((short) 671), null, enabled, false);
				showMenu(options, item, AppController.getString((short) 785));
				return;
			}

			case 114:
				AppController.toggleShowOffline();
				// The list is marked dirty before the rebuild so the toggled offline filter is
				// applied to its contents.
				markListDirty();
				rebuildList();
				return;

			case 115:
				manager.openSettings(2);
				return;

			case 116: {
				MenuItem[] viewItems = new MenuItem[8];
				viewItems[0] = new MenuItem(27, AppController.getString((short) 428), null, true, false);
				viewItems[1] = new MenuItem(28, AppController.getString((short) 458), null, true, false);
				viewItems[2] = new MenuItem(29, AppController.getString((short) 476), null, true, false);
				// Entries built with false are separators. The close-all-chats entry (32) is
				// enabled only when the chat manager exists and has at least one chat.
				viewItems[3] = new MenuItem(false);
				viewItems[4] = new MenuItem(30, AppController.getString((short) 437), null, true, false);
				viewItems[5] = new MenuItem(31, AppController.getString((short) 436), null, true, false);
				viewItems[6] = new MenuItem(false);
				viewItems[7] = new MenuItem(32, AppController.getString((short) 431), null,
						AppController.getChatManager() != null && AppController.getChatManager().getCount() != 0, false);
				showMenu(viewItems, item, AppController.getString((short) 781));
				return;
			}

			case 117:
				AppController.setSortedByNetwork(true);
				rebuildList();
				return;

			case 118:
				AppController.setSortedByNetwork(false);
				rebuildList();
				return;

			case 121: {
				MenuItem[] refreshItems = new MenuItem[2];
				String connectText;
				// The label shows the action that the toggle in case 114 will take, depending on
				// whether offline contacts are shown now.
				if (AppController.isShowingOffline()) {
					connectText = AppController.getString((short) 485);
				} else {
					connectText = AppController.getString((short) 632);
				}
				refreshItems[0] = new MenuItem(114, connectText, null, true, false);
				refreshItems[1] = new MenuItem(113, AppController.getString((short) 487), null, true, true);
				showMenu(refreshItems, item, AppController.getString((short) 785));
				return;
			}

			case 122:
				manager.openPhoneBook();
				return;

			default:
				break;
		}
	}

	public void onStanza(IqStanza cg, int event) {

		switch (event) {

		// Event 4 carries an error. A vCard result always gets message 295, with an empty
		// description when none is given, and replaces any error text. A file-list result with no
		// error text gets the generic 296. Any other stanza without error text is ignored.
		case 4: {
			String error = AppController2.getErrorText(cg);

			if ((error == null) && (AppController2.isFileListResult(cg))) {
				error = AppController.getString((short) 296);
			} else if (AppController2.isVCardResult(cg)) {
				String desc = AppController2.getErrorDescription(cg);

				if (desc == null) {
					desc = "";
				}

				error = AppController.formatString((short) 295, desc);
			}
			if (error != null) {
				manager.closeDialog(); // the request's "Please wait..." gives way to the message
				manager.showMessage(error, true, false);
				return;
			}
			break;
		}

		default:
			if (AppController2.isHomePageResult(cg)) {
				String page = AppController2.getHomePage(cg);
				UserSettings settings = AppController.getUserSettings();
				// An empty or null home page switches the setting off. The page is still stored as
				// jid, null included.
				settings.enabled = (page != null) && (page.length() > 0);
				AppController.getUserSettings().jid = page;
				manager.showScreen(24);
				return;
			}

			if (AppController2.isFileListResult(cg)) {
				Vector files = AppController2.getFiles(cg);

				if ((files != null) && (files.size() > 0)) {
					// A non-empty list opens the composer in mode 21 for voice messages and mode
					// 20 otherwise. An empty or null list shows message 381 with the label for the
					// requested type.
					if (!manager.requestType.equals("voicemessage")) {
						manager.openComposer(20, files, false, null, null, 0L);
					} else {
						manager.openComposer(21, files, false, null, null, 0L);
					}

					manager.closeDialog();
					return;
				}
				String loc = AccountInfo.getTypeLabel(manager.requestType);
				manager.showMessage(AppController.formatString((short) 381, loc), false, false);
				break;
			}

			// Replies that arrive after onKeyReleased has reset spareValue to -1 and cleared the
			// request id are dropped here.
			if (AppController2.isVCardResult(cg) && (spareValue != -1)
					&& (cg.getId().equals(manager.pendingRequestId))) {
				manager.showVCard(cg);
				manager.closeDialog();
				return;
			}
			break;
		}
	}

	private AppController2 findFirstUnread(int senderId) {

		// Returns the first event not yet read. If every event is read, the loop ends on the last
		// one, so that one is returned: for events read, read, it gives the second. A null or
		// empty list gives null.
		Vector unreadMessage = AppController.getEvents(senderId, false);

		if ((unreadMessage != null) && (unreadMessage.size() > 0)) {
			AppController2 handler = null;

			for (int i = 0; i < unreadMessage.size(); i++) {
				handler = (AppController2) unreadMessage.elementAt(i);
				if (!handler.read) {
					break;
				}
			}
			return handler;
		}
		return null;
	}

	private void openFileTransfer() {

		// The event is marked read before the screen opens, so a second call moves on to the next
		// unread transfer.
		AppController2 handler = findFirstUnread(6);

		if (handler != null) {

			AppController.markRead(6, handler.eventId, true);

			String status = AppController.getEventText(6, handler.eventId);
			AccountInfo fileItem = new AccountInfo(
					handler.fileName,
					false,
					null,
					null,
					status);

			fileItem.sizeBytes = handler.fileSize; fileItem.address = handler.sender; fileItem.displayName = handler.nickname;
			fileItem.eventId = handler.eventId;
			manager.openScreen(12, fileItem);
		}
	}

	public void showContactMenu(RosterItem item) {

		// Cases 15, 16 and 97 read this.selection rather than item, so the selection must already
		// be this contact when the menu opens.
		boolean canViewProfile = item.canViewProfile();

		boolean subscribed = item.isDisplayable(false);

		boolean online = item.isOnline();

		item.getPresenceType();

		boolean invitable = item.isInvitable();

		boolean canCall = item.canReceiveFiles();

		String chatTitle = AppController.getString((short) 488);
		ChatActionsScreen chat = manager.getChatScreen();
		boolean hasVoice = false;
		// When a chat with this contact is already open, the first entry uses label 434 instead of
		// 488.
		if ((chat != null) && chat.hasChatWith(item)) {
			chatTitle = AppController.getString((short) 434);
		}

		// The array has dialogsNumber + 1 slots. That makes 6 fixed slots (chat, profile, 91,
		// call, separator and 16), plus one each for invitable, voice and file sharing. With all
		// three, there are 9 slots.
		int dialogsNumber = 5;

		if (invitable) {
			dialogsNumber++;
		}

		if (manager.isVoiceEnabled()) {
			dialogsNumber++;
			hasVoice = true;
		}

		boolean hasFileSharing = manager.fileSharingEnabled;
		if (hasFileSharing) {
			dialogsNumber++;
		}

		MenuItem[] dialogs = new MenuItem[dialogsNumber + 1];
		int pos = 0;

		dialogs[pos++] = new MenuItem(12, chatTitle, null, subscribed, false);

		dialogs[pos++] = new MenuItem(97, AppController.getString((short) 475), null, canViewProfile, false);

		dialogs[pos++] = new MenuItem(91,
				AppController.getString((short) 480), null,
				online, false);

		if (hasVoice) {
			dialogs[pos++] = new MenuItem(92,
					AppController.getString((short) 482), null,
					online, false);
		}

		if (true) {
			dialogs[pos++] = new MenuItem(76,
					AppController.getString((short) 753), null,
					canCall, false);
		}

		if (hasFileSharing) {
			dialogs[pos++] = new MenuItem(87,
					AppController.getString((short) 481), null,
					canCall, false);
		}

		if (invitable) {
			dialogs[pos++] = new MenuItem(15, AppController.getString((short) 496), null, true, false);
		}

		// pos now points just past the last optional entry, so the separator and entry 16 fill
		// exactly the final two slots of the array.
		dialogs[pos] = new MenuItem(false);

		dialogs[pos + 1] = new MenuItem(16, AppController.getString((short) 470), null, true, true);

		pushDialog(MenuItem.createMenu(dialogs, this, this, item.getDisplayName()));
	}

	// Searches the start group first, then wraps through the following groups until it is back at the start
	private void searchFrom(String filter, int direction, ContactGroup initialGroup, int firstContact) {
		// A null start group means no enclosing group was found, so nothing is searched.
		if (initialGroup == null) {
			return;
		}

		boolean isEnd = false;
		int pos = findMatch(filter, initialGroup, firstContact, direction);
		int round = firstContact;
		// Each pass asks the list for the group after round. The loop stops on a match, when no
		// further group exists, or when the search comes back to the group at firstContact.
		while ((pos == -1) && !isEnd) {
			ContactGroup group = rosterList.findGroup(round, true);
			if (group != null) {
				round = group.index;
				if (group.index == firstContact) {
					if (group.index == firstContact) {
						isEnd = true;
					}
					continue;
				} else {
					pos = findMatch(filter, group, round, -1);
				}
			} else {
				isEnd = true;
			}
		}

		// Nothing changes when no group holds a match, so the selection stays where it was.
		if (pos != -1) {
			rosterList.setSelectedIndex(pos);
			rosterList.scrollToSelection();
			manager.repaint();
		}
	}

	private int findMatch(String filter, ContactGroup g, int startIndex, int selectIndex) {
		Vector contacts = g.getSortedItems();
		String[] name = new String[contacts.size()];

		int iDirectionOffset = 0;

		// A selectIndex other than -1 rotates the labels to start at selectIndex - startIndex.
		// With startIndex 10, selectIndex 12 and 5 contacts, the order is "13", "14", "15", "11",
		// "12". Every caller in this class passes -1, so the offset stays 0.
		if (selectIndex != -1) {
			iDirectionOffset = selectIndex - startIndex;
		}

		int iIndex = 0;
		for (int contactIndex = iDirectionOffset; contactIndex < contacts.size(); contactIndex++) {
			RosterItem item = (RosterItem) contacts.elementAt(contactIndex);
			// Each label is the contact's list number, startIndex + contactIndex + 1, followed by
			// its name, so the filter can match either.
			name[iIndex] = (startIndex + contactIndex + 1) + " "
			+ item.getDisplayName();
			iIndex++;
		}
		for (int contactIndex = 0; contactIndex < iDirectionOffset; contactIndex++) {
			RosterItem item = (RosterItem) contacts.elementAt(contactIndex);
			name[iIndex] = (startIndex + contactIndex + 1) + " "
			+ item.getDisplayName();
			iIndex++;
		}
		return TextUtil.indexOfMatch(name, filter);
	}

	public void onCommand(String command) {
		// A null, empty or whitespace-only command does nothing.
		if ((command == null) || command.trim().equals("")) {
			return;
		}
		Object selected = rosterList.getSelected();
		int selectedPos = rosterList.getSelectedIndex();
		if ((selected != null) && selected instanceof RosterItem) {
			ContactGroup previousGroup = null;
			int iCounter = 0;
			int previousJumpOffset = -1;
			// Walks upward from the selected contact to its group header. If the contact is at 7
			// and the header at 5, two rows are counted, and the offset is 7 - 2 = 5, the header's
			// position.
			for (int groupIndex = selectedPos; groupIndex >= 0; groupIndex--) {
				Object comp = rosterList.getItem(groupIndex);
				if ((comp != null) && comp instanceof ContactGroup) {
					previousJumpOffset = selectedPos - iCounter;
					previousGroup = (ContactGroup) comp;
					break;
				} else {
					iCounter++;
				}
			}

			searchFrom(command, -1, previousGroup, previousJumpOffset);
		} else if ((selected != null) && selected instanceof ContactGroup) {
			ContactGroup currentGroup = (ContactGroup) selected;
			// An expanded group records the selected position as its index. A collapsed one is
			// looked up again by position.
			if (currentGroup.expanded) {
				currentGroup.index = selectedPos;
			} else {
				currentGroup = rosterList.findGroup(selectedPos, false);
			}
			if (currentGroup != null) {
				searchFrom(command, -1, currentGroup, currentGroup.index);
			}
		} else if ((selected != null) && selected instanceof GroupBase) {
			GroupBase newForm = (GroupBase) selected;
			ContactGroup currentGroup = null;
			currentGroup = rosterList.findGroup(selectedPos,
					newForm.visible);

			if (currentGroup != null) {
				searchFrom(command, -1, currentGroup, currentGroup.index);
			}
		} else if (selected != null) {
			ContactGroup currentGroup = null;
			currentGroup = rosterList.findGroup(selectedPos, false);
			if (currentGroup != null) {
				searchFrom(command, -1, currentGroup, currentGroup.index);
			}
		}
		if (selectedPos < 0) {
			return;
		}
	}

	public void onScrollChanged(int result) {
		// The dialog is closed before any action runs. Every path then resets spareValue to -1, so
		// an old code cannot trigger an action on a later answer.
		manager.closeDialog();
		switch (result) {

		case 3:
			switch (spareValue) {
			case 3:
				manager.returnToRoster();
				break;
			default:
				break;
			}
			break;

		case 7:
			switch (spareValue) {
			case 2:
				AppController.removeContact(selectedItem);
				AppController.getConnection().sendPresence(
						selectedItem.jid,
						null,
						4, null);
				rebuildList();
				manager.showPrompt(3, null, AppController.getString((short) 861),
						this);
				break;

			case 8:
				manager.showDialog(38, null, null, AppController.getString((short) 389),
						this);
				// The import reports back through onConnectionsLoaded, which shows the phone book
				// and closes this wait dialog.
				new PhoneWorker(this).importContacts();
				break;

			case 9:
				manager.showDialog(16, null, null, AppController.getString((short) 407),
						this);
				Quabedor.closeApp();
				break;

			case 10: {
				ChatActionsScreen chat = manager.getChatScreen();

				if ((chat != null) && (chat.getChats().size() > 0)) {
					chat.endAll();
				}

				manager.returnToRoster();
				manager.exitToLogin();
				break;
			}

			default:
				break;
			}
			break;

		case 76:
			AppController.setPresence(5);
			break;

		default:
			break;
		}
		spareValue = -1;
	}

	public void paintContent(Graphics g) {
		Image icon = null;
		// The icon is drawn only while no scroll bar is active, a notification type is set, no
		// main or alternate menu is open, the dialog stack is empty and no popup is shown.
		if (((scrollBar == null) || !scrollBar.isActive())
				&& (AppController2.notificationType != -1)
				&& !altMenuOpen
				&& !mainMenuOpen && ((dialogs == null) || dialogs.empty())
				&& (manager.getPopup() == null)) {
			if (messageIcon == null) {
				messageIcon = MediaHelper.loadIcon("notificationmessage");
			}
			int iconHeight = messageIcon == null ? 0 : messageIcon
					.getHeight();
			// The position is computed from the message icon's height for every type. With
			// screenWidth 240 and height 16, x is 240 - 5 - 1 - 16 - 1 = 217. With screenHeight
			// 320 and a bar of 30, y is 290 + 7 = 297, centred in the bar.
			int imageX = (screenWidth - 5 - 1 - iconHeight - 1);
			int imageY = screenHeight
			- bottomBarHeight
			+ ((bottomBarHeight - iconHeight) / 2);

			// Types 1, 4, 5, 6 and 7 each select an icon, loaded on first use. Any other type
			// leaves icon null, and nothing is drawn.
			switch (AppController2.notificationType) {

			case 1:
				if (messageIcon == null) {
					messageIcon = MediaHelper
							.loadIcon("notificationmessage");
				}
				icon = messageIcon;
				break;

			case 4:
				if (authIcon == null) {
					authIcon = MediaHelper.loadIcon("notificationauth");
				}
				icon = authIcon;
				break;

			case 5:
				if (chatIcon == null) {
					chatIcon = MediaHelper.loadIcon("notificationchat");
				}
				icon = chatIcon;
				break;

			case 6:
				if (fileIcon == null) {
					fileIcon = MediaHelper.loadIcon("notificationfile");
				}
				icon = fileIcon;
				break;

			case 7:
				if (voiceIcon == null) {
					voiceIcon = MediaHelper
							.loadIcon("notificationvoicemail");
				}
				icon = voiceIcon;
				break;

			default:
				break;
			}

			if (icon != null) {
				g.drawImage(icon, imageX, imageY, Graphics.LEFT
						| Graphics.TOP);
			}
		}
	}

	public void paintBackground(Graphics g) {
		// The gradient covers only the title area above listTop. The title is centred there: with
		// listTop 40 and a title 20 high, y is 10.
		MediaHelper.drawGradientRows(g, 0, 0, screenWidth, listTop);
		if (titleImage != null) {
			int imageX = (screenWidth - titleImage.getWidth()) / 2;
			int imageY = (listTop) / 2
			- (titleImage.getHeight() / 2);
			g.drawImage(titleImage, imageX, imageY, Graphics.LEFT
					| Graphics.TOP);
		}
	}

	public void setMenuVisible(boolean flag) {
		if (flag) {
			show();
		} else {
			// Closes the menus and clears both hints, then sizes the list to the space between the
			// title area and the bottom bar. layout removes the old items before populateItems
			// adds the new list, and invalidate then repaints.
			closeMenu();
			setLeftHint(null);
			setRightHint(null);
			listHeight = screenHeight - listTop - bottomBarHeight;
			contentHeight = listHeight;
			layout();
			populateItems();
			invalidate();
		}
	}

	public void onRefresh() {

		// Re-registers so that connection state changes reach this screen again. The roster is
		// reloaded only when this screen is on top, and the main menu is rebuilt in either case.
		AppController.getConnection().setSessionEventListener(this);

		if (isVisible()) {
			reloadRoster();
		}
		onCommand();
	}

	public void onDataChunk(byte[] data, long offset) {
	}

	public void onElement(XmlElement event) {
	}

	public void onListReceived(int type, Vector list) {
	}

	public void onAccountEvent(int type, AccountInfo info) {
	}

	public void refreshItems() {
		// The list is cleared and rebuilt, and the bar is resized to the current height and font,
		// before the final update.
		rosterList.clear();
		rosterList.rebuild();
		if (scrollBar != null) {
			scrollBar.resize(bottomBarHeight, mainFont);
		}
		rosterList.update(true);
	}

	public void markListDirty() {
		// This and setListData do nothing until populateItems has created the list.
		if (rosterList != null) {
			rosterList.dirty = true;
		}
	}

	public void setListData(Object newData) {
		if (rosterList != null) {
			rosterList.setData(newData);
		}
	}

	public void onWarning(Exception e, boolean forceAlert) {
	}

	public void onRawData(byte[] rawData) {
	}

	public void onError(Exception e) {
		// A SecurityException shows fixed text 541. Any other error shows its own message.
		if (e instanceof SecurityException) {
			manager.showMessage(AppController.getString((short) 541), false, false);
		} else {
			manager.showMessage(e.getMessage(), true, false);
		}
	}

	public void onRosterAction(RosterItem contact, Presence stanzaPresence, int type) {
		switch (type) {
		// Types 2 and 3 redraw the contact's row through showItemMenu, which updates and repaints
		// the list rather than opening a menu. Type 8 rebuilds the whole list.
		case 2:
		case 3:
			if (contact != null) {
				showItemMenu(contact);
			}
			break;

		case 8:
			rebuildList();
			break;

		default:
			break;
		}
	}

	public boolean isGroupSelected() {
		// True only for a group with reachable members. An empty group makes callers take their
		// single-contact path.
		return (selection instanceof ContactGroup) ? ((ContactGroup) selection)
				.hasReachableMembers() : false;
	}

	public RosterItem[] getSelectedItems() {
		// Anything that is not a group is cast to RosterItem. A null selection gives a one-element
		// array holding null.
		return (!(selection instanceof ContactGroup)) ? new RosterItem[] { (RosterItem) selection }
		: ((ContactGroup) selection).getReachableMembers();
	}

	public void showItemMenu(RosterItem item) {
		rosterList.updateItem(item);
		rosterList.repaintList();
	}

	public void showSearchResults(Bookmark[] bookmarks) {
		manager.showPhoneBook(bookmarks, true);
		manager.closeDialog();
	}

	public void showGroupMenu() {

		MenuItem[] dialogs = new MenuItem[5];

		int pos = 0;

		// The first and fourth entries both carry id 48, so either one opens the profile in mode
		// 5.
		dialogs[pos++] = new MenuItem(48, AppController
				.getString((short) 471), null, true, false);

		dialogs[pos++] = new MenuItem(8,
				AppController.getString((short) 484), false,
				true);

		dialogs[pos++] = new MenuItem(49,
				AppController.getString((short) 443), null,
				true, false);

		dialogs[pos++] = new MenuItem(48, AppController
				.getString((short) 808), null, true, false);

		dialogs[pos++] = new MenuItem(55,
				AppController.getString((short) 788), false,
				true);

		pushDialog(MenuItem.createMenu(dialogs, this, this, AppController.getString((short) 785)));
	}

	public void onLeftSoftKey() {
	}

	public void onFireKey() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onIndexChanged(int result) {
		// Result 16 exits the application. Any other result only closes the dialog.
		if (result != 16) {
			manager.closeDialog();
			return;
		}
		Quabedor.exitApp();
	}

	public void setSelection(Object item) {
		// The command bar gets the same object as its context, so its commands match the list
		// selection.
		selection = item;
		manager.getCommandBar().setContext(item);
	}

	public void clearSelection() {
		// Only the submenu contact and the command bar context are cleared; selection itself is
		// left as it was.
		selectedItem = null;
		manager.getCommandBar().clearContext();
	}

	public void onKeyReleased(int keyCode) {
		// Cancels any pending request. Key 1 also detaches this screen as stanza listener, so a
		// late vCard reply is no longer delivered here.
		if (keyCode == 1) {
			AppController.getConnection().setStanzaListener(null);
		}

		manager.pendingRequestId = null;
		spareValue = -1;

		manager.closeDialog();
	}

	public boolean onKeyPressed(int keyCode, int action) {
		return false;
	}

	public void onConnectionStateChanged(int state) {
		// States 1 to 3 reload the roster when this screen is current and its main menu is closed.
		// Only state 1 marks the manager as connected.
		if ((state == 1)
				|| (state == 2)
				|| (state == 3)) {
			if (manager.getCurrentScreen() == this && !mainMenuOpen) {
				reloadRoster();
			}
			if (state == 1) {
				manager.setConnected(true);
			}
		}
	}

	public void refreshNotifications() {
		if (AppController2.notificationType != -1) {
			showNotificationMenu(false);
		}
	}

	public void showNotificationMenu(boolean openMainMenu) {
		int all = 0;
		int unreadTypes = 0;

		int lastType = -1;
		// Adds up all unread counts. lastType ends as the highest type index with unread items,
		// and unreadTypes counts how many types have any.
		for (int n = 0; n < AppController2.unreadCounts.length; n++) {
			all += AppController2.unreadCounts[n];
			if (AppController2.unreadCounts[n] > 0) {
				lastType = n;
				unreadTypes++;
			}
		}

		// More than one unread item across several types builds the notification menu, or opens
		// log 8 when called for the main menu. Several items of one type open that type's list.
		// With counts 2 at index 0 and 1 at index 5, all is 3 across two types, so the menu is
		// built.
		if (all > 1) {
			if (unreadTypes != 1) {
				if (openMainMenu) {
					manager.openLog(8);
					return;
				}
				AppController.getConnection().setSessionEventListener(this);
				if (altMenu != null) {
					altMenu = null;
				}
				int menuPosition = 0;
				int chatCount = 0;
				if (true) {
					chatCount = AppController.getUnreadCount(1);
				}
				boolean chats = false;
				boolean events = false;
				boolean vmails = false;
				boolean files = false;
				int chatCommand = 61;
				boolean notifications = false;
				int filesCount = AppController.getFileCount();
				int eventsCount = AppController.getUnreadCount(6);
				int voicemailCount = AppController.getUnreadCount(7);
				if (true) {
					chatCommand = 65;
				}

				String notificationTxt = AppController.getString((short) 463);
				if (chatCount > 0) {
					chats = true;
					notificationTxt += (" (" + chatCount + ")");
					menuPosition = 0 + 1;
				}
				String voicemailTxt = AppController.getString((short) 94);
				if (voicemailCount > 0) {
					menuPosition++;
					voicemailTxt += (" (" + voicemailCount + ")");
					vmails = true;
				} else if (false) {
					vmails = true;
					menuPosition++;
				}
				String filesTxt = AppController.getString((short) 88);
				if (filesCount > 0) {
					menuPosition++;
					filesTxt += (" (" + filesCount + ")");
					files = true;
				}
				if (manager.hasNotifications()) {
					notifications = true;
					menuPosition++;
				}
				int eventsCommand = 82;
				if (true) {
					eventsCommand = 78;
				}
				String others = AppController.getString((short) 41);
				if (eventsCount > 0) {
					others += (" (" + eventsCount + ")");
				}
				if (false || (true && eventsCount > 0)) {
					events = true;
					menuPosition++;
				}

				// The array holds exactly one slot per flag set above. It is filled in the order
				// notifications, chats (65), voicemail (89), events (78) and files (64).
				MenuItem[] dialogs = new MenuItem[menuPosition];

				int slot = 0;

				if (notifications) {
					dialogs[slot++] = new MenuItem(60, AppController.getString((short) 464), null, true, false);
				}
				if (chats) {
					dialogs[slot++] = new MenuItem(chatCommand, notificationTxt, null, true, false);
				}
				if (vmails) {
					dialogs[slot++] = new MenuItem(89, voicemailTxt, null, true, false);
				}
				if (events) {
					dialogs[slot++] = new MenuItem(eventsCommand, others, null, true, false);
				}
				if (files) {
					// This is the last entry that can be written, so slot is not advanced.
					dialogs[slot] = new MenuItem(64, filesTxt, null, true, false);
				}

				// The new menu replaces any earlier one, and altMenuOpen hides the bottom-bar icon
				// while it is shown.
				altMenu = new ScrollableField(dialogs, -1,
						this, this, false, -1, 3);
				altMenuOpen = true;
			} else {
				// The type index chooses the list: 0 gives list 1, 3 gives 5, 5 gives 6 and 6
				// gives 7, while 4 opens the notifications. Other types do nothing.
				switch (lastType) {
				case 0:
					manager.openEventList(1, true);
					return;
				case 3:
					manager.openEventList(5, true);
					return;
				case 4:
					manager.openNotifications();
					return;
				case 5:
					manager.openEventList(6, true);
					return;
				case 6:
					manager.openEventList(7, true);
					return;
				default:
					break;
				}
			}
		} else {
			// At most one unread item opens it directly. Type 0 opens the first unread chat event
			// and marks it read if needed; 3 opens the first authorisation request with all
			// requesters as targets; 5 opens the file transfer; 6 marks and opens the voicemail.
			// With nothing unread, lastType stays -1, and nothing happens.
			switch (lastType) {
			case 0: {
				AppController2 event = findFirstUnread(1);
				if (event != null) {
					manager.openEvent(1, event, true);
					if (!event.read) {
						switch (1) {
						case 1:
							AppController.markRead(1, event.eventId, true);
							return;
						default:
							break;
						}
					}
				}
				break;
			}
			case 3: {
				Vector requests = AppController.getAuthorizationRequests();
				if ((requests != null) && (requests.size() > 0)) {
					RosterItem requester = (RosterItem) requests.elementAt(0);
					manager.setTargets(AppController2.getRequesters());
					manager.openContact(1, requester, true);
					return;
				}
				break;
			}
			case 4:
				manager.openNotifications();
				return;
			case 5:
				openFileTransfer();
				return;
			case 6: {
				AppController2 event = findFirstUnread(7);
				if (event != null) {
					AppController.markRead(7, event.eventId, true);
					AccountInfo fileItem = AccountInfo.fromEvent(event);
					manager.openScreen(15, fileItem);
					return;
				}
				break;
			}
			default:
				break;
			}
		}
	}

	public void onCommand() {
		if (mainMenuOpen) {
			// While the main menu is open, pendingLayout only records that the menu must be
			// rebuilt later.
			pendingLayout = true;
		} else {
			boolean hasChats = false;
			int extraItems = 0;
			int mainPos = 0;

			ChatActionsScreen chat = manager.getChatScreen();

			if ((chat != null) && (chat.getChats() != null)
					&& (chat.getChats().size() > 0)) {
				hasChats = true;
				// Ten entries are always present (52, 121, 115, 116, 100, 3 and 4 plus three
				// separators). Open chats add the chat entry and a separator, and the full version
				// adds entries 9 and 122. With both, the array holds 14.
				extraItems = 0 + 2;
			}

			if (Quabedor.isFullVersion()) {
				extraItems += 2;
			}

			String unreadSuffix = "";
			if (AppController2.getUnreadTotal() > 0) {
				unreadSuffix = "" + " (" + AppController2.getUnreadTotal() + ")";
			}

			MenuItem[] dialogs = new MenuItem[10 + extraItems];

			if (hasChats) {
				dialogs[mainPos++] = new MenuItem(5, AppController.getString((short) 43));
				dialogs[mainPos++] = new MenuItem(false);
			}

			dialogs[mainPos++] = new MenuItem(52, AppController.getString((short) 737), null, true, false);
			if (Quabedor.isFullVersion()) {
				dialogs[mainPos++] = new MenuItem(9, AppController.getString((short) 49), null, true, false);
			}
			dialogs[mainPos++] = new MenuItem(false);
			dialogs[mainPos++] = new MenuItem(121, AppController.getString((short) 495), null, true, true);
			dialogs[mainPos++] = new MenuItem(115, AppController.getString((short) 864), false, false);
			dialogs[mainPos++] = new MenuItem(false);
			dialogs[mainPos++] = new MenuItem(116, AppController.getString((short) 781), null, true, true);
			dialogs[mainPos++] = new MenuItem(100, AppController.getString((short) 463) + unreadSuffix, null, true, true);

			if (Quabedor.isFullVersion()) {
				dialogs[mainPos++] = new MenuItem(122, AppController.getString((short) 787), null, true, false);
			}

			dialogs[mainPos++] = new MenuItem(3, AppController.getString((short) 789), false, false);
			dialogs[mainPos++] = new MenuItem(false);
			// The final slot is written without advancing mainPos, which fills the array exactly.
			dialogs[mainPos] = new MenuItem(4, AppController.getString((short) 38), false, false);

			setDialogs(dialogs);
			setRightHint(null);
		}
	}

	/**
	 * The right soft key, where the notification icon is drawn, opens the notifications while one
	 * is shown, else the "Me" menu (profile, status, picture); nothing else calls either.
	 */
	public void onRightSoftKey() {
		// Any pending notification takes the right key to the notification menu; otherwise the
		// group menu opens.
		if (AppController2.getPendingNotifications() > 0) {
			showNotificationMenu(false);
		} else {
			showGroupMenu();
		}
	}

	/** Rebuilds the main menu for the current state; deferred while the menu is open. */
	public void relayout() {
		onCommand();
	}

	public void show() {
		// Showing the screen reinitialises it, which getInstance and setMenuVisible(true) rely on.
		reinitialize();
	}

	public boolean isVisible() {
		// Visible here means on top of the screen stack. onRefresh reloads only in that case.
		return isTopScreen();
	}

	public void setTitleImage(Image image) {
		titleImage = image;
	}

	/** Nothing is pending any more: the notification menu closes. */
	private void clearNotification() {
		altMenuOpen = false;
		altMenu = null;
	}

	private void closeMenu() {
		clearMenus();
		// Both menu flags are cleared along with the menus, so paintContent can draw the
		// notification icon again.
		mainMenuOpen = false;
		altMenuOpen = false;
	}

	/** Drops the old items and selection so populateItems builds the list afresh. */
	private void layout() {
		clearItems();
		resetScroll();
	}

	private void invalidate() {
		// The selection is updated before the repaint is requested, so the first frame shows the
		// new list's selection.
		updateSelection();
		requestRepaint();
	}

	// SessionEventListener
	public void notifyEvent(int state) {
		onConnectionStateChanged(state);
	}

	// RosterItemListener
	public void onRosterItem(RosterItem rosterItem, Presence presence, int type) {
		onRosterAction(rosterItem, presence, type);
	}

	// PhoneWorkerListener
	public void onConnecting() {
		// Connect and disconnect events from the phone worker map onto onPause and onResume, which
		// are empty.
		onPause();
	}

	public void onDisconnected() {
		onResume();
	}

	public void onDataReceived(byte[] data, long offset) {
		onDataChunk(data, offset);
	}

	public void onNodeReceived(int type, AccountInfo info) {
		onAccountEvent(type, info);
	}

	public void onErrorWithRetry(Exception e, boolean retry) {
		onWarning(e, retry);
	}

	public void onConnectionsLoaded(Bookmark[] bookmarks) {
		// The imported address-book entries arrive here and open the phone book through
		// showSearchResults.
		showSearchResults(bookmarks);
	}

	public void onBytesSent(byte[] data) {
		onRawData(data);
	}
}
