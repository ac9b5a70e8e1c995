/*
 * Shows a contact request in two states and lets the user act on it. In state 1, populateItems
 * shows the requester's name, the action label (kept in text) and a dialog menu chosen by
 * actionId; picking command 2 there switches to state 2. State 2 lists the roster contacts other
 * than the requester that pass a protocol check, as a checklist, and the left soft key sends text
 * to each checked one. The right soft key returns from state 2 to state 1, or leaves the screen
 * from state 1. Each state switch sets state first, then calls updateTimer, updateFlag and reset,
 * because the first two switch on state.
 */
package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen for a contact request. State 1 shows the request with its action menu; state 2 shows a
 * checklist of Quabedor roster contacts to send a reply to.
 */
public class ContactRequestScreen extends BaseScreen implements DialogListener, CommandListener {
	private ChoiceList list;
	private Vector contacts;
	private DeviceContext contact;
	private int state;
	private RosterItem item;
	private int actionId;
	private String text;
	private boolean fromRequest;
	private int screenId = -1;

	public boolean onKeyPressed(int keyCode, int gameAction) {
		return false;
	}

	public void paintContent(Graphics g) {
	}

	public void onFireKey() {
	}

	/**
	 * Chains to the other constructor with fromRequest false, then records screenId, which
	 * onScrollChanged and onRightSoftKey use in place of the default 8.
	 */
	public ContactRequestScreen(int action, DeviceContext contact, int screenId) {
		this(action, contact, false);
		this.screenId = screenId;
	}

	/**
	 * state must be set before updateFlag and updateTimer run, since both switch on it to hide the
	 * hint and keep any scroll bar inactive in state 1.
	 */
	public ContactRequestScreen(int action, DeviceContext contact, boolean fromRequest) {
		actionId = action;
		this.contact = contact;
		state = 1;
		this.fromRequest = fromRequest;
		updateFlag();
		updateTimer();
	}

	/**
	 * Selects the list entry whose numbered label equals command. Nothing happens when there is no
	 * list, no labels or no match.
	 */
	public synchronized void onCommand(String command) {
		if (list != null) {
			String[] items = list.getNumberedItems();
			if (items != null) {
				int i = ImageUtils.indexOf(items, command);
				if (i != -1) {
					list.setSelected(i);
					list.scrollToSelected();
					manager.finishTransition();
				}
			}
		}
	}

	/**
	 * Shrinks listHeight by one scroll step and applies it to the list if one was built; onClose
	 * undoes this by the same step.
	 */
	public synchronized void onBack() {
		listHeight -= scrollBar.getScrollStep();
		if (list != null) {
			list.setViewHeight(listHeight);
		}
	}

	/**
	 * After growing the view, scrolls to the top and then back to the selection so the selected
	 * entry stays in view.
	 */
	public synchronized void onClose() {
		listHeight += scrollBar.getScrollStep();
		if (list != null) {
			list.setViewHeight(listHeight);
			list.setScrollY(0);
			list.scrollToSelected();
		}
	}

	/**
	 * True in every state except 1.
	 */
	public boolean isActive() {
		if (state != 1) {
			return true;
		}
		return false;
	}

	/**
	 * In state 2 the height comes from the checklist, and is 0 when no list was built because no
	 * contact passed the filter.
	 */
	protected int getContentHeight() {
		if (state != 2) {
			return super.getContentHeight();
		}
		if (list != null) {
			return list.getContentHeight();
		}
		return 0;
	}

	protected int getScrollOffset() {
		if (state != 2) {
			return super.getScrollOffset();
		}
		if (list != null) {
			return list.getScrollOffset();
		}
		return 0;
	}

	/**
	 * Shows the hint only in state 2; any other state leaves hintVisible as it is.
	 */
	private void updateFlag() {
		switch (state) {
		case 1: {
			hintVisible = false;
			break;
		}

		case 2: {
			hintVisible = true;
			return;
		}

		}
	}

	/**
	 * The scroll bar is created on the first entry into state 2 and reused later; any other state
	 * only deactivates it when it exists.
	 */
	private void updateTimer() {
		switch (state) {
		case 2: {
			if (scrollBar == null) {
				scrollBar = new SystemInfo(1, mainFont, bottomBarHeight, this);
			}
			scrollBar.setActive(true);
			return;
		}

		default: {
			if (scrollBar != null) {
				scrollBar.setActive(false);
			}
			break;
		}
		}
	}

