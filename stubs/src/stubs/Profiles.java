/*
 * Stand-in for the proprietary profile service (no package serves it): each user's mobile number
 * with its visibility, the nickname, the preferences, and the list of communities. It keeps what
 * is set per user (bare JID of the sender) in stubs/data/profiles.properties, so it survives a
 * restart; the communities come from stubs/communities.txt (lines "ID TAB LABEL"), the labels of
 * the fixed visibilities from the English language pack (codes 610-612, labels 616-618).
 *
 * Wire format (iqs to services.chat.example, namespace quabedor:profile; built by AppController2's
 * profileRequest / nickname / preference / communities, read by DeviceContext):
 *   get <profile action='get'/>
 *       -> <profile name='NUMBER'><group cc='VISIBILITY'>LABEL</group></profile>  (name '' = none)
 *   set <profile action='check' name='NUMBER' visibility='V'/>   the number check
 *       -> <check value='NUMBER'/>  the number as accepted ('' = not a valid number);
 *          error code 406 when another user holds the number
 *   set <profile action='set' name='NUMBER' visibility='V'/>     store (name '' removes it)
 *       -> <created/> when the user had no number, else the <profile/> reply above
 *   get <nickname/>  -> <nickname>NICK</nickname>;  set <nickname>NICK</nickname> -> <nicknameset/>
 *   set <preference name='N' value='V'/> -> empty result
 *   get <groups filter='ALL'/> -> <query><group id='ID'>LABEL</group>...</query>
 *       (another filter lists the communities whose id starts with it)
 * VISIBILITY is private, all, following or a community id. When a user's visibility becomes a
 * community, its other members get a notice: <message type='normal'> with the user's nickname and JID.
 * Each stored number (as "+digits") names its account in Phones, for the new password by SMS.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

public class Profiles implements Component.Handler {
    public static final String NS = "quabedor:profile";

    private final File store;
    private final File communities;
    private final File pack;
    private final Properties data = new Properties();

    public Profiles(File stubsDir) throws IOException {
        store = new File(stubsDir, "data/profiles.properties");
        communities = new File(stubsDir, "communities.txt");
        pack = new File(stubsDir, "lang/en.txt");
        if (store.isFile()) {
            FileInputStream in = new FileInputStream(store);
            data.load(in);
            in.close();
        }
        for (String key : data.stringPropertyNames()) {
            if (key.endsWith("|number")) {
                link(key.substring(0, key.indexOf('|')), "", data.getProperty(key));
            }
        }
    }

    /** Phones follows the user's number: the old one no longer names the account, the new one does. */
    private static void link(String user, String old, String number) {
        String name = user.substring(0, user.indexOf('@'));
        Phones.remove(old.startsWith("+") ? old : "+" + old, name);
        if (number.length() > 0) {
            Phones.put(number.startsWith("+") ? number : "+" + number, name);
        }
    }

    public synchronized String handle(Component component, Element iq, Element query) throws Component.Fault {
        String user = iq.getAttribute("from");
        user = user.indexOf('/') == -1 ? user : user.substring(0, user.indexOf('/'));
        String name = query.getLocalName();
        boolean set = iq.getAttribute("type").equals("set");
        if (name.equals("profile")) {
            String action = query.getAttribute("action");
            if (action.equals("get")) {
                return profile(user);
            }
            String number = normalize(query.getAttribute("name"));
            String holder = number.length() == 0 ? null : holderOf(number);
            if (holder != null && !holder.equals(user)) {
                throw new Component.Fault("not-acceptable", null, 406);
            }
            if (action.equals("check")) {
                return "<check xmlns='" + NS + "' value='" + Component.escape(number) + "'/>";
            }
            boolean created = get(user, "number").length() == 0 && number.length() > 0;
            String before = get(user, "visibility");
            link(user, get(user, "number"), number);
            put(user, "number", number);
            put(user, "visibility", number.length() == 0 ? "" : query.getAttribute("visibility"));
            if (!get(user, "visibility").equals(before)) {
                notifyCommunity(component, user);
            }
            return created ? "<created xmlns='" + NS + "'/>" : profile(user);
        }
        if (name.equals("nickname")) {
            if (!set) {
                return "<nickname xmlns='" + NS + "'>" + Component.escape(get(user, "nickname")) + "</nickname>";
            }
            put(user, "nickname", query.getTextContent().trim());
            return "<nicknameset xmlns='" + NS + "'/>";
        }
        if (name.equals("preference") && set) {
            put(user, "pref." + query.getAttribute("name"), query.getAttribute("value"));
            return "";
        }
        if (name.equals("groups")) {
            String filter = query.getAttribute("filter");
            StringBuilder reply = new StringBuilder("<query xmlns='" + NS + "'>");
            for (Map.Entry<String, String> c : communities().entrySet()) {
                if (filter.equals("ALL") || c.getKey().startsWith(filter)) {
                    reply.append("<group id='").append(Component.escape(c.getKey())).append("'>")
                            .append(Component.escape(c.getValue())).append("</group>");
                }
            }
            return reply.append("</query>").toString();
        }
        throw new Component.Fault("feature-not-implemented", null);
    }

    /** The community notice: the other members of the user's new community are told, by a message of type normal. */
    private void notifyCommunity(Component component, String user) {
        String community = get(user, "visibility");
        String nick = get(user, "nickname").length() > 0 ? get(user, "nickname") : user;
        for (String key : data.stringPropertyNames()) {
            String member = key.substring(0, key.indexOf('|'));
            if (communities().containsKey(community) && key.endsWith("|visibility")
                    && data.getProperty(key).equals(community) && !member.equals(user)) {
                try {
                    component.send("<message type='normal' from='" + Component.DOMAIN + "' to='" + Component.escape(member)
                            + "'><body>" + Component.escape(nick + " (" + user + ") joined " + labelOf(community) + ".")
                            + "</body></message>");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private String profile(String user) {
        String visibility = get(user, "visibility");
        StringBuilder reply = new StringBuilder("<profile xmlns='" + NS + "' name='")
                .append(Component.escape(get(user, "number"))).append("'>");
        if (visibility.length() > 0) {
            reply.append("<group cc='").append(Component.escape(visibility)).append("'>")
                    .append(Component.escape(labelOf(visibility))).append("</group>");
        }
        return reply.append("</profile>").toString();
    }

    /** The number with spaces, dashes and brackets taken out; '' unless it is 5 to 15 digits. */
    private static String normalize(String number) {
        String n = number.replaceAll("[\\s\\-()./]", "");
        return n.matches("\\+?[0-9]{5,15}") ? n : "";
    }

    private String holderOf(String number) {
        for (String key : data.stringPropertyNames()) {
            if (key.endsWith("|number") && data.getProperty(key).equals(number)) {
                return key.substring(0, key.length() - "|number".length());
            }
        }
        return null;
    }

    /** A community's label, or the pack's label of a fixed visibility code. */
    private String labelOf(String visibility) {
        String label = communities().get(visibility);
        if (label != null) {
            return label;
        }
        List<String> lines = lines(pack);
        for (int i = 0; i < 3; i++) {
            if (visibility.equals(text(lines, 610 + i))) {
                return text(lines, 616 + i);
            }
        }
        return visibility;
    }

    private Map<String, String> communities() {
        Map<String, String> list = new LinkedHashMap<String, String>();
        for (String line : lines(communities)) {
            int tab = line.indexOf('\t');
            if (tab > 0 && !line.startsWith("#")) {
                list.put(line.substring(0, tab).trim(), line.substring(tab + 1).trim());
            }
        }
        return list;
    }

    private static String text(List<String> lines, int id) {
        for (String line : lines) {
            if (line.startsWith(id + "\t")) {
                return line.substring(line.indexOf('\t') + 1);
            }
        }
        return null;
    }

    private static List<String> lines(File file) {
        try {
            return file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
        } catch (IOException e) {
            return new ArrayList<String>();
        }
    }

    private String get(String user, String key) {
        return data.getProperty(user + "|" + key, "");
    }

    private void put(String user, String key, String value) {
        data.setProperty(user + "|" + key, value == null ? "" : value);
        try {
            FileOutputStream out = new FileOutputStream(store);
            data.store(out, "profile stand-in: USER|KEY=VALUE");
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
