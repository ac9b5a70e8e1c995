package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.media.control.VideoControl;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * Background worker of the screens that reach the phone itself. Each job runs on its own thread
 * and reports to the listener:
 * - phone book (JSR-75 PIM): importContacts -> onConnectionsLoaded(Bookmark[]); exportContacts
 *   writes the given contacts and reports onDisconnected() when done;
 * - file browser (JSR-75 FileConnection): show/goUp list the roots -> onListReceived(3, items);
 *   openPath + load list a folder -> onListReceived(1, items) or open a file -> onNodeReceived;
 * - upload source for AttachmentScreen: showPreview sends the opened file, showData given bytes;
 * - camera: setPlayer takes a snapshot from the preview -> onBytesSent(image bytes).
 * Failures go to onError. File entries are AccountInfo items (fileName, folderPath, sizeBytes).
 */
public class PhoneWorker implements Runnable {

    /** List type of the file system roots; other listings are folders. */
    public static final int LIST_ROOTS = 3;
    /**
     * Also the type passed with onNodeReceived when a file is opened.
     */
    public static final int LIST_FOLDER = 1;

    private static final String PREFIX = "file:///";
    /** Bytes per upload chunk, before Base64. */
    private static final int CHUNK_SIZE = 4096;

    private static final int TASK_ROOTS = 1;
    private static final int TASK_LOAD = 2;
    private static final int TASK_SEND_FILE = 3;
    private static final int TASK_SEND_DATA = 4;
    private static final int TASK_SNAPSHOT = 5;
    private static final int TASK_IMPORT = 6;
    private static final int TASK_EXPORT = 7;

    private final PhoneWorkerListener listener;
    private AttachmentScreen screen;
    private AppController2 manager;

    private int task;
    private boolean active = true;
    /** Folder being browsed (ends with '/'), null at the roots. */
    private String currentPath;
    /** URL of the file opened last; showPreview sends it. */
    private String filePath;
    private byte[] data;
    private VideoControl videoControl;
    private Bookmark[] exportItems;
    private FileConnection connection;
    private InputStream stream;

    public PhoneWorker(PhoneWorkerListener listener) {
        this.listener = listener;
    }

    public PhoneWorker(AttachmentScreen screen) {
        this((PhoneWorkerListener) screen);
        this.screen = screen;
    }

    public void setManager(AppController2 manager) {
        this.manager = manager;
    }

    /**
     * Every call starts a new thread that reads the shared fields (task, currentPath, data,
     * exportItems) when it runs. active is set back to true here, so a job started after
     * setActive(false) reports again.
     */
    private void start(int newTask) {
        task = newTask;
        active = true;
        new Thread(this).start();
    }

    public void run() {
        try {
            switch (task) {
            case TASK_ROOTS:
                listRoots();
                break;
            case TASK_LOAD:
                loadPath();
                break;
            case TASK_SEND_FILE:
                sendFile();
                break;
            case TASK_SEND_DATA:
                sendData();
                break;
            case TASK_SNAPSHOT:
                takeSnapshot();
                break;
            case TASK_IMPORT:
                readContacts();
                break;
            case TASK_EXPORT:
                writeContacts();
                break;
            }
        } catch (OutOfMemoryError e) {
            AppController2.handleOutOfMemory();
        } catch (Exception e) {
            // After setActive(false) a failure is dropped, so a stream closed by stopPlayback is
            // not reported as an error.
            if (active) {
                listener.onError(e);
            }
        } finally {
            // Runs after every job. closeFile nulls its fields, so calling it again after an
            // earlier close does nothing.
            closeFile();
        }
    }

    // ----- file browser -----

    /** Lists the file system roots. */
    public void show() {
        start(TASK_ROOTS);
    }

    /** Back from a root folder to the list of roots. */
    public void goUp() {
        start(TASK_ROOTS);
    }

    /** Sets the path load opens; ".." is the parent of the current folder. */
    public void openPath(String path) {
        // ".." at a root, or at the roots list, leaves currentPath unchanged.
        if (path.equals("..")) {
            if (currentPath != null && !isRoot()) {
                int end = currentPath.lastIndexOf('/', currentPath.length() - 2);
                currentPath = currentPath.substring(0, end + 1);
            }
        } else {
            // Any other path is kept as given and opened directly by Connector.open, so it must be
            // a complete file URL.
            currentPath = path;
        }
    }

    /** Lists the folder at the current path, or opens the file there. */
    public void load() {
        start(TASK_LOAD);
    }

    /** True at a root folder such as file:///root1/ (or at the roots themselves). */
    public boolean isRoot() {
        if (currentPath == null) {
            return true;
        }
        return currentPath.indexOf('/', PREFIX.length()) >= currentPath.length() - 1;
    }

