/*
 * Callbacks for a named command string, a back event and a close event.
 */
package unnamed;

public interface CommandListener {
  void onCommand(String command);
  void onBack();
  void onClose();
}
