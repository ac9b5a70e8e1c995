package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LanguageChangeTest {
    /**
     * Settings -> Language (the last row) lists the languages with the current one chosen; another
     * one, OK: its pack downloads and the list shows in it. The language stand-in serves the test's
     * own data: English and Xx, the English pack with "Xx " before each text.
     */
    @Test
    public void theSettingsLanguageRowListsTheLanguagesAndInstallsAnother() throws Exception {
        // The server serves dir/lang/, so the files go into a "lang" directory and the parent is
        // served.
        File lang = new File(Files.createTempDirectory("langs").toFile(), "lang");
        lang.mkdir();
        String en = new String(Files.readAllBytes(new File("stubs/lang/en.txt").toPath()), "UTF-8");
        Files.write(new File(lang, "en.txt").toPath(), en.getBytes("UTF-8"));
        // "Xx " goes in after every tab, so each text is prefixed: "Back" becomes "Xx Back", which
        // the last wait checks.
        Files.write(new File(lang, "xx.txt").toPath(), en.replace("\t", "\tXx ").getBytes("UTF-8"));
        // English is listed first, so it is index 0, the current choice.
        Files.write(new File(lang, "languages.txt").toPath(), "English\ten\t1\ten\nXx\txx\t1\txx\n".getBytes("UTF-8"));
        // Port 0 takes a free port. The JAD must name it before the phone starts, which happens in
        // login.
        LanguageServerTest.langPort(LanguageServerTest.serve(lang.getParentFile(), 0).getAddress().getPort());
        Peer peer = Peer.create("lang");
        Phone.login(peer.user, peer.password);
        SettingsTest.openSettings(); // once the contact list shows, as the main menu is its
        // From where the settings open, Up reaches Language, the last row.
        Phone.action(Canvas.UP);
        Phone.action(Canvas.FIRE);
        assertTrue(Phone.waitForScreen(ChoiceScreen.class, 10000) instanceof ChoiceScreen);
        assertEquals("en", MediaHelper.getLocale());
        assertEquals(0, MediaHelper.selectedIndex);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE); // Xx
        Phone.key(BaseScreen.softKeyLeft); // OK
        ContactsTest.waitFor("the list shown in Xx", 10000,
                () -> Phone.shown() instanceof ChoiceScreen && "Xx Back".equals(Phone.shown().rightHint));
    }
}
