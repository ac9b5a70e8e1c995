/*
 * Manages a phone-book contact screen as a state machine whose `state` field picks what
 * `populateItems` builds and what each soft key, fire key and menu command does: a main contact
 * list (9), add and edit forms (6, 7), a checked export list (2), a checked list of contacts
 * returned by an import (1), and a checked list of individual numbers (8). Menu commands arrive in
 * `onDialogClosed`, which usually sets a new state and then calls `updateTicker`, `updateFlags`
 * and `reset` so the content is rebuilt for that state. Imports and exports go through
 * `PhoneWorker`, whose callbacks come back through the `PhoneWorkerListener` adapters at the end;
 * `spareValue` and `aborted` record which operation is pending and whether it was cancelled.
 * Changes are written both to the shared `SortedItemList` store and to the phone book through
 * `SystemInfo`, and `dirty` records that such a change happened so leaving the screen can refresh
 * the caller.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class ContactScreen extends BaseScreen implements CommandListener, StanzaListener, PhoneWorkerListener, DialogListener {
    /**
     * The most recently constructed screen; every constructor chains to `ContactScreen(int)`,
     * which overwrites it, and `onCancel` uses it as the alert listener.
     */
    private static ContactScreen instance;
    /**
     * Parallel to `labels`: in state 8 entry i holds the bare number shown in list row i, so a
     * checked row index maps directly into both arrays.
     */
    private String[] numbers;
    /**
     * Shared contact store taken from `SystemInfo` at construction; add, edit and `storeContact`
     * update it alongside the phone-book records.
     */
    private SortedItemList store;
    private TextInputItem nameField;
    /**
     * Contacts shown in states 2, 8 and 9, in their given order; `getSelectedContact` indexes this
     * array with the list selection, so the list rows must be built from it in the same order.
     */
    private Bookmark[] contacts;
    private ChoiceList list;
    private TextInputItem phoneField;
    /**
     * Contacts returned by an import, ordered by `sortContacts`; null when the input was null or
     * empty, which makes state 1 show the empty label.
     */
    private Bookmark[] sortedContacts;
    private String[] labels;
    private TextInputItem extraField;


    /**
     * Filled from checked rows in state 8 and handed to screen 14; `selectedNumbers` is filled in
     * the same pass, so both always have the checked-row count as their length.
     */
    private String[] selectedLabels;
    private String[] selectedNumbers;
    /**
     * Set when key 38 cancels a pending import, so a later `setContacts` callback is ignored;
     * cleared again whenever a new import or delete starts.
     */
    private boolean aborted = false;
    /**
     * True once the store or phone book was changed from this screen; direction 3 in
     * `onScrollChanged` then calls `returnAndRefresh` instead of only dismissing the dialog.
     */
    private boolean dirty = false;
    /**
     * When true, state 1 offers no way back to the contact list: the right soft key closes the
     * screen and direction 3 moves on to screen 8.
     */
    private boolean singleSelect = false;
    /**
     * One of 1, 2, 6, 7, 8 or 9; values not handled in the switches build no content and leave
     * keys without effect.
     */
    private int state;


    @Override
    public boolean onKeyPressed(int keyCode, int gameAction) {

        return false;
    }


    /**
     * Returns the last screen constructed, not necessarily the one on display.
     */
    static ContactScreen getInstance() {
        return instance;
    }

    /**
     * Marks the screen dirty before alerting, so dismissing that alert through direction 3
     * triggers `returnAndRefresh`.
     */
    public void onCancel() {
        this.dirty = true;
        this.manager.showAlert(3, null, null, SystemInfo.getString((short) 534), instance);
    }

    public void onHide() { }

    public void onBytes(byte[] bytes) { }

    public void onIndexChanged(int index) { }

    @Override
    public void paintContent(Graphics g) { }

    public void onDataReceived(byte[] data, long amount) { }

    public void onEvent(int event, AccountInfo account) { }

    public void showError(Exception e, boolean fatal) { }

    public void onListUpdate(int op, Vector vec) { }

    // StanzaListener: this screen only detaches itself (onKeyReleased); replies are not read here.
    public void onStanza(IqStanza response, int code) { }

    public void onElement(XmlElement element) { }

    /**
     * `contacts` is assigned only after `this(code)` has already run `updateTicker` and
     * `updateFlags`; neither of those reads it, so the order is harmless.
     */
    public ContactScreen(int code, Bookmark[] contacts) {
        this(code);
        this.contacts = contacts;
    }

    /**
     * Opens in state 1 with the contacts already sorted case-insensitively by sort key.
     */
    public ContactScreen(Bookmark[] items, boolean singleSelect) {
        this(1);
        this.sortedContacts = this.sortContacts(items);
        this.singleSelect = singleSelect;
    }

    /**
     * Registers itself as `instance` and sets up the bottom bar for states 8 and 9 before any
     * content is built.
     */
    public ContactScreen(int state) {
        instance = this;
        this.state = state;
        this.store = SystemInfo.getContactStore();
        this.updateTicker();
        this.updateFlags();
    }


    /**
     * Static accessors with an explicit screen argument, so helpers outside this class can read
     * and write these private fields; `setDirty` returns the value it stored.
     */
    static boolean setDirty(ContactScreen screen, boolean dirty) {
        screen.dirty = dirty;
        return dirty;
    }

    static boolean isDirty(ContactScreen screen) {
        return screen.dirty;
    }

    static Bookmark[] getSortedContacts(ContactScreen screen) {
        return screen.sortedContacts;
    }

    static ChoiceList getContactList(ContactScreen screen) {
        return screen.list;
    }

    static AppController2 getDisplayController(ContactScreen screen) {
        return screen.manager;
    }

    /**
     * A `SecurityException` gets a fixed localized message and `false` as the second flag; any
     * other exception shows its own message with `true`.
     */
    public void handleError(Exception e) {
        if (!(e instanceof SecurityException)) {
            this.manager.showErrorText(e.getMessage(), true, false);
        }
        else {
            this.manager.showErrorText(SystemInfo.getString((short) 541), false, false);
        }
    }

    /**
     * Replaces rather than duplicates: if `find` matches an existing entry, that entry is removed
     * from the store and its record deleted before the new item is added and saved.
     */
    static void storeContact(ContactScreen screen, Bookmark item) {

        Bookmark existing = screen.store.find(item);
        if (existing != null) {
            screen.store.remove(existing);
            SystemInfo.deleteRecord(existing.recordId);
        }

        screen.store.add(item);
        // Add the contact to the phone book
        SystemInfo.saveContact(item);
    }

    /**
     * Shrinks the list by the bar's height; `onClose` adds the same amount back, so calls must
     * alternate or `listHeight` drifts.
     */
    public synchronized void onBack() {

        this.listHeight -= this.scrollBar.getHeight();
        if (this.list != null) {
            this.list.setViewHeight(this.listHeight);
        }
    }

    /**
     * Restores the height removed by `onBack`, then scrolls back to the top and on to the selected
     * row so it stays visible in the taller view.
     */
    public synchronized void onClose() {

        this.listHeight += this.scrollBar.getHeight();
        if (this.list != null) {
            this.list.setViewHeight(this.listHeight);
            this.list.setScrollY(0);
            this.list.scrollToSelected();
        }
    }

    /**
     * Selects the list row whose numbered label equals `command`; for example, if
     * `getNumberedItems` returns {"1","2","3"} and command is "2", row 1 is selected and scrolled
     * into view. No match, no list or no numbered items leaves the selection as it is.
     */
    public synchronized void onCommand(String command) {

        if (this.list != null) {
            String[] items = this.list.getNumberedItems();
            if (items != null) {
                int itemIndex = TextUtil.indexOf(items, command);
                if (itemIndex != -1) {
                    this.list.setSelected(itemIndex);
                    this.list.scrollToSelected();
                    this.manager.repaint();
                }
            }
        }
    }

    /**
     * Maps the list selection into `contacts`, so it only yields the right contact while `list`
     * was built from `contacts`; in states 6 and 7 `populateItems` creates no new list, so the
     * earlier list's selection is read. Returns null when there is no list or nothing is selected.
     */
    private Bookmark getSelectedContact() {

        if (this.list != null) {
            int i = this.list.getSelected();
            if (i != -1) {
                return this.contacts[i];
            }
        }
        return null;
    }

    /**
     * Height and scroll offset come from the list when one exists, otherwise from the base screen.
     */
    @Override
    protected int getContentHeight() {

        if (this.list != null) {
            return this.list.getContentHeight();
        }
        return super.getContentHeight();
    }

    @Override
    protected int getScrollOffset() {

        if (this.list == null) {
            return super.getScrollOffset();
        }
        return this.list.getScrollOffset();
    }

    /**
     * Turns the hint bar back on; `populateItems` switches it off again when it shows an
     * empty-list label.
     */
    private void updateFlags() {

        this.hintVisible = true;
    }

    /**
     * Only state 9 reacts: with a selected contact it opens a popup titled with that contact's
     * label whose choices arrive as commands 11 and 10 in `onDialogClosed`.
     */
    public void onFireKey() {

        switch (this.state) {
            case 9: {

                if (this.contacts != null && this.contacts.length > 0) {

                    Bookmark contact = this.getSelectedContact();
                    if (contact != null) {

                        // Both entries are created enabled; the array size must match the number
                        // of entries filled in.
                        MenuItem dialogs[] = new MenuItem[2];
                        int idx = 0;
                        dialogs[idx] = new MenuItem(11, SystemInfo.getString((short) 28), null, true, false);
                        idx++;
                        dialogs[idx] = new MenuItem(10, SystemInfo.getString((short) 36), null, true, false);

                        this.pushDialog(MenuItem.createPopup(dialogs, this, this, contact.getLabel()));
                    }
                }
                break;
            }
        }
    }

    /**
     * States 8 and 9 get a fresh visible bar, replacing any earlier one; other states hide the
     * existing bar if there is one.
     */
    private void updateTicker() {

        switch (this.state) {
            case 8:
            case 9: {
                // `mainFont` and `bottomBarHeight` must already be set when this runs from the
                // constructor.
                this.scrollBar = new SystemInfo(1, this.mainFont, this.bottomBarHeight, this);
                this.scrollBar.setVisible(true);
                break;
            }
            default: {
                if (this.scrollBar != null) {
                    this.scrollBar.setVisible(false);
                }
                break;
            }
        }
    }


    /**
     * Right soft key: states 2, 6 and 7 and multi-select state 1 return to the contact list (9)
     * and rebuild it, while states 8, 9 and single-select state 1 close the screen.
     */
    @Override
    public void onRightSoftKey() {

        switch (this.state) {

            case 1: {
                if (!this.singleSelect) {
                    this.state = 9;
                    this.updateTicker();
                    this.updateFlags();
                    this.reset();
                }
                else {
                    this.manager.closeScreen();
                }
                break;
            }
            // Empty cases fall through, so 2, 6 and 7 share the return-to-list code below.
            case 2: {
            }
            case 6: {
            }
            case 7: {
                this.state = 9;
                this.updateTicker();
                this.updateFlags();
                this.reset();
                break;
            }
            case 8: {
                this.manager.closeScreen();
                break;
            }
            case 9: {
                this.manager.closeScreen();
                break;
            }
        }
    }

    /**
     * Import callback: it only switches to state 1 when an import is still the pending operation
     * (`spareValue` 1) and was not aborted; otherwise the result is dropped.
     */
    public void setContacts(Bookmark[] items) {

        if (!this.aborted && this.spareValue == 1) {
            this.state = 1;
            this.sortedContacts = this.sortContacts(items);
            this.updateTicker();
            this.reset();
            this.manager.dismissDialog();
        }
    }

    /**
     * Dismisses any dialog first whatever the key. Key 38 while an import is pending sets
     * `spareValue` to -1 and `aborted` to true, so `setContacts` ignores a late result.
     */
    @Override
    public void onKeyReleased(int keyCode) {

        this.manager.dismissDialog();
        switch (keyCode) {

            // Keys 1 and 80 detach the session's stanza listener.
            case 1:
                case 80: {
                SystemInfo.getSession().setListener((StanzaListener)null);
                break;
            }
            case 38: {

                switch (this.spareValue) {
                    case 1: {
                        this.spareValue = -1;
                        this.aborted = true;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Direction 3 covers the screen-leaving and dialog cases; direction 7 performs the delete
     * confirmed after command 11.
     */
    public void onScrollChanged(int direction) {

        switch (direction) {
            // Checked in order: single-select state 1 moves on to screen 8 regardless of `dirty`,
            // then an unchanged screen just dismisses the dialog, and a changed one returns and
            // refreshes.
            case 3: {
                if (this.state == 1 && this.singleSelect) {
                    this.manager.showScreen(8, SystemInfo.getHomeScreen());
                }
                else if (!this.dirty) {
                    this.manager.dismissDialog();
                }
                else {
                    this.manager.returnAndRefresh();
                }
                break;
            }
            // Deletes only in state 9 with `spareValue` 2, which command 11 sets. The entry is
            // removed from the store, `hasEntries` is cleared if the store became empty, and then
            // the phone-book record is deleted.
            case 7:
                if (this.state == 9) {
                    if (this.spareValue == 2) {
                        Bookmark item = this.getSelectedContact();
                        if (item == null) {
                            this.manager.dismissDialog();
                        }
                        else {
                            SystemInfo.getContactStore().remove(item);
                            if (SystemInfo.getContactStore().size() == 0) {
                                SystemInfo.getContactStore().hasEntries = false;
                            }
                            SystemInfo.deleteRecord(item.recordId);
                            this.manager.returnAndRefresh();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Insertion sort by lower-cased sort key, with each contact placed before the first entry
     * whose key is greater or equal. For input keys "bob", "Al", "al" it gives [Al, bob], then
     * "al" goes before the equal "Al", giving [al, Al, bob], so equal keys come out in reverse
     * input order. The cost is quadratic, and null or empty input returns null.
     */
    private Bookmark[] sortContacts(Bookmark[] rawContacts) {

        if (rawContacts != null && rawContacts.length > 0) {

            Vector sorted = new Vector(rawContacts.length);

            for (int i = 0;i < rawContacts.length;i++) {

                Bookmark contact = rawContacts[i];
                int limit = sorted.size();
                if (limit == 0) {
                    sorted.addElement(contact);
                }
                else {

                    boolean inserted = false;
                    for (int idx = 0;idx < limit;idx++) {

                        Bookmark sortedBook = (Bookmark) sorted.elementAt(idx);
                        String sortedKey = (sortedBook.getSortKey()).toLowerCase();
                        String key = (contact.getSortKey()).toLowerCase();

                        // `<=` makes a newcomer go ahead of equal keys; `<` would keep equal keys
                        // in their input order.
                        if (key.compareTo(sortedKey) <= 0) {
                            sorted.insertElementAt(contact, idx);
                            inserted = true;
                            break;
                        }
                    }
                    // A key greater than all sorted keys is appended at the end.
                    if (!inserted) {
                        sorted.addElement(contact);
                    }
                }
            }
            Bookmark[] sortedContacts = new Bookmark[sorted.size()];
            sorted.copyInto(sortedContacts);

            return sortedContacts;
        }
        return null;
    }


    /**
     * Builds the content for the current state, then sets the soft-key hints or menus in a second
     * switch, so both switches must list the same states.
     */
    public void populateItems() {

        MenuItem dialogs[];
        switch (this.state) {

            case 1: {

                // State 1 lists the sort keys of the imported contacts, all pre-checked, in the
                // same order as `sortedContacts`.
                this.setMessage(TextUtil.wrapText(MediaHelper.headerFont, BaseScreen.screenWidth, SystemInfo.getString((short) 804)));
                if (this.sortedContacts != null && this.sortedContacts.length > 0) {
                    this.list = new ChoiceList(BaseScreen.screenWidth, this.listHeight, 0, this, 1, this.mainFont);
                    this.addItem(this.list);

                    String[] values = new String[this.sortedContacts.length];
                    for (int i = 0;i < this.sortedContacts.length;i++) {
                        values[i] = this.sortedContacts[i].getSortKey();
                    }
                    this.list.setItems(values);
                    this.list.setAllChecked(true);
                }
                else {

                    // With nothing to show, the hint bar is hidden and `list` stays unset, so the
                    // later hint switch clears the left hint.
                    this.addItem(new LabelItem(1, 20, 4, 0, 2, 2,this, SystemInfo.getString((short) 538), this.mainFont));
                    this.hintVisible = false;
                }
                break;
            }
            case 2: {
                this.setMessage(TextUtil.wrapText(MediaHelper.headerFont, BaseScreen.screenWidth, SystemInfo.getString((short) 803)));
                if (this.contacts != null && this.contacts.length > 0) {
                    this.list = new ChoiceList(BaseScreen.screenWidth, this.listHeight, 0, this, 1, this.mainFont);
                    this.addItem(this.list);

                    String[] values = new String[this.contacts.length];
                    for (int i = 0;i < this.contacts.length;i++) {
                        values[i] = this.contacts[i].getLabel();
                    }
                    this.list.setItems(values);
                    this.list.setAllChecked(true);
                }
                break;
            }
            // States 6 and 7 build the same three input fields; only state 7 pre-fills them from
            // the selected contact.
            case 6: {
            }
            case 7: {
                this.nameField = new TextInputItem(0, 20, 4, 0, 2, 2, this, this.mainFont, TextField.NON_PREDICTIVE, 50, SystemInfo.getString((short) 531), this.boldFont);
                this.addItem(this.nameField);
                this.phoneField = new TextInputItem(0, 20, 2, 0, 2, 2, this, this.mainFont, TextField.NON_PREDICTIVE, 50, SystemInfo.getString((short) 530), this.boldFont);
                this.addItem(this.phoneField);

                int constraints = TextUtil.getPhoneConstraints();
                this.extraField = new TextInputItem(0, 20, 2, 0, 2, 2, this, this.mainFont, constraints, 25, SystemInfo.getString((short) 825), this.boldFont);
                this.addItem(this.extraField);

                String heading;
                // The edit form copies only the contact's first number into the extra field.
                if (this.state != 6) {

                    heading = SystemInfo.getString((short) 802);
                    Bookmark contact = this.getSelectedContact();
                    if (contact != null) {

                        this.phoneField.setText(contact.getPhone());
                        this.nameField.setText(contact.getName());

                        String[] accountList = contact.getNumbers();

                        this.extraField.setText(accountList[0]);
                    }
                }
                else {
                    heading = SystemInfo.getString((short) 737);
                }
                this.setMessage(TextUtil.wrapText(MediaHelper.headerFont, BaseScreen.screenWidth, heading));
                break;
            }
            // State 8 flattens every contact-number pair into one row, so a contact "Ann" with
            // numbers {"123","456"} yields rows "Ann (123)" and "Ann (456)", with `numbers` and
            // `labels` indexed the same way as the rows.
            case 8: {

                this.setMessage(TextUtil.wrapText(MediaHelper.headerFont, BaseScreen.screenWidth, SystemInfo.getString((short) 744)));
                if (this.contacts != null && this.contacts.length > 0) {

                    this.list = new ChoiceList(BaseScreen.screenWidth, this.listHeight, 4, this, 1, this.mainFont);
                    this.addItem(this.list);

                    // Capacity assumes about two numbers per contact; the vectors grow if there
                    // are more.
                    Vector nameList = new Vector(this.contacts.length * 2);
                    Vector numbersList = new Vector(this.contacts.length * 2);
                    for (int i = 0;i < this.contacts.length;i++) {

                        Bookmark contact = this.contacts[i];
                        String[] list = contact.getNumbers();
                        for (int j = 0;j < list.length;j++) {
                            String number = list[j];
                            // `labels` receives these combined strings, and `items` is a separate
                            // copy of the same strings that is handed to the list.
                            nameList.addElement(new StringBuffer().append(contact.getLabel()).append(" (").append(number).append(")").toString());
                            numbersList.addElement(number);
                        }
                    }
                    this.numbers = new String[numbersList.size()];
                    this.labels = new String[this.numbers.length];
                    numbersList.copyInto(this.numbers);
                    nameList.copyInto(this.labels);
                    String[] items = new String[nameList.size()];
                    nameList.copyInto(items);


                    this.list.setItems(items);

                    if (this.state == 8) {
                        this.list.setHeader(SystemInfo.getString((short) 257), this.mainFont);
                    }
                }
                else {

                    this.addItem(new LabelItem(1, 20, 4, 0, 2, 2, this, SystemInfo.getString((short) 538), this.mainFont));
                    this.hintVisible = false;
                }
                break;
            }
            case 9: {

                this.setMessage(TextUtil.wrapText(MediaHelper.headerFont, BaseScreen.screenWidth, SystemInfo.getString((short) 787)));
                if (this.contacts != null && this.contacts.length > 0) {
                    // State 9 lists contact labels in `contacts` order, which `getSelectedContact`
                    // depends on.
                    this.list = new ChoiceList(BaseScreen.screenWidth, this.listHeight, 4, this, null, null, this.mainFont);
                    this.addItem(this.list);

                    String[] values = new String[this.contacts.length];
                    for (int i = 0;i < this.contacts.length;i++) {
                        values[i] = this.contacts[i].getLabel();
                    }
                    this.list.setItems(values);
                }
                else {

                    String msg = SystemInfo.formatString((short) 537, SystemInfo.getString((short) 48));
                    this.addItem(new LabelItem(1, 20, 4, 0, 2, 2, this, msg, this.mainFont));
                    this.hintVisible = false;
                }
                break;
            }
        }


        // Hint and menu setup runs after the content switch because it checks whether a list was
        // created.
        switch (this.state) {

            case 1: {
            }
            case 2: {

                if (this.list != null) {
                    if (this.state != 1) {
                        this.setLeftHint(SystemInfo.getString((short) 40));
                    }
                    else {
                        this.setLeftHint(SystemInfo.getString((short) 47));
                    }
                }
                else {
                    this.setLeftHint(null);
                }
                this.setRightHint(SystemInfo.getString((short) 14));
                break;
            }
            case 6: {
            }
            case 7: {
                this.setLeftHint(SystemInfo.getString((short) 60));
                this.setRightHint(SystemInfo.getString((short) 14));
                break;
            }
            case 8: {
                if (this.list != null) {

                    dialogs = new MenuItem[3];
                    int idx = 0;
                    dialogs[idx] = new MenuItem(0, SystemInfo.getString((short) 73));
                    idx++;
                    dialogs[idx] = new MenuItem(false);
                    idx++;
                    dialogs[idx] = new MenuItem(1, SystemInfo.getString((short) 74));

                    this.setDialogs(dialogs);
                }
                this.setRightHint(SystemInfo.getString((short) 6));
                break;
            }
            // The second entry is enabled only when the shared store holds at least one contact;
            // `MenuItem(false)` adds a separator. The command ids 5, 6 and 4 are handled in
            // `onDialogClosed`.
            case 9: {

                SortedItemList items = SystemInfo.getContactStore();
                boolean hasContacts = (items != null && items.size() > 0);

                dialogs = new MenuItem[4];
                int idx = 0;
                dialogs[idx] = new MenuItem(5, SystemInfo.getString((short) 48), null, true, false);
                idx++;
                // `hasContacts` reads the shared store, while command 6 itself proceeds only if
                // `contacts` is non-empty.
                dialogs[idx] = new MenuItem(6, SystemInfo.getString((short) 448), null, hasContacts, false);
                idx++;
                dialogs[idx] = new MenuItem(false);
                idx++;
                dialogs[idx] = new MenuItem(4, SystemInfo.getString((short) 421), null, true, false);


                this.setDialogs(dialogs);
                this.setRightHint(SystemInfo.getString((short) 6));
                break;
            }
        }
    }

    /**
     * State 2 exports the checked contacts, state 1 imports the checked ones on a separate thread,
     * and states 6 and 7 validate the form and then add or replace a contact. When no rows are
     * checked, an alert is shown instead.
     */
    public void onLeftSoftKey() {

        switch (this.state) {

            case 1: {
            }
            case 2: {
                if (this.list != null) {
                    if (this.list.countChecked() != 0) {
                        if (this.state != 1) {
                            this.manager.showAlert(38, null, null, SystemInfo.getString((short) 358), this);
                            try {
                                PhoneWorker task = new PhoneWorker(this);
                                // Sized by the checked count, so `index` fills it exactly while
                                // walking the checked flags, and row i maps to `contacts[i]`.
                                Bookmark[] items = new Bookmark[this.list.countChecked()];
                                int index = 0;
                                boolean[] checked = this.list.getChecked();

                                for (int i = 0;i < checked.length;i++) {

                                    if (checked[i]) {

                                        Bookmark contact = this.contacts[i];
                                        Bookmark item = task.createContact(contact.getName(), contact.getPhone());

                                        // Copy every number of this contact
                                        String[] accounts = contact.getNumbers();
                                        int[] types = contact.getNumberTypes();

                                        for (int j = 0;j < accounts.length;j++) {

                                            item.addNumber(accounts[j], types[j]);
                                        }
                                        items[index++] = item;
                                    }
                                }
                                task.exportContacts(items);
                            }
                            catch (Exception x) {
                                this.handleError(x);
                            }
                        }
                        else {

                            // The import is handed to `ContactImportTask`, which receives this
                            // screen and null; the alert is shown before the thread starts.
                            this.manager.showAlert(38, null, null, SystemInfo.getString((short) 368), this);
                            // Runs the import on its own thread so the UI thread is not
                            // blocked while the alert is showing.
                            Thread t = new Thread(new ContactImportTask(this, null));
                            t.start();
                        }
                    }
                    else {
                        this.manager.showAlert(3, null, null, SystemInfo.getString((short) 266), this);
                    }
                }
                break;
            }
            case 6: {
            }
            case 7: {

                // Empty or blank name and extra fields throw an exception carrying the field's
                // label, so one catch block focuses nothing further and shows a message formatted
                // with that label; the phone field is not checked.
                try {
                    if (this.nameField.getText().trim().length() == 0) {
                        this.focusItem(this.nameField);
                        throw new Exception(SystemInfo.getString((short) 531));
                    }
                    if (this.extraField.getText().trim().length() == 0) {
                        this.focusItem(this.extraField);
                        throw new Exception(SystemInfo.getString((short) 825));
                    }
                }
                catch (Exception e) {

                    String msg = e.getMessage();
                    this.manager.showMessage(3, null, SystemInfo.formatString((short) 141, msg), this);
                    return;
                }
                // A new contact always has exactly one number, taken from the extra field, with
                // type 0.
                Bookmark item = new Bookmark(this.nameField.getText(), this.phoneField.getText(), new String[]{this.extraField.getText()}, new int[]{0});

                // State 7 deletes the old record and store entry and then saves and adds the
                // edited contact; if no contact is selected, nothing is saved.
                if (this.state != 6) {
                    if (this.state == 7) {
                        Bookmark removed = this.getSelectedContact();
                        if (removed != null) {

                            SystemInfo.deleteRecord(removed.recordId);
                            this.store.remove(removed);

                            // Add the edited contact
                            SystemInfo.saveContact(item);
                            this.store.add(item);
                            this.dirty = true;
                            this.manager.showAlert(3, null, null, "A contact has been edited in your phone book.", this);
                        }
                    }
                }
                else {
                    // State 6 adds only when `find` matches no existing entry; a duplicate just
                    // gets a different alert and leaves `dirty` unchanged.
                    if (this.store.find(item) == null) {
                        this.store.add(item);
                        // Add the contact to the phone book
                        SystemInfo.saveContact(item);
                        this.dirty = true;
                        this.manager.showAlert(3, null, null, SystemInfo.getString((short) 528), this);
                    }
                    else {
                        this.manager.showAlert(3, null, null, SystemInfo.getString((short) 529), this);
                    }
                }
                break;
            }
        }
    }

    /**
     * Handles menu and popup choices by command id; ids 0 and 1 act only in state 8, and the
     * others switch state or start an import or delete.
     */
    public void onDialogClosed(MenuItem item) {

        switch (item.commandId) {
            case 0: {
                if (this.state == 8 && this.list != null) {
                    this.list.setAllChecked(true);
                    this.manager.repaint();
                }
                break;
            }
            // Gathers the checked rows of the state-8 list into the two selection arrays and
            // passes `selectedLabels` to screen 14; with nothing checked, a message is shown
            // instead.
            case 1: {
                if (this.state == 8) {
                    if (this.list.countChecked() != 0) {

                        this.selectedLabels = new String[this.list.countChecked()];
                        this.selectedNumbers = new String[this.selectedLabels.length];

                        // `index` only advances on checked rows, so the arrays are filled densely
                        // in row order.
                        int index = 0;
                        boolean[] checked = this.list.getChecked();
                        for (int i = 0;i < checked.length;i++) {
                            if (checked[i]) {
                                this.selectedLabels[index] = this.numbers[i];
                                this.selectedNumbers[index] = this.labels[i];
                                index++;
                            }
                        }

                        this.manager.showScreenWithItems(14, this.selectedLabels);
                    }
                    else {
                        this.manager.showMessage(3, null, SystemInfo.getString((short) 266), this);
                    }
                }
                break;
            }
            // Opens an empty add form (state 6) and rebuilds the content.
            case 4: {
                this.state = 6;
                this.updateTicker();
                this.updateFlags();
                this.reset();
                break;
            }
            // Marks an import as pending and not aborted before starting it, so `setContacts` will
            // accept the result unless key 38 cancels it meanwhile.
            case 5: {
                this.aborted = false;
                this.spareValue = 1;
                this.manager.showAlert(38, null, null, SystemInfo.getString((short) 389), this);
                PhoneWorker task = new PhoneWorker(this);
                task.importContacts();
                break;
            }
            case 6: {
                if (this.contacts != null && this.contacts.length > 0) {
                    this.state = 2;
                    this.updateTicker();
                    this.updateFlags();
                    this.reset();
                }
                break;
            }
            // Switches to the edit form without calling `updateTicker`, so the bar created for
            // state 9 stays as it was.
            case 10: {
                if (this.getSelectedContact() != null) {
                    this.state = 7;
                    this.updateFlags();
                    this.reset();
                }
                break;
            }
            // Only asks for confirmation: it sets `spareValue` to 2, and the deletion itself
            // happens in `onScrollChanged` with direction 7.
            case 11: {

                Bookmark contact = this.getSelectedContact();
                if (contact != null) {
                    this.aborted = false;
                    this.spareValue = 2;
                    String name = contact.getLabel();
                    this.manager.showMessage(7, null, SystemInfo.formatString((short) 532, name), this);
                }
                break;
            }

        }
    }

    // PhoneWorkerListener under the names PhoneWorker calls: import results, export done, errors.
    public void onConnecting() {
        // `onHide` is empty, so a connecting notice does nothing here.
        this.onHide();
    }

    /**
     * A disconnect marks the screen dirty and shows the alert from `onCancel`.
     */
    public void onDisconnected() {
        this.onCancel();
    }

    public void onNodeReceived(int type, AccountInfo item) {
        this.onEvent(type, item);
    }

    public void onListReceived(int type, Vector items) {
        this.onListUpdate(type, items);
    }

    public void onErrorWithRetry(Exception e, boolean retry) {
        this.showError(e, retry);
    }

    /**
     * Import results go through `setContacts`, which drops them if the import was aborted or
     * superseded.
     */
    public void onConnectionsLoaded(Bookmark[] items) {
        this.setContacts(items);
    }

    public void onBytesSent(byte[] data) {
        this.onBytes(data);
    }

    /**
     * Errors reported by `PhoneWorker` are shown through `handleError`.
     */
    public void onError(Exception e) {
        this.handleError(e);
    }
}
