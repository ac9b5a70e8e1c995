package unnamed;

/**
 * Name under which the controller reaches MediaHelper's icons, fonts and language list.
 */
public class UiResources extends MediaHelper {
}
