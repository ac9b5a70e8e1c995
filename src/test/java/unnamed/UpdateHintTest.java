package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quabedor.Quabedor;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The status canvas's "Check for updates" below a failed sign-in: the manifest at the JAD's
 * Quabedor-Update-URL offers the stand-in's newer release, and Exit leaves for it.
 */
public class UpdateHintTest {
    @Test
    public void aFailedSignInOffersTheNewerReleaseAndExitsForIt() throws Exception {
        Peer me = Peer.create("hint");
        me.connection.disconnect();
        // A wrong password makes the sign-in fail, which leads to state 9.
        LoginTest.signIn(me.user, "not-" + me.password, "onlineOption", false);
        assertEquals(9, Phone.waitForState(9, 10000)); // "Connection failed!", Back
        Phone.action(Canvas.UP); // highlights "Check for updates"
        Phone.action(Canvas.FIRE); // state 21, "Checking for updates...", then 9 again
        Field right = StatusCanvas.class.getDeclaredField("rightLabel");
        right.setAccessible(true);
        // The update check runs in the background; polls for up to 10 s for the right label to
        // read Exit.
        for (long end = System.currentTimeMillis() + 10000; !"Exit".equals(right.get(Phone.current()))
                && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        assertEquals(9, StatusCanvas.getCurrentState());
        assertEquals("Exit", right.get(Phone.current()));
        assertTrue("the newer release", SystemInfo.updateAvailable);

        Phone.key(BaseScreen.softKeyRight); // Exit
        // Exit ends the MIDlet asynchronously; the context turns null once it has ended, so this
        // polls for up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; MIDletBridge.getMIDletContext(Quabedor.getInstance()) != null
                && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        assertTrue(MIDletBridge.getMIDletContext(Quabedor.getInstance()) == null);
    }
}
