package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one frame of an animation, with optional wrapped text to its right; the item cannot be
 * selected and ignores pointer hits.
 */
public class AnimatedIconItem extends ScreenItem {
	private String text;
	private Image[] frames;
	private Font font;
	/** Flag indicating if the item is animated or not (animated by default) */
	private boolean active, centered, finished;
	private int frameWidth = 0;
	private int interval;
	private int frameIndex = 0;
	private int textOffset;
	private int fontHeight;

	public boolean isSelectable() {
		return false;
	}

	public boolean onKey(int keyCode, int action) {
		return false;
	}

	/**
	 * Returns the index before incrementing it; callers wrap it with wrapFrameIndex so paint stays
	 * within the frames array.
	 */
	static int nextFrame(AnimatedIconItem item) {
		return item.frameIndex++;
	}

	static int wrapFrame(AnimatedIconItem item, int count) {
		return item.frameIndex %= count;
	}

	/**
	 * Sets the text that shall be rendered next to the animation.
	 * 
	 * @param txt
	 *            the text to draw; null keeps the current text.
	 */
	public void setText(String txt) {
		layoutText(txt);
		refresh();
	}

	static void refresh(AnimatedIconItem item) {
		item.refresh();
	}

	static Image[] getFrames(AnimatedIconItem item) {
		return item.frames;
	}

	static boolean isActive(AnimatedIconItem item) {
		return item.active;
	}

	static int getInterval(AnimatedIconItem item) {
		return item.interval;
	}

	public int getTotalHeight() {
		return height + super.paddingTop + paddingBottom;
	}

	/**
	 * Once finished is true, startAnimation does nothing, even though active is true again.
	 */
	public void reset() {
		finished = true;
		active = true;
	}

	/**
	 * Starts the animation loop in a new thread if the item is active and not
	 * finished.
	 */
	public void startAnimation() {
		// Clearing active before the thread starts keeps a second call from starting a second
		// FrameLoop.
		if (active && !finished) {
			active = false;
			new Thread(new FrameLoop(this)).start();
		}
	}

	/**
	 * Layouts the text by wrapping it depending on the visual width of the
	 * render area.
	 * 
	 * @param txt
	 *            text set to be displayed
	 */
	private void layoutText(String txt) {
		if (txt != null) {
			// Four pixels are reserved between the frame and the text, matching the gap paint uses
			// when drawing the text.
			text = TextUtil.wrapText(font, width - leftPadding - rightPadding - 4 - frameWidth, txt);
		}
	}

	public void paint(Graphics g) {
		int offset = 0;
		// When the item is centered on its parent, it is shifted left by half the menu depth,
		// rounded up to an even number. Example: a depth of 5 becomes 6, so the shift is 3.
		if (centered && parent != null && x == parent.getScreenWidth() / 2) {
			int offx = BaseScreen.getNextMenuDepth();
			if (offx % 2 != 0) offx++;
			offset = offx / 2;
		}
		if (text != null) {
			g.setColor(0x000000);
			g.setFont(font);
			int drawY = y + paddingTop + textOffset;
			// fontHeight was stored 4 pixels larger than the font height, so subtracting 4 here
			// centers on the real font height.
			int lh = fontHeight - 4;
			drawY += (height - lh)/2;
			g.drawString(text, x + frameWidth + 4 - offset, drawY, Graphics.LEFT | Graphics.BASELINE);
		}
		// frameIndex must be within the frames' range here; the text-only constructor leaves frames
		// null when no sprite is given, and only the text is drawn.
		Image frame = frames != null ? frames[frameIndex] : null;
		if (frame != null) {
			int drawY = y + paddingTop;
			if (false) {
				drawY += (height - frame.getHeight()) / 2;
			}
			g.drawImage(frame, x-offset, drawY, anchor);
		}
		if (false) {
			int ly = y + getTotalHeight() - 1;
			g.setColor(0xcd3400);
			g.drawLine(0, ly, screen.getScreenWidth(), ly);
		}
	}

