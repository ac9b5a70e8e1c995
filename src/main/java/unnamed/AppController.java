package unnamed;

/**
 * The application's shared state and services, reached statically, and the small helper objects
 * built with new AppController(...) in several roles.
 */
public class AppController {

    // ===== region: static state and services =====

    /*
     * Phone storage: one RMS record store per kind, each record a DataOutputStream record.
     * A store is rewritten whole on each save (the stores are small).
     */

    /** Reads all records of a store in record-id order; an absent store gives an empty Vector. */
    private static java.util.Vector readRecords(String storeName) {
        java.util.Vector out = new java.util.Vector();
        javax.microedition.rms.RecordStore rs = null;
        try {
            // With false a missing store is not created; the exception is caught below.
            rs = javax.microedition.rms.RecordStore.openRecordStore(storeName, false);
            int next = rs.getNextRecordID();
            // Record ids start at 1 and are not reused. Ids of deleted records throw
            // InvalidRecordIDException and are skipped, so the result is in id order.
            for (int id = 1; id < next; id++) {
                try {
                    byte[] data = rs.getRecord(id);
                    // A record with no data reads as null and is skipped.
                    if (data != null) {
                        out.addElement(data);
                    }
                } catch (javax.microedition.rms.InvalidRecordIDException e) {
                    // a deleted record
                }
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            // no such store yet
        } finally {
            closeStore(rs);
        }
        return out;
    }

    /** Replaces a store's content by the given byte[] records; an empty Vector deletes it. */
    private static synchronized void writeRecords(String storeName, java.util.Vector records) {
        // Deleting first gives the new records ids from 1 in Vector order, the order readRecords
        // returns them in. An empty Vector just leaves the store deleted.
        deleteStore(storeName);
        if (records == null || records.size() == 0) {
            return;
        }
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = javax.microedition.rms.RecordStore.openRecordStore(storeName, true);
            for (int i = 0; i < records.size(); i++) {
                byte[] data = (byte[]) records.elementAt(i);
                rs.addRecord(data, 0, data.length);
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            // storage full or unavailable: the data stays in memory only
        } finally {
            closeStore(rs);
        }
    }

    private static void deleteStore(String storeName) {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore(storeName);
        } catch (javax.microedition.rms.RecordStoreException e) {
            // not there
        }
    }

