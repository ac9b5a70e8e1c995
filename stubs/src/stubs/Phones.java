/*
 * Stand-in for the proprietary service's record of mobile numbers: which account (user name on
 * chat.example) a number belongs to, and the SMS the service sent to numbers (the phone network's
 * side; Accounts serves them at GET /sms?phone=). Shared by the stand-in handlers in this process
 * (the password SMS and the invitations send; Profiles fills the record with the users' numbers).
 * Numbers are "+digits".
 */
package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Phones {
    private static final Map<String, String> users = new HashMap<String, String>();
    private static final Map<String, List<String>> sms = new HashMap<String, List<String>>();

    private Phones() {
    }

    public static synchronized void put(String phone, String user) {
        if (phone != null && user != null) {
            users.put(phone, user);
        }
    }

    /** The number no longer belongs to the user (if it did). */
    public static synchronized void remove(String phone, String user) {
        if (user.equals(users.get(phone))) {
            users.remove(phone);
        }
    }

    public static synchronized String get(String phone) {
        return users.get(phone);
    }

    /** Sends an SMS to the number (keeps it for GET /sms). */
    public static synchronized void sendSms(String phone, String text) {
        List<String> list = sms.get(phone);
        if (list == null) {
            sms.put(phone, list = new ArrayList<String>());
        }
        list.add(text);
    }

    /** The SMS sent to the number, oldest first. */
    public static synchronized List<String> sms(String phone) {
        List<String> list = sms.get(phone);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }
}
