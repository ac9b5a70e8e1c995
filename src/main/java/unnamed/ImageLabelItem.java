/*
 * A non-selectable item that draws an image with an optional text label to its right. Its height
 * is the taller of the image and the label font.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLabelItem extends ScreenItem {
	private Image image;
	private String text;
	private int textOffset;
	private Font font;

	public boolean onKey(int keyCode, int action) {
		return false;
	}

	public boolean isSelectable() {
		return false;
	}

	public int getTotalHeight() {
		return height + topPad + bottomPad;
	}

	/**
	 * Only for the four anchor values, and only when placed at the parent's horizontal centre, is
	 * the drawing shifted left by half the next menu depth rounded up to even; depth 5 becomes 6,
	 * a shift of 3. The label starts 4 pixels past the image's right edge, on the font baseline.
	 * Nothing is drawn without an image.
	 */
	public void paint(Graphics g) {
		int adjustX = 0;
		if ((anchor == 17 || anchor == 65 || anchor == 33 || anchor == 3) && parent != null && x == parent.getContentWidth() / 2) {
			int nextMenuDepth = BaseScreen.getNextMenuDepth();
			if (nextMenuDepth % 2 != 0) {
				nextMenuDepth++;
			}
			adjustX = nextMenuDepth / 2;
		}
		if (image != null) {
			g.drawImage(image, x - adjustX, y + topPad, anchor);
			if (text != null) {
				g.setColor(0);
				g.setFont(font);
				g.drawString(text, (x + image.getWidth() + 4) - adjustX, y
						+ topPad + textOffset + 1, Graphics.BASELINE | Graphics.LEFT);
			}
		}
	}

	/**
	 * A null font falls back to the default font. Height grows to the font height when that is
	 * taller than the image.
	 */
	public ImageLabelItem(int x, int anchor, int topPad, int bottomPad, int leftPad,
			int rightPad, BaseScreen parent, Image icon, String label, Font labelFont) {
		this(x, anchor, topPad, bottomPad, leftPad, rightPad, parent, icon);
		text = label;
		if (labelFont == null) {
			font = MediaHelper.defaultFont;
		} else {
			font = labelFont;
		}
		textOffset = MediaHelper.getBaseline(font);
		if (font.getHeight() > height) {
			height = font.getHeight();
		}
	}

	/**
	 * icon must not be null, since its height sets the item height.
	 */
	public ImageLabelItem(int x, int anchor, int topPad, int bottomPad, int leftPad,
			int rightPad, BaseScreen parent, Image icon) {
		super(x, anchor, topPad, bottomPad, leftPad, rightPad, parent);
		image = icon;
		height = image.getHeight();
	}
}
