package unnamed;

/**
 * Listener for error and account update callbacks.
 */
public interface ErrorListener {

	/**
	 * Will get called on errors
	 * 
	 * @param error
	 *            the [Error] or [Exception]
	 */
	void onError(Throwable error);
	
	/**
	 * Will get called on account updates
	 * 
	 * @param old the previous account info
	 * @param latest the most recent account info
	 */
	void onUpdate(AccountInfo old, AccountInfo latest);
}
