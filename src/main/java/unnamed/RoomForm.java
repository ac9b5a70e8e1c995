/*
 * Drives finding, creating and joining chat rooms through a numbered mode: 1 lists public rooms, 5
 * searches, 2 and 3 name a new room, 4 sets its password, 6 and 7 show a page of results, 8 asks
 * for a locked room's password, and 9 shows visited rooms with a menu. populateItems builds the
 * items, soft-key hints and menu for the current mode. Key and menu handlers either change mode
 * and call reset(), or send a request to the chat service with this form as listener. Replies
 * arrive in onStanza, which stores a result page, moves to password entry or opens the joined
 * room. The offset and total fields carry paging state between requests.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

// joinroom form
public class RoomForm extends BaseScreen implements DialogListener, StanzaListener {
	/**
	 * Scaled copy of joinedIconFile, set in the static block.
	 */
	private static Image joinedIcon;
	/**
	 * Static initializers run in textual order, so both icon files are loaded before the static
	 * block below scales them.
	 */
	private static Image joinedIconFile = MediaHelper.loadIcon("chatroomjoined");
	private static Image lockIcon;
	private static Image lockIconFile = MediaHelper.loadIcon("lock");
	/**
	 * Static, so it is shared by every instance; it holds the mode to return to when leaving
	 * password entry (mode 8).
	 */
	private static int previousMode;

	static {
		joinedIcon = TextUtil.scaleImage(joinedIconFile);
		lockIcon = TextUtil.scaleImage(lockIconFile);
	}
	
	/**
	 * Current page of ChatRoom objects from the last search reply; null until one arrives, and
	 * modes 6 and 7 read it.
	 */
	private Vector roomPage = null;
	private TextInputItem nameField;
	private TextInputItem passwordField;
	
	private TextInputItem confirmField;
	/**
	 * True when rooms exist past the current page; set while building modes 6 and 7.
	 */
	private boolean hasMore;
	private TextInputItem searchField;
	private ChoiceList roomList;
	/**
	 * ChatRoom entries shown in mode 9, in the same order as their check items, so selectedIndex
	 * indexes it directly.
	 */
	private Vector joinedRooms = null;
	
	/**
	 * Room being created or joined; used later by password entry, by the join reply and when a
	 * pending room is deleted.
	 */
	private ChatRoom selected = null;
	/**
	 * Zero-based position of roomPage's first room within the whole result set of total rooms.
	 */
	private int offset;
	private int total;
	private CheckItem sortChoice;
	private int mode;
	
	public boolean onKeyPressed(int keyCode, int action) {
		return false;
	}
	public void paintContent(Graphics g) {	
	}
	public void populateItems() {
		thumbHeight = -1;
		
		// First switch builds the items for the mode; the second sets hints and menus.
		switch (mode) {
		case 1:
			setMessage(TextUtil.wrapText(boldFont, screenWidth, SystemInfo.getString((short) 731)));

			addItem(new LabelItem(0, 20, 2, 0, 2, 2, this, SystemInfo.getString((short) 187), mainFont));
			sortChoice = new CheckItem(0, 20, 4, 0, 2, 2, this, mainFont, 1, SystemInfo.getString((short) 183));

			addItem(sortChoice);
			
			break;
		case 2:
		case 3:
			setMessage(TextUtil.wrapText(boldFont, screenWidth, SystemInfo.getString((short) 729)));
			String prompt;
			if (mode == 2) {
				prompt = SystemInfo.getString((short) 173);
			} else {
				prompt = SystemInfo.getString((short) 172);
			}

			addItem(new LabelItem(0, 20, 2, 0, 2, 2, this, prompt, mainFont));
			nameField = new TextInputItem(0, 20, 8, 0, 2, 2, this, mainFont, TextField.NON_PREDICTIVE, 50, SystemInfo.getString((short) 174), boldFont);

			addItem(nameField);
			
			break;
		case 4:
			setMessage(TextUtil.wrapText(boldFont, screenWidth, SystemInfo.getString((short) 729)));
			
			addItem(new LabelItem(0, 20, 2, 0, 2, 2, this, SystemInfo.getString((short) 171), mainFont));
			passwordField = new TextInputItem(0, 20, 4, 0, 2, 2, this, mainFont, TextField.PASSWORD, 25, SystemInfo.getString((short) 143), boldFont);

			addItem(passwordField);
			confirmField = new TextInputItem(0, 20, 2, 0, 2, 2, this, mainFont, TextField.PASSWORD, 25, SystemInfo.getString((short) 145), boldFont);

			addItem(confirmField);
			
			break;
		case 5:
			setMessage(TextUtil.wrapText(boldFont, screenWidth, SystemInfo.getString((short) 732)));
			
			addItem(new LabelItem(0, 20, 2, 0, 2, 2, this, SystemInfo.getString((short) 207), mainFont));
			searchField = new TextInputItem(0, 20, 8, 0, 2, 2, this, mainFont, TextField.NON_PREDICTIVE, 50, SystemInfo.getString((short) 208), boldFont);

			addItem(searchField);
			sortChoice = new CheckItem(0, 20, 4, 0, 2, 2, this, mainFont, 1, SystemInfo.getString((short) 183));

			addItem(sortChoice);
			
			break;
		case 6:
		case 7:
			setMessage(TextUtil.wrapText(boldFont, screenWidth, SystemInfo.getString((short) 733)));
			
			// The list receives the unscaled icon files rather than the scaled copies.
			roomList = new ChoiceList(screenWidth, listHeight, 4, this, joinedIconFile, lockIconFile, true, mainFont);

			addItem(roomList);
			
			// Page range header, e.g. offset 20 with 10 results out of 57 gives "21", "30", "57";
			// roomPage must already hold the page or this throws.
			String[] header = new String[] { new StringBuffer().append("").append(offset + 1).toString(), new StringBuffer().append("").append(offset + roomPage.size()).toString(), new StringBuffer().append("").append(total).toString() };
			roomList.setHeader(SystemInfo.formatStrings((short) 206, header), mainFont);
			
			// Each row reads name, then online and maximum occupants, e.g. "Lobby (3/20)".
			String[] items = new String[roomPage.size()];
			for (int i = 0; i < items.length; i++) {
				ChatRoom entry = (ChatRoom) roomPage.elementAt(i);
				items[i] = new StringBuffer().append(entry.name).append(" (").append(entry.getOnlineCount()).append("/").append(entry.getMaxOccupants()).append(")").toString();
			}
			roomList.setItems(items);

			// A row's check state follows the room's encrypted flag, and the list is made
			// read-only so it cannot be toggled.
			for (int i = 0; i < roomPage.size(); i++) {
				roomList.setChecked(i, ((ChatRoom) roomPage.elementAt(i)).encrypted);
			}

			roomList.setReadOnly(true);
			// With offset 20, 10 rooms and total 57, 30 < 57 gives true; with offset 50, 7 rooms
			// and total 57, 57 < 57 gives false.
			hasMore = offset + roomPage.size() < total;
			
			break;
		case 8:
			setMessage(TextUtil.wrapText(boldFont, screenWidth, SystemInfo.getString((short) 730)));
			
			addItem(new LabelItem(0, 20, 2, 0, 2, 2, this, SystemInfo.getString((short) 178), mainFont));
			passwordField = new TextInputItem(0, 20, 8, 0, 2, 2, this, mainFont, TextField.PASSWORD, 25, SystemInfo.getString((short) 143), boldFont);

			addItem(passwordField);
			
			break;
		case 9:
			setMessage(TextUtil.wrapText(boldFont, screenWidth, SystemInfo.getString((short) 428)));
			
			// Two passes over the visited rooms: the first counts ChatRoom entries so the vector
			// is created only when at least one exists.
			Vector rosterEntries = SystemInfo.getVisitedRooms().getItems();
			if ((rosterEntries != null) && (rosterEntries.size() > 0)) {
				int count = 0;
				for (int i = 0; i < rosterEntries.size(); i++) {
					Object entry = rosterEntries.elementAt(i);
					if ((entry instanceof ChatRoom)) {
						count++;
					}
				}
				if (count != 0) {
					joinedRooms = new Vector<Object>(count);
					for (int i = 0; i < rosterEntries.size(); i++) {
						Object entry = rosterEntries.elementAt(i);
						if ((entry instanceof ChatRoom)) {
							joinedRooms.addElement(entry);
							// Joined rooms get the unscaled icon files; all others get the scaled
							// copies.
							CheckItem item = new CheckItem(0, 20, 1, 0, 2, 2, this, mainFont, ((ChatRoom) entry).joined ? joinedIconFile : joinedIcon, ((ChatRoom) entry).joined ? lockIconFile : lockIcon, null, ((ChatRoom) entry).name);
							item.setChecked(((ChatRoom) entry).encrypted);
							item.setReadOnly(true);
							addItem(item);
						}
					}
				}
			}
			// With no rooms, the hint is hidden and a centred label replaces the list.
			if (joinedRooms == null) {
				hintVisible = false;
				addItem(new LabelItem(getScreenWidth() / 2, 65, mainFont.getHeight() * 2, 0, 2, 2, this, SystemInfo.getString((short) 833), mainFont));
			}
		}
		
		switch (mode) {
		case 1:
		case 5:
			setLeftHint(SystemInfo.getString((short) 71));
			setRightHint(SystemInfo.getString((short) 14));
			break;
		case 2:
		case 3:
			setLeftHint(SystemInfo.getString((short) 26));
			setRightHint(SystemInfo.getString((short) 14));
			break;
		case 4:
		case 8:
			setLeftHint(SystemInfo.getString((short) 60));
			setRightHint(SystemInfo.getString((short) 14));
			break;
		case 9:
			// The room finders: the public list (mode 1), the search (5), and a new room (2, or 3 with a password).
			MenuItem[] finders = { new MenuItem(5, SystemInfo.getString((short) 731), null, true, false), new MenuItem(6, SystemInfo.getString((short) 732), null, true, false),
					new MenuItem(7, SystemInfo.getString((short) 729), null, true, false), new MenuItem(8, SystemInfo.getString((short) 729) + " (" + SystemInfo.getString((short) 616) + ")", null, true, false) };
			// Ids 1 and 2 act on the highlighted room, so they are offered only when rooms are
			// listed.
			if (joinedRooms != null) {
				setDialogs(new MenuItem[] { new MenuItem(1, SystemInfo.getString((short) 832), null, true, false), new MenuItem(2, SystemInfo.getString((short) 831), null, true, false), finders[0], finders[1], finders[2], finders[3] });

				setLeftHint(SystemInfo.getString((short) 55));
			} else {
				setDialogs(finders);
				setLeftHint(SystemInfo.getString((short) 55));
			}
			setRightHint(SystemInfo.getString((short) 6));
			break;
		case 7:
		case 6:
			if (0 != 0) {
				if (hasMore) {
					setDialogs(new MenuItem[] { new MenuItem(3, "@#Previous...", null, true, false), new MenuItem(4, SystemInfo.getString((short) 56), null, true, false) });

					setLeftHint(SystemInfo.getString((short) 55));
				} else {
					setLeftHint("@#Previous...");
				}
			} else {
				// When there is no further page, no left hint is set here.
				if (hasMore) {
					setLeftHint(SystemInfo.getString((short) 56));
				}
			}
			setRightHint(SystemInfo.getString((short) 6));
		}
	}

	public void onLeftSoftKey() {
		// Empty term for the public list; the search modes replace it with the search field text.
		String term = "";
		switch (mode) {
		// Mode 7 falls through into mode 6 with the search text, so the next page repeats the same
		// search.
		case 7:
			term = searchField.getText();
		case 6:
			if (0 != 0) {
				offset -= roomPage.size();
				if (offset < 0) {
					offset = 0;
				}
			} else {
				 // Advances only when hasMore is true; e.g. offset 0 and 10 rooms gives offset 10.
				 // On the last page it returns without sending a request.
				 if ((0 != 0) || (hasMore)) {
					 offset += roomPage.size();
				 } else {
					 return;
				 }
			}
			// sortChoice here is the box created earlier in mode 1 or 5, because the result modes
			// do not create one.
			loadPage(term, offset, sortChoice.getValue());
			
			break;
		case 8:
			// An empty password focuses the field and shows a notice; otherwise it is stored on
			// the room and the join starts.
			String password = passwordField.getText();
			if (password.length() == 0) {
				focusItem(passwordField);
				String fieldName = SystemInfo.getString((short) 143);
				manager.showNotice(3, null, SystemInfo.formatString((short) 141, fieldName), this);
			} else {
				selected.setPassword(password);
				joinRoom(selected);
			}
			break;
		case 2:
		case 3:
			// The name is trimmed; an empty name shows one message, an invalid name another, and a
			// valid one becomes a new selected room.
			String name = nameField.getText().trim();
			if (name.length() != 0) {
				if (TextUtil.isValidRoomName(name)) {
					ChatRoom newRoom = new ChatRoom();
					selected = newRoom;
					selected.name = name;
					ChatRoom entry = selected;
					manager.showDialog(1, null, null, SystemInfo.formatString((short) 175, entry.name), this);
					SystemInfo.setCurrentRoom(entry);
					SystemInfo.removeContact(entry);
					SystemInfo.saveVisitedRooms();
					SystemInfo.getChatService().setListener(this);
					// The reply arrives in onStanza: in mode 2 the join is retried with a
					// password, and in mode 3 the form moves to mode 4.
					SystemInfo.getChatService().joinRoom(entry.name);
				} else {
					manager.showMessage(SystemInfo.getString((short) 203), true, false);
				}
			} else {
				manager.showMessage(SystemInfo.getString((short) 193), true, false);
			}
			break;
		// Mode 5 takes the search text and falls into mode 1; offset returns to 0 so each new
		// query starts at its first page.
		case 5:
			term = searchField.getText();
		case 1:
			offset = 0;
			loadPage(term, offset, sortChoice.getValue());
			
			break;
		case 4:
			String newPassword = passwordField.getText();
			String confirmation = confirmField.getText();
			String fieldName;
			// Both fields must be non-empty and equal; on a mismatch the first field is focused
			// again.
			if (newPassword.length() == 0) {
				focusItem(passwordField);
				fieldName = SystemInfo.getString((short) 143);
				manager.showNotice(3, null, SystemInfo.formatString((short) 141, fieldName), this);
			} else if (confirmation.length() == 0) {
				focusItem(confirmField);
				fieldName = SystemInfo.getString((short) 145);
				manager.showNotice(3, null, SystemInfo.formatString((short) 141, fieldName), this);
			} else if (confirmation.equals(newPassword)) {
				selected.setPassword(newPassword);
				manager.showDialog(1, null, null, SystemInfo.formatString((short) 170, selected.name), this);
				// When the reply confirms the join, onStanza marks the room encrypted because the
				// mode is still 4.
				SystemInfo.getChatService().joinRoomWithPassword(selected.name, selected.getPassword());
			} else {
				focusItem(passwordField);
				manager.showNotice(3, null, SystemInfo.getString((short) 144), this);
			}
			break;
		}
	}

	/**
	 * Menu ids 3 and 4 page back and forward, 1 opens the highlighted room, 2 clears the session
	 * and closes the form, 5 to 8 turn the form into the room list, search or new room.
	 */
	public void onDialogClosed(MenuItem action) {
		String term;
		switch (action.id) {
		case 3:
			term = "";
			if (mode == 7) {
				term = searchField.getText();
			}
			// Clamped at zero, e.g. offset 5 with a 10-room page gives -5, then 0.
			offset -= roomPage.size();
			if (offset < 0) {
				offset = 0;
			}
			loadPage(term, offset, sortChoice.getValue());
			break;
		case 4:
			term = "";
			if (mode == 7) {
				term = searchField.getText();
			}
			offset += roomPage.size();
			loadPage(term, offset, sortChoice.getValue());
			break;
		case 1:
			if (joinedRooms != null) {
				// selectedIndex lines up with joinedRooms because mode 9 adds exactly one item per
				// room, in order.
				openRoom((ChatRoom) joinedRooms.elementAt(selectedIndex));
			}
			break;
		case 2:
			ChatActionsScreen chatScreen = manager.getChatScreen();
			// The chat screen is re-laid out only when it exists and holds items, before the
			// session is cleared and the form closes.
			if ((chatScreen != null) && (chatScreen.getItemList().size() > 0)) {
				chatScreen.relayoutItems();
			}
			SystemInfo.clearSession();
			SystemInfo.getVisitedRooms().refresh();
			manager.finish();
			break;
		case 5:
		case 6:
		case 7:
		case 8:
			// Menu id to mode: 5 gives 1, 6 gives 5, 7 gives 2 and 8 gives 3.
			mode = action.id == 5 ? 1 : action.id == 6 ? 5 : action.id - 5;
			reset();
		}
	}
	public void onFireKey() {
		Object entry;
		switch (mode) {
		case 6:
		case 7:
			// This local hides the field of the same name; -1 means no row is highlighted.
			int selected = roomList.getSelected();
			if (selected != -1) {
				entry = null;
				ChatRoom listed = (ChatRoom) roomPage.elementAt(selected);
				this.selected = listed;
				if (manager.getChatScreen() != null) {
					// When the chat screen already holds a room of that name, that object is used,
					// with its own joined state, instead of the listed one.
					entry = manager.getChatScreen().findByName(listed.name);
				}
				if (entry == null) {
					if (listed.encrypted) {
						// A locked room that is not yet open goes to password entry, and the
						// current mode is remembered for the way back.
						previousMode = mode;
						mode = 8;
						reset();
					} else {
						joinRoom(listed);
					}
				} else {
					ChatRoom room = (ChatRoom) entry;
					if (!room.joined) {
						openRoom(room);
					} else {
						manager.openItem(room);
					}
				}
			}
			break;
		case 9:
			if (joinedRooms != null) {
				openRoom(((ChatRoom) joinedRooms.elementAt(selectedIndex)));
			}
			break;
		}
	}
	
	public void onKeyReleased(int k) {
		manager.refresh();
		// The current room is cleared for every mode before the mode-specific steps.
		SystemInfo.setCurrentRoom(null);
		switch (mode) {
		case 1:
		case 5:
		case 6:
		case 7:
			// Browsing modes only detach this form from the service.
			SystemInfo.getChatService().setListener(null);

			break;
		case 2:
		case 3:
		case 4:
			// In the new-room modes, k equal to 1 detaches the listener and deletes the pending
			// room.
			switch (k) {
			case 1:
				SystemInfo.getChatService().setListener(null);
				SystemInfo.getChatService().deleteRoom(selected.name);
			}
		}
	}
	public void onRightSoftKey() {
		switch (mode) {
		// From a result page, back returns to the form that produced the query: the list options
		// or the search.
		case 6:
			mode = 1;
			reset();
			break;
		case 7:
			mode = 5;
			reset();
			break;
		// Mode 4 deletes the pending room, then falls through to close the form.
		case 4:
			SystemInfo.getChatService().setListener(null);
			SystemInfo.getChatService().deleteRoom(selected.name);
		case 9:
		case 1:
		case 2:
		case 3:
		case 5:
			manager.finish();
			break;
		case 8:
			// When the stored mode is 8 the form closes; otherwise it returns to the mode before
			// password entry.
			if (previousMode == 8) {
				manager.finish();
			} else {
				mode = previousMode;
				reset();
			}
		}
	}
	
	protected int getContentHeight() {
		// roomList can remain set after leaving the list modes, so the mode is checked too.
		if ((roomList != null) && ((mode == 7) || (mode == 6)))
			return roomList.getContentHeight();
		return 0;
	}
	protected int getScrollOffset() {
		if ((roomList != null) && ((mode == 7) || (mode == 6)))
			return roomList.getScrollOffset();
		return 0;
	}
	public void onScrollChanged(int delta) {
		manager.refresh();
		if (roomList != null) {
			// Any scroll change moves the selection back to the first row.
			roomList.setSelected(0);
			roomList.scrollToSelected();
		}
	}
	public void onIndexChanged(int index) {
		manager.refresh();
	}
	/**
	 * Takes the room out of the roster, saves it and asks the service to join it.
	 */
	private void joinRoom(ChatRoom entry) {
		manager.showDialog(1, null, null, SystemInfo.formatString((short) 177, entry.name), this);
		SystemInfo.setCurrentRoom(entry);
		SystemInfo.removeContact(entry);
		SystemInfo.saveVisitedRooms();
		// The listener is set before the request so that the reply reaches onStanza.
		SystemInfo.getChatService().setListener(this);
		SystemInfo.getChatService().joinRoom(entry.name);
	}
	/**
	 * Joined rooms are opened directly; unjoined plain rooms are joined; unjoined encrypted rooms
	 * first ask for a password.
	 */
	private void openRoom(ChatRoom entry) {
		if (!entry.joined) {
			if (!entry.encrypted) {
				joinRoom(entry);
			} else {
				selected = entry;
				previousMode = mode;
				mode = 8;
				reset();
			}
		} else {
			manager.openItem(entry);
		}
	}
	public void onElement(XmlElement e) {
	}
	public void onStanza(IqStanza response, int type) {
		// The result kind picks the branch inside the type-3 reply.
		int id = DeviceContext.getResultType(response);
		String errorText;
		ChatRoom entry;
		switch (type) {
		case 3:
			switch (id) {
			case 0:
				Vector items;
				// At most 10 rooms are parsed, matching the page size sent by loadPage.
				items = DeviceContext.parseItems(response, 10);
				roomPage = items;
				
				// An empty page shows a message and returns before the refresh, leaving mode and
				// offset unchanged.
				if (items.size() > 0) {
					total = DeviceContext.getTotal(response);
					// Search modes become 7 and list modes become 6, so the next page keeps the
					// right back target.
					if ((mode == 5) || (mode == 7)) {
						mode = 7;
					} else {
						mode = 6;
					}
					reset();
				} else {
					manager.showMessage(SystemInfo.getString((short) 194), false, false);
					return;
				}
				break;
			case 1:
				if (mode == 2) {
					SystemInfo.getChatService().joinRoomWithPassword(selected.name, selected.getPassword());
					return;
				} else {
					mode = 4;
					reset();
				}
				break;
			case 2:
				// The joined room is opened, flagged encrypted when it was created with a password
				// in mode 4, saved as visited and marked joined.
				entry = SystemInfo.getJoinedRoom();
				manager.openItem(entry);
				if (mode == 4) {
					entry.encrypted = true;
				}
				SystemInfo.addVisitedRoom(entry);
				entry.joined = true;
				break;
			default:
				return;
			}
			break;
		case 4:
			switch (id) {
			default:
				// Uses the reply's own error text, or a fallback string when the reply carries
				// none.
				errorText = DeviceContext.getErrorText(response);
				if (errorText == null) {
					errorText = SystemInfo.getString((short) 296);
				}
				manager.showMessage(errorText, true, false);
			}
			return;
		default:
			return;
		}
		// Reached only by the handled result branches.
		manager.refresh();
	}
	/**
	 * Requests one page of 10 rooms starting at offset; the reply is handled by onStanza. The
	 * offset parameter hides the field.
	 */
	private void loadPage(String term, int offset, boolean order) {
		manager.showDialog(1, null, null, SystemInfo.getString((short) 205), this);
		SystemInfo.getChatService().setListener(this);
		SystemInfo.getChatService().searchRooms(term, 10, offset, order);
	}
	
	/**
	 * startMode picks the first screen; the hint starts visible, and mode 9 with no rooms hides
	 * it.
	 */
	public RoomForm(int startMode) {
		roomPage = null;
		joinedRooms = null;
		mode = startMode;
		hintVisible = true;
	}
}
