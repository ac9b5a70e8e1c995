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
        SettingsTest.openSettings(); // once the contact list shows, as the main menu is its
        Phone.action(Canvas.UP);
        Phone.action(Canvas.FIRE);
        assertTrue(Phone.waitForScreen(ChoiceScreen.class, 10000) instanceof ChoiceScreen);
        assertEquals("en", MediaHelper.getLocale());
        assertEquals(0, MediaHelper.selectedIndex);
    }
}
