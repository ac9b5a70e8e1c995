/*
 * Stand-in for the proprietary file store and transfer service (no package serves it): keeps the
 * files that users upload, tells the recipients, lists each user's files by type, pushes a file
 * back in chunks, hands out a link to it (served on the HTTP side at /files/), forwards and
 * deletes. Files are kept in memory for as long as the stand-in runs.
 *
 * Wire format (namespace quabedor:file, iqs from the client to services.chat.example; the app's
 * builders are in AppController2 "proprietary: files", its readers in FileTransferEvent):
 *   set <send id name size voice='true|false' duration><caption>C</caption><to jid/>...</send>
 *       an offer to the recipients (duration of a voice message in ms) -> result <accepted id/>
 *   set <avatar id name size/>           an avatar offer -> result <accepted id/>
 *   set <upload kind='saf|avatar' id/>   the upload may start -> result <ready id/>
 *   set <chunk kind name key url>BASE64</chunk>   the next piece of the offer `key` (= id) -> result
 *   set <finish kind name key/>          the offer is complete -> result <complete id/>; each
 *       recipient gets the notice below (an avatar is kept as the sender's avatar, in no list)
 *   get <files type='all|image|audio|video|voicemessage'/>
 *       -> result <files><file name size type caption from fromName duration/>...</files>
 *   set <fetch name/>    a link to one of my files -> result <available url='http://.../files/ID/NAME'/>
 *   set <request name/>  download one of my files -> result, then the file is pushed as XEP-0047
 *       in-band bytestream iqs (type set, from services.chat.example): <open sid block-size='4096'/>,
 *       <data sid seq>BASE64</data> (seq 0, 1, ...), <close sid/>
 *   set <delete name/>   removes one of my files -> result <cancelled id=''/>
 *   set <forward name><to jid/>...</forward>  copies one of my files to others, who are told as on
 *       finish -> result <complete id=''/>
 *   unknown file name -> error item-not-found
 * Notice to a recipient (a normal message from services.chat.example, so Prosody keeps it offline):
 *   <message><body>TEXT</body><file xmlns='quabedor:file' name size type from fromName caption
 *   duration/></message>   (here and in the list, duration is in whole seconds)
 * File types: voice='true' gives voicemessage; otherwise by extension image (jpg jpeg png gif bmp),
 * audio (amr mp3 wav mid midi aac), video (3gp mp4 avi mpg), else other.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Files implements Component.Handler, HttpHandler {
    public static final String NS = "quabedor:file";
    static final int BLOCK = 4096;

    /** One stored file in a user's list. */
    static final class StoredFile {
        int id;
        String name, type, caption, from;
        long duration;
        byte[] data;
    }

    /** An offer being uploaded. */
    static final class Offer {
        String id, from, name, caption;
        boolean voice, avatar;
        long duration;
        List<String> to = new ArrayList<String>();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private final Map<String, Offer> offers = new HashMap<String, Offer>();
    /** Bare jid -> that user's files, newest first. */
    private final Map<String, List<StoredFile>> store = new HashMap<String, List<StoredFile>>();
    private final Map<Integer, StoredFile> byId = new HashMap<Integer, StoredFile>();
    /** Bare jid -> the picture last uploaded as that user's avatar. */
    final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
    private int nextId = 1;

    /** Registers the handler with the component and the link path with the HTTP side. */
    public static void register(Component component, HttpServer http) {
        Files files = new Files();
        component.register(NS, files);
        http.createContext("/files/", files);
    }

    public synchronized String handle(Component component, Element iq, Element q) throws Component.Fault {
        String from = iq.getAttribute("from");
        String user = bare(from);
        String op = q.getLocalName();
        if (op.equals("send") || op.equals("avatar")) {
            Offer o = new Offer();
            o.id = q.getAttribute("id");
            o.from = user;
            o.name = q.getAttribute("name");
            o.avatar = op.equals("avatar");
            o.voice = "true".equals(q.getAttribute("voice"));
            o.duration = (number(q.getAttribute("duration")) + 999) / 1000;
            for (Node n = q.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && ((Element) n).getLocalName().equals("caption")) {
                    o.caption = n.getTextContent();
                } else if (n instanceof Element && ((Element) n).getLocalName().equals("to")) {
                    o.to.add(bare(((Element) n).getAttribute("jid")));
                }
            }
            offers.put(o.id, o);
            return "<accepted xmlns='" + NS + "' id='" + Component.escape(o.id) + "'/>";
        }
        if (op.equals("upload")) {
            offer(q.getAttribute("id"), user);
            return "<ready xmlns='" + NS + "' id='" + Component.escape(q.getAttribute("id")) + "'/>";
        }
        if (op.equals("chunk")) {
            byte[] piece = Base64.getMimeDecoder().decode(q.getTextContent().trim());
            offer(q.getAttribute("key"), user).data.write(piece, 0, piece.length);
            return "";
        }
        if (op.equals("finish")) {
            Offer o = offer(q.getAttribute("key"), user);
            offers.remove(o.id);
            StoredFile f = new StoredFile();
            f.name = o.name;
            f.caption = o.caption;
            f.from = o.from;
            f.duration = o.duration;
            f.type = o.voice ? "voicemessage" : typeOf(o.name);
            f.data = o.data.toByteArray();
            if (o.avatar) {
                avatars.put(o.from, f.data);
            } else {
                deliver(component, f, o.to);
            }
            return "<complete xmlns='" + NS + "' id='" + Component.escape(o.id) + "'/>";
        }
        if (op.equals("files")) {
            String type = q.getAttribute("type");
            StringBuilder out = new StringBuilder("<files xmlns='" + NS + "'>");
            for (StoredFile f : files(user)) {
                if (type.isEmpty() || type.equals("all") || type.equals(f.type)) {
                    out.append("<file name='").append(Component.escape(f.name)).append("' size='")
                            .append(f.data.length).append("' type='").append(f.type).append("' from='")
                            .append(Component.escape(f.from)).append("' fromName='")
                            .append(Component.escape(local(f.from))).append("' duration='").append(f.duration)
                            .append("'").append(f.caption == null ? "" : " caption='"
                            + Component.escape(f.caption) + "'").append("/>");
                }
            }
            return out.append("</files>").toString();
        }
        StoredFile f = find(user, q.getAttribute("name"));
        if (op.equals("fetch")) {
            return "<available xmlns='" + NS + "' url='http://" + Component.DOMAIN + "/files/" + f.id + "/"
                    + Component.escape(f.name) + "'/>";
        }
        if (op.equals("request")) {
            push(component, from, f);
            return "";
        }
        if (op.equals("delete")) {
            files(user).remove(f);
            return "<cancelled xmlns='" + NS + "' id=''/>";
        }
        if (op.equals("forward")) {
            List<String> to = new ArrayList<String>();
            for (Node n = q.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    to.add(bare(((Element) n).getAttribute("jid")));
                }
            }
            StoredFile copy = new StoredFile();
            copy.name = f.name;
            copy.type = f.type;
            copy.caption = f.caption;
            copy.duration = f.duration;
            copy.from = user;
            copy.data = f.data;
            deliver(component, copy, to);
            return "<complete xmlns='" + NS + "' id=''/>";
        }
        throw new Component.Fault("feature-not-implemented", null);
    }

    /** Puts a copy of the file in each recipient's list and tells them. */
    private void deliver(Component component, StoredFile f, List<String> to) {
        for (String jid : to) {
            StoredFile mine = new StoredFile();
            mine.id = nextId++;
            mine.name = f.name;
            mine.type = f.type;
            mine.caption = f.caption;
            mine.from = f.from;
            mine.duration = f.duration;
            mine.data = f.data;
            List<StoredFile> list = files(jid);
            list.remove(find(list, f.name));
            list.add(0, mine);
            byId.put(mine.id, mine);
            String text = mine.type.equals("voicemessage") ? "A voice message from " + mine.from
                    : mine.from + " sent you the file " + mine.name;
            try {
                component.send("<message from='" + Component.DOMAIN + "' to='" + Component.escape(jid) + "' id='f"
                        + mine.id + "'><body>" + Component.escape(text) + "</body><file xmlns='" + NS + "' name='"
                        + Component.escape(mine.name) + "' size='" + mine.data.length + "' type='" + mine.type
                        + "' from='" + Component.escape(mine.from) + "' fromName='"
                        + Component.escape(local(mine.from)) + "' duration='" + mine.duration + "'"
                        + (mine.caption == null ? "" : " caption='" + Component.escape(mine.caption) + "'")
                        + "/></message>");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Pushes the file to the full jid as an in-band bytestream, after the iq result. */
    private void push(final Component component, final String to, final StoredFile f) {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(100);
                    String sid = "f" + f.id + "-" + System.nanoTime();
                    String head = "<iq type='set' from='" + Component.DOMAIN + "' to='" + Component.escape(to) + "' id='"
                            + sid + "-";
                    String ns = "xmlns='http://jabber.org/protocol/ibb' sid='" + sid + "'";
                    // Unlike a XEP-0047 sender, which waits for the result to each iq, this one
                    // sends open, every data iq and close back to back. The results the client
                    // returns are not awaited, and they go unanswered because Component answers
                    // only get and set.
                    component.send(head + "open'><open " + ns + " block-size='" + BLOCK + "'/></iq>");
                    int seq = 0;
                    // seq counts on past 65535 instead of wrapping to 0 as XEP-0047 requires. A
                    // file therefore keeps to that rule only up to 65536 blocks of 4096 bytes (256
                    // MiB).
                    for (int off = 0; off < f.data.length; off += BLOCK, seq++) {
                        byte[] part = java.util.Arrays.copyOfRange(f.data, off, Math.min(f.data.length, off + BLOCK));
                        component.send(head + seq + "'><data " + ns + " seq='" + seq + "'>"
                                + Base64.getEncoder().encodeToString(part) + "</data></iq>");
                    }
                    component.send(head + "close'><close " + ns + "/></iq>");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /** The link: GET /files/ID/NAME gives the stored bytes. */
    public void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        StoredFile f = null;
        try {
            synchronized (this) {
                f = byId.get(Integer.valueOf(parts[2]));
            }
        } catch (RuntimeException e) {
        }
        if (f == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, f.data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(f.data);
            out.close();
        }
        exchange.close();
    }

    private Offer offer(String id, String user) throws Component.Fault {
        Offer o = offers.get(id);
        if (o == null || !o.from.equals(user)) {
            throw new Component.Fault("item-not-found", "no such transfer");
        }
        return o;
    }

    private List<StoredFile> files(String user) {
        List<StoredFile> list = store.get(user);
        if (list == null) {
            list = new ArrayList<StoredFile>();
            store.put(user, list);
        }
        return list;
    }

    private StoredFile find(String user, String name) throws Component.Fault {
        StoredFile f = find(files(user), name);
        if (f == null) {
            throw new Component.Fault("item-not-found", "no such file");
        }
        return f;
    }

    private static StoredFile find(List<StoredFile> list, String name) {
        for (StoredFile f : list) {
            if (f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    static String typeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (" jpg jpeg png gif bmp ".contains(" " + ext + " ")) {
            return "image";
        }
        if (" amr mp3 wav mid midi aac ".contains(" " + ext + " ")) {
            return "audio";
        }
        if (" 3gp mp4 avi mpg ".contains(" " + ext + " ")) {
            return "video";
        }
        return "other";
    }

    static String bare(String jid) {
        int slash = jid == null ? -1 : jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    static String local(String jid) {
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
