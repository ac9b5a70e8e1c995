package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM the way the phone does: MicroEmulator's Headless runner,
 * the JAD's properties, records in memory, and the MIDlet's classes from this JVM's class path
 * so that the tests see its state.
 */
final class Phone {
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "com.quabedor.Quabedor", "--propertiesjad", "target/quabedor.jad"});
        }
    }

    /** Waits up to ms for the status canvas to reach state; returns the state it has then. */
    static short waitForState(int state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (AppController3.getCurrentState() != state && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return AppController3.getCurrentState();
    }
}
