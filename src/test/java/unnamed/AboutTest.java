package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Expects version 1.7.2, revision 3796, a TCP connection and an update service that offers 1.7.3.
 */
public class AboutTest {
    /**
     * Logs in only when no session exists, so the tests share one login and can run in any order.
     */
    private static void logIn() throws Exception {
        if (!SessionManager.isLoggedIn()) {
            Peer peer = Peer.create("about");
            Phone.login(peer.user, peer.password);
        }
    }

    /** Settings -> About: the version, the revision and the connection type in use. */
    @Test
    public void aboutShowsTheVersionRevisionAndConnection() throws Exception {
        logIn();
        SettingsTest.openRowFromEnd(3); // About, above "Check for updates" and "Languages"
        BaseScreen about = Phone.waitForScreen(OptionsScreen.class, 5000);
        assertTrue(about instanceof OptionsScreen);
        List<String> texts = new ArrayList<String>();
        // LabelItem's text is private, so reflection reads what each label shows.
        Field text = LabelItem.class.getDeclaredField("text");
        text.setAccessible(true);
        for (int i = 0; i < about.items.length; i++) {
            if (about.items[i] instanceof LabelItem) {
                texts.add((String) text.get(about.items[i]));
            }
        }
        assertTrue(texts.toString(), texts.contains("1.7.2"));
        assertTrue(texts.toString(), texts.contains("revision: 3796"));
        assertTrue(texts.toString(), texts.contains("TCP"));
        Phone.key(BaseScreen.softKeyRight); // Back
        assertTrue(Phone.waitForScreen(SettingsScreen.class, 5000) instanceof SettingsScreen);
    }

    /** Settings -> Check for updates: the service's newer release is offered with its link. */
    @Test
    public void checkForUpdatesOffersTheNewerReleaseWithItsLink() throws Exception {
        logIn();
        SettingsTest.openRowFromEnd(2); // Check for updates
        // The offer appears some time after the row opens, so poll until a message mentioning
        // "available" is shown or ten seconds pass.
        for (long end = System.currentTimeMillis() + 10000; !(Phone.shown() instanceof RosterActionScreen
                && ((RosterActionScreen) Phone.shown()).message != null
                && ((RosterActionScreen) Phone.shown()).message.indexOf("available") != -1)
                && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        // Past the deadline with another screen shown, this cast throws ClassCastException rather
        // than failing an assertion.
        RosterActionScreen offer = (RosterActionScreen) Phone.shown();
        assertEquals("Quabedor 1.7.3 is available.", offer.message);
        assertEquals("http://services.chat.example/update/release.html", AppController2.getInstance().pendingUrl);
    }
}
