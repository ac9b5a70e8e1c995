package unnamed;

/**
 * Callback with plain int codes for state and error, plus menu items.
 */
public interface InputListener {
    void onStateChanged(int i);

    void onErrorCode(int i);

    void onMessage(MenuItem menuItem);
}
