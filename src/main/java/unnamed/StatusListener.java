package unnamed;

/**
 * Callback interface for status text updates.
 */
public interface StatusListener {
	/**
	 * Passes the given status text on.
	 * 
	 * @param status
	 *            status text.
	 */
	void onStatus(String status);

}
