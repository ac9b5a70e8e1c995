/*
 * Device stand-in: the phone's address book (JSR-75 PIM), which MicroEmulator does not ship. Only
 * the members the app calls. The contact list is kept in a text file, one contact a line:
 * given TAB family TAB formatted name, then TAB attribute:number for each telephone number.
 * The file is the system property pim.contacts.file, by default pim-contacts.txt.
 */
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM() {
                public PIMList openPIMList(int type, int mode) throws PIMException {
                    if (type != CONTACT_LIST) {
                        throw new PIMException("list type not supported: " + type);
                    }
                    return new FileContactList(System.getProperty("pim.contacts.file", "pim-contacts.txt"));
                }
            };
        }
        return instance;
    }

    public abstract PIMList openPIMList(int type, int mode) throws PIMException;
}
