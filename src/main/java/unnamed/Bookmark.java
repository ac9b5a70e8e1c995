/*
 * Serves three roles in one type. It is a named entry holding a label, a key and parallel host and
 * port arrays. It is a background connection attempt that picks a transport from the stored
 * contact info and, on failure, retries over the other transport. It is also an XML handler that
 * builds a version string from major, minor and build elements. Connection control runs start,
 * run, connect, then the SessionManager callbacks, which either retry through handleFailure or
 * hand the listener back to SystemInfo's callback. Attempt state lives in SessionManager statics
 * shared by all instances. The manager field is set only by the SessionManager constructors.
 */
package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class Bookmark implements Runnable, ConnectionCallback, DialogListener, XmlHandler
{
    /**
     * The SystemInfo constructor sets this to -1 as the not-yet-read marker that text() checks.
     * The other constructors leave the byte default.
     */
    private byte majorVersion;
    private SessionManager manager;
    /**
     * Parallel to ports: entry i of hosts pairs with entry i of ports, and addHostPort grows both
     * by one together.
     */
    public String[] hosts;
    private byte minorVersion;
    /**
     * Doubles as the entry's key text and, while parsing, as the name of the latest start tag,
     * which text() uses to route values.
     */
    private String key;
    private String label;
    private byte buildNumber;
    private int[] ports;
    /**
     * Milliseconds run() sleeps before trying; 0 or less skips the wait. onSyncStarted and
     * failures on transport 2 set it to 5000, and clearDelay sets it back to 0.
     */
    public int delayMs;
    public Image icon;
    
    public void endDocument() {
    }
    
    public void endTag(final String s) {
    }
    
    public void onStatusChanged(final int n) {
    }
    
    public void onRosterUpdated(final RosterItem[] array) {
    }
    
    public void onValueChanged(final int n) {
    }
    
    public void onCountChanged(final int n) {
    }
    
    public void onIndexChanged(final int n) {
    }
    
    /**
     * Builds the XML handler form. The key starts empty, so text() called before any startTag
     * matches no field. The three version parts start at -1, so fullVersion is written only after
     * all three are read.
     */
    Bookmark(final SystemInfo systemInfo) {
        this.key = "";
        this.majorVersion = -1;
        this.minorVersion = -1;
        this.buildNumber = -1;
    }
    
    public Bookmark(final String label, final String key, final String[] hosts, final int[] ports) {
        this.label = label;
        this.key = key;
        this.hosts = hosts;
        this.ports = ports;
    }
    
    public Bookmark(final ItemListPanel itemListPanel, final String s, final String[] hosts, final Image icon) {
        this.hosts = hosts;
        this.icon = icon;
    }
    
    /**
     * Copies both arrays into new ones one longer and puts the new pair at the old length; for
     * example, two entries become three with the new pair at index 2. The ports copy uses ports'
     * own length, so ports must be non-null whenever hosts is. With hosts null, both arrays are
     * replaced by one-element arrays.
     */
    public void addHostPort(final String host, final int port) {
        if (this.hosts != null) {
            final int count = this.hosts.length + 1;
            final String[] hosts = new String[count];
            final int[] ports = new int[count];
            System.arraycopy(this.hosts, 0, hosts, 0, this.hosts.length);
            System.arraycopy(this.ports, 0, ports, 0, this.ports.length);
            hosts[this.hosts.length] = host;
            ports[this.ports.length] = port;
            this.hosts = hosts;
            this.ports = ports;
        }
        else {
            this.hosts = new String[] { host };
            this.ports = new int[] { port };
        }
    }
    
    /**
     * Waits delayMs first, then does nothing while paused or while an attempt is already running.
     * Stored transports 1 and 4 select transport 1 and stored transport 2 selects transport 2. No contact info
     * passes 0, and any other stored transport throws.
     */
    public void run() {
        if (this.delayMs > 0) {
            try {
                Thread.sleep(this.delayMs);
            }
            catch (InterruptedException ex) {
            }
        }
        // Returns when attempts are paused, which onSyncStarted sets, or when another attempt is
        // marked connecting.
        if (SessionManager.isPaused() || SessionManager.isConnecting()) {
            return;
        }
        final AppSettings currentContactInfo = SystemInfo.getCurrentContactInfo();
        int connect = 0;
        if (currentContactInfo != null) {
            switch (currentContactInfo.transport) {
                default: {
                    throw new RuntimeException("TestConnectionThread: connection type unknown! " + currentContactInfo.transport);
                }
                case 1: {
                    connect = 1;
                    break;
                }
                case 4: {
                    connect = 1;
                    break;
                }
                case 2: {
                    connect = 2;
                    break;
                }
            }
        }
        try {
            this.connect(connect);
        }
        catch (SecurityException ex2) {
            SessionManager.setConnecting(false);
        }
    }
    
    // Reconnects over the other transport; returns false once the retry limit is reached.
    private boolean handleFailure(final int transport) {
        // With the id counter below 2, the attempt is retried over the other transport after
        // nextId. Otherwise the counter goes back to 1 and false tells the caller to pass the
        // failure on.
        if (SessionManager.getIdCounter() < 2) {
            // Status is cleared and the manager is shut down before the retry reuses the same
            // manager.
            SystemInfo.clearStatus();
            this.manager.shutdown();
            switch (transport) {
                default: {
                    // Transports other than 1 and 2 return true without reconnecting, so the
                    // caller forwards nothing.
                    return true;
                }
                case 1: {
                    // In either branch the stored transport becomes 4, which run() maps to transport 1. It
                    // is persisted so later runs use it.
                    if (SystemInfo.getCurrentContactInfo().transport == 1) {
                        SystemInfo.getCurrentContactInfo().transport = 4;
                        SystemInfo.persist();
                    }
                    SessionManager.nextId();
                    this.connect(2);
                    return true;
                }
                case 2: {
                    if (SystemInfo.getCurrentContactInfo().transport == 2) {
                        SystemInfo.getCurrentContactInfo().transport = 4;
                        SystemInfo.persist();
                    }
                    SessionManager.nextId();
                    this.connect(1);
                    return true;
                }
            }
        }
        else {
            SessionManager.setIdCounter(1);
            return false;
        }
    }
    
    /**
     * Treats sync start as the end of the attempt. Pausing makes later run() calls return at once.
     * The counter and connecting flag are reset, the listener goes back to SystemInfo's callback
     * and the event is forwarded. The 5000 ms delay applies to the next run.
     */
    public void onSyncStarted() {
        SessionManager.setPaused(true);
        SessionManager.setIdCounter(1);
        SessionManager.setConnecting(false);
        SessionManager.forceTls = false;
        if (SessionManager.getTransportOf(this.manager) != 1 && SessionManager.getTransportOf(this.manager) != 2) {
        }
        SessionManager.setConnectionListener((ConnectionCallback)SystemInfo.getCallback());
        SystemInfo.getCallback().onSyncStarted();
        this.delayMs = 5000;
    }
    
    /**
     * A failure over transport 1 or 2 goes through handleFailure. Only when that returns false is
     * the listener handed back and the failure forwarded. For example, a failure on transport 2
     * sets the 5000 ms delay and reconnects on transport 1 while the counter is below 2. A failure
     * on any other transport forwards nothing. Success resets the counter and always forwards.
     */
    public void onConnectionChanged(final boolean connected) {
        SessionManager.setConnecting(false);
        boolean handleFailure = true;
        if (!connected) {
            if (SessionManager.getTransportOf(this.manager) != 1) {
                if (SessionManager.getTransportOf(this.manager) == 2) {
                    this.delayMs = 5000;
                    handleFailure = this.handleFailure(SessionManager.getTransportOf(this.manager));
                }
            }
            else {
                handleFailure = this.handleFailure(SessionManager.getTransportOf(this.manager));
            }
            if (!handleFailure) {
                SessionManager.setConnectionListener((ConnectionCallback)SystemInfo.getCallback());
                SystemInfo.getCallback().onConnectionChanged(connected);
            }
        }
        else {
            SessionManager.setIdCounter(1);
            SessionManager.setConnectionListener((ConnectionCallback)SystemInfo.getCallback());
            SystemInfo.getCallback().onConnectionChanged(connected);
        }
    }
    
    /**
     * Handled like a failed connection: the same transport-based retry, and SystemInfo's callback
     * sees onSyncFinished only when handleFailure returns false.
     */
    public void onSyncFinished() {
        SessionManager.setConnecting(false);
        boolean handleFailure = true;
        if (SessionManager.getTransportOf(this.manager) != 1) {
            if (SessionManager.getTransportOf(this.manager) == 2) {
                this.delayMs = 5000;
                handleFailure = this.handleFailure(SessionManager.getTransportOf(this.manager));
            }
        }
        else {
            handleFailure = this.handleFailure(SessionManager.getTransportOf(this.manager));
        }
        if (!handleFailure) {
            SessionManager.setConnectionListener((ConnectionCallback)SystemInfo.getCallback());
            SystemInfo.getCallback().onSyncFinished();
        }
    }
    
    private void connect(final int transportOf) {
        // Marks the attempt as running first, so run() sees isConnecting.
        SessionManager.setConnecting(true);
        try {
            SessionManager.setTransportOf(this.manager, transportOf);
            // This object is registered as listener before connectSession, so the result callbacks
            // come back here and can trigger the retry.
            SessionManager.setConnectionListener(this);
            SessionManager.connectSession(this.manager);
        }
        catch (OutOfMemoryError outOfMemoryError) {
            // Running out of memory shuts AppController2 down instead of retrying.
            AppController2.shutdown();
            return;
        }
    }
    
    /**
     * Joins label and key with one space when both are non-empty, otherwise returns whichever is
     * set. For example, label "Ann" and key "123" give "Ann 123", and an empty key gives "Ann".
     * With both empty or null the label is returned as it is.
     */
    public String getFullName() {
        String s = null;
        if (this.key == null || this.key.length() == 0) {
            s = this.label;
        }
        else if (this.label == null || this.label.length() == 0) {
            s = this.key;
        }
        else {
            s = this.label + " " + this.key;
        }
        return s;
    }
    
    /**
     * Same joining rule as getFullName; isSameAs and getSortKey compare this value.
     */
    public String getDisplayName() {
        String s = null;
        if (this.key == null || this.key.length() == 0) {
            s = this.label;
        }
        else if (this.label == null || this.label.length() == 0) {
            s = this.key;
        }
        else {
            s = this.label + " " + this.key;
        }
        return s;
    }
    
    /**
     * The key set through startTag names the field this value fills. parseByte accepts only -128 to
     * 127 and throws NumberFormatException otherwise.
     */
    public void text(final String s) {
        // endTag does nothing, so key keeps the last start tag and text after a closing tag is
        // routed by that tag too.
        if (this.key.equals("major")) {
            this.majorVersion = Byte.parseByte(s);
        }
        if (this.key.equals("minor")) {
            this.minorVersion = Byte.parseByte(s);
        }
        if (this.key.equals("build")) {
            this.buildNumber = Byte.parseByte(s);
        }
        if (this.key.equals("descriptive_url")) {
            SystemInfo.descriptiveUrl = s;
        }
        // Rebuilt on every text call once all three parts are set; for example, 2, 1 and 7 give
        // "2.1.7".
        if (this.majorVersion != -1 && this.minorVersion != -1 && this.buildNumber != -1) {
            SystemInfo.fullVersion = "" + this.majorVersion + '.' + this.minorVersion + '.' + this.buildNumber;
        }
    }
    
    public boolean isSameAs(final Bookmark bookmark) {
        // Case-insensitive, so "Ann 123" matches "ann 123"; hosts and ports are not compared.
        return this.getDisplayName().toLowerCase().equals(bookmark.getDisplayName().toLowerCase());
    }
    
    private Bookmark(final SessionManager manager) {
        this.manager = manager;
    }
    
    public Bookmark(final PhoneWorker worker, final String label, final String key) {
        this.label = label;
        this.key = key;
    }
    
    public void startTag(final String key, final Hashtable hashtable) {
        // Attributes are ignored. This overwrites the same field getKey and getPhone return.
        this.key = key;
    }
    
    Bookmark(final SessionManager sessionManager, final SystemInfo systemInfo) {
        this(sessionManager);
    }
    
    public void clearDelay() {
        this.delayMs = 0;
    }
    
    public void start() {
        // Each call starts a new thread running run().
        new Thread(this).start();
    }
    
    public String getKey() {
        return this.key;
    }
    
    public String getKeyText() {
        return this.key;
    }
    
    public String getLabel() {
        return this.label;
    }
    
    public String getLabelText() {
        return this.label;
    }
    
    public String[] getHosts() {
        return this.hosts;
    }
    
    public String[] getHostNames() {
        return this.hosts;
    }
    
    public int[] getPortNumbers() {
        return this.ports;
    }
    
    public int[] getPorts() {
        return this.ports;
    }
    
    /** Record id in the phone-book store, 0 while unsaved. */
    public int recordId;
    
    // phone-book contact view: label = name, key = phone, hosts = numbers, ports = number types
    public String getName() {
        return this.label;
    }
    
    public String getSortKey() {
        return this.getDisplayName();
    }
    
    public String getPhone() {
        return this.key;
    }
    
    public String[] getNumbers() {
        return this.hosts;
    }
    
    public int[] getNumberTypes() {
        return this.ports;
    }
    
    public void addNumber(final String number, final int type) {
        // Goes through addHostPort, so the number and its type share an index in getNumbers and
        // getNumberTypes.
        this.addHostPort(number, type);
    }
    
    public boolean matches(final Bookmark bookmark) {
        return this.isSameAs(bookmark);
    }
}
