package unnamed;

import com.quabedor.Quabedor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * AppController's strings and services under the names the status canvas, the settings, room and
 * phone-book screens use, plus what only they need: the language download, the update check, the
 * mobile-number profile, the phone book and the visited rooms. Instances are the bottom key-entry
 * bar (new SystemInfo(1, font, h, screen)) and a chat room's details.
 *
 * Language list (GET Quabedor-Lang-URL): UTF-8 lines "name TAB code TAB version TAB reference".
 * Language pack (GET reference, or Quabedor-Lang-URL + "/" + reference when it is not a URL):
 * UTF-8 lines "id TAB text", where \n, \t and \\ in text stand for newline, tab and backslash;
 * empty lines and lines starting with # are skipped.
 * Update manifest (GET JAD Quabedor-Update-URL): &lt;update&gt;&lt;major&gt;1&lt;/major&gt;&lt;minor&gt;7&lt;/minor&gt;
 * &lt;build&gt;3&lt;/build&gt;&lt;descriptive_url&gt;URL&lt;/descriptive_url&gt;&lt;/update&gt;, read by Bookmark; no
 * white space between the tags (Bookmark reads any text after a tag as that tag's value).
 */
public class SystemInfo extends AppController {

    /** Set by the update manifest (Bookmark.text). */
    public static String descriptiveUrl;
    /**
     * Reset by checkForUpdate before each check; null means the last check found no version.
     */
    public static String fullVersion;
    /** A newer version than this MIDlet's was found by the last update check. */
    public static boolean updateAvailable;

    private static boolean languageLoaded;
    private static boolean languageInstalled;
    private static boolean packAccepted;
    private static byte[] previousPack;
    private static volatile DataListener listener;
    /** Raised by clearCallbacks, so replies of older requests are dropped. */
    private static volatile int generation;

    private static ChatSession chatSession;
    private static AccountInfo accountConfig;
    private static Vector linkedNetworks = new Vector();
    private static SortedItemList contactStore;
    private static ChatRoom currentRoom;
    private static RecentList rooms;
    private static java.util.Timer tickTimer;
    private static int tickState;
    private static boolean loading;
    private static int retriesLeft = 3;
    private static Vector statusEntries;

    static final String PHONE_BOOK_STORE = "NPhnLst";
    static final String ROOMS_STORE = "NVisitCRooms";
    static final String PROFILE_STORE = "NPrfl";
    static final String DRAFT_STORE = "NDraft";

    private ChatRoom contact;

    /** When a key last went into the bar, 0 when it is idle (read by TimeoutWatcher). */
    public long lastActivity;
    private BaseScreen barOwner;

    /** The bottom key-entry bar of a screen. */
    public SystemInfo(int mode, Font font, int height, BaseScreen owner) {
        super(mode, font, height, owner);
        this.barOwner = owner;
    }

    public boolean handleKey(int keyCode, int action) {
        boolean used = super.handleKey(keyCode, action);
        // Only a key the bar used while shown counts as activity. Any other key sets 0, which
        // means idle.
        lastActivity = used && isShown() ? System.currentTimeMillis() : 0;
        return used;
    }

    /** The text typed so far. */
    public String getPendingText() {
        return getEnteredText();
    }

    /** No key for a while: the bar closes. */
    public void timedOut() {
        lastActivity = 0;
        hide();
    }

    /** Where a bar's text goes: the bar itself passes it on to its screen (send). */
    public static SystemInfo getSink(SystemInfo bar) {
        // Only a bar whose screen is a CommandListener has somewhere to send; for any other the
        // sink is null.
        return bar.barOwner instanceof CommandListener ? bar : null;
    }

    /** Hands the text to the bar's screen, which jumps to the first match. */
    public void send(String text) {
        if (barOwner instanceof CommandListener) {
            ((CommandListener) barOwner).onCommand(text);
        }
    }

    /** A chat room's details: the room and its senders' header colours (getGradientColor). */
    public SystemInfo(ChatRoom contact) {
        super(false, false);
        this.contact = contact;
    }

    public static String formatStrings(short id, String[] args) {
        return getString(id, args);
    }

    // ---------------------------------------------------------------- language

    /** Installs the stored language pack once, at start. */
    public static void loadLanguage() {
        if (!languageLoaded) {
            // Set before parsing, so a stored pack that can't be read is tried only once, not on
            // every isLanguageInstalled call.
            languageLoaded = true;
            byte[] data = Resources.getStoredPack();
            if (data != null) {
                String[] table = parsePack(data);
                if (table != null) {
                    AppController.setTexts(table);
                    languageInstalled = true;
                }
            }
        }
    }

    /** A language pack is installed. */
    public static boolean isLanguageInstalled() {
        loadLanguage();
        return languageInstalled;
    }

    /**
     * Asks for the list of languages; the listener gets onList, onProgress(5) when the server
     * gives no list, or onProgressStart(0) when it can't be reached.
     */
    public static void requestLanguageList(DataListener l) {
        listener = l;
        start(Quabedor.getLangUrl(), true);
    }

    /**
     * Downloads a language pack, given its reference or language code; the listener gets onBytes,
     * onProgressStart(3) when the server gives no pack, or onProgressStart(0) when it can't be reached.
     */
    public static void downloadLanguage(String reference, DataListener l) {
        listener = l;
        String base = Quabedor.getLangUrl();
        String url = reference;
        // A reference holding "://" is a full URL and is used as it is; any other is joined to the
        // base with exactly one slash. With no base the url stays null, fetch answers null, and
        // the listener gets onProgressStart(3).
        if (reference != null && reference.indexOf("://") == -1) {
            url = base == null ? null : (base.endsWith("/") ? base : base + "/") + reference;
        }
        start(url, false);
    }

    /** Drops the listener of the language requests; replies still under way are ignored. */
    public static void clearCallbacks() {
        generation++;
        listener = null;
    }

    private static void start(String url, boolean list) {
        // The generation is raised before it is captured, so every Download started earlier no
        // longer matches and its reply is dropped.
        generation++;
        new Thread(new Download(url, list, generation, StatusCanvas.getCurrentState())).start();
    }

    /** Keeps the downloaded pack in the record store. */
    public static void storePack(byte[] data) {
        // Keeps the pack stored so far, so installPack can put it back when the new one proves
        // unreadable; storePack has to run before installPack for that.
        previousPack = Resources.getStoredPack();
        Resources.setStoredPack(data);
    }

    /**
     * Reads the pack into the string table; isPackAccepted tells whether it was readable. An
     * unreadable pack does not replace the one installed before.
     */
    public static void installPack(byte[] data) {
        String[] table = data == null ? null : parsePack(data);
        packAccepted = table != null;
        if (packAccepted) {
            AppController.setTexts(table);
            // Marks the language as loaded, so loadLanguage won't install the stored pack over the
            // one just set.
            languageLoaded = true;
            languageInstalled = true;
        } else if (previousPack != null) {
            Resources.setStoredPack(previousPack);
        }
        // Cleared after either outcome, so a later failed install can't restore a pack left over
        // from an earlier change.
        previousPack = null;
    }

    public static boolean isPackAccepted() {
        return packAccepted;
    }

    /** Ends a language change: the retry count and the last result start afresh. */
    public static void endLanguageChange() {
        packAccepted = false;
        StatusCanvas.retryCount = 0;
    }

    /** The group whose title is string 328, so it follows the language. */
    public static GroupBase getForm() {
        return getUnfiledGroup();
    }

    static String[] parsePack(byte[] data) {
        String text = Resources.utf8(data);
        Vector ids = new Vector();
        Vector texts = new Vector();
        int max = -1;
        int pos = 0;
        // A UTF-8 byte order mark decodes to U+FEFF; skipping it keeps the first line's id
        // parseable.
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            pos = 1;
        }
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(pos, end);
            pos = end + 1;
            // Strips the CR of CRLF line ends so texts don't end in a carriage return.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int tab = line.indexOf('\t');
            // A line with no tab, or with a tab at the start (no id), rejects the whole pack, not
            // just that line.
            if (tab <= 0) {
                return null;
            }
            int id;
            try {
                id = Integer.parseInt(line.substring(0, tab).trim());
            } catch (NumberFormatException e) {
                return null;
            }
            // Strings are looked up by short id (formatStrings), so ids must lie between 0 and
            // 32767.
            if (id < 0 || id > Short.MAX_VALUE) {
                return null;
            }
            ids.addElement(new Integer(id));
            texts.addElement(unescape(line.substring(tab + 1)));
            if (id > max) {
                max = id;
            }
        }
        // A pack with no id lines at all counts as unreadable.
        if (max < 0) {
            return null;
        }
        // The table spans 0 to the highest id, and ids never given stay null. For ids 3 and 7 the
        // table has 8 slots, with 0 to 2 and 4 to 6 null. A repeated id keeps the text of its last
        // line.
        String[] table = new String[max + 1];
        for (int i = 0; i < ids.size(); i++) {
            table[((Integer) ids.elementAt(i)).intValue()] = (String) texts.elementAt(i);
        }
        return table;
    }

    private static String unescape(String s) {
        if (s.indexOf('\\') == -1) {
            return s;
        }
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                // Any other escaped character stands for itself, so a doubled backslash gives one.
                // A backslash at the very end is kept as it is. For example, backslash followed by
                // t between a and b becomes a, tab, b.
                b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    static Vector parseList(byte[] data) {
        String text = Resources.utf8(data);
        Vector list = new Vector();
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(pos, end).trim();
            pos = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] entry = new String[4];
            int start = 0;
            for (int f = 0; f < 4; f++) {
                int tab = line.indexOf('\t', start);
                // The fourth field takes the rest of the line, tabs included. Fields past the end
                // of the line become "". So "German TAB de TAB 2" gives {"German", "de", "2",
                // "de"} once the reference is filled in below.
                if (tab == -1 || f == 3) {
                    entry[f] = line.substring(start).trim();
                    start = line.length();
                } else {
                    entry[f] = line.substring(start, tab).trim();
                    start = tab + 1;
                }
            }
            // With no reference the language code serves as one, and downloadLanguage joins it to
            // the base URL.
            if (entry[3].length() == 0) {
                entry[3] = entry[1];
            }
            list.addElement(entry);
        }
        return list;
    }

    /** GET url; null on an HTTP status other than 200 or a URL the phone can't open. */
    static byte[] fetch(String url) throws IOException {
        // A null URL is answered like a server with no content.
        if (url == null) {
            return null;
        }
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(url);
            c.setRequestMethod(HttpConnection.GET);
            // Any status but 200, redirects included, counts as no content, not as a connection
            // failure.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (SecurityException e) {
            return null;
        } catch (IllegalArgumentException e) {
            // not a URL the phone can open
            return null;
        } finally {
            // Both are closed on every path. Errors while closing are ignored so they can't
            // replace the result.
            try {
                if (in != null) {
                    in.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /** One language request; its reply reaches the listener only while it is still current. */
    private static class Download implements Runnable {
        private final String url;
        private final boolean list;
        private final int id;
        private final short state;

        Download(String url, boolean list, int id, short state) {
            this.url = url;
            this.list = list;
            this.id = id;
            this.state = state;
        }

        public void run() {
            byte[] data = null;
            boolean failed = false;
            try {
                data = fetch(url);
            } catch (IOException e) {
                failed = true;
            }
            DataListener l = listener;
            // A reply is dropped when the listener was cleared, when a newer request or
            // clearCallbacks raised the generation after this one started, or when the status
            // canvas has left the state it was in at the start. So only the latest request of the
            // screen that made it is ever answered.
            if (l == null || id != generation || StatusCanvas.getCurrentState() != state) {
                return;
            }
            if (failed) {
                l.onProgressStart(0); // no connection: the status canvas's timeout, with Retry
            } else if (list) {
                if (data == null) {
                    l.onProgress(5);
                } else {
                    l.onList(parseList(data));
                }
            } else if (data == null) {
                l.onProgressStart(3);
            } else {
                l.onBytes(data);
            }
        }
    }

    // ---------------------------------------------------------------- update check

    /**
     * Checks the update manifest, then shows the result on the status canvas (state 9): Exit when
     * a newer version was found (its page is opened), Back otherwise.
     */
    public static void checkForUpdate() {
        // Cleared before the thread starts, so a failed or empty manifest leaves updateAvailable
        // false and keeps no URL from an earlier check.
        fullVersion = null;
        descriptiveUrl = null;
        updateAvailable = false;
        new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] data = fetch(Quabedor.getInstance().getAppProperty("Quabedor-Update-URL"));
                    if (data != null) {
                        new AppController(new Bookmark((SystemInfo) null)).parse(
                                new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));
                    }
                } catch (IOException e) {
                } catch (RuntimeException e) {
                    // a malformed manifest counts as no update
                }
                // With no version in the manifest no update is reported. A MIDlet without a
                // version counts any manifest version as newer.
                updateAvailable = fullVersion != null && isNewer(fullVersion, Quabedor.getMidletVersion());
                // The page is opened only when the platform can open it; updateAvailable stays set
                // either way.
                if (updateAvailable && descriptiveUrl != null && Quabedor.isPlatformRequestSupported()) {
                    try {
                        Quabedor.getInstance().platformRequest(descriptiveUrl);
                    } catch (javax.microedition.io.ConnectionNotFoundException e) {
                    }
                }
                // The result screen appears only while the canvas is still in state 21. If it has
                // moved on, nothing is shown, though the flags are set.
                if (StatusCanvas.getCurrentState() == 21) {
                    AppController2.getInstance().showScreen((short) 9, false);
                }
            }
        }).start();
    }

    /** Compares dotted versions part by part: "1.10.0" is newer than "1.7.2". */
    static boolean isNewer(String version, String current) {
        if (current == null) {
            return true;
        }
        int i = 0;
        int j = 0;
        // Non-digit characters in a part are skipped, and a missing part counts as 0. "1.10.0"
        // against "1.7.2" compares 10 with 7, so it is newer. "1.7" against "1.7.0" is equal, so
        // not newer. "1.7b" reads as 1.7.
        while (i < version.length() || j < current.length()) {
            int a = 0;
            int b = 0;
            for (; i < version.length() && version.charAt(i) != '.'; i++) {
                if (Character.isDigit(version.charAt(i))) {
                    a = a * 10 + (version.charAt(i) - '0');
                }
            }
            for (; j < current.length() && current.charAt(j) != '.'; j++) {
                if (Character.isDigit(current.charAt(j))) {
                    b = b * 10 + (current.charAt(j) - '0');
                }
            }
            if (a != b) {
                return a > b;
            }
            // Steps over the dot. Past the end the index stays beyond the length, where every
            // further part reads as 0.
            i++;
            j++;
        }
        return false;
    }

    // ---------------------------------------------------------------- session and connection

    public static SessionManager getSession() {
        return getConnection();
    }

    public static SessionManager getChatService() {
        return getConnection();
    }

    public static SessionManager getSender() {
        return getConnection();
    }

    /** Gives up the login under way. */
    public static void resetConnection() {
        SessionManager session = getConnection();
        if (session != null) {
            session.cancel();
        }
    }

    /** The message draft kept across a failed connection, or null. */
    public static ChatSession getChatSession() {
        if (chatSession == null) {
            // Record 1 holds a boolean (pendingAlert) then a UTF string (draft), the order
            // storeChatSession writes them in. A missing or malformed record leaves the cache
            // null, so the next call reads the store again.
            byte[] data = Resources.readRecord(DRAFT_STORE, 1);
            if (data != null) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    ChatSession s = new ChatSession();
                    s.pendingAlert = in.readBoolean();
                    s.draft = in.readUTF();
                    chatSession = s;
                } catch (IOException e) {
                }
            }
        }
        return chatSession;
    }

    public static void storeChatSession(ChatSession session) {
        // The cache is set before writing, so the session holds for this run even when the record
        // store write fails.
        chatSession = session;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(session.pendingAlert);
            // A null draft is stored as "" and reads back as "", not null.
            out.writeUTF(session.draft == null ? "" : session.draft);
            Resources.writeRecord(DRAFT_STORE, 1, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /** The settings record, which also holds the transport priority. */
    public static AppSettings getCurrentContactInfo() {
        return getSettings();
    }

    public static void persist() {
        saveSettings(getSettings());
    }

    /** Clears the controller's status line before the transport is switched. */
    public static void clearStatus() {
        AppController2 controller = AppController2.getInstance();
        if (controller != null) {
            controller.clearStatus();
        }
    }

    /**
     * The application's connection callback (the controller, which creates the SessionManager
     * with itself as listener); the reconnector hands the events back to it.
     */
    public static ConnectionCallback getCallback() {
        return AppController2.getInstance();
    }

    /** The own bare JID, which the own server's stanzas may come from. */
    public static String getServerPrefix() {
        String jid = getAccountJid();
        if (jid == null || jid.length() == 0) {
            // no JID starts with "/", so nothing matches before login
            return "/";
        }
        int slash = jid.indexOf('/');
        // Drops the resource: "user@host/phone" gives "user@host". A JID without a slash is
        // returned whole.
        return slash == -1 ? jid : jid.substring(0, slash);
    }

    public static String getServerDomain() {
        SessionManager session = getConnection();
        return session == null ? AppController2.XMPP_DOMAIN : session.getServerDomain();
    }

    /** The domain the gateway services are named under ("live." + id). */
    public static String getGatewayDomain() {
        return getServerDomain();
    }

    /** Status texts the status canvas shows while it waits. */
    public static Vector getStatusEntries() {
        return statusEntries;
    }

    // ---------------------------------------------------------------- connection tick (TimerTick)

    /** The timer a TimerTick runs on; the tick cancels it when it fires. */
    public static java.util.Timer getTimer() {
        // Created on first use, then the same timer is handed to every TimerTick.
        if (tickTimer == null) {
            tickTimer = new java.util.Timer();
        }
        return tickTimer;
    }

    /** What the next tick does: 4 resets the session, 5 ends loading and checks the link. */
    public static int getTickState() {
        return tickState;
    }

    /** Drops the connection, so the next attempt starts a fresh session. */
    public static void resetSession() {
        SessionManager session = getConnection();
        if (session != null) {
            session.shutdown();
        }
    }

    public static void setLoading(boolean on) {
        loading = on;
    }

    /** Redraws the status shown on the status canvas. */
    public static void updateStatus() {
        AppController2 controller = AppController2.getInstance();
        if (controller != null) {
            controller.repaintCanvas();
        }
    }

    /** The stream is up and the session started. */
    public static boolean isConnected() {
        return SessionManager.isPaused();
    }

    public static void reconnect() {
        // The count stops at 0, but a retry is still started when none remain.
        if (retriesLeft > 0) {
            retriesLeft--;
        }
        SessionManager session = getConnection();
        if (session != null) {
            session.retryConnection();
        }
    }

    public static int getRetryCount() {
        return retriesLeft;
    }

    /** No retries remain: the status canvas reports the failed connection. */
    public static void giveUp() {
        AppController2 controller = AppController2.getInstance();
        // Skipped when the connection came up in the meantime, so the failure screen doesn't cover
        // a working session.
        if (controller != null && !isConnected()) {
            controller.showScreen((short) 9, false);
        }
    }

    // -------------------------------------------------- mobile-number profile (SettingsScreen)

    /**
     * The mobile-number profile, kept in the record store "NPrfl": enabled (published), jid (the
     * number), nickname (the chosen visibility or country code) and groupName (its label).
     */
    public static AccountInfo getAccountConfig() {
        if (accountConfig == null) {
            // Text fields start as "", so a missing record gives a blank profile. A record cut
            // short keeps the fields read before the break.
            accountConfig = new AccountInfo("", "", "", false);
            accountConfig.jid = "";
            accountConfig.nickname = "";
            accountConfig.groupName = "";
            byte[] data = Resources.readRecord(PROFILE_STORE, 1);
            if (data != null) {
                try {
                    // The order must match saveAccountConfig: enabled, jid, nickname, groupName.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    accountConfig.enabled = in.readBoolean();
                    accountConfig.jid = in.readUTF();
                    accountConfig.nickname = in.readUTF();
                    accountConfig.groupName = in.readUTF();
                } catch (IOException e) {
                }
            }
        }
        return accountConfig;
    }

    public static AccountInfo getAccountInfo() {
        return getAccountConfig();
    }

    public static void saveAccountConfig() {
        AccountInfo a = getAccountConfig();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(a.enabled);
            out.writeUTF(a.jid == null ? "" : a.jid);
            out.writeUTF(a.nickname == null ? "" : a.nickname);
            out.writeUTF(a.groupName == null ? "" : a.groupName);
            Resources.writeRecord(PROFILE_STORE, 1, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    public static void saveAccount(AccountInfo info) {
        accountConfig = info;
        saveAccountConfig();
    }

    /** The profile was removed on the server: forget it here too. */
    public static void resetAccountInfo() {
        // Nulled so the next getAccountConfig builds a blank profile from the store that is now
        // gone.
        accountConfig = null;
        Resources.deleteStore(PROFILE_STORE);
    }

    /**
     * Gateway networks (e.g. "live") the user holds an account on: those whose gateway is in the
     * roster, as registering with a gateway puts it there. Read from the roster at each call.
     */
    public static Vector getLinkedNetworks() {
        // The same Vector is refilled on each call, so a list returned earlier changes along with
        // it.
        linkedNetworks.removeAllElements();
        Vector networks = MediaHelper.getNetworks();
        String domain = getGatewayDomain();
        for (int i = 0; networks != null && domain != null && i < networks.size(); i++) {
            String id = (String) networks.elementAt(i);
            // A network's gateway is its id joined to the domain: "live" under domain d is looked
            // up as "live.d".
            if (findRosterItem(id + "." + domain) != null) {
                linkedNetworks.addElement(id);
            }
        }
        return linkedNetworks;
    }

    // ---------------------------------------------------------------- rooms (RoomForm)

    /** The room being joined, created or deleted. */
    public static void setCurrentRoom(ChatRoom room) {
        currentRoom = room;
    }

    /** The room whose join just succeeded. */
    public static ChatRoom getJoinedRoom() {
        // Never null: with no current room an empty ChatRoom is returned.
        return currentRoom != null ? currentRoom : new ChatRoom();
    }

    /** The rooms visited lately (at most five), kept in the record store "NVisitCRooms". */
    public static RecentList getVisitedRooms() {
        if (rooms != null && rooms.getItemCount() > 0 && !Resources.storeExists(ROOMS_STORE)) {
            // the store was deleted on an account switch: the list belongs to the old account
            rooms = null;
        }
        if (rooms == null) {
            rooms = new RecentList(ROOMS_STORE);
            // Record 1 holds an int count, then for each room a UTF name and a boolean for
            // password protection. A record that can't be read fully leaves the list empty, since
            // setItems runs only after every room is read.
            byte[] data = Resources.readRecord(ROOMS_STORE, 1);
            if (data != null) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    int n = in.readInt();
                    Object[] oldestFirst = new Object[n];
                    // stored most recent first; setItems reverses, so hand them over oldest first
                    for (int i = 0; i < n; i++) {
                        ChatRoom room = new ChatRoom(in.readUTF());
                        room.encrypted = in.readBoolean();
                        oldestFirst[n - 1 - i] = room;
                    }
                    rooms.setItems(oldestFirst);
                } catch (IOException e) {
                }
            }
        }
        return rooms;
    }

    /** Puts a joined room at the front of the visited rooms and saves them. */
    public static void addVisitedRoom(ChatRoom room) {
        getVisitedRooms().addRecent(room);
        saveVisitedRooms();
    }

    /** Saves the visited rooms (name, protected by a password), most recent first. */
    public static void saveVisitedRooms() {
        Vector items = getVisitedRooms().getItems();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(items.size());
            for (int i = 0; i < items.size(); i++) {
                ChatRoom room = (ChatRoom) items.elementAt(i);
                // A null name is stored as "", so it reads back as a room named "".
                out.writeUTF(room.name == null ? "" : room.name);
                out.writeBoolean(room.encrypted);
            }
            Resources.writeRecord(ROOMS_STORE, 1, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    // ---------------------------------------------------------------- phone book (ContactScreen)

    /** The phone book, loaded from the record store on first use. */
    public static SortedItemList getContactStore() {
        if (contactStore != null && contactStore.size() > 0 && !Resources.storeExists(PHONE_BOOK_STORE)) {
            // the store was deleted on an account switch: the entries belong to the old account
            contactStore = null;
        }
        if (contactStore == null) {
            contactStore = new SortedItemList(PHONE_BOOK_STORE);
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(PHONE_BOOK_STORE, true);
                RecordEnumeration e = rs.enumerateRecords(null, null, false);
                while (e.hasNextElement()) {
                    // The record id stays on the entry so saveContact overwrites this record
                    // instead of adding a copy.
                    int id = e.nextRecordId();
                    Bookmark item = readContact(rs.getRecord(id));
                    // Records that can't be read are skipped, not deleted.
                    if (item != null) {
                        item.recordId = id;
                        contactStore.add(item);
                    }
                }
                e.destroy();
            } catch (RecordStoreException e) {
            } finally {
                Resources.close(rs);
            }
            contactStore.hasEntries = contactStore.size() > 0;
        }
        return contactStore;
    }

    private static Bookmark readContact(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            String label = in.readUTF();
            String key = in.readUTF();
            int n = in.readInt();
            String[] hosts = new String[n];
            int[] ports = new int[n];
            for (int i = 0; i < n; i++) {
                hosts[i] = in.readUTF();
                ports[i] = in.readInt();
            }
            // Zero hosts reads back as null arrays, matching saveContact, which writes 0 for null
            // hosts.
            return new Bookmark(label, key, n == 0 ? null : hosts, n == 0 ? null : ports);
        } catch (IOException e) {
            return null;
        }
    }

    /** Stores a phone-book entry, as a new record unless it already has one. */
    public static void saveContact(Bookmark item) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(item.getLabel() == null ? "" : item.getLabel());
            out.writeUTF(item.getKey() == null ? "" : item.getKey());
            String[] hosts = item.getHosts();
            int[] ports = item.getPorts();
            int n = hosts == null ? 0 : hosts.length;
            out.writeInt(n);
            for (int i = 0; i < n; i++) {
                out.writeUTF(hosts[i] == null ? "" : hosts[i]);
                // A host without a matching port is stored with port 0.
                out.writeInt(ports != null && i < ports.length ? ports[i] : 0);
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(PHONE_BOOK_STORE, true);
                // Record store ids start at 1, so 0 or less marks an entry not yet stored.
                if (item.recordId > 0) {
                    rs.setRecord(item.recordId, data, 0, data.length);
                } else {
                    item.recordId = rs.addRecord(data, 0, data.length);
                }
            } catch (RecordStoreException e) {
            } finally {
                Resources.close(rs);
            }
            getContactStore().hasEntries = true;
        } catch (IOException e) {
        }
    }

    public static void deleteRecord(int recordId) {
        RecordStore rs = null;
        try {
            // Opened without creating it: when there is no phone book store the open fails, the
            // exception is caught and nothing is deleted.
            rs = RecordStore.openRecordStore(PHONE_BOOK_STORE, false);
            rs.deleteRecord(recordId);
        } catch (RecordStoreException e) {
        } finally {
            Resources.close(rs);
        }
    }

    public static RosterScreen getHomeScreen() {
        return RosterScreen.getInstance();
    }

    // -------------------------------------------------- message view (ContactRequestScreen)

    /** The text of event id of the given kind. */
    public static String getActionLabel(int type, int id) {
        return getEventText(type, id);
    }

    /** "Delete" (28, "Delete this entry?") on an opened event: it leaves the log. */
    public static void deleteEvent(int type, int id) {
        java.util.Vector events = getEvents(type, false);
        // Every event with this id is deleted, not only the first, and each is deleted by its
        // groupName.
        for (int i = 0; i < events.size(); i++) {
            AppController2 e = (AppController2) events.elementAt(i);
            if (e.id == id) {
                deleteEntry(type, e.groupName);
            }
        }
    }

    // ---------------------------------------------------------------- smileys (ListScreen)

    /** The smiley codes, in menu order. */
    public static Vector loadItems(boolean withText) {
        return getSortKeys(withText);
    }

    /** Smiley i as {label, icon name}. */
    public static String[] loadItem(int i) {
        return getMenuEntry(i);
    }

    public static Image loadIcon(String name) {
        return MediaHelper.loadIcon(name);
    }
}
