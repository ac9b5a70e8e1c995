package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * A phone in a JVM of its own whose records are kept on disk (MicroEmulator's file record stores
 * under user.home), for what the next start of the MIDlet finds. run() starts one and returns the
 * last line it printed; main() is that phone: it does the step it is given and prints the result.
 */
public final class PhoneProcess {
    static String run(File home, String... step) throws Exception {
        return run(PhoneProcess.class, home, step);
    }

    /** The same with another main class that drives the phone. */
    static String run(Class main, File home, String... step) throws Exception {
        // Seven fixed arguments come first, then the step's words are appended as main's
        // arguments.
        String[] command = new String[7 + step.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        // Each home gets its own record stores, so a later run with the same home finds what an
        // earlier one kept.
        command[3] = "-Duser.home=" + home;
        command[4] = "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file");
        command[5] = "-Dquabedor.jad=" + System.getProperty("quabedor.jad");
        command[6] = main.getName();
        System.arraycopy(step, 0, command, 7, step.length);
        // Standard error is merged into the output, so the last line may come from either. The
        // output is read to the end so the child never blocks on a full pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String last = null;
        for (String line; (line = out.readLine()) != null;) {
            last = line;
        }
        // Output has already been drained, so this only waits for the exit.
        p.waitFor();
        return last;
    }

    /** "language": chooses the first language; "login USER PASSWORD"; then prints the screen shown. */
    public static void main(String[] args) throws Exception {
        // Set before anything starts the phone, so its record stores go to files under user.home.
        System.setProperty("phone.rms", "file");
        if (args[0].equals("login")) {
            Phone.login(args[1], args[2]);
        } else if (args[0].equals("remember")) { // "remember USER PASSWORD": signs in keeping the password
            LoginTest.signInRemembering(args[1], args[2]);
        } else if (args[0].equals("offline")) { // "offline USER PASSWORD TCP|-": see ConnectionTest
            ConnectionTest.offlineStep(args[1], args[2], args[3].equals("TCP"));
        } else if (args[0].equals("request")) { // "request USER PASSWORD": signs in, then the right soft key once a notice shows
            Phone.login(args[1], args[2]);
            // Waits up to 5 s for a notification, then presses the right key whether or not one
            // came.
            for (long end = System.currentTimeMillis() + 5000; AppController2.notificationType == -1 && System.currentTimeMillis() < end;) {
                Thread.sleep(50);
            }
            Phone.key(BaseScreen.softKeyRight);
        } else {
            Phone.start();
            if (args[0].equals("language") && Phone.waitForScreen(ChoiceScreen.class, 10000) instanceof ChoiceScreen) {
                Phone.key(BaseScreen.softKeyLeft);
            }
        }
        Class[] screens = {AccountScreen.class, RosterScreen.class, ChoiceScreen.class, ContactActionScreen.class};
        BaseScreen shown = null;
        // Checks every 100 ms for up to 15 s. If no listed screen appears, "SHOWN null" is
        // printed.
        for (long end = System.currentTimeMillis() + 15000; shown == null && System.currentTimeMillis() < end;) {
            Thread.sleep(100);
            for (int i = 0; i < screens.length; i++) {
                if (screens[i].isInstance(Phone.shown())) {
                    shown = Phone.shown();
                }
            }
        }
        // System.exit ends the JVM without waiting for other threads; this pause runs first.
        Thread.sleep(500);
        // run() returns the last printed line, so this must be the final output.
        System.out.println("SHOWN " + (shown == null ? null : shown.getClass().getSimpleName()));
        System.exit(0);
    }
}
