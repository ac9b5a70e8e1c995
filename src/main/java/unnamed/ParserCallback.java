package unnamed;

/**
 * Callback interface for receiving a parser.
 */
public interface ParserCallback {
	/**
	 * Deals with the given parser.
	 * 
	 * @param parser
	 *            the parser handed to the callback.
	 */
	void onParser(AppController parser);

}
