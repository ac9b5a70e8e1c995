package unnamed;

/**
 * TextUtil under the name some callers use; its static helpers are reached through this name.
 * Never instantiated.
 */
final class ImageUtils extends TextUtil {
	private ImageUtils() {
		// Private, so no other class can create one; only the static helpers are used.
		super(0, 0, 0, 0, null, null);
	}
}
