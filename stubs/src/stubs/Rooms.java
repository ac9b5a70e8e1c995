/*
 * Stand-in for the proprietary public room directory (no package serves it), over the REAL rooms of
 * Prosody's MUC service conference.chat.example: it finds them with disco#items/disco#info, creates
 * a room for the user who asks (the directory joins it as directory@services.chat.example, configures
 * it and makes the user an owner) and destroys it again for an owner. It keeps no list of its own.
 *
 * Wire format (namespace quabedor:rooms, iqs from the client to services.chat.example; the app's
 * builders are in AppController2 "proprietary: room directory", its readers in DeviceContext):
 *   get <search term max offset order='name|size'/>   the public rooms whose name contains term
 *       (any case; "" = all), sorted by name or by occupants (most first), max of them from offset
 *       -> result <rooms total='N'><room name online max locked='true|false'/>...</rooms>
 *       (name = the room's local part, online = occupants now, max = occupant limit, 0 = none as
 *       Prosody sets none, locked = a password protects it)
 *   set <join name/>   -> result <joined status='2'/> when the room exists (the client then joins it
 *       with MUC presence, giving the password if it has one); otherwise the directory creates it,
 *       still locked (XEP-0045 10.1), with the asker as owner -> <joined status='1'/>
 *   set <join name password='P'/>   finishes the room (password P, none when empty; public,
 *       persistent), creating it first if need be, and leaves it to its owner -> <joined status='2'/>
 *   set <delete name/>   destroys the room if the asker is an owner -> empty result; not an owner:
 *       error forbidden; no such room: error item-not-found
 */
package stubs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Element;

public class Rooms implements Component.Handler {
    public static final String NS = "quabedor:rooms";
    static final String MUC = "conference.chat.example";
    /** The directory's own address when it takes part in a room (it is owner of the rooms it made). */
    static final String SELF = "directory@" + Component.DOMAIN + "/rooms";
    static final String DISCO_INFO = "<query xmlns='http://jabber.org/protocol/disco#info'/>";

    /** Rooms created by a plain join and not yet finished by a join with password (still locked). */
    private final Set<String> unfinished = new HashSet<String>();

    public String handle(Component c, Element iq, Element query) throws Component.Fault {
        String name = query.getAttribute("name").toLowerCase(Locale.ROOT);
        String room = name + "@" + MUC;
        String asker = iq.getAttribute("from").replaceAll("/.*", "");
        switch (query.getLocalName()) {
        case "search":
            return search(c, query);
        case "join":
            if (name.isEmpty() || name.contains("@") || name.contains("/")) {
                throw new Component.Fault("jid-malformed", null);
            }
            boolean exists = !unfinished.contains(name) && info(c, room) != null;
            if (!query.hasAttribute("password")) {
                if (exists) {
                    return "<joined xmlns='" + NS + "' status='2'/>";
                }
                create(c, room, asker);
                unfinished.add(name);
                return "<joined xmlns='" + NS + "' status='1'/>";
            }
            if (!exists) {
                if (!unfinished.remove(name)) {
                    create(c, room, asker);
                }
                finish(c, room, query.getAttribute("password"));
            }
            return "<joined xmlns='" + NS + "' status='2'/>";
        case "delete":
            if (!unfinished.remove(name)) {
                if (info(c, room) == null) {
                    throw new Component.Fault("item-not-found", null);
                }
                Element owners = c.query(SELF, room, "get",
                        "<query xmlns='http://jabber.org/protocol/muc#admin'><item affiliation='owner'/></query>");
                boolean owner = false;
                for (Element i = Component.firstChild(Component.firstChild(owners)); i != null; i = Component.next(i)) {
                    owner |= asker.equals(i.getAttribute("jid"));
                }
                if (!owner) {
                    throw new Component.Fault("forbidden", null);
                }
            }
            c.query(SELF, room, "set", "<query xmlns='http://jabber.org/protocol/muc#owner'><destroy/></query>");
            return "";
        default:
            throw new Component.Fault("bad-request", null);
        }
    }

