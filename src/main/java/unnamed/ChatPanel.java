package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChatPanel extends ScreenTask {

	private static RosterEntryItem renderer;
	private Object selectedItem;
	private Vector items;
	private AppController colors;
	private Font normalFont;
	private Vector itemLines;
	private Font boldFont;
	private boolean centerText;
	private int baseline;
	private int boldBaseline;
	private int lineHeight;
	private int selectedIndex;
	private int rowHeight;
	private int m_nTextWidth;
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

	public void removeSelected() {

		((Vector) itemLines.elementAt(selectedIndex)).removeAllElements();

		// Line list and item are removed at the same index to keep the two vectors aligned.
		itemLines.removeElementAt(selectedIndex);

		synchronized (items) {

			items.removeElementAt(selectedIndex);

		}

		if (items.size() > 0) {

			// After removal the first conversation becomes selected.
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

	public void removeItem(Object obj) {

		int i = indexOfItem(obj);

		if (i >= 0) {

			Vector vector = (Vector) itemLines.elementAt(i);

			if (vector != null) {

				vector.removeAllElements();

				itemLines.removeElementAt(i);

			}

			synchronized (items) {

				items.removeElementAt(i);

			}

			// The selection keeps to its conversation: an earlier one removed moves it up by one.
			if (i < selectedIndex) {

				selectedIndex--;

			}

			else if (i == selectedIndex) {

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

	public void removeContactEntries() {

		if (items == null) {

			return;

		}

		synchronized (items) {

			Vector vector = new Vector(items.size());

			for (int j = 0; j < items.size(); j++) {

				if (items.elementAt(j) instanceof ChatRoom) {

					vector.addElement(items.elementAt(j));

				}

			}

			if (vector.size() > 0) {

				for (int i = 0; i < vector.size(); i++) {

					// Indexes are looked up again each pass because each removal shifts the later
					// entries.
					int k = items.indexOf(vector.elementAt(i));

					((Vector) itemLines.elementAt(k)).removeAllElements();

					itemLines.removeElementAt(k);

					items.removeElementAt(k);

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

	public void updateLayout() {

		// No conversation selected (-1) lays out no lines.
		Vector vector = selectedIndex >= 0 ? (Vector) itemLines.elementAt(selectedIndex) : null;

		int i = getItemHeight();

		contentHeight = 0;

		AppController line;

		if (vector != null) {

			for (int j = 0; j < vector.size(); j++) {

				line = (AppController) vector.elementAt(j);

				if (line != null) {

					if (isSystemLine(line.text)) {

						contentHeight += rowHeight;

					} else {

						contentHeight += i;

					}

				}

			}

		}

		// Content taller than the visible area, minus the header row and a 3 pixel gap, is
		// scrolled so the last line sits at the bottom; the offset is then negative. Example:
		// height 200, lineHeight 20, content 250 gives an offset of 200-20-3-250 = -73.
		if (contentHeight > super.height - lineHeight - 3) {

			scrollOffset = super.height - lineHeight - 3 - contentHeight;

		} else {

			scrollOffset = 0;

		}

	}

	public void addMessage(Object obj, String s, String s1, String s2) {

		if (obj != null) {

			addItem(obj);

		}

		else {

			s = null;

		}

		// An empty message text adds nothing, not even the header.
		if (s1.length() > 0) {

			StringBuffer stringbuffer = new StringBuffer(100);

			stringbuffer.append("\tFROM:");

			String s3;

			if (s != null) {

				s3 = s;

			} else {

				s3 = AppController.getString((short) 785);

			}

			stringbuffer.append(s3);

			stringbuffer.append("\t");

			stringbuffer.append("\tTIME:");

			stringbuffer.append(TextUtil.formatTime(System.currentTimeMillis()));

			stringbuffer.append("\t");

			AppController lines[];

			int j;

			int k;

			// With no item the message goes to the currently selected conversation; -1 there means
			// nothing is added at all.
			int i = obj != null ? indexOfItem(obj) : selectedIndex;

			if (i != -1) {

				Vector vector = (Vector) itemLines.elementAt(i);

				if (vector.size() + 1 > 50) {

					vector.removeElementAt(0);

				}

				vector.addElement(new AppController(stringbuffer.toString()));

				AppController parsed = AppController.parseLine(s1);

				if (parsed.kind != 2) {

					String wrapped[] = TextUtil.wrapText(parsed.text, normalFont, m_nTextWidth, m_nTextWidth, true);

					lines = new AppController[wrapped.length];

					for (int l = 0; l < wrapped.length; l++) {

						lines[l] = new AppController(wrapped[l]);

					}

				} else {

					lines = parsed.layout(normalFont, m_nTextWidth);

				}

				// Old lines are dropped from the front so each conversation holds at most 50
				// lines, but the header just added is always kept.
				while ((vector.size() + lines.length > 50) && (vector.size() > 1)) {

					vector.removeElementAt(0);

				}

				j = 0;

				k = lines.length;

				// Keeps at most 49 wrapped lines so that, together with the header, a single
				// message never exceeds the 50-line cap. Example: 60 lines start at index 11.
				if (k > 49) {

					j = k - 49;

				}

				for (int i1 = j; i1 < lines.length; i1++) {

					vector.addElement(lines[i1]);

				}

				// A message for a conversation that is not on screen adds a notice line to the
				// shown one, unless it came from a chat contact.
				if ((obj != null) && (indexOfItem(obj) != selectedIndex) && (!(obj instanceof ChatRoom))) {

					appendLines(selectedItem, "OTHER", AppController.getString((short) 214, s));

				}

				updateLayout();

				saveOffset();

			}

		}

	}

	public int appendLines(Object obj, String s, String s1) {

		int i;

		if ((i = indexOfItem(obj)) > -1) {

			Vector vector = (Vector) itemLines.elementAt(i);

			String wrapped[] = TextUtil.wrapText(s1, boldFont, width - 4, width - 4, true);

			while (vector.size() + wrapped.length > 50) {

				vector.removeElementAt(0);

			}

			for (int j = 0; j < wrapped.length; j++) {

				vector.addElement(new AppController(new StringBuffer().append("\t").append(s).append("\t").append(wrapped[j])
						.toString()));

			}

			updateLayout();

			saveOffset();

			return wrapped.length;

		}

		return 0;

	}

	public void removeLinesWithPrefix(Object obj, String s) {

		String s1 = "\t" + s + "\t";

		int i = indexOfItem(obj);

		if (i != -1) {

			boolean flag = false;

			Vector vector = (Vector) itemLines.elementAt(i);

			for (int j = vector.size() - 1; j >= 0; j--) {

				String s2 = ((AppController) vector.elementAt(j)).text;

				if ((s2 != null) && (s2.startsWith(s1))) {

					flag = true;

					vector.removeElementAt(j);

				}

			}

			if (flag) {

				updateLayout();

				getParent().setFocusIndex(-1);

				saveOffset();

			}

		}

	}

	public String getText(Object obj) {

		StringBuffer stringbuffer = new StringBuffer(5000);

		int i = indexOfItem(obj);

		try {

			Vector vector = (Vector) itemLines.elementAt(i);

			AppController line;

			StringBuffer stringbuffer1;

			for (int j = vector.size() - 1; j >= 0; j--) {

				stringbuffer1 = new StringBuffer(200);

				line = (AppController) vector.elementAt(j);

				if (!isSystemLine(line.text)) {

					if ((line.text == null) && (line.parts != null)) {

						for (int k = 0; k < line.parts.size(); k++) {

							stringbuffer1.append(line.getPartText(k));

						}

					} else {

						stringbuffer1.append(line.text.trim());

					}

					stringbuffer.insert(0, stringbuffer1.toString());

				} else {

					// Walking backwards, the first header met after collecting text ends the scan,
					// so only the newest message is returned.
					if (stringbuffer.toString().compareTo("") != 0)

						break;

					stringbuffer.insert(0, stringbuffer1.toString());

				}

			}

		} catch (Exception exception) {

		}

		return stringbuffer.toString();

	}

	public void paint(Graphics g) {

		int i = 3368601;

		int j = 6724044;

		if (items.size() > 0) {

			renderer.bindAndPaint(g, items, selectedIndex, x, y, 0);

			g.setClip(0, bounds.getContentTop() + lineHeight + 2, bounds.getScreenWidth(),
					bounds.getScreenHeight() - bounds.getBarHeight());

			int k = y + (lineHeight + 3) + scrollOffset;

			Vector vector = (Vector) itemLines.elementAt(selectedIndex);

			boolean flag;

			int l;

			if ((selectedItem instanceof RosterItem)) {

				((RosterItem) selectedItem).setUnread(false);

				// Entries with status 5 that do not support offline messages are drawn in grey.
				if ((((RosterItem) selectedItem).getStatus() == 5) && (!((RosterItem) selectedItem).supportsOffline())) {

					flag = false;

				} else {

					flag = true;

				}

				j = colors.getGradientColor(selectedIndex, ((RosterItem) selectedItem).getDisplayName(), true);

				i = colors.getGradientColor(selectedIndex, ((RosterItem) selectedItem).getDisplayName(), false);

			} else {

				if ((selectedItem instanceof ChatRoom)) {

					((ChatRoom) selectedItem).setActive(false);

				}

				if ((selectedItem instanceof FormBase)) {

					((FormBase) selectedItem).setModified(false);

				}

				flag = true;

			}

			if (bounds.getBarHeight() > 0) {

				l = 1;

			} else {

				l = 0;

			}

			int i1 = getItemHeight();

			int k1;

			for (int j1 = 0; j1 < vector.size(); j1++, k += k1) {

				AppController line = (AppController) vector.elementAt(j1);

				String s = line.text;

				if (isSystemLine(s)) {

					k1 = rowHeight;

				} else {

					k1 = i1;

				}

				// Lines fully above the header area or below the panel are skipped without
				// drawing.
				if ((k + k1 <= y + lineHeight + 3) || (k >= y + super.height)) {

				}

				else {

					if ((s == null) || (!s.startsWith("\tFROM:"))) {

						if ((s != null)
								&& ((s.startsWith("\tSTATUS\t")) || (s.startsWith("\tCHATSTATE\t"))
										|| (s.startsWith("\tOTHER\t")) || (s.startsWith("\tGROUP\t")) || (s.startsWith("\tROOMINFO\t")))) {

							g.setColor(0xFFD270);

							g.fillRect(0, k, width - l, normalFont.getHeight());

							s = s.substring(s.indexOf("\t", 1) + 1);

							if (!flag) {

								g.setColor(0x777777);

							} else {

								g.setColor(0x000000);

							}

							g.setFont(normalFont);

							g.drawString(s, 2, k + boldBaseline, 68);

						}

						else {

							if (!flag) {

								g.setColor(0x777777);

							} else {

								g.setColor(0x000000);

							}

							g.setFont(normalFont);

							Vector vector1 = line.parts;

							if (vector1 != null) {

								int i2 = 2;

								for (int j2 = 0; j2 < vector1.size(); j2++) {

									if (!line.isImagePart(j2)) {

										s = line.getPartText(j2);

										int l2;

										if (centerText) {

											l2 = k + (i1 - normalFont.getHeight()) / 2;

										} else {

											l2 = k;

										}

										g.drawString(s, i2, l2, 20);

										i2 += normalFont.stringWidth(s);

									} else {

										Image image = line.getPartImage(j2);

										if (image != null) {

											g.drawImage(image, i2, k + (i1 - image.getHeight()) / 2 - 1, 20);

											i2 += image.getWidth();

										} else {

											i2 += AppController.getDefaultImageWidth();

										}

									}

								}

							} else {

								int k2;

								if (centerText) {

									k2 = k + (i1 - normalFont.getHeight()) / 2;

								} else {

									k2 = k;

								}

								g.drawString(s, 2, k2, 20);

							}

						}

					} else {

						int i3 = s.indexOf("\t", 1);

						String s1 = s.substring(6, i3);

						String s2 = s.substring(i3 + 7, i3 + 7 + 5);

						// The header is drawn with a fixed gradient when the sender is the default
						// name given to messages with no sender.
						if (!s1.equals(AppController.getString((short) 785))) {

							g.setColor(0x6699CC);

							if (!(selectedItem instanceof RosterItem)) {

								j = colors.getGradientColor(selectedIndex, s1, true);

								i = colors.getGradientColor(selectedIndex, s1, false);

							}

							MediaHelper.drawGradientBlock(g, 0, k, width - l, boldFont.getHeight(), j, i, true);

						} else {

							MediaHelper.drawGradientBlock(g, 0, k, width - l, boldFont.getHeight(), 0xFE6500, 0xCD3400, true);

						}

						if (flag) {

							g.setColor(0xffffff);

						} else {

							g.setColor(0x777777);

						}

						g.setFont(boldFont);

						// The name is truncated so it does not run into the right-aligned time,
						// with 3 pixels of padding on each side.
						int l1 = width - 3 - l - boldFont.stringWidth(s2) - 3;

						g.drawString(TextUtil.truncateText(boldFont, l1, s1), 2, k + boldBaseline, 68);

						g.setFont(normalFont);

						g.drawString(s2, width - 3 - l, k + baseline, 72);

					}

				}

			}

		}

		g.setClip(0, 0, bounds.getScreenWidth(), bounds.getScreenHeight());

	}

	private int indexOfItem(Object obj) {

		synchronized (items) {

			// items is locked before the null check, so a null items throws here rather than
			// returning -1.
			if ((items != null) && (items.size() > 0)) {

				int i = items.indexOf(obj);

				// When identity lookup fails, roster items are matched by matches() and chat
				// contacts by case-insensitive address.
				if ((i == -1) && ((obj instanceof RosterItem))) {

					for (int j = 0, k = items.size(); j < k; j++) {

						Object obj1 = items.elementAt(j);

						if (((obj1 instanceof RosterItem))
								&& (((RosterItem) obj1).matches((RosterItem) obj))) {

							i = j;

							break;

						}

					}

				}

				if ((i == -1) && ((obj instanceof ChatRoom))) {

					ChatRoom chatcontact = (ChatRoom) obj;

					for (int l = 0, i1 = items.size(); l < i1; l++) {

						Object obj2 = items.elementAt(l);

						if (((obj2 instanceof ChatRoom))
								&& (((ChatRoom) obj2).address.toLowerCase().equals(
										chatcontact.address.toLowerCase()))) {

							i = l;

							break;

						}

					}

				}

				return i;

			}

			return -1;

		}

	}

	public boolean onPointerHit(int i, int j) {

		// Key codes 52, 54, 50 and 56 are excluded from the direction actions; up and down move
		// the scroll by one line spacing, capped by what remains to scroll.
		if ((j == 2) && (i != 52)) {

			if ((items.size() > 1) && (selectedIndex > 0)) {

				selectedIndex--;

				selectedItem = items.elementAt(selectedIndex);

				removeLinesWithPrefix(selectedItem, "OTHER");

				updateLayout();

				return true;

			}

		}

		else if ((j == 5) && (i != 54)) {

			if ((items.size() > 1) && (selectedIndex < items.size() - 1)) {

				selectedIndex++;

				selectedItem = items.elementAt(selectedIndex);

				removeLinesWithPrefix(selectedItem, "OTHER");

				updateLayout();

				return true;

			}

		}

		else {

			int k;

			if ((j == 1) && (i != 50)) {

				// Scrolls back toward the top but never past offset 0.
				if ((k = -scrollOffset) > 0) {

					int i1 = AppController.getLineSpacing();

					if (i1 == 0) {

						i1 = boldFont.getHeight();

					}

					if (i1 > k) {

						i1 = k;

					}

					scrollOffset += i1;

				}

			}

			else {

				if ((j != 6) || (i == 56)) {

					return false;

				}

				// Remaining hidden content below the view bounds how far the scroll may go.
				if ((k = contentHeight + scrollOffset - (super.height - lineHeight - 3)) > 0) {

					int l = AppController.getLineSpacing();

					if (l == 0) {

						l = boldFont.getHeight();

					}

					if (l > k) {

						l = k;

					}

					scrollOffset -= l;

					return true;

				}

			}

			return true;

		}

		return false;

	}

	public void setup(BaseScreen screen) {

		normalFont = MediaHelper.getPlainFont(MediaHelper.getCharHeight());

		baseline = MediaHelper.getBaseline(normalFont);

		boldFont = MediaHelper.getBoldFont(MediaHelper.getLineHeight());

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

	private int getItemHeight() {

		// A line spacing of 0 still gives 4 here, so the height comes from the setting plus 4
		// whenever it is at least the bold font height.
		int i = AppController.getLineSpacing() + 4;

		if ((i != 0) && (boldFont.getHeight() <= i)) {

			return i;

		}

		// Centring of text is turned off for good once the font height is used instead.
		centerText = false;

		return boldFont.getHeight() + 2;

	}

	public boolean addItem(Object obj) {

		// Each item has a parallel line list at the same index; both vectors must stay in step on
		// every add and remove.
		if (indexOfItem(obj) == -1) {

			synchronized (items) {

				items.addElement(obj);

			}

			Vector vector = new Vector(50);

			itemLines.addElement(vector);

			return true;

		}

		return false;

	}

	public ChatPanel(int i, int j, BaseScreen screen) {

		super(0, 0x14, 0, 0, 0, 0, screen);

		centerText = true;

		colors = null;

		width = i;

		panelWidth = width;

		initBounds();

		super.height = j;

		items = new Vector();

		itemLines = new Vector();

		colors = new AppController(false, false);

		setup(screen);

		m_nTextWidth = (bounds.getScreenWidth() - 5) - 1 - 2;

	}

	public void clear() {

		items = null;

		itemLines = null;

		items = new Vector();

		itemLines = new Vector();

		selectedIndex = -1;

		selectedItem = null;

	}

	public void removeRosterItem(Object obj, RosterItem rosteritem) {

		ContactGroup contactgroup = (ContactGroup) obj;

		// Adds the item to the group only if it is not already a member.
		if (contactgroup.getMembers().indexOf(rosteritem) == -1) {

			contactgroup.add((Object) rosteritem);

		}

	}

	/**
	 * Lines with one of these tab-wrapped prefixes are headers or notices and use the row height
	 * instead of the message line height.
	 */
	private boolean isSystemLine(String s) {

		if (s != null) {

			if (!s.startsWith("\tFROM:")) {

				if (!s.startsWith("\tSTATUS\t")) {

					if (!s.startsWith("\tCHATSTATE\t")) {

						if (!s.startsWith("\tOTHER\t")) {

							if (!s.startsWith("\tGROUP\t")) {

								if (!s.startsWith("\tROOMINFO\t")) {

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

	public void setHeight(int i) {

		super.height = i;

	}

	public void addSystemMessage(String s) {

		addMessage(null, null, s, null);

	}

	public void addRosterItem(Object obj, RosterItem rosteritem) {

		ContactGroup contactgroup = (ContactGroup) obj;

		// Takes the item out of the group.
		contactgroup.remove(rosteritem);

	}

	public boolean selectItem(Object obj) {

		boolean flag = addItem(obj);

		selectedItem = obj;

		selectedIndex = indexOfItem(obj);

		updateLayout();

		return flag;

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