    private static void closeStore(javax.microedition.rms.RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (javax.microedition.rms.RecordStoreException e) {
            }
        }
    }

    private static String readText(java.io.DataInputStream in) throws java.io.IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * A flag comes first and the string only if set, so null survives the round trip that readText
     * reads back. writeUTF rejects text over 65535 encoded bytes with an IOException.
     */
    private static void writeText(java.io.DataOutputStream out, String s) throws java.io.IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static java.io.DataInputStream recordInput(byte[] data) {
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
    }

    /**
     * Deletes a per-account cache store ("NInbx", "NSnt", "NSubscReq", "NIncomingFile", "NVcclps",
     * ...) and forgets what was loaded from it.
     */
    public static void removeNotification(String storeName) {
        // storeName must not be null.
        deleteStore(storeName);
        for (int type = 0; type < EVENT_STORES.length; type++) {
            if (storeName.equals(EVENT_STORES[type])) {
                // Dropping the memory copy makes the next loadEvents read the store now gone, so
                // the list starts empty.
                events[type] = null;
                if (type == 5) {
                    // Kind 5's list is pendingRequests, which the next getPendingList reloads.
                    pendingRequests = null;
                }
            }
        }
    }

    // ---------- the string table, filled from the downloaded language pack ----------

    /**
     * Texts of the installed language pack, indexed by string id. The pack parser fills it with
     * setTexts (or setText per id); before that every id reads as the empty string.
     */
    private static String[] texts = new String[0];

    /** Installs a whole table (index = string id); null empties it. */
    public static void setTexts(String[] table) {
        // The array is kept, not copied, so later changes to it show through.
        texts = (table != null) ? table : new String[0];
    }

    /** Sets the text of one id, growing the table as needed. */
    public static synchronized void setText(int id, String text) {
        if (id < 0) {
            return;
        }
        if (id >= texts.length) {
            // Grows to exactly id + 1 entries. setText(300, t) on a 10-entry table gives 301
            // entries, with ids 10 to 299 reading as "". A large id allocates that much.
            String[] grown = new String[id + 1];
            System.arraycopy(texts, 0, grown, 0, texts.length);
            texts = grown;
        }
        texts[id] = text;
    }

    /** True once a language pack has put any text in the table. */
    public static boolean hasTexts() {
        String[] t = texts;
        for (int i = 0; i < t.length; i++) {
            if (t[i] != null) {
                return true;
            }
        }
        return false;
    }

    /** The text of an id; an id the pack has no text for gives "". */
    public static String getString(short id) {
        // Read once, so a table replaced meanwhile cannot make the bounds check and the read
        // disagree.
        String[] t = texts;
        // Negative ids, which a short allows, read as "".
        String s = (id >= 0 && id < t.length) ? t[id] : null;
        return (s != null) ? s : "";
    }

    /** The text with {0} replaced by the argument. */
    public static String getString(short id, String arg) {
        return fillArguments(getString(id), new String[] { arg });
    }

    /** The text with {0}, {1}, ... replaced by the arguments. */
    public static String getString(short id, String[] args) {
        return fillArguments(getString(id), args);
    }

    private static String fillArguments(String text, String[] args) {
        // With null args the text comes back with its placeholders.
        if (args == null || text.indexOf('{') == -1) {
            return text;
        }
        StringBuffer sb = new StringBuffer(text.length() + 32);
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int close = (c == '{') ? text.indexOf('}', i) : -1;
            // At least one character must stand between the braces, so "{}" stays as typed.
            if (close > i + 1) {
                int n = -1;
                try {
                    n = Integer.parseInt(text.substring(i + 1, close));
                } catch (NumberFormatException e) {
                }
                // A number outside args, or text that is not a number, leaves the braces in: "{2}"
                // with two arguments stays "{2}". "{0} of {1}" with {"3", "5"} gives "3 of 5".
                if (n >= 0 && n < args.length) {
                    // A null argument is replaced by nothing.
                    sb.append(args[n] != null ? args[n] : "");
                    i = close + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    // The same table under the other names the screens use.
    public static String getText(short id) {
        return getString(id);
    }

    public static String getText(short id, String arg) {
        return getString(id, arg);
    }

    public static String getText(short id, String[] args) {
        return getString(id, args);
    }

    public static String getResource(short id) {
        return getString(id);
    }

    public static String getResource(short id, String arg) {
        return getString(id, arg);
    }

    public static String getResource(short id, String[] args) {
        return getString(id, args);
    }

    public static String formatString(short id, String arg) {
        return getString(id, arg);
    }

    public static String formatString(short id, String[] args) {
        return getString(id, args);
    }

    public static String formatText(short id, String arg) {
        return getString(id, arg);
    }

    public static String formatText(short id, String[] args) {
        return getString(id, args);
    }

    // ---------- the session facade and the other singletons ----------

    /** The current session; the controller sets it when it creates the SessionManager. */
    private static SessionManager session;
    private static ChatActionsScreen chatScreen;

    public static void setSession(SessionManager current) {
        session = current;
    }

    /**
     * All these getters return the same object, null until setSession.
     */
    public static SessionManager getController() {
        return session;
    }

    public static SessionManager getService() {
        return session;
    }

    public static SessionManager getConnection() {
        return session;
    }

    public static SessionManager getRosterService() {
        return session;
    }

    public static SessionManager getUploader() {
        return session;
    }

    /** The session's network side (server domain and transport). */
    public static SessionManager getNetworkInfo() {
        return session;
    }

    /** The main controller. */
    public static AppController2 getInstance() {
        return AppController2.getInstance();
    }

    public static javax.microedition.lcdui.Display getDisplay() {
        return javax.microedition.lcdui.Display.getDisplay(com.quabedor.Quabedor.getInstance());
    }

    public static int getCanvasWidth() {
        AppController2 controller = getInstance();
        // 0 before the controller exists.
        return (controller != null) ? controller.getCanvasWidth() : 0;
    }

    /** The chat screen registers itself when it is created. */
    public static void register(ChatActionsScreen screen) {
        chatScreen = screen;
    }

    public static ChatActionsScreen getChatManager() {
        return chatScreen;
    }

    // ---------- the account ----------

    private static final String ACCOUNT_STORE = "NAccount";
    private static final String DEFAULT_DOMAIN = "chat.example";

    private static AccountInfo activeAccount;
    private static AccountInfo savedAccount;
    private static boolean savedAccountLoaded;
    /** Accounts used since the start, the saved one included. */
    private static java.util.Vector accounts = new java.util.Vector();
    private static boolean digestAuth;

    /**
     * Makes the account the active one and stores it on the phone: jid, domain, auto-login and
     * login presence always, the password only when auto-login (remember) is set. Its login
     * presence becomes the own presence.
     */
    public static void addAccount(AccountInfo account) {
        activeAccount = account;
        // Any older entry with the same jid goes, so the list holds each jid once, newest at the
        // end. An account with a null jid removes none.
        for (int i = accounts.size() - 1; i >= 0; i--) {
            AccountInfo a = (AccountInfo) accounts.elementAt(i);
            if (a.jid != null && a.jid.equals(account.jid)) {
                accounts.removeElementAt(i);
            }
        }
        accounts.addElement(account);
        savedAccount = account;
        // Marked loaded so a later getSavedAccount does not read the store again and add a second
        // copy to accounts.
        savedAccountLoaded = true;
        // the presence chosen for the login is the own presence from now on
        getUserSettings().status = account.loginType;
        saveUserSettings();
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            // Layout: jid, password and domain as flag plus text, then autoLogin and loginType.
            // getSavedAccount reads them in this order.
            writeText(out, account.jid);
            writeText(out, account.autoLogin ? account.password : null);
            writeText(out, account.domain);
            out.writeBoolean(account.autoLogin);
            out.writeInt(account.loginType);
            out.close();
            java.util.Vector records = new java.util.Vector();
            records.addElement(bytes.toByteArray());
            writeRecords(ACCOUNT_STORE, records);
        } catch (java.io.IOException e) {
        }
    }

    /** The account stored on the phone, or null. */
    public static AccountInfo getSavedAccount() {
        if (!savedAccountLoaded) {
            // Set before reading, so an unreadable store is not tried again.
            savedAccountLoaded = true;
            java.util.Vector records = readRecords(ACCOUNT_STORE);
            if (records.size() > 0) {
                try {
                    java.io.DataInputStream in = recordInput((byte[]) records.elementAt(0));
                    String jid = readText(in);
                    String password = readText(in);
                    String domain = readText(in);
                    boolean autoLogin = in.readBoolean();
                    AccountInfo account = new AccountInfo(jid, password, domain, autoLogin);
                    account.loginType = in.readInt();
                    savedAccount = account;
                    accounts.addElement(account);
                } catch (java.io.IOException e) {
                    // A damaged record gives no saved account.
                    savedAccount = null;
                }
            }
        }
        return savedAccount;
    }

    /** The account of the running login, or null before the first login. */
    public static AccountInfo getActiveAccount() {
        return activeAccount;
    }

    /** The active account, else the saved one. */
    public static AccountInfo getCurrentAccount() {
        return (activeAccount != null) ? activeAccount : getSavedAccount();
    }

    public static AccountInfo[] getAccountList() {
        // Loads the saved account first so it is in the list.
        getSavedAccount();
        AccountInfo[] list = new AccountInfo[accounts.size()];
        accounts.copyInto(list);
        return list;
    }

    public static int getAccountCount() {
        return getAccountList().length;
    }

    /** The server domain: from the account's jid or domain, else the default service domain. */
    public static String getDomain() {
        AccountInfo a = getCurrentAccount();
        if (a != null) {
            if (a.jid != null && a.jid.indexOf('@') != -1) {
                return a.jid.substring(a.jid.indexOf('@') + 1);
            }
            if (a.domain != null && a.domain.length() > 0) {
                return a.domain;
            }
        }
        return DEFAULT_DOMAIN;
    }

    /** The own bare JID (user@domain), or null with no account. */
    public static String getAccountJid() {
        AccountInfo a = getCurrentAccount();
        if (a == null || a.jid == null) {
            return null;
        }
        if (a.jid.indexOf('@') != -1) {
            return a.jid;
        }
        return a.jid + "@" + getDomain();
    }

    /** The own bare JID, used as the target of presence sent to oneself. */
    public static String getHomeJid() {
        return getAccountJid();
    }

    /** The user as a roster item; its display name is the saved first and last name if any. */
    public static com.quabedor.controller.datatypes.RosterItem getUserInfo() {
        UserSettings user = getUserSettings();
        String name = null;
        if (user.firstName.length() > 0 || user.lastName.length() > 0) {
            // trim drops the space when one of the names is empty.
            name = (user.firstName + " " + user.lastName).trim();
        }
        String jid = getAccountJid();
        // With no account the item has an empty jid.
        return new com.quabedor.controller.datatypes.RosterItem(jid != null ? jid : "", name, null, null, 0, null);
    }

    /** What the own presence carries: status text and nickname from the settings, the mode. */
    public static OwnPresence getOwnPresence() {
        AppSettings s = getSettings();
        return new OwnPresence(s.status, s.nickname, getUserSettings().status);
    }

    /** The own presence: the user record whose status is 0 online, 2 away, 4 dnd, 5 invisible. */
    public static UserSettings getPresenceState() {
        return getUserSettings();
    }

    /**
     * Sets the own presence (0 online, 2 away, 4 dnd, 5 invisible), keeps it and broadcasts it
     * with the status text and nickname of the settings.
     */
    public static void setPresence(int state) {
        UserSettings user = getUserSettings();
        user.status = state;
        if (state == 5) {
            // The invisible note (RosterActionScreen 76) asks again unless "don't ask again" was ticked.
            user.invisibleConfirmed = getSettings().hidden;
        }
        saveUserSettings();
        // Without a session the state is only stored, not sent.
        if (session != null) {
            AppSettings s = getSettings();
            session.sendGenericPresence(2, null, "10", state, s.status, s.nickname, null);
        }
    }

    public static boolean isDigestKnown() {
        return digestAuth;
    }

    /** The server offered DIGEST-MD5. */
    public static void enableDigestAuth() {
        digestAuth = true;
    }

    /** Before a reconnect: every contact counts as offline until its presence comes again. */
    public static void prepareReconnect() {
        synchronized (rosterLock) {
            for (int i = 0; i < rosterItems.size(); i++) {
                com.quabedor.controller.datatypes.RosterItem item = (com.quabedor.controller.datatypes.RosterItem) rosterItems.elementAt(i);
                item.type = 3;
                item.presenceShow = 0;
            }
            // Resorting at once lets groups that hide offline contacts drop them now.
            resortGroups();
        }
    }

    /** All chats were closed: their messages count as read. */
    public static void clearSession() {
        java.util.Vector chats = loadEvents(1);
        boolean changed = false;
        for (int i = 0; i < chats.size(); i++) {
            AppController2 e = (AppController2) chats.elementAt(i);
            if (!e.read) {
                e.read = true;
                changed = true;
            }
        }
        // Saved only when something changed, since a save rewrites the whole store.
        if (changed) {
            saveEvents(1);
        }
    }

    // ---------- the roster and its groups ----------

    private static final String ROSTER_STORE = "NRoster";
    private static final Object rosterLock = new Object();
    private static java.util.Vector rosterItems = new java.util.Vector();
    /** Roster and network groups, the all-contacts group, the visited rooms, the phone book. */
    private static java.util.Vector groups = new java.util.Vector();
    /** The group of all contacts, titled with string 328. */
    private static ContactGroup allContacts;
    private static ContactGroup selectedGroup;
    private static boolean rosterLoaded;
    private static RosterScreen rosterScreen;
    private static java.util.Vector rosterListeners = new java.util.Vector();
    /** Subscription requests (com.quabedor.controller.datatypes.RosterItem) waiting for an answer. */
    private static java.util.Vector pendingRequests;

    /**
     * Replaces the roster by the server's roster result, rebuilds the groups and stores it on the
     * phone. Called by the receiver of ConnectionCallback.onRosterUpdated.
     */
    public static void setRosterItems(com.quabedor.controller.datatypes.RosterItem[] items) {
        synchronized (rosterLock) {
            // A contact already known keeps its item (the screens, groups and chats hold it, with
            // its presence); the new result's name, subscription and groups go into it.
            java.util.Vector old = rosterItems;
            // Contacts missing from the new result are dropped.
            rosterItems = new java.util.Vector();
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    com.quabedor.controller.datatypes.RosterItem item = items[i];
                    if (item == null) {
                        continue;
                    }
                    for (int j = 0; j < old.size(); j++) {
                        com.quabedor.controller.datatypes.RosterItem o = (com.quabedor.controller.datatypes.RosterItem) old.elementAt(j);
                        // Matching is by exact jid; o != item skips the copy when the same object
                        // comes again.
                        if (o.jid.equals(item.jid) && o != item) {
                            o.setNickname(item.getNickname());
                            o.subscription = item.subscription;
                            o.subscriptionRequest = item.subscriptionRequest;
                            o.groups = item.groups;
                            // The old object goes into the new list, keeping its presence and
                            // every reference held to it.
                            item = o;
                            break;
                        }
                    }
                    rosterItems.addElement(item);
                }
            }
            // Set for an empty result too: the server's roster is then empty.
            rosterLoaded = true;
            buildGroups();
        }
        // Stored and announced outside rosterLock.
        saveRoster();
        notifyRoster();
    }

    /** Loads the roster cache kept on the phone (offline use before the server answers). */
    public static void loadRoster() {
        java.util.Vector records = readRecords(ROSTER_STORE);
        synchronized (rosterLock) {
            rosterItems = new java.util.Vector();
            for (int i = 0; i < records.size(); i++) {
                // Layout: jid, nickname, subscription name, group count and names, room flag, as
                // saveRoster writes them. A damaged record loses only that contact.
                try {
                    java.io.DataInputStream in = recordInput((byte[]) records.elementAt(i));
                    String jid = in.readUTF();
                    String nick = readText(in);
                    String subscription = readText(in);
                    int count = in.readInt();
                    String[] itemGroups = null;
                    if (count > 0) {
                        itemGroups = new String[count];
                        for (int g = 0; g < count; g++) {
                            itemGroups[g] = in.readUTF();
                        }
                    }
                    boolean room = in.readBoolean();
                    rosterItems.addElement(new com.quabedor.controller.datatypes.RosterItem(jid, nick, subscription, null, 3, itemGroups, !room));
                } catch (java.io.IOException e) {
                }
            }
            // An empty cache does not count as loaded, so isContactListLoaded stays false until
            // the server answers.
            rosterLoaded = rosterItems.size() > 0;
            buildGroups();
        }
    }

    private static void saveRoster() {
        java.util.Vector records = new java.util.Vector();
        // Records are built under the lock and the store is written after it.
        synchronized (rosterLock) {
            for (int i = 0; i < rosterItems.size(); i++) {
                com.quabedor.controller.datatypes.RosterItem item = (com.quabedor.controller.datatypes.RosterItem) rosterItems.elementAt(i);
                try {
                    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                    java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
                    out.writeUTF(item.jid);
                    writeText(out, item.getNickname());
                    // The subscription is stored by name, and loadRoster passes that name back to
                    // the constructor.
                    writeText(out, com.quabedor.controller.datatypes.RosterItem.subscriptionName(item.subscription));
                    int count = (item.groups != null) ? item.groups.length : 0;
                    out.writeInt(count);
                    for (int g = 0; g < count; g++) {
                        out.writeUTF(item.groups[g]);
                    }
                    out.writeBoolean(item.getRoomName() != null);
                    out.close();
                    records.addElement(bytes.toByteArray());
                } catch (java.io.IOException e) {
                }
            }
        }
        writeRecords(ROSTER_STORE, records);
    }

    /**
     * Rebuilds the group list: the roster groups and the gateway networks' groups, then the group
     * of all contacts (string 328, "All"), then the visited rooms and the phone book, which are
     * GroupBase entries too and always close the list. Call with rosterLock held. Groups take
     * their ids from the session (ContactGroup), so without one the old list stays.
     */
    private static void buildGroups() {
        if (session == null) {
            return;
        }
        java.util.Vector named = new java.util.Vector();
        allContacts = new ContactGroup(getString((short) 328), true);
        for (int i = 0; i < rosterItems.size(); i++) {
            com.quabedor.controller.datatypes.RosterItem item = (com.quabedor.controller.datatypes.RosterItem) rosterItems.elementAt(i);
            if (item.getRoomName() != null) {
                continue;
            }
            allContacts.addItem(item);
            int count = (item.groups != null) ? item.groups.length : 0;
            // A contact whose protocol is set and differs from that literal also goes into a group
            // named after its protocol.
            boolean network = item.protocol != null && !item.protocol.equals("quabedor");
            // One extra pass for that group: groups {"A", "B"} with protocol "x" put the contact
            // in A, B and x.
            for (int g = 0; g < count + (network ? 1 : 0); g++) {
                String title = (g < count) ? item.groups[g] : item.protocol;
                ContactGroup group = null;
                for (int k = 0; k < named.size(); k++) {
                    ContactGroup c = (ContactGroup) named.elementAt(k);
                    // Titles compare exactly, so a roster group named like a protocol is the same
                    // group.
                    if (title.equals(((GroupBase) c).name)) {
                        group = c;
                        break;
                    }
                }
                if (group == null) {
                    // reuseGroup keeps the object a screen may hold.
                    group = reuseGroup(title);
                    named.addElement(group);
                }
                group.addItem(item);
            }
        }
        // The selection survives a rebuild by name; if that group is gone, it is cleared.
        String selected = (selectedGroup != null) ? ((GroupBase) selectedGroup).name : null;
        // Three more entries for the all group, the rooms and the phone book.
        groups = new java.util.Vector(named.size() + 3);
        for (int k = 0; k < named.size(); k++) {
            groups.addElement(named.elementAt(k));
        }
        groups.addElement(allContacts);
        groups.addElement(SystemInfo.getVisitedRooms());
        groups.addElement(SystemInfo.getContactStore());
        selectedGroup = (selected != null) ? findGroup(selected) : null;
        resortGroups();
    }

    /**
     * The group of the last build with that title, emptied, or a new one: a group keeps its
     * object across roster changes, as the screens (group list, roster selection) hold it.
     */
    private static ContactGroup reuseGroup(String title) {
        for (int k = 0; k < groups.size(); k++) {
            Object o = groups.elementAt(k);
            // allContacts is skipped because buildGroups makes it anew; only ContactGroup entries
            // are reused.
            if (o instanceof ContactGroup && o != allContacts && title.equals(((GroupBase) o).name)) {
                ContactGroup c = (ContactGroup) o;
                // Emptied item by item from the front.
                while (c.getItemCount() > 0) {
                    c.removeItem(c.getItems().elementAt(0));
                }
                return c;
            }
        }
        return new ContactGroup(title);
    }

    /** Applies the view settings (offline contacts, sort by network) to every group. */
    private static void resortGroups() {
        UserSettings view = getUserSettings();
        for (int k = 0; k < groups.size(); k++) {
            if (groups.elementAt(k) instanceof ContactGroup) {
                ((ContactGroup) groups.elementAt(k)).setSorting(view.hideOffline, view.sortByNetwork);
            }
        }
    }

    public static boolean isContactListLoaded() {
        return rosterLoaded;
    }

    /** The group holding every contact; its title is string 328. */
    public static ContactGroup getContactGroup() {
        return allContacts;
    }

    /** The group titled with string 328 (all contacts), renamed after a language change. */
    public static ContactGroup getUnfiledGroup() {
        return allContacts;
    }

    public static java.util.Vector getGroups() {
        return groups;
    }

    /** The group with that name (ignoring case), or null. */
    public static ContactGroup findGroup(String name) {
        for (int k = 0; k < groups.size(); k++) {
            String title = ((GroupBase) groups.elementAt(k)).name;
            // name must not be null. Matching ignores case, and an entry with that title that is
            // not a ContactGroup is skipped.
            if (title != null && title.toLowerCase().equals(name.toLowerCase())
                    && groups.elementAt(k) instanceof ContactGroup) {
                ContactGroup c = (ContactGroup) groups.elementAt(k);
                return c;
            }
        }
        return null;
    }

    /** The view settings a new group starts with. */
    public static UserSettings getGroupTemplate() {
        return getUserSettings();
    }

    /** The group the roster view shows; null means all contacts. */
    public static void selectGroup(ContactGroup group) {
        selectedGroup = group;
    }

    public static ContactGroup getSelectedGroup() {
        return selectedGroup;
    }

    public static ContactGroup getCurrentGroup() {
        return selectedGroup;
    }

    public static boolean isShowingOffline() {
        return !getUserSettings().hideOffline;
    }

    public static void toggleShowOffline() {
        UserSettings view = getUserSettings();
        view.hideOffline = !view.hideOffline;
        saveUserSettings();
        synchronized (rosterLock) {
            resortGroups();
        }
    }

    /** Contacts sorted by network first. */
    public static boolean isSortedByNetwork() {
        return getUserSettings().sortByNetwork;
    }

    public static void setSortedByNetwork(boolean enabled) {
        UserSettings view = getUserSettings();
        view.sortByNetwork = enabled;
        saveUserSettings();
        synchronized (rosterLock) {
            resortGroups();
        }
    }

    /** The roster item with that bare JID (ignoring case and resource), or null. */
    public static com.quabedor.controller.datatypes.RosterItem findRosterItem(String jid) {
        if (jid == null) {
            return null;
        }
        String bare = com.quabedor.controller.datatypes.RosterItem.getBareJid(jid).toLowerCase();
        synchronized (rosterLock) {
            for (int i = 0; i < rosterItems.size(); i++) {
                com.quabedor.controller.datatypes.RosterItem item = (com.quabedor.controller.datatypes.RosterItem) rosterItems.elementAt(i);
                if (item.jid.equals(bare)) {
                    return item;
                }
            }
        }
        return null;
    }

    public static com.quabedor.controller.datatypes.RosterItem findItem(String jid) {
        return findRosterItem(jid);
    }

    /** The room item for a room address (a full room/nick address matches its room). */
    public static com.quabedor.controller.datatypes.RosterItem findRoom(String jid) {
        if (jid == null) {
            return null;
        }
        String bare = com.quabedor.controller.datatypes.RosterItem.getBareJid(jid).toLowerCase();
        synchronized (rosterLock) {
            for (int i = 0; i < rosterItems.size(); i++) {
                com.quabedor.controller.datatypes.RosterItem item = (com.quabedor.controller.datatypes.RosterItem) rosterItems.elementAt(i);
                if (item.getRoomName() != null && com.quabedor.controller.datatypes.RosterItem.getBareJid(item.jid).equals(bare)) {
                    return item;
                }
            }
        }
        return null;
    }

    /** Adds an item (a room joined, a contact added) and stores the roster. */
    public static void addRosterItem(com.quabedor.controller.datatypes.RosterItem item) {
        synchronized (rosterLock) {
            if (rosterItems.indexOf(item) == -1) {
                rosterItems.addElement(item);
                buildGroups();
            }
        }
        saveRoster();
        notifyRoster();
    }

    /** Stores a changed item (nickname, groups) and re-sorts it in its groups. */
    public static void saveRosterItem(com.quabedor.controller.datatypes.RosterItem item) {
        synchronized (rosterLock) {
            if (rosterItems.indexOf(item) == -1) {
                rosterItems.addElement(item);
            }
            buildGroups();
        }
        saveRoster();
        notifyRoster();
    }

    public static void saveItem(com.quabedor.controller.datatypes.RosterItem item) {
        saveRosterItem(item);
    }

    public static void removeContact(com.quabedor.controller.datatypes.RosterItem item) {
        synchronized (rosterLock) {
            // findRosterItem takes rosterLock again, which a Java monitor allows.
            com.quabedor.controller.datatypes.RosterItem stored = findRosterItem(item.jid);
            if (stored != null) {
                rosterItems.removeElement(stored);
                // A selected group of one item or none may be emptied by this removal, so it is
                // deselected.
                if (selectedGroup != null && selectedGroup.getItemCount() <= 1) {
                    selectedGroup = null;
                }
                buildGroups();
            }
        }
        saveRoster();
        notifyRoster();
    }

    /** A left room: its roster entry goes. */
    public static void removeContact(ChatRoom room) {
        // The room item first, then any item with that address.
        com.quabedor.controller.datatypes.RosterItem item = findRoom(room.name);
        if (item == null) {
            item = findRosterItem(room.name);
        }
        if (item != null) {
            removeContact(item);
        }
    }

    public static void removeRoom(com.quabedor.controller.datatypes.RosterItem room) {
        removeContact(room);
    }

    /** All items, contacts and rooms. */
    public static com.quabedor.controller.datatypes.RosterItem[] getAllRosterItems() {
        synchronized (rosterLock) {
            com.quabedor.controller.datatypes.RosterItem[] all = new com.quabedor.controller.datatypes.RosterItem[rosterItems.size()];
            rosterItems.copyInto(all);
            return all;
        }
    }

    /** The contacts (rooms excluded). */
    public static com.quabedor.controller.datatypes.RosterItem[] getRosterItems() {
        java.util.Vector contacts = getRosterItems(false);
        com.quabedor.controller.datatypes.RosterItem[] list = new com.quabedor.controller.datatypes.RosterItem[contacts.size()];
        contacts.copyInto(list);
        return list;
    }

    /** The contacts, with the joined rooms too when includeRooms is set; a fresh Vector. */
    public static java.util.Vector getRosterItems(boolean includeRooms) {
        java.util.Vector out = new java.util.Vector();
        synchronized (rosterLock) {
            for (int i = 0; i < rosterItems.size(); i++) {
                com.quabedor.controller.datatypes.RosterItem item = (com.quabedor.controller.datatypes.RosterItem) rosterItems.elementAt(i);
                if (includeRooms || item.getRoomName() == null) {
                    out.addElement(item);
                }
            }
        }
        return out;
    }

    public static java.util.Vector getContacts(boolean includeRooms) {
        return getRosterItems(includeRooms);
    }

    /** The gateway services the user is registered with (their roster entries have no '@'). */
    public static java.util.Vector getServices() {
        java.util.Vector services = new java.util.Vector();
        synchronized (rosterLock) {
            for (int i = 0; i < rosterItems.size(); i++) {
                com.quabedor.controller.datatypes.RosterItem item = (com.quabedor.controller.datatypes.RosterItem) rosterItems.elementAt(i);
                // With domain "host.example", "gw.host.example" gives "gw" and "a.b.host.example"
                // gives "a". The length test needs something before ".host.example".
                String domain = "." + getDomain();
                if (item.jid.indexOf('@') == -1 && item.jid.endsWith(domain)
                        && item.jid.length() > domain.length()) {
                    String service = item.jid.substring(0, item.jid.indexOf('.'));
                    // Each service is listed once.
                    if (services.indexOf(service) == -1) {
                        services.addElement(service);
                    }
                }
            }
        }
        return services;
    }

    public static void setRosterScreen(RosterScreen screen) {
        rosterScreen = screen;
    }

    /** Roster presence listeners (RosterItemListener.onRosterItem). */
    public static void addListener(RosterItemListener listener) {
        // Adding the same listener twice has no effect.
        if (rosterListeners.indexOf(listener) == -1) {
            rosterListeners.addElement(listener);
        }
    }

    /** Tells the roster view that the roster changed. */
    public static void notifyRoster() {
        RosterScreen screen = rosterScreen;
        // Only once the screen has built its list.
        if (screen != null && screen.rosterList != null) {
            screen.rebuildList();
        }
    }

    /**
     * A presence came in: subscription requests go to the pending list, other presence updates
     * the contact (or room); the roster view, the chat screen and the listeners are told.
     */
    public static void updatePresence(Presence presence, int type) {
        String from = presence.getFrom();
        if (from == null) {
            return;
        }
        // Room presence goes to the chat screen first; true means it was handled there.
        if (chatScreen != null && chatScreen.onRoomPresence(presence, type)) {
            return;
        }
        // Type 5 is the subscription request handled below. One from a gateway of this domain may
        // be taken by the controller instead.
        if (type == 5 && from.indexOf('@') == -1 && from.endsWith("." + getDomain())
                && AppController2.getInstance() != null && AppController2.getInstance().onGatewaySubscribe(from)) {
            return; // a gateway I linked an account with
        }
        if (type == 5) {
            String bare = com.quabedor.controller.datatypes.RosterItem.getBareJid(from).toLowerCase();
            java.util.Vector pending = getPendingList();
            // A request already pending is not queued a second time.
            for (int i = 0; i < pending.size(); i++) {
                if (((com.quabedor.controller.datatypes.RosterItem) pending.elementAt(i)).jid.equals(bare)) {
                    AppController2.getInstance().handleNavigation(0); // kept from an earlier start: its notice again
                    return;
                }
            }
            com.quabedor.controller.datatypes.RosterItem requester = findRosterItem(bare);
            if (requester == null) {
                // An unknown requester gets a temporary item; it is not added to the roster.
                requester = new com.quabedor.controller.datatypes.RosterItem(bare, presence.getNick(), null, null, 0, null);
            }
            // Stored on the phone at once, so it survives a restart.
            pending.addElement(requester);
            savePending();
            notifyPresence(requester, presence, type);
            if (AppController2.getInstance() != null) {
                AppController2.getInstance().handleNavigation(3); // the authorization notification
            }
            return;
        }
        com.quabedor.controller.datatypes.RosterItem item = findRosterItem(from);
        if (item == null) {
            item = findRoom(from);
        }
        if (item == null) {
            return;
        }
        // Only types 2 and 3 change the item; other presence is only passed on.
        if (type == 2 || type == 3) {
            item.updatePresence(from, type, presence.getShow(), presence.getPriority());
            if (presence.getCapsExt() != null) // the features of the sender's client (caps ext)
                item.setResourceStatus(from, presence.getCapsExt());
            String status = presence.getStatus();
            if (status != null) {
                item.setStatusText(status);
            }
            synchronized (rosterLock) {
                // Every ContactGroup is told under rosterLock, so it can place the item again.
                for (int k = 0; k < groups.size(); k++) {
                    if (groups.elementAt(k) instanceof ContactGroup) {
                        ((ContactGroup) groups.elementAt(k)).refreshItem(item);
                    }
                }
            }
        }
        notifyPresence(item, presence, type);
    }

    private static void notifyPresence(com.quabedor.controller.datatypes.RosterItem item, Presence presence, int type) {
        // Order: roster view, chat screen, then the listeners in the order they were added.
        if (rosterScreen != null) {
            rosterScreen.onRosterItem(item, presence, type);
        }
        if (chatScreen != null) {
            chatScreen.onRosterItem(item, presence, type);
        }
        for (int i = 0; i < rosterListeners.size(); i++) {
            ((RosterItemListener) rosterListeners.elementAt(i)).onRosterItem(item, presence, type);
        }
    }

    /** Subscription requests (com.quabedor.controller.datatypes.RosterItem) not yet answered; kept on the phone. */
    public static java.util.Vector getPendingList() {
        if (pendingRequests == null) {
            // Read from the phone once; a damaged record is skipped. Layout: jid, then nickname as
            // flag plus text.
            pendingRequests = new java.util.Vector();
            java.util.Vector records = readRecords(EVENT_STORES[5]);
            for (int i = 0; i < records.size(); i++) {
                try {
                    java.io.DataInputStream in = recordInput((byte[]) records.elementAt(i));
                    pendingRequests.addElement(new com.quabedor.controller.datatypes.RosterItem(in.readUTF(), readText(in), null, null, 0, null));
                } catch (java.io.IOException e) {
                }
            }
        }
        return pendingRequests;
    }

    public static java.util.Vector getAuthorizationRequests() {
        return getPendingList();
    }

    /** A request was answered (subscribed or unsubscribed sent): it leaves the pending list. */
    public static void removePending(String jid) {
        java.util.Vector pending = getPendingList();
        // jid must not be null. It is compared as a lowercase bare JID, so "A@x/r" removes "a@x".
        String bare = com.quabedor.controller.datatypes.RosterItem.getBareJid(jid).toLowerCase();
        // Walked backwards so removals do not shift entries still to visit.
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (((com.quabedor.controller.datatypes.RosterItem) pending.elementAt(i)).jid.equals(bare)) {
                pending.removeElementAt(i);
            }
        }
        savePending();
        if (AppController2.getInstance() != null) {
            AppController2.getInstance().handleNavigation(0);
        }
    }

    private static void savePending() {
        java.util.Vector records = new java.util.Vector();
        java.util.Vector pending = getPendingList();
        for (int i = 0; i < pending.size(); i++) {
            com.quabedor.controller.datatypes.RosterItem item = (com.quabedor.controller.datatypes.RosterItem) pending.elementAt(i);
            try {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
                out.writeUTF(item.jid);
                writeText(out, item.getNickname());
                out.close();
                records.addElement(bytes.toByteArray());
            } catch (java.io.IOException e) {
            }
        }
        writeRecords(EVENT_STORES[5], records);
    }

    // ---------- events by kind (1 chats, 2 calls, 5 requests, 6 files, 7 voice) ----------

    /** The store of each kind; kind 5 holds the pending requests (getPendingList). */
    private static final String[] EVENT_STORES = { null, "NInbx", "NSnt", null, null, "NSubscReq",
            "NIncomingFile", "NVcclps" };
    /**
     * One memory copy per kind, null until loaded.
     */
    private static java.util.Vector[] events = new java.util.Vector[EVENT_STORES.length];
    /**
     * Raised past the highest id of each kind as it loads: stored ids 4 and 9 make it 10.
     */
    private static int nextEventId = 1;

    private static boolean isEventType(int type) {
        // Kinds 0, 3 and 4 have no store and kind 5 has its own layout, so only 1, 2, 6 and 7
        // pass.
        return type > 0 && type < EVENT_STORES.length && EVENT_STORES[type] != null && type != 5;
    }

    /** The events of a kind, loaded from the phone on first use (an unknown kind: empty). */
    private static synchronized java.util.Vector loadEvents(int type) {
        if (!isEventType(type)) {
            // An unknown kind gets a fresh empty Vector that nothing keeps.
            return new java.util.Vector();
        }
        if (events[type] == null) {
            java.util.Vector list = new java.util.Vector();
            java.util.Vector records = readRecords(EVENT_STORES[type]);
            for (int i = 0; i < records.size(); i++) {
                try {
                    AppController2 e = AppController2.readEvent(recordInput((byte[]) records.elementAt(i)));
                    if (e.id >= nextEventId) {
                        nextEventId = e.id + 1;
                    }
                    list.addElement(e);
                } catch (java.io.IOException ex) {
                }
            }
            events[type] = list;
        }
        return events[type];
    }

    private static synchronized void saveEvents(int type) {
        java.util.Vector list = loadEvents(type);
        java.util.Vector records = new java.util.Vector();
        for (int i = 0; i < list.size(); i++) {
            try {
                records.addElement(((AppController2) list.elementAt(i)).writeEvent());
            } catch (java.io.IOException e) {
            }
        }
        writeRecords(EVENT_STORES[type], records);
    }

    private static AppController2 findEvent(int type, int id) {
        java.util.Vector list = loadEvents(type);
        for (int i = 0; i < list.size(); i++) {
            AppController2 e = (AppController2) list.elementAt(i);
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    /** Stores a received event of a kind with its text, unread; the newest comes first. */
    public static synchronized void enqueueMessage(int type, AppController2 event, String text) {
        if (!isEventType(type)) {
            return;
        }
        // Loading first raises nextEventId past the stored ids before a new id is handed out.
        loadEvents(type);
        event.setStored(type, nextEventId++, text);
        // Newest first, at index 0.
        events[type].insertElementAt(event, 0);
        saveEvents(type);
    }

    /** Same as enqueueMessage, for the file-transfer screen's notices. */
    public static void showAlert(int type, AppController2 event, String text) {
        enqueueMessage(type, event, text);
    }

    /** The events of a kind, all or only the unread ones; a fresh Vector. */
    public static java.util.Vector getEvents(int type, boolean unreadOnly) {
        java.util.Vector out = new java.util.Vector();
        // Kind 5 gives the pending RosterItems, not events, and ignores unreadOnly.
        if (type == 5) {
            java.util.Vector pending = getPendingList();
            for (int i = 0; i < pending.size(); i++) {
                out.addElement(pending.elementAt(i));
            }
            return out;
        }
        java.util.Vector list = loadEvents(type);
        for (int i = 0; i < list.size(); i++) {
            AppController2 e = (AppController2) list.elementAt(i);
            if (!unreadOnly || !e.read) {
                out.addElement(e);
            }
        }
        return out;
    }

    /** All events of a kind (8: all kinds). */
    public static java.util.Vector getEvents(int type) {
        return getItemsByMode(type, false);
    }

    /** The events of a kind as listed by the history screen; kind 8 is all kinds together. */
    public static java.util.Vector getItemsByMode(int mode, boolean unreadOnly) {
        if (mode != 8) {
            return getEvents(mode, unreadOnly);
        }
        java.util.Vector out = new java.util.Vector();
        // Kind by kind, each newest first; the whole list is not sorted by time.
        int[] kinds = { 1, 2, 6, 7 };
        for (int k = 0; k < kinds.length; k++) {
            java.util.Vector part = getEvents(kinds[k], unreadOnly);
            for (int i = 0; i < part.size(); i++) {
                out.addElement(part.elementAt(i));
            }
        }
        return out;
    }

    public static String getEventText(int type, int id) {
        AppController2 e = findEvent(type, id);
        return (e != null) ? e.getEventText() : null;
    }

    public static int getUnreadCount(int type) {
        // Every pending request counts as unread.
        if (type == 5) {
            return getPendingList().size();
        }
        return getEvents(type, true).size();
    }

    /** The number of pending contact requests (the notification menu's entry for them). */
    public static int getFileCount() {
        return getPendingList().size();
    }

    public static void markRead(int type, int id, boolean read) {
        AppController2 e = findEvent(type, id);
        if (e != null) { // the history's list may have set the flag already: saved and counted all the same
            e.read = read;
            saveEvents(type);
            AppController2.getInstance().handleNavigation(0); // a read notice is no longer pending,
            RosterScreen.getInstance().relayout(); // nor counted in the main menu
        }
    }

    public static void setRead(int type, int id, boolean read) {
        markRead(type, id, read);
    }

    /** Marks the events of a kind about that file as read (or unread). */
    public static void showNotice(int type, String fileName, boolean read) {
        java.util.Vector list = loadEvents(type);
        boolean changed = false;
        for (int i = 0; i < list.size(); i++) {
            AppController2 e = (AppController2) list.elementAt(i);
            // A null fileName changes nothing.
            if (fileName != null && fileName.equals(e.fileName) && e.read != read) {
                e.read = read;
                changed = true;
            }
        }
        if (changed) {
            saveEvents(type);
        }
    }

    /** Deletes the event of a kind whose key (groupName) is given. */
    public static void deleteEntry(int type, String key) {
        java.util.Vector list = loadEvents(type);
        for (int i = list.size() - 1; i >= 0; i--) {
            AppController2 e = (AppController2) list.elementAt(i);
            if (e.groupName != null && e.groupName.equals(key)) {
                list.removeElementAt(i);
            }
        }
        // Saved even when nothing matched.
        saveEvents(type);
    }

    /** Deletes all events of a kind. */
    public static void clearGroup(int type) {
        if (type == 5) {
            getPendingList().removeAllElements();
            savePending();
            return;
        }
        if (isEventType(type)) {
            loadEvents(type).removeAllElements();
            saveEvents(type);
        }
    }

    /** A failed connection: the HTTP work still running is dropped. */
    public static void clearPending() {
        // Stopped first, then the listener is cleared. An answer arriving in between is dropped by
        // the worker check.
        stopTasks();
        setListener(null);
    }

    // ---------- settings, user record, statistics ----------

    private static final String SETTINGS_STORE = "NSettings";
    private static final String USER_STORE = "NUser";
    private static AppSettings settings;
    private static UserSettings userSettings;
    private static AppController stats;

    /** The settings record, read from the phone on first use (defaults when none is stored). */
    public static AppSettings getSettings() {
        if (settings == null) {
            loadSettings();
        }
        return settings;
    }

    /** Keeps and stores the settings (and the traffic statistics). */
    public static void saveSettings(AppSettings newSettings) {
        // Must come first: getStats below would otherwise call loadSettings, which replaces
        // settings with the stored record and so undoes newSettings.
        getSettings();
        settings = newSettings;
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            AppSettings s = settings;
            // The field order must match loadSettings exactly; the record carries no version.
            out.writeInt(s.fontSize);
            out.writeInt(s.maxBytes);
            out.writeInt(s.chatAlertVolume);
            out.writeInt(s.chatAlertVibration);
            out.writeInt(s.messageAlertVolume);
            out.writeInt(s.messageAlertVibration);
            writeText(out, s.jid);
            writeText(out, s.nickname);
            writeText(out, s.email);
            writeText(out, s.status);
            out.writeInt(s.transport);
            out.writeInt(s.menuFontSize);
            out.writeInt(s.chatFontSize);
            writeText(out, s.version);
            writeText(out, s.snapshotEncoding);
            writeText(out, s.groupName);
            boolean[] flags = { s.notify, s.blocked, s.pending, s.sound, s.away, s.dnd, s.showOffline,
                    s.saveHistory, s.autoAway, s.showAvatars, s.showEmoticons, s.keepAlive, s.vibrate,
                    s.hidden, s.confirmExit, s.online, s.visible, s.autoLogin, s.fullScreen, s.showPictures,
                    s.noticeShown, s.busy };
            // The count comes first, so a record with a different number of flags can still be
            // read. loadSettings applies the flags only when there are at least 22.
            out.writeInt(flags.length);
            for (int i = 0; i < flags.length; i++) {
                out.writeBoolean(flags[i]);
            }
            AppController st = getStats();
            // The statistics follow the flags in the same record.
            out.writeLong(st.statsResetTime);
            out.writeLong(st.sentBytes);
            out.writeLong(st.receivedBytes);
            out.close();
            java.util.Vector records = new java.util.Vector();
            records.addElement(bytes.toByteArray());
            writeRecords(SETTINGS_STORE, records);
        } catch (java.io.IOException e) {
        }
    }

    /** Stores the settings as they are now. */
    public static void saveSettings() {
        saveSettings(getSettings());
    }

    private static void loadSettings() {
        AppSettings s = new AppSettings();
        // Without a stored record the statistics count from now.
        AppController st = new AppController(System.currentTimeMillis());
        java.util.Vector records = readRecords(SETTINGS_STORE);
        if (records.size() > 0) {
            try {
                java.io.DataInputStream in = recordInput((byte[]) records.elementAt(0));
                s.fontSize = in.readInt();
                s.maxBytes = in.readInt();
                s.chatAlertVolume = in.readInt();
                s.chatAlertVibration = in.readInt();
                s.messageAlertVolume = in.readInt();
                s.messageAlertVibration = in.readInt();
                s.jid = readText(in);
                s.nickname = readText(in);
                s.email = readText(in);
                s.status = readText(in);
                s.transport = in.readInt();
                s.menuFontSize = in.readInt();
                s.chatFontSize = in.readInt();
                s.version = readText(in);
                s.snapshotEncoding = readText(in);
                s.groupName = readText(in);
                boolean[] f = new boolean[in.readInt()];
                for (int i = 0; i < f.length; i++) {
                    f[i] = in.readBoolean();
                }
                // With fewer than 22 flags, every flag keeps its AppSettings default; extra flags
                // are ignored.
                if (f.length >= 22) {
                    s.notify = f[0]; s.blocked = f[1]; s.pending = f[2]; s.sound = f[3]; s.away = f[4];
                    s.dnd = f[5]; s.showOffline = f[6]; s.saveHistory = f[7]; s.autoAway = f[8];
                    s.showAvatars = f[9]; s.showEmoticons = f[10]; s.keepAlive = f[11]; s.vibrate = f[12];
                    s.hidden = f[13]; s.confirmExit = f[14]; s.online = f[15]; s.visible = f[16];
                    s.autoLogin = f[17]; s.fullScreen = f[18]; s.showPictures = f[19]; s.noticeShown = f[20];
                    s.busy = f[21];
                }
                st.statsResetTime = in.readLong();
                st.sentBytes = in.readLong();
                st.receivedBytes = in.readLong();
            } catch (java.io.IOException e) {
                // A damaged record gives default settings; the statistics keep any fields read
                // before the failure.
                s = new AppSettings();
            }
        }
        settings = s;
        stats = st;
    }

    /** Stores the settings as they are now. */
    public static void applySettings() {
        saveSettings();
        AppController2 controller = getInstance();
        if (controller != null) {
            if (!BaseScreen.isReady()) // new text sizes (OptionsScreen)
                controller.rebuildScreens();
            controller.repaint();
        }
    }

    /** The display-pictures flag (showPictures) changed: stored, and the screen redrawn with it. */
    public static void applyFlagSetting() {
        applySettings();
    }

    /** The traffic statistics, kept with the settings. */
    public static AppController getStats() {
        if (stats == null) {
            loadSettings();
        }
        return stats;
    }

    /** Traffic counted since the statistics were last stored. */
    private static long unsavedTraffic;

    /** Counts bytes sent on the session (the stream listener reports them). */
    public static void addSentBytes(int count) {
        getStats().sentBytes += count;
        countTraffic(count);
    }

    /** Counts bytes received on the session. */
    public static void addReceivedBytes(int count) {
        getStats().receivedBytes += count;
        countTraffic(count);
    }

    // The counters are stored with the settings after every 4 kB, so a restart loses little.
    private static void countTraffic(int count) {
        unsavedTraffic += count;
        // Example: 3000 then 2000 bytes make 5000, so the settings are saved and the count goes
        // back to 0. The 904 bytes over the limit are not carried over.
        if (unsavedTraffic >= 4096) {
            unsavedTraffic = 0;
            saveSettings();
        }
    }

    /** The user's own record: presence, home page, roster view options, name. */
    public static UserSettings getUserSettings() {
        if (userSettings == null) {
            UserSettings u = new UserSettings();
            java.util.Vector records = readRecords(USER_STORE);
            if (records.size() > 0) {
                try {
                    java.io.DataInputStream in = recordInput((byte[]) records.elementAt(0));
                    u.enabled = in.readBoolean();
                    u.jid = readText(in);
                    u.offlineMode = in.readBoolean();
                    u.invisibleConfirmed = in.readBoolean();
                    u.status = in.readInt();
                    u.hideOffline = in.readBoolean();
                    u.sortByNetwork = in.readBoolean();
                    // Read in the order saveUserSettings writes; a damaged record gives the
                    // defaults.
                    u.firstName = in.readUTF();
                    u.lastName = in.readUTF();
                } catch (java.io.IOException e) {
                    u = new UserSettings();
                }
            }
            userSettings = u;
        }
        return userSettings;
    }

    private static void saveUserSettings() {
        UserSettings u = getUserSettings();
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeBoolean(u.enabled);
            writeText(out, u.jid);
            out.writeBoolean(u.offlineMode);
            out.writeBoolean(u.invisibleConfirmed);
            out.writeInt(u.status);
            out.writeBoolean(u.hideOffline);
            out.writeBoolean(u.sortByNetwork);
            // writeUTF takes no null, so saveFirstName and saveLastName turn null into "".
            out.writeUTF(u.firstName);
            out.writeUTF(u.lastName);
            out.close();
            java.util.Vector records = new java.util.Vector();
            records.addElement(bytes.toByteArray());
            writeRecords(USER_STORE, records);
        } catch (java.io.IOException e) {
        }
    }

    public static void saveFirstName(String name) {
        getUserSettings().firstName = (name != null) ? name : "";
        saveUserSettings();
    }

    public static void saveLastName(String name) {
        getUserSettings().lastName = (name != null) ? name : "";
        saveUserSettings();
    }

    /** The address book (phone-book contacts) as an array, or null when it is empty. */
    public static Bookmark[] getAddressBook() {
        SortedItemList store = SystemInfo.getContactStore();
        if (store == null || store.size() == 0) {
            return null;
        }
        java.util.Vector items = store.getItems();
        Bookmark[] list = new Bookmark[items.size()];
        // Every item of the store must be a Bookmark, else copyInto throws ArrayStoreException.
        items.copyInto(list);
        return list;
    }

    // ---------- templates (saved texts), at most 50 of 250 characters ----------

    private static final String TEMPLATE_STORE = "NTmpl";
    private static final int MAX_TEMPLATES = 50;
    private static final int MAX_TEMPLATE_LENGTH = 250;
    private static java.util.Vector templates;

    /** The saved texts (AppController items with text), read from the phone on first use. */
    public static java.util.Vector getTemplates() {
        if (templates == null) {
            templates = new java.util.Vector();
            java.util.Vector records = readRecords(TEMPLATE_STORE);
            for (int i = 0; i < records.size(); i++) {
                try {
                    java.io.DataInputStream in = recordInput((byte[]) records.elementAt(i));
                    // The key is the record's 1-based position, the numbering saveTemplates also
                    // gives.
                    templates.addElement(new AppController(String.valueOf(i + 1), in.readUTF()));
                } catch (java.io.IOException e) {
                }
            }
        }
        return templates;
    }

    /** Adds a new text (while fewer than 50 are kept) or stores an edited one. */
    public static void saveTemplate(AppController template) {
        java.util.Vector list = getTemplates();
        if (template.text != null && template.text.length() > MAX_TEMPLATE_LENGTH) {
            // Cut on the object itself, so the caller sees the shortened text.
            template.text = template.text.substring(0, MAX_TEMPLATE_LENGTH);
        }
        // indexOf uses equals, which this class does not override, so only the same object counts
        // as an edit.
        if (list.indexOf(template) == -1) {
            if (list.size() >= MAX_TEMPLATES) {
                // At 50, a new text is dropped without notice.
                return;
            }
            list.addElement(template);
        }
        saveTemplates();
    }

    public static void deleteTemplate(AppController template) {
        getTemplates().removeElement(template);
        saveTemplates();
    }

    public static void clearTemplates() {
        getTemplates().removeAllElements();
        saveTemplates();
    }

    private static void saveTemplates() {
        java.util.Vector list = getTemplates();
        java.util.Vector records = new java.util.Vector();
        for (int i = 0; i < list.size(); i++) {
            AppController t = (AppController) list.elementAt(i);
            // Keys are renumbered on every save, so after a delete they run from 1 to n again.
            t.key = String.valueOf(i + 1);
            try {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
                // A null text is stored as "" and comes back as "".
                out.writeUTF(t.text != null ? t.text : "");
                out.close();
                records.addElement(bytes.toByteArray());
            } catch (java.io.IOException e) {
            }
        }
        writeRecords(TEMPLATE_STORE, records);
    }

    // ---------- font metrics ----------

    public static int getFontSize(javax.microedition.lcdui.Font font) {
        return font.getSize();
    }

    public static int fontSizeOf(javax.microedition.lcdui.Font font) {
        return font.getSize();
    }

    /** The height of a chat line with smileys: the tallest smiley image (0 before any loaded). */
    public static int getLineSpacing() {
        // Loads the icons on the first call.
        loadSmileys();
        int h = 0;
        for (int i = 0; i < smileyImages.length; i++) {
            if (smileyImages[i] != null && smileyImages[i].getHeight() > h) {
                h = smileyImages[i].getHeight();
            }
        }
        return h;
    }

    /** The text input offers smileys when the smiley table has any. */
    public static boolean hasSmileys() {
        // SMILEYS is a fixed, non-empty table, so this always returns true.
        return SMILEYS.length > 0;
    }

    // ---------- HTTP requests before login (captcha, sign-up, phone code) ----------

    /*
     * The services stand-in's HTTP side (base: the host of the JAD's Quabedor-Lang-URL):
     *   GET  captcha?w=W&h=H   -> a PNG; its id in the X-Captcha-Id header
     *   POST register          (user, password, code, captcha = that id, form-encoded)
     *                          -> "ok", or "error N" (N: 7 name taken, 8 wrong code, 1 other;
     *                             AccountScreen.onImage shows 7 under the name, 8 under the code)
     *   GET  code?phone=P&state=S -> one line, a status for the status canvas's onValueChanged
     *                          (3: the password was sent by SMS, 40: no account has that number)
     */

    /** Request kinds: the answer goes to onImage, onBytes, onList, or is a sign-up result. */
    public static final int HTTP_IMAGE = 1;
    public static final int HTTP_BYTES = 2;
    public static final int HTTP_LIST = 3;
    public static final int HTTP_REGISTER = 4;
    /** The answer is a number for the listener's onValueChanged (a DialogListener). */
    public static final int HTTP_STATUS = 5;

    private static DataListener httpListener;
    private static Thread httpWorker;
    private static javax.microedition.io.HttpConnection httpConnection;
    /** The id of the last captcha shown, sent back with the sign-up. */
    private static String captchaId = "";

    /** The listener that gets the answers; null drops answers still coming. */
    public static void setListener(DataListener listener) {
        httpListener = listener;
    }

    /** Stops the request running (its connection is closed, its answer dropped). */
    public static void stopTasks() {
        Thread worker = httpWorker;
        // Cleared before closing, so the running request sees it is no longer current and delivers
        // nothing.
        httpWorker = null;
        javax.microedition.io.HttpConnection c = httpConnection;
        httpConnection = null;
        if (c != null) {
            try {
                // Closing the connection breaks off a read waiting on the network, which an
                // interrupt alone may not end.
                c.close();
            } catch (java.io.IOException e) {
            }
        }
        if (worker != null) {
            worker.interrupt();
        }
    }

    /** The base URL of the services stand-in (the JAD's Quabedor-Lang-URL host). */
    private static String getServiceBase() {
        String url = null;
        try {
            url = com.quabedor.Quabedor.getLangUrl();
        } catch (RuntimeException e) {
        }
        if (url == null || url.length() == 0) {
            url = "http://services." + DEFAULT_DOMAIN + "/";
        }
        int slash = url.indexOf('/', url.indexOf("//") + 2);
        return (slash != -1) ? url.substring(0, slash + 1) : url + "/";
    }

    private static String urlEncode(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        try {
            byte[] utf = s.getBytes("UTF-8");
            for (int i = 0; i < utf.length; i++) {
                // Masked to 0..255, since bytes are signed.
                int c = utf[i] & 0xFF;
                // Only the RFC 3986 unreserved characters stay; every other byte is encoded, so "a
                // b" gives "a%20b" and "é" gives "%C3%A9".
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                        || c == '-' || c == '_' || c == '.' || c == '~') {
                    sb.append((char) c);
                } else {
                    sb.append('%');
                    sb.append("0123456789ABCDEF".charAt(c >> 4));
                    sb.append("0123456789ABCDEF".charAt(c & 15));
                }
            }
        } catch (java.io.UnsupportedEncodingException e) {
            return s;
        }
        return sb.toString();
    }

    /** Asks the service for a captcha image of w x h; the image goes to listener.onImage. */
    public static void loadCaptcha(int width, int height, DataListener listener) {
        // The listener is set before the request starts, so the answer cannot miss it.
        setListener(listener);
        startRequest(getServiceBase() + "captcha?w=" + width + "&h=" + height, null, HTTP_IMAGE);
    }

    /**
     * Sends the sign-up form (user, password, captcha code). Success gives listener.onProgress(6);
     * a refusal gives onProgressStart with the server's code (7 name taken, 8 wrong code, 1
     * other), a failed request onProgressStart(9).
     */
    public static void register(String user, String password, String code, DataListener listener) {
        setListener(listener);
        String body = "user=" + urlEncode(user) + "&password=" + urlEncode(password) + "&code="
                + urlEncode(code) + "&captcha=" + urlEncode(captchaId);
        startRequest(getServiceBase() + "register", body, HTTP_REGISTER);
    }

    /**
     * Forgotten password: asks the service to send a new one by SMS to the account's mobile
     * number. The status canvas (state 14) gets the answer: onValueChanged(3) sent, (40) unknown.
     */
    public static void requestCode(String phone, String networkState) {
        // AppController2.getInstance() must not be null here.
        setListener(AppController2.getInstance().getStatusCanvas());
        startRequest(getServiceBase() + "code?phone=" + urlEncode(phone) + "&state=" + urlEncode(networkState), null,
                HTTP_STATUS);
    }

    /**
     * Runs one request on its own thread, replacing the one running: GET, or POST of a form when
     * a body is given. Progress and the answer go to the listener set at the time they arrive.
     */
    public static void startRequest(final String url, final String body, final int kind) {
        // Only one request runs at a time; starting another drops the previous one's answer.
        stopTasks();
        Thread worker = new Thread() {
            public void run() {
                runRequest(this, url, body, kind);
            }
        };
        // Set before start, so the worker's self checks hold from its first line.
        httpWorker = worker;
        worker.start();
    }

    private static void runRequest(Thread self, String url, String body, int kind) {
        javax.microedition.io.HttpConnection c = null;
        java.io.InputStream in = null;
        try {
            c = (javax.microedition.io.HttpConnection) javax.microedition.io.Connector.open(url);
            // Published so stopTasks can close it.
            httpConnection = c;
            if (body != null) {
                byte[] form = body.getBytes("UTF-8");
                c.setRequestMethod(javax.microedition.io.HttpConnection.POST);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.setRequestProperty("Content-Length", String.valueOf(form.length));
                java.io.OutputStream out = c.openOutputStream();
                out.write(form);
                out.close();
            }
            int status = c.getResponseCode();
            if (status != javax.microedition.io.HttpConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + status);
            }
            // getLength gives -1 when the server sends no length, and the buffer then starts at 1
            // kB.
            int total = (int) c.getLength();
            DataListener l = httpListener;
            if (kind == HTTP_IMAGE) {
                String id = c.getHeaderField("X-Captcha-Id");
                // The id comes from the header, before the body is read.
                captchaId = (id != null) ? id : "";
            } else if (kind < HTTP_REGISTER && l != null && httpWorker == self) {
                l.onProgressStart(total);
            }
            in = c.openInputStream();
            java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream(total > 0 ? total : 1024);
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                // Checked on every chunk: a replaced or stopped request stops reading and delivers
                // nothing.
                if (httpWorker != self) {
                    return;
                }
                data.write(buf, 0, n);
                // Read again on each chunk, so setListener takes effect during a download.
                l = httpListener;
                if (l != null && kind < HTTP_REGISTER) {
                    l.onProgress(data.size());
                }
            }
            byte[] bytes = data.toByteArray();
            l = httpListener;
            if (l == null || httpWorker != self) {
                return;
            }
            if (kind == HTTP_IMAGE) {
                l.onImage(javax.microedition.lcdui.Image.createImage(bytes, 0, bytes.length));
            } else if (kind == HTTP_REGISTER) {
                String answer = new String(bytes, "UTF-8").trim();
                // Any answer starting with "ok" counts as success.
                if (answer.startsWith("ok")) {
                    l.onProgress(6);
                } else {
                    int code = 1;
                    try {
                        // "error 7" gives 7. "error" with no number gives 1, since the whole word
                        // fails to parse.
                        code = Integer.parseInt(answer.substring(answer.indexOf(' ') + 1).trim());
                    } catch (RuntimeException e) {
                    }
                    l.onProgressStart(code);
                }
            } else if (kind == HTTP_STATUS) {
                // A listener that is not a DialogListener gets nothing. An answer that is not a
                // number throws, and a status request then delivers nothing.
                if (l instanceof DialogListener) {
                    ((DialogListener) l).onValueChanged(Integer.parseInt(new String(bytes, "UTF-8").trim()));
                }
            } else if (kind == HTTP_LIST) {
                java.util.Vector lines = new java.util.Vector();
                String text = new String(bytes, "UTF-8");
                int start = 0;
                while (start < text.length()) {
                    // Split at '\n' and trimmed, which drops a '\r', with blank lines skipped:
                    // "a\r\n\r\nb" gives "a" and "b".
                    int end = text.indexOf('\n', start);
                    if (end == -1) {
                        end = text.length();
                    }
                    String line = text.substring(start, end).trim();
                    if (line.length() > 0) {
                        lines.addElement(line);
                    }
                    start = end + 1;
                }
                l.onList(lines);
            } else {
                l.onBytes(bytes);
            }
        } catch (Exception e) {
            // A failed or stopped request delivers nothing (the caller's timeout takes over),
            // except a sign-up, which reports the failure.
            DataListener l = httpListener;
            // Only a sign-up that is still current reports the failure.
            if (kind == HTTP_REGISTER && l != null && httpWorker == self) {
                l.onProgressStart(9);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e) {
                }
            }
            if (c != null) {
                try {
                    c.close();
                } catch (java.io.IOException e) {
                }
            }
            // Only the current request clears the shared fields; a replaced one must not clear its
            // successor's.
            if (httpWorker == self) {
                httpWorker = null;
                httpConnection = null;
            }
        }
    }

    // ---------- the delayed-action hooks of TimedActionThread ----------

    private static java.util.Hashtable appliedValues = new java.util.Hashtable();
    private static java.util.Vector missingKeys = new java.util.Vector();

    /** A key the controller did not know; kept so a later try can tell. */
    public static void reportMissing(String key) {
        // Each key is kept once.
        if (missingKeys.indexOf(key) == -1) {
            missingKeys.addElement(key);
        }
    }

    /** Keeps the value found for a key. */
    public static void applyValue(String key, Object value) {
        // A value found clears the missing mark, and a null value removes the one kept.
        missingKeys.removeElement(key);
        if (value != null) {
            appliedValues.put(key, value);
        } else {
            appliedValues.remove(key);
        }
    }

    /** True when the key was reported missing before. */
    public static boolean shouldRetry(String key) {
        return missingKeys.indexOf(key) != -1;
    }

    // ===== end region: static state and services =====

    // ===== region: XML stream parser, new AppController(XmlHandler) =====

    /*
     * A small streaming pull parser: reads one character at a time and never reads past the
     * current tag, so it works on an endless XMPP stream whose <stream:stream> is never closed.
     * Callbacks on the XmlHandler: startTag(name, attributes) for a start tag, text(text)
     * for character data, endTag(name) for an end tag (also right after an empty element <a/>),
     * endDocument() at the end of the document. No namespace processing: xmlns is a plain attribute.
     * <?xml?>, comments and DOCTYPE are skipped; CDATA is passed on as character data.
     */
    private XmlHandler xmlHandler;
    private java.io.Reader xmlReader;
    /**
     * volatile because stop() comes from other threads, such as TimeoutWatchdog, while parse()
     * runs.
     */
    private volatile boolean xmlStopped;
    /** Time of the last character read, 0 before any (read by TimeoutWatchdog). */
    public volatile long lastActivityTime;

    public AppController(XmlHandler handler) {
        this.xmlHandler = handler;
    }

    /** After stop() no more callbacks are made and parse() returns. */
    public void stop() {
        xmlStopped = true;
    }

    /** The input stalled (TimeoutWatchdog): parsing is given up like after stop(). */
    public void handleStall() {
        stop();
    }

    /**
     * Parses until the end of the input or stop(). IOExceptions are passed on.
     */
    public void parse(java.io.Reader in) throws java.io.IOException {
        xmlReader = in;
        StringBuffer text = new StringBuffer();
        while (!xmlStopped) {
            int c = xmlRead();
            if (c == -1) {
                break;
            }
            if (c == '<') {
                // Text is handed on only at the next '<', so text after the last tag is never
                // reported.
                if (text.length() > 0) {
                    // Entities are decoded before text() sees the text.
                    String s = xmlDecode(text.toString());
                    text.setLength(0);
                    if (!xmlStopped) {
                        xmlHandler.text(s);
                    }
                }
                xmlMarkup();
            } else {
                text.append((char) c);
            }
        }
        if (!xmlStopped) {
            xmlHandler.endDocument();
        }
    }

    private int xmlRead() throws java.io.IOException {
        int c = xmlReader.read();
        // Updated on every read, the end of input included.
        lastActivityTime = System.currentTimeMillis();
        return c;
    }

    private int xmlReadNoEof() throws java.io.IOException {
        int c = xmlRead();
        if (c == -1) {
            // Inside markup the end of input is an error, passed out of parse().
            throw new java.io.EOFException("XML: unexpected end of input");
        }
        return c;
    }

    /** Reads up to and including terminator; returns what came before it. */
    private String xmlReadUntil(String terminator) throws java.io.IOException {
        StringBuffer sb = new StringBuffer();
        int n = terminator.length();
        while (true) {
            sb.append((char) xmlReadNoEof());
            int len = sb.length();
            // The cheap last-character test runs before endsWith, which builds a String. With
            // terminator "]]>", input "a]]>" returns "a" and the terminator is consumed.
            if (len >= n && sb.charAt(len - 1) == terminator.charAt(n - 1)
                    && sb.toString().endsWith(terminator)) {
                sb.setLength(len - n);
                return sb.toString();
            }
        }
    }

    private static boolean xmlIsSpace(int c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    /** Handles everything after a '<'. */
    private void xmlMarkup() throws java.io.IOException {
        int c = xmlReadNoEof();
        if (c == '?') {
            // <?xml ...?> and other processing instructions are skipped without a callback.
            xmlReadUntil("?>");
            return;
        }
        if (c == '!') {
            int c2 = xmlReadNoEof();
            if (c2 == '-') {
                // "<!-" is taken as the start of a comment.
                xmlReadNoEof(); // second '-'
                xmlReadUntil("-->");
            } else if (c2 == '[') {
                // Reads up to the '[' that ends "CDATA["; the content is handed on as it is,
                // without entity decoding.
                xmlReadUntil("["); // CDATA[
                String data = xmlReadUntil("]]>");
                if (!xmlStopped) {
                    xmlHandler.text(data);
                }
            } else {
                // DOCTYPE, possibly with an internal subset in brackets
                int depth = 0;
                // Brackets are counted, so "<!DOCTYPE a [<!ENTITY b 'c'>]>" ends only at the '>'
                // after the closing bracket.
                while (true) {
                    int d = xmlReadNoEof();
                    if (d == '[') {
                        depth++;
                    } else if (d == ']') {
                        depth--;
                    } else if (d == '>' && depth <= 0) {
                        break;
                    }
                }
            }
            return;
        }
        if (c == '/') {
            // Spaces are trimmed: "</a >" ends "a".
            String name = xmlReadUntil(">").trim();
            if (!xmlStopped) {
                xmlHandler.endTag(name);
            }
            return;
        }
        // start tag
        StringBuffer name = new StringBuffer();
        // c already holds the first character of the name.
        while (!xmlIsSpace(c) && c != '/' && c != '>') {
            name.append((char) c);
            c = xmlReadNoEof();
        }
        java.util.Hashtable attributes = new java.util.Hashtable();
        boolean empty = false;
        while (true) {
            while (xmlIsSpace(c)) {
                c = xmlReadNoEof();
            }
            if (c == '>') {
                break;
            }
            if (c == '/') {
                // A '/' anywhere among the attributes makes the element empty: "<a/>" gives
                // startTag then endTag.
                empty = true;
                c = xmlReadNoEof();
                continue;
            }
            StringBuffer attr = new StringBuffer();
            while (c != '=' && !xmlIsSpace(c) && c != '>' && c != '/') {
                attr.append((char) c);
                c = xmlReadNoEof();
            }
            while (xmlIsSpace(c)) {
                c = xmlReadNoEof();
            }
            // c is already the next character: the start of another attribute or the end of the
            // tag.
            if (c != '=') {
                // attribute without a value: kept with an empty value
                attributes.put(attr.toString(), "");
                continue;
            }
            c = xmlReadNoEof();
            while (xmlIsSpace(c)) {
                c = xmlReadNoEof();
            }
            String value;
            if (c == '\'' || c == '"') {
                // Ends at the same quote it began with, so "it's" inside double quotes is read
                // whole.
                value = xmlReadUntil(String.valueOf((char) c));
            } else {
                StringBuffer v = new StringBuffer();
                // An unquoted value ends at whitespace, '>' or '/', and c stays on that character
                // for the loop.
                while (!xmlIsSpace(c) && c != '>' && c != '/') {
                    v.append((char) c);
                    c = xmlReadNoEof();
                }
                value = v.toString();
                attributes.put(attr.toString(), xmlDecode(value));
                continue;
            }
            attributes.put(attr.toString(), xmlDecode(value));
            // Steps past the closing quote.
            c = xmlReadNoEof();
        }
        String tag = name.toString();
        if (!xmlStopped) {
            xmlHandler.startTag(tag, attributes);
        }
        if (empty && !xmlStopped) {
            xmlHandler.endTag(tag);
        }
    }

    /** Replaces &lt; &gt; &amp; &quot; &apos; &#n; &#xh;; unknown references stay as they are. */
    static String xmlDecode(String s) {
        // "a &amp; b" gives "a & b"; "&#65;" and "&#x41;" both give "A".
        int amp = s.indexOf('&');
        if (amp == -1) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        while (amp != -1) {
            sb.append(s.substring(i, amp));
            int semi = s.indexOf(';', amp);
            if (semi == -1) {
                // An '&' with no ';' after it ends decoding, and the rest stays as it is.
                i = amp;
                break;
            }
            String ref = s.substring(amp + 1, semi);
            String rep = null;
            if (ref.equals("lt")) {
                rep = "<";
            } else if (ref.equals("gt")) {
                rep = ">";
            } else if (ref.equals("amp")) {
                rep = "&";
            } else if (ref.equals("quot")) {
                rep = "\"";
            } else if (ref.equals("apos")) {
                rep = "'";
            } else if (ref.startsWith("#")) {
                try {
                    int code = ref.startsWith("#x") || ref.startsWith("#X")
                            ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
                    rep = String.valueOf((char) code);
                } catch (NumberFormatException e) {
                }
            }
            if (rep == null) {
                // An unknown reference keeps its '&' and scanning resumes after it, so "&foo;"
                // stays "&foo;".
                sb.append('&');
                i = amp + 1;
            } else {
                sb.append(rep);
                i = semi + 1;
            }
            amp = s.indexOf('&', i);
        }
        sb.append(s.substring(i));
        return sb.toString();
    }


    // ===== end region: XML stream parser =====

    // ===== region: bottom key-entry bar, new AppController(int, Font, int, owner) =====

    /*
     * The bar under a list where typed keys collect (type-to-jump on the roster, the captcha code
     * on sign-up). It opens above the screen's bottom bar with the first typed character (the
     * owner is told onBack, to give up the bar's height) and closes when emptied, dismissed or
     * accepted (onClose). Every change of the text is passed to the owner's onCommand, so the
     * owner can jump to the first match; accept() passes the final text and closes.
     * Keypad keys type by multi-tap in mode 1: pressing the same key again within a second
     * replaces the last character by the next one of that key. The right soft key and the clear
     * key delete the last character.
     */

    /** Letters of the keypad keys 0 to 9, in multi-tap order. */
    private static final String[] KEYPAD_LETTERS = {" 0", ".,?!'-@1", "abc2", "def3", "ghi4",
            "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    /** Key code of the clear key on most keypads. */
    private static final int KEY_CLEAR = -8;

    /** Time (ms) within which a second press of a key cycles its letter. */
    private static final long MULTI_TAP_TIME = 1000;

    private int entryMode;
    private javax.microedition.lcdui.Font entryFont;
    private int entryHeight;
    private int entryMaxLength; // 0 for no limit
    private BaseScreen entryOwner;
    private StringBuffer entryText;
    private boolean entryEnabled; // takes keys
    private boolean entryShown; // open, with text being typed
    private int entryLastKey = Integer.MIN_VALUE;
    private long entryLastKeyTime;
    private int entryTapIndex;

    /** The key-entry bar of a screen, height pixels tall, typing with font (null: default). */
    public AppController(int mode, javax.microedition.lcdui.Font font, int height, BaseScreen owner) {
        this.entryMode = mode;
        this.entryOwner = owner;
        this.entryText = new StringBuffer();
        resize(height, font);
    }

    /** A key-entry popup of at most maxLength characters (the captcha code) in the default font. */
    public AppController(int mode, int maxLength, BaseScreen owner) {
        this(mode, (javax.microedition.lcdui.Font) null, 0, owner);
        this.entryMaxLength = maxLength;
        // The popup takes keys from the start; the bar only after setVisible(true).
        this.entryEnabled = true;
    }

    /** Sets the bar height (0: font height plus 4) and font (null: the default font). */
    public void resize(int height, javax.microedition.lcdui.Font font) {
        this.entryFont = font != null ? font : MediaHelper.defaultFont;
        // Example: a 16-pixel font gives a 20-pixel bar.
        this.entryHeight = height > 0 ? height : this.entryFont.getHeight() + 4;
    }

    /** Turns key entry on or off for the screen; turning it off closes an open bar. */
    public void setVisible(boolean enabled) {
        // Closed before the flag changes, so the owner still gets onClose.
        if (!enabled && entryShown) {
            close();
        }
        entryEnabled = enabled;
    }

    public void setActive(boolean enabled) {
        setVisible(enabled);
    }

    public void setEnabled(boolean enabled) {
        setVisible(enabled);
    }

    public boolean hasFocus() {
        return entryEnabled;
    }

    /** The bar is open: text is being typed. */
    public boolean isShown() {
        return entryShown;
    }

    public boolean isShowing() {
        return entryShown;
    }

    public boolean isActive() {
        return entryShown;
    }

    public int getHeight() {
        return entryHeight;
    }

    /** The list height the open bar takes from its screen. */
    public int getScrollOffset() {
        return entryHeight;
    }

    public int getPageSize() {
        return entryHeight;
    }

    public int getScrollStep() {
        return entryHeight;
    }

    public String getEnteredText() {
        return entryText.toString();
    }

    /** Label of the right soft key while the bar is open: it deletes the last character. */
    public String getLabel() {
        return AppController.getString((short) 28);
    }

    /** Label of the popup's right soft key, which cancels the entry. */
    public String getTitle() {
        return AppController.getString((short) 14);
    }

    /** Label of the left soft key of the popup, which accepts the text; empty without text. */
    public String getMessage() {
        if (entryText.length() == 0) {
            return "";
        }
        return AppController.getString((short) 60);
    }

    /**
     * A key (key code, game action) for the bar. Typed characters and, while open, the right soft
     * key and the clear key are used (true); other keys close an open bar and are left to the
     * screen (false).
     */
    public boolean handleKey(int keyCode, int action) {
        if (!entryEnabled) {
            return false;
        }
        // Only while open; a closed bar leaves these keys to the screen through the last branch
        // below.
        if (entryShown && (keyCode == BaseScreen.softKeyRight || keyCode == KEY_CLEAR)) {
            deleteLast();
            return true;
        }
        long now = System.currentTimeMillis();
        if (keyCode >= '0' && keyCode <= '9') {
            int digit = keyCode - '0';
            if (entryMode != 1) {
                type((char) keyCode, false);
            } else {
                String letters = KEYPAD_LETTERS[digit];
                // Cycles only for the same key within a second and with text present. Pressing 2
                // four times quickly types "a", "b", "c", then "2", and a fifth press gives "a"
                // again.
                boolean again = keyCode == entryLastKey && now - entryLastKeyTime < MULTI_TAP_TIME
                        && entryText.length() > 0;
                // A new key always starts at its first letter.
                entryTapIndex = again ? (entryTapIndex + 1) % letters.length() : 0;
                type(letters.charAt(entryTapIndex), again);
            }
        } else if (keyCode >= 32 && keyCode != '*' && keyCode != '#') {
            // A character key of a full keyboard.
            type((char) keyCode, false);
        } else {
            // Ends the multi-tap, so the next press of a digit types a new character.
            entryLastKey = Integer.MIN_VALUE;
            if (entryShown) {
                close();
            }
            return false;
        }
        entryLastKey = keyCode;
        entryLastKeyTime = now;
        return true;
    }

    /** Adds c, or puts it in place of the last character when a key is pressed again. */
    private void type(char c, boolean replaceLast) {
        if (replaceLast) {
            // replaceLast is set only when text is present.
            entryText.setCharAt(entryText.length() - 1, c);
        } else {
            // The limit applies only to new characters; cycling the last one is allowed at the
            // limit.
            if (entryMaxLength > 0 && entryText.length() >= entryMaxLength) {
                return;
            }
            entryText.append(c);
        }
        if (!entryShown) {
            // Opened before the text is passed on, so the owner makes room before it jumps.
            entryShown = true;
            if (entryOwner instanceof CommandListener) {
                ((CommandListener) entryOwner).onBack();
            }
        }
        notifyText(entryText.toString());
    }

    private void deleteLast() {
        entryLastKey = Integer.MIN_VALUE;
        if (entryText.length() > 0) {
            entryText.setLength(entryText.length() - 1);
        }
        // Deleting the last character closes the bar: the owner gets onClose, not onCommand("").
        if (entryText.length() == 0) {
            close();
        } else {
            notifyText(entryText.toString());
        }
    }

    private void notifyText(String text) {
        if (entryOwner instanceof CommandListener) {
            ((CommandListener) entryOwner).onCommand(text);
        }
    }

    /** Closes the open bar; its text is dropped. */
    private void close() {
        // The text is dropped even while the bar is closed.
        entryText.setLength(0);
        entryLastKey = Integer.MIN_VALUE;
        if (entryShown) {
            entryShown = false;
            if (entryOwner instanceof CommandListener) {
                ((CommandListener) entryOwner).onClose();
            }
        }
    }

    /** Closes the bar, e.g. when a dialog opens over the screen. */
    public void hide() {
        close();
    }

    public void dismiss() {
        close();
    }

    public void cancel() {
        close();
    }

    /** Fixes the character being typed, so that the same key next types a new one. */
    public void confirm() {
        entryLastKey = Integer.MIN_VALUE;
    }

    /** Passes the typed text to the owner and closes. */
    public void accept() {
        String text = entryText.toString();
        // Closed first, so the owner sees a closed bar when it gets the text, which may be "".
        close();
        notifyText(text);
    }

    /** Draws the open bar just above its screen's bottom bar. */
    public void paint(javax.microedition.lcdui.Graphics g) {
        if (!entryShown || entryOwner == null) {
            return;
        }
        int width = entryOwner.getScreenWidth();
        int y = entryOwner.getScreenHeight() - entryOwner.getBottomBarHeight() - entryHeight;
        g.setClip(0, y, width, entryHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, y, width, entryHeight);
        g.setColor(0xCD3400);
        g.drawLine(0, y, width, y);
        g.setFont(entryFont);
        String text = entryText.toString();
        int textWidth = entryFont.stringWidth(text);
        // Long text is shifted left so that its end and the cursor stay in view.
        int x = 3;
        // Example: width 176 and text width 180 give 3 + 180 + 4 > 176, so x = 176 - 4 - 180 = -8
        // and the start is clipped.
        if (x + textWidth + 4 > width) {
            x = width - 4 - textWidth;
        }
        // Centred vertically in the bar.
        int textY = y + (entryHeight - entryFont.getHeight()) / 2;
        // In mode 1, within the multi-tap second, the last character is highlighted and no cursor
        // is drawn.
        boolean pending = entryMode == 1 && entryLastKey != Integer.MIN_VALUE
                && System.currentTimeMillis() - entryLastKeyTime < MULTI_TAP_TIME && text.length() > 0;
        if (pending) {
            // The character that a further press would change is marked.
            int lastWidth = entryFont.charWidth(text.charAt(text.length() - 1));
            g.setColor(0x6699CC);
            g.fillRect(x + textWidth - lastWidth, textY, lastWidth, entryFont.getHeight());
        }
        g.setColor(0);
        g.drawString(text, x, textY, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
        if (!pending) {
            g.drawLine(x + textWidth + 1, textY, x + textWidth + 1, textY + entryFont.getHeight() - 1);
        }
        // Resets the clip to the whole screen, not to the clip in force before.
        g.setClip(0, 0, width, entryOwner.getScreenHeight());
    }

    // ===== end region: bottom key-entry bar =====

    // ===== region: chat helpers: colours, chat line, saved text, traffic stats =====

    // ---------- chat header colours, new AppController(false, false) ----------

    /** Gradient pairs (top, bottom) for the sender headers of a chat. */
    private static final int[][] HEADER_COLOURS = {
            { 0x6699CC, 0x336699 }, { 0x66CC66, 0x339933 }, { 0xCC66CC, 0x993399 },
            { 0xFF9966, 0xCC6633 }, { 0x66CCCC, 0x339999 }, { 0xCCCC66, 0x999933 },
            { 0x9999FF, 0x6666CC }, { 0xFF6699, 0xCC3366 } };

    /** Per conversation (by its index in the chat panel): the colour slot of each sender. */
    private java.util.Vector colourNames;
    private java.util.Vector colourSlots;
    private int currentIndex = -1;

    /** The chat panel's colour table; both flags are false at the only call (kept unused). */
    public AppController(boolean shared, boolean dark) {
        colourNames = new java.util.Vector();
        colourSlots = new java.util.Vector();
    }

    /**
     * The header colour of a sender in a conversation: the palette entry picked by the hash of
     * the name, or the next free one when another sender of that conversation already has it.
     */
    public int getGradientColor(int index, String name, boolean top) {
        if (index < 0) {
            index = 0;
        }
        currentIndex = index;
        // Grown so that index has its lists.
        while (colourNames.size() <= index) {
            colourNames.addElement(new java.util.Vector());
            colourSlots.addElement(new java.util.Vector());
        }
        java.util.Vector names = (java.util.Vector) colourNames.elementAt(index);
        java.util.Vector slots = (java.util.Vector) colourSlots.elementAt(index);
        String key = (name != null) ? name : "";
        int pos = names.indexOf(key);
        int slot;
        if (pos == -1) {
            // hashCode may be negative: -13 % 8 is -5, which moves to slot 3.
            int h = key.hashCode() % HEADER_COLOURS.length;
            if (h < 0) {
                h += HEADER_COLOURS.length;
            }
            slot = h;
            // A free slot is searched for only while fewer than 8 senders have one. With all slots
            // taken the loop would never end, so later senders share colours.
            if (slots.size() < HEADER_COLOURS.length) {
                while (slots.indexOf(new Integer(slot)) != -1) {
                    slot = (slot + 1) % HEADER_COLOURS.length;
                }
            }
            names.addElement(key);
            slots.addElement(new Integer(slot));
        } else {
            slot = ((Integer) slots.elementAt(pos)).intValue();
        }
        return HEADER_COLOURS[slot][top ? 0 : 1];
    }

    /** The conversation at that index was closed: its colours go, later ones move up. */
    public void setCurrentIndex(int index) {
        if (index >= 0 && index < colourNames.size()) {
            // Later conversations move down one index, matching the panel's indexes after the
            // close.
            colourNames.removeElementAt(index);
            colourSlots.removeElementAt(index);
        }
        // -1 makes a second clearSelection do nothing.
        currentIndex = -1;
    }

    /** The shown conversation was closed: its colours go. */
    public void clearSelection() {
        setCurrentIndex(currentIndex);
    }

    // ---------- a chat line and the smiley table ----------

    /** Smileys: the code typed, shown as the menu label, and the icon name. */
    private static final String[][] SMILEYS = {
            { ":-)", "smiley_smile" }, { ":-(", "smiley_sad" }, { ";-)", "smiley_wink" },
            { ":-D", "smiley_laugh" }, { ":-P", "smiley_tongue" }, { ":-O", "smiley_surprised" },
            { ":'(", "smiley_crying" }, { ":-*", "smiley_kiss" }, { "8-)", "smiley_cool" },
            { ":-@", "smiley_angry" }, { ":-S", "smiley_confused" }, { ":-|", "smiley_neutral" },
            { ":-$", "smiley_embarrassed" }, { "O:-)", "smiley_angel" }, { ">:-)", "smiley_devil" },
            { "|-)", "smiley_sleepy" }, { ":-#", "smiley_silent" }, { "(y)", "smiley_yes" },
            { "(n)", "smiley_no" }, { "<3", "smiley_heart" }, { "</3", "smiley_brokenheart" },
            { "(f)", "smiley_flower" }, { "(*)", "smiley_star" } };

    private static javax.microedition.lcdui.Image[] smileyImages =
            new javax.microedition.lcdui.Image[SMILEYS.length];
    private static boolean smileysLoaded;

    /** Plain text line. */
    public static final int LINE_TEXT = 1;
    /** Line made of text and smiley parts. */
    public static final int LINE_PARTS = 2;

    /** The text of a plain line (null for a line made of parts); also a saved text's text. */
    public String text;
    /** Text parts (String) and smileys (Integer, the smiley's index) of a line. */
    public java.util.Vector parts;
    public int kind;

    /** A plain chat line. */
    public AppController(String text) {
        this.text = text;
        this.kind = LINE_TEXT;
    }

    private AppController(java.util.Vector parts) {
        this.parts = parts;
        this.kind = LINE_PARTS;
    }

    /** Entry j of the smiley table as {label, icon name}, or null past the end. */
    public static String[] getMenuEntry(int j) {
        if (j < 0 || j >= SMILEYS.length) {
            return null;
        }
        return new String[] { SMILEYS[j][0], SMILEYS[j][1] };
    }

    /**
     * The smiley codes: in table order (what the smiley menu inserts), or longest first when
     * byLength is set (the order the parser tries them in).
     */
    public static java.util.Vector getSortKeys(boolean byLength) {
        java.util.Vector keys = new java.util.Vector(SMILEYS.length);
        for (int i = 0; i < SMILEYS.length; i++) {
            String code = SMILEYS[i][0];
            int at = keys.size();
            // Inserting after every code at least as long keeps table order among equal lengths.
            // "O:-)" and ">:-)" come before ":-)", so "O:-)" is not read as "O" and ":-)".
            if (byLength) {
                at = 0;
                while (at < keys.size() && ((String) keys.elementAt(at)).length() >= code.length()) {
                    at++;
                }
            }
            keys.insertElementAt(code, at);
        }
        return keys;
    }

    private static synchronized void loadSmileys() {
        if (!smileysLoaded) {
            // Set first, so a missing icon is not retried.
            smileysLoaded = true;
            for (int i = 0; i < SMILEYS.length; i++) {
                smileyImages[i] = MediaHelper.loadIcon(SMILEYS[i][1]);
            }
        }
    }

    /** The width kept for a smiley whose image is missing. */
    public static int getDefaultImageWidth() {
        return MediaHelper.itemHeight;
    }

    /**
     * Splits a message into text and smileys. Without smileys the result is a plain line (kind
     * 1, text set); with smileys it is kind 2 with its parts, to be wrapped with layout.
     */
    public static AppController parseLine(String message) {
        java.util.Vector codes = getSortKeys(true);
        java.util.Vector found = new java.util.Vector();
        StringBuffer plain = new StringBuffer();
        boolean smiley = false;
        int i = 0;
        while (i < message.length()) {
            String match = null;
            for (int k = 0; k < codes.size(); k++) {
                String code = (String) codes.elementAt(k);
                // The first match in longest-first order wins.
                if (message.startsWith(code, i)) {
                    match = code;
                    break;
                }
            }
            if (match == null) {
                plain.append(message.charAt(i));
                i++;
                continue;
            }
            if (plain.length() > 0) {
                found.addElement(plain.toString());
                plain.setLength(0);
            }
            for (int s = 0; s < SMILEYS.length; s++) {
                if (SMILEYS[s][0].equals(match)) {
                    // The part holds the smiley's table index.
                    found.addElement(new Integer(s));
                    break;
                }
            }
            smiley = true;
            i += match.length();
        }
        if (!smiley) {
            // Without smileys the original message is kept whole.
            return new AppController(message);
        }
        if (plain.length() > 0) {
            found.addElement(plain.toString());
        }
        // Example: "hi :-)" gives the parts "hi " and index 0.
        return new AppController(found);
    }

    /** Wraps a kind-2 line into lines of at most width pixels, breaking at spaces if possible. */
    public AppController[] layout(javax.microedition.lcdui.Font font, int width) {
        java.util.Vector lines = new java.util.Vector();
        java.util.Vector line = new java.util.Vector();
        int x = 0;
        for (int p = 0; p < parts.size(); p++) {
            Object part = parts.elementAt(p);
            if (part instanceof Integer) {
                javax.microedition.lcdui.Image img = getPartImage(p);
                int w = (img != null) ? img.getWidth() : getDefaultImageWidth();
                // A smiley wraps only if the line already has something, so a smiley wider than
                // the line stands alone.
                if (x + w > width && line.size() > 0) {
                    lines.addElement(new AppController(line));
                    line = new java.util.Vector();
                    x = 0;
                }
                line.addElement(part);
                x += w;
                continue;
            }
            String rest = (String) part;
            while (rest.length() > 0) {
                // the next word with the spaces before it
                int end = 0;
                while (end < rest.length() && rest.charAt(end) == ' ') {
                    end++;
                }
                while (end < rest.length() && rest.charAt(end) != ' ') {
                    end++;
                }
                String word = rest.substring(0, end);
                int w = font.stringWidth(word);
                if (x + w > width) {
                    // A word that fits on a line of its own wraps, and its leading spaces are
                    // dropped at the new line.
                    if (line.size() > 0 && w <= width) {
                        lines.addElement(new AppController(line));
                        line = new java.util.Vector();
                        x = 0;
                        word = word.trim();
                        // A word of spaces only places nothing.
                        if (word.length() == 0) {
                            rest = rest.substring(end);
                            continue;
                        }
                        w = font.stringWidth(word);
                    } else {
                        // longer than a line: as many characters as fit
                        int n = 1;
                        // At least one character, even if too wide. With 8-pixel characters, width
                        // 50 and x 0, n stops at 6 (48 pixels), as 7 would need 56.
                        while (n < word.length() && x + font.substringWidth(word, 0, n + 1) <= width) {
                            n++;
                        }
                        // If not even the first character fits after the line's content, wrap and
                        // try the same rest again.
                        if (x + font.substringWidth(word, 0, n) > width && line.size() > 0) {
                            lines.addElement(new AppController(line));
                            line = new java.util.Vector();
                            x = 0;
                            continue;
                        }
                        word = word.substring(0, n);
                        // The rest resumes right after the cut.
                        end = n;
                        w = font.stringWidth(word);
                    }
                }
                appendText(line, word);
                x += w;
                rest = rest.substring(end);
            }
        }
        // Empty input still gives one line.
        if (line.size() > 0 || lines.size() == 0) {
            lines.addElement(new AppController(line));
        }
        AppController[] out = new AppController[lines.size()];
        lines.copyInto(out);
        return out;
    }

    private static void appendText(java.util.Vector line, String word) {
        int last = line.size() - 1;
        // Adjacent text merges into one part.
        if (last >= 0 && line.elementAt(last) instanceof String) {
            line.setElementAt((String) line.elementAt(last) + word, last);
        } else {
            line.addElement(word);
        }
    }

    public boolean isImagePart(int index) {
        return parts.elementAt(index) instanceof Integer;
    }

    /** The text of a part; a smiley gives its code. */
    public String getPartText(int index) {
        Object part = parts.elementAt(index);
        if (part instanceof Integer) {
            return SMILEYS[((Integer) part).intValue()][0];
        }
        return (String) part;
    }

    /** The image of a smiley part, or null if its icon is missing. */
    public javax.microedition.lcdui.Image getPartImage(int index) {
        Object part = parts.elementAt(index);
        if (!(part instanceof Integer)) {
            return null;
        }
        loadSmileys();
        return smileyImages[((Integer) part).intValue()];
    }

    // ---------- a saved text (template), new AppController(key, text) ----------

    /** The template's position in its store, "" while not yet stored. */
    public String key;

    public AppController(String key, String text) {
        this.key = key;
        this.text = text;
    }

    // ---------- traffic statistics (kept with the settings) ----------

    public long statsResetTime;
    public long sentBytes;
    public long receivedBytes;

    private AppController(long resetTime) {
        this.statsResetTime = resetTime;
    }

    // ===== end region: chat helpers =====
}
