package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: the status canvas asks for the languages, the user picks one, the login follows. */
public class StartTest {
    @Test
    public void firstStartListsTheLanguagesAndTheChosenPackLabelsTheLogin() throws Exception {
        Phone.start();
        // Checked right after start, before the choice screen is waited for.
        assertEquals(16, StatusCanvas.getCurrentState());
        ChoiceScreen choice = (ChoiceScreen) Phone.waitForScreen(ChoiceScreen.class, 10000);
        assertEquals("English", ((String[]) MediaHelper.languageList.elementAt(0))[0]);

        Phone.key(BaseScreen.softKeyLeft);
        BaseScreen login = Phone.waitForScreen(AccountScreen.class, 10000);
        assertTrue(login instanceof AccountScreen);
        // The chosen pack is what gives string 152 its English text; the next line confirms that
        // the pack counts as installed.
        assertEquals("Username", AppController.getString((short) 152));
        assertTrue(SystemInfo.isLanguageInstalled());
    }
}