	/**
	 * Sends text to each checked entry. Indices in checked line up with contacts because the list
	 * entries were built from contacts in the same order.
	 */
	public void onLeftSoftKey() {
		// Only state 2 reacts. After sending, dialog 2 confirms; with nothing checked, dialog 3 is
		// shown and nothing is sent.
		switch (state) {
		case 2: {
			if (list != null) {
				if (list.countChecked() != 0) {
					boolean[] checked = list.getChecked();
					for (int i = 0; i < checked.length; i++) {
						if (checked[i]) {
							// text is the action label loaded by populateItems in state 1, so the
							// reply reuses the request's own text.
							SystemInfo.getSender().sendReply(((RosterItem) contacts.elementAt(i)).jid, text);
						}
					}
					manager.showDialog(2, null, SystemInfo.getString((short) 581), this);
				} else {
					manager.showDialog(3, null, SystemInfo.getString((short) 266), this);
				}
			}
			break;
		}
		}
	}

	/**
	 * Direction 3 goes back the same way onIndexChanged does. Any other direction deletes the
	 * event for this action and account, then opens log screenId, or log 8 when none was given.
	 */
	public void onScrollChanged(int direction) {
		if (direction == 3) {
			if (state == 2) {
				manager.openScreen(actionId, contact);
			} else {
				manager.goBack();
			}
			return;
		}
		SystemInfo.deleteEvent(actionId, contact.accountId);
		if (screenId != -1) {
			manager.openLog(screenId);
		} else {
			manager.openLog(8);
		}
	}

	public void onIndexChanged(int pos) {
		if (state == 2) {
			manager.openScreen(actionId, contact);
		} else {
			manager.goBack();
		}
	}

	public void onKeyReleased(int key) {
		if (state != 2) {
			manager.goBack();
		} else {
			manager.openScreen(actionId, contact);
		}
	}

	/**
	 * In state 1 this leaves the screen: home when opened from a request, otherwise screen
	 * screenId or 8. In state 2 it returns to state 1 and rebuilds.
	 */
	public void onRightSoftKey() {
		if (state != 2) {
			if (fromRequest) {
				manager.showHome();
			} else {
				if (screenId == -1) {
					manager.openScreen(8, contact);
				} else {
					manager.openScreen(screenId, contact);
				}
			}
		} else {
			state = 1;
			updateTimer();
			updateFlag();
			reset();
		}
	}

	/**
	 * Command 1 builds a two-entry menu for the requester, 2 enters state 2, 3 opens dialog 7, and
	 * 12 or 13 hand the roster item to the list screen. Other commands do nothing.
	 */
	public void onDialogClosed(MenuItem action) {
		switch (action.command) {
		default: {
			break;
		}

		case 1: {
			// When the requester is not in the roster, a new RosterItem is built from jid and
			// nickname, so item is never null below.
			RosterItem item = SystemInfo.findRosterItem(contact.jid);
			if (item == null) {
				item = new RosterItem(contact.jid, contact.nickname, null, null, 0, null);
			}
			String homeMenuText = SystemInfo.getString((short) 488);
			ChatActionsScreen rosterFilter = manager.getRosterFilter();
			boolean inRoster = false;
			// With no roster filter the item counts as absent. Otherwise the first entry's label
			// switches to string 434 when the filter already holds the item.
			if (rosterFilter != null) {
				inRoster = rosterFilter.containsItem(item);
				if (inRoster) {
					homeMenuText = SystemInfo.getString((short) 434);
				}
			}
			boolean addEnabled = item.isDisplayable(inRoster);
			boolean groupsEnabled = item.isQuabedorAvailable();
			MenuItem[] dps = {
					new MenuItem(12, homeMenuText, null, addEnabled, false),
					new MenuItem(13, SystemInfo.getString((short) 480), null, groupsEnabled, false) };
			showMenu(dps, action, item.getDisplayName());
			break;
		}

		case 2: {
			state = 2;
			updateTimer();
			updateFlag();
			reset();
			break;
		}

		case 3: {
			manager.showDialog(7, null, SystemInfo.getString((short) 506), this);
			break;
		}

		case 12:
		case 13: {
			RosterItem item = SystemInfo.findRosterItem(contact.jid);
			if (item == null) {
				item = new RosterItem(contact.jid, contact.nickname, null, null, 0, null);
			}
			this.item = item;
			manager.getListScreen().setItem(this.item);
			manager.getListScreen().refresh();
			// Both commands first set and refresh the list screen's item. Then 12 sets mode 1, and
			// 13 sets spareValue to 3 and mode 2, before each reloads.
			switch (action.command) {
			case 12: {
				AccountInfo.setMode(1);
				manager.getListScreen().reload();
				break;
			}

			case 13: {
				this.spareValue = 3;
				AccountInfo.setMode(2);
				manager.getListScreen().reload();
				break;
			}

			}
			break;
		}

		}
	}

