package unnamed;

/**
 * Callback listener for received stanzas and elements.
 */
public interface StanzaListener {

	/**
	 * Called when a response stanza is available.
	 * 
	 * @param response
	 *            the received response element.
	 * @param size
	 *            size value passed along with the stanza.
	 */
	void onStanza(IqStanza response, int size);

	/**
	 * Called when an XML element is received.
	 * 
	 * @param element
	 *            Element node that has been received.
	 */
	void onElement(XmlElement element);

}
