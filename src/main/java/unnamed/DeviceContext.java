package unnamed;

import java.util.Vector;

/**
 * Base of the main controller (AppController2 extends it), so screens that only need the device
 * side hold it under this type: getInstance, the screen sizes and the platform name. Also the
 * message record ContactRequestScreen shows (jid, nickname, first and last name, event id), the
 * readers of the proprietary profile/settings and room-directory replies, and the out-of-memory
 * entry points.
 *
 * Replies read here (iqs from the services component or a gateway; the child names the reply;
 * namespaces as in AppController2's builders):
 * <pre>
 *  stored number   &lt;profile xmlns='quabedor:profile' name='NUMBER'&gt;&lt;group cc='VISIBILITY'&gt;LABEL&lt;/group&gt;&lt;/profile&gt;
 *                  reply to a profile get, or to a set that changed or removed the number (name '')
 *  number created  &lt;created xmlns='quabedor:profile'/&gt;  reply to the set that created it
 *  number checked  &lt;check xmlns='quabedor:profile' value='NUMBER'/&gt;  the number as accepted
 *  communities     &lt;query xmlns='quabedor:profile'&gt;&lt;group id='ID'&gt;LABEL&lt;/group&gt;...&lt;/query&gt;
 *  nickname        &lt;nickname xmlns='quabedor:profile'&gt;NICK&lt;/nickname&gt;  reply to a get
 *  nickname stored &lt;nicknameset xmlns='quabedor:profile'/&gt;  reply to a set
 *  update check    &lt;update xmlns='urn:quabedor:update' url='URL'&gt;MESSAGE&lt;/update&gt;  no url: up to date
 *  gateway         XEP-0077 replies from a gateway (e.g. live.chat.example): the registration form
 *                  &lt;query xmlns='jabber:iq:register'&gt;[&lt;registered/&gt;]&lt;username&gt;U&lt;/username&gt;&lt;/query&gt;,
 *                  or an empty result / an error for add and remove
 *  room search     &lt;rooms xmlns='urn:quabedor:rooms' total='N'&gt;
 *                    &lt;room name='R' online='N' max='N' locked='true|false'/&gt;...&lt;/rooms&gt;
 *  room join       &lt;joined xmlns='urn:quabedor:rooms' status='1|2'/&gt;  1 needs a password, 2 joined
 *  errors          &lt;error code='406' type='...'&gt;&lt;text&gt;MESSAGE&lt;/text&gt;&lt;/error&gt;
 * </pre>
 */
public class DeviceContext {

    /** Text carried between the settings steps (see SettingsScreen). */
    public static String pendingText;

    private static CommandListener commandListener;

    // ---- the record ContactRequestScreen shows: a message event (accountId = its event id) ----
    public int accountId;
    public String jid;
    public String nickname;
    public String firstName;
    public String lastName;

    /** The main controller. */
    public static DeviceContext getInstance() {
        return AppController2.getInstance();
    }

    /** Screen height as the screens lay out against it. */
    public int getLayoutHeight() {
        return BaseScreen.screenHeight;
    }

    /** Screen width as the screens lay out against it. */
    public int getLayoutWidth() {
        return BaseScreen.screenWidth;
    }

    /** The handset's platform name, e.g. "Nokia6230i/2.0". */
    public String getPlatformName() {
        // System.getProperty gives null when the property is not defined, so callers must check
        // for null before matching a prefix.
        return System.getProperty("microedition.platform");
    }

    /** The listener that receives the entry chosen from the smiley list (ListScreen). */
    public static CommandListener getCommandListener() {
        return commandListener;
    }

    /**
     * Replaces any earlier listener; passing null clears it.
     */
    public static void setCommandListener(CommandListener listener) {
        commandListener = listener;
    }

    /**
     * This and releaseMemory both hand over to AppController2.handleOutOfMemory.
     */
    public static void onOutOfMemory() {
        AppController2.handleOutOfMemory();
    }

    public static void releaseMemory() {
        AppController2.handleOutOfMemory();
    }

    /** Forgets which gateway networks hold an account, so the list is read again. */
    public static void resetNetworks() {
        // Clears the shared vector in place, so every holder of it sees it empty.
        SystemInfo.getLinkedNetworks().removeAllElements();
    }

    // ---- reply readers ----

    static XmlElement payload(IqStanza response, String name) {
        // Every reader below goes through here, so a null response reads as having no payload
        // instead of throwing.
        if (response == null) {
            return null;
        }
        return response.getChild(name);
    }

    /**
     * 0 when there is no error child, or when its code is missing or not a number.
     */
    public static int getErrorCode(IqStanza response) {
        XmlElement error = payload(response, "error");
        return error == null ? 0 : parseNumber(error.getAttribute("code"));
    }

    /**
     * null unless the error carries a text child with non-empty text.
     */
    public static String getErrorText(IqStanza response) {
        XmlElement error = payload(response, "error");
        if (error != null) {
            XmlElement text = error.getChild("text");
            if (text != null && text.getText() != null && text.getText().length() > 0) {
                return text.getText();
            }
        }
        return null;
    }

    public static boolean isProfileResult(IqStanza response) {
        return payload(response, "profile") != null;
    }

    public static boolean isProfileSetResult(IqStanza response) {
        return payload(response, "created") != null;
    }

    /**
     * null when there is no profile element; the name may be empty.
     */
    public static String getProfileName(IqStanza response) {
        XmlElement profile = payload(response, "profile");
        return profile == null ? null : profile.getAttribute("name");
    }

    /**
     * The group child of the profile, or null when either element is missing.
     */
    public static XmlElement getProfileElement(IqStanza response) {
        XmlElement profile = payload(response, "profile");
        return profile == null ? null : profile.getChild("group");
    }

