package unnamed;

/**
 * The MIDlet side that HandlerUI calls back once the platform UI may be used.
 */
public interface HandlerUIIFace {

    /**
     * Called from the HandlerUI constructor, before that constructor returns.
     */
    void startPoint();
}
