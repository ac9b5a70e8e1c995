package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * A small record used in several roles:
 * - a presence resource of a roster item, new AccountInfo(rosterItem, resource);
 * - account credentials and settings, new AccountInfo(user, password, domain, remember);
 * - a file item of the file store, new AccountInfo(fileName, isFolder, folderPath, size, caption);
 * - the model of a GroupBase, new AccountInfo(form);
 * - the BOSH client (XEP-0124/0206), AccountInfo.create(domain, url, listener): a long-polling
 *   HTTP binding that hands the received stanzas to the SessionManager like XmppStream does.
 */
public class AccountInfo implements XmlHandler, Runnable {

    // ----- presence resource -----
    public RosterItem owner;
    /** Resource name. */
    public String resource;
    /** Presence type code as in Presence.getType (2 available, 3 unavailable, ...). */
    public int type;
    /** Show code: 0 none, 1 available, 2 away, 3 xa, 4 dnd. */
    public int presenceShow;
    public int priority;
    /** Caps ext tokens of this resource. */
    public String resourceStatus = "";

    // ----- account credentials and settings -----
    public String jid;
    /**
     * Kept on the phone only while autoLogin is set; otherwise AppController.addAccount stores it
     * as absent, so a reloaded account has a null password.
     */
    public String password;
    public String domain;
    public boolean autoLogin;
    /** 0 online, 2 away, 4 dnd, 5 invisible. */
    public int loginType;
    public boolean active;
    public boolean enabled;
    public String nickname;
    public String groupName;

    // ----- file item -----
    public String fileName;
    public boolean isFolder;
    public String folderPath;
    public String title;
    public String mediaType;
    /** Sender's display name. */
    public String displayName;
    /** Sender's address. */
    public String address;
    public long sizeBytes;
    public String caption;
    public int durationSec;
    public int eventId;

    // ----- form model -----
    public GroupBase form;

    /** Last mode chosen for the login, profile and roster views (set by the screens). */
    public static int loginMode;
    public static int profileMode;
    public static int rosterViewMode;

    public AccountInfo(RosterItem owner, String resource) {
        this.owner = owner;
        this.resource = resource;
        // A resource starts as unavailable (3) until a presence for it arrives.
        this.type = 3;
    }

    public AccountInfo(String user, String password, String domain, boolean remember) {
        this.jid = user;
        this.password = password;
        this.domain = domain;
        this.autoLogin = remember;
    }

    /**
     * size is the byte count as decimal text; null or empty means unknown (0).
     */
    public AccountInfo(String fileName, boolean isFolder, String folderPath, String size, String caption) {
        this.fileName = fileName;
        this.title = fileName;
        this.isFolder = isFolder;
        this.folderPath = folderPath;
        // Null or empty leaves sizeBytes at 0; any other non-numeric text makes Long.parseLong
        // throw NumberFormatException out of the constructor.
        if (size != null && size.length() > 0) {
            this.sizeBytes = Long.parseLong(size);
        }
        this.caption = caption;
    }

    public AccountInfo(GroupBase form) {
        this.form = form;
    }

    public boolean matchesResource(String name) {
        // A null resource never matches, not even a null name.
        return resource != null && resource.equals(name);
    }

    /**
     * The resource's caps ext tokens are kept in resourceStatus, separated by spaces.
     */
    public boolean supportsFeature(String feature) {
        if (resourceStatus == null || feature == null) {
            return false;
        }
        // Padding both ends makes only whole tokens match. With resourceStatus "voice-v1 video",
        // feature "voice" is not found, since " voice " does not occur in " voice-v1 video ";
        // "video" is found.
        String padded = " " + resourceStatus + " ";
        return padded.indexOf(" " + feature + " ") != -1;
    }

    /** The sender's address of a file item. */
    public String getJid() {
        return address;
    }

    /** The list label of a file item: its title, else its file name. */
    public String getLabel() {
        if (title != null && title.length() > 0) {
            return title;
        }
        return fileName;
    }

    /** A file item for a file or voice-message event record. */
    public static AccountInfo fromMessage(AppController2 message) {
        // Kind 7 is a voice message: its event text is the length, not a caption, so the caption
        // stays null.
        AccountInfo item = new AccountInfo(message.fileName, false, null, null, message.type == 7 ? null : message.getEventText());
        item.sizeBytes = message.fileSize;
        item.displayName = message.nickname;
        item.address = message.jid;
        item.eventId = message.id;
        item.mediaType = message.type == 7 ? "voicemessage" : null;
        if (message.type == 7) {
            // a voice message's event text is its length in seconds (AppController2.onFileNotice)
            try {
                // Text that is not a number, or null, leaves durationSec at 0;
                // NumberFormatException is a RuntimeException.
                item.durationSec = Integer.parseInt(message.getEventText());
            } catch (RuntimeException e) {
            }
        }
        return item;
    }

