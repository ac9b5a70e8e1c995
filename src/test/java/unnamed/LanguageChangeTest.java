package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LanguageChangeTest {
    /** Settings -> Language (the last row) lists the languages with the current one chosen. */
    @Test
    public void theSettingsLanguageRowListsTheLanguagesWithTheCurrentOneChosen() throws Exception {
        Peer peer = Peer.create("lang");
        Phone.login(peer.user, peer.password);
        AppController2.getInstance().showScreen(27); // the main menu's Settings entry
        BaseScreen settings = Phone.waitForScreen(SettingsScreen.class, 10000);
        for (long end = System.currentTimeMillis() + 10000; settings.getSelectedItem() == null
                && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        Phone.action(Canvas.UP);
        Phone.action(Canvas.FIRE);
        assertTrue(Phone.waitForScreen(ChoiceScreen.class, 10000) instanceof ChoiceScreen);
        assertEquals("en", MediaHelper.getLocale());
        assertEquals(0, MediaHelper.selectedIndex);
    }
}
