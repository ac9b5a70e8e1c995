/*
 * Shows one screen for many contact-related steps, with the step chosen by the integer mode. For
 * the current mode, populateItems adds the items and sets the soft-key hints. onLeftSoftKey,
 * onRightSoftKey and onFireKey then act on what the user entered or checked, and they often set a
 * new mode and call relayout so the screen is rebuilt. Checkbox rows in itemList line up index by
 * index with rosterList or rosterItems, and the handlers map checked rows back to contacts through
 * that order. A language step runs through the server: modes 12 and 14 request languages, onStanza
 * stores the reply in data and switches to 13 or 15, and picking a row sets langCode and returns
 * to the form. Most listener callbacks are empty, and the PhoneWorkerListener methods at the end
 * forward to them.
 */
package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class ContactActionScreen extends BaseScreen implements StanzaListener, DialogListener, CommandListener,
		PhoneWorkerListener {

	/**
	 * Every switch in this class reads this value to pick its behaviour. Handlers that change it
	 * must then call setupActionHandler, updateInputState and relayout, so that the scroll bar,
	 * the hint and the items match the new step.
	 */
	private int mode;

	/**
	 * Only mode 1 reads this, and only when resultListener is null: the right soft key then goes
	 * to the previous screen instead of calling returnToScreen.
	 */
	private boolean autoStart = false;

	/**
	 * Used as the target of returnToScreen in mode 1, and passed as the second argument of
	 * resultListener.onResult.
	 */
	private int listMode = -1;

	/**
	 * Refilled from AppController.getServices every time mode 3 is built. Both the mode 3 hints
	 * and onLeftSoftKey read it. It is static, so it is shared by all instances.
	 */
	private static Vector services;

	/**
	 * Set from accountChoices when the fire key is pressed in mode 2, and read throughout mode 3.
	 * It is static, so a new instance sees the last service picked by any instance.
	 */
	private static String serviceName;

	/**
	 * Untyped payload. Mode 14 reads it as a String[] of numbers. After onStanza it holds a Vector
	 * of String[] pairs, with the code at index 0 and the display name at index 1, for modes 13
	 * and 15.
	 */
	private Object data;

	/**
	 * Checkbox list for the list modes. Row i stands for rosterList element i in modes 5, 7, 8, 9
	 * and 17 to 19, and for rosterItems[i] in modes 6 and 11.
	 */
	private ChoiceList itemList;

	private CheckItem confirmCheck;

	/**
	 * Created only in mode 1, and only for a contact with the quabedor protocol. onFireKey checks
	 * it for null before use.
	 */
	private CheckItem quabedorCheck;

	private TextInputItem jidInput;

	private TextInputItem nameInput;

	private TextInputItem numberInput;

	/**
	 * The contact that modes 1, 4, 5 and 6 act on. Modes 1, 5 and 6 read it without a null check,
	 * so those modes need a constructor that sets it.
	 */
	private RosterItem rosterItem;

	/**
	 * Source rows for modes 6, 10 and 11, read in array order.
	 */
	private RosterItem[] rosterItems;

	/**
	 * The typed phone number and name are saved in onFireKey before the language request. The form
	 * is rebuilt after that request, and this saved text restores the fields.
	 */
	private String number;

	private String fullName;

	private TextInputItem statusInput;

	/**
	 * Row picked in mode 2. When mode 3 goes back to mode 2, populateItems scrolls to this row
	 * once and then resets it to -1.
	 */
	private int pendingIndex = -1;

	/**
	 * Contacts behind the itemList rows in the roster-based list modes. It is replaced on every
	 * build of those modes.
	 */
	private Vector rosterList;
	
	/**
	 * Account names stored in the same order as the CheckItems added in mode 2. onFireKey reads
	 * the element at selectedIndex to get the service name.
	 */
	private Vector accountChoices = null;

	/**
	 * Becomes true after a successful link in mode 5. The close handlers then go to the previous
	 * screen instead of only closing the dialog.
	 */
	private boolean selectAll;

	/**
	 * In mode 1, both soft keys report onResult(1, listMode) here when it is non-null.
	 */
	private AppController2 resultListener;

	private ChoiceList langList;

	/**
	 * Language code and display name from the chosen String[] pair. addLanguageFields fills in
	 * "eng" and "English" when none has been chosen yet.
	 */
	private String langCode;

	private String langName;

	/**
	 * Taken from data only once, in mode 14. Later, onStanza overwrites data with the language
	 * Vector, so these numbers must be kept separately.
	 */
	private String[] inviteNumbers;

	/**
	 * A value of 1 makes the right soft key in the group modes go to screen 2. It is also passed
	 * on to openGroupDialog.
	 */
	private int groupType = -1;

	public int getMode() {
		return mode;
	}

	/** After a change of mode the screen is built again for the new step (items and soft keys). */
	public void relayout() {
		reinitialize();
	}

	public boolean onKeyPressed(int keyCode, int gameAction) {
		return false;
	}

	/**
	 * Reached through onListReceived once the PhoneWorker started in mode 17 returns a list. The
	 * dialog is always closed, but only mode 17 goes on to open group dialog 0. Type 3 sets the
	 * all flag, and the checked contacts are passed along with the list.
	 */
	public void onItemsChosen(int type, Vector selectedItems) {
		manager.closeDialog();
		if (mode == 17) {
			boolean all = false;

			if (type == 3) {
				all = true;
			}
			manager.openGroupDialog(0, selectedItems, all, getCheckedItems(), groupType);
		}
	}

	/**
	 * Each constructor that takes a roster item ends in the five-argument one, which stores all
	 * fields before building the scroll bar and the hint state.
	 */
	public ContactActionScreen(int mode, RosterItem rosterItem, RosterItem[] rosterItems,
			AppController2 resultListener) {
		this(mode, rosterItem, rosterItems, resultListener, false);
	}

	public ContactActionScreen(int mode, RosterItem rosterItem, AppController2 resultListener,
			boolean autoStart) {
		this(mode, rosterItem, null, resultListener, autoStart);
	}

	public ContactActionScreen(int mode, RosterItem rosterItem, AppController2 resultListener) {
		this(mode, rosterItem, null, resultListener);
	}

	/**
	 * listMode is assigned after the chained constructor returns. It is read only later, by the
	 * soft-key handlers.
	 */
	public ContactActionScreen(int mode, RosterItem rosterItem, AppController2 resultListener,
			int listMode) {

		this(mode, rosterItem, resultListener);
		this.listMode = listMode;
	}

	/**
	 * Empty, like the other callbacks down to onErrorReport. The PhoneWorker forwarders at the end
	 * call several of them.
	 */
	public void onShow() {
	}

	public void onHide() {
	}
	
	public void onBytesReceived(byte[] bytes) {}

	public void onDialogClosed(MenuItem sender) {
	}

	public void onElement(XmlElement element) {
	}

	public void paintContent(Graphics g) {

	}

	public void onEmoticons(Bookmark[] emoticons) {
	}

	public void onChunk(byte[] bytes, long position) {
	}

	public void onPresenceChanged(int event, AccountInfo resource) {
	}

	public void onErrorReport(Exception ex, boolean wasResend) {
	}

	/**
	 * Adds a service row with its icon and display name, then records the raw account name at the
	 * same position in accountChoices. The two must always be appended together, or the row and
	 * the name drift apart.
	 */
	private void addAccountChoice(String accountName, int font) {
		addItem(new CheckItem(0, 20, font, 0, 2, 2, this,
				mainFont, MediaHelper.getServiceIcon(accountName), null, null, MediaHelper.getServiceName(accountName)));
		accountChoices.addElement(accountName);
	}

	/**
	 * Leaves rosterItem and rosterItems null, so this constructor fits only modes that do not read
	 * them.
	 */
	public ContactActionScreen(int mode, int groupType) {
		this.mode = mode;
		this.groupType = groupType;
		setupActionHandler();
		updateInputState();
	}

	public ContactActionScreen(int mode, Object data) {
		this.mode = mode;
		this.data = data;
		setupActionHandler();
		updateInputState();
	}

	public ContactActionScreen(int mode, RosterItem rosterItem, RosterItem[] rosterItems,
			AppController2 resultListener, boolean autoStart) {

		this.mode = mode;
		this.rosterItem = rosterItem;
		this.rosterItems = rosterItems;
		this.resultListener = resultListener;
		this.autoStart = autoStart;

		setupActionHandler();
		updateInputState();
	}

	/**
	 * Exact, case-sensitive match of serviceName against eight fixed names. serviceName must
	 * already be set by the mode 2 fire key, because a null value would throw here.
	 */
	private boolean isKnownService() {
		return (serviceName.equals("quabedor") || serviceName.equals("yahoo")
				|| serviceName.equals("live") || serviceName.equals("gtalk")
				|| serviceName.equals("icq") || serviceName.equals("aim")
				|| serviceName.equals("myspace") || serviceName.equals("skype"));
	}

	/**
	 * Shrinks the list view by the scroll bar height. onClose adds the same amount back, so the
	 * two calls must stay paired to keep listHeight balanced.
	 */
	public synchronized void onBack() {

		listHeight -= scrollBar.getHeight();
		if (itemList != null) {
			itemList.setViewHeight(listHeight);
		}
	}

	/**
	 * Besides restoring the height, this returns the list to the top and then scrolls the selected
	 * row back into view.
	 */
	public synchronized void onClose() {

		listHeight += scrollBar.getHeight();
		if (itemList != null) {
			itemList.setViewHeight(listHeight);
			itemList.setScrollY(0);
			itemList.scrollToSelected();
		}
	}

	/**
	 * Looks up the command text among the list's numbered titles. On a match it selects that row,
	 * scrolls to it and repaints. With no list, no titles or no match, nothing changes.
	 */
	public synchronized void onCommand(String command) {

		if (itemList != null) {
			String[] numberedTitles = itemList.getNumberedItems();
			if (numberedTitles != null) {
				int commandIndex = TextUtil.indexOf(numberedTitles, command);
				if (commandIndex != -1) {
					itemList.setSelected(commandIndex);
					itemList.scrollToSelected();
					manager.repaintScreen();
				}
			}
		}
	}

	/**
	 * Only a SecurityException shows the alert. Any other exception is ignored here.
	 */
	public void handleSecurityError(Exception ex) {
		if (ex instanceof SecurityException) {
			manager.showAlert(AppController.getText((short) 320), false, false);
		}
	}

	/**
	 * Presence text for one resource, used in the mode 4 device rows. Any subscription other than
	 * 3 or 1 returns the literal "unknown". Types 2 and 7 are refined by presenceShow: for
	 * example, type 7 with presenceShow 3 gives text 250, the same as type 2 does.
	 */
	private String describePresence(AccountInfo resource) {

		String strPresence = "unknown";
		if (rosterItem.subscription == 3 || rosterItem.subscription == 1) {
			switch (resource.type) {
			case 2:
			case 7:
				if (resource.presenceShow == 2) {
					strPresence = AppController.getText((short) 232);
				} else if (resource.presenceShow == 3) {
					strPresence = AppController.getText((short) 250);
				} else if (resource.presenceShow == 4) {
					strPresence = AppController.getText((short) 249);
				} else {
					strPresence = AppController.getText((short) 272);
				}
				break;
			case 3:
				strPresence = AppController.getText((short) 271);
				break;
			default:
				strPresence = AppController.getText((short) 287);
				break;
			}
		}
		return strPresence;
	}

	/**
	 * Uses the same text ids as describePresence, but keyed on the contact's overall presence
	 * state from 0 to 5. Text 287 is the result for other subscriptions and for any state outside
	 * that range.
	 */
	private String getStatusText() {

		String strPresence = AppController.getText((short) 287);

		if (rosterItem.subscription == 3 || rosterItem.subscription == 1) {

			int presence = rosterItem.getPresenceState();
			switch (presence) {
			case 0:
				strPresence = AppController.getText((short) 287);
				break;

			case 1:
				strPresence = AppController.getText((short) 272);
				break;

			case 2:
				strPresence = AppController.getText((short) 232);
				break;

			case 3:
				strPresence = AppController.getText((short) 250);
				break;

			case 4:
				strPresence = AppController.getText((short) 249);
				break;

			case 5:
				strPresence = AppController.getText((short) 271);
				break;
			}
		}
		return strPresence;
	}

	/**
	 * Hides the hint in modes 1 and 10 and shows it otherwise. populateItems can then override
	 * this per case: mode 1 with a quabedor contact shows it, and some empty lists hide it.
	 */
	private void updateInputState() {
		switch (mode) {
		case 1:
		case 10:
			hintVisible = false;
			break;

		default:
			hintVisible = true;
			break;
		}
	}

	/**
	 * Builds a new scroll bar for the modes listed here and hides any existing bar in all other
	 * modes. It runs after every mode change, so the bar always follows the current step.
	 */
	private void setupActionHandler() {
		switch (mode) {
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 17:
		case 18:
		case 19:
			scrollBar = new AppController(1, mainFont, bottomBarHeight, this);
			scrollBar.setVisible(true);
			break;
		default:
			if (scrollBar != null) {
				scrollBar.setVisible(false);
			}
			break;
		}
	}

	/**
	 * Only the modes listed here take their offset from itemList or langList. Every other mode,
	 * including 17 to 19, keeps the base value.
	 */
	protected int getScrollOffset() {
		int scrollY = super.getScrollOffset();

		switch (mode) {
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
			if (itemList != null) {
				scrollY = itemList.getOffset();
			}
			break;
		case 13:
		case 15:
			if (langList != null) {
				scrollY = langList.getOffset();
			}
			break;
		}

		return scrollY;
	}

	/**
	 * Uses the same mode grouping as getScrollOffset, so each mode's offset and height come from
	 * the same list.
	 */
	protected int getContentHeight() {
		int contentHeight = super.getListHeight();

		switch (mode) {
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
			if (itemList != null) {
				contentHeight = itemList.getTotalHeight();
			}
			break;

		case 13:
		case 15:
			if (langList != null) {
				contentHeight = langList.getTotalHeight();
			}
			break;
		}

		return contentHeight;
	}

	/**
	 * Mode 5 leaves the screen only after a link has been sent. Modes 17 to 19 ignore the release.
	 * All other modes just close the dialog.
	 */
	public void onKeyReleased(int keyCode) {
		switch (mode) {
		case 5:
			if (selectAll == false) {
				manager.closeDialog();
			} else {
				manager.showPreviousScreen();
			}
			break;

		case 17:
		case 18:
		case 19:
			break;

		default:
			manager.closeDialog();
			break;
		}
	}

	/**
	 * Only scroll types 2 and 3 trigger the close logic. Other types do nothing.
	 */
	public void onScrollChanged(int type) {
		if (type == 2 || type == 3) {
			switch (mode) {
			case 5:
				if (selectAll == false) {
					manager.closeDialog();
				} else {
					manager.showPreviousScreen();
				}
				break;

			default:
				manager.closeDialog();
				break;
			}
		}
	}

	/**
	 * Same close logic as onScrollChanged, but with no filter on type.
	 */
	public void onIndexChanged(int type) {
		switch (mode) {
		case 5:
			if (selectAll == false) {
				manager.closeDialog();
			} else {
				manager.showPreviousScreen();
			}
			break;

		default:
			manager.closeDialog();
			break;
		}
	}

	/**
	 * Collects, in row order, the rosterList elements whose rows are checked. The array is sized
	 * by countChecked. For example, the flags {false, true, true} give elements 1 and 2 in a
	 * two-slot array.
	 */
	private RosterItem[] getCheckedItems() {
		boolean[] readRosterCheckedItems = itemList.getChecked();
		int checked = itemList.countChecked();
		RosterItem[] checkedRosterItems = new RosterItem[checked];
		int selected = 0;
		for (int i = 0; i < readRosterCheckedItems.length; i++) {

			if (readRosterCheckedItems[i]) {
				checkedRosterItems[selected++] = (RosterItem) rosterList.elementAt(i);
			}
		}
		return checkedRosterItems;
	}

	/**
	 * A mode of 0 or 2 keeps contacts with isQuabedorAvailable, and 1 keeps reachable ones; other
	 * values keep none. rosterList stays null when the source list is null or empty, and then the
	 * caller builds no list.
	 */
	private void loadRosterItems(int mode) {
		// Cleared first so that a list left over from an earlier build cannot survive when the new
		// source is empty.
		rosterList = null;

		boolean includeRooms = false;
		// Only mode 0 asks the roster for rooms as well.
		if (mode == 0) {
			includeRooms = true;
		}

		Vector list = AppController.getRosterItems(includeRooms);
		// If the source has items but none pass the filter, rosterList ends up as an empty Vector
		// rather than null. The caller then builds a list with zero rows.
		if (list != null && list.size() > 0) {
			rosterList = new Vector();
			int listSize = list.size();
			Enumeration rosterItems = list.elements();
			for (int i = 0; i < listSize; i++) {

				RosterItem item = (RosterItem) rosterItems.nextElement();
				if (item != null) {
					if (mode == 1 && item.isReachable()) {
						rosterList.addElement(item);
					} else if ((mode == 0 || mode == 2) && item.isQuabedorAvailable()) {
						rosterList.addElement(item);
					}
				}
			}
		}
	}

	/**
	 * Action 3 is the reply to requestLanguages. The reply id picks the next mode: "NILang" leads
	 * to 13 and "NILangPL" to 15. Any other id keeps the current mode but still stores the items
	 * and relayouts. Action 4 shows the server's error message, or text 296 when there is none.
	 */
	public void onStanza(IqStanza response, int action) {

		switch (action) {
			case 3: {
					if (AppController2.isSuccess(response)) {
	
						Vector dataVector = AppController2.getItems(response);
	
						if (dataVector.size() > 0) {
	
							data = dataVector;
							if (response.getId().equals("NILang")) {
								mode = 13;
							} else if (response.getId().equals("NILangPL")) {
								mode = 15;
							}
	
							relayout();
	
							// The progress popup opened in onFireKey is closed only after the
							// language list has been built.
							manager.closeDialog();
	
						} else {
							manager.showAlert(AppController.getText((short) 382), false, false);
						}
						return;
	
					} else if (AppController2.isError(response)) {
	
						manager.closeDialog();
						manager.showAlert(AppController.getText((short) 253), false, false);
					}
				}
				break;
	
			case 4: {
	
					String errorMessage = AppController2.getErrorMessage(response);
					if (errorMessage == null) {
						errorMessage = AppController.getText((short) 296);
					}
					manager.showPopup(3, null, errorMessage, this);
	
				}
				break;
			}
	
		}

	public void onRightSoftKey() {

		switch (mode) {

		case 1:

				// Sends subscription types 8 and then 6 for the contact. After that it either
				// reports to resultListener or navigates, depending on autoStart and the account
				// count.
				AppController.getController().sendSubscription(8, rosterItem.jid, "0", 0);
				AppController.getController().sendSubscription(6, rosterItem.jid, "0", 0);
			
			if (resultListener != null) {

				boolean subscribe = true;

				if (subscribe) {
					resultListener.onResult(1, listMode);
				}
				break;

			} else {
				
				if (autoStart) {
					manager.showPreviousScreen();

				} else if (AppController.getAccountCount() > 0) {
					// A listMode of -1 means no return screen was given, and the default
					// screen 8 is used.
					if (listMode == -1) {
						manager.returnToScreen(8);
					} else {
						manager.returnToScreen(listMode);
					}
				} else {
					manager.showPreviousScreen();
				}
			}
			break;

		case 2:
			manager.showPreviousScreen();
			break;

		// Goes back to the service list. The mode 2 build scrolls to the service chosen before,
		// using pendingIndex.
		case 3:
			if (rightHint != null) {
				mode = 2;
				setupActionHandler();
				relayout();
			}
			break;

		case 4:
			manager.showPreviousScreen();
			break;

		case 5:
			manager.showPreviousScreen();
			break;

		case 6:
			manager.showPreviousScreen();
			break;

		case 11:
			manager.showContactsScreen();
			break;

		case 12:
		case 14:
			manager.showPreviousScreen();
			break;

		// Leaving a language list without choosing returns to its form. The saved number, name and
		// langCode are unchanged.
		case 15:
			mode = 14;
			setupActionHandler();
			updateInputState();
			relayout();
			break;

		// Same as mode 15, but for the form that has a typed number.
		case 13:
			mode = 12;
			setupActionHandler();
			updateInputState();
			relayout();
			break;

		case 7:
		case 8:
		case 9:
		case 17:
		case 18:
		case 19:
			// Shared exit for the list and group modes. Only groupType decides where it goes.
			switch (groupType) {
			case 1:
				manager.goToScreen(2);
				break;

			default:
				manager.showPreviousScreen();
				break;
			}
			break;
		}
	}

	public void onFireKey() {

		switch (mode) {

		case 1:

				// Acts only when the check is ticked and the contact uses the quabedor protocol.
				// It then calls handleUserAction with the jid and action 3.
				if (quabedorCheck != null && quabedorCheck.isChecked()
						&& rosterItem.protocol.equals("quabedor")) {
					manager.handleUserAction(rosterItem.jid, 3);
				}
			break;

		case 2:
			// Records the chosen row and service name, then rebuilds as mode 3 for that service.
			pendingIndex = this.selectedIndex;
			serviceName = accountChoices.elementAt(this.selectedIndex).toString();
			mode = 3;
			setupActionHandler();
			updateInputState();
			relayout();
			break;

		case 12:
		case 14:
			// Runs only while the confirm check is ticked. The typed values are saved before the
			// rebuild. The listener is set before the request so that onStanza receives the reply,
			// and the current mode is passed so the server's reply id can pick 13 or 15.
			if (confirmCheck != null && confirmCheck.isChecked()) {

				if (numberInput != null && numberInput.getText() != null) {
					number = numberInput.getText();
				}

				if (nameInput != null && nameInput.getText() != null) {
					fullName = nameInput.getText();
				}

				manager.showProgressPopup(1, null, null, AppController.getText((short) 395), this);

				AppController.getController().setListener(this);
				AppController.getController().requestLanguages(mode);
			}
			break;

		case 13:
		case 15: {
			// The rows of langList were built from data in order, so the selected index picks the
			// matching pair. For example, row 2 gives the code and name at index 2 of data.
			// langList is cleared before the form is rebuilt.
			Vector languages = (Vector) data;
			if (languages != null && languages.size() > 0 && langList != null) {
				int selectedChoice = langList.getSelectedIndex();

				if (selectedChoice != -1) {
					String[] languageInfo = (String[]) languages.elementAt(selectedChoice);

					langCode = languageInfo[0];
					langName = languageInfo[1];

					if (mode == 13) {
						mode = 12;
					} else if (mode == 15) {
						mode = 14;
					}
					updateInputState();
					setupActionHandler();
					langList = null;
					relayout();
				}
			}
		}
			break;

		}
	}

	/**
	 * Fills the field with the saved fullName if there is one. Otherwise it uses the user's
	 * display name, cut to 18 characters to fit the field's maximum of 18: a 25-character name
	 * keeps its first 18.
	 */
	private void createNameInput() {

		nameInput = new TextInputItem(0, 20, 4, 4, 2, 2,
				this, mainFont, TextField.NON_PREDICTIVE, 18,
				AppController.getText((short) 255), boldFont);

		if (fullName == null) {
			String userInfoName = AppController.getUserInfo().displayName;
			if (userInfoName != null && userInfoName.length() > 18) {
				userInfoName = userInfoName.substring(0, 18);
			}
			nameInput.setText(userInfoName);
		} else {
			nameInput.setText(fullName);
		}

		addItem(nameInput);
	}

	/**
	 * Adds the language label, then a confirm check that starts ticked. In modes 12 and 14 the
	 * fire key fetches languages only while this check is ticked.
	 */
	private void addLanguageFields(String titleText) {

		// fall back to English when no language was chosen yet
		if (langCode == null) {
			langCode = "eng";
			langName = "English";
		}

		addItem(new LabelItem(0, 20, 8, 4, 2, 2, this, titleText + ": "
						+ langName, mainFont));

		confirmCheck = new CheckItem(0, 20, 4, 0, 2, 2, this,
				Font.getFont(mainFont.getFace(), Font.STYLE_UNDERLINED, AppController.getFontSize(mainFont)),
				null, null, null, AppController.getText((short) 233));
		confirmCheck.setChecked(true);
		addItem(confirmCheck);
	}

	/**
	 * The first switch adds the items for the current mode, and the second sets its soft-key
	 * hints. Some hints depend on what the first switch found, such as the services in mode 3 and
	 * the list size in mode 9.
	 */
	public void populateItems() {

		String[] groups;
		String group;

		switch (mode) {

		case 1: {

				setMessage(TextUtil.wrapTitle(boldFont, screenWidth, AppController.getText((short) 745)));

				String title = rosterItem.jid;

				if (title.indexOf("%") != -1) {
					int atIndex = title.indexOf("@");
					if (atIndex != -1) {
						title = title.substring(0, atIndex).replace('%', '@');
					}
				}

				addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, title, boldFont));

				String message = AppController.getText((short) 223);
				addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, message, mainFont));

				// A quabedor contact gets a ticked check, and the hint is shown even though
				// updateInputState hid it for mode 1.
				if (rosterItem.protocol.equals("quabedor")) {
					quabedorCheck = new CheckItem(0, 20, 6, 0, 4, 2, this,
							Font.getFont(mainFont.getFace(), Font.STYLE_UNDERLINED,
									AppController.getFontSize(mainFont)), null, null, null,
							AppController.getText((short) 496));
					quabedorCheck.setChecked(true);
					addItem(quabedorCheck);

					hintVisible = true;
				}
			}
			break;

		case 2: {

				setMessage(TextUtil.wrapTitle(boldFont, screenWidth, AppController.getText((short) 737)));

				// quabedor is always the first row, followed by the networks in the order
				// MediaHelper returns them.
				accountChoices = new Vector(20);
				addAccountChoice("quabedor", 4);
				Vector networks = MediaHelper.getNetworks();

				if (networks != null) {
					for (int i = 0; i < networks.size(); i++) {
						String accountName = networks.elementAt(i).toString();
						addAccountChoice(accountName, 0);
					}
				}
				
				if (pendingIndex != -1) {
					scrollToIndex(pendingIndex);
					pendingIndex = -1;
				}
			}
			break;

		case 3: {

				setMessage(TextUtil.wrapTitle(boldFont, screenWidth, AppController.getText((short) 737)));

				services = AppController.getServices();

				String givenName = MediaHelper.getServiceName(serviceName);
				addItem(new ImageLabelItem(2, 20, 4, 0, 0, 0, this,
						MediaHelper.getServiceIcon(serviceName), givenName, boldFont));

				// This gives three outcomes. A listed or quabedor service that isKnownService
				// accepts gets a jid field. A listed service that it rejects gets message 270 and
				// no hint. Any other service gets message 229. The hint switch and onLeftSoftKey
				// test the same conditions, so all three places must change together.
				if ((services != null && services.indexOf(serviceName) != -1)
						|| serviceName.equals("quabedor")) {

					if (isKnownService()) {

						String message = AppController.formatText((short) 227, givenName);
						addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, message, mainFont));

						jidInput = new TextInputItem(0, 20, 4, 0, 2, 2, this, mainFont, TextField.NON_PREDICTIVE, 50,
								AppController.getText((short) 225), boldFont);
						addItem(jidInput);

						if (serviceName.equals("quabedor")) {
							message = AppController.formatText((short) 226, AppController.getDomain());
							addItem(new LabelItem(0, 20, 8, 0, 2, 2, this, message, mainFont));

						}

					} else {
						hintVisible = false;
						String message = AppController.formatText((short) 270, givenName);
						addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, message, mainFont));

					}
				} else {
					hintVisible = false;
					String message = AppController.formatText((short) 229, givenName);
					addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, message, mainFont));
				}
			}
			break;

		case 4: {

					setMessage(TextUtil.wrapTitle(boldFont, screenWidth, AppController.getText((short) 740)));

					Vector deviceList = null;
					// With no contact, mode 4 shows only its title.
					if (rosterItem != null) {
						deviceList = rosterItem.getResources();
						String subscriptionMessage;

						// Subscription values 3, 1 and 2 each have their own text. Any other value
						// gives 283.
						if (rosterItem.subscription == 3) {
							subscriptionMessage = AppController.getText((short) 281);
						} else if (rosterItem.subscription == 1) {
							subscriptionMessage = AppController.getText((short) 284);
						} else if (rosterItem.subscription == 2) {
							subscriptionMessage = AppController.getText((short) 282);
						} else {
							subscriptionMessage = AppController.getText((short) 283);
						}

						// Despite its name, this field edits the contact's nickname, up to 100
						// characters. onLeftSoftKey in mode 4 compares it with the stored
						// nickname.
						statusInput = new TextInputItem(0, 20, 4, 0, 2, 2, this, mainFont, TextField.NON_PREDICTIVE, 100,
								AppController.getText((short) 231), boldFont);
						addItem(statusInput);

						if (rosterItem.getNickname() != null) {
							statusInput.setText(rosterItem.getNickname());
						}

						if (deviceList != null) {
							addItem(new LabelItem(0, 20, 4, 0, 2, 2, this,
									AppController.getText((short) 262) + ":", boldFont));
							int deviceListCount = deviceList.size();

							if (deviceListCount == 0) {
								addItem(new LabelItem(0, 20, 4, 0, 2, 2, this,
										AppController.getText((short) 269), mainFont));
							} else {
								for (int j = 0; j < deviceListCount; j++) {
									AccountInfo resource = (AccountInfo) deviceList.elementAt(j);
									String deviceName;
									// A resource with the mobile or midp feature shows text 275,
									// and one with the pc or windows feature shows 276. Any other
									// resource shows its raw resource name.
									if (resource.supportsFeature(SessionManager.mobileFeature)
											|| resource.supportsFeature(SessionManager.midpFeature)) {
										deviceName = AppController.getText((short) 275);
									} else if (resource.supportsFeature(SessionManager.pcFeature)
											|| resource.supportsFeature(SessionManager.windowsFeature)) {
										deviceName = AppController.getText((short) 276);
									} else {
										deviceName = resource.resource;
									}

									addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, "- "
													+ deviceName + " ("
													+ describePresence(resource) + ")", mainFont));
								}
							}
						}

						addItem(new LabelItem(0, 20, 4, 0, 2, 2, this,
								AppController.getText((short) 243) + ":", boldFont));
						String contactName;
						// An empty mappedAddress falls back to the jid.
						if (rosterItem.mappedAddress.length() <= 0) {
							contactName = rosterItem.jid;
						} else {
							contactName = rosterItem.mappedAddress;
						}
						addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, contactName, mainFont));

						addItem(new LabelItem(0, 20, 4, 0, 2, 2, this,
								AppController.getText((short) 264) + ":", boldFont));

						addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, rosterItem.protocolName, mainFont));

						addItem(new LabelItem(0, 20, 4, 0, 2, 2, this,
								AppController.getText((short) 252) + ":", boldFont));

						if (rosterItem.groups != null) {
							groups = rosterItem.groups;
							for (int i = 0; i < groups.length; i++) {
								group = groups[i];

								addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, "- " + group,
										mainFont));
							}
						} else {
							addItem(new LabelItem(0, 20, 4, 0, 2, 2, this,
									AppController.getText((short) 269), mainFont));
						}

						addItem(new LabelItem(0, 20, 4, 0, 2, 2, this,
								AppController.getText((short) 745) + ":", boldFont));
						addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, subscriptionMessage, mainFont));
						addItem(new LabelItem(0, 20, 4, 0, 2, 2, this,
								AppController.getText((short) 484) + ":", boldFont));
						addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, getStatusText(), mainFont));

					}
				}
			break;

		case 5: {

				setMessage(TextUtil.wrapTitle(boldFont, screenWidth, AppController.getText((short) 746)));

				// Reset on every build, so the close handlers only close the dialog until a new
				// link is made.
				selectAll = false;

				rosterList = AppController.getRosterItems(false);
				if (rosterList != null) {
					itemList = new ChoiceList(screenWidth, listHeight, 4, this, 1, mainFont);
					addItem(itemList);
					itemList.setTitle(
							AppController.formatText((short) 277, rosterItem.getDisplayName()), mainFont);

					// keep only other quabedor contacts
					for (int i = 0; i < rosterList.size();) {
						RosterItem quabedorContact = (RosterItem) rosterList.elementAt(i);
						if (!quabedorContact.isSameContact(rosterItem)
								&& quabedorContact.protocol.compareTo("quabedor") == 0) {
							i++;
						} else {
							// The index advances only on a kept item, because removeElementAt
							// shifts the following items down into slot i.
							rosterList.removeElementAt(i);
						}
					}

					String[] rosterListString = new String[rosterList.size()];
					for (int i = 0; i < rosterListString.length; i++) {
						rosterListString[i] = ((RosterItem) rosterList.elementAt(i)).getDisplayName();
					}
					itemList.setItems(rosterListString);
				} else {
					hintVisible = false;
				}
			}
			break;

		case 6: {

				setMessage(TextUtil.wrapTitle(boldFont, screenWidth, AppController.getText((short) 741)));

				itemList = new ChoiceList(screenWidth, listHeight, 4, this, 1, mainFont);
				addItem(itemList);
				itemList.setTitle(AppController.formatText((short) 246, rosterItem.getDisplayName()), mainFont);

				// Each row shows the display name followed by the jid in brackets. All rows start
				// checked, and row i stands for rosterItems[i] when onLeftSoftKey runs.
				String[] rosterListString = new String[rosterItems.length];

				for (int i = 0; i < rosterListString.length; i++) {
					rosterListString[i] = rosterItems[i].getDisplayName() + " (" + rosterItems[i].jid
							+ ")";
				}

				itemList.setItems(rosterListString);
				itemList.setAllChecked(true);

			}
			break;

		case 7: {

					setMessage(TextUtil.wrapTitle(boldFont, screenWidth, AppController.getText((short) 739)));

					loadRosterItems(0);
					if (rosterList != null) {
						itemList = new ChoiceList(screenWidth, listHeight, 4, this, 1, mainFont);
						addItem(itemList);
						itemList.setTitle(AppController.getText((short) 237), mainFont);

						int rosterListSize = rosterList.size();
						String[] rosterListString = new String[rosterListSize];
						for (int i = 0; i < rosterListSize; i++) {
							RosterItem readRosterItem = (RosterItem) rosterList.elementAt(i);
							rosterListString[i] = readRosterItem.getDisplayName();

							// Contacts on other networks get the protocol name in brackets. For
							// example, "Ann" on network x is shown as "Ann (x)".
							if (!readRosterItem.protocol.equals("quabedor")) {
								rosterListString[i] += " (" + readRosterItem.protocolName + ")";
							}
						}
						itemList.setItems(rosterListString);
					} else {
						hintVisible = false;
					}
				}
			
			break;

		case 8: {
		
				setMessage(TextUtil.wrapTitle(boldFont, screenWidth, AppController.getText((short) 739)));

				rosterList = AppController.getRosterItems(false);

				if (rosterList != null) {
					// Only contacts that pass TextUtil.filterRoster with the group-chat feature
					// are listed. If none pass, no list is added, but the hints still include the
					// left key.
					rosterList = TextUtil.filterRoster(rosterList, true,
							new String[] {SessionManager.groupChatFeature}, true);
					int rosterListSize = rosterList.size();

					if (rosterListSize > 0) {
						String[] rosterListString = new String[rosterListSize];
						for (int i = 0; i < rosterListSize; i++) {
							RosterItem readRosterItem = (RosterItem) rosterList.elementAt(i);
							rosterListString[i] = readRosterItem.getDisplayName();

							if (!readRosterItem.protocol.equals("quabedor")) {
								rosterListString[i] = readRosterItem.getDisplayName() + " ("
										+ readRosterItem.protocolName + ")";
							}
						}
						itemList = new ChoiceList(screenWidth, listHeight, 4, this, 1, mainFont);
						addItem(itemList);
						itemList.setTitle(AppController.getText((short) 235), mainFont);
						itemList.setItems(rosterListString);
					}
				} else {
					hintVisible = false;
				}
			}
			break;

		case 9: {
	
				setMessage(TextUtil.wrapTitle(boldFont, screenWidth, AppController.getText((short) 739)));

				rosterList = AppController.getRosterItems(false);

				if (rosterList != null) {
					// Filters on the two voice features. If nothing is left, message 265 is shown,
					// and the hint switch then leaves out the left key.
					rosterList = TextUtil.filterRoster(rosterList, true, new String[] {
							SessionManager.voiceRelayFeature, SessionManager.voiceFeature}, true);
					int rosterListSize = rosterList.size();

					if (rosterListSize > 0) {
						String[] rosterListString = new String[rosterListSize];
						for (int i = 0; i < rosterListSize; i++) {
							RosterItem readRosterItem = (RosterItem) rosterList.elementAt(i);
							rosterListString[i] = readRosterItem.getDisplayName();

							if (!readRosterItem.protocol.equals("quabedor")) {
								rosterListString[i] += " (" + readRosterItem.protocolName + ")";
							}
						}
						itemList = new ChoiceList(screenWidth, listHeight, 4, this, 1, mainFont);
						addItem(itemList);
						itemList.setTitle(AppController.getText((short) 239), mainFont);
						itemList.setItems(rosterListString);
					} else {
						addItem(new LabelItem(0, 20, 8, 0, 2, 2, this,
								AppController.getText((short) 265), mainFont));
					}
				} else {
					hintVisible = false;
				}
			}
			break;

		case 10:

				setMessage(TextUtil.wrapTitle(boldFont, screenWidth, AppController.getText((short) 742)));

				// Lists the names of rosterItems, or shows message 268 when the array is null or
				// empty.
				if (rosterItems != null && rosterItems.length > 0) {
					addItem(new LabelItem(0, 20, 8, 4, 2, 2, this,
							AppController.getText((short) 251), mainFont));
					for (int i = 0; i < rosterItems.length; i++) {
						addItem(new LabelItem(0, 20, 4, 0, 2, 2, this,
								rosterItems[i].getDisplayName(), mainFont));
					}
				} else {
					addItem(new LabelItem(0, 20, 8, 0, 2, 2, this,
							AppController.getText((short) 268), mainFont));
				}
			break;

		case 11: {

				setMessage(TextUtil.wrapTitle(boldFont, screenWidth, AppController.getText((short) 739)));

				// Rows follow the order of rosterItems, and onLeftSoftKey in mode 11 depends on
				// that order.
				String[] contactArray = new String[rosterItems.length];

				for (int i = 0; i < contactArray.length; i++) {
					contactArray[i] = rosterItems[i].getDisplayName();
				}

				itemList = new ChoiceList(screenWidth, listHeight, 4, this, 1, mainFont);
				addItem(itemList);
				itemList.setTitle(AppController.getText((short) 260), mainFont);
				itemList.setItems(contactArray);
			}
			break;

		case 12: {

				setMessage(TextUtil.wrapTitle(boldFont, screenWidth, AppController.getText((short) 743)));

				String message = AppController.getText((short) 258);
				String titleText = AppController.getText((short) 261);
				addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, message, mainFont));

				// Uses the phone input constraints from TextUtil, with a maximum of 25 characters.
				int inputStyle = TextUtil.getPhoneConstraints();
				numberInput = new TextInputItem(0, 20, 4, 0, 2, 2, this, mainFont, inputStyle, 25,
						AppController.getText((short) 259), boldFont);
				// A first visit pre-fills "+"; when relayout rebuilds the screen, the number
				// captured in onFireKey is restored.
				if (number == null) {
					numberInput.setText("+");
				} else {
					numberInput.setText(number);
				}
				addItem(numberInput);
				createNameInput();
				addLanguageFields(titleText);
			}
			break;

		case 14: {

				// The guard keeps the first numbers. When the form returns from the language list,
				// data holds the language Vector, and casting it again would fail.
				if (inviteNumbers == null) {
					inviteNumbers = (String[]) data;
				}

				setMessage(TextUtil.wrapTitle(boldFont, screenWidth, AppController.getText((short) 744)));

				addItem(new LabelItem(0, 20, 4, 0, 2, 2, this,
						AppController.getText((short) 256), mainFont));
				createNameInput();
				addLanguageFields(AppController.getText((short) 261));
			}
			break;

		case 13:
		case 15: {

				setMessage(TextUtil.wrapTitle(boldFont, screenWidth, AppController.getText((short) 738)));

				Vector languages = (Vector) data;
				// Each row shows the display name at index 1 of its pair, in the same order as
				// data, so the row index maps straight back to the pair.
				langList = new ChoiceList(screenWidth, listHeight, 4, this, 3, mainFont);
				addItem(langList);

				String[] languageStrings = new String[languages.size()];
				for (int i = 0; i < languages.size(); i++) {
					languageStrings[i] = ((String[]) languages.elementAt(i))[1];
				}
				langList.setItems(languageStrings);
			}
			break;

		case 17:
		case 18:
		case 19: {

				setMessage(TextUtil.wrapTitle(boldFont, screenWidth, AppController.getText((short) 739)));
				String title = AppController.getText((short) 237);

				// 17 and 18 list reachable contacts; 19 lists quabedor-available ones. Title 237 is
				// never shown, because each mode replaces it.
				if (mode == 18) {
					title = AppController.getText((short) 238);
					loadRosterItems(1);
				}
				if (mode == 17) {
					title = AppController.getText((short) 236);
					loadRosterItems(1);
				}
				if (mode == 19) {
					title = AppController.getText((short) 240);
					loadRosterItems(2);
				}
				// loadRosterItems has just reset rosterList. When it is null no list is added, and
				// the right key remains the only exit.
				if (rosterList != null) {
					itemList = new ChoiceList(screenWidth, listHeight, 4, this, 1, mainFont);
					addItem(itemList);
					itemList.setTitle(title, mainFont);

					int rosterListSize = rosterList.size();
					String[] rosterListString = new String[rosterListSize];
					for (int i = 0; i < rosterListSize; i++) {
						RosterItem readRosterItem = (RosterItem) rosterList.elementAt(i);
						rosterListString[i] = readRosterItem.getDisplayName();

						if (!readRosterItem.protocol.equals("quabedor")) {
							rosterListString[i] += " (" + readRosterItem.protocolName + ")";
						}
					}
					itemList.setItems(rosterListString);
				}
			}
			break;

		}

		// The hints for each mode, set after the items so that they can depend on what was built.
		switch (mode) {

		case 1:
				setLeftHint(AppController.getText((short) 1));
				setRightHint(AppController.getText((short) 32));
			break;

		case 2:
			setRightHint(AppController.getText((short) 14));
			break;

		case 3:
				if ((services != null && services.indexOf(serviceName) != -1)
						|| serviceName.equals("quabedor")) {
					if (isKnownService()) {
						setRightHint(AppController.getText((short) 6));
						setLeftHint(AppController.getText((short) 60));

					} else {
						setRightHint(AppController.getText((short) 6));
					}
				} else {
					setRightHint(AppController.getText((short) 59));
					setLeftHint(AppController.getText((short) 96));
				}
			break;

		case 4:
		case 5:
		case 6:
		case 8:
		case 11:
			setRightHint(AppController.getText((short) 14));
			setLeftHint(AppController.getText((short) 60));
			break;

		case 7:
			setRightHint(AppController.getText((short) 14));
			setLeftHint(AppController.getText((short) 58));
			break;

		case 9:
			setRightHint(AppController.getText((short) 14));
			// The left key is offered only when the voice filter left at least one contact.
			if (rosterList != null && rosterList.size() > 0) {
				setLeftHint(AppController.getText((short) 60));
			}
			break;

		case 10:
			setLeftHint(AppController.getText((short) 60));
			break;

		case 12:
		case 14:
			setRightHint(AppController.getText((short) 6));
			setLeftHint(AppController.getText((short) 74));
			break;

		case 13:
		case 15:
			setRightHint(AppController.getText((short) 6));
			break;

		case 17:
		case 18:
		case 19:
			setRightHint(AppController.getText((short) 6));
			setLeftHint(AppController.getText((short) 58));
			break;
		}
	}

	public void onLeftSoftKey() {
		
		switch (mode) {
		
		case 1:
				// Sends subscription type 7, clears the roster entry's name, and then sends type
				// 5. It navigates nowhere by itself and only reports to resultListener when one is
				// set.
				AppController.getController().sendSubscription(7, rosterItem.jid, "0", 0);
				AppController.getController().updateRosterItem(rosterItem.jid, null, 0, null);
				AppController.getController().sendSubscription(5, rosterItem.jid, "0", 0);

				if (resultListener != null) {
					resultListener.onResult(1, listMode);
				}
			break;

		case 3:
				// A service that is neither quabedor nor in the service list opens screen 25 for
				// that service and adds no contact. This matches the hints that populateItems sets
				// for mode 3.
				if (!serviceName.equals("quabedor")
						&& (services == null || services.indexOf(serviceName) == -1)) {
					manager.openScreenFor(25, serviceName);
				} else if (isKnownService()) {
					// Input that is empty after trimming focuses the field and shows popup 244,
					// without sending anything.
					if (jidInput.getText().trim().length() == 0) {
						focusItem(jidInput);
						manager.showPopup(3, null, AppController.getText((short) 244), this);
						break;

					} else {

						String jid = null;
						// For quabedor, everything from the first @ onward is removed before the
						// own domain is appended.
						if (serviceName.equals("quabedor")) {
							String strippedJid = jidInput.getText().trim();

							int atIndex = strippedJid.indexOf("@");
							if (atIndex != -1) {
								strippedJid = strippedJid.substring(0, atIndex);
							}
							// For quabedor contacts any typed host is dropped and the own domain is
							// used, so "anna@other" becomes "anna@" plus the domain.
							jid = strippedJid + "@" + AppController.getDomain();
						} else if (serviceName.equals("gtalk")
								&& jidInput.getText().indexOf("@") == -1) {

							// A gtalk address must contain @. Without one the field is focused,
							// popup 267 is shown, and the handler stops.
							focusItem(jidInput);
							manager.showPopup(3, null, AppController.getText((short) 267), this);
							break;
						}
						if (jid == null) {
							jid = jidInput.getText().trim();
						}

						// Only the local part is validated. For example, "anna@x" checks "anna",
						// and input with no @ is checked whole.
						int atIndex = jid.indexOf("@");
						String strippedJid;
						if (atIndex >= 0) {
							strippedJid = jid.substring(0, atIndex);
						} else {
							strippedJid = jid;
						}

						if (TextUtil.isValidId(strippedJid)) {
							boolean addTransport = !serviceName.equals("quabedor");

							// contacts of other networks are addressed through the transport host
							if (addTransport) {
								jid = jid.replace('@', '%');
								jid += "@" + serviceName + "." + AppController.getDomain();
							}

							// Compares the final jid against every roster item. A match shows
							// popup 242 with that contact's name, and the user stays on this
							// screen.
							RosterItem[] rosterItems = AppController.getAllRosterItems();
							boolean itemFound = false;
							for (int j = 0; j < rosterItems.length; j++) {
								if (rosterItems[j].matchesJid(jid)) {
									itemFound = true;
									String name = rosterItems[j].getDisplayName();
									manager.showPopup(3, null, AppController.formatText((short) 242, name), this);
									break;
								}
							}

							// For a new contact, a type 5 subscription is sent, the screen goes
							// back, and the confirmation popup opens over the screen that is now
							// current.
							if (itemFound == false) {
								AppController.getController().sendSubscription(5, jid, null, 0);
								manager.showPreviousScreen();
								manager.showPopup(3, null, AppController.getText((short) 858),
										manager.getCurrentScreen());
								break;

							}

							break;
						} else {
							focusItem(jidInput);
							manager.showPopup(3, null, AppController.getText((short) 245), this);
							break;
						}
					}
				}
			break;

		case 4: {
			// An empty field clears an existing nickname. A non-empty value that differs is
			// stored. An unchanged value or an empty field with no nickname sends nothing. In
			// every case the screen goes back.
			String currentNick = rosterItem.getNickname();
				if (statusInput.getText().length() == 0 && currentNick != null) {
					AppController.getController().updateRosterItem(rosterItem.jid, null, 0, rosterItem.groups);
					rosterItem.setNickname(null);
					AppController.saveRosterItem(rosterItem);

				} else if (statusInput.getText().length() > 0) {

					if (currentNick == null || !currentNick.equals(statusInput.getText())) {

						AppController.getController().updateRosterItem(rosterItem.jid, statusInput.getText(), 0,
								rosterItem.groups);
						rosterItem.setNickname(statusInput.getText());
						AppController.saveRosterItem(rosterItem);
					}

				}
				manager.showPreviousScreen();
		}
			break;

		case 5: {
			// Checked rows map into rosterList, which was filtered to other quabedor contacts.
			// After the link, selectAll lets closing the popup return to the previous screen.
			int numberSelected = itemList.countChecked();
			if (numberSelected != 0) {
				int i = 0;

				boolean[] itemSelected = itemList.getChecked();
				RosterItem[] rosterArray = new RosterItem[numberSelected];

				for (int j = 0; j < itemSelected.length; j++) {
					if (itemSelected[j]) {
						rosterArray[i++] = (RosterItem) rosterList.elementAt(j);
					}
				}

				AppController.getController().linkContacts(rosterArray, rosterItem);
				selectAll = true;
				manager.showPopup(2, null, AppController.getText((short) 247), this);

			} else {
				manager.showPopup(2, null, AppController.getText((short) 266), this);
			}
		}
			break;

		case 6:
			if (itemList.countChecked() != 0) {
				boolean checked[] = itemList.getChecked();

				// For each checked row, updates that contact with a null name and its groups, then
				// sends a type 5 subscription.
				for (int i = 0; i < checked.length; i++) {
					if (checked[i]) {
						AppController.getController().updateRosterItem(rosterItems[i].jid, null, 0,
								rosterItems[i].groups);
						AppController.getController().sendSubscription(5, rosterItems[i].jid, "0", 0);
					}
				}
				manager.showPreviousScreen();
			} else {
				manager.showPopup(2, null, AppController.getText((short) 266), this);
			}
			break;

		case 7:
		case 8:
		case 9:
			// Builds a group named with text 263 from the checked rosterList contacts. Mode 7
			// passes it to moveToGroup and mode 8 to addGroup. With nothing checked, popup 266 is
			// shown.
			if (rosterList != null && rosterList.size() > 0) {
				if (itemList.countChecked() != 0) {
					boolean[] checked = itemList.getChecked();
					ContactGroup newGroup = new ContactGroup(AppController.getText((short) 263));
					for (int i = 0; i < checked.length; i++) {
						if (checked[i]) {
							newGroup.addMember(rosterList.elementAt(i));
						}
					}
					if (mode == 7) {
						manager.getGroupController().moveToGroup(newGroup);
					} else if (mode == 8) {
						manager.getGroupController().addGroup(newGroup);
					}
				} else {
					manager.showPopup(3, null, AppController.getText((short) 266), this);
				}
			}
			break;

		case 10:
			manager.showContactsScreen();
			break;

		case 11:
			if (itemList.countChecked() != 0) {
				int i = 0;
				// The target group is whatever is selected in the manager's group list. The jids
				// come from the checked rosterItems rows, in order.
				ContactGroup selectedGroup = (ContactGroup) manager.getGroupList().getSelectedItem();
				String[] jids = new String[itemList.countChecked()];
				boolean[] checked = itemList.getChecked();
				for (int j = 0; j < checked.length; j++) {
					if (checked[j]) {
						jids[i] = rosterItems[j].jid;
						i++;
					}
				}
				AppController.getController().addToGroup(selectedGroup.name, jids);
				manager.showContactsScreen();
			} else {
				manager.showPopup(2, null, AppController.getText((short) 266), this);
			}
			break;

		case 12:
			// The number is checked before the name, so only one alert is shown per press.
			if (numberInput != null && TextUtil.isEmpty(numberInput.getText())) {
				manager.showAlert(AppController.getText((short) 273), true, false);
				break;
			} else if (nameInput != null && TextUtil.isEmpty(nameInput.getText())) {
				manager.showAlert(AppController.getText((short) 278), true, false);
				break;

			} else {
				// Validation passed. The trimmed number and name are sent, together with langCode,
				// which is always set because addLanguageFields defaulted it.
				manager.showPreviousScreen();
				manager.showProgressPopup(1, null, null, AppController.getText((short) 254), this);
				AppController.getController().setListener(this);

				// Registration sends the trimmed number, the trimmed name and the chosen
				// language code; the listener is set first so the reply reaches this screen.
				AppController.getController().sendInvitations(new String[] {numberInput.getText().trim()},
						nameInput.getText().trim(), langCode);
			}
			break;

		case 14:
			if (nameInput != null && TextUtil.isEmpty(nameInput.getText())) {
				manager.showAlert(AppController.getText((short) 278), true, false);
				break;
			} else {
				manager.showPreviousScreen();
				manager.showProgressPopup(1, null, null, AppController.getText((short) 254), this);
				AppController.getController().setListener(this);

				// Mode 14 registers with inviteNumbers, which populateItems took from data,
				// instead of a typed number.
				AppController.getController().sendInvitations(inviteNumbers, nameInput.getText().trim(),
						langCode);
			}
			break;

		case 17:
			if (itemList != null && itemList.countChecked() != 0) {
				// Starts a PhoneWorker with this screen as its listener. Its list result comes
				// back through onListReceived into onItemsChosen.
				new PhoneWorker(this).show();
			} else {
				manager.showPopup(2, null, AppController.getText((short) 266), this);
			}
			break;

		case 18:
			if (itemList != null && itemList.countChecked() != 0) {
				// Opens group dialog 30 with the checked contacts and the screen's groupType.
				manager.openGroupDialog(30, null, false, getCheckedItems(), groupType);
			} else {
				manager.showPopup(2, null, AppController.getText((short) 266), this);
			}
			break;

		case 19:
			if (itemList == null || itemList.countChecked() == 0) {
				manager.showPopup(2, null, AppController.getText((short) 266), this);
			} else {
				// Removal goes through the manager's confirmation with the checked contacts.
				manager.confirmRemoveContacts(getCheckedItems());
			}
			break;
		}
	}


	// PhoneWorkerListener under the names PhoneWorker calls.
	public void onConnecting() {
		// Forwards to the empty onShow. Of these forwarders, only onListReceived and onError reach
		// code that does anything.
		onShow();
	}

	public void onDisconnected() {
		onHide();
	}

	public void onDataReceived(byte[] data, long length) {
		onChunk(data, length);
	}

	public void onNodeReceived(int type, AccountInfo item) {
		onPresenceChanged(type, item);
	}

	/**
	 * The only forwarder with effect in a mode: in mode 17 it opens the group dialog.
	 */
	public void onListReceived(int type, Vector items) {
		onItemsChosen(type, items);
	}

	public void onErrorWithRetry(Exception e, boolean retry) {
		onErrorReport(e, retry);
	}

	public void onConnectionsLoaded(Bookmark[] items) {
		onEmoticons(items);
	}

	public void onBytesSent(byte[] data) {
		onBytesReceived(data);
	}

	/**
	 * Only a SecurityException produces an alert. Any other error from PhoneWorker is ignored.
	 */
	public void onError(Exception e) {
		handleSecurityError(e);
	}
}