    private void listRoots() {
        // Cleared so isRoot is true and ".." does nothing until a path is set again.
        currentPath = null;
        Vector items = new Vector();
        Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
            String root = (String) roots.nextElement();
            items.addElement(fileItem(root, PREFIX + root, 0L));
        }
        if (active) {
            listener.onListReceived(LIST_ROOTS, items);
        }
    }

    private void loadPath() throws IOException {
        connection = (FileConnection) Connector.open(currentPath, Connector.READ);
        if (connection.isDirectory()) {
            Vector items = new Vector();
            Enumeration names = connection.list();
            while (names.hasMoreElements()) {
                items.addElement(fileItem((String) names.nextElement(), currentPath, 0L));
            }
            // Closed before the callback so the listener never runs while the connection is open;
            // the close in run's finally then has nothing left to do.
            closeFile();
            if (active) {
                listener.onListReceived(LIST_FOLDER, items);
            }
        } else {
            // A file: remember it for showPreview and keep browsing from its folder.
            filePath = currentPath;
            String folder = currentPath.substring(0, currentPath.lastIndexOf('/') + 1);
            // Name and size are read here because both need the connection, which is closed next.
            AccountInfo item = fileItem(connection.getName(), folder, connection.fileSize());
            closeFile();
            // The next load lists the file's folder, and ".." goes up from there.
            currentPath = folder;
            if (active) {
                listener.onNodeReceived(LIST_FOLDER, item);
            }
        }
    }

    /** Folder entries (and roots) end with '/'. */
    private static AccountInfo fileItem(String name, String folder, long size) {
        // The size is kept as a decimal string. Listed entries and roots are all created with 0.
        return new AccountInfo(name, name.endsWith("/"), folder, "" + size, null);
    }

    // ----- upload source -----

    /** Sends the file opened last through the screen's upload queue. */
    public void showPreview() {
        start(TASK_SEND_FILE);
    }

    /** Sends the given bytes (captured image, recorded voice) through the upload queue. */
    public void showData(byte[] bytes) {
        data = bytes;
        start(TASK_SEND_DATA);
    }

    /** setActive(false) stops a running job and its upload; its results are dropped. */
    public void setActive(boolean value) {
        // Nothing interrupts the worker thread. Loops stop between chunks or contacts, and later
        // listener calls are skipped.
        active = value;
        if (!value && screen != null) {
            screen.stopUpload();
        }
    }

    /** Stops whatever runs (file reading, upload) and releases the file. */
    public void stopPlayback() {
        // active goes false before the close, so whatever the interrupted read throws is not
        // reported.
        setActive(false);
        closeFile();
    }

    private void sendFile() throws IOException {
        if (screen == null || filePath == null) {
            return;
        }
        connection = (FileConnection) Connector.open(filePath, Connector.READ);
        // The total comes from fileSize and reaches beginUpload before any chunk is queued.
        long total = connection.fileSize();
        stream = connection.openInputStream();
        screen.beginUpload(total);
        byte[] buffer = new byte[CHUNK_SIZE];
        int count;
        // active is checked before each read, so a stop takes effect at the next chunk boundary.
        while (active && (count = readChunk(stream, buffer)) > 0) {
            // A full chunk reuses the buffer; this works because it is encoded to a string before
            // the next read. Example: a 10000-byte file gives 4096, 4096 and a copied 1808.
            byte[] part = buffer;
            if (count < CHUNK_SIZE) {
                part = new byte[count];
                System.arraycopy(buffer, 0, part, 0, count);
            }
            screen.queueChunk(Base64Codec.encode(part));
        }
        // A stopped upload gets no endUpload; it was already stopped through setActive.
        if (active) {
            screen.endUpload();
        }
    }

    private void sendData() {
        if (screen == null || data == null) {
            return;
        }
        screen.beginUpload(data.length);
        // Example: 10000 bytes give offsets 0, 4096 and 8192, and the last chunk has 1808 bytes.
        // Empty data calls beginUpload(0) and endUpload with no chunks in between.
        for (int offset = 0; active && offset < data.length; offset += CHUNK_SIZE) {
            int count = Math.min(CHUNK_SIZE, data.length - offset);
            byte[] part = new byte[count];
            System.arraycopy(data, offset, part, 0, count);
            screen.queueChunk(Base64Codec.encode(part));
        }
        if (active) {
            screen.endUpload();
        }
    }

    /** Fills the buffer as far as the stream allows; returns the bytes read, 0 at the end. */
    private static int readChunk(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        // A single read may return fewer bytes than asked, so reading repeats until the buffer is
        // full. A short result therefore means end of stream.
        while (total < buffer.length) {
            int n = in.read(buffer, total, buffer.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    private void closeFile() {
        try {
            // The stream is closed before its connection, and close errors are ignored. Both
            // fields are nulled so later calls are no-ops.
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
        }
        stream = null;
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        connection = null;
    }

    // ----- camera -----

    /** Takes a snapshot from the running camera preview. */
    public void setPlayer(VideoControl control) {
        videoControl = control;
        start(TASK_SNAPSHOT);
    }

    /** The captured image is shown: the "starting camera" dialog goes away. */
    public void begin() {
        if (manager != null) {
            manager.dismissDialog();
        }
    }

    private void takeSnapshot() throws Exception {
        if (videoControl == null) {
            return;
        }
        String encoding = AppController.getSettings().snapshotEncoding;
        // Same choice as SnapshotThread: no stored size means the device's current encoding.
        if (encoding == null || encoding.equals("")) {
            encoding = "encoding=" + MediaHelper.currentEncoding();
        }
        byte[] image = videoControl.getSnapshot(encoding);
        // Captured even after a stop, but delivered only while active.
        if (active) {
            listener.onBytesSent(image);
        }
    }

    // ----- phone book -----

    /** A phone-book contact with given and family name; numbers are added with addNumber. */
    public Bookmark createContact(String givenName, String familyName) {
        return new Bookmark(this, givenName, familyName);
    }

    /** Reads the phone's contacts that have a number. */
    public void importContacts() {
        start(TASK_IMPORT);
    }

    /** Writes the contacts into the phone's contact list. */
    public void exportContacts(Bookmark[] items) {
        exportItems = items;
        start(TASK_EXPORT);
    }

    private void readContacts() throws Exception {
        // Opened read-only and closed in the finally below, even when reading fails.
        ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
        Vector found = new Vector();
        try {
            Enumeration e = list.items();
            while (e.hasMoreElements()) {
                Contact c = (Contact) e.nextElement();
                int numbers = c.countValues(Contact.TEL);
                // Contacts without any phone number are skipped entirely.
                if (numbers == 0) {
                    continue;
                }
                String given = "";
                String family = "";
                if (c.countValues(Contact.NAME) > 0) {
                    String[] name = c.getStringArray(Contact.NAME, 0);
                    // The NAME array may be shorter or have empty slots, so each index is checked
                    // before it is read.
                    if (name.length > Contact.NAME_GIVEN && name[Contact.NAME_GIVEN] != null) {
                        given = name[Contact.NAME_GIVEN];
                    }
                    if (name.length > Contact.NAME_FAMILY && name[Contact.NAME_FAMILY] != null) {
                        family = name[Contact.NAME_FAMILY];
                    }
                } else if (c.countValues(Contact.FORMATTED_NAME) > 0) {
                    // Without a structured name, the formatted name becomes the given name and the
                    // family name stays "".
                    given = c.getString(Contact.FORMATTED_NAME, 0);
                }
                Bookmark contact = createContact(given, family);
                for (int i = 0; i < numbers; i++) {
                    // Each number is added together with its attribute bits.
                    contact.addHostPort(c.getString(Contact.TEL, i), c.getAttributes(Contact.TEL, i));
                }
                found.addElement(contact);
            }
        } finally {
            list.close();
        }
        Bookmark[] result = new Bookmark[found.size()];
        found.copyInto(result);
        // The list is built in full but delivered only if not stopped meanwhile.
        if (active) {
            listener.onConnectionsLoaded(result);
        }
    }

    private void writeContacts() throws Exception {
        ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
        try {
            // exportItems may be null, which writes nothing; active is checked before each
            // contact.
            for (int i = 0; exportItems != null && i < exportItems.length && active; i++) {
                Bookmark item = exportItems[i];
                Contact c = list.createContact();
                if (list.isSupportedField(Contact.NAME)) {
                    // Sized by the list itself; only the given and family slots are filled, the
                    // rest stay null.
                    String[] name = new String[list.stringArraySize(Contact.NAME)];
                    name[Contact.NAME_GIVEN] = item.getLabel();
                    name[Contact.NAME_FAMILY] = item.getKey();
                    c.addStringArray(Contact.NAME, Contact.ATTR_NONE, name);
                } else {
                    // Lists without NAME support get the display name as the formatted name.
                    c.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, item.getDisplayName());
                }
                String[] numbers = item.getHosts();
                int[] types = item.getPorts();
                for (int j = 0; numbers != null && j < numbers.length; j++) {
                    // types is read by the same index as numbers, so getPorts must be at least as
                    // long as getHosts.
                    c.addString(Contact.TEL, types[j], numbers[j]);
                }
                // Each contact is committed on its own, so contacts written before a stop or a
                // failure remain stored.
                c.commit();
            }
        } finally {
            list.close();
        }
        if (active) {
            listener.onDisconnected();
        }
    }
}
