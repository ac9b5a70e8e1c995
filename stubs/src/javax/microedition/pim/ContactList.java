/* Device stand-in: JSR-75 ContactList, the members the app calls (see PIM). */
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();
}
