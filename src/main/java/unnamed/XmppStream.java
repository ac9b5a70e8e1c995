package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

/**
 * Builds incoming stanzas from parser callbacks into element trees and writes outgoing XML; the
 * constructor opens the stream and starts a reader thread running run().
 */
public class XmppStream implements XmlHandler, Runnable {
	private InputStream input;
	private OutputStream output;
	private OutputStreamWriter writer;
	private AppController parser;
	private XmlElement currentElement;
	/** Flag to suppress reporting of the current element when popping it. */
	private boolean suppressPop;
	/** Dispatches stream related callbacks. */
	private TaskQueue dispatcher = new TaskQueue();
	private SessionManager listener;
	private volatile boolean stopped;
	private SocketConnectThread connection;

	public void setListener(SessionManager listener) {
		dispatcher.setListener(listener);
	}

	/** Counts the bytes read from in into the traffic statistics. */
	static InputStream countingInput(final InputStream in) {
		return new InputStream() {
			public int read() throws IOException {
				int b = in.read();
				if (b != -1) {
					AppController.addReceivedBytes(1);
				}
				return b;
			}

			public int read(byte[] buf, int off, int len) throws IOException {
				int n = in.read(buf, off, len);
				if (n > 0) {
					AppController.addReceivedBytes(n);
				}
				return n;
			}

			public int available() throws IOException {
				return in.available();
			}

			public void close() throws IOException {
				in.close();
			}
		};
	}

	// XmlHandler, called by the parser: start tag, character data, end tag, end of document
	public void startTag(String name, Hashtable attributes) {
		startElement(name, attributes);
	}

	public void text(String text) {
		appendText(text);
	}

	public void endTag(String name) {
		endElement(name);
	}

	public void endDocument() {
	}

	public void sendOpenStream() throws IOException {
		XmlElement header = AppController2.createStreamHeader();
		writeElement(header);
	}

	/**
	 * Suppresses reporting of current element when popping the current element.
	 */
	public void setSuppressPop() {
		suppressPop = true;
	}

	/**
	 * Permanently stops the read-loop stopping to parse more data and not calling
	 * the handler anymore.
	 */
	public void halt() {
		stopped = true;
		if (parser != null) {
			parser.stop();
		}
	}

	public void appendText(String txt) {
		if (currentElement != null) {
			currentElement.appendText(txt);
		}
	}

	/**
	 * A finished child is attached to its parent; only a finished top-level element is dispatched,
	 * unless setSuppressPop was called, and that flag clears after one use.
	 */
	public void endElement(String name) {
		if (currentElement != null) {
			XmlElement parent = currentElement.getParent();
			if (parent != null) {
				parent.addChild(currentElement);
			} else {
				if (!suppressPop) {
					dispatcher.enqueue(currentElement);
				}
				suppressPop = false;
				currentElement = null;
			}
			currentElement = parent;
		}
	}

	/**
	 * Elements named iq, presence and message get their own element types; any other name, apart
	 * from the stream header, becomes a plain XmlElement nested under the current element.
	 */
	public void startElement(String name, Hashtable attributes) {
		if (name.equals("iq")) {
			currentElement = new IqStanza(currentElement, attributes);
		} else if (name.equals("presence")) {
			currentElement = new Presence(currentElement, attributes);
		} else if (name.equals("message")) {
			currentElement = new MessageStanza(currentElement, attributes);
		} else if (name.equals("stream:stream")) {
			XmlElement element = new XmlElement(name, null, attributes);
			dispatcher.enqueue(element);
			// the stream header is dispatched right away and does not become the current element
		} else {
			currentElement = new XmlElement(name, currentElement, attributes);
		}

	}

	/**
	 * The stream header is written before the parser and reader thread exist, so no reply can be
	 * parsed before the header has been sent.
	 */
	public XmppStream(SocketConnectThread connection, SessionManager listener) throws IOException {
		this.listener = listener;
		setListener(listener);
		output = connection.openOutput();
		input = connection.openInput();
		input = countingInput(input);
		this.connection = connection;
		if (AppController2.needsUtf8Writer()) {
			writer = new OutputStreamWriter(output, "UTF-8");
		}
		sendOpenStream();
		parser = new AppController(this);
	}

	/** Starts reading, once the session manager holds the stream: the replies to the features go to it. */
	public void start() {
		new Thread(this).start();
	}

	/**
	 * The byte count passed to the listener comes from getBytes() in the platform default
	 * encoding, even when the writer encodes in UTF-8.
	 */
	public void write(String data) throws IOException {
		if (writer == null) {
			output.write(data.getBytes());
		} else {
			writer.write(data);
			writer.flush();
		}
		if (listener != null) {
			listener.onBytesWritten(data.getBytes().length);
		}
	}

	public void writeElement(XmlElement xml) throws IOException {
		if (writer == null) {
			byte[] serializedXml = xml.toBytes();
			output.write(serializedXml);
			output.flush();
			if (listener != null) {
				listener.onBytesWritten(serializedXml.length);
			}
		} else {
			write(xml.toString());
		}
	}

	/**
	 * Sends the closing stream tag before closing the streams; a broken connection that fails the
	 * tag still has them closed, while any later IOException ends the sequence and the rest is
	 * skipped.
	 */
	public void disconnect() {
		try {
			write("</stream:stream>");
		} catch (IOException e) {
		}
		try {
			parser.stop();
			if (writer != null) {
				writer.close();
			}
			output.close();
			input.close();
			connection.close();
		} catch (IOException e) {
		}
	}

	/**
	 * When parsing ends without an exception and halt() was never called, the end of the stream is
	 * reported as an exception with a null cause.
	 */
	public void run() {
		try {
			InputStreamReader in = new InputStreamReader(input);
			parser.parse(in);
			in.close();
			input.close();
			if (!stopped) {
				dispatcher.reportException(null);
			}
		} catch (OutOfMemoryError e) {
			AppController2.handleOutOfMemory();
		} catch (Exception e) {
			dispatcher.reportException(e);
		}

	}
}
