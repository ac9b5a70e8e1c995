package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Two roles. The static members are the shared text, format, validation and image helpers
 * (TextUtils and ImageUtils are the same class under other names). An instance is the roster
 * tree of RosterScreen: network or roster groups as header rows, each followed by its contacts
 * while expanded, with presence icons and one selected row.
 */
public class TextUtil extends ScreenItem {

	private static final String ELLIPSIS = "...";

	// ===================================================================== roster tree widget

	/** Group name -> Boolean open, for the groups the user opened or closed; kept for the session. */
	private static final Hashtable expandedGroups = new Hashtable();
	/** Contacts' display pictures by bare JID (their vCard PHOTO), each asked for once; "" until one comes. */
	private static final Hashtable pictures = new Hashtable();
	private static Image awayBadge;
	private static Image dndBadge;

	/** Set by DelayedCallTask (0 = no delayed update pending). */
	private static int state;
	/** Advanced by TreePulseTask on every tick. */
	private static int tick;

	/** True when the groups must be built again from the roster before the next paint. */
	public boolean dirty = true;

	private final Font font;
	private final Font groupFont;
	private final int margin;
	private final int rowGap;
	private int rowHeight;
	private int baseline;
	private int groupBaseline;
	/** ContactGroup header rows, each followed by its visible RosterItems while expanded. */
	private Vector rows = new Vector();
	private Vector groups = new Vector();
	/** When set, the contacts to show instead of the roster store's. */
	private Vector source;
	/**
	 * -1 while no row is selected.
	 */
	private int selectedRow = -1;
	/** Set by select(), handed to the screen by applySelection(). */
	private Object pendingSelection;
	private int displayMode;
	/** 0 or negative: how far the rows are scrolled up. */
	private int scrollY;

	/**
	 * The roster tree of width x height pixels; margin is the space above the first row, rowGap
	 * the extra space in every row, font the contact font (group titles use its bold face).
	 */
	public TextUtil(int width, int height, int margin, int rowGap, Font font, BaseScreen parent) {
		super(0, Graphics.LEFT | Graphics.TOP, 0, 0, 0, 0, parent);
		this.width = width;
		this.height = height;
		this.margin = margin;
		this.rowGap = rowGap;
		// A null font falls back to the default font.
		this.font = font != null ? font : MediaHelper.defaultFont;
		this.groupFont = Font.getFont(this.font.getFace(), Font.STYLE_BOLD, this.font.getSize());
		this.selectable = true;
		// The badges are static, so they are loaded once for all instances.
		if (awayBadge == null) {
			awayBadge = MediaHelper.loadIcon("away");
			dndBadge = MediaHelper.loadIcon("dnd");
		}
		Image icon = MediaHelper.getNetworkIcon("quabedor");
		int iconHeight = icon != null ? icon.getHeight() : 0;
		// Group and contact rows share one height, which the scrolling arithmetic depends on; e.g.
		// bold font 16, icon 18, rowGap 2 gives 18 + 4 + 2 = 24.
		rowHeight = Math.max(this.groupFont.getHeight(), iconHeight) + 4 + rowGap;
		// Centres the text in the row; e.g. row 24, font 16, baseline position 13 gives 4 + 13 =
		// 17.
		baseline = (rowHeight - this.font.getHeight()) / 2 + this.font.getBaselinePosition();
		groupBaseline = (rowHeight - this.groupFont.getHeight()) / 2 + this.groupFont.getBaselinePosition();
	}

	public boolean isSelectable() {
		return true;
	}

	// ----- hooks of the timer tasks (TreePulseTask, DelayedCallTask)

	public static void setState(int value) {
		state = value;
	}

	public static void pulse() {
		tick++;
	}

	public static void pulseOwner(TextUtil owner) {
		if (owner != null) {
			owner.refresh();
		}
	}

	public static void refresh(TextUtil owner) {
		if (owner != null) {
			owner.rebuild();
		}
	}

	public static void update(TextUtil owner) {
		if (owner != null) {
			owner.update(true);
		}
	}

	// ----- building

	/** Builds the groups from the roster and shows them. */
	public void load() {
		rebuild();
		update(true);
	}

	/** Forgets all groups and rows; the next rebuild starts from the roster again. */
	public void clear() {
		rows.removeAllElements();
		groups.removeAllElements();
		// Marked dirty so that the next paint or update rebuilds.
		dirty = true;
	}

	/** Shows the given contacts (a Vector of RosterItem) instead of the roster; null goes back. */
	public void setData(Object data) {
		// Anything that is not a Vector, null included, brings the roster back.
		source = data instanceof Vector ? (Vector) data : null;
		dirty = true;
	}

	/** 0 shows group headers with their contacts, 1 the contacts alone (each once). */
	public void setDisplayMode(int mode) {
		displayMode = mode;
		dirty = true;
	}

