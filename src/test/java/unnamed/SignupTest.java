package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Sign-up (job 3): from the login screen's "Create a new account" the stand-in's captcha arrives,
 * the user fills in the form and the code, and the new account is created in Prosody and logs in.
 * A wrong code brings the form back with a new captcha and the error under the code field.
 * Once logged in, the new account is asked for its number, visibility and nickname (job 5).
 */
public class SignupTest {
    /** Moves the focus down to the field, then types the text into it. */
    static void fill(BaseScreen screen, Object field, String text) throws Exception {
        // At most 20 DOWN presses; if the field is not reached by then, the assertion below fails
        // instead of the loop running on.
        for (int i = 0; i < 20 && screen.getSelectedItem() != field; i++) {
            Phone.action(Canvas.DOWN);
        }
        assertTrue("field reached", screen.getSelectedItem() == field);
        Phone.action(Canvas.FIRE);
        Phone.type(text);
    }

    /**
     * The index is the digit key: entry d lists what key d cycles through, so 'a' is one tap of 2
     * and 'c' is three.
     */
    private static final String[] KEYPAD = {" 0", ".,?!'-@1", "abc2", "def3", "ghi4", "jkl5", "mno6",
            "pqrs7", "tuv8", "wxyz9"};

    /** Types into the focused captcha field on the keypad (multi-tap), fire fixing each letter. */
    static void keypad(BaseScreen screen, Object field, String text) throws Exception {
        for (int i = 0; i < 20 && screen.getSelectedItem() != field; i++) {
            Phone.action(Canvas.DOWN);
        }
        assertTrue("field reached", screen.getSelectedItem() == field);
        for (char c : text.toLowerCase().toCharArray()) {
            for (int d = 0; d < KEYPAD.length; d++) {
                // indexOf gives -1 for a character on no key, so there are no taps for it;
                // otherwise indexOf+1 taps, e.g. '5' in "jkl5" is four taps of 5.
                for (int taps = 0; taps <= KEYPAD[d].indexOf(c); taps++) {
                    Phone.key('0' + d);
                }
            }
            // FIRE fixes the letter, so a following letter on the same key starts a new cycle
            // instead of advancing this one.
            Phone.action(Canvas.FIRE);
        }
        Phone.key(BaseScreen.softKeyLeft); // OK: the code is taken from the entry popup
    }

