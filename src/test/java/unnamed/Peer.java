package unnamed;

import java.net.InetAddress;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;

/**
 * Another person on the chat server: a real XMPP client (Smack) logged in to Prosody, for the tests
 * to act on the other side of a job. Accounts get fresh names, as Prosody keeps its data.
 */
final class Peer {
    final String user;
    final String password;
    final XMPPTCPConnection connection;

    private Peer(String user, String password, XMPPTCPConnection connection) {
        this.user = user;
        this.password = password;
        this.connection = connection;
    }

    /** A fresh account name that starts with prefix. */
    static String newName(String prefix) {
        // Takes the low 40 bits in base 36: at most 8 characters, since 2^40 < 36^8. The bits
        // repeat after 2^40 ns, about 18 minutes.
        return prefix + Long.toString(System.nanoTime() & 0xffffffffffL, 36);
    }

    static XMPPTCPConnection connect() throws Exception {
        // The servers must run before any connection.
        Phone.servers();
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("chat.example").setHostAddress(InetAddress.getByName("o.chat.example"))
                .setPort(5222).setSecurityMode(SecurityMode.disabled).build());
        c.connect();
        return c;
    }

    /** Creates the account on the server (in-band registration). */
    static void createAccount(String user, String password) throws Exception {
        XMPPTCPConnection c = connect();
        AccountManager accounts = AccountManager.getInstance(c);
        accounts.sensitiveOperationOverInsecureConnection(true);
        accounts.createAccount(Localpart.from(user), password);
        // The registering connection is closed; create logs in over a new one.
        c.disconnect();
    }

    /** Creates a fresh account and logs it in. */
    static Peer create(String prefix) throws Exception {
        String user = newName(prefix);
        // The password is derived from the name: "pw-" plus the user.
        createAccount(user, "pw-" + user);
        XMPPTCPConnection c = connect();
        c.login(user, "pw-" + user);
        return new Peer(user, "pw-" + user, c);
    }

    String jid() {
        return user + "@chat.example";
    }
}
