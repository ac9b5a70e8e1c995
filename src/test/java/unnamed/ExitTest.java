package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabedor.Quabedor;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    /** Main menu -> Exit -> Yes: the MIDlet is destroyed (MicroEmulator drops its context). */
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Peer peer = Peer.create("exit");
        Phone.login(peer.user, peer.password);
        Phone.waitForScreen(RosterScreen.class, 10000);
        // Checked first, so the final assertion cannot pass just because no context ever existed.
        assertTrue(MIDletBridge.getMIDletContext(Quabedor.getInstance()) != null);
        RosterScreen.getInstance().onDialogClosed(new MenuItem(4, "")); // Exit
        Phone.key(BaseScreen.softKeyLeft); // Yes
        // Polls every 50 ms for up to 5 s until the context is gone. The loop never fails by
        // itself; the assertion below does.
        for (long end = System.currentTimeMillis() + 5000; MIDletBridge.getMIDletContext(Quabedor.getInstance()) != null
                && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        assertFalse(MIDletBridge.getMIDletContext(Quabedor.getInstance()) != null);
    }
}
