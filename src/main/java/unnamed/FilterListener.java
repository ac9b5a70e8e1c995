package unnamed;

/**
 * Marker type of the file screen (AttachmentScreen); no member is called through it.
 */
public interface FilterListener {
}
