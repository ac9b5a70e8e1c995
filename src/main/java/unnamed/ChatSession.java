package unnamed;

/**
 * The saved chat draft: the unsent text and whether an alert is still pending for it
 * (SystemInfo.getChatSession / storeChatSession).
 */
public class ChatSession {

    /**
     * Starts as an empty string rather than null.
     */
    public String draft = "";
    /**
     * False until a caller sets it.
     */
    public boolean pendingAlert;
}