	/**
	 * Takes the groups to show under the roster view mode (AccountInfo.rosterViewMode, set by
	 * the View menu): 3 "Networks" groups the contacts by network; otherwise the group chosen in
	 * the group list (AppController.getSelectedGroup()) alone, or in mode 2 "Groups" the roster
	 * groups and the unfiled group, or else the group of all contacts. Contacts given by setData
	 * are grouped by network in mode 3, else by roster group. The store's groups come sorted and
	 * filtered by the view settings; the network groups get the same settings here. The selected
	 * object stays selected when it is still shown.
	 */
	public synchronized void rebuild() {
		// Taken before the groups are cleared, so the same contact or group can be selected again
		// once the rows are laid out anew.
		Object previous = getSelected();
		int view = AccountInfo.rosterViewMode;
		groups.removeAllElements();
		// Contacts given by setData take precedence over the group chosen in the group list; the
		// Networks mode always regroups, even from the roster store.
		if (view == 3 || source != null) {
			buildGroups(source != null ? source : AppController.getRosterItems(false), view == 3);
		} else if (AppController.getSelectedGroup() != null) {
			groups.addElement(AppController.getSelectedGroup());
		} else if (view == 2) {
			Vector all = AppController.getGroups();
			for (int i = 0; all != null && i < all.size(); i++) {
				if (!(all.elementAt(i) instanceof ContactGroup)) {
					continue; // the visited rooms and the phone book
				}
				ContactGroup group = (ContactGroup) all.elementAt(i);
				// The group of all contacts would repeat every contact here, and empty roster
				// groups are left out.
				if (group != AppController.getContactGroup() && group.getItemCount() > 0) {
					groups.addElement(group);
				}
			}
		} else if (AppController.getContactGroup() != null) {
			groups.addElement(AppController.getContactGroup());
		}
		// the user's open/closed choice outlives the store's rebuilding of its groups
		for (int i = 0; i < groups.size(); i++) {
			ContactGroup group = (ContactGroup) groups.elementAt(i);
			Object open = expandedGroups.get(String.valueOf(((GroupBase) group).name));
			if (open != null) {
				group.expanded = open == Boolean.TRUE;
			}
		}
		// Cleared before layoutRows so that nothing reached from it rebuilds a second time.
		dirty = false;
		layoutRows(previous);
	}

	// Groups the contacts by network (protocol) or by roster group, contacts in no group going to
	// the unfiled group.
	private void buildGroups(Vector items, boolean byNetwork) {
		boolean onlineOnly = !AppController.isShowingOffline();
		boolean sortByNetwork = AppController.isSortedByNetwork();
		String unfiled = AppController.getString((short) 328);
		Hashtable byName = new Hashtable();
		for (int i = 0; items != null && i < items.size(); i++) {
			RosterItem item = (RosterItem) items.elementAt(i);
			String[] names;
			if (byNetwork) {
				// Contacts without a protocol share one group named "".
				names = new String[] { item.protocol == null ? "" : item.protocol };
			} else if (item.groups != null && item.groups.length > 0) {
				// A contact in several roster groups is added to each of them.
				names = item.groups;
			} else {
				names = new String[] { unfiled };
			}
			for (int n = 0; n < names.length; n++) {
				ContactGroup group = (ContactGroup) byName.get(names[n]);
				if (group == null) {
					group = new ContactGroup(names[n], true);
					group.setSorting(onlineOnly, sortByNetwork);
					byName.put(names[n], group);
					// Inserted only when first created, so groups stays sorted while contacts are
					// added to it.
					insertGroup(group);
				}
				group.addItem(item);
			}
		}
	}

	// Keeps groups in ContactGroup.compareGroups order.
	private void insertGroup(ContactGroup group) {
		int i = 0;
		// "<= 0" puts a new group after the groups that compare equal to it, so equal groups keep
		// the order they were first met in.
		while (i < groups.size() && ((ContactGroup) groups.elementAt(i)).compareGroups(group) <= 0) {
			i++;
		}
		groups.insertElementAt(group, i);
	}

	// Lays the rows out from the groups and selects previous again, or the nearest row.
	private void layoutRows(Object previous) {
		rows.removeAllElements();
		for (int g = 0; g < groups.size(); g++) {
			ContactGroup group = (ContactGroup) groups.elementAt(g);
			if (displayMode != 1) {
				// The header's row number is recorded while the rows are laid out, so it is only
				// valid until the next layout.
				group.index = rows.size();
				rows.addElement(group);
			}
			if (group.isExpanded() || displayMode == 1) {
				Vector members = group.getSortedItems();
				for (int i = 0; i < members.size(); i++) {
					// In mode 1 a contact in several groups is shown once; indexOf scans all rows
					// so far, so this is quadratic in the number of contacts.
					if (displayMode != 1 || rows.indexOf(members.elementAt(i)) == -1) {
						rows.addElement(members.elementAt(i));
					}
				}
			}
		}
		// Selection is restored in order: the same object, then a group of the same name, then the
		// old row number clamped into the new range (-1 when there are no rows).
		int index = previous != null ? rows.indexOf(previous) : -1;
		// a group built anew is found again by its name
		for (int i = 0; index == -1 && previous instanceof ContactGroup && i < rows.size(); i++) {
			Object o = rows.elementAt(i);
			if (o instanceof ContactGroup && String.valueOf(((GroupBase) o).name).equals(String.valueOf(((GroupBase) previous).name))) {
				index = i;
			}
		}
		if (index == -1) {
			index = Math.min(Math.max(selectedRow, 0), rows.size() - 1);
		}
		setSelectedIndex(index);
	}

	/** Groups the contacts again from the roster (view settings may have changed) and repaints. */
	public void repaintList() {
		rebuild();
		refresh();
	}

	/**
	 * Rebuilds when marked dirty; with showSelection the selected row is scrolled into view and
	 * handed to the screen again. Then repaints.
	 */
	public void update(boolean showSelection) {
		if (dirty) {
			rebuild();
		}
		if (showSelection) {
			scrollToSelection();
			notifySelection();
		}
		refresh();
	}

