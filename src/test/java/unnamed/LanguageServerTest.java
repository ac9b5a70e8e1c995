package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;

/** The language server can't be reached at the first start: Retry asks again once it is back. */
public class LanguageServerTest {
    @Test
    public void connectionFailedThenRetryListsTheLanguages() throws Exception {
        // Nothing listens on 8089 yet, so the first language request fails.
        langPort(8089);
        Phone.start();
        assertEquals(18, Phone.waitForState(18, 10000)); // "Connection failed!", Retry / Exit

        // The same port the JAD now names, served from stubs/lang/.
        HttpServer server = serve(new File("stubs"), 8089);
        Phone.key(BaseScreen.softKeyLeft); // Retry
        assertTrue(Phone.waitForScreen(ChoiceScreen.class, 10000) instanceof ChoiceScreen);
        server.stop(0);
    }

    /** Before Phone.start: the phone's JAD with the languages on that port of the stand-in's host. */
    static void langPort(int port) throws Exception {
        File jad = File.createTempFile("quabedor", ".jad");
        String text = new String(Files.readAllBytes(new File(System.getProperty("quabedor.jad")).toPath()), "UTF-8");
        // A base containing "example/lang/" gets the port after the host, giving
        // "example:8089/lang/".
        Files.write(jad.toPath(), text.replace("example/lang/", "example:" + port + "/lang/").getBytes("UTF-8"));
        // Later calls read this copy, in which "example/lang/" no longer occurs, so the first port
        // set stays.
        System.setProperty("quabedor.jad", jad.getPath());
    }

    /** The language stand-in on that port (0: a free one), serving dir/lang/. */
    static HttpServer serve(File dir, int port) throws Exception {
        // Binds to the address services.chat.example resolves to, with a backlog of 4.
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("services.chat.example"), port), 4);
        server.createContext("/", new stubs.Services(dir));
        server.start();
        return server;
    }
}
