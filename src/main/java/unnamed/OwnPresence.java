package unnamed;

/**
 * What the own presence carries (AppController.getOwnPresence): the status text and nickname
 * sent with it and the presence mode (0 online, 2 away, 4 dnd, 5 invisible).
 */
public class OwnPresence {

    private final String statusText;
    private final String nickname;
    /**
     * Unlike the text and nickname, presenceMode is public and not final, so it can change after
     * construction.
     */
    public int presenceMode;

    public OwnPresence(String statusText, String nickname, int presenceMode) {
        this.statusText = statusText;
        this.nickname = nickname;
        this.presenceMode = presenceMode;
    }

    /** The status text of the own presence. */
    public String getStatusText() {
        return statusText;
    }

    /** The own nickname (XEP-0172) of the own presence. */
    public String getNickname() {
        return nickname;
    }
}
