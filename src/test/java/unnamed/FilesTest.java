package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quabedor.controller.datatypes.RosterItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Files and voice messages (jobs 21-24): the phone sends a file from its file system (JSR-75,
 * MicroEmulator's file system over a test folder) through the file store stand-in (stubs.Files) to
 * a peer, and receives files the peer sends through it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FilesTest {
    static File root;
    static String me;
    static Peer bob;
    static byte[] text = "Hello from the phone's memory card.\n".getBytes();

    @BeforeClass
    public static void phone() throws Exception {
        root = Files.createTempDirectory("phonefs").toFile();
        new File(root, "c/docs").mkdirs();
        Files.write(new File(root, "c/docs/hello.txt").toPath(), text);
        Map<String, String> config = new HashMap<String, String>();
        config.put("fsRoot", root.getAbsolutePath());
        // Registered before the phone logs in, so its JSR-75 file URLs resolve under root.
        // pickHelloTxt expects c/ as the first root.
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);

        // Reads the ./run script relative to the working directory, so the tests must start from
        // the project root. The first quoted value after the flag is used.
        Matcher camera = Pattern.compile("-Dvideo.snapshot.encodings=\"([^\"]+)").matcher(new String(Files.readAllBytes(new File("run").toPath())));
        assertTrue(camera.find());
        System.setProperty("video.snapshot.encodings", camera.group(1)); // the camera ./run gives the phone
        bob = Peer.create("fbob");
        me = Peer.newName("fme");
        Peer.createAccount(me, "pw-" + me);
        XMPPTCPConnection c = Peer.connect();
        c.login(me, "pw-" + me);
        // Bob accepts subscriptions automatically. The phone's account subscribes over its own
        // connection before the phone logs in, so Bob is in the roster it loads.
        Roster.getInstanceFor(bob.connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        Roster.getInstanceFor(c).createItemAndRequestSubscription(JidCreate.bareFrom(bob.jid()), "Bob", null);
        // Gives the subscription exchange time to finish before this connection closes.
        Thread.sleep(500);
        c.disconnect();
        Phone.login(me, "pw-" + me);
        Phone.waitForScreen(RosterScreen.class, 10000);
        // Waits up to 5 s for Bob in the roster. The result is ignored, so a missing contact shows
        // up only in the tests.
        rosterItem(bob.jid());
    }

    /** Job 21: contact menu "Send file" -> the roots -> c/ -> docs/ -> hello.txt, a caption, Send. */
    @Test
    public void a1SendAFileFromThePhone() throws Exception {
        // Created before the action, so the notice cannot arrive before anyone collects it.
        StanzaCollector inbox = bob.connection.createStanzaCollector(StanzaTypeFilter.MESSAGE);
        ContactsTest.openContactMenu(bob);
        ContactsTest.choose(76); // Send file
        AttachmentScreen screen = pickHelloTxt();
        waitFor(() -> state(screen) == 2 && Phone.shown() == screen && field(screen, "captionField") != null
                && ((ScreenItem) field(screen, "captionField")).isFocused(), 5000);
        Phone.action(Canvas.FIRE); // the caption field
        Phone.type("For you");
        press("Send");

        String notice = next(inbox, "quabedor:file", 10000);
        // Accepts either quote style, because the attribute quoting of the serialized XML is not
        // fixed here.
        assertTrue(notice, notice.contains("name='hello.txt'") || notice.contains("name=\"hello.txt\""));
        assertTrue(notice, notice.contains("For you"));
        assertTrue(notice, notice.contains(me + "@chat.example"));
        assertArrayEquals(text, download(bob, "hello.txt"));
        waitFor(() -> Phone.shown() != screen, 5000); // "File sent."
    }

    /** Job 24: a peer sends a file; the notification opens it; Download gives its link. */
    @Test
    public void a2ReceiveAFileAndFetchItsLink() throws Exception {
        byte[] photo = "not really a jpeg".getBytes();
        peerSends(bob, "beach.jpg", photo, "At the beach");
        waitFor(() -> AppController.getUnreadCount(6) == 1, 10000);
        home();
        Phone.key(BaseScreen.softKeyRight); // the notice
        AttachmentScreen screen = (AttachmentScreen) Phone.waitForScreen(AttachmentScreen.class, 5000);
        assertEquals(12, state(screen));
        assertTrue(ProfileTest.texts(screen).toString(), ProfileTest.texts(screen).contains(bob.jid() + " sent you a file."));
        AccountInfo item = (AccountInfo) field(screen, "currentItem");
        assertEquals("beach.jpg", item.fileName);
        assertEquals("At the beach", item.caption);
        assertEquals(bob.jid(), item.address);

        // Cleared so the wait below sees the link for this download, not one left from earlier.
        AppController2.getInstance().fileUrl = null;
        Phone.action(Canvas.FIRE); // Download
        waitFor(() -> AppController2.getInstance().fileUrl != null, 5000);
        assertArrayEquals(photo, get(AppController2.getInstance().fileUrl));
        press("No"); // "The file is ready. Open it in the browser?", which the reply opens after the link

        home(); // the same file from main menu -> Messages -> History shows its caption too
        InboxTest.openHistory();
        ChatTest.keys(-1, Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE); // Show > Files
        ChatTest.keys(Canvas.FIRE); // the file
        AttachmentScreen fromHistory = (AttachmentScreen) Phone.waitForScreen(AttachmentScreen.class, 5000);
        assertEquals(11, state(fromHistory));
        assertTrue(ProfileTest.texts(fromHistory).toString(), ProfileTest.texts(fromHistory).contains("Caption: At the beach"));
    }

    /** Job 24: my files, type image; the file opened from the list is forwarded to a contact. */
    @Test
    public void a3ForwardAFile() throws Exception {
        peerSends(bob, "sunset.png", "png bytes".getBytes(), null);
        AttachmentScreen list = myFiles(4); // image
        // Row 0 is the most recently received image; beach.jpg from a2 comes after it.
        assertEquals("sunset.png", ((AccountInfo) ((java.util.Vector) field(list, "fileItems")).elementAt(0)).fileName);
        StanzaCollector inbox = bob.connection.createStanzaCollector(StanzaTypeFilter.MESSAGE);
        Phone.action(Canvas.FIRE); // opens the file (state 10)
        waitFor(() -> state(list) == 10 && Phone.shown() == list, 5000);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE); // Forward: the contact picker
        waitFor(() -> state(list) == 50 && Phone.shown() == list, 5000);
        RosterItem[] contacts = (RosterItem[]) field(list, "recipients");
        // Moves down once per contact before Bob. If Bob is not among the recipients, this ends in
        // an ArrayIndexOutOfBoundsException.
        for (int i = 0; !contacts[i].jid.equals(bob.jid()); i++) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.FIRE); // checks Bob
        press("Send");
        String notice = next(inbox, "sunset.png", 10000);
        assertTrue(notice, notice.contains("from='" + me + "@chat.example'") || notice.contains("from=\"" + me + "@chat.example\""));
        waitFor(() -> Phone.shown() != list, 5000);
    }

    /** Job 24: my files lists by type; Delete asks first; a file deleted, opened or from the list, is gone from it. */
    @Test
    public void a4ListMyFilesByTypeAndDeleteOne() throws Exception {
        peerSends(bob, "tune.mp3", "mp3".getBytes(), null);
        peerSends(bob, "song.mp3", "mp3".getBytes(), null);
        AttachmentScreen list = myFiles(2); // audio
        java.util.Vector items = (java.util.Vector) field(list, "fileItems");
        assertEquals(2, items.size());
        // song.mp3 was sent after tune.mp3, and it is expected first.
        assertEquals("song.mp3", ((AccountInfo) items.elementAt(0)).fileName);
        press("Delete");
        press("No");
        Phone.action(Canvas.FIRE); // opens song.mp3
        waitFor(() -> state(list) == 10 && Phone.shown() == list, 5000);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE); // Delete
        press("Yes");
        waitFor(() -> Phone.shown() == list, 5000); // "Deleting..." closes on the reply
        AttachmentScreen left = myFiles(2);
        items = (java.util.Vector) field(left, "fileItems");
        assertEquals(1, items.size());
        assertEquals("tune.mp3", ((AccountInfo) items.elementAt(0)).fileName);
        press("Delete"); // straight from the list
        // Created before Yes, so the "Deleting..." dialog is recorded when it opens. Setting done
        // stops the recording.
        LoginTest.DialogWatch watch = new LoginTest.DialogWatch();
        press("Yes");
        waitFor(() -> Phone.shown() == left, 5000); // "Deleting..." closes on the reply here too
        watch.done = true;
        // items is the same Vector read from left earlier, so this passes only if the screen
        // removes the entry from it in place.
        assertEquals(0, items.size());
        RosterActionScreen deleting = watch.seen.stream().filter(d -> d.timer != null).findFirst().get();
        LoginTest.assertCancelled(deleting.timer, "the closed Deleting... still times out");
    }

    /** Job 22: contact menu "Send picture": the camera, the shutter (fire), name and caption, Send. */
    @Test
    public void a5TakeAPhotoAndSendIt() throws Exception {
        java.awt.image.BufferedImage photo = takePhoto();
        // 160 x 120 is expected because a8 has not yet changed the snapshot size. a8 then expects
        // 320.
        assertEquals(160, photo.getWidth()); // the camera's first size
        assertEquals(120, photo.getHeight());
    }

    /** Job 23: contact menu "Send voice message": recording, Stop, the preview, Send. */
    @Test
    public void a6RecordAVoiceMessageAndSendIt() throws Exception {
        home();
        StanzaCollector inbox = bob.connection.createStanzaCollector(StanzaTypeFilter.MESSAGE);
        assertTrue(AppController2.getInstance().isVoiceEnabled());
        ContactsTest.openContactMenu(bob);
        ContactsTest.choose(92); // Send voice message
        waitFor(() -> Phone.shown() instanceof RosterActionScreen, 5000);
        // Records for about 1.2 s before Stop, so the recording has some content.
        Thread.sleep(1200);
        press("Stop");
        AttachmentScreen screen = (AttachmentScreen) Phone.waitForScreen(AttachmentScreen.class, 5000);
        assertEquals(40, state(screen));
        java.util.Vector shown = ProfileTest.texts(screen); // the preview: its details, then Play (fire listens) and Record again
        assertTrue(shown.toString(), ((String) shown.elementAt(0)).contains("\nLength: ") && shown.elementAt(1).equals("Play"));
        byte[] recorded = (byte[]) field(screen, "data");
        // The recording is checked as RIFF data, even though the name it is sent under ends in
        // .amr.
        assertEquals("RIFF", new String(recorded, 0, 4, "ISO-8859-1"));
        press("Send");
        String notice = next(inbox, "quabedor:file", 10000);
        Matcher name = Pattern.compile("name=.(VM[0-9]+J\\.amr)").matcher(notice);
        assertTrue(notice, name.find());
        assertTrue(notice, notice.contains("type='voicemessage'") || notice.contains("type=\"voicemessage\""));
        assertArrayEquals(recorded, download(bob, name.group(1)));
        waitFor(() -> Phone.shown() != screen, 5000);
    }

    /** Job 24: a voice message from a peer: its notice, Download: it plays from the sender; Back. */
    @Test
    public void a7ReceiveAndPlayAVoiceMessage() throws Exception {
        byte[] wav = wav(2000);
        // Marks every earlier file notice read, so the right soft key opens the voice message's
        // notice.
        for (Object e : AppController.getEvents(6, true)) { // the files of the tests before, seen
            AppController.markRead(6, ((AppController2) e).id, true);
        }
        // 2000 ms is sent as the duration, and the item below must show it as 2 seconds.
        peerSends(bob, "VM1J.amr", wav, null, true, 2000);
        waitFor(() -> AppController.getUnreadCount(7) == 1, 10000);
        home();
        Phone.key(BaseScreen.softKeyRight); // the notice
        AttachmentScreen screen = (AttachmentScreen) Phone.waitForScreen(AttachmentScreen.class, 5000);
        assertEquals(15, state(screen));
        assertEquals(2, ((AccountInfo) field(screen, "currentItem")).durationSec);
        Phone.action(Canvas.FIRE); // Download, then it plays
        waitFor(() -> state(screen) == 42, 10000);
        assertArrayEquals(wav, (byte[]) field(screen, "data"));
        waitFor(() -> field(screen, "player") != null, 5000);
        javax.microedition.media.Player player = (javax.microedition.media.Player) field(screen, "player");
        assertEquals(javax.microedition.media.Player.STARTED, player.getState());
        waitFor(() -> Phone.shown() instanceof RosterActionScreen && (Integer) field(Phone.shown(), "messageType") == 66, 5000);
        assertEquals(bob.jid(), ((RosterItem) field(Phone.shown(), "rosterItem")).jid); // "Playing voice message from ..."
        waitFor(() -> Phone.shown() == screen, 10000); // played
        press("Back");
        waitFor(() -> Phone.shown() instanceof RosterScreen, 5000);
    }

    /** Settings -> Camera: the camera's 320 x 240 is chosen and saved; the next photo has that size. */
    @Test
    public void a8SnapshotSizeInTheSettings() throws Exception {
        home();
        Phone.key(BaseScreen.softKeyLeft);
        ContactsTest.choose(3); // Settings
        BaseScreen settings = Phone.waitForScreen(SettingsScreen.class, 5000);
        waitFor(() -> settings.getSelectedItem() != null, 5000);
        // Four rows down reaches Camera, so this depends on the order of the settings list.
        for (int i = 0; i < 4; i++) {
            Phone.action(Canvas.DOWN); // Camera
        }
        Phone.action(Canvas.FIRE);
        Phone.waitForScreen(OptionsScreen.class, 5000);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE); // Default, 160 x 120, 320 x 240
        press("OK");
        // The third option, 320 x 240, is stored as an encoding string that includes its width and
        // height.
        assertEquals("encoding=jpeg&width=320&height=240", AppController.getSettings().snapshotEncoding);
        assertEquals(320, takePhoto().getWidth());
    }

    /** Main menu, tools, "Send a file": with no contact named, the file goes to my own files. */
    @Test
    public void a9ToolsSendAFileKeepsItInMyFiles() throws Exception {
        home();
        // Set before openDialer, so the file picked goes to my own files instead of to a contact.
        AppController2.getInstance().fromTools = true; // what tools 110 does
        AppController2.getInstance().openDialer();
        AttachmentScreen screen = pickHelloTxt();
        waitFor(() -> state(screen) == 2 && Phone.shown() == screen, 5000);
        // Read before Send, so the wait below can see the store's new notice as an increase.
        int notices = AppController.getUnreadCount(6);
        press("Send");
        // "File sent." may come after the store's notice: answered with its OK, it opens over no menu
        MenuItem sent = ContactsTest.waitForMessage("File sent.", 10000, (short) 311);
        assertEquals(AppController.getText((short) 60), sent.getLeftLabel());
        Phone.key(BaseScreen.softKeyLeft);
        waitFor(() -> AppController.getUnreadCount(6) > notices, 10000); // the store's notice to me

        AttachmentScreen list = myFiles(0); // all
        boolean mine = false;
        for (Object o : (java.util.Vector) field(list, "fileItems")) {
            AccountInfo f = (AccountInfo) o;
            mine |= f.fileName.equals("hello.txt") && (me + "@chat.example").equals(f.address);
        }
        assertTrue(mine);
    }

    // ----- helpers -----

    /** Presses the soft key under label, once the screen shown has it. */
    static void press(String label) throws Exception {
        // Waits until either soft key shows the label. If both show it, the left one is pressed.
        ContactsTest.waitFor(label, () -> Phone.shown() != null && (label.equals(Phone.shown().leftHint) || label.equals(Phone.shown().rightHint)));
        Phone.key(label.equals(Phone.shown().leftHint) ? BaseScreen.softKeyLeft : BaseScreen.softKeyRight);
    }

    /** Contact menu "Send picture" to Bob, the shutter (fire), Send; the photo Bob gets (a JPEG). */
    static java.awt.image.BufferedImage takePhoto() throws Exception {
        home();
        StanzaCollector inbox = bob.connection.createStanzaCollector(StanzaTypeFilter.MESSAGE);
        ContactsTest.openContactMenu(bob);
        ContactsTest.choose(87); // Send picture
        AttachmentScreen screen = (AttachmentScreen) Phone.waitForScreen(AttachmentScreen.class, 5000);
        assertEquals(30, state(screen));
        Phone.action(Canvas.FIRE);
        waitFor(() -> state(screen) == 31 && field(screen, "image") != null && Phone.shown() == screen, 5000);
        press("Send");
        String notice = next(inbox, "quabedor:file", 10000);
        Matcher name = Pattern.compile("name=.(NIM[0-9]+\\.jpg)").matcher(notice);
        assertTrue(notice, name.find());
        assertTrue(notice, notice.contains("type='image'") || notice.contains("type=\"image\""));
        waitFor(() -> Phone.shown() != screen, 5000);
        // ImageIO returns null for bytes it cannot decode, so a non-image download fails at the
        // size checks.
        return javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(download(bob, name.group(1))));
    }

    /** In the file browser the dialer opened: c/, docs/, then hello.txt is picked. */
    static AttachmentScreen pickHelloTxt() throws Exception {
        AttachmentScreen screen = (AttachmentScreen) Phone.waitForScreen(AttachmentScreen.class, 5000);
        // At the top level, row 0 is the first root. Inside a folder, the files start at row 1, so
        // DOWN comes before each FIRE.
        assertEquals("c/", itemText(screen, 0, 5000));
        Phone.action(Canvas.FIRE);
        assertEquals("docs/", itemText(screen, 1, 5000));
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        assertEquals("hello.txt", itemText(screen, 1, 5000));
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        return screen;
    }

    /** Main menu "My files", then the type at row index of the type list; returns the list shown. */
    static AttachmentScreen myFiles(int row) throws Exception {
        home();
        Phone.key(BaseScreen.softKeyLeft);
        ContactsTest.choose(100); // Messages
        ContactsTest.choose(108); // My files
        AttachmentScreen types = (AttachmentScreen) Phone.waitForScreen(AttachmentScreen.class, 5000);
        for (int i = 0; i < row; i++) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.FIRE);
        long end = System.currentTimeMillis() + 5000;
        // Waits until an AttachmentScreen other than the type list is shown. On timeout, the cast
        // or the state check below fails.
        while (System.currentTimeMillis() < end && (Phone.shown() == types || !(Phone.shown() instanceof AttachmentScreen))) {
            Thread.sleep(50);
        }
        AttachmentScreen list = (AttachmentScreen) Phone.shown();
        assertEquals(20, state(list));
        return list;
    }

    /** Back to the roster with no message box open. */
    static void home() throws Exception {
        AppController2.getInstance().dismissDialog();
        AppController2.getInstance().showHome();
        Phone.waitForScreen(RosterScreen.class, 3000);
    }

    /** The peer sends a file to the phone's user through the file store, as its client would. */
    static void peerSends(Peer peer, String name, byte[] data, String caption) throws Exception {
        peerSends(peer, name, data, caption, false, 0);
    }

    static void peerSends(Peer peer, String name, byte[] data, String caption, boolean voice, long ms) throws Exception {
        // nanoTime makes each id unique within the run. The same id is the upload's id, the
        // chunk's key and url, and the finish's key.
        String id = "t" + System.nanoTime();
        // The order is send, upload, chunk, finish. Values are put into the XML as they are, so
        // names and captions must not contain quotes, < or &.
        ask(peer, "send", "id='" + id + "' name='" + name + "' size='" + data.length + "' voice='" + voice
                + "' duration='" + ms + "'",
                (caption == null ? "" : "<caption>" + caption + "</caption>") + "<to jid='" + me + "@chat.example'/>",
                IQ.Type.set);
        ask(peer, "upload", "kind='saf' id='" + id + "'", null, IQ.Type.set);
        // The whole file goes in a single base64 chunk.
        ask(peer, "chunk", "kind='saf' name='" + name + "' key='" + id + "' url='" + id + "'",
                java.util.Base64.getEncoder().encodeToString(data), IQ.Type.set);
        ask(peer, "finish", "kind='saf' name='" + name + "' key='" + id + "'", null, IQ.Type.set);
    }

    /** A WAV sound of ms milliseconds (8 kHz, 8 bit, mono; a rising tone). */
    static byte[] wav(int ms) throws Exception {
        // At 8000 samples/s, 8-bit mono, each millisecond is 8 bytes. For example, 2000 ms gives
        // 16000 bytes before the WAV header.
        byte[] pcm = new byte[ms * 8];
        for (int i = 0; i < pcm.length; i++) {
            // An amplitude of 100 stays within the signed byte range. The step grows with i, so
            // the pitch rises.
            pcm[i] = (byte) (Math.sin(i * (0.1 + i / 200000.0)) * 100);
        }
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(8000, 8, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(
                new java.io.ByteArrayInputStream(pcm), format, pcm.length), javax.sound.sampled.AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    static byte[] get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Stops at end of stream, when read returns -1.
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static RosterItem rosterItem(String jid) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (AppController.findRosterItem(jid) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return AppController.findRosterItem(jid);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            // The condition is checked before the deadline, so one that already holds passes even
            // with ms 0. Exceptions from it propagate.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    static Object field(Object o, String name) throws Exception {
        // Only fields declared on the object's own class are found. A field of a superclass throws
        // NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int state(AttachmentScreen screen) throws Exception {
        // Unboxing throws NullPointerException if the state field is null.
        return (Integer) field(screen, "state");
    }

    /** The label of the browser row (state 0) at index, once the list has that many rows. */
    static String itemText(AttachmentScreen screen, int index, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            java.util.Vector items = (java.util.Vector) field(screen, "fileItems");
            boolean top = (Boolean) field(screen, "topLevel");
            // Below the top level, the list has one extra first row, so file i sits at row i + 1.
            int i = top ? index : index - 1;
            // Also waits for the selection to reset to 0 and for the rows to match the files.
            // Otherwise the previous folder's list could be read.
            if (state(screen) == 0 && items != null && i >= 0 && i < items.size() && Phone.shown() == screen
                    && screen.selectedIndex == 0 && screen.items != null && screen.items.length == items.size() + (top ? 0 : 1)) {
                return ((AccountInfo) items.elementAt(i)).fileName;
            }
            Thread.sleep(50);
        }
        // On timeout, returns a description instead of throwing, so the caller's assertEquals
        // prints what was on screen.
        return "state " + state(screen) + " items " + field(screen, "fileItems") + " shown " + Phone.shown()
                + " current " + Phone.current();
    }

    /** The next stanza of the collector whose XML contains marker. */
    static String next(StanzaCollector collector, String marker, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Waits only for the time remaining. Stanzas without the marker are consumed and
            // skipped.
            Stanza s = collector.nextResult(end - System.currentTimeMillis());
            if (s != null && s.toXML().toString().contains(marker)) {
                return s.toXML().toString();
            }
        }
        throw new AssertionError("no stanza with " + marker);
    }

    /** An iq to the file store, as a peer's client would send it; returns the result's payload. */
    static String ask(Peer peer, final String element, final String attributes, final String body,
                      IQ.Type type) throws Exception {
        // An ad hoc IQ in the quabedor:file namespace. The attributes are appended raw after one
        // space, and a null body makes the element empty.
        IQ iq = new IQ(element, "quabedor:file") {
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.append(" ").append(attributes);
                if (body == null) {
                    xml.setEmptyElement();
                } else {
                    xml.rightAngleBracket().append(body);
                }
                return xml;
            }
        };
        iq.setType(type);
        iq.setTo(JidCreate.from("services.chat.example"));
        // Throws on an error reply or when no reply comes within 5 s.
        IQ result = peer.connection.createStanzaCollectorAndSend(iq).nextResultOrThrow(5000);
        // Only an UnparsedIQ result carries a payload. Any other result gives "", which makes
        // download's assertion fail.
        return result instanceof UnparsedIQ ? ((UnparsedIQ) result).getContent().toString() : "";
    }

    /** A file of the peer's list, through its link. */
    static byte[] download(Peer peer, String name) throws Exception {
        String reply = ask(peer, "fetch", "name='" + name + "'", null, IQ.Type.set);
        // The dot matches either quote, and the link runs up to the next quote.
        Matcher m = Pattern.compile("url=.(http[^'\"]+)").matcher(reply);
        assertTrue(reply, m.find());
        return get(m.group(1));
    }
}