    public static AccountInfo fromEvent(AppController2 event) {
        return fromMessage(event);
    }

    /** The display label for a file-list type (image, audio, video, voicemessage, all). */
    public static String getTypeLabel(String mediaType) {
        if ("voicemessage".equals(mediaType)) {
            return AppController.getString((short) 94);
        }
        if ("audio".equals(mediaType)) {
            return AppController.getString((short) 322);
        }
        if ("video".equals(mediaType)) {
            return AppController.getString((short) 324);
        }
        if ("image".equals(mediaType)) {
            return AppController.getString((short) 323);
        }
        // Every other value, null included, gets string 328, the label of the all-contacts group.
        return AppController.getString((short) 328);
    }

    public static void setLoginMode(int mode) {
        loginMode = mode;
    }

    public static void setMode(int mode) {
        profileMode = mode;
    }

    public static void setRosterViewMode(int mode) {
        rosterViewMode = mode;
    }

    // =====================================================================================
    // BOSH client (XEP-0124 / XEP-0206)
    // =====================================================================================

    private static final String BOSH_NS = "http://jabber.org/protocol/httpbind";
    private static final String XBOSH_NS = "urn:xmpp:xbosh";

    /** The open BOSH sessions, so cleanup() can end them when the MIDlet is destroyed. */
    private static Vector sessions = new Vector();

    private String url;
    private String boshDomain;
    private SessionManager listener;
    private String sid;
    /**
     * Every body built takes the next rid, always under this object's lock, so consecutive bodies
     * carry consecutive rids.
     */
    private long rid;
    private boolean open;
    private boolean restartPending;
    /**
     * Requests posted and not yet answered; read and changed only under this object's lock.
     */
    private int outstanding;
    /**
     * Replaced by the connection manager's requests attribute, never below 1.
     */
    private int maxRequests = 2;
    private Vector outQueue = new Vector();
    private Thread worker;

    // parser state for one response body
    private XmlElement current;

    /**
     * Example of the initial rid: at 1700000123456 ms the remainder is 123456, giving 123456001;
     * the largest value it can take is 999999001.
     */
    private AccountInfo(String domain, String url, SessionManager listener) {
        this.boshDomain = domain;
        this.url = url;
        this.listener = listener;
        // RFC: the initial rid is a large random number; keep it well below 2^53
        this.rid = (System.currentTimeMillis() % 1000000L) * 1000L + 1;
    }

    /**
     * A BOSH session to domain through the connection manager at url; start() opens it. The
     * session request runs in its own thread; the stream features and later stanzas go to listener.
     */
    public static AccountInfo create(String domain, String url, SessionManager listener) {
        AccountInfo bosh = new AccountInfo(domain, url, listener);
        // Open from creation, so send() before the session answer only queues. startRequest needs
        // a sid, so the stanzas go out with the first request after that answer.
        bosh.open = true;
        // Registered here so cleanup() reaches it even before start().
        sessions.addElement(bosh);
        return bosh;
    }

    public void start() {
        // Each call starts another session request on a new thread.
        worker = new Thread(this);
        worker.start();
    }

    /** Ends every open BOSH session. */
    public static void cleanup() {
        // close() removes the session from the Vector before anything else, so every pass shrinks
        // it and the loop ends.
        while (sessions.size() > 0) {
            AccountInfo bosh = (AccountInfo) sessions.elementAt(0);
            // With the listener cleared, requests still running hand on neither stanzas nor
            // errors.
            bosh.setListener(null);
            bosh.close();
        }
    }

    public void setListener(SessionManager listener) {
        this.listener = listener;
    }

    /** Queues one stanza and sends it with the next request. */
    public void send(XmlElement stanza) {
        // After close() or a failure, stanzas are dropped without notice.
        if (!open || stanza == null) {
            return;
        }
        // The queue has its own lock because send() runs on caller threads while doRequest drains
        // it.
        synchronized (outQueue) {
            outQueue.addElement(stanza);
        }
        // Not a poll: it may run beside a waiting poll, up to maxRequests at once.
        startRequest(false);
    }

    /**
     * Requests a stream restart (XEP-0206 section 5), as needed after SASL success. Both the
     * socket's sendOpenStream and this lead to new stream features.
     */
    public void refresh() {
        if (!open) {
            return;
        }
        // The restart attributes go into the next body built, and doRequest clears the flag as it
        // uses it.
        restartPending = true;
        startRequest(false);
    }

