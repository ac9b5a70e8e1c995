package unnamed;

/**
 * Answers of a dialog (RosterActionScreen): onValueChanged for the left soft key, onCountChanged
 * for the right one, onIndexChanged when it times out. Each callback receives the dialog's type.
 */
public interface DialogListener {

    /**
     * newValue carries the dialog's type, not a changed value.
     */
    void onValueChanged(int newValue);

    void onCountChanged(int newValue);

    void onIndexChanged(int newValue);
}