	/** Puts a contact whose name or presence changed at its new place in its groups. */
	public synchronized void updateItem(RosterItem item) {
		boolean found = false;
		for (int g = 0; g < groups.size(); g++) {
			ContactGroup group = (ContactGroup) groups.elementAt(g);
			if (group.getItems().indexOf(item) != -1) {
				group.refreshItem(item);
				found = true;
			}
		}
		// A contact outside every shown group cannot be placed here; the next update or paint
		// rebuilds from the roster instead.
		if (!found) {
			dirty = true;
			return;
		}
		layoutRows(getSelected());
	}

	// ----- rows and selection

	public Object getSelected() {
		return getItem(selectedRow);
	}

	public int getSelectedIndex() {
		return selectedRow;
	}

	public Object getItem(int row) {
		if (row < 0 || row >= rows.size()) {
			return null;
		}
		return rows.elementAt(row);
	}

	public void setSelectedIndex(int row) {
		selectRow(row);
		notifySelection();
	}

	private void selectRow(int row) {
		if (rows.size() == 0) {
			selectedRow = -1;
		} else {
			selectedRow = Math.min(Math.max(row, 0), rows.size() - 1);
		}
	}

	private void notifySelection() {
		Object item = getSelected();
		if (item != null && parent instanceof RosterScreen) {
			((RosterScreen) parent).setSelection(item);
		}
	}

	/**
	 * The group of a row. Backwards (forward false) it is the nearest group header at or above
	 * the row. Forwards it is the next group header below the row, continuing from the top after
	 * the last one. Null when there is no group.
	 */
	public ContactGroup findGroup(int row, boolean forward) {
		int size = rows.size();
		if (size == 0) {
			return null;
		}
		if (forward) {
			for (int n = 1; n <= size; n++) {
				// Java's % can be negative, so the sum is brought back into 0..size-1; e.g. size
				// 5, row 4, n 1 gives row 0, and row -1 starts at the top.
				Object o = rows.elementAt(((row + n) % size + size) % size);
				if (o instanceof ContactGroup) {
					return (ContactGroup) o;
				}
			}
			return null;
		}
		// A row past the end starts the search at the last row; a row below 0 finds nothing and
		// returns null.
		for (int i = Math.min(row, size - 1); i >= 0; i--) {
			Object o = rows.elementAt(i);
			if (o instanceof ContactGroup) {
				return (ContactGroup) o;
			}
		}
		return null;
	}

	// Shows or hides the contacts of a group header row.
	private void toggleGroup(ContactGroup group) {
		group.expanded = !group.expanded;
		// Remembered by name because the store rebuilds its group objects; rebuild applies it
		// again.
		expandedGroups.put(String.valueOf(((GroupBase) group).name), group.expanded ? Boolean.TRUE : Boolean.FALSE);
		layoutRows(getSelected());
		scrollToSelection();
	}

	/**
	 * Selects the row of obj (a contact or group), opening the group it is in when that is
	 * closed; the screen is told as by applySelection. False when obj is not shown at all.
	 */
	public synchronized boolean selectItem(Object obj) {
		// Rebuilt first so that obj is looked for among the current roster, not stale rows.
		if (dirty) {
			rebuild();
		}
		int row = rows.indexOf(obj);
		// Opens only the first closed group holding obj; once its row exists the loop stops.
		for (int g = 0; row == -1 && g < groups.size(); g++) {
			ContactGroup group = (ContactGroup) groups.elementAt(g);
			if (!group.expanded && group.getSortedItems().indexOf(obj) != -1) {
				toggleGroup(group);
				row = rows.indexOf(obj);
			}
		}
		// Kept even when obj has no row, so the screen is still told about it.
		pendingSelection = obj;
		if (row != -1) {
			selectRow(row);
		}
		applySelection();
		return row != -1;
	}

	/**
	 * Makes obj (a group or contact, e.g. from the group list) the selection; its row is
	 * selected when shown. applySelection passes it on to the screen.
	 */
	public void select(Object obj) {
		// Neither scrolls nor tells the screen; applySelection has to follow.
		pendingSelection = obj;
		int row = rows.indexOf(obj);
		if (row != -1) {
			selectRow(row);
		}
	}

	/** Hands the selection made by select (or else the selected row) to the screen, in view. */
	public void applySelection() {
		Object item = pendingSelection != null ? pendingSelection : getSelected();
		// Consumed once, so a later applySelection falls back to the selected row.
		pendingSelection = null;
		scrollToSelection();
		if (item != null && parent instanceof RosterScreen) {
			((RosterScreen) parent).setSelection(item);
		}
	}

	// ----- scrolling and size

	public void setHeight(int height) {
		this.height = height;
		scrollToSelection();
	}

	public int getContentHeight() {
		return margin + rows.size() * rowHeight;
	}

	public int getScrollOffset() {
		return scrollY;
	}

	/** Scrolls so that the whole selected row is in view, and never past the last row. */
	public void scrollToSelection() {
		if (selectedRow >= 0) {
			// Example: margin 2, rowHeight 20, height 100, row 6 gives rowTop 122; 122 + 20 > 100,
			// so scrollY becomes 100 - 122 - 20 = -42.
			int rowTop = margin + selectedRow * rowHeight;
			if (rowTop + scrollY < 0) {
				scrollY = -rowTop;
			} else if (rowTop + rowHeight + scrollY > height) {
				scrollY = height - rowTop - rowHeight;
			}
		}
		// Clamped to min..0; when all rows fit, min is 0 and the list is never scrolled.
		int min = Math.min(0, height - getContentHeight());
		if (scrollY < min) {
			scrollY = min;
		}
		if (scrollY > 0) {
			scrollY = 0;
		}
	}

