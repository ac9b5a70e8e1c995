/*
 * Keeps a set of conversations in items and, at the same index in itemLines, a Vector of display
 * lines for each one. It paints the selected conversation below a strip of conversation tabs drawn
 * by the shared renderer. Lines come in through addMessage (a header line plus wrapped text) or
 * appendLines (tagged notice lines), with each conversation capped at 50 lines. Each of these ends
 * in updateLayout, so contentHeight and scrollOffset match the new lines. onKey moves the
 * selection with left and right and scrolls with up and down, within the limits updateLayout set.
 * setup must run before any layout or paint, since the fonts and row heights come from it.
 */
package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChatPanel extends ScreenItem {

	/**
	 * Shared by every panel: setup creates it once with the width of the first panel, and later
	 * setups only update its height.
	 */
	private static RosterEntryItem renderer;
	private Object selectedItem;
	/**
	 * Parallel to itemLines: every add and remove in this class changes both at the same index, so
	 * the two stay aligned.
	 */
	private Vector items;
	private AppController colors;
	private Font normalFont;
	private Vector itemLines;
	private Font boldFont;
	/**
	 * Starts true in the constructor. getItemHeight turns it off when the configured line spacing
	 * is too small for the font, and nothing here turns it back on.
	 */
	private boolean centerText;
	private int baseline;
	private int boldBaseline;
	private int lineHeight;
	/**
	 * -1 when no conversation is selected.
	 */
	private int selectedIndex;
	/**
	 * Height of header and tagged lines: the bold font height plus 2.
	 */
	private int rowHeight;
	/**
	 * Wrap width for message text, set once from the screen width in the constructor.
	 */
	private int textWidth;
	/** Height of all lines, their scroll offset (zero or negative), and the constructor width. */
	private int contentHeight, scrollOffset, panelWidth;

	public Vector getItems() {

		return items;

	}

	public Object getSelectedItem() {

		return selectedItem;

	}

	public int getHeight() {

		return super.height;

	}

	/**
	 * Assumes a valid selectedIndex. It drops that conversation's lines and entry, then selects
	 * the first one left, or clears the selection when none remain.
	 */
	public void removeSelected() {

		((Vector) itemLines.elementAt(selectedIndex)).removeAllElements();

		itemLines.removeElementAt(selectedIndex);

		synchronized (items) {

			items.removeElementAt(selectedIndex);

		}

		if (items.size() > 0) {

			colors.setCurrentIndex(selectedIndex);

			selectedIndex = 0;

			selectedItem = items.elementAt(selectedIndex);

			updateLayout();

		}

		else {

			selectedIndex = -1;

			selectedItem = null;

			colors.clearSelection();

		}

		getParent().setFocusIndex(-1);

		saveOffset();

	}

	public void removeItem(Object item) {

		int index = indexOfItem(item);

		if (index >= 0) {

			Vector conversation = (Vector) itemLines.elementAt(index);

			if (conversation != null) {

				conversation.removeAllElements();

				itemLines.removeElementAt(index);

			}

			synchronized (items) {

				items.removeElementAt(index);

			}

			// The selection keeps to its conversation: an earlier one removed moves it up by one.
			if (index < selectedIndex) {

				selectedIndex--;

			}

			else if (index == selectedIndex) {

				selectedIndex = -1;

				selectedItem = null;

				colors.clearSelection();

				parent.setReady(true);

				// As in removeSelected, the first conversation left becomes selected.
				if (items.size() > 0) {

					selectedIndex = 0;

					selectedItem = items.elementAt(selectedIndex);

					updateLayout();

				}

			}

			saveOffset();

		}

	}

	/**
	 * Removes every ChatRoom entry together with its lines. The entries are gathered first and
	 * each is looked up again before removal, because removing while scanning would shift the
	 * indices still to be visited.
	 */
	public void removeContactEntries() {

		if (items == null) {

			return;

		}

		synchronized (items) {

			Vector contacts = new Vector(items.size());

			for (int j = 0; j < items.size(); j++) {

				if (items.elementAt(j) instanceof ChatRoom) {

					contacts.addElement(items.elementAt(j));

				}

			}

			if (contacts.size() > 0) {

				for (int i = 0; i < contacts.size(); i++) {

					int index = items.indexOf(contacts.elementAt(i));

					((Vector) itemLines.elementAt(index)).removeAllElements();

					itemLines.removeElementAt(index);

					items.removeElementAt(index);

				}

			}

			// The selection keeps to its conversation; when that one went, the first one left is
			// selected, or none when none is left.
			selectedIndex = indexOfItem(selectedItem);

			if ((selectedIndex == -1) && (items.size() > 0)) {

				selectedItem = items.elementAt(0);

				selectedIndex = 0;

			}

			else if (selectedIndex == -1) {

				selectedItem = null;

			}

		}

	}

	/**
	 * Sums the heights of the selected conversation's lines: header and tagged lines take
	 * rowHeight, all others take getItemHeight. The visible area is the panel height less the tab
	 * strip (lineHeight + 3). Taller content gets a negative offset, so its last line sits at the
	 * bottom. Example: height 200, lineHeight 14 and content 250 give a visible area of 183 and an
	 * offset of -67.
	 */
	public void updateLayout() {

		// No conversation selected (-1) lays out no lines.
		Vector conversation = selectedIndex >= 0 ? (Vector) itemLines.elementAt(selectedIndex) : null;

		int messageRowHeight = getItemHeight();

		contentHeight = 0;

		AppController line;

		if (conversation != null) {

			for (int j = 0; j < conversation.size(); j++) {

				line = (AppController) conversation.elementAt(j);

				if (line != null) {

					if (isSystemLine(line.text)) {

						contentHeight += rowHeight;

					} else {

						contentHeight += messageRowHeight;

					}

				}

			}

		}

		if (contentHeight > super.height - lineHeight - 3) {

			scrollOffset = super.height - lineHeight - 3 - contentHeight;

		} else {

			scrollOffset = 0;

		}

	}

	/**
	 * A null item posts to the selected conversation and forces the sender to null, so the header
	 * names the sender from string 785. The header has the form
	 * "\tFROM:<sender>\t\tTIME:<time>\t", which paint takes apart by position.
	 */
	public void addMessage(Object item, String sender, String text, String s2) {

		if (item != null) {

			addItem(item);

		}

		else {

			sender = null;

		}

		// Empty text adds no lines, though a non-null item has already been added as a
		// conversation.
		if (text.length() > 0) {

			StringBuffer header = new StringBuffer(100);

			header.append("\tFROM:");

			String from;

			if (sender != null) {

				from = sender;

			} else {

				from = AppController.getString((short) 785);

			}

			header.append(from);

			header.append("\t");

			header.append("\tTIME:");

			header.append(TextUtil.formatTime(System.currentTimeMillis()));

			header.append("\t");

			AppController lines[];

			int first;

			int count;

			int index = item != null ? indexOfItem(item) : selectedIndex;

			if (index != -1) {

				Vector conversation = (Vector) itemLines.elementAt(index);

				// Makes room for the header under the 50-line cap.
				if (conversation.size() + 1 > 50) {

					conversation.removeElementAt(0);

				}

				conversation.addElement(new AppController(header.toString()));

				AppController parsed = AppController.parseLine(text);

				// Kinds other than 2 are wrapped as plain text with normalFont at textWidth; kind
				// 2 is laid out by the parsed line itself.
				if (parsed.kind != 2) {

					String wrapped[] = TextUtil.wrapText(parsed.text, normalFont, textWidth, textWidth, true);

					lines = new AppController[wrapped.length];

					for (int l = 0; l < wrapped.length; l++) {

						lines[l] = new AppController(wrapped[l]);

					}

				} else {

					lines = parsed.layout(normalFont, textWidth);

				}

				// Drops the oldest lines until the new ones fit in 50, always keeping at least the
				// header just added. Example: 48 lines held and 5 new ones removes 3, giving 45 +
				// 5 = 50.
				while ((conversation.size() + lines.length > 50) && (conversation.size() > 1)) {

					conversation.removeElementAt(0);

				}

				first = 0;

				count = lines.length;

				// More than 49 new lines keeps only the last 49, so the header plus the text stay
				// within 50. Example: 60 lines gives first = 11.
				if (count > 49) {

					first = count - 49;

				}

				for (int n = first; n < lines.length; n++) {

					conversation.addElement(lines[n]);

				}

				// A message for a conversation that is not on screen, unless it is a ChatRoom,
				// puts an OTHER notice naming the sender into the selected conversation. onKey
				// removes such notices when the user switches to a conversation.
				if ((item != null) && (indexOfItem(item) != selectedIndex) && (!(item instanceof ChatRoom))) {

					appendLines(selectedItem, "OTHER", AppController.getString((short) 214, sender));

				}

				updateLayout();

				saveOffset();

			}

		}

	}

	/**
	 * Wraps the text with boldFont at width - 4 and prefixes each piece with "\t<tag>\t", so
	 * isSystemLine and paint treat it as a tagged notice. Returns the number of lines added, or 0
	 * when the item has no conversation.
	 */
	public int appendLines(Object item, String tag, String text) {

		int index;

		if ((index = indexOfItem(item)) > -1) {

			Vector conversation = (Vector) itemLines.elementAt(index);

			String wrapped[] = TextUtil.wrapText(text, boldFont, width - 4, width - 4, true);

			while (conversation.size() + wrapped.length > 50) {

				conversation.removeElementAt(0);

			}

			for (int j = 0; j < wrapped.length; j++) {

				conversation.addElement(new AppController(new StringBuffer().append("\t").append(tag).append("\t").append(wrapped[j])
						.toString()));

			}

			updateLayout();

			saveOffset();

			return wrapped.length;

		}

		return 0;

	}

	/**
	 * Walks backward so each removal shifts only lines already visited. Layout and focus are
	 * refreshed only when something was removed.
	 */
	public void removeLinesWithPrefix(Object item, String tag) {

		String prefix = "\t" + tag + "\t";

		int index = indexOfItem(item);

		if (index != -1) {

			boolean removed = false;

			Vector conversation = (Vector) itemLines.elementAt(index);

			for (int j = conversation.size() - 1; j >= 0; j--) {

				String line = ((AppController) conversation.elementAt(j)).text;

				if ((line != null) && (line.startsWith(prefix))) {

					removed = true;

					conversation.removeElementAt(j);

				}

			}

			if (removed) {

				updateLayout();

				getParent().setFocusIndex(-1);

				saveOffset();

			}

		}

	}

	/**
	 * Collects the last message of a conversation. Walking from the end, it prepends each untagged
	 * line's text (parts joined, or trimmed text) with no separator. It stops at the first tagged
	 * line once anything is gathered, so the header above the message ends it, and tagged lines
	 * met before any text are passed over. Any exception, such as an unknown item giving index -1,
	 * returns what was gathered so far.
	 */
	public String getText(Object item) {

		StringBuffer text = new StringBuffer(5000);

		int index = indexOfItem(item);

		try {

			Vector conversation = (Vector) itemLines.elementAt(index);

			AppController line;

			StringBuffer lineText;

			for (int j = conversation.size() - 1; j >= 0; j--) {

				lineText = new StringBuffer(200);

				line = (AppController) conversation.elementAt(j);

				if (!isSystemLine(line.text)) {

					if ((line.text == null) && (line.parts != null)) {

						for (int k = 0; k < line.parts.size(); k++) {

							lineText.append(line.getPartText(k));

						}

					} else {

						lineText.append(line.text.trim());

					}

					text.insert(0, lineText.toString());

				} else {

					if (text.toString().compareTo("") != 0)

						break;

					text.insert(0, lineText.toString());

				}

			}

		} catch (Exception exception) {

		}

		return text.toString();

	}

	/**
	 * Draws the tabs, then the selected conversation's lines from y + lineHeight + 3, shifted by
	 * scrollOffset. Painting also marks the selected entry as seen: its unread, active or modified
	 * flag is cleared, depending on its type.
	 */
	public void paint(Graphics g) {

		int bottomColor = 3368601;

		int topColor = 6724044;

		if (items.size() > 0) {

			renderer.bindAndPaint(g, items, selectedIndex, x, y, 0);

			// Clips to the area below the tab strip so scrolled lines don't cover it.
			g.setClip(0, bounds.getContentTop() + lineHeight + 2, bounds.getScreenWidth(),
					bounds.getScreenHeight() - bounds.getBarHeight());

			int lineY = y + (lineHeight + 3) + scrollOffset;

			Vector conversation = (Vector) itemLines.elementAt(selectedIndex);

			boolean enabled;

			int rightInset;

			if ((selectedItem instanceof RosterItem)) {

				((RosterItem) selectedItem).setUnread(false);

				// A roster entry with status 5 that does not support offline messages has its text
				// painted grey.
				if ((((RosterItem) selectedItem).getStatus() == 5) && (!((RosterItem) selectedItem).supportsOffline())) {

					enabled = false;

				} else {

					enabled = true;

				}

				topColor = colors.getGradientColor(selectedIndex, ((RosterItem) selectedItem).getDisplayName(), true);

				bottomColor = colors.getGradientColor(selectedIndex, ((RosterItem) selectedItem).getDisplayName(), false);

			} else {

				if ((selectedItem instanceof ChatRoom)) {

					((ChatRoom) selectedItem).setActive(false);

				}

				if ((selectedItem instanceof GroupBase)) {

					((GroupBase) selectedItem).setModified(false);

				}

				enabled = true;

			}

			// One pixel is kept free on the right when the bar has height.
			if (bounds.getBarHeight() > 0) {

				rightInset = 1;

			} else {

				rightInset = 0;

			}

			int messageRowHeight = getItemHeight();

			int lineStep;

			// lineStep uses the same heights as updateLayout, so painted positions agree with
			// contentHeight.
			for (int n = 0; n < conversation.size(); n++, lineY += lineStep) {

				AppController line = (AppController) conversation.elementAt(n);

				String lineText = line.text;

				if (isSystemLine(lineText)) {

					lineStep = rowHeight;

				} else {

					lineStep = messageRowHeight;

				}

				// Skips lines lying wholly above the strip's bottom edge or below the panel.
				if ((lineY + lineStep <= y + lineHeight + 3) || (lineY >= y + super.height)) {

				}

				else {

					if ((lineText == null) || (!lineText.startsWith("\tFROM:"))) {

						if ((lineText != null)
								&& ((lineText.startsWith("\tSTATUS\t")) || (lineText.startsWith("\tCHATSTATE\t"))
										|| (lineText.startsWith("\tOTHER\t")) || (lineText.startsWith("\tGROUP\t")) || (lineText.startsWith("\tROOMINFO\t")))) {

							g.setColor(0xFFD270);

							g.fillRect(0, lineY, width - rightInset, normalFont.getHeight());

							// Strips "\t<tag>\t" by keeping what follows the second tab.
							lineText = lineText.substring(lineText.indexOf("\t", 1) + 1);

							if (!enabled) {

								g.setColor(0x777777);

							} else {

								g.setColor(0x000000);

							}

							g.setFont(normalFont);

							// Anchor 68 is Graphics.BASELINE | Graphics.LEFT; the 20 used below is
							// TOP | LEFT.
							g.drawString(lineText, 2, lineY + boldBaseline, 68);

						}

						else {

							if (!enabled) {

								g.setColor(0x777777);

							} else {

								g.setColor(0x000000);

							}

							g.setFont(normalFont);

							Vector parts = line.parts;

							if (parts != null) {

								int partX = 2;

								// Parts are drawn left to right. Images are centred in the row,
								// and a part without an image still advances by the default image
								// width.
								for (int part = 0; part < parts.size(); part++) {

									if (!line.isImagePart(part)) {

										lineText = line.getPartText(part);

										int partY;

										if (centerText) {

											partY = lineY + (messageRowHeight - normalFont.getHeight()) / 2;

										} else {

											partY = lineY;

										}

										g.drawString(lineText, partX, partY, 20);

										partX += normalFont.stringWidth(lineText);

									} else {

										Image image = line.getPartImage(part);

										if (image != null) {

											g.drawImage(image, partX, lineY + (messageRowHeight - image.getHeight()) / 2 - 1, 20);

											partX += image.getWidth();

										} else {

											partX += AppController.getDefaultImageWidth();

										}

									}

								}

							} else {

								int textY;

								if (centerText) {

									textY = lineY + (messageRowHeight - normalFont.getHeight()) / 2;

								} else {

									textY = lineY;

								}

								g.drawString(lineText, 2, textY, 20);

							}

						}

					} else {

						// Takes the header apart. "\tFROM:" is 6 characters, so the sender runs
						// from index 6 to the next tab. The time starts 7 past that tab (after
						// "\t\tTIME:") and is read as exactly 5 characters.
						int tab = lineText.indexOf("\t", 1);

						String sender = lineText.substring(6, tab);

						String time = lineText.substring(tab + 7, tab + 7 + 5);

						// Senders other than string 785 get a gradient bar. In conversations that
						// are not roster entries its colours are chosen per sender; otherwise they
						// come from the roster entry set above. String 785 gets a fixed gradient.
						if (!sender.equals(AppController.getString((short) 785))) {

							g.setColor(0x6699CC);

							if (!(selectedItem instanceof RosterItem)) {

								topColor = colors.getGradientColor(selectedIndex, sender, true);

								bottomColor = colors.getGradientColor(selectedIndex, sender, false);

							}

							MediaHelper.drawGradientBlock(g, 0, lineY, width - rightInset, boldFont.getHeight(), topColor, bottomColor, true);

						} else {

							MediaHelper.drawGradientBlock(g, 0, lineY, width - rightInset, boldFont.getHeight(), 0xFE6500, 0xCD3400, true);

						}

						if (enabled) {

							g.setColor(0xffffff);

						} else {

							g.setColor(0x777777);

						}

						g.setFont(boldFont);

						// Leaves room for the time and two 3-pixel gaps, so the sender name is cut
						// to fit before it.
						int nameWidth = width - 3 - rightInset - boldFont.stringWidth(time) - 3;

						g.drawString(TextUtil.truncateText(boldFont, nameWidth, sender), 2, lineY + boldBaseline, 68);

						g.setFont(normalFont);

						// Anchor 72 is BASELINE | RIGHT, so the time ends 3 pixels from the right
						// edge.
						g.drawString(time, width - 3 - rightInset, lineY + baseline, 72);

					}

				}

			}

		}

		// Resets the clip to the whole screen for whatever paints next.
		g.setClip(0, 0, bounds.getScreenWidth(), bounds.getScreenHeight());

	}

	/**
	 * Tries equals first, then a RosterItem found through matches, then a ChatRoom with the same
	 * address ignoring case. Returns -1 when nothing matches or the list is empty.
	 */
	private int indexOfItem(Object item) {

		synchronized (items) {

			if ((items != null) && (items.size() > 0)) {

				int index = items.indexOf(item);

				if ((index == -1) && ((item instanceof RosterItem))) {

					for (int j = 0, count = items.size(); j < count; j++) {

						Object entry = items.elementAt(j);

						if (((entry instanceof RosterItem))
								&& (((RosterItem) entry).matches((RosterItem) item))) {

							index = j;

							break;

						}

					}

				}

				if ((index == -1) && ((item instanceof ChatRoom))) {

					ChatRoom contact = (ChatRoom) item;

					for (int n = 0, count = items.size(); n < count; n++) {

						Object entry = items.elementAt(n);

						if (((entry instanceof ChatRoom))
								&& (((ChatRoom) entry).address.toLowerCase().equals(
										contact.address.toLowerCase()))) {

							index = n;

							break;

						}

					}

				}

				return index;

			}

			return -1;

		}

	}

	/**
	 * Only navigation actions count, not those from the number keys 2, 4, 6 and 8. Left and right
	 * switch conversations and drop OTHER notices from the one now shown. Up and down scroll by
	 * the configured line spacing, or by the bold font height when it is 0, clamped to the limits.
	 * Up and down return true even when nothing moved; other keys return false.
	 */
	public boolean onKey(int keyCode, int action) {

		if ((action == Canvas.LEFT) && (keyCode != Canvas.KEY_NUM4)) {

			if ((items.size() > 1) && (selectedIndex > 0)) {

				selectedIndex--;

				selectedItem = items.elementAt(selectedIndex);

				removeLinesWithPrefix(selectedItem, "OTHER");

				updateLayout();

				return true;

			}

		}

		else if ((action == Canvas.RIGHT) && (keyCode != Canvas.KEY_NUM6)) {

			if ((items.size() > 1) && (selectedIndex < items.size() - 1)) {

				selectedIndex++;

				selectedItem = items.elementAt(selectedIndex);

				removeLinesWithPrefix(selectedItem, "OTHER");

				updateLayout();

				return true;

			}

		}

		else {

			int remaining;

			if ((action == Canvas.UP) && (keyCode != Canvas.KEY_NUM2)) {

				// remaining is how far the content is scrolled up, so stepping by at most that
				// much brings scrollOffset back to 0 and no further.
				if ((remaining = -scrollOffset) > 0) {

					int step = AppController.getLineSpacing();

					if (step == 0) {

						step = boldFont.getHeight();

					}

					if (step > remaining) {

						step = remaining;

					}

					scrollOffset += step;

				}

			}

			else {

				if ((action != Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8)) {

					return false;

				}

				// remaining is how far the content's bottom extends past the visible area.
				// Example: contentHeight 250, offset -30 and a visible area of 183 give 37.
				if ((remaining = contentHeight + scrollOffset - (super.height - lineHeight - 3)) > 0) {

					int step = AppController.getLineSpacing();

					if (step == 0) {

						step = boldFont.getHeight();

					}

					if (step > remaining) {

						step = remaining;

					}

					scrollOffset -= step;

					return true;

				}

			}

			return true;

		}

		return false;

	}

	/**
	 * Loads the fonts. The bold font height becomes the tab strip height and, plus 2, the row
	 * height for tagged lines.
	 */
	public void setup(BaseScreen screen) {

		normalFont = MediaHelper.getPlainFont(MediaHelper.getMenuFontSize());

		baseline = MediaHelper.getBaseline(normalFont);

		boldFont = MediaHelper.getBoldFont(MediaHelper.getChatFontSize());

		boldBaseline = MediaHelper.getBaseline(boldFont);

		lineHeight = boldFont.getHeight();

		if (renderer == null) {

			renderer = new RosterEntryItem(screen, panelWidth, lineHeight);

		}

		else {

			renderer.setHeight(lineHeight);

		}

		rowHeight = boldFont.getHeight() + 2;

	}

	/**
	 * Uses line spacing + 4 when that is at least the bold font height. Otherwise it uses the bold
	 * height + 2 and turns centring off. Example: spacing 0 and font height 14 give 16.
	 */
	private int getItemHeight() {

		int i = AppController.getLineSpacing() + 4;

		if ((i != 0) && (boldFont.getHeight() <= i)) {

			return i;

		}

		centerText = false;

		return boldFont.getHeight() + 2;

	}

	/**
	 * Adds the item only when no matching entry exists, appending an empty line list at the same
	 * index. Returns whether it added.
	 */
	public boolean addItem(Object item) {

		if (indexOfItem(item) == -1) {

			synchronized (items) {

				items.addElement(item);

			}

			Vector lines = new Vector(50);

			itemLines.addElement(lines);

			return true;

		}

		return false;

	}

	public ChatPanel(int initialWidth, int initialHeight, BaseScreen screen) {

		super(0, 0x14, 0, 0, 0, 0, screen);

		centerText = true;

		colors = null;

		width = initialWidth;

		// Must be set before setup, which passes it to the renderer when the renderer is first
		// created.
		panelWidth = width;

		initBounds();

		super.height = initialHeight;

		items = new Vector();

		itemLines = new Vector();

		colors = new AppController(false, false);

		setup(screen);

		// Reads bounds, so it must follow initBounds. Example: a screen width of 240 gives 232.
		textWidth = (bounds.getScreenWidth() - 5) - 1 - 2;

	}

	/**
	 * Replaces both lists and clears the selection. contentHeight and scrollOffset keep their old
	 * values until the next updateLayout.
	 */
	public void clear() {

		items = null;

		itemLines = null;

		items = new Vector();

		itemLines = new Vector();

		selectedIndex = -1;

		selectedItem = null;

	}

	public void addGroupMember(Object obj, RosterItem rosteritem) {

		ContactGroup contactgroup = (ContactGroup) obj;

		// Adds the member only if it is not already there.
		if (contactgroup.getMembers().indexOf(rosteritem) == -1) {

			contactgroup.add(rosteritem);

		}

	}

	/**
	 * True for the FROM header and the five tagged kinds. A line with null text counts as a
	 * message line.
	 */
	private boolean isSystemLine(String line) {

		if (line != null) {

			if (!line.startsWith("\tFROM:")) {

				if (!line.startsWith("\tSTATUS\t")) {

					if (!line.startsWith("\tCHATSTATE\t")) {

						if (!line.startsWith("\tOTHER\t")) {

							if (!line.startsWith("\tGROUP\t")) {

								if (!line.startsWith("\tROOMINFO\t")) {

									return false;

								}

							}

						}

					}

				}

			}

			return true;

		}

		return false;

	}

	public void setHeight(int height) {

		super.height = height;

	}

	/**
	 * Goes into the selected conversation under the sender name from string 785.
	 */
	public void addSystemMessage(String text) {

		addMessage(null, null, text, null);

	}

	public void removeGroupMember(Object obj, RosterItem rosteritem) {

		ContactGroup contactgroup = (ContactGroup) obj;

		contactgroup.remove(rosteritem);

	}

	/**
	 * Adds the item if it is new, makes it the selection and recomputes the layout. Returns
	 * whether it was new.
	 */
	public boolean selectItem(Object item) {

		boolean added = addItem(item);

		selectedItem = item;

		selectedIndex = indexOfItem(item);

		updateLayout();

		return added;

	}

	public boolean isSelectable() {

		return false;

	}

	public static RosterEntryItem getRenderer() {

		return renderer;

	}


	public int getContentHeight() {
		return contentHeight;
	}

	public int getScrollOffset() {
		return scrollOffset;
	}
}
