/*
 * Takes one camera snapshot on a background thread through the host screen's video control and
 * reports its size in kilobytes. Media and security errors show dialog 40 to the listener, and a
 * lack of memory releases memory instead. Every path, including the early returns, closes the
 * player and clears the player and video control.
 */
package unnamed;

import javax.microedition.media.MediaException;

class SnapshotThread extends Thread {
	private final OptionsScreen snapshotHost;
	private final OptionsScreen listener;

	SnapshotThread(OptionsScreen snapshotHost, OptionsScreen listener) {
		this.snapshotHost = snapshotHost;
		this.listener = listener;
	}

	public void run() {
		byte[] data;
		String encoding;
		// An empty selected encoding falls back to "encoding=" followed by the current encoding.
		String imageEncoding = OptionsScreen.getSelectedEncoding(snapshotHost);
		if (imageEncoding.equals("")) {
			encoding = "encoding=" + MediaHelper.currentEncoding();
		} else {
			encoding = imageEncoding;
		}
		try {
			data = OptionsScreen.getVideoControl(snapshotHost).getSnapshot(encoding);
			String size = ImageUtils.formatSize(ImageUtils.toKilobytes(data.length));
			OptionsScreen.getController(snapshotHost).showMessage(SystemInfo.getString((short) 387, size), false, false);
		} catch (MediaException e) {
			OptionsScreen.getController(snapshotHost).showDialog(40, null, SystemInfo.getString((short) 300), this.listener);
			return;
		} catch (SecurityException e2) {
			OptionsScreen.getController(snapshotHost).showDialog(40, null, SystemInfo.getString((short) 317), this.listener);
			return;
		} catch (OutOfMemoryError e3) {
			DeviceContext.releaseMemory();
			return;
		} finally {
			// The player is closed before its reference and the video control are cleared, so a
			// later snapshot starts without them.
			if (OptionsScreen.getPlayer(snapshotHost) != null) {
				OptionsScreen.getPlayer(snapshotHost).close();
			}
			OptionsScreen.setPlayer(snapshotHost, null);
			OptionsScreen.setVideoControl(snapshotHost, null);
		}
	}
}
