package unnamed;

/**
 * Told by the session when an event arrives: 1 a chat message, 2 and 3 other message events
 * (SessionManager.setSessionEventListener).
 */
public interface SessionEventListener {

    /**
     * Only the bare event code is passed, so listeners branch on its value.
     */
    void notifyEvent(int event);
}
