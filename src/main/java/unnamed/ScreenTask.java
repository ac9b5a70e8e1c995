package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScreenTask implements Runnable {
	protected int delay;

	protected int spare;
	protected int savedOffset;

	protected boolean active;
	protected boolean visible;

	protected int selection;
	protected int kind;
	protected AppController2 app;
	protected BaseScreen parent;
	protected int x;
	protected int offset;
	protected int width;
	protected int mode;
	protected int option;
	protected int extra;
	protected int limit;
	private MediaController controller; 
	private int count;
	protected int extent;

	public void paint(Graphics g) {
	}

	public void setActive(boolean b) {
		this.active = b;
		this.refresh();
	}

	public void setSelection(int index) {
		this.selection = index;
	}

	/**
	 * When the parent shows a scroll thumb, 6 pixels are reserved at the right edge.
	 */
	public void updateOffset() {
		if (this.parent.getThumbHeight() > 0) {

			this.offset = this.parent.getScreenWidth() - 5 - 1;
			return;
		}
		this.offset = this.parent.getScreenWidth();
	}

	public ScreenTask(int kind, int x, int width, int mode, int option,
			int extra, BaseScreen parent) {
		this.kind = kind;
		this.x = x;
		this.option = option;
		this.extra = extra;
		this.width = width;
		this.mode = mode;
		this.parent = parent;
		this.app = AppController2.getInstance();
		updateOffset();
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setVisible(boolean b) {
		this.visible = b;
	}

	public void setParent(BaseScreen parent) {
		this.parent = parent;
	}

	/**
	 * This constructor is for timed media tasks; the screen fields stay unset, so updateOffset
	 * must not be called.
	 */
	public ScreenTask(MediaController controller, int mode, int delay) {
		this.controller = controller;
		this.mode = mode;
		this.delay = delay;
	}

	/**
	 * Synchronized, so a second run of the same task waits for the first one, including its
	 * initial delay.
	 */
	public synchronized void run() {
		this.sleepFor(this.delay);

		try {

			switch (this.mode) {
				default:
				break;

				// Mode 1 steps the controller every 80 ms for as long as it has more to do.
				case 1:
				while(MediaController.hasMore(controller)) {
					this.sleepFor(80);
					MediaController.setState(controller, 1);
					MediaController.advance(controller);
				}

					
				break;

				// Mode 2 stops a busy controller and clears its position, duration and index.
				case 2:

				if (MediaController.isBusy(controller)) {
					
		
					MediaController.reset(controller);
					MediaController.start(controller, true, MediaController.getTarget(controller));


						MediaController.setPosition(controller, 0);
						MediaController.setDuration(controller, 0);
					

						MediaController.setIndex(controller, -1);
					MediaController.setPlaying(controller, false);
				}
				break;

			}
		} catch (OutOfMemoryError err) {

			AppController2.handleOutOfMemory();
		}

	}

	/**
	 * An interrupt only ends the sleep early; it is not passed on.
	 */
	private void sleepFor(long duration) {
		try {
			Thread.sleep(duration);
		} catch (InterruptedException ie) {

		}
	}

	public void saveOffset() {
		this.savedOffset = this.offset;
	}

	public int getCount() {
		return this.count;
	}

	public int getLimit() {
		return this.limit;
	}

	public int getSelection() {
		return this.selection;
	}

	public boolean isActive() {
		return this.active;
	}

	public BaseScreen getParent() {
		return this.parent;
	}

	public int getDelay() {
		return this.delay;
	}

	/**
	 * Always returns 0, not the extra field.
	 */
	public int getExtra() {
		return 0;
	}

	public boolean isSelectable() {
		return false;
	}


	public boolean onPointerHit(int x, int y) {
		return false;
	}
	protected void refresh() {
		AppController2.getInstance().redraw();
	}

}