    /**
     * Reads a private AccountScreen field by reflection; screen must be an AccountScreen or get
     * throws.
     */
    static Object field(Object screen, String name) throws Exception {
        Field f = AccountScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    /** The code the stand-in drew on the captcha last shown (the stand-in logs each one). */
    static String captchaCode() throws Exception {
        // captchaId is static, so it is read with a null instance.
        Field f = AppController.class.getDeclaredField("captchaId");
        f.setAccessible(true);
        String id = (String) f.get(null);
        // The log path can be overridden with the services.log system property.
        File log = new File(System.getProperty("services.log", "stubs/data/services.out"));
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s, since the log line may be written after the captcha is already
        // shown.
        while (System.currentTimeMillis() < end) {
            List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                if (line.startsWith("captcha " + id + " shows ")) {
                    // The code is the text after the last space of the matching line.
                    return line.substring(line.lastIndexOf(' ') + 1);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("captcha " + id + " not in the stand-in's log");
    }

    /** The sign-up screen (type 2) with its captcha, built after the previous one was left. */
    static AccountScreen signupScreen(BaseScreen before) throws Exception {
        // The new screen is told apart from the previous one by identity, and it only counts once
        // its code field exists, that is, once the captcha has arrived.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            BaseScreen s = Phone.shown();
            if (s instanceof AccountScreen && s != before && ((AccountScreen) s).getType() == 2
                    && field(s, "codeField") != null) {
                return (AccountScreen) s;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no sign-up screen with a captcha; shown " + Phone.shown());
    }

    @Test
    public void aNewAccountIsCreatedThroughTheCaptchaLogsInAndIsAskedForNumberAndNickname() throws Exception {
        Phone.start();
        BaseScreen login = Phone.waitForScreen(AccountScreen.class, 3000);
        if (!(login instanceof AccountScreen)) {
            Phone.waitForScreen(ChoiceScreen.class, 10000);
            Phone.key(BaseScreen.softKeyLeft);
            login = Phone.waitForScreen(AccountScreen.class, 10000);
        }
        Phone.action(Canvas.DOWN); // "Create a new account"
        // The link must have the focus after one DOWN from the user name; otherwise the FIRE below
        // would act on another item.
        assertTrue(login.getSelectedItem() == field(login, "primaryLink"));
        Phone.action(Canvas.FIRE);
        AccountScreen signup = signupScreen(login);
        LoginTest.assertTimeoutOver("the captcha's 60 s timeout still runs under the sign-up form");

        String user = Peer.newName("signup");
        fill(signup, field(signup, "usernameField"), user);
        fill(signup, field(signup, "passwordField"), "secret1");
        fill(signup, field(signup, "confirmField"), "secret2");
        // The passwords differ on purpose, to check the mismatch message and that Back returns the
        // same screen object with its text kept.
        Phone.key(BaseScreen.softKeyLeft); // the confirmation differs: the message, Back leads to the form as typed
        RosterActionScreen message = (RosterActionScreen) Phone.waitForScreen(RosterActionScreen.class, 3000);
        assertEquals(AppController.getString((short) 144), message.message);
        Phone.key(BaseScreen.softKeyRight);
        assertTrue(Phone.waitForScreen(AccountScreen.class, 3000) == signup);
        assertEquals(user, ((TextInputItem) field(signup, "usernameField")).getText());
        fill(signup, field(signup, "confirmField"), "secret1");
        keypad(signup, field(signup, "codeField"), "11111");
        Phone.key(BaseScreen.softKeyLeft);

        // refused: a new captcha, the form again with the name kept and the error under the code
        AccountScreen again = signupScreen(signup);
        assertEquals(user, ((TextInputItem) field(again, "usernameField")).getText());
        assertEquals(AppController.getString((short) 834), field(again, "errorText"));

        fill(again, field(again, "passwordField"), "secret1");
        fill(again, field(again, "confirmField"), "secret1");
        // Read only after the refusal, when captchaId names the new captcha rather than the
        // refused one.
        String code = captchaCode();
        keypad(again, field(again, "codeField"), code);
        // The field holds the lower-cased code because keypad types from the lower-cased text.
        assertEquals(code.toLowerCase(), ((TextInputItem) field(again, "codeField")).getText());
        Phone.key(BaseScreen.softKeyLeft);

        // Account creation and login complete asynchronously; up to 20 s is allowed.
        long end = System.currentTimeMillis() + 20000;
        while (!SessionManager.isLoggedIn() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("logged in as the new account; status state " + StatusCanvas.getCurrentState(), SessionManager.isLoggedIn());
        assertTrue(SessionManager.getBoundJid().startsWith(user + "@chat.example"));
        AccountInfo saved = AppController.getSavedAccount();
        assertNotNull(saved);
        assertEquals(user, saved.jid);

        // Settings state 23: "Following", the number and the nickname, saved; then the roster
        BaseScreen form = ProfileTest.waitForState(23);
        ProfileTest.fill(form, 7, "ada.example.org"); // alone and no e-mail address: refused, not sent
        Phone.key(BaseScreen.softKeyRight);
        assertEquals(AppController.getString((short) 130), ((RosterActionScreen) Phone.waitForScreen(RosterActionScreen.class, 3000)).message);
        Phone.key(BaseScreen.softKeyRight); // Back: the form again
        assertTrue(Phone.waitForScreen(SettingsScreen.class, 3000) == form);
        ProfileTest.select(form, 0);
        Phone.action(Canvas.FIRE);
        ProfileTest.select(form, 3); // Following
        Phone.action(Canvas.FIRE);
        String number = ProfileTest.freshNumber();
        ProfileTest.fill(form, 5, number);
        ProfileTest.fill(form, 7, "ada@example.org");
        Phone.key(BaseScreen.softKeyRight); // save: "Saving...", which the reply's dialog replaces
        // Taken at once, while the Saving... dialog is still shown, so that its timer can be
        // checked after the dialog is replaced.
        RosterActionScreen saving = (RosterActionScreen) Phone.shown();
        ContactsTest.waitFor("setup complete", () -> Phone.shown() instanceof RosterScreen);
        LoginTest.assertCancelled(saving.timer, "the replaced Saving... dialog still times out");
        // Kept properties are keyed by the bare JID followed by '|', e.g. the user's JID then
        // "|number".
        String me = user + "@chat.example|";
        assertEquals(number, ProfileTest.kept().getProperty(me + "number"));
        assertEquals("following", ProfileTest.kept().getProperty(me + "visibility"));
        assertEquals("ada@example.org", ProfileTest.kept().getProperty(me + "nickname"));
        assertEquals("ada@example.org", AppController.getSettings().nickname);

        // the next sign-in reports the client to the service, and no error covers the contact list
        SettingsTest.signOut();
        Phone.login(user, "secret1");
        // Two lines are expected: one from the first sign-in after sign-up and one from this
        // sign-in; the prefix keeps only this user's lines.
        ContactsTest.waitFor("the second sign-in's client report in the service's log", () -> Files.readAllLines(
                new File("stubs/data/services.out").toPath(), StandardCharsets.UTF_8).stream()
                .filter(line -> line.startsWith("client " + user + "@chat.example/")).count() == 2);
        // A second's grace, so that an error dialog arriving after the report would already have
        // replaced the roster by the check below.
        Thread.sleep(1000);
        assertTrue("shown: " + Phone.shown(), Phone.shown() instanceof RosterScreen);
    }
}
