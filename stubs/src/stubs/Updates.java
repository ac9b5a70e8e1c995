/*
 * Stand-in for the proprietary update service. It holds the newest release as the update manifest
 * the MIDlet reads (stubs/update.xml, the format at the top of the app's SystemInfo.java):
 *   <update><major>1</major><minor>7</minor><build>3</build><descriptive_url>URL</descriptive_url></update>
 * without white space between the tags.
 *   HTTP GET /update/        that manifest, as it is kept.
 *   XMPP (Settings -> Check for updates, the app's AppController2.updateCheck):
 *     <iq type='get' to='services.chat.example'><update xmlns='quabedor:update' version='1.7.2'/></iq>
 *     -> <update xmlns='quabedor:update' url='URL'>MESSAGE</update> when the manifest's release is
 *        newer than the version sent, else <update xmlns='quabedor:update'/> (up to date).
 *   XMPP, after each sign-in (the app's AppController2.clientVersion):
 *     <iq type='set' to='services.chat.example'><client xmlns='quabedor:client' version='1.7.2'
 *     tag='Beta' vendor='V' model='M'/></iq> -> an empty result; the log (services.out) gets
 *     "client JID VERSION TAG VENDOR MODEL".
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class Updates implements Component.Handler {
    public static final String NS = "quabedor:update";
    public static final String NS_CLIENT = "quabedor:client";
    private final File manifest;

    private Updates(File stubsDir) {
        manifest = new File(stubsDir, "update.xml");
    }

    public static void register(Component component, HttpServer http, File stubsDir) {
        final Updates updates = new Updates(stubsDir);
        component.register(NS, updates);
        component.register(NS_CLIENT, (c, iq, query) -> {
            System.out.println("client " + iq.getAttribute("from") + " " + query.getAttribute("version") + " "
                    + query.getAttribute("tag") + " " + query.getAttribute("vendor") + " " + query.getAttribute("model"));
            return null;
        });
        http.createContext("/update/", exchange -> {
            byte[] body = updates.read().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private String read() throws IOException {
        return new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8).trim();
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** Compares dotted versions number by number. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    public String handle(Component component, Element iq, Element query) throws Component.Fault {
        String xml;
        try {
            xml = read();
        } catch (IOException e) {
            throw new Component.Fault("internal-server-error", e.toString());
        }
        String release = tag(xml, "major") + "." + tag(xml, "minor") + "." + tag(xml, "build");
        String version = query.getAttribute("version");
        if (version.length() > 0 && compare(release, version) <= 0) {
            return "<update xmlns='" + NS + "'/>";
        }
        return "<update xmlns='" + NS + "' url='" + Component.escape(tag(xml, "descriptive_url")) + "'>"
                + Component.escape("Quabedor " + release + " is available.") + "</update>";
    }
}
