package unnamed;

import com.quabedor.Quabedor;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * The phone for the tests: starts the servers (Prosody, the service stand-in), then the MIDlet the
 * way the phone does, in MicroEmulator's Headless runner with the JAD's properties and records in
 * memory, its classes taken from this JVM's class path so that the tests see its state. Each test
 * class runs in a JVM of its own (pom.xml), so each gets a fresh phone.
 */
final class Phone {
    private static boolean started;
    private static boolean serversStarted;

    /** Starts the servers (stubs/servers.sh leaves running ones alone), once a JVM. */
    static synchronized void servers() throws Exception {
        // The flag is set before the script runs, so after a failure later calls in the same JVM
        // do not try again.
        if (!serversStarted) {
            serversStarted = true;
            // install.sh runs first; a non-zero exit from either script fails the start.
            Process servers = new ProcessBuilder("bash", "-c", "bash stubs/install.sh && bash stubs/servers.sh")
                    .inheritIO().start();
            if (servers.waitFor() != 0) {
                throw new IllegalStateException("the servers did not start");
            }
        }
    }

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            servers();
            // Records are kept in memory unless phone.rms says otherwise. The system class loader
            // lets tests read the MIDlet's statics. quabedor.jad is read here, so langPort must
            // run before.
            Headless.main(new String[] {"--rms", System.getProperty("phone.rms", "memory"), "--appclassloader", "system",
                    "com.quabedor.Quabedor", "--propertiesjad", System.getProperty("quabedor.jad")});
        }
    }

    /** Waits up to ms for the status canvas to reach state; returns the state it has then. */
    static short waitForState(int state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (StatusCanvas.getCurrentState() != state && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return StatusCanvas.getCurrentState();
    }

    /** Waits up to ms for a screen of the type to be on top; returns the screen on top then. */
    static BaseScreen waitForScreen(Class type, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !(type.isInstance(shown()))) {
            Thread.sleep(50);
        }
        // Returns the top screen even when another displayable is current, so callers must check
        // its type.
        return AppController2.getInstance().getCurrentScreen();
    }

    /** The screen the user sees: the top screen while the main canvas is shown, else null. */
    static BaseScreen shown() {
        AppController2 controller = AppController2.getInstance();
        // Null while another displayable, for example a text box, is current.
        return controller != null && current() == controller.getCanvas() ? controller.getCurrentScreen() : null;
    }

    static Displayable current() {
        return Display.getDisplay(Quabedor.getInstance()).getCurrent();
    }

    /** Presses and releases a key on the canvas shown. */
    static void key(int keyCode) {
        // Fails with a ClassCastException when the current displayable is not a BaseCanvas.
        BaseCanvas canvas = (BaseCanvas) current();
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        settle();
    }

    /**
     * Waits (up to 2 s) until the phone's event thread has run what was pending, a paint under way
     * included. The keys come from the test's thread; on a phone they take turns with the paints.
     */
    static void settle() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        try {
            // callSerially runs after the events already queued, so the countdown marks them done.
            // After 2 s the test goes on anyway.
            Display.getDisplay(Quabedor.getInstance()).callSerially(done::countDown);
            done.await(2, java.util.concurrent.TimeUnit.SECONDS);
        } catch (NullPointerException e) { // the key ended the MIDlet: nothing runs any more
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared by catching the exception.
            Thread.currentThread().interrupt();
        }
    }

    /** Presses and releases the key of a game action (Canvas.FIRE, UP, DOWN, ...). */
    static void action(int gameAction) {
        // Game actions map to key codes per canvas, so the code is looked up rather than fixed.
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    /** Types text into the text box that is open, and confirms it with its OK command. */
    static void type(String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // end is shared with the wait for the box to close, so both waits together take at most 5
        // s.
        while (!(current() instanceof InputTextBox) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (!(current() instanceof InputTextBox)) {
            throw new AssertionError("no text box for " + text + "; shown " + shown() + ", in focus "
                    + (shown() == null ? null : shown().getSelectedItem()));
        }
        InputTextBox box = (InputTextBox) current();
        box.setString(text);
        Field ok = InputTextBox.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        // Invokes the OK command directly, as choosing it on the phone would.
        box.commandAction((Command) ok.get(box), box);
        while (current() == box && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /**
     * From the first start to the login screen (English), then logs in as the user would: user
     * name, password, Sign in. Returns once the session is up, or fails.
     */
    static void login(String user, String password) throws Exception {
        start();
        if (SessionManager.isLoggedIn()) { // an earlier test's session
            AppController2.getInstance().exitToLogin();
        }
        // Up to 3 s for the login screen; otherwise a first start shows the language list, whose
        // left soft key leads to the login.
        if (!(waitForScreen(AccountScreen.class, 3000) instanceof AccountScreen)) {
            waitForScreen(ChoiceScreen.class, 10000);
            key(BaseScreen.softKeyLeft);
            waitForScreen(AccountScreen.class, 10000);
        }
        // FIRE on the first item opens the text box for the user name.
        action(Canvas.FIRE);
        type(user);
        action(Canvas.DOWN); // past "Create a new account"
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        type(password);
        key(BaseScreen.softKeyLeft);
        // Up to 15 s for the session; the error then reports the status canvas's state.
        long end = System.currentTimeMillis() + 15000;
        while (!SessionManager.isLoggedIn() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        if (!SessionManager.isLoggedIn()) {
            throw new AssertionError("not logged in; status state " + StatusCanvas.getCurrentState());
        }
        waitForScreen(RosterScreen.class, 10000); // the session's end of the login: the contact list
    }

    /** Lets the canvas paint what is pending, as the phone does between key presses. */
    static void paint() {
        ((Canvas) current()).repaint();
        ((Canvas) current()).serviceRepaints();
    }
}
