package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The code by SMS for my mobile number (job 4; AccountScreen types 4-7, "Forgot your password?"):
 * the stand-in sets a new password on the account that gave the number (its profile) and sends it
 * to the number by SMS; the phone says so and the user signs in with it. An unknown number brings
 * the number screen back.
 */
public class PhoneCodeTest {
    static String http(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://services.chat.example" + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        InputStream in = c.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // Reads to the end of the stream and decodes only once at the end, so a UTF-8 character
        // split across two reads stays whole.
        for (int n; (n = in.read(buf)) != -1;) {
            data.write(buf, 0, n);
        }
        return new String(data.toByteArray(), StandardCharsets.UTF_8);
    }

    static AccountScreen accountScreen(int type, BaseScreen before) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            BaseScreen s = Phone.shown();
            // Up to 10 s. The screen must differ from the one before, so an identical type left on
            // show does not count.
            if (s instanceof AccountScreen && s != before && ((AccountScreen) s).getType() == type) {
                return (AccountScreen) s;
            }
            Thread.sleep(30);
        }
        throw new AssertionError("no account screen " + type + "; shown " + Phone.shown());
    }

    /** On the login screen: "Forgot your password?", the number, Send; returns the next screen. */
    static AccountScreen askFor(AccountScreen login, String number) throws Exception {
        Field link = AccountScreen.class.getDeclaredField("secondaryLink");
        link.setAccessible(true);
        // At most five moves down to reach the link before pressing fire.
        for (int i = 0; i < 5 && login.getSelectedItem() != link.get(login); i++) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.FIRE);
        AccountScreen phone = accountScreen(5, login);
        Phone.action(Canvas.FIRE);
        Phone.type(number);
        Phone.key(BaseScreen.softKeyLeft); // Send
        return phone;
    }

    @Test
    public void aNewPasswordComesBySmsToTheNumberAndSignsIn() throws Exception {
        Peer me = Peer.create("sms");
        String user = me.user;
        // Nine digits from 100000000 to 199999999. For example, a time of 123456789012 gives
        // 56789012 + 100000000, so the number is "+49151156789012".
        String number = "+49151" + (System.nanoTime() % 100000000L + 100000000L);
        ProfileTest.setProfile(me, number, "private"); // my number, given in the app (my client's iq)
        me.connection.disconnect();
        Phone.start();
        // If the login screen does not appear within 3 s, the language choice is shown first and
        // is answered with the left key.
        if (!(Phone.waitForScreen(AccountScreen.class, 3000) instanceof AccountScreen)) {
            Phone.waitForScreen(ChoiceScreen.class, 10000);
            Phone.key(BaseScreen.softKeyLeft);
        }
        AccountScreen login = accountScreen(3, null);

        // Replaces the six-character "+49151" prefix with "+49999". The digits are kept, but the
        // number is on no profile, so the number screen comes back.
        AccountScreen phone = askFor(login, "+49999" + number.substring(6)); // not on record
        assertTrue(accountScreen(5, phone) != null);
        phone = (AccountScreen) Phone.shown();
        Phone.key(BaseScreen.softKeyRight); // Back

        askFor(accountScreen(3, phone), number);
        accountScreen(3, null);
        ContactsTest.waitForMessage("the phone says the SMS is on its way", 5000, (short) 147);
        LoginTest.assertTimeoutOver("the request's 60 s timeout still runs after the answer");
        Phone.key(BaseScreen.softKeyLeft);
        // '+' is escaped as %2B; left raw in a query it would be read as a space.
        String sms = http("/sms?phone=" + number.replace("+", "%2B"), null);
        assertTrue(sms, sms.startsWith("Your user name: " + user + ", your new password: "));
        // The password is the last word of the message.
        String password = sms.trim().substring(sms.lastIndexOf(' ') + 1);
        assertEquals(6, password.length());

        Phone.login(user, password);
        assertTrue(SessionManager.getBoundJid().startsWith(user + "@"));
    }
}