	/**
	 * Up and down move the selection (wrapping at the ends), fire opens a group or shows the
	 * contact's menu, left and right close and open the selected group. The digit keys 2, 8, 5,
	 * 4 and 6 are left to typing.
	 */
	public boolean handleKey(int keyCode, int action) {
		// With no rows no key is consumed.
		if (rows.size() == 0) {
			return false;
		}
		Object item = getSelected();
		// A game action coming from a digit key is left unhandled so the digit reaches typing.
		if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
			setSelectedIndex(selectedRow + 1 < rows.size() ? selectedRow + 1 : 0);
		} else if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
			setSelectedIndex(selectedRow > 0 ? selectedRow - 1 : rows.size() - 1);
		} else if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
			if (item instanceof ContactGroup) {
				toggleGroup((ContactGroup) item);
			} else if (item instanceof RosterItem && parent instanceof RosterScreen) {
				((RosterScreen) parent).showContactMenu((RosterItem) item);
			}
		} else if ((action == Canvas.LEFT || action == Canvas.RIGHT) && keyCode != Canvas.KEY_NUM4 && keyCode != Canvas.KEY_NUM6) {
			// Left and right act on the header at or above the selection; when the group is
			// already in the wanted state the key is not consumed.
			ContactGroup group = findGroup(selectedRow, false);
			if (group == null || group.isExpanded() == (action == Canvas.RIGHT)) {
				return false;
			}
			// The header is selected before toggling so layoutRows keeps it selected even though
			// the contact row disappears on closing.
			selectRow(rows.indexOf(group));
			toggleGroup(group);
			notifySelection();
		} else {
			return false;
		}
		scrollToSelection();
		return true;
	}

	// ----- painting

	public void paint(Graphics g) {
		if (dirty) {
			rebuild();
		}
		// While the rows overflow, 6 pixels on the right are kept free of rows.
		boolean thumb = getContentHeight() > height;
		int rowWidth = thumb ? width - 6 : width;
		int rowY = y + margin + scrollY;
		for (int i = 0; i < rows.size(); i++, rowY += rowHeight) {
			// Rows wholly outside the widget's area are skipped.
			if (rowY + rowHeight <= y || rowY >= y + height) {
				continue;
			}
			boolean isSelected = i == selectedRow;
			Object item = rows.elementAt(i);
			if (isSelected) {
				MediaHelper.drawSelectionBar(g, x, rowY, rowWidth, rowHeight);
			}
			if (item instanceof ContactGroup) {
				paintGroup(g, (ContactGroup) item, rowY, rowWidth, isSelected);
			} else {
				paintContact(g, (RosterItem) item, rowY, rowWidth, isSelected);
			}
		}
	}

	// A group header: open/closed arrow, name and "(online/all)".
	private void paintGroup(Graphics g, ContactGroup group, int rowY, int rowWidth, boolean isSelected) {
		if (!isSelected) {
			g.setColor(0xE6E6E6);
			// One pixel is left at the bottom for the separator line.
			g.fillRect(x, rowY, rowWidth, rowHeight - 1);
			g.setColor(0x999999);
			g.drawLine(x, rowY + rowHeight - 1, x + rowWidth - 1, rowY + rowHeight - 1);
		}
		// The arrow is half the group font's height: pointing down when open, right when closed.
		int size = groupFont.getHeight() / 2;
		int ax = x + 4;
		int ay = rowY + (rowHeight - size) / 2;
		g.setColor(isSelected ? 0xFFFFFF : 0xFF6600);
		if (group.isExpanded()) {
			drawTriangle(g, ax, ay, ax + size, ay, ax + size / 2, ay + size);
		} else {
			drawTriangle(g, ax, ay, ax, ay + size, ax + size, ay + size / 2);
		}
		String title = ((GroupBase) group).name == null ? "" : ((GroupBase) group).name;
		// In the Networks mode group names are protocols, shown under their display names.
		if (AccountInfo.rosterViewMode == 3) {
			title = MediaHelper.getNetworkDisplayName(title);
		}
		// Counts over all the group's contacts, not only the rows shown.
		int online = 0;
		Vector members = group.getItems();
		for (int i = 0; i < members.size(); i++) {
			if (((RosterItem) members.elementAt(i)).isOnline()) {
				online++;
			}
		}
		String count = " (" + online + "/" + group.getItemCount() + ")";
		int textX = ax + size + 4;
		// The count's width is reserved first, so only the title is shortened.
		int room = x + rowWidth - 2 - textX - groupFont.stringWidth(count);
		g.setColor(isSelected ? 0xFFFFFF : 0x000000);
		g.setFont(groupFont);
		g.drawString(truncateText(groupFont, room, title) + count, textX, rowY + groupBaseline,
				Graphics.LEFT | Graphics.BASELINE);
	}

	// A contact: its network icon (grey while offline, with the away or busy badge), name and
	// status text.
	private void paintContact(Graphics g, RosterItem item, int rowY, int rowWidth, boolean isSelected) {
		String network = item.protocol == null ? "" : item.protocol;
		int presence = item.getPresenceState();
		// Presence states 0 and 5 take the cached icon variant; the others the plain network icon.
		Image icon = presence == 0 || presence == 5 ? MediaHelper.getNetworkIconCached(network) : MediaHelper.getNetworkIcon(network);
		Image picture = pictureOf(item);
		if (picture != null) {
			icon = picture;
		}
		// Same x as the group titles (4 + arrow + 4), so contact icons line up under them.
		int textX = x + 4 + groupFont.getHeight() / 2 + 4;
		if (icon != null) {
			int iy = rowY + (rowHeight - icon.getHeight()) / 2;
			g.drawImage(icon, textX, iy, Graphics.LEFT | Graphics.TOP);
			// The badge sits in the icon's bottom-right corner: away for presence 2, busy for 4.
			Image badge = presence == 2 ? awayBadge : (presence == 4 ? dndBadge : null);
			if (badge != null) {
				g.drawImage(badge, textX + icon.getWidth() - badge.getWidth(),
						iy + icon.getHeight() - badge.getHeight(), Graphics.LEFT | Graphics.TOP);
			}
			textX += icon.getWidth() + 4;
		}
		int room = x + rowWidth - 2 - textX;
		String name = truncateText(font, room, item.getDisplayName());
		g.setFont(font);
		g.setColor(isSelected ? 0xFFFFFF : 0x000000);
		g.drawString(name, textX, rowY + baseline, Graphics.LEFT | Graphics.BASELINE);
		String status = item.getStatusText();
		// The status is drawn only when, after the name and a space, more room is left than "..."
		// needs.
		int nameWidth = font.stringWidth(name) + font.charWidth(' ');
		if (!isBlank(status) && room - nameWidth > font.stringWidth(ELLIPSIS)) {
			g.setColor(isSelected ? 0xFFFFFF : 0x666666);
			g.drawString(truncateText(font, room - nameWidth, status.trim()), textX + nameWidth,
					rowY + baseline, Graphics.LEFT | Graphics.BASELINE);
		}
	}

	// With display pictures on, a contact's picture stands in for its network icon once it has
	// come; it is asked for the first time the contact is drawn.
	private static Image pictureOf(RosterItem item) {
		if (!AppController.getSettings().showPictures || !SessionManager.isLoggedIn()) {
			return null;
		}
		Object picture = pictures.get(item.jid);
		if (picture == null) {
			// "" marks the picture as asked for, so each bare JID is requested at most once per
			// session.
			pictures.put(item.jid, "");
			AppController.getConnection().sendAvatarRequest(item.jid);
		}
		return picture instanceof Image ? (Image) picture : null;
	}

	/** A contact's picture came (the bytes of an image file): kept at the icons' size, and shown. */
	public static void setPicture(String jid, byte[] data) {
		Image icon = MediaHelper.getNetworkIcon("quabedor");
		try {
			Image picture = Image.createImage(data, 0, data.length);
			// Scaled to the network icon's size so rows keep their height; unscaled when that icon
			// is missing.
			pictures.put(jid, icon == null ? picture : scaleImage(picture, icon.getWidth(), icon.getHeight(), true));
		} catch (IllegalArgumentException e) {
			// Image.createImage throws IllegalArgumentException for data it cannot decode; the JID
			// stays at "" and is not asked for again.
			return; // not an image the phone can read
		}
		AppController.getInstance().repaint();
	}

	// ===================================================================== text fitting

	/**
	 * Returns text unchanged when it fits width; otherwise the longest prefix that fits together
	 * with "...". A null text stays null.
	 */
	public static String truncateText(Font font, int width, String text) {
		if (text == null || font.stringWidth(text) <= width) {
			return text;
		}
		// When even "..." does not fit, room is negative and the result is "..." alone.
		int room = width - font.stringWidth(ELLIPSIS);
		// binary search for the longest prefix that fits in room
		int lo = 0;
		// The whole text does not fit, so the answer is at most length - 1 characters.
		int hi = text.length() - 1;
		// Invariant: a prefix of lo characters fits in room; mid rounds up so lo always grows and
		// the loop ends.
		while (lo < hi) {
			int mid = (lo + hi + 1) / 2;
			if (font.substringWidth(text, 0, mid) <= room) {
				lo = mid;
			} else {
				hi = mid - 1;
			}
		}
		return text.substring(0, lo) + ELLIPSIS;
	}

	// The one-line fitters go by these names at their callers.
	public static String truncate(Font font, int width, String text) {
		return truncateText(font, width, text);
	}

	public static String ellipsize(Font font, int width, String text) {
		return truncateText(font, width, text);
	}

	public static String fit(Font font, int width, String text) {
		return truncateText(font, width, text);
	}

	public static String fitToWidth(Font font, int width, String text) {
		return truncateText(font, width, text);
	}

	public static String wrapTitle(Font font, int width, String text) {
		return truncateText(font, width, text);
	}

	public static String formatTitle(Font font, int width, String text) {
		return truncateText(font, width, text);
	}

	public static String wrap(Font font, int width, String text) {
		return truncateText(font, width, text);
	}

	public static String wrapText(Font font, int width, String text) {
		return truncateText(font, width, text);
	}

	/**
	 * Breaks text into lines: the first at most firstWidth pixels wide, the others at most width.
	 * A '\n' always ends a line. With wordWrap, lines break at spaces and only a word longer than
	 * a whole line is cut inside; without it, lines are filled character by character. A null
	 * text gives no lines, an empty one a single empty line.
	 */
	public static String[] wrapText(String text, Font font, int firstWidth, int width, boolean wordWrap) {
		if (text == null) {
			return new String[0];
		}
		Vector lines = new Vector();
		int len = text.length();
		int start = 0;
		// "<=" lets a text ending in '\n' give a final empty line: "a\n" gives "a" and "".
		while (start <= len) {
			int nl = text.indexOf('\n', start);
			int paraEnd = nl == -1 ? len : nl;
			wrapParagraph(text, start, paraEnd, font, firstWidth, width, wordWrap, lines);
			if (nl == -1) {
				break;
			}
			start = nl + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static void wrapParagraph(String text, int start, int end, Font font, int firstWidth,
			int width, boolean wordWrap, Vector lines) {
		if (start >= end) {
			lines.addElement("");
			return;
		}
		int pos = start;
		while (pos < end) {
			// lines is shared by all paragraphs, so only the very first line of the text gets
			// firstWidth.
			int lineWidth = lines.isEmpty() ? firstWidth : width;
			// the longest run from pos that fits, at least one character
			int cut = pos + 1;
			while (cut < end && font.substringWidth(text, pos, cut + 1 - pos) <= lineWidth) {
				cut++;
			}
			if (cut < end && wordWrap) {
				// cut may itself be the space that did not fit; space > pos keeps a line from
				// being empty, so a word longer than the line is cut inside.
				int space = text.lastIndexOf(' ', cut);
				if (space > pos) {
					cut = space;
				}
			}
			String line = text.substring(pos, cut);
			lines.addElement(wordWrap ? trimRight(line) : line);
			pos = cut;
			if (wordWrap) {
				// The spaces at a break are dropped instead of starting the next line.
				while (pos < end && text.charAt(pos) == ' ') {
					pos++;
				}
			}
		}
	}

	private static String trimRight(String s) {
		int e = s.length();
		while (e > 0 && s.charAt(e - 1) == ' ') {
			e--;
		}
		return s.substring(0, e);
	}

	// ChoiceList calls the line breaker by this name.
	public static String[] wrap(String text, Font font, int firstWidth, int width, boolean wordWrap) {
		return wrapText(text, font, firstWidth, width, wordWrap);
	}

	// ===================================================================== strings

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** True for null or only white space. */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isFilled(String s) {
		return !isBlank(s);
	}

	/** The integer in s (surrounding spaces ignored), or def when s is null or not a number. */
	public static int parseInt(String s, int def) {
		if (s == null) {
			return def;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Splits s at every separator; each piece is trimmed, empty pieces are kept. */
	public static String[] split(String s, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int i;
		// Empty pieces are kept: "a,,b" gives "a", "", "b", and "" gives one "".
		while ((i = s.indexOf(separator, start)) != -1) {
			parts.addElement(s.substring(start, i).trim());
			start = i + 1;
		}
		parts.addElement(s.substring(start).trim());
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Joins the wrapped lines of one row back into one text, separated by spaces. */
	public static String join(String[] lines) {
		if (lines == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(lines[i]);
		}
		return sb.toString();
	}

	/** a and b joined by separator; an empty or null side is left out. */
	public static String joinStrings(String separator, String a, String b) {
		if (isEmpty(a)) {
			return b == null ? "" : b;
		}
		if (isEmpty(b)) {
			return a;
		}
		return a + separator + b;
	}

	public static String concat(String separator, String a, String b) {
		return joinStrings(separator, a, b);
	}

	/** Trimmed and lower case, so names compare regardless of case; null becomes "". */
	public static String normalize(String s) {
		return s == null ? "" : s.trim().toLowerCase();
	}

	/**
	 * Finds the typed text in numbered labels "N name" (as getNumberedItems and
	 * RosterScreen.findMatch build them, possibly rotated so the search starts after the
	 * selection). The first label whose name starts with the text, ignoring case, or whose number
	 * equals it, wins; its number N is returned, -1 when none matches.
	 */
	public static int indexOfMatch(String[] labels, String typed) {
		if (labels == null || typed == null) {
			return -1;
		}
		String key = typed.trim().toLowerCase();
		if (key.length() == 0) {
			return -1;
		}
		for (int i = 0; i < labels.length; i++) {
			String label = labels[i];
			if (label == null) {
				continue;
			}
			int sp = label.indexOf(' ');
			// Labels without a number before the first space are skipped.
			if (sp <= 0) {
				continue;
			}
			String number = label.substring(0, sp);
			String name = label.substring(sp + 1).toLowerCase();
			if (name.startsWith(key) || number.equals(key)) {
				// The number written in the label, not the label's position in the array.
				return parseInt(number, -1);
			}
		}
		return -1;
	}

	public static int indexOf(String[] labels, String typed) {
		return indexOfMatch(labels, typed);
	}

	public static int indexOfString(String[] labels, String typed) {
		return indexOfMatch(labels, typed);
	}

	public static int findIndex(String[] labels, String typed) {
		return indexOfMatch(labels, typed);
	}

	/** Escapes the XML special characters of a text that goes into a stanza. */
	public static String encode(String s) {
		if (s == null) {
			return null;
		}
		// The buffer is made only at the first special character, copying the text before it;
		// without one, s itself is returned.
		StringBuffer sb = null;
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			String rep;
			switch (c) {
				case '&':
					rep = "&amp;";
					break;
				case '<':
					rep = "&lt;";
					break;
				case '>':
					rep = "&gt;";
					break;
				case '"':
					rep = "&quot;";
					break;
				case '\'':
					rep = "&apos;";
					break;
				default:
					rep = null;
			}
			if (rep != null) {
				if (sb == null) {
					sb = new StringBuffer(len + 16);
					sb.append(s.substring(0, i));
				}
				sb.append(rep);
			} else if (sb != null) {
				sb.append(c);
			}
		}
		return sb == null ? s : sb.toString();
	}

	/** A pseudo-random number in [0, bound) from the given seed. */
	public static int randomSuffix(int bound, long seed) {
		// The same seed always gives the same number; bound must be positive or Random.nextInt
		// throws.
		return new Random(seed).nextInt(bound);
	}

	// ===================================================================== formatting

	private static String twoDigits(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	/** Clock time "HH:MM" of a timestamp in milliseconds, in the phone's time zone. */
	public static String formatTime(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(millis));
		return twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
	}

	/** Date "DD.MM.YYYY" of a timestamp in milliseconds, in the phone's time zone. */
	public static String formatDate(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(millis));
		// Calendar.MONTH counts from 0, hence the + 1.
		return twoDigits(c.get(Calendar.DAY_OF_MONTH)) + "." + twoDigits(c.get(Calendar.MONTH) + 1)
				+ "." + c.get(Calendar.YEAR);
	}

	/** A length in milliseconds as "M:SS", e.g. 30000 gives "0:30". */
	public static String formatDuration(long millis) {
		long seconds = millis / 1000;
		// Minutes are not carried into hours: 3725000 ms gives "62:05".
		return (seconds / 60) + ":" + twoDigits((int) (seconds % 60));
	}

	/** Whole kilobytes in a byte count (the remainder is dropped). */
	public static long toKilobytes(long bytes) {
		return bytes / 1024;
	}

	/** A size in kilobytes for display, e.g. "12 KB". */
	public static String formatSize(long kilobytes) {
		return kilobytes + " KB";
	}

	/** A byte count as kilobytes with one decimal, without unit, e.g. 1536 gives "1.5". */
	public static String formatKilobytes(long bytes) {
		// Rounded to the nearest tenth: 1536 gives (15360 + 512) / 1024 = 15, shown as "1.5".
		long tenths = (bytes * 10 + 512) / 1024;
		return (tenths / 10) + "." + (tenths % 10);
	}

	// ===================================================================== validation

	/** Only letters and digits (the length limits are the caller's). */
	public static boolean isValidUsername(String s) {
		if (isEmpty(s)) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
				return false;
			}
		}
		return true;
	}

	/** Only digits, at least one. */
	public static boolean isNumeric(String s) {
		if (isEmpty(s)) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	/** A mobile number with country code: '+' followed by 7 to 15 digits. */
	public static boolean isValidPhone(String s) {
		// 8 to 16 characters including the '+', so 7 to 15 digits.
		if (s == null || s.length() < 8 || s.length() > 16 || s.charAt(0) != '+') {
			return false;
		}
		return isNumeric(s.substring(1));
	}

	/** The TextField constraints of a phone number field. */
	public static int getPhoneConstraints() {
		return TextField.PHONENUMBER;
	}

	public static int getPhoneInputType() {
		return getPhoneConstraints();
	}

	/**
	 * A JID node (the part before '@'): not empty, and none of the characters XMPP forbids in it
	 * (space, " & ' / : < > @).
	 */
	public static boolean isValidId(String s) {
		if (isBlank(s)) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// "<= ' '" rejects the space and every control character.
			if (c <= ' ' || "\"&'/:<>@".indexOf(c) != -1) {
				return false;
			}
		}
		return true;
	}

	/** A room name becomes the node of the room JID, so it follows the same rule. */
	public static boolean isValidRoomName(String s) {
		return isValidId(s);
	}

	/** A file name: not blank, none of \ / : * ? " < > | and no control character. */
	public static boolean isValidFileName(String s) {
		if (isBlank(s)) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < ' ' || "\\/:*?\"<>|".indexOf(c) != -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An e-mail address (the field of SettingsScreen's e-mail/nickname step): one '@' with a
	 * non-empty part before it and a domain with a dot inside after it, no spaces.
	 */
	public static boolean isValidName(String s) {
		if (s == null) {
			return false;
		}
		s = s.trim();
		int at = s.indexOf('@');
		// at <= 0 rejects a missing '@' and an empty part before it; lastIndexOf makes sure there
		// is only one.
		if (at <= 0 || at != s.lastIndexOf('@') || s.indexOf(' ') != -1) {
			return false;
		}
		String domain = s.substring(at + 1);
		int dot = domain.lastIndexOf('.');
		return dot > 0 && dot < domain.length() - 1 && !domain.startsWith(".") && domain.indexOf("..") == -1;
	}

	/** True when day, month and year form a real calendar date (leap years counted). */
	public static boolean validateDate(String day, String month, String year) {
		int d = parseInt(day, -1);
		int m = parseInt(month, -1);
		int y = parseInt(year, -1);
		if (y < 1 || m < 1 || m > 12 || d < 1) {
			return false;
		}
		int days;
		switch (m) {
			case 2:
				// Every fourth year is a leap year except years divisible by 100 but not by 400.
				days = ((y % 4 == 0 && y % 100 != 0) || y % 400 == 0) ? 29 : 28;
				break;
			case 4:
			case 6:
			case 9:
			case 11:
				days = 30;
				break;
			default:
				days = 31;
		}
		return d <= days;
	}

	// ===================================================================== roster filters

	/**
	 * The contacts (RosterItem) of items that pass: with onlineOnly, only those whose presence is
	 * known (not offline); with features, those offering one of them (matchAny) or all of them. A
	 * null features array tests no feature. Returns a new Vector, never null.
	 */
	public static Vector filterItems(Vector items, boolean onlineOnly, String[] features, boolean matchAny) {
		Vector result = new Vector();
		if (items == null) {
			return result;
		}
		for (int i = 0; i < items.size(); i++) {
			Object o = items.elementAt(i);
			if (!(o instanceof RosterItem)) {
				continue;
			}
			RosterItem item = (RosterItem) o;
			// Only presence state 0 counts as offline here.
			if (onlineOnly && item.getPresenceState() == 0) {
				continue;
			}
			if (features != null && features.length > 0) {
				boolean any = false;
				boolean all = true;
				for (int f = 0; f < features.length; f++) {
					if (item.hasFeature(features[f])) {
						any = true;
					} else {
						all = false;
					}
				}
				// With matchAny one offered feature is enough; otherwise a single missing one
				// drops the contact.
				if (matchAny ? !any : !all) {
					continue;
				}
			}
			result.addElement(item);
		}
		return result;
	}

	public static Vector filterRoster(Vector items, boolean onlineOnly, String[] features, boolean matchAny) {
		return filterItems(items, onlineOnly, features, matchAny);
	}

	public static Vector filterContacts(Vector items, boolean onlineOnly, String[] features, boolean matchAny) {
		return filterItems(items, onlineOnly, features, matchAny);
	}

	// ===================================================================== images

	/**
	 * Scales src to width x height by nearest neighbour, one source row at a time. With
	 * processAlpha the transparency of the source is kept.
	 */
	public static Image scaleImage(Image src, int width, int height, boolean processAlpha) {
		if (src == null || width <= 0 || height <= 0) {
			return src;
		}
		int sw = src.getWidth();
		int sh = src.getHeight();
		int[] row = new int[sw];
		int[] out = new int[width * height];
		int lastY = -1;
		for (int y = 0; y < height; y++) {
			int sy = y * sh / height;
			// A source row is read again only when it changes, so enlarging reuses one getRGB per
			// source row.
			if (sy != lastY) {
				src.getRGB(row, 0, sw, 0, sy, sw, 1);
				lastY = sy;
			}
			int base = y * width;
			for (int x = 0; x < width; x++) {
				// Example: 32 pixels wide scaled to 16 takes source pixels 0, 2, 4 and so on.
				out[base + x] = row[x * sw / width];
			}
		}
		return Image.createRGBImage(out, width, height, processAlpha);
	}

	/**
	 * A grey copy of src (same size, transparency kept): the look of an inactive icon, such as
	 * the invisible status, a room not joined or an offline network.
	 */
	public static Image toGrayscale(Image src) {
		if (src == null) {
			return null;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		int[] rgb = new int[w * h];
		src.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++) {
			int p = rgb[i];
			int r = (p >> 16) & 0xFF;
			int g = (p >> 8) & 0xFF;
			int b = p & 0xFF;
			// The weights 30, 59 and 11 add up to 100, so white stays 255; the alpha byte is kept
			// unchanged.
			int grey = (r * 30 + g * 59 + b * 11) / 100;
			rgb[i] = (p & 0xFF000000) | (grey << 16) | (grey << 8) | grey;
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	// The greyed icon copies go by these names at their callers.
	public static Image scaleImage(Image src) {
		return toGrayscale(src);
	}

	public static Image transformImage(Image src) {
		return toGrayscale(src);
	}

	/**
	 * The title text in white on a transparent image, cut to width, for the roster's title
	 * strip.
	 */
	public static Image createTitleImage(Font font, int width, String title) {
		if (title == null) {
			return null;
		}
		String text = truncateText(font, width, title);
		// Image.createImage needs a positive width, which an empty title would not give.
		int w = Math.max(1, font.stringWidth(text));
		int h = font.getHeight();
		Image canvas = Image.createImage(w, h);
		Graphics g = canvas.getGraphics();
		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		g.setFont(font);
		g.drawString(text, 0, 0, Graphics.LEFT | Graphics.TOP);
		int[] rgb = new int[w * h];
		canvas.getRGB(rgb, 0, w, 0, 0, w, h);
		// The black background becomes transparent; the text keeps its brightness as opacity.
		for (int i = 0; i < rgb.length; i++) {
			// White on black makes all three channels equal, so the blue byte serves as the
			// opacity and smoothed text edges stay partly transparent.
			int alpha = rgb[i] & 0xFF;
			rgb[i] = (alpha << 24) | 0xFFFFFF;
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	/**
	 * Paints the title strip of a screen: the gradient band above listTop, an optional title
	 * image or else the message centred in white, and the blinking connection indicator while the
	 * controller reports a connection in progress.
	 */
	public static void drawHeader(Graphics g, int screenWidth, int screenHeight, int listTop, int baseline,
			String message, Font font, Image titleImage, Image connectionIcon, Image defaultConnectionIcon) {
		// Limits painting to the band above listTop.
		g.setClip(0, 0, screenWidth, listTop);
		MediaHelper.drawGradientRows(g, 0, 0, screenWidth, listTop);
		if (titleImage != null) {
			g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2,
					(listTop - titleImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		} else if (message != null) {
			g.setColor(0xFFFFFF);
			g.setFont(font);
			int y = (listTop - font.getHeight()) / 2 + font.getBaselinePosition();
			g.drawString(message, screenWidth / 2, y, Graphics.HCENTER | Graphics.BASELINE);
		}
		if (AppController2.connectionIndicator && AppController2.connectionBlinkOn) {
			Image icon = connectionIcon != null ? connectionIcon : defaultConnectionIcon;
			if (icon != null) {
				g.drawImage(icon, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
			}
		}
		// The clip is left at the whole screen, not at what the caller had set.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** A filled triangle through the three points, in the current colour. */
	public static void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/** An arrow head: the tip (x1, y1) and the base from (x2, y2) to (x3, y3). */
	public static void drawArrow(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		drawTriangle(g, x1, y1, x2, y2, x3, y3);
	}
}
