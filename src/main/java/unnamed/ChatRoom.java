package unnamed;

/**
 * A multi-user room. The generic text, rank and priority fields also carry the password and the
 * directory counts, through the accessors at the end.
 */
public class ChatRoom {

    private SystemInfo details;

    /**
     * Starts empty, so getText returns a non-null value until setText(null) is called.
     */
    private String text = "";

    public String name;

    /**
     * Set by any setText call, including one passing null or an empty string.
     */
    public boolean textSet;

    private boolean selected;

    public boolean joined;

    /**
     * Affiliation and role both start as the string "none".
     */
    public String affiliation = "none";

    public String role = "none";

    private int rank;

    private int priority;

    public void setText(String text) {
        this.textSet = true;
        this.text = text;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Exact, case-sensitive comparison; this room's name must be non-null.
     */
    public boolean isSameName(ChatRoom other) {
        return this.name.equals(other.name);
    }

    public boolean isSelected() {
        return this.selected;
    }

    public int getRank() {
        return this.rank;
    }

    public int getPriority() {
        return this.priority;
    }

    public SystemInfo getDetails() {
        return this.details;
    }

    public void initDetails() {
        // Replaces any earlier details; getDetails returns null until this has been called.
        this.details = new SystemInfo(this);
    }

    public String getText() {
        return this.text;
    }

    /**
     * Leaves name null, so isSameName cannot be called on this room until name is set.
     */
    public ChatRoom() {
    }

    public ChatRoom(String name) {
        this.name = name;
        // A null name leaves address null.
        if (name != null) {
            this.address = AppController2.roomJid(name);
        }
    }

    /** The room's JID. */
    public String address;

    /** The room is protected by a password. */
    public boolean encrypted;

    /** The other occupants seen in the room: nick -> {role, affiliation} (XEP-0045 presence). */
    public java.util.Hashtable occupants = new java.util.Hashtable();

    /** New messages arrived since the room was last shown. */
    public boolean unread;

    /**
     * Same rule as isSameName: this room's name must be set.
     */
    public boolean matches(ChatRoom other) {
        return isSameName(other);
    }

    public void setActive(boolean active) {
        setSelected(active);
    }

    /** The room password (kept as the room's text). */
    public void setPassword(String password) {
        setText(password);
    }

    public String getPassword() {
        return getText();
    }

    /** Occupants online, from the room directory (kept as rank). */
    public int getOnlineCount() {
        return getRank();
    }

    /** Maximum occupants, from the room directory (kept as priority). */
    public int getMaxOccupants() {
        return getPriority();
    }
}
