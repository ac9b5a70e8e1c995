package unnamed;

/**
 * Each callback receives the value after the change.
 */
public interface ActionListener2 {

    void onValueChanged(int newValue);

    void onCountChanged(int newValue);

    void onIndexChanged(int newValue);
}
