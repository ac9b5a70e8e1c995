package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LanguageTest {
    /** The chosen pack is kept on the phone: the next start goes to the login without asking. */
    @Test
    public void theNextStartUsesTheStoredPack() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        // Both runs share home. The second sees the records the first kept, so it skips the
        // language choice.
        assertEquals("SHOWN AccountScreen", PhoneProcess.run(home, "language"));
        assertEquals("SHOWN AccountScreen", PhoneProcess.run(home, "start"));
    }

    /**
     * A pack the parser can't read, as the download hands it to the status canvas, is not
     * installed; the canvas downloads the language again and the good pack then leads on.
     */
    @Test
    public void aDamagedPackIsNotInstalledAndTheDownloadIsRetried() throws Exception {
        Phone.start();
        Phone.waitForScreen(ChoiceScreen.class, 10000);
        MediaHelper.setCurrentIndex(0); // English, as the language screen's Ok sets it
        // The damaged bytes are handed over directly, as if the download had delivered them.
        StatusCanvas.getInstance(AppController2.getInstance()).onBytes("no pack".getBytes("UTF-8"));
        assertEquals(1, StatusCanvas.retryCount); // not installed: downloaded again (which may have ended already)
        assertTrue(Phone.waitForScreen(AccountScreen.class, 10000) instanceof AccountScreen);
        // String 152 reads "Username" only if the good English pack is the one installed.
        assertEquals("Username", AppController.getString((short) 152));
    }
}
