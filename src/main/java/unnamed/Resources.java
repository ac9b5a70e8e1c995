package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The installed language (its code and the pack's bytes, kept in the record store "NLang":
 * record 1 the code, record 2 the pack) and small record-store helpers; the strings, settings and
 * font sizes are AppController's, reached here under the names MediaHelper uses.
 */
public class Resources {

    static final String LANGUAGE_STORE = "NLang";

    private static String language;
    private static byte[] pack;
    /**
     * Set before the reads, so missing records are not looked up again on later calls.
     */
    private static boolean loaded;

    private Resources() {
    }

    public static String getText(short id) {
        return AppController.getText(id);
    }

    public static AppSettings getSettings() {
        return AppController.getSettings();
    }

    public static int getFontSize(Font font) {
        return AppController.getFontSize(font);
    }

    /** The domain the IM gateways live under, e.g. "live." + getGatewayDomain(). */
    public static String getGatewayDomain() {
        return SystemInfo.getServerDomain();
    }

    private static void load() {
        if (!loaded) {
            loaded = true;
            byte[] code = readRecord(LANGUAGE_STORE, 1);
            if (code != null) {
                // Stays null when record 1 is missing or empty, so getLanguage gives "".
                language = utf8(code);
            }
            pack = readRecord(LANGUAGE_STORE, 2);
        }
    }

    /** The installed language's code, "" before any is chosen. */
    public static String getLanguage() {
        load();
        return language == null ? "" : language;
    }

    public static void setLanguage(String code) {
        load();
        // The in-memory value changes before the write. writeRecord ignores store errors, so this
        // run keeps the new code even if saving fails.
        language = code;
        // A null code is stored as an empty record, which readRecord reads back as null.
        writeRecord(LANGUAGE_STORE, 1, bytes(code == null ? "" : code));
    }

    /** The stored language pack, null when none is stored. */
    public static byte[] getStoredPack() {
        load();
        return pack;
    }

    static void setStoredPack(byte[] data) {
        load();
        pack = data;
        // null is stored as an empty record, so the next run reads no pack.
        writeRecord(LANGUAGE_STORE, 2, data == null ? new byte[0] : data);
    }

    static String utf8(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Falls back to the platform default charset.
            return new String(data);
        }
    }

    static byte[] bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    /** Record id of a store, or null when the store or record is missing or empty. */
    static byte[] readRecord(String store, int id) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            // Record ids start at 1. An id below getNextRecordID may still be deleted; the
            // resulting RecordStoreException also yields null.
            if (id < rs.getNextRecordID()) {
                byte[] data = rs.getRecord(id);
                return (data == null || data.length == 0) ? null : data;
            }
        } catch (RecordStoreException e) {
        } finally {
            close(rs);
        }
        return null;
    }

    /** Writes record id, adding empty records before it when the store is shorter. */
    static void writeRecord(String store, int id, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            // New records take getNextRecordID as their id, so empty ones fill the gap. Example:
            // writing id 2 into a new store adds records 1 and 2, then sets 2.
            while (rs.getNextRecordID() <= id) {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(id, data, 0, data.length);
        } catch (RecordStoreException e) {
        } finally {
            close(rs);
        }
    }

    static boolean storeExists(String store) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when the MIDlet has no stores.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(store)) {
                return true;
            }
        }
        return false;
    }

    static void deleteStore(String store) {
        try {
            // A missing store, or one still open, leaves everything as it was without any error.
            RecordStore.deleteRecordStore(store);
        } catch (RecordStoreException e) {
        }
    }

    static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }
}