    /** Terminates the session (type='terminate') and stops polling. */
    public void close() {
        // Removed before the open check, so cleanup() makes progress even on a session that is
        // already closed.
        sessions.removeElement(this);
        if (!open) {
            return;
        }
        // Cleared first so send(), refresh() and startRequest stop at once.
        open = false;
        final String body;
        // Under the lock because bodyStart takes a rid, which the request threads also take.
        synchronized (this) {
            StringBuffer sb = bodyStart();
            sb.append(" type='terminate'");
            body = closeBody(sb);
        }
        // Without a sid the connection manager never created the session, so no terminate is
        // posted; the rid is used up all the same.
        if (sid != null) {
            // Posted on its own thread so close() never waits on HTTP; any failure is ignored.
            new Thread() {
                public void run() {
                    try {
                        post(body);
                    } catch (Exception e) {
                    }
                }
            }.start();
        }
    }

    /** Session creation, then the first poll. */
    public void run() {
        try {
            StringBuffer sb;
            synchronized (this) {
                // In XEP-0124, hold='1' lets the connection manager keep at most one request
                // waiting, and wait='60' holds it for at most 60 seconds.
                sb = new StringBuffer("<body content='text/xml; charset=utf-8' hold='1' rid='");
                // The session request takes the first rid; every later body continues from the
                // next one.
                sb.append(rid++);
                sb.append("' to='").append(boshDomain);
                sb.append("' ver='1.6' wait='60' xml:lang='en' xmlns='").append(BOSH_NS);
                sb.append("' xmlns:xmpp='").append(XBOSH_NS).append("' xmpp:version='1.0'/>");
            }
            XmlElement body = post(sb.toString());
            // A missing answer, or one without a sid, counts as refused, and the listener gets
            // onConnectionError(null).
            if (body == null || body.getAttribute("sid") == null) {
                open = false;
                sessions.removeElement(this);
                fail(null);
                return;
            }
            sid = body.getAttribute("sid");
            String requests = body.getAttribute("requests");
            if (requests != null) {
                try {
                    // A malformed value keeps the default of 2.
                    maxRequests = Math.max(1, Integer.parseInt(requests));
                } catch (NumberFormatException e) {
                }
            }
            // The session answer may already carry stanzas, such as the stream features.
            dispatch(body);
            // The first poll, which waits at the connection manager for stanzas.
            startRequest(true);
        } catch (Exception e) {
            open = false;
            sessions.removeElement(this);
            fail(e);
        }
    }

    /**
     * Starts a request thread unless the connection manager's limit of concurrent requests is
     * reached. A poll (empty body) is started only when no request is outstanding.
     */
    private void startRequest(boolean poll) {
        synchronized (this) {
            if (!open || sid == null) {
                return;
            }
            // A poll starts only with nothing outstanding; a request with content starts while
            // fewer than maxRequests are outstanding. With maxRequests 2 and one request waiting,
            // send() starts a second one but a poll does not.
            if (poll ? outstanding > 0 : outstanding >= maxRequests) {
                return;
            }
            // Counted before the thread starts, so concurrent callers see the slot as taken.
            outstanding++;
        }
        new Thread() {
            public void run() {
                doRequest();
            }
        }.start();
    }

    private void doRequest() {
        try {
            String body;
            // Taking the rid and draining the queue happen under one lock, so each queued stanza
            // goes into exactly one body and rids follow the order bodies are built.
            synchronized (this) {
                StringBuffer sb = bodyStart();
                if (restartPending) {
                    restartPending = false;
                    sb.append(" to='").append(boshDomain).append("' xml:lang='en' xmpp:restart='true' xmlns:xmpp='")
                      .append(XBOSH_NS).append("'");
                }
                sb.append('>');
                synchronized (outQueue) {
                    for (int i = 0; i < outQueue.size(); i++) {
                        sb.append(outQueue.elementAt(i).toString());
                    }
                    // Taken stanzas leave the queue now; a failed post does not resend them.
                    outQueue.removeAllElements();
                }
                sb.append("</body>");
                body = sb.toString();
            }
            XmlElement response = post(body);
            // The connection manager ended the session, and the listener is told with a null
            // error.
            if (response != null && "terminate".equals(response.getAttribute("type"))) {
                open = false;
                sessions.removeElement(this);
                fail(null);
                return;
            }
            dispatch(response);
        } catch (Exception e) {
            // Only the first failure is reported, and none after close().
            if (open) {
                open = false;
                sessions.removeElement(this);
                fail(e);
            }
            return;
        } finally {
            // Runs on every path, the returns included, so a failed request still frees its slot.
            synchronized (this) {
                outstanding--;
            }
        }
        // keep one request waiting at the connection manager, and flush what was queued meanwhile
        boolean queued;
        synchronized (outQueue) {
            queued = outQueue.size() > 0;
        }
        // Reached only after a normal answer. With stanzas queued or a restart pending, the next
        // request carries them. Otherwise it is a poll, which starts only if no other request is
        // outstanding.
        startRequest(!queued && !restartPending);
    }