	/**
	 * The message header is rebuilt on every call, and the right hint is set last in every state.
	 */
	public void populateItems() {
		setMessage(ImageUtils.wrapText(boldFont, BaseScreen.screenWidth, SystemInfo.getString((short) 790, contact.nickname)));
		switch (state) {
		case 1: {
			addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, contact.firstName + " " + contact.lastName, boldFont));
			text = SystemInfo.getActionLabel(actionId, contact.accountId);
			if (text != null) {
				addItem(new LabelItem(0, 20, 8, 4, 2, 2, this, text, mainFont));
			}
			MenuItem[] dp = null;
			RosterItem ri = SystemInfo.findRosterItem(contact.jid);
			// actionId 1 adds command 1 first, enabled only when the requester is in the roster.
			// actionId 2 leaves it out. Any other id leaves dp null, so no menu is set.
			switch (actionId) {
			case 1: {
				dp = new MenuItem[4];
				dp[0] = new MenuItem(1, SystemInfo.getString((short) 65), null, ri != null, true);
				dp[1] = new MenuItem(2, SystemInfo.getString((short) 42));
				dp[2] = new MenuItem(false);
				dp[3] = new MenuItem(3, SystemInfo.getString((short) 28));
				break;
			}

			case 2: {
				dp = new MenuItem[3];
				dp[0] = new MenuItem(2, SystemInfo.getString((short) 42));
				dp[1] = new MenuItem(false);
				dp[2] = new MenuItem(3, SystemInfo.getString((short) 28));
				break;
			}

			}
			setDialogs(dp);
			break;
		}

		case 2: {
			// bNope stays true unless at least one contact survives the filter. In that case a
			// label replaces the list and the hint is hidden.
			boolean bNope = true;
			contacts = SystemInfo.getRosterItems(false);
			if (contacts != null) {
				int i = 0;
				// Keeps only Quabedor contacts other than the requester, removing the rest in
				// place, so i advances only when an entry is kept.
				while (i < contacts.size()) {
					RosterItem item = (RosterItem) contacts.elementAt(i);
					if (!item.matchesJid(contact.jid) && item.protocol.equals("quabedor")) {
						i++;
						continue;
					}
					contacts.removeElementAt(i);
				}

				if (contacts.size() > 0) {
					bNope = false;
					// Built with the current listHeight, which onBack and onClose adjust later.
					list = new ChoiceList(BaseScreen.screenWidth, listHeight, 4, this, 1, mainFont);
					addItem(list);
					list.setHeader(SystemInfo.getString((short) 509), mainFont);
					String[] entries = new String[contacts.size()];
					for (int j = 0; j < contacts.size(); j++) {
						entries[j] = ((RosterItem) contacts.elementAt(j)).getDisplayName();
					}
					list.setItems(entries);
					setLeftHint(SystemInfo.getString((short) 74));
				}
			}
			if (bNope) {
				addItem(new LabelItem(0, 20, 8, 0, 2, 2, this, SystemInfo.getString((short) 513), mainFont));
				hintVisible = false;
			}
			// State 2 has no dialog menu.
			setDialogs((MenuItem[]) null);
			break;
		}

		}
		setRightHint(SystemInfo.getString((short) 6));
	}
}
