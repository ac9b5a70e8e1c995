/*
 * Stand-in for the proprietary services the client talks to, which no package serves. HTTP side,
 * on services.chat.example port 80 (the hosts file puts the name on loopback):
 *   GET /lang/            the language list: UTF-8 lines "name TAB code TAB version TAB reference"
 *   GET /lang/REFERENCE   a language pack, REFERENCE.txt: UTF-8 lines "id TAB text" (\n, \t, \\
 *                         escaped); the reference is the language code
 * The files come from stubs/lang/. XMPP side: the component (Component) and its handlers.
 * Run: java -Djdk.net.hosts.file=stubs/hosts stubs.Services DIR
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class Services implements HttpHandler {
    private final File languages;

    public Services(File stubsDir) {
        this.languages = new File(stubsDir, "lang");
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs");
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("services.chat.example"), 80), 16);
        http.createContext("/", new Services(dir));
        Accounts.register(http, dir);
        http.createContext("/map/", new Maps());
        http.start();
        Component component = new Component();
        component.register(Rooms.NS, new Rooms());
        component.register(Profiles.NS, new Profiles(dir));
        Invitations.register(component, dir);
        Gateways.start();
        stubs.Files.register(component, http);
        Updates.register(component, http, dir);
        component.serve("o.chat.example", 5347, "stand-in");
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/lang/") || path.equals("/lang")) {
            body = read(new File(languages, "languages.txt"));
        } else if (path.startsWith("/lang/")) {
            body = read(new File(languages, new File(path).getName() + ".txt"));
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private static byte[] read(File file) throws IOException {
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }
}