    /** Opening of a body element carrying the next rid and the sid; no closing '>' yet. */
    private StringBuffer bodyStart() {
        StringBuffer sb = new StringBuffer("<body rid='");
        sb.append(rid++);
        sb.append("' sid='").append(sid).append("' xmlns='").append(BOSH_NS).append("'");
        return sb;
    }

    private static String closeBody(StringBuffer sb) {
        sb.append("/>");
        return sb.toString();
    }

    /** Reports a broken or refused session to the listener like the socket stream does. */
    private void fail(Exception e) {
        // Read once into a local, since cleanup() may clear the listener from another thread.
        SessionManager l = listener;
        if (l != null) {
            l.onConnectionError(e);
        }
    }

    /** Hands the stanzas of a response body to the listener, in order. */
    private void dispatch(XmlElement body) {
        // A null body, where no response was parsed, hands on nothing.
        Vector list = body == null ? null : body.getChildren();
        SessionManager l = listener;
        if (list == null || l == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            l.handlePacket((XmlElement) list.elementAt(i));
        }
    }

    /**
     * POSTs one body and parses the answer. Returns the response's body element, with the
     * received stanzas as its children.
     */
    private XmlElement post(String body) throws IOException {
        HttpConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpConnection) Connector.open(HandlerUI.QueryTheUrl(url));
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            byte[] data = body.getBytes("UTF-8");
            // The length is in UTF-8 bytes, not characters: "é" counts as 2.
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            out = conn.openOutputStream();
            out.write(data);
            out.flush();
            // Reported only once the body is written, and not at all when the listener is cleared.
            if (listener != null) {
                listener.onBytesWritten(data.length);
            }
            int code = conn.getResponseCode();
            // Any status but 200 is an error, which run() or doRequest turns into fail().
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("BOSH HTTP " + code);
            }
            in = XmppStream.countingInput(conn.openInputStream());
            return parseBody(in);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private XmlElement responseBody;

    /**
     * The parser state lives in fields, so parses on one session run one at a time.
     */
    private synchronized XmlElement parseBody(InputStream in) throws IOException {
        // Reset so nothing from the previous response leaks into this one.
        current = null;
        responseBody = null;
        // default charset like XmppStream; XmlElement re-decodes UTF-8 where usesUtf8() says so
        InputStreamReader reader = new InputStreamReader(in);
        // The parser calls back startTag, text and endTag on this object.
        new AppController(this).parse(reader);
        return responseBody;
    }

    // ----- XmlHandler: start tag, text, end tag, end of document -----

    public void startTag(String name, Hashtable attributes) {
        // Only the outermost body becomes the response. A body inside a stanza (current set), such
        // as a message's body, is an ordinary element.
        if (name.equals("body") && current == null) {
            responseBody = new XmlElement(name, null, attributes);
            return;
        }
        if (name.equals("iq")) {
            // The three stanza kinds get their own classes so the listener can tell them apart.
            current = new IqStanza(current, attributes);
        } else if (name.equals("presence")) {
            current = new Presence(current, attributes);
        } else if (name.equals("message")) {
            current = new MessageStanza(current, attributes);
        } else {
            current = new XmlElement(name, current, attributes);
        }
    }

    public void text(String text) {
        // Text outside a stanza, such as whitespace between stanzas, is dropped.
        if (current != null) {
            current.appendText(text);
        }
    }

    public void endTag(String name) {
        // The response's own closing body tag arrives with current null and is ignored.
        if (current == null) {
            return;
        }
        // The name is not checked: every end tag closes the innermost open element.
        XmlElement parent = current.getParent();
        if (parent != null) {
            // A child is attached at its end tag, so children keep document order.
            parent.addChild(current);
        } else if (responseBody != null) {
            // A top-level stanza joins the response; if no body element was seen, it is dropped.
            responseBody.addChild(current);
        }
        current = parent;
    }

    public void endDocument() {
    }
}