    private String search(Component c, Element query) throws Component.Fault {
        String term = query.getAttribute("term").toLowerCase(Locale.ROOT);
        int max = number(query.getAttribute("max"), 10);
        int offset = number(query.getAttribute("offset"), 0);
        List<String[]> found = new ArrayList<String[]>(); // name, online, locked
        Element items = Component.firstChild(c.query(Component.DOMAIN, MUC, "get",
                "<query xmlns='http://jabber.org/protocol/disco#items'/>"));
        for (Element i = Component.firstChild(items); i != null; i = Component.next(i)) {
            String jid = i.getAttribute("jid");
            String name = jid.substring(0, Math.max(0, jid.indexOf('@')));
            if (name.contains(term)) {
                Element info = info(c, jid);
                if (info != null) {
                    found.add(new String[] {name, field(info, "muc#roominfo_occupants"),
                            String.valueOf(feature(info, "muc_passwordprotected"))});
                }
            }
        }
        boolean bySize = "size".equals(query.getAttribute("order"));
        found.sort((a, b) -> bySize && !a[1].equals(b[1]) ? number(b[1], 0) - number(a[1], 0) : a[0].compareTo(b[0]));
        StringBuilder out = new StringBuilder("<rooms xmlns='" + NS + "' total='" + found.size() + "'>");
        for (int i = offset; i < found.size() && i < offset + max; i++) {
            String[] r = found.get(i);
            out.append("<room name='").append(Component.escape(r[0])).append("' online='").append(r[1])
                    .append("' max='0' locked='").append(r[2]).append("'/>");
        }
        return out.append("</rooms>").toString();
    }

    /** The room's disco#info query, or null when there is no such room (or it is still locked, or gone). */
    private static Element info(Component c, String room) throws Component.Fault {
        try {
            return Component.firstChild(c.query(Component.DOMAIN, room, "get", DISCO_INFO));
        } catch (Component.Fault f) {
            if (f.condition.equals("remote-server-timeout")) {
                throw f;
            }
            return null; // item-not-found, or gone (destroyed)
        }
    }

    /** Creates the room by joining it (Prosody keeps a new room locked) and makes the asker an owner. */
    private static void create(Component c, String room, String asker) throws Component.Fault {
        try {
            c.send("<presence from='" + SELF + "' to='" + room + "/directory'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        } catch (java.io.IOException e) {
            throw new Component.Fault("remote-server-timeout", null);
        }
        c.query(SELF, room, "set", "<query xmlns='http://jabber.org/protocol/muc#admin'><item affiliation='owner' jid='"
                + Component.escape(asker) + "'/></query>");
    }

    /** Configures a room the directory created (public, persistent, the password if any) and leaves it. */
    private static void finish(Component c, String room, String password) throws Component.Fault {
        c.query(SELF, room, "set", "<query xmlns='http://jabber.org/protocol/muc#owner'><x xmlns='jabber:x:data' type='submit'>"
                + "<field var='FORM_TYPE'><value>http://jabber.org/protocol/muc#roomconfig</value></field>"
                + "<field var='muc#roomconfig_publicroom'><value>1</value></field>"
                + "<field var='muc#roomconfig_persistentroom'><value>1</value></field>"
                + "<field var='muc#roomconfig_passwordprotectedroom'><value>" + (password.isEmpty() ? 0 : 1) + "</value></field>"
                + "<field var='muc#roomconfig_roomsecret'><value>" + Component.escape(password) + "</value></field>"
                + "</x></query>");
        try {
            c.send("<presence from='" + SELF + "' to='" + room + "/directory' type='unavailable'/>");
        } catch (java.io.IOException e) {
            throw new Component.Fault("remote-server-timeout", null);
        }
    }

    private static String field(Element info, String var) {
        for (Element e = Component.firstChild(info); e != null; e = Component.next(e)) {
            for (Element f = Component.firstChild(e); e.getLocalName().equals("x") && f != null; f = Component.next(f)) {
                if (var.equals(f.getAttribute("var")) && Component.firstChild(f) != null) {
                    return Component.firstChild(f).getTextContent().trim();
                }
            }
        }
        return "0";
    }

    private static boolean feature(Element info, String var) {
        for (Element e = Component.firstChild(info); e != null; e = Component.next(e)) {
            if (e.getLocalName().equals("feature") && var.equals(e.getAttribute("var"))) {
                return true;
            }
        }
        return false;
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }
}
