/*
 * Stand-in for the proprietary invitation service (XMPP, iqs to services.chat.example): the
 * languages an invitation can be written in, and invitations by SMS. Wire format (the app's
 * builders are AppController2.languagesQuery and bulkInvite):
 *   get <query xmlns='quabedor:languages'/>  (id NILang, or NILangPL from the phone-book picker)
 *       -> <query xmlns='quabedor:languages'><language code='en' name='English'/>...</query>,
 *          the languages of the language list (stubs/lang/languages.txt: name TAB code ...).
 *   set <register xmlns='quabedor:directory' name='SENDER NAME' lang='CODE'><nick>+NUMBER</nick>...
 *       -> <register xmlns='quabedor:directory'><nick>+NUMBER</nick>...</register>, the numbers
 *          texted: each gets an SMS (Phones; read with GET /sms?phone=) inviting it in the sender's
 *          name. No number: bad-request.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Invitations implements Component.Handler {
    public static final String NS_LANGUAGES = "quabedor:languages";
    public static final String NS_DIRECTORY = "quabedor:directory";
    private final File languages;

    Invitations(File stubsDir) {
        this.languages = new File(new File(stubsDir, "lang"), "languages.txt");
    }

    /** Serves both namespaces on the component. */
    public static void register(Component component, File stubsDir) {
        Invitations invitations = new Invitations(stubsDir);
        component.register(NS_LANGUAGES, invitations);
        component.register(NS_DIRECTORY, invitations);
    }

    public String handle(Component component, Element iq, Element query) throws Component.Fault {
        if (NS_LANGUAGES.equals(query.getNamespaceURI())) {
            StringBuilder reply = new StringBuilder("<query xmlns='" + NS_LANGUAGES + "'>");
            try {
                List<String> lines = java.nio.file.Files.readAllLines(languages.toPath(), StandardCharsets.UTF_8);
                for (String line : lines) {
                    String[] f = line.split("\t");
                    if (f.length >= 2 && !line.startsWith("#")) {
                        reply.append("<language code='").append(Component.escape(f[1])).append("' name='")
                                .append(Component.escape(f[0])).append("'/>");
                    }
                }
            } catch (IOException e) {
                throw new Component.Fault("internal-server-error", e.toString());
            }
            return reply.append("</query>").toString();
        }
        if (!"set".equals(iq.getAttribute("type")) || !"register".equals(query.getLocalName())) {
            throw new Component.Fault("bad-request", null);
        }
        String from = iq.getAttribute("from");
        String sender = from.indexOf('/') > 0 ? from.substring(0, from.indexOf('/')) : from;
        String name = query.getAttribute("name");
        String text = (name.length() > 0 ? name : sender) + " (" + sender + ") invites you to Quabedor ["
                + query.getAttribute("lang") + "]: http://services.chat.example/";
        StringBuilder sent = new StringBuilder();
        for (Node n = query.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "nick".equals(n.getLocalName())) {
                String number = n.getTextContent().trim();
                if (number.length() > 1) {
                    Phones.sendSms(number, text);
                    sent.append("<nick>").append(Component.escape(number)).append("</nick>");
                }
            }
        }
        if (sent.length() == 0) {
            throw new Component.Fault("bad-request", "no number");
        }
        return "<register xmlns='" + NS_DIRECTORY + "'>" + sent + "</register>";
    }
}
