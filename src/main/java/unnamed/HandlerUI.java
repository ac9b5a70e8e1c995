package unnamed;

/**
 * Platform UI handler made by the MIDlet in startApp: it hands control to the MIDlet's
 * startPoint() and passes connection URLs through (QueryTheUrl) before they are opened.
 */
public class HandlerUI {

    public HandlerUI(HandlerUIIFace owner) {
        // startPoint runs on the caller's thread before this constructor returns.
        owner.startPoint();
    }

    /**
     * This platform needs no connection suffix, so the URL is returned as it is.
     */
    public static String QueryTheUrl(String url) {
        return url;
    }
}
