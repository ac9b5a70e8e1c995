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
        File jad = File.createTempFile("quabedor", ".jad");
        String text = new String(Files.readAllBytes(new File(System.getProperty("quabedor.jad")).toPath()), "UTF-8");
        Files.write(jad.toPath(), text.replace("example/lang/", "example:8089/lang/").getBytes("UTF-8"));
        System.setProperty("quabedor.jad", jad.getPath());
        Phone.start();
        assertEquals(18, Phone.waitForState(18, 10000)); // "Connection failed!", Retry / Exit

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("services.chat.example"), 8089), 4);
        server.createContext("/", new stubs.Services(new File("stubs")));
        server.start();
        Phone.key(BaseScreen.softKeyLeft); // Retry
        assertTrue(Phone.waitForScreen(ChoiceScreen.class, 10000) instanceof ChoiceScreen);
        server.stop(0);
    }
}
