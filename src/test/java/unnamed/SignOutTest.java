package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignOutTest {
    /** Me -> Status -> Sign out -> Yes: the session ends and the login screen shows. */
    @Test
    public void signOutEndsTheSessionAndShowsTheLoginScreen() throws Exception {
        Peer peer = Peer.create("signout");
        Phone.login(peer.user, peer.password);
        // Waits for the roster so the sign-out starts from a finished login, not from one still in
        // progress.
        Phone.waitForScreen(RosterScreen.class, 10000);
        SettingsTest.signOut();
        assertFalse(SessionManager.isLoggedIn());
        assertTrue(Phone.shown() instanceof AccountScreen);
    }
}