	/**
	 * Creates a new plain animation item without any icon or text
	 * 
	 * @param x
	 *            leftmost offset of the items render position on the canvas
	 * @param anchor
	 *            Graphics anchor of the items render position on the canvas
	 * @param topPad
	 *            padding space above the text on the canvas
	 * @param bottomPad
	 *            padding space below the text on the canvas
	 * @param leftPad
	 *            padding space to the left of the text on the canvas
	 * @param rightPad
	 *            padding space to the right of the text on the canvas
	 * @param parent
	 *            screen containing the item
	 * @param frames
	 *            collection of the animation frames
	 * @param interval
	 *            number of frames each sprite in frames is shown
	 */
	public AnimatedIconItem(int x, int anchor, int topPad, int bottomPad, int leftPad, int rightPad, BaseScreen parent, Image[] frames, int interval) {
		super(x, anchor, topPad, bottomPad, leftPad, rightPad, parent);
		active = true;
		centered = false;
		finished = false;
		this.frames = frames;
		this.interval = interval;
		// The item height and frame width grow to the largest frame, so every frame fits inside
		// the item.
		if (this.frames != null) {
			for (int i = 0; i < this.frames.length; i++) {
				if (this.frames[i].getHeight() > height) {
					height = this.frames[i].getHeight();
				}
				if (this.frames[i].getWidth() > frameWidth) {
					frameWidth = this.frames[i].getWidth();
				}
			}
		}
		width = screen.getScreenWidth() - 5 - 1 - this.x;
		// This reads the anchor set by the superclass constructor, and it replaces the false
		// assigned above.
		centered = (anchor & Graphics.HCENTER) == Graphics.HCENTER;
	}

	/**
	 * Creates a new animation item for regular {@link BaseScreen} based
	 * screens.
	 * 
	 * @param x
	 *            leftmost offset of the items render position on the canvas
	 * @param anchor
	 *            Graphics anchor of the items render position on the canvas
	 * @param topPad
	 *            padding space above the text on the canvas
	 * @param bottomPad
	 *            padding space below the text on the canvas
	 * @param leftPad
	 *            padding space to the left of the text on the canvas
	 * @param rightPad
	 *            padding space to the right of the text on the canvas
	 * @param parent
	 *            screen containing the item
	 * @param spt
	 *            sprite containing the animation frames
	 * @param spriteCount
	 *            number of sprites used for the animation
	 * @param stacked
	 *            flag indicating if the animation is stacked vertically or
	 *            horizontally
	 * @param interval
	 *            number of frames each sprite in frames is shown
	 * @param text
	 *            text that is displayed next to the animation
	 * @param font
	 *            font used for drawing the text
	 */
	public AnimatedIconItem(int x, int anchor, int topPad, int bottomPad, int leftPad, int rightPad, BaseScreen parent, Image spt, int spriteCount, boolean stacked, int interval, String text, Font font) {
		this(x, anchor, topPad, bottomPad, leftPad, rightPad, parent, null, interval);
		if (font == null) {
			this.font = MediaHelper.getPlainFont(MediaHelper.getMenuFontSize());
		} else {
			this.font = font;
		}
		this.textOffset = MediaHelper.getBaseline(this.font);
		// Splits a sprite sheet into spriteCount frames of equal size, laid side by side or
		// stacked. Example: a 120 pixel wide strip with 4 sprites gives 30 pixel frames, and frame
		// 2 is drawn from offset -60.
		if (spt != null && spriteCount > 0) {
			if (!stacked) {
				this.height = spt.getHeight();
				this.frameWidth = spt.getWidth() / spriteCount;
				frames = new Image[spriteCount];
				for (int i = 0; i < spriteCount; i++) {
					Image fi = Image.createImage(frameWidth, height);
					fi.getGraphics().drawImage(spt, -(i * frameWidth), 0, Graphics.LEFT | Graphics.TOP);
					frames[i] = fi;
				}
			} else {
				this.height = spt.getHeight() / spriteCount;
				this.frameWidth = spt.getWidth();
				frames = new Image[spriteCount];
				for (int i = 0; i < spriteCount; i++) {
					Image fi = Image.createImage(frameWidth, height);
					fi.getGraphics().drawImage(spt, 0, -(i * height), Graphics.LEFT | Graphics.TOP);
					frames[i] = fi;
				}
			}
		}
		// The font must be chosen before this point and before layoutText, because text wrapping
		// measures with it.
		fontHeight = this.font.getHeight()+4;
		layoutText(text);
	}

	public int getPreferredHeight() {
		return getTotalHeight();
	}

	/** Ends the animation for good. */
	public void stop() {
		reset();
	}
}
