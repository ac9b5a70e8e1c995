package unnamed;

/**
 * The user's own record, kept on the phone by AppController (getUserSettings, getPresenceState,
 * getGroupTemplate): the own presence, the home page, the roster view options and the name.
 */
public class UserSettings {

    /** A home page is set (jid holds its address). */
    public boolean enabled;
    /** The home page address. */
    public String jid;
    /** Contacts are used without a connection (the phone book instead of the address book). */
    public boolean offlineMode;
    /** The user has confirmed going invisible once. */
    public boolean invisibleConfirmed;
    /** Own presence: 0 online, 2 away, 4 dnd, 5 invisible. */
    public int status;
    /** Roster view: offline contacts hidden (a new group starts with it too). */
    public boolean hideOffline;
    /** Roster view: contacts sorted by network first (a new group starts with it too). */
    public boolean sortByNetwork;
    /**
     * Names start empty rather than null, so they can be joined or measured before the user sets
     * them.
     */
    public String firstName = "";
    public String lastName = "";
}
