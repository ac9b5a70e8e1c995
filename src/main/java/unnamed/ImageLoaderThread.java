/*
 * Background thread that shrinks the screen's image to the display width and stores it back. It
 * then resets the screen and starts its worker. Running out of memory goes to
 * AppController2.handleOutOfMemory.
 */
package unnamed;

class ImageLoaderThread extends Thread {

	private final AttachmentScreen screen;

	ImageLoaderThread(AttachmentScreen screen) {
		this.screen = screen;
	}

	public void run() {
		AttachmentScreen.setHintVisible(this.screen, true);
		try {

			// 22 pixels are kept free: a 240-wide display gives width 218, and a 400x300 source
			// scales to 218x163.
			int width = AttachmentScreen.getDisplayWidth() - 5 - 1 - 16;
			// keeps the aspect ratio of the source image
			int height = width * AttachmentScreen.getImage(screen).getHeight() / AttachmentScreen.getImage(screen).getWidth();

			System.gc();

				AttachmentScreen.setImage(screen, TextUtil.scaleImage(AttachmentScreen.getImage(screen), width, height,
								false));

			screen.reset();
			AttachmentScreen.getWorker(screen).begin();
		} catch (OutOfMemoryError err) {

			AppController2.handleOutOfMemory();
		}
	}
}
