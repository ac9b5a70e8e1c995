package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Either a list item placed on a BaseScreen, or a timed task run on a thread with the
 * ItemListPanel constructor; only the latter does anything in run.
 */
public class ScreenItem implements Runnable {
	protected int delay;

	protected int spare;
	protected int clientWidth; // the width saved by saveOffset

	protected boolean active;
	protected boolean visible;

	protected int selection;
	protected AppController2 app;
	protected BaseScreen parent;
	protected int x;
	protected int offset;
	protected int width;
	protected int mode;
	protected int limit;
	private ItemListPanel controller; 

	/*
	 * Items are built as (x, anchor, top, bottom, left, right padding, parent) and placed by
	 * setY. The item classes read these values under their own names, so each value is kept here
	 * under all of them and they are written together (constructor, setY, setFocused, setParent).
	 */
	protected int centerX, left; // x
	protected int anchor, alignment, lastKey; // the Graphics anchor
	protected int topPad, paddingTop;
	protected int bottomPad, paddingBottom;
	protected int paddingLeft, leftMargin, leftPadding, indent;
	protected int rightPad, paddingRight, rightMargin, rightPadding;
	protected int y, headerOffset, baseY, top; // the item's top on the screen
	protected int height;
	protected BaseScreen screen, bounds, manager; // the parent screen
	protected boolean selected, highlighted, screenSelected; // the focus, set by setFocused
	protected boolean selectable;
	protected AppController2 dispatcher; // the controller, as app
	private int count;
	protected int extent;

	public void paint(Graphics g) {
	}

	public void setActive(boolean b) {
		// Redraws the whole application on every call, even when the value does not change.
		this.active = b;
		this.refresh();
	}

	public void setIndex(int index) {
		this.selection = index;
	}

	/**
	 * When the parent shows a scroll thumb, 6 pixels are reserved at the right edge.
	 */
	public void updateOffset() {
		if (this.parent.getThumbHeight() > 0) {

			// Example: with a thumb on a 240-pixel screen, offset is 234.
			this.offset = this.parent.getScreenWidth() - 5 - 1;
			return;
		}
		this.offset = this.parent.getScreenWidth();
	}

	public ScreenItem(int x, int anchor, int topPad, int bottomPad, int leftPad,
			int rightPad, BaseScreen parent) {
		// Every alias is written with the same value; assigning only one of them directly makes
		// the item classes disagree.
		this.x = this.centerX = this.left = x;
		this.anchor = this.alignment = this.lastKey = anchor;
		this.topPad = this.paddingTop = topPad;
		this.bottomPad = this.paddingBottom = bottomPad;
		this.paddingLeft = this.leftMargin = this.leftPadding = this.indent = leftPad;
		this.rightPad = this.paddingRight = this.rightMargin = this.rightPadding = rightPad;
		// Must come before updateOffset, which reads parent; a null parent fails there.
		setParent(parent);
		// Items take input until their screen switches them off with setActive(false).
		this.active = true;
		this.app = this.dispatcher = AppController2.getInstance();
		updateOffset();
		// width starts equal to offset. clientWidth stays 0 until saveOffset runs.
		this.width = this.offset;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setVisible(boolean b) {
		this.visible = b;
	}

	public void setParent(BaseScreen parent) {
		this.parent = this.screen = this.bounds = this.manager = parent;
	}

	/** The screen moves its focus onto (true) or off (false) this item. */
	public void setFocused(boolean focused) {
		this.selected = this.highlighted = this.screenSelected = focused;
	}

	public boolean isFocused() {
		return this.selected;
	}

	public void setOwner(BaseScreen parent) {
		setParent(parent);
	}

	public void setY(int y) {
		this.y = this.headerOffset = this.baseY = this.top = y;
	}

	public int getY() {
		return this.y;
	}

	/**
	 * The space the item takes in its screen's list: its own height plus top and bottom padding.
	 * Items that size themselves otherwise override getTotalHeight.
	 */
	public int getHeight() {
		return getTotalHeight();
	}

	public int getTotalHeight() {
		// height is 0 until set. Example: height 20 with pads 2 and 3 takes 25 pixels.
		return this.height + this.topPad + this.bottomPad;
	}

	/**
	 * A key event (key code, game action) reaching the focused item; true when it was used.
	 */
	public boolean handleKey(int keyCode, int action) {
		return onKey(keyCode, action);
	}

	/** Recomputes the width left beside the parent's scroll thumb. */
	public void clearCache() {
		updateOffset();
	}

	/** Takes over the width computed by clearCache. */
	public void recalculate() {
		saveOffset();
	}

	/**
	 * This constructor is for timed media tasks; the screen fields stay unset, so updateOffset
	 * must not be called.
	 */
	public ScreenItem(ItemListPanel controller, int mode, int delay) {
		this.controller = controller;
		this.mode = mode;
		this.delay = delay;
	}

	/**
	 * Synchronized, so a second run of the same task waits for the first one, including its
	 * initial delay.
	 */
	public synchronized void run() {
		// The delay in milliseconds applies in every mode, including the default one, which does
		// nothing afterwards.
		this.sleepFor(this.delay);

		try {

			switch (this.mode) {
				default:
				break;

				// Mode 1 steps the controller every 80 ms for as long as it has more to do.
				case 1:
				// Waits 80 ms before each step, then sets state 1 and advances, until hasMore
				// turns false.
				while(ItemListPanel.hasMore(controller)) {
					this.sleepFor(80);
					ItemListPanel.setState(controller, 1);
					ItemListPanel.advance(controller);
				}

					
				break;

				// Mode 2 stops a busy controller and clears its position, duration and index.
				case 2:

				if (ItemListPanel.isBusy(controller)) {
					
		
					// Reset and restart come first; position, duration, index and playing are
					// cleared only afterwards.
					ItemListPanel.reset(controller);
					ItemListPanel.start(controller, true, ItemListPanel.getTarget(controller));


						ItemListPanel.setPosition(controller, 0);
						ItemListPanel.setDuration(controller, 0);
					

						ItemListPanel.setIndex(controller, -1);
					ItemListPanel.setPlaying(controller, false);
				}
				break;

			}
		} catch (OutOfMemoryError err) {

			// Only an OutOfMemoryError is caught; any other error ends the thread.
			AppController2.handleOutOfMemory();
		}

	}

	/**
	 * An interrupt only ends the sleep early; it is not passed on.
	 */
	private void sleepFor(long duration) {
		try {
			// delay must not be negative. Thread.sleep rejects it, and that exception is not
			// caught here.
			Thread.sleep(duration);
		} catch (InterruptedException ie) {

		}
	}

	public void saveOffset() {
		this.clientWidth = this.offset;
	}

	public void initBounds() {
		saveOffset();
	}

	public int getCount() {
		return this.count;
	}

	public int getLimit() {
		return this.limit;
	}

	public int getIndex() {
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
	 * Always returns 0.
	 */
	public int getExtra() {
		return 0;
	}

	public boolean isSelectable() {
		// Returns false regardless of the selectable field.
		return false;
	}


	public boolean onKey(int keyCode, int action) {
		return false;
	}
	protected void refresh() {
		AppController2.getInstance().redraw();
	}

}
