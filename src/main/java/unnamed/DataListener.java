/*
 * Load callbacks: a progress total and steps, then a list, byte or image result.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public interface DataListener {
	void onProgressStart(int total);
	void onProgress(int current);
	void onList(Vector entries);
	void onBytes(byte[] data);
	void onImage(Image image);
}