    /** The communities list, or the reply to a number check. */
    public static boolean isGroupListResult(IqStanza response) {
        // A check reply counts whatever its namespace; a query counts only with the communities
        // namespace.
        XmlElement query = payload(response, "query");
        return (query != null && AppController2.NS_COMMUNITIES.equals(query.getAttribute("xmlns")))
                || payload(response, "check") != null;
    }

    /** Fills the community labels and ids in step, in the reply's order. */
    public static void parseGroups(IqStanza response, Vector labels, Vector ids) {
        // Appends without clearing. Each group adds exactly one entry to each vector, so labels
        // and ids stay index-aligned. A group without text gives an empty label, and a missing id
        // is added as null.
        XmlElement query = payload(response, "query");
        Vector list = query == null ? null : query.getChildrenNamed("group");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                XmlElement group = (XmlElement) list.elementAt(i);
                String label = group.getText();
                labels.addElement(label == null ? "" : label);
                ids.addElement(group.getAttribute("id"));
            }
        }
    }

    /** The number as the server accepted it in reply to a number check. */
    public static String getResultValue(IqStanza response) {
        // null when there is no check child or it has no value attribute.
        XmlElement check = payload(response, "check");
        return check == null ? null : check.getAttribute("value");
    }

    public static boolean isNicknameResult(IqStanza response) {
        return payload(response, "nickname") != null;
    }

    public static boolean isNicknameSetResult(IqStanza response) {
        return payload(response, "nicknameset") != null;
    }

    public static String getNickname(IqStanza response) {
        XmlElement nick = payload(response, "nickname");
        return nick == null ? null : nick.getText();
    }

    public static boolean isUpdateResult(IqStanza response) {
        return payload(response, "update") != null;
    }

    /**
     * A missing or empty url gives null, which callers read as up to date.
     */
    public static String getUpdateUrl(IqStanza response) {
        XmlElement update = payload(response, "update");
        if (update == null || update.getAttribute("url") == null || update.getAttribute("url").length() == 0) {
            return null;
        }
        return update.getAttribute("url");
    }

    public static String getUpdateMessage(IqStanza response) {
        XmlElement update = payload(response, "update");
        return update == null ? null : update.getText();
    }

    /** A reply from a gateway (a host "net." + server domain, not the services or rooms one). */
    public static boolean isNetworkResult(IqStanza response) {
        XmlElement query = payload(response, "query");
        if (query != null && AppController2.NS_REGISTER.equals(query.getAttribute("xmlns"))) {
            return true;
        }
        String from = response == null ? null : response.getFrom();
        String domain = SystemInfo.getGatewayDomain();
        return from != null && domain != null && from.indexOf('@') == -1 && from.indexOf('/') == -1
                && from.endsWith("." + domain) && !from.equals(AppController2.SERVICES_JID)
                && !from.equals(AppController2.CONFERENCE_DOMAIN);
    }

    /**
     * True only when the query holds a registered child.
     */
    public static boolean hasNetworkAccount(IqStanza response) {
        XmlElement query = payload(response, "query");
        return query != null && query.getChild("registered") != null;
    }

    /**
     * Text of the named child of the query, e.g. username; null when the query or the child is
     * missing.
     */
    public static String getField(IqStanza response, String name) {
        XmlElement query = payload(response, "query");
        XmlElement field = query == null ? null : query.getChild(name);
        return field == null ? null : field.getText();
    }

    /** 0 a room search page, 1 the room asks for a password, 2 joined; -1 not a room reply. */
    public static int getResultType(IqStanza response) {
        // A rooms child wins over a joined child when both are present.
        if (payload(response, "rooms") != null) {
            return 0;
        }
        XmlElement joined = payload(response, "joined");
        if (joined != null && joined.getAttribute("status") != null) {
            try {
                // Any numeric status is returned as it is, not only 1 and 2; a non-numeric status
                // gives -1.
                return Integer.parseInt(joined.getAttribute("status").trim());
            } catch (NumberFormatException e) {
            }
        }
        return -1;
    }

    /**
     * 0 when total is missing or not a number.
     */
    public static int getTotal(IqStanza response) {
        XmlElement rooms = payload(response, "rooms");
        return rooms == null ? 0 : parseNumber(rooms.getAttribute("total"));
    }

    /**
     * The rooms of a search page, at most max of them, as ChatRoom entries: name, occupants
     * online (rank), maximum occupants (priority) and whether a password protects it.
     */
    public static Vector parseItems(IqStanza response, int max) {
        // A negative max makes the Vector constructor throw; 0 gives an empty result. Rooms beyond
        // max are dropped.
        Vector result = new Vector(max);
        XmlElement rooms = payload(response, "rooms");
        Vector list = rooms == null ? null : rooms.getChildrenNamed("room");
        if (list != null) {
            for (int i = 0; i < list.size() && result.size() < max; i++) {
                XmlElement room = (XmlElement) list.elementAt(i);
                ChatRoom entry = new ChatRoom(room.getAttribute("name"));
                // A missing or non-numeric count becomes 0.
                entry.setRank(parseNumber(room.getAttribute("online")));
                entry.setPriority(parseNumber(room.getAttribute("max")));
                // Only the exact text true marks a room as locked.
                entry.encrypted = "true".equals(room.getAttribute("locked"));
                result.addElement(entry);
            }
        }
        return result;
    }

    /**
     * Spaces around the number are ignored. Null or non-numeric text gives 0, so a caller cannot
     * tell 0 from missing.
     */
    private static int parseNumber(String s) {
        if (s != null) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }
}
