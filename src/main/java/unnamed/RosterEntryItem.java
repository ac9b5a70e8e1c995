/*
 * Draws one header row for a list of roster entries, contact groups and chat rooms. bindAndPaint
 * stores the list, the current entry, the position and the colour, then paints. paint reads items
 * and item, so it needs a prior bindAndPaint. With one entry, its name is centred. With several,
 * earlier entries appear in grey on the left, the current one in the given colour, and later ones
 * on the right, with orange arrows between them.
 */
package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RosterEntryItem extends ScreenItem {
	private Font font;
	private Object item;
	private Vector items;
	private int color;
	private int fontHeight;

	public boolean isSelectable() {
		return false;
	}

	public void setHeight(int newHeight) {
		height = newHeight;
	}

	public RosterEntryItem(BaseScreen screen, int rowWidth, int rowHeight) {
		super(0, 20, 0, 0, 0, 0, screen);
		items = null;
		font = null;
		item = null;
		width = rowWidth;
		height = rowHeight;
	}

	public boolean onKey(int x, int y) {
		return false;
	}

	/**
	 * index picks the entry of items shown as current; left and top become the row origin and
	 * textColor the text colour.
	 */
	public void bindAndPaint(Graphics g, Vector items, int index, int left, int top,
			int textColor) {
		this.items = items;
		font = MediaHelper.getBoldFont(MediaHelper.getMenuFontSize());
		x = left;
		y = top;
		fontHeight = MediaHelper.getBaseline(font);
		item = items.elementAt(index);
		color = textColor;
		paint(g);
	}

	/**
	 * pad, height minus 6, sets the arrow size and the space reserved for each arrow. Entries of
	 * any other type get a null name.
	 */
	public void paint(Graphics g) {
		MediaHelper.drawGradientBlock(g, x, y, x + width, height + 1,
				0xffffff, 0xcecece, false);
		g.setColor(0x999999);
		g.drawLine(x, y + height + 1, (x + width) - 1, y + height + 1);
		int pad = height - 6;
		String name = null;
		if (item instanceof RosterItem) {
			name = ((RosterItem) this.item).getDisplayName();
		} else if (item instanceof ContactGroup) {
			name = SystemInfo.getString((short) 331) + ": "
					+ ((GroupBase) item).name;
		} else if (item instanceof ChatRoom) {
			name = "[" + ((ChatRoom) this.item).name + "]";
		}
		String displayName;
		if (items.size() > 1) {
			displayName = ImageUtils.truncateText(font, width - (pad * 2), name);
		} else {
			displayName = ImageUtils.truncateText(font, width, name);
		}
		g.setFont(font);
		// A single entry is centred at width / 2 and drawn without arrows.
		if (items.size() == 1) {
			g.setColor(color);
			g.drawString(displayName, width / 2, y + fontHeight + 1,
					Graphics.BASELINE | Graphics.HCENTER);
			return;
		}
		// 9999 marks a missing neighbour
		int prevItem = 9999;
		int nextItem = 9999;
		String prevText = "";
		String nextText = "";
		int xPos = 5;
		int currentItem = 0;
		// Finds the current index as the row of the entry bindAndPaint was given, so a name cut
		// short by truncateText or shared by two entries still marks the right one.
		for (int i = 0; i < items.size(); i++) {
			Object obj = items.elementAt(i);
			String itemStr = null;
			if (obj instanceof RosterItem) {
				itemStr = ((RosterItem) obj).getDisplayName();
			} else if (obj instanceof ContactGroup) {
				itemStr = SystemInfo.getString((short) 331) + ": "
						+ ((GroupBase) obj).name;
			} else if (obj instanceof ChatRoom) {
				itemStr = "[" + ((ChatRoom) obj).name + "]";
			}
			if (itemStr != null && obj == item) {
				currentItem = i;
			}
		}
		// The neighbour indices come out the same on every pass. prevText gathers every entry from
		// 0 to prevItem, and nextText every entry from nextItem to the end, joined by two spaces;
		// with five entries and current 2, prevText is "A  B" and nextText is "D  E".
		for (int i = 0; i < items.size(); i++) {
			if (currentItem < items.size() - 1 && currentItem > 0) {
				prevItem = currentItem - 1;
				nextItem = currentItem + 1;
			} else if (currentItem < items.size() - 1 && currentItem == 0) {
				nextItem = currentItem + 1;
			}
			if (currentItem == items.size() - 1 && currentItem > 0) {
				prevItem = currentItem - 1;
			}
			// The current name is cut to the full width without neighbours, to width minus pad +
			// 12 with one, and to width minus 2 * pad + 18 with both.
			String text = "";
			if (nextItem == 9999 && prevItem == 9999) {
				text = ImageUtils.truncateText(font, width, displayName);
			} else if (nextItem == 9999 && prevItem != 9999
					|| nextItem != 9999 && prevItem == 9999) {
				text = ImageUtils.truncateText(font, width
						- (pad + 12), displayName);
			} else if (nextItem != 9999 && prevItem != 9999) {
				text = ImageUtils.truncateText(font, width
						- (pad + pad + 18),
						displayName);
			}
			String itemText = null;
			Object obj = items.elementAt(i);
			if (obj instanceof RosterItem) {
				itemText = ((RosterItem) obj).getDisplayName();
			} else if (obj instanceof ContactGroup) {
				itemText = SystemInfo.getString((short) 331) + ": "
						+ ((GroupBase) obj).name;
			} else if (obj instanceof ChatRoom) {
				itemText = "[" + ((ChatRoom) obj).name + "]";
			}
			if (i <= prevItem) {
				if (i != 0) {
					prevText = prevText + "  " + itemText;
				} else {
					prevText = itemText;
				}
			}
			if (i >= nextItem) {
				if (i != nextItem) {
					nextText = nextText + "  " + itemText;
				} else {
					nextText = itemText;
				}
			}
			// When the earlier names and the current one don't fit, xPos goes negative so the
			// earlier text runs off the left edge and the current name stays in view: width 100,
			// widths 90 and pad 10 give 120, so xPos becomes 5 - 20 = -15.
			if (i == prevItem
					&& ((font.stringWidth(prevText) + font.stringWidth(text)) + pad + 20) > width
					&& nextItem == 9999) {
				xPos += -((font.stringWidth(prevText) + font.stringWidth(text)) + pad + 20)
						+ width;
			}
			if (i == prevItem
					&& ((font.stringWidth(prevText) + font.stringWidth(text)) + pad
							+ pad + 25) > width
					&& nextItem != 9999) {
				xPos += -((font.stringWidth(prevText) + font.stringWidth(text))
						+ pad + pad + 25)
						+ width;
			}
			if (i == prevItem) {
				g.setColor(0x666666);
				g.drawString(prevText, xPos, y + fontHeight + 1,
						Graphics.BASELINE | Graphics.LEFT);
				// The arrow points left: its tip sits at mid-height on arrowX and the base spans pad
				// pixels at arrowX + pad.
				int arrowX = xPos + font.stringWidth(prevText) + 5;
				xPos = arrowX + pad + 5;
				int arrowMidY = y + height / 2 + 1;
				int arrowTopY = y + 4;
				g.setColor(0xff6600);
				ImageUtils.drawArrow(g, arrowX, arrowMidY, arrowX + pad, arrowTopY, arrowX + pad, arrowTopY
						+ pad);
			}
			// Passes run in index order with prevItem before currentItem before the last index, so
			// xPos only moves right as the parts are drawn.
			if (i == currentItem) {
				g.setColor(color);
				g.drawString(text, xPos, y + fontHeight + 1, Graphics.BASELINE
						| Graphics.LEFT);
			}
			// Drawn on the last pass, after the current name. The arrow points right, with its tip
			// at arrowX + pad, and the later names follow it.
			if (i == (items.size() - 1) && nextItem != 9999) {
				int arrowX = xPos + font.stringWidth(text) + 5;
				xPos = arrowX + pad + 5;
				int arrowMidY = y + height / 2 + 1;
				int arrowTopY = y + 4;
				g.setColor(0xff6600);
				ImageUtils.drawArrow(g, arrowX + pad, arrowMidY, arrowX, arrowTopY, arrowX, arrowTopY
						+ pad);
				g.setColor(0x666666);
				g.drawString(nextText, xPos, y + fontHeight + 1, Graphics.BASELINE
						| Graphics.LEFT);
			}
		}
	}

	public int getTotalHeight() {
		return height;
	}
}
