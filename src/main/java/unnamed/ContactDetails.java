package unnamed;

/**
 * The contact a contact query is about (SessionManager.sendContactQuery); nothing reads a member
 * of it yet.
 */
public class ContactDetails {
}
