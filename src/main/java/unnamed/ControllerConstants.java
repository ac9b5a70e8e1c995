package unnamed;

/**
 * Constants the roster items test against.
 */
public final class ControllerConstants {

    /** The capability a resource announces when it can take calls (voice). */
    public static final String FEATURE_CALLCONTROL = SessionManager.voiceFeature;

    /**
     * Private, so the class is never instantiated; only the constant is used.
     */
    private ControllerConstants() {
    }
}
