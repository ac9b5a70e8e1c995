package unnamed;

/**
 * Receives the text typed into an InputTextBox.
 */
public interface TextInputListener {
	/**
	 * Passes the entered text on: the text on OK, null on Cancel.
	 * 
	 * @param text
	 *            the entered text.
	 */
	void onTextEntered(String text);

}
