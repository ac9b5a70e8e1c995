/*
 * Full-screen MIDP canvas that hands key input to AppController2 and lets its render draw the
 * whole screen. Width and height are static, so every instance shares the last size seen.
 * sizeChanged pushes a new size to BaseScreen and hides the current screen's menu before
 * redrawing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends Canvas {

	protected AppController2 appController;
	protected static int canvasWidth;
	protected static int canvasHeight;
	public int upKeyCode = getKeyCode(UP);
	public int downKeyCode = getKeyCode(DOWN);
        public int leftKeyCode = getKeyCode(LEFT);
        public int rightKeyCode = getKeyCode(RIGHT);
	public static boolean skipPaint = false;


	protected void keyReleased(int key) {
	}

	public int getCanvasWidth() {
		return this.canvasWidth;
	}

	public int getCanvasHeight() {
		return this.canvasHeight;
	}

	/**
	 * Each press goes first to handleKeyDown, then to handleKeyAction; key releases are not
	 * forwarded.
	 */
	protected void keyPressed(int key) {
		if (appController != null) {
			appController.handleKeyDown(key);
			appController.handleKeyAction(key);
		}
	}

	protected void keyRepeated(int key) {
		if (appController != null) {
			appController.handleKeyRepeat(key);
		}
	}

	public BaseCanvas(AppController2 app) {
		setFullScreenMode(true);
		this.appController = app;
		canvasWidth = getWidth();
		canvasHeight = getHeight();
	}

	protected void sizeChanged(int w, int h) {
		// A height drop at the same width is ignored, e.g. 240x320 to 240x260 keeps 320; any other
		// change is applied.
		if (canvasWidth == w && h < canvasHeight){
			return;
		}
		canvasWidth = w;
		canvasHeight = h;
		BaseScreen.setScreenSize(w, h);

		BaseScreen screen = AppController2.getInstance().getCurrentScreen();
		if (screen != null) {
			screen.setMenuVisible(false);
		}
		AppController2.getInstance().redraw();
		repaint();
	}


	public void paint(Graphics g) {
	  if (skipPaint){
	    skipPaint=false;
	  }
		setFullScreenMode(true);
		if (appController != null) {
			appController.render(g);
		}
	}
}
