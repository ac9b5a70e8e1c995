package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu, a menu item or a text message box. Some of the integer fields are
 * also used as the state of the MD5 digest implemented at the bottom of
 * this class.
 */
public class MenuItem
{
    protected Font font; // The font to use for this item.
    protected DeviceContext context;
    protected MenuItem[] items; // The items of a menu.
    protected MenuListener listener;
    protected BaseScreen screen;
    protected int width;
    protected int height;
    protected int top; // The top edge of the box in pixels.
    protected int bottom; // The line under the title where the content starts.
    protected int selected; // The index of the selected item, or the badge y offset of an item.
    protected int focus; // The index of the first hidden item; the arrow width of an item.
    protected int layout; // The menu layout; the arrow height of an item.
    /**
     * The 16 words of the current 64-byte MD5 block; allocated only for a digest object.
     */
    private int[] block;
    /**
     * Collects up to 4 message bytes before they form one block word.
     */
    private byte[] buffer;
    private String title;
    /**
     * Message length in bytes so far; digestInto turns it into the bit length.
     */
    private long byteCount;
    private Image badge;
    private Image icon;
    private Font titleFont;
    /**
     * For a menu, false while a key is being processed. For an item, whether it is the highlighted
     * row.
     */
    private boolean focused;
    private String description;
    private boolean expandable;
    private boolean shiftTextDown;
    private boolean shiftTextUp;
    private int viewMode; // 1 for menus, 2 for messages; the badge x offset of an item.
    /**
     * Anchor for the message lines; textX must match it.
     */
    private int textAnchor;
    private int textX;
    /**
     * Vertical step between message lines.
     */
    private int lineHeight;
    private int contentBottom; // The bottom of the message text; the icon space of an item.
    /**
     * Placement of a message box (1 bottom, 2 and 3 centered). It is also what the listener
     * receives on show and hide.
     */
    private int alignType;
    public int itemType; // 1 for selectable items, 2 for separators.
    /**
     * Wrapped text: the label of an item, or the text of a message box, which is null when there
     * is no text.
     */
    public String[] lines;
    /**
     * For an item, whether it can be selected and is drawn in the normal color. For a menu,
     * whether placeDefault uses the stored y and the item-list constructor skips centering.
     */
    public boolean enabled;
    public String label;
    /**
     * For a menu item, x holds the top y of its row and itemBottom its bottom, both written by
     * paint. isWithinRange and isVisibleShifted read them that way.
     */
    public int x;
    public int scrollOffset; // The scroll offset; the row height of an item.
    /**
     * For a menu, the content height (item heights plus 3). For a message box, the height below
     * the title. For an item, its natural width.
     */
    public int scrollLimit;
    /**
     * For an item this is its row height times its line count. For a titled menu it is the stored
     * y position, or -1 for none. For a digest it is the number of bytes in the word buffer.
     */
    public int itemHeight;
    /**
     * For an item, its position in the menu. For a message box, the vertical offset paint adds to
     * the text. A titled menu sets it to 0.
     */
    public int index;
    public int textHeight; // The height of the title.
    /**
     * For an item, the bottom y of its row, written by paint. For a menu or message box, the title
     * baseline offset from top.
     */
    public int itemBottom;
    /**
     * The command id of a menu item (its first constructor argument, kept in textHeight), under
     * the names the screens read it by.
     */
    public int action, command, id, actionId, commandId;
    /** For a menu item, the top y of its row (as x), where a submenu opened from it is placed. */
    public int anchor;
    /**
     * True from open or construction of a message box until hide.
     */
    private boolean shown;

    /**
     * MD5 round 4 function I(b, c, d) = c ^ (b | ~d).
     */
    private int hashRoundI(int b, int c, int d)
    {
        return c ^ (b | ~d);
    }

    /**
     * Checks whether the item is selectable at all.
     *
     * @returns    true if the item can be selected, false otherwise.
     */
    public boolean isSelectable()
    {
        return true;
    }

    /**
     * @returns    The size of the digest in bytes.
     */
    public int getDigestSize() {
        // Matches the 16 bytes digestInto writes.
        return 16;
    }

    /**
     * @returns    The actual label of the item.
     */
    public String getLabel() {
        return label;
    }

    /**
     * @returns    The description of the item.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Checks whether the item is indicated as being expandable.
     *
     * @returns    true if the item is expandable, false otherwise.
     */
    public boolean isExpandable() {
        return expandable;
    }

    /**
     * Gets the x position of the item.
     *
     * @returns    The x position of the item.
     */
    public int getX() {
        return x;
    }

    /**
     * Gets the width of the item.
     *
     * @returns    The width of the item.
     */
    public int getWidth() {
        return width;
    }

    protected void applyTheme()
    {
        // From here on, itemType of a menu holds a font size code, not an item kind.
        this.itemType = MediaHelper.getMenuFontSize();
        this.font = MediaHelper.getPlainFont(this.itemType);
    }

    public MenuItem() {
        this.itemType = 2;
        // The context supplies the layout sizes read during placement.
        this.context = DeviceContext.getInstance();
    }

    /**
     * Constructs an object that is only used as a digest.
     */
    public MenuItem(boolean unused1, boolean unused2) {
        // One 16-word block and one 4-byte word buffer. The digest methods need these arrays, and
        // only this constructor allocates them.
        this.block = new int[16];
        this.buffer = new byte[4];
        // resetDigest clears both arrays and loads the initial values, so it must come after the
        // allocations.
        this.resetDigest();
    }

    public MenuItem(int textHeight, String label) {
        // Not expandable; enabled stays at the true set by the delegate.
        this(textHeight, label, false, false);
    }

    public MenuItem(int textHeight, String label, Image icon, boolean enabled, boolean expandable) {
        // The delegate sets enabled to true; the value given here replaces it.
        this(textHeight, label, false, false);
        this.icon = icon;
        this.enabled = enabled;
        this.expandable = expandable;
    }

    /**
     * The icon space is kept in contentBottom. paint uses it to indent the label when there is no
     * icon.
     */
    public MenuItem(int textHeight, String label, int iconSpace, boolean enabled, boolean expandable) {
        this(textHeight, label, false, false);
        this.contentBottom = iconSpace;
        this.enabled = enabled;
        this.expandable = expandable;
    }

    /**
     * The badge offsets relative to the icon are kept in viewMode (x) and selected (y).
     */
    public MenuItem(int textHeight, String label, Image icon, Image badge, int badgeX, int badgeY,
            boolean enabled, boolean expandable) {
        this(textHeight, label, icon, enabled, expandable);
        this.badge = badge;
        this.viewMode = badgeX;
        this.selected = badgeY;
    }

    /**
     * Constructs a menu with a title.
     */
    public MenuItem(MenuItem[] items, MenuListener listener, BaseScreen screen, int x, int width,
            String title, boolean enabled, int storedY, int layout) {
        this(items, listener, screen, x, width, layout, enabled);
        this.viewMode = -1;
        // Starting from 0 matters for an untitled menu, because updateMetrics sets textHeight only
        // when there is a title.
        this.index = 0;
        this.textHeight = 0;
        // handleKey ignores arrow movement while focused is false, so a menu must start with it
        // true.
        this.focused = true;
        this.contentBottom = -1;
        // viewMode 1 makes handleKey and paint treat this object as a menu.
        this.viewMode = 1;
        this.title = title;
        // -1 means no stored y position; placeAtStoredY then leaves top alone.
        this.itemHeight = storedY;
        // placeAt reads textHeight, so the title metrics must be set before the layout.
        updateMetrics();
        // layoutWithin may shrink the height to the room left and pull x back onto the screen.
        layoutWithin(screen);
    }

    /**
     * centerVertically is passed as true, so the text is centered inside the box.
     */
    public static MenuItem createLabeled(int alignType, String text, MenuListener listener,
            BaseScreen screen, String title, String description,
            String label, Image badge) {
        // 10-pixel margin on each side. Example: a 176-pixel screen gives width 156.
        int width = screen.getScreenWidth() - 20;
        return new MenuItem(alignType, text, listener, screen, true, width,
                title, description, label, badge);
    }

    /**
     * createPopup, buildMenu, createDialog and buildDialog all return the same menu as createMenu.
     */
    public static MenuItem createPopup(MenuItem[] items, MenuListener listener, BaseScreen screen, String title) {
        return createMenu(items, listener, screen, title);
    }

    public static MenuItem buildMenu(MenuItem[] items, MenuListener listener, BaseScreen screen, String title) {
        return createMenu(items, listener, screen, title);
    }

    public static MenuItem createDialog(MenuItem[] items, MenuListener listener, BaseScreen screen, String title) {
        return createMenu(items, listener, screen, title);
    }

    public static MenuItem buildDialog(MenuItem[] items, MenuListener listener, BaseScreen screen, String title) {
        return createMenu(items, listener, screen, title);
    }

    /**
     * enabled false makes placeDefault center the menu. Layout 1 gives it at least half the screen
     * width and adds the title height.
     */
    public static MenuItem createMenu(MenuItem[] items, MenuListener listener, BaseScreen screen, String title) {
        // x 10 with width screen - 20 centers the menu with 10-pixel margins. storedY -1 means no
        // stored position.
        return new MenuItem(items, listener, screen, 10, screen.getScreenWidth() - 20, title, false, -1, 1);
    }

    /**
     * b needs 4 bytes from o.
     */
    private void writeIntLE(int i, byte[] b, int o) {
        // Least significant byte first, as MD5 output requires.
        b[o] = (byte)i;
        b[o + 1] = (byte)(i >>> 8);
        b[o + 2] = (byte)(i >>> 16);
        b[o + 3] = (byte)(i >>> 24);
    }

    private int rotateLeft(int x, int n) {
        // n must be between 1 and 31; every caller passes an MD5 shift in that range. The unsigned
        // shift keeps the sign bit from spreading into the rotated-in bits.
        return (x << n) | (x >>> (32 - n));
    }

    /**
     * Checks if an item would be visible with its vertical position shifted.
     *
     * @param idx      The item index.
     * @param sy       The y position shift.
     * @returns        true if the shifted item lies within the visible area.
     */
    private boolean isVisibleShifted(int idx, int sy) {
        MenuItem item = this.items[idx];
        int oldBottom = item.itemBottom;
        int oldY = item.x;
        // Both position fields are shifted and restored afterwards, because paint and later checks
        // still use the stored values.
        item.itemBottom += sy;
        item.x += sy;
        boolean visible = item.isWithinRange(this.top, this.height, this.bottom);
        // Restore the old positions.
        item.itemBottom = oldBottom;
        item.x = oldY;
        return visible;
    }

    /**
     * Scroll the view so it shows the last item.
     *
     * @param oldScrollOffset  The scroll offset the item positions were computed with.
     */
    private void scrollToShowLast(int oldScrollOffset) {
        // Item bottoms include the old scroll offset, so it is subtracted to get the unscrolled
        // bottom. The new offset puts that bottom on the last visible row, top + height - 1.
        // Example: unscrolled bottom 300, top 40, height 200 give offset -(300 - 239) = -61.
        this.scrollOffset = -(this.items[this.items.length - 1].itemBottom
                - oldScrollOffset
                - (this.top + this.height - 1));
    }

    /**
     * Limits the scroll offset so that the view does not scroll beyond the
     * first or the last item.
     *
     * @param oldScrollOffset  The scroll offset before the change.
     * @param newScrollOffset  The scroll offset after the change.
     */
    private void keepFocusVisible(int oldScrollOffset, int newScrollOffset) {
        // If the first item would be visible after the shift, the offset is clamped to 0 so no gap
        // opens above it. Otherwise, if the last item comes into view, the offset is pinned so it
        // sits at the bottom edge. Otherwise the new offset stays.
        int shift = newScrollOffset - oldScrollOffset;
        if (!this.isVisibleShifted(0, shift)) {
            // Check if the last item would still be visible.
            if (this.isVisibleShifted(this.items.length - 1, shift)) {
                // Scroll until the last item reaches the bottom.
                this.scrollToShowLast(oldScrollOffset);
            }
            return;
        }
        // Scroll to the top.
        this.scrollOffset = 0;
    }

    /**
     * b needs 4 bytes from o, and only a digest object has a block to fill.
     */
    protected void processBlock(byte[] b, int o) {
        // Each call packs 4 bytes, least significant first, into the next 32-bit block word. For a
        // digest object viewMode is the word index, so after 16 words (one 64-byte MD5 block) the
        // block is transformed, which also resets viewMode to 0.
        block[viewMode++] =
                    ((b[o] & 0xFF)) |
                    ((b[o + 1] & 0xFF) << 8) |
                    ((b[o + 2] & 0xFF) << 16) |
                    ((b[o + 3] & 0xFF) << 24);
        if (viewMode == 16) {
            transformBlock();
        }
    }

    /**
     * Checks whether the item lies within the visible area.
     */
    public boolean isWithinRange(int topY, int height, int bottomY) {
        // Visible means the bottom is not below the lower edge of the box and the top is below the
        // title line. A partly hidden item counts as not visible.
        if (this.itemBottom <= topY + height && this.x > bottomY) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether there is a label or description set or not.
     *
     * @returns    true if a label or description has been set, false otherwise.
     */
    public boolean hasText() {
        if (this.label != null || this.description != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @returns    true if the message is aligned at the bottom.
     */
    public boolean isAlignBottom() {
        return alignType == 1;
    }

    /**
     * @returns    true if the message is vertically centered.
     */
    public boolean isAlignCenter() {
        return alignType == 2;
    }

    /**
     * The listener receives alignType, not this object.
     */
    public void notifyShown() {
        if (listener != null) {
            listener.onMenuShown(alignType);
        }
    }

    public void notifyHidden() {
        if (listener != null) {
            listener.onMenuHidden(alignType);
        }
    }

    /**
     * Updates the title font and the title metrics.
     */
    private void updateMetrics() {
        // itemType must already hold a font size code. applyTheme or the message constructor sets
        // it before this runs.
        this.titleFont = MediaHelper.getBoldFont(itemType);
        if (this.title != null) {
            this.textHeight = this.titleFont.getHeight();
            // paint draws the title at top + itemBottom.
            this.itemBottom = MediaHelper.getBaseline(this.titleFont);
            // For a layout 1 menu the box grows by the title height, so the content area keeps
            // scrollLimit pixels.
            if (this.layout == 1) {
                // Example: content 100 with a 16-pixel title gives height 116.
                this.height = this.scrollLimit + this.textHeight;
            }
        }
    }

    /**
     * Constructs a menu item.
     */
    public MenuItem(int textHeight, String label, boolean unused, boolean expandable) {
        this.textHeight = -1;
        this.label = "";
        this.itemType = 2;
        this.enabled = true;
        this.contentBottom = -1;
        this.itemType = 1;
        this.textHeight = textHeight;
        this.action = this.command = this.id = this.actionId = this.commandId = textHeight;
        this.label = label;
        this.expandable = expandable;
        // A device name prefix from getPlatformName selects a 1-pixel upward or a 2-pixel downward
        // label shift in paint. The longer prefix is tested first because the shorter one also
        // matches it.
        if (DeviceContext.getInstance().getPlatformName() != null) {
            this.shiftTextUp = DeviceContext.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230i");
            if (!this.shiftTextUp) this.shiftTextDown = DeviceContext.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230");
        }
    }

    /**
     * Constructs a separator item.
     */
    public MenuItem(boolean unused) {
        // Separators have itemType 2, so nextIndex and previousIndex always skip them.
        this.textHeight = -1;
        this.label = "";
        this.itemType = 2;
        this.enabled = true;
        this.contentBottom = -1;
        this.itemType = 2;
        if (DeviceContext.getInstance().getPlatformName() != null) {
            this.shiftTextUp = DeviceContext.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230i");
            if (!this.shiftTextUp) this.shiftTextDown = DeviceContext.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230");
        }
    }

    protected boolean layoutWithin(BaseScreen arrangeMenu) {
        // The available content height is getLayoutHeight() minus the bottom bar, the list top, a
        // 10-pixel margin and the title.
        boolean canResize = this.placeAt(arrangeMenu,
                context.getLayoutHeight() - arrangeMenu.getBottomBarHeight() - arrangeMenu.getListTop() - 10 - this.textHeight, 5);
        // Example: layout width 176 gives 165. A box at x 10 with width 160 then moves left by 5
        // to x 5.
        int availableWidth = context.getLayoutWidth() - 5 - 1 - 5;
        // The right edge may reach getLayoutWidth() - 11. An overflowing box is moved left by the
        // overshoot, but never left of x = 2.
        if (this.x + this.width > availableWidth) {
            this.x -= this.x + this.width - availableWidth;
            if (this.x < 2) {
                this.x = 2;
            }
        }
        // True when placeAt shrank the box.
        return canResize;
    }

    /**
     * Shrinks the box to the available height if its content needs more
     * space, otherwise places it at its default position.
     *
     * @returns    true if the box was shrunk.
     */
    protected boolean placeAt(BaseScreen arrangeMenu, int availableHeight, int margin) {
        boolean canResize = false;
        // The box only shrinks when the content (scrollLimit) is taller than the room. The new
        // height includes the title.
        if (availableHeight < this.scrollLimit) {
          canResize = true;
          this.height = availableHeight + this.textHeight;
          // Example: list top 20 and margin 5 give top 25. The margin is used only in this branch.
          this.top = arrangeMenu.getListTop() + margin;
        } else {
          this.placeDefault();
        }
        // bottom is the line under the title in both branches, so it is set after them.
        this.bottom = this.top + this.textHeight;
        return canResize;
    }

    /**
     * Centers the box, or places it at the stored y position if enabled.
     */
    protected void placeDefault() {
        // For a menu, enabled only chooses between centering and the stored y.
        if ( !this.enabled ) {
            // Centers in the list area. Example: list top 20, list height 200 and box height 100
            // give top 70.
            this.top = this.screen.getListTop() + (this.screen.getListHeight() - this.height) / 2;
        } else {
            this.placeAtStoredY();
        }
    }

    /**
     * Places the box at the stored y position if it fits above the bottom bar.
     */
    protected void placeAtStoredY() {
        if (this.itemHeight > -1) {
            boolean canResize = true;
            // If the stored y plus the height passes the limit, the stored y itself moves up by
            // the overshoot. Example: y 200, height 100 and limit 250 give 150. If that ends above
            // list top + 2, the box is centered instead.
            if (this.itemHeight + this.height > context.getLayoutHeight() - this.screen.getBottomBarHeight() - 5) {
                // The moved y is written back into itemHeight, so the next placement starts from
                // it.
                this.itemHeight -= this.itemHeight + this.height
                        - (context.getLayoutHeight() - this.screen.getBottomBarHeight() - 5);
                if (this.itemHeight < this.screen.getListTop() + 2) {
                    canResize = false;
                }
            }

            if ( canResize ) {
                this.top = this.itemHeight;
            } else {
                // Same centering as placeDefault uses.
                this.top = this.screen.getListTop() + (this.screen.getListHeight() - this.height) / 2;
            }
         }
    }

    /**
     * Constructs a text message.
     */
    public MenuItem(int alignType, String text, MenuListener listener,
            BaseScreen screen, boolean centerVertically, int width,
            String title, String description,
            String label, Image badge) {
        this();
        this.viewMode = -1;
        this.focused = true;
        this.contentBottom = -1;

        this.alignType = alignType;
        this.viewMode = 2;
        this.title = title;
        this.screen = screen;
        // 17 is Graphics.TOP | Graphics.HCENTER (16 | 1), so textX must be the box's horizontal
        // center.
        this.textAnchor = 17;
        this.description = description;
        this.label = label;
        this.listener = listener;
        this.badge = badge;

        // updateMetrics needs itemType set to a font size code, so it must already be set here.
        this.itemType = MediaHelper.getMenuFontSize();
        this.font = MediaHelper.getPlainFont(this.itemType);
        // The box starts at the largest height and shrinks below if the text is shorter.
        this.height =
                this.context.getLayoutHeight() - screen.getBottomBarHeight()
                        - screen.getListTop() - 10;
        updateMetrics();
        // The content height excludes the title, so this must come after updateMetrics.
        this.scrollLimit = this.height - this.textHeight;
        this.width = width;
        // Example: list top 20 gives top 25. This stays unless the text box shrinks and alignType
        // is 1 to 3.
        this.top = screen.getListTop() + 5;
        // Example: layout width 176 and box width 156 give x 10.
        this.x = (this.context.getLayoutWidth() - this.width) / 2;
        this.bottom = this.top + this.textHeight;

        Image labelStr = this.badge;

        this.lineHeight = this.font.getHeight();
        if (text != null) {
            // The wrap width is width - 4, which leaves 2 pixels on each side.
            this.lines =
                    ImageUtils.wrapText(text.trim(),
                            this.font, this.width - 4,
                            this.width - 4, true);
            int linesHeight = this.lineHeight * this.lines.length;
            // 8 pixels of padding. Example: 3 lines of 14 pixels with a 16-pixel title give 66.
            int boxHeight = linesHeight + this.textHeight + 8;
            // The box only shrinks. Taller text keeps the largest height and scrolls.
            if (this.height > boxHeight) {
                this.height = boxHeight;
                // Any other alignType keeps top at list top + 5.
                switch (this.alignType) {
                    case 1:
                        // alignType 1 puts the box 2 pixels above the bottom bar; 2 and 3 center
                        // it in the list area.
                        this.top = screen.getScreenHeight()
                                - screen.getBottomBarHeight() - this.height - 2;
                        break;
                    case 2:
                    case 3:
                        this.top = screen.getListTop() + (
                                this.screen.getListHeight() - this.height) / 2;
                        break;
                    default:
                        break;
                }
                this.bottom = this.top + this.textHeight;
                // Recomputed because the height has just changed.
                this.scrollLimit = this.height - this.textHeight;
            }
            // Vertically center the lines of text.
            if (centerVertically) {
                // paint adds index to the text y. It is clamped at 0 so that text taller than the
                // box starts at the top.
                this.index = (this.height - this.textHeight
                        - (linesHeight + 0)) / 2;
                if (this.index < 0) this.index = 0;
            }
        } else {
            // With no text, the box keeps the largest height and paint draws no lines.
            this.lines = null;
        }
        this.textX = this.x + this.width / 2;
        // A message box is shown from the moment it is built until it is hidden.
        this.shown = true;
    }

    public void appendByte(byte input) {
        // For a digest, itemHeight counts the bytes waiting in the 4-byte buffer. When it reaches
        // 4, the word is passed on. byteCount keeps the total message length for the padding.
        buffer[itemHeight++] = input;
        if (itemHeight == buffer.length) {
            processBlock(buffer, 0);
            itemHeight = 0;
        }
        byteCount++;
    }

    public void appendBytes(byte[] in) {
        int remain = in.length;
        int offset = 0;
        // First fill up any partly filled word, so that the words taken directly from in start on
        // a word boundary.
        while (itemHeight != 0 && remain > 0) {
            remain--;
            appendByte(in[offset]);
            offset++;
        }
        // Whole words go straight to processBlock without copying, so byteCount is advanced here
        // instead of in appendByte. The strict test leaves a final full word to the byte loop
        // below, which gives the same result.
        while (remain > buffer.length) {
            processBlock(in, offset);
            offset = offset + buffer.length;
            remain = remain - buffer.length;
            byteCount = byteCount + buffer.length;
        }
        // The remaining 1 to 4 bytes pass through appendByte.
        while (remain > 0) {
            remain--;
            appendByte(in[offset]);
            offset++;
        }
    }

    /**
     * Finishes the digest, writes it to <code>out</code> and resets the state.
     *
     * @return     The number of bytes written.
     */
    public int digestInto(byte[] out, int outOffset) {
        // The bit length must be taken before padding is appended, because appendByte also
        // increments byteCount. Example: 3 bytes give bitCount 24.
        long bitCount = byteCount << 3;
        // MD5 padding: one 0x80 byte, then zero bytes until the 4-byte word buffer is empty again.
        appendByte((byte)0x80);
        while (itemHeight != 0) {
            appendByte((byte)0);
        }
        // Words 14 and 15 must hold the 64-bit length. If padding has already used word 14
        // (viewMode 15), that block is transformed first and the length goes into a fresh, zeroed
        // block. Words between viewMode and 14 need no explicit zeros, because transformBlock and
        // resetDigest always clear block.
        if (viewMode > 14) {
            // Example: a 56-byte message plus the 0x80 byte pads to 60 bytes, 15 words, so an
            // extra block is needed. A 55-byte message pads to 56 bytes and fits.
            transformBlock();
        }
        // The low word comes before the high word, because MD5 stores the bit length
        // little-endian.
        block[14] = (int)(bitCount & 0xffffffffL);
        block[15] = (int)(bitCount >>> 32);
        transformBlock();
        // The digest is A, B, C, D, each written little-endian, so out needs 16 bytes from
        // outOffset.
        writeIntLE(x, out, outOffset);
        writeIntLE(layout, out, outOffset + 4);
        writeIntLE(contentBottom, out, outOffset + 8);
        writeIntLE(focus, out, outOffset + 12);
        // Resetting lets the same object hash a new message right away.
        resetDigest();
        return 16;
    }

    protected void transformBlock() {
        // When the object is a digest, x, layout, contentBottom and focus hold the MD5 chaining
        // values A, B, C and D.
        int a = x, b = layout, c = contentBottom, d = focus;

        // Four rounds of 16 steps, using the MD5 functions F, G, H and I, the per-step additive
        // constants (written as signed int literals) and the per-round shift amounts. Changing any
        // constant, word index or shift changes every digest. Round 1 uses F and words 0 to 15 in
        // order.
        a = b + rotateLeft(a + ((b & c) | (~b & d)) + block[0] - 680876936, 7);
        d = a + rotateLeft(d + ((a & b) | (~a & c)) + block[1] - 389564586, 12);
        c = d + rotateLeft(c + ((d & a) | (~d & b)) + block[2] + 606105819, 17);
        b = c + rotateLeft(b + ((c & d) | (~c & a)) + block[3] - 1044525330, 22);
        a = b + rotateLeft(a + ((b & c) | (~b & d)) + block[4] - 176418897, 7);
        d = a + rotateLeft(d + ((a & b) | (~a & c)) + block[5] + 1200080426, 12);
        c = d + rotateLeft(c + ((d & a) | (~d & b)) + block[6] - 1473231341, 17);
        b = c + rotateLeft(b + ((c & d) | (~c & a)) + block[7] - 45705983, 22);
        a = b + rotateLeft(a + ((b & c) | (~b & d)) + block[8] + 1770035416, 7);
        d = a + rotateLeft(d + ((a & b) | (~a & c)) + block[9] - 1958414417, 12);
        c = d + rotateLeft(c + ((d & a) | (~d & b)) + block[10] - 42063, 17);
        b = c + rotateLeft(b + ((c & d) | (~c & a)) + block[11] - 1990404162, 22);
        a = b + rotateLeft(a + ((b & c) | (~b & d)) + block[12] + 1804603682, 7);
        d = a + rotateLeft(d + ((a & b) | (~a & c)) + block[13] - 40341101, 12);
        c = d + rotateLeft(c + ((d & a) | (~d & b)) + block[14] - 1502002290, 17);
        b = c + rotateLeft(b + ((c & d) | (~c & a)) + block[15] + 1236535329, 22);

        // Round 2 uses G(b, c, d) = (b & d) | (c & ~d) and word (5i + 1) mod 16.
        a = b + rotateLeft(a + ((b & d) | (c & ~d)) + block[1] - 165796510, 5);
        d = a + rotateLeft(d + ((a & c) | (b & ~c)) + block[6] - 1069501632, 9);
        c = d + rotateLeft(c + ((d & b) | (a & ~b)) + block[11] + 643717713, 14);
        b = c + rotateLeft(b + ((c & a) | (d & ~a)) + block[0] - 373897302, 20);
        a = b + rotateLeft(a + ((b & d) | (c & ~d)) + block[5] - 701558691, 5);
        d = a + rotateLeft(d + ((a & c) | (b & ~c)) + block[10] + 38016083, 9);
        c = d + rotateLeft(c + ((d & b) | (a & ~b)) + block[15] - 660478335, 14);
        b = c + rotateLeft(b + ((c & a) | (d & ~a)) + block[4] - 405537848, 20);
        a = b + rotateLeft(a + ((b & d) | (c & ~d)) + block[9] + 568446438, 5);
        d = a + rotateLeft(d + ((a & c) | (b & ~c)) + block[14] - 1019803690, 9);
        c = d + rotateLeft(c + ((d & b) | (a & ~b)) + block[3] - 187363961, 14);
        b = c + rotateLeft(b + ((c & a) | (d & ~a)) + block[8] + 1163531501, 20);
        a = b + rotateLeft(a + ((b & d) | (c & ~d)) + block[13] - 1444681467, 5);
        d = a + rotateLeft(d + ((a & c) | (b & ~c)) + block[2] - 51403784, 9);
        c = d + rotateLeft(c + ((d & b) | (a & ~b)) + block[7] + 1735328473, 14);
        b = c + rotateLeft(b + ((c & a) | (d & ~a)) + block[12] - 1926607734, 20);

        // Round 3 uses H = b ^ c ^ d and word (3i + 5) mod 16.
        a = b + rotateLeft(a + (b ^ c ^ d) + block[5] - 378558, 4);
        d = a + rotateLeft(d + (a ^ b ^ c) + block[8] - 2022574463, 11);
        c = d + rotateLeft(c + (d ^ a ^ b) + block[11] + 1839030562, 16);
        b = c + rotateLeft(b + (c ^ d ^ a) + block[14] - 35309556, 23);
        a = b + rotateLeft(a + (b ^ c ^ d) + block[1] - 1530992060, 4);
        d = a + rotateLeft(d + (a ^ b ^ c) + block[4] + 1272893353, 11);
        c = d + rotateLeft(c + (d ^ a ^ b) + block[7] - 155497632, 16);
        b = c + rotateLeft(b + (c ^ d ^ a) + block[10] - 1094730640, 23);
        a = b + rotateLeft(a + (b ^ c ^ d) + block[13] + 681279174, 4);
        d = a + rotateLeft(d + (a ^ b ^ c) + block[0] - 358537222, 11);
        c = d + rotateLeft(c + (d ^ a ^ b) + block[3] - 722521979, 16);
        b = c + rotateLeft(b + (c ^ d ^ a) + block[6] + 76029189, 23);
        a = b + rotateLeft(a + (b ^ c ^ d) + block[9] - 640364487, 4);
        d = a + rotateLeft(d + (a ^ b ^ c) + block[12] - 421815835, 11);
        c = d + rotateLeft(c + (d ^ a ^ b) + block[15] + 530742520, 16);
        b = c + rotateLeft(b + (c ^ d ^ a) + block[2] - 995338651, 23);

        a = b + rotateLeft(a + hashRoundI(b, c, d) + block[0] - 198630844, 6);
        d = a + rotateLeft(d + hashRoundI(a, b, c) + block[7] + 1126891415, 10);
        c = d + rotateLeft(c + hashRoundI(d, a, b) + block[14] - 1416354905, 15);
        b = c + rotateLeft(b + hashRoundI(c, d, a) + block[5] - 57434055, 21);
        a = b + rotateLeft(a + hashRoundI(b, c, d) + block[12] + 1700485571, 6);
        d = a + rotateLeft(d + hashRoundI(a, b, c) + block[3] - 1894986606, 10);
        c = d + rotateLeft(c + hashRoundI(d, a, b) + block[10] - 1051523, 15);
        b = c + rotateLeft(b + hashRoundI(c, d, a) + block[1] - 2054922799, 21);
        a = b + rotateLeft(a + hashRoundI(b, c, d) + block[8] + 1873313359, 6);
        d = a + rotateLeft(d + hashRoundI(a, b, c) + block[15] - 30611744, 10);
        c = d + rotateLeft(c + hashRoundI(d, a, b) + block[6] - 1560198380, 15);
        b = c + rotateLeft(b + hashRoundI(c, d, a) + block[13] + 1309151649, 21);
        a = b + rotateLeft(a + hashRoundI(b, c, d) + block[4] - 145523070, 6);
        d = a + rotateLeft(d + hashRoundI(a, b, c) + block[11] - 1120210379, 10);
        c = d + rotateLeft(c + hashRoundI(d, a, b) + block[2] + 718787259, 15);
        b = c + rotateLeft(b + hashRoundI(c, d, a) + block[9] - 343485551, 21);

        // Int addition wraps modulo 2^32, which is what MD5 requires.
        x += a;
        layout += b;
        contentBottom += c;
        focus += d;

        // Clearing the block here is what digestInto relies on for the zero words before the
        // length.
        viewMode = 0;
        for (int i = 0; i != block.length; i++) {
            block[i] = 0;
        }
    }

    /**
     * Only valid on an object built with the digest constructor, because the others have no block
     * or buffer.
     */
    public void resetDigest() {
        byteCount = 0;
        itemHeight = 0;
        viewMode = 0;
        // These are the MD5 initial chaining values.
        x = 0x67452301;
        layout = 0xefcdab89;
        contentBottom = 0x98badcfe;
        focus = 0x10325476;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        for (int i = 0; i != block.length; i++) {
            block[i] = 0;
        }
    }

    /**
     * Selects the first selectable item and resets the scroll offset.
     */
    public void resetSelection() {
            // Unfocus the old item.
            if (this.items != null) {
                // A message box has no items. nextIndex then returns -1 and nothing is focused.
                for (int i = 0; i < this.items.length; i++) {
                    this.items[i].focused = false;
                }
            }
            // nextIndex(-1) yields the first selectable item, or -1 if there is none.
            this.selected = nextIndex(-1);
            // focus 0 restarts the search for hidden items from the top.
            this.focus = 0;
            // Set the new item if it is valid.
            if (this.selected != -1) {
                this.items[this.selected].focused = true;
            }
            // Reset the scroll offset.
            this.scrollOffset = 0;
    }

    /**
     * Check if there are multiple selectable items in this menu.
     *
     * @returns        true if there are 2 or more selectable items, false
     *                 otherwise.
     */
    public boolean hasMultipleVisible() {
        // Only enabled items of type 1 count, and counting stops at 2.
        int c = 0;
        // items must not be null.
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].itemType == 1
                    && ( this.items[i].enabled )) {
                c++;
                if (c > 1) {
                    break;
                }
            }
        }
        if (c > 1) {
            return true;
        }
        return false;
    }

    /**
     * Get the previous selectable index, wrapping around at the start.
     *
     * @param current  The index that should go backward from.
     * @returns        The index of the previous item, or -1.
     */
    public int previousIndex(int current) {
        // The default index.
        int n;
        // Starts one before current, wrapping from 0 to the last index; a negative current starts
        // at 0. The scan goes down; if nothing is found and the start was not the last index, it
        // rescans from the end down to just above the start. Example: 4 items with 1 and 3
        // selectable and current 1 give 3. The result is -1 only if no item is enabled with
        // itemType 1.
        if (current >= 0) {
            if (current <= 0) {
                n = this.items.length - 1;
            } else {
                n = current - 1;
            }
        } else {
            n = 0;
        }
        // Find the previous selectable item.
        if (this.items != null) {
            int target;
            if ((n <= this.items.length) && (n >= 0)) {
                target = n;
            } else {
                n = this.items.length - 1;
                target = n;
            }
            while (true) {
                if (n < 0) {
                    n = -1;
                    break;
                }
                if (this.items[n].itemType == 1 && this.items[n].enabled) {
                    break;
                }
                n--;
            }
            if ((target != this.items.length - 1) && (n == -1)) {
                for (int r = this.items.length - 1; r > target; r--) {
                    if (this.items[r].itemType == 1 && this.items[r].enabled) {
                        return r;
                    }
                }
            }
            return n;
        }
        return -1;
    }

    /**
     * Get the next selectable index, wrapping around at the end.
     *
     * @param current  The index that should go forward from.
     * @returns        The index of the next item, or -1.
     */
    public int nextIndex(int current) {
        // Starts one after current, wrapping from the last index to 0; a negative current starts
        // at 0. If the upward scan finds nothing, indices 0 up to the start are tried. Example: 4
        // items with 0 and 2 selectable and current 2 give 0.
        int n;
        if (current >= 0) {
            if (current >= this.items.length - 1) {
                n = 0;
            } else {
                n = current + 1;
            }
        } else {
            n = 0;
        }
        // Find the next selectable item.
        if (this.items != null) {
            int r = n;
            while (true) {
                if (r >= this.items.length) {
                    r = -1;
                    break;
                }
                if (this.items[r].itemType == 1 && this.items[r].enabled) {
                    break;
                }
                r++;
            }
            // A start at 0 already covered every index, so no second pass is needed.
            if (n != 0 && r == -1) {
                for (int i = 0; i < n; i++) {
                    if (this.items[i].itemType == 1 && this.items[i].enabled) {
                        return i;
                    }
                }
            }
            return r;
        }
        return -1;
    }

    /**
     * Handles a key on the menu or message.
     *
     * @param key      The key code.
     * @param gameAction The game action of the key.
     * @return true if the event has been handled.
     */
    public boolean handleKey(int key, int gameAction) {
        // viewMode 1 is a menu and 2 a message box; anything else leaves keys unhandled.
        if (this.viewMode == 1) {
            // Down (not key 8) or up (not key 2).
            if (gameAction == Canvas.DOWN && key != Canvas.KEY_NUM8 || gameAction == Canvas.UP && key != Canvas.KEY_NUM2) {
                // Save the old selected position.
                int lastIndex = this.selected;
                // lastPos is the last item index; lastIndex is the selection before the key.
                final int lastPos = this.items.length - 1;
                boolean handled = false;
                if (gameAction == Canvas.DOWN) {
                    handled = true;
                    // The menu's own focused flag is cleared while the selection moves and set
                    // again before returning. A key that arrives while it is false is reported as
                    // handled without moving.
                    if (this.focused) {
                        this.focused = false;
                        // When the first and last items are both visible, no scrolling is needed.
                        if (this.items[0].isWithinRange(this.top, this.height, this.bottom)
                                && this.items[lastPos].isWithinRange(this.top, this.height, this.bottom)) {
                            // Everything is visible, just move the selection.
                            this.selected = nextIndex(this.selected);
                        } else if (hasMultipleVisible()) {
                            int oldScrollOffset = this.scrollOffset;
                            this.selected = nextIndex(this.selected);
                            // Find the first hidden selectable item below.
                            int r = this.focus;
                            // With focus already at the last index, nothing below is left to
                            // search.
                            if (r != this.items.length - 1) {
                                while (true) {
                                    if (r >= this.items.length) {
                                        r = -1;
                                        break;
                                    }
                                    if (this.items[r].itemType == 1
                                            && !this.items[r].isWithinRange(this.top, this.height, this.bottom)) {
                                        break;
                                    }
                                    r++;
                                }
                            } else {
                                r = -1;
                            }
                            // -1 means no hidden selectable item at or after the old focus.
                            this.focus = r;
                            // After moving down, a smaller index means nextIndex wrapped to the
                            // top. While hidden items remain below, the old selection is kept and
                            // the view scrolls instead.
                            if (this.selected < lastIndex && this.focus != -1) {
                                // Scroll down to the hidden item instead of wrapping.
                                this.selected = lastIndex;
                                // Scrolls so the hidden item's bottom, plus 1 pixel, lands on the
                                // box's last row.
                                this.scrollOffset = -(this.items[this.focus].itemBottom + 1
                                        - (this.top + this.height - 1)) + this.scrollOffset;
                                // Example of the step above: item bottom 250, top 40 and height
                                // 200 add -(251 - 239) = -12. keepFocusVisible then clamps it at
                                // either end.
                                keepFocusVisible(oldScrollOffset, this.scrollOffset);
                            } else if (this.selected <= lastIndex && this.focus == -1) {
                                // Wrap to the top.
                                this.focus = 0;
                                // focus 0 restarts the hidden-item search from the top.
                                this.scrollOffset = 0;
                            } else if (!this.items[this.selected].isWithinRange(this.top, this.height, this.bottom)) {
                                if (this.focus != 0 && this.focus > this.selected) {
                                    this.focus = this.selected;
                                    this.scrollOffset = -(this.items[this.selected].itemBottom + 1
                                            - (this.top + this.height - 1)) + this.scrollOffset;
                                    keepFocusVisible(oldScrollOffset, this.scrollOffset);
                                } else if (this.focus <= this.selected) {
                                    int sy;
                                    if (this.focus != 0) {
                                        sy = -(this.items[this.focus].itemBottom + 1
                                                - (this.top + this.height - 1));
                                        this.scrollOffset += sy;
                                        keepFocusVisible(oldScrollOffset, this.scrollOffset);
                                    } else {
                                        sy = -this.scrollOffset;
                                        this.scrollOffset = 0;
                                    }
                                    // If the new selection would still be hidden after the scroll,
                                    // the old selection is kept.
                                    if (!this.isVisibleShifted(this.selected, sy)) {
                                        this.selected = lastIndex;
                                    }
                                }
                            } else {
                                // The new selection is visible, so later searches start from it.
                                this.focus = this.selected;
                            }
                        } else {
                            // There is just one selectable item. Scroll to the next hidden item.
                            int oldScrollOffset = this.scrollOffset;
                            // focus walks through the rows of any kind until one is hidden.
                            this.focus++;
                            boolean nextVisible = false;
                            while (!nextVisible && this.focus <= lastPos) {
                                if (this.items[this.focus].isWithinRange(this.top, this.height, this.bottom)) {
                                    this.focus++;
                                    continue;
                                }
                                nextVisible = true;
                            }
                            if (!nextVisible) {
                                this.focus = 0;
                            }
                            // Moves the view so the next hidden item's bottom reaches the lower
                            // edge. With none left, it returns to the top.
                            if (this.focus != 0) {
                                // Example: item bottom 250, top 40 and height 200 lower the offset
                                // by 250 + 1 - 240 - 1 = 10.
                                this.scrollOffset -= this.items[this.focus].itemBottom + 1
                                        - (this.top + this.height) - 1;
                            } else {
                                this.scrollOffset = 0;
                            }
                            keepFocusVisible(oldScrollOffset, this.scrollOffset);
                        }
                    }
                } else if (gameAction == Canvas.UP) {
                    handled = true;
                    if (this.focused) {
                        this.focused = false;
                        if (this.items[0].isWithinRange(this.top, this.height, this.bottom)
                                && this.items[lastPos].isWithinRange(this.top, this.height, this.bottom)) {
                            // Everything is visible, just move the selection.
                            this.selected = previousIndex(this.selected);
                        } else if (hasMultipleVisible()) {
                            int sy = 0;
                            int oldScrollOffset = this.scrollOffset;
                            this.selected = previousIndex(this.selected);
                            // Find the first hidden selectable item above.
                            int r = this.focus;
                            // With focus at 0, nothing above is left to search.
                            if (r != 0) {
                                while (true) {
                                    if (r < 0) {
                                        r = -1;
                                        break;
                                    }
                                    if (this.items[r].itemType == 1
                                            && !this.items[r].isWithinRange(this.top, this.height, this.bottom)) {
                                        break;
                                    }
                                    r--;
                                }
                            } else {
                                r = -1;
                            }
                            // -1 means no hidden selectable item at or before the old focus.
                            this.focus = r;
                            // After moving up, a larger index means previousIndex wrapped to the
                            // bottom. While hidden items remain above, the view scrolls instead.
                            if (this.selected > lastIndex && this.focus != -1) {
                                // Scroll up to the hidden item instead of wrapping.
                                this.selected = lastIndex;
                                // Scrolls so the hidden item's top lands 2 pixels below the title
                                // line.
                                this.scrollOffset = this.bottom - this.items[this.focus].x + 2 + this.scrollOffset;
                                keepFocusVisible(oldScrollOffset, this.scrollOffset);
                            } else if (this.selected >= lastIndex && this.focus == -1) {
                                // Wrap to the bottom.
                                this.focus = lastPos;
                                scrollToShowLast(oldScrollOffset);
                            } else if (!this.items[this.selected].isWithinRange(this.top, this.height, this.bottom)) {
                                if (this.focus != lastPos && this.focus < this.selected) {
                                    this.focus = this.selected;
                                    this.scrollOffset = this.bottom - this.items[this.focus].x + 2 + this.scrollOffset;
                                    keepFocusVisible(oldScrollOffset, this.scrollOffset);
                                } else if (this.focus >= this.selected) {
                                    if (this.focus != lastPos) {
                                        if (this.focus != 0) {
                                            sy = this.bottom - this.items[this.focus].x + 2;
                                            this.scrollOffset += sy;
                                            keepFocusVisible(oldScrollOffset, this.scrollOffset);
                                        } else {
                                            sy = -this.scrollOffset;
                                            this.scrollOffset = 0;
                                        }
                                    } else {
                                        scrollToShowLast(oldScrollOffset);
                                    }
                                    if (!this.isVisibleShifted(this.selected, sy)) {
                                        this.selected = lastIndex;
                                    }
                                }
                            } else {
                                this.focus = this.selected;
                            }
                        } else {
                            // There is just one selectable item. Scroll to the previous hidden item.
                            int oldScrollOffset = this.scrollOffset;
                            boolean nextVisible = false;
                            this.focus--;
                            while (!nextVisible && this.focus >= 0) {
                                if (!this.items[this.focus].isWithinRange(this.top, this.height, this.bottom)) {
                                    nextVisible = true;
                                    continue;
                                }
                                this.focus--;
                            }
                            if (!nextVisible) {
                                this.focus = lastPos;
                            }
                            if (this.focus != lastPos) {
                                this.scrollOffset -= this.items[this.focus].x - this.bottom - 2;
                            } else {
                                this.scrollOffset -= this.items[this.focus].itemBottom + 1
                                        - (this.top + this.height) - 1;
                            }
                            keepFocusVisible(oldScrollOffset, this.scrollOffset);
                        }
                    }
                }
                // If the selected item has changed, update the focused flags.
                if (this.selected != lastIndex) {
                    // Only items whose flag is set get the highlight in paint.
                    this.items[this.selected].focused = true;
                    this.items[lastIndex].focused = false;
                }
                this.focused = true;
                return handled;
            }
            // Right opens an expandable item.
            if (gameAction == Canvas.RIGHT) {
                // Returning false for a non-expandable item lets the screen handle RIGHT itself.
                if (this.listener != null
                        && this.items[this.selected].itemType == 1
                        && this.items[this.selected].expandable) {
                    this.listener.onItemChosen(this.items[this.selected]);
                    return true;
                }
                return false;
            }
            // Fire (not key 5) or a select key selects the item.
            if ((gameAction != Canvas.FIRE || key == Canvas.KEY_NUM5) && key != BaseScreen.softKeyLeft
                    && !BaseScreen.isNavigationKey(key, gameAction, true)
                    || this.listener == null
                    || this.items[this.selected].itemType != 1) {
                return false;
            }
            // The menu stays open, and the key is then reported as handled.
            this.listener.onItemChosen(this.items[this.selected]);
        } else {
            // Anything but a menu or message box leaves keys to the screen.
            if (this.viewMode != 2) {
                return false;
            }
            // 56 and 50 are the key codes of the digit keys 8 and 2. The scroll step is one font
            // height, clamped to the remaining overflow. Example: text bottom 260, box bottom 240,
            // font 14 give a step of 14, then 6.
            if (gameAction == Canvas.DOWN && key != Canvas.KEY_NUM8) {
                // Scroll down if there is hidden text below.
                if (this.contentBottom != -1 &&
                        this.contentBottom > this.top + this.height) {
                    int shiftHeight = this.font.getHeight();
                    if (shiftHeight > this.contentBottom - (this.top + this.height)) {
                        shiftHeight = this.contentBottom - (this.top + this.height);
                    }
                    this.scrollOffset += -shiftHeight;
                    return true;
                }
            } else if (gameAction == Canvas.UP && key != Canvas.KEY_NUM2 && this.scrollOffset < 0) {
                // Scroll up.
                int shiftHeight = this.font.getHeight();
                if (shiftHeight > -this.scrollOffset) {
                    shiftHeight = -this.scrollOffset;
                }
                this.scrollOffset += shiftHeight;
                return true;
            }
        }
        // MenuItem boxes, and menus after a selection, report every key as handled.
        return true;
    }

    /**
     * This Constructor takes a list of items to display.
     *
     * @param items    The items that make up the menu.
     * @param listener The listener that is told about selections.
     * @param screen   The screen the menu is shown on.
     * @param x        The x position to use, or zero.
     * @param width    The width to use, or zero.
     * @param layout   The menu layout.
     * @param enabled  Whether the menu is enabled.
     */
    public MenuItem(MenuItem[] items, MenuListener listener,
            BaseScreen screen, int x, int width, int layout,
            boolean enabled) {
        this();

        this.items = items;
        this.listener = listener;
        this.screen = screen;
        this.layout = layout;
        this.enabled = enabled;

        // Zero or negative values keep the defaults of 0 from this().
        if (x > 0) {
            this.x = x;
        }
        if (width > 0) {
            this.width = width;
        }

        // resetSelection only reads the items' kind and enabled flag, so it can run before the
        // sizes are computed.
        resetSelection();
        // Position the items and calculate the needed size.
        applyTheme();
        for (int i = 0; i < this.items.length; i++) {
            // Set the index.
            this.items[i].index = i;

            // Initialise this item.
            MenuItem item = this.items[i];
            Font font = this.font;
            int space = this.width;
            if (item.itemType == 1) {
                if (item.label != null) {
                    // Get the icon size.
                    int iconHeight = 0;
                    boolean iconAvailable = false;
                    int iconWidth = 0;
                    int plusWidth = 0;
                    if (item.icon != null) {
                        iconHeight = item.icon.getHeight();
                        iconWidth = item.icon.getWidth();
                        iconAvailable = true;
                        // An icon with a width reserves 6 extra pixels plus a 4-pixel gap before
                        // the label.
                        if (iconWidth > 0) {
                            plusWidth = 4;
                            iconWidth += 6;
                        }
                    }
                    // Get the row height.
                    if (iconAvailable && iconHeight > font.getHeight()) {
                        // The icon is bigger than the font, so use its height.
                        item.scrollOffset = iconHeight + 4;
                    } else {
                        item.scrollOffset = font.getHeight() + 2;
                    }
                    // Use an even row height.
                    if (item.scrollOffset % 2 != 0) {
                        // Example: a 15-pixel font gives 17, raised to 18.
                        item.scrollOffset++;
                    }
                    // Calculate the width for the label.
                    int localSpace =
                            space - iconWidth - plusWidth - 12;
                    item.lines =
                            ImageUtils.wrapText(item.label, font, localSpace,
                            localSpace, true);
                    if (item.lines != null) {
                        // Crop the strings.
                        for (int j = 0; j < item.lines.length; j++) {
                            item.lines[j] = ImageUtils.ellipsize(font, localSpace,
                                    item.lines[j]);
                        }
                        // Example: 2 lines in 18-pixel rows give 36.
                        item.itemHeight = item.lines.length * item.scrollOffset;
                        // Get the width of the widest line.
                        int mwidth = font.stringWidth(item.lines[0]);
                        for (int j = 0; j < item.lines.length; j++) {
                            if (font.stringWidth(item.lines[j]) > mwidth) {
                                mwidth = font.stringWidth(item.lines[j]);
                            }
                        }
                        // An item's scrollLimit is its natural width: the icon space, the widest
                        // line, and contentBottom (the explicit icon space, -1 when unset).
                        item.scrollLimit = iconWidth + mwidth + item.contentBottom;
                        if (item.expandable) {
                            // Room for the arrow.
                            item.layout = 9;
                            // paint reads layout 9 as the arrow height and focus 6 as its width;
                            // the 6 also widens the item.
                            item.focus = 6;
                            item.scrollLimit += item.focus;
                        }
                    } else {
                        item.itemHeight = item.scrollOffset;
                    }
                }
            } else {
                // Separator height.
                item.itemHeight = font.getHeight() / 4;
                if (item.itemHeight % 2 == 0) {
                    item.itemHeight--;
                }
            }
        }

        if (this.items.length != 0) {
            // Sum up the item heights.
            this.scrollLimit = 3;
            for (int i = 0; i < this.items.length; i++) {
                this.scrollLimit += this.items[i].itemHeight;
            }
            // Define the menu bounds.
            int mwidth = 0;
            // height leaves out the title; the titled constructor adds it for layout 1.
            this.height = this.scrollLimit;
            for (int i = 0; i < this.items.length; i++) {
                if (this.items[i].itemType == 1) {
                    int ownWidth = this.items[i].scrollLimit;
                    if (ownWidth > mwidth) {
                        mwidth = ownWidth;
                    }
                }
            }
            // The width adds 12 pixels of padding. It is capped at screen width - 20, and layout 1
            // menus get at least half the screen width.
            this.width = mwidth + 12;
            // Does the menu fit on the screen ?
            int center = this.screen.getScreenWidth() / 2;
            // Example: widest item 101 gives width 113, which stays on a 176 screen (cap 156, half
            // 88). Widest 40 gives 52, raised to 88 for layout 1.
            if (this.width <= this.screen.getScreenWidth() - 20) {
                if (this.layout == 1 && this.width < center) {
                    this.width = center;
                }
            } else {
                this.width = this.screen.getScreenWidth() - 20;
            }
            // Set the x position.
            if (this.x != -1) {
                // Center the menu.
                if (this.layout == 1 && !this.enabled) {
                    this.x = (this.screen.getScreenWidth() - this.width) / 2;
                }
            } else {
                // Default to 2px from the left edge.
                this.x = 2;
            }
            // Set the y position above the bottom bar.
            this.top = context.getLayoutHeight() - this.screen.getBottomBarHeight()
                    - this.height - 3;
            return;
        }
        // An empty menu.
        this.width = 0;
        this.height = 0;
    }

    public void paint(Graphics g) {
        // Draw the background first.
        g.setColor(0xFBF9FB);
        g.fillRect(this.x, this.top, this.width, this.height);
        // Set the content clip area.
        g.setClip(this.x, this.bottom + 1, this.width + 2,
                this.height - 2 - this.textHeight);
        boolean hasUpArrow = false;
        boolean hasDownArrow = false;
        switch (viewMode) {
            case 1:
            {
                // The vertical position of the first item.
                int itemY = this.bottom + 2 + this.scrollOffset;
                for (int i = 0; i < this.items.length; i++) {
                    MenuItem item = this.items[i];
                    Font font = this.font;
                    int itemType = this.itemType;
                    int x = this.x;
                    int width = this.width;
                    if (this.layout == 1) {
                    }
                    // paint records each item's current top and bottom here. handleKey decides
                    // visibility from these values, so scrolling logic always reflects the last
                    // paint.
                    item.x = itemY;
                    // A submenu opened from this item is placed at this y.
                    item.anchor = itemY;
                    item.itemBottom = itemY + item.itemHeight;
                    switch (item.itemType) {
                        case 1:
                        {
                            int space = width - 3;
                            // Draw the selection background.
                            if (item.focused) {
                                if (false) {
                                    g.setColor(0x336699);
                                } else {
                                    g.setColor(0x6699CC);
                                }
                                // The highlight spans width - 3 from x + 2, inside the border.
                                g.fillRect(x + 2, itemY, space, item.itemHeight);
                                g.setColor(0xFFFFFF);
                            } else {
                                g.setColor(0);
                            }
                            // Draw the label.
                            int textY = itemY + 1;
                            g.setFont(font);
                            // itemType here is the menu's font size code, so the downward shift
                            // applies only when that code is 1.
                            if (item.shiftTextDown && itemType == 1) {
                                textY += 2;
                            } else if (item.shiftTextUp) {
                                textY--;
                            }
                            int iconWidth = 0;
                            // Draw the arrow of an expandable item.
                            if (item.expandable) {
                                int focusedX = item.scrollOffset;
                                // The arrow is centered in the row, with its top offset forced
                                // odd. Example: row 18 and arrow height 9 give (18 - 9) / 2 = 4,
                                // then 5, so the arrow spans itemY + 5 to itemY + 13 with its tip
                                // at itemY + 9.
                                int focusedY = focusedX - item.layout;
                                focusedX = focusedY / 2;
                                if (focusedX % 2 == 0) {
                                    focusedX += 1;
                                }
                                int j = itemY + focusedX;
                                int iconY = j + item.layout - 1;
                                int m = j + item.layout / 2;
                                // Keep some space at the right edge.
                                int w = x + width - item.focus - 2;
                                int h = (w + item.focus) - 2;
                                if (!item.focused) {
                                    g.setColor(0);
                                } else {
                                    g.setColor(0xFFFFFF);
                                }
                                ImageUtils.drawTriangle(g, w, j, w, iconY, h, m);
                            }
                            if (item.icon != null) {
                                int iconHeight = item.icon.getHeight();
                                int iconX = x + 6;
                                // Centers the icon in the row. Example: row 24 and icon 20 give an
                                // offset of 2.
                                int iconY = itemY + (item.scrollOffset - iconHeight) / 2;
                                g.drawImage(item.icon, iconX, iconY,
                                        Graphics.TOP | Graphics.LEFT);
                                // The label is indented by the icon width plus a 4-pixel gap.
                                iconWidth = 4 + item.icon.getWidth();
                                // Center the text on the icon if the icon is higher.
                                if (font.getHeight() < iconHeight) {
                                    textY = iconY + (iconHeight - font.getHeight()) / 2;
                                }
                                if (item.badge != null) {
                                    // The badge is drawn relative to the icon, using the item's
                                    // badge offsets.
                                    g.drawImage(item.badge, iconX + item.viewMode,
                                            iconY + item.selected,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            } else if (item.contentBottom != -1) {
                                // Without an icon, the explicit icon space indents the label the
                                // same way.
                                iconWidth = 4 + item.contentBottom;
                            }
                            // Select the right color for the label.
                            if (item.enabled) {
                                if (!item.focused) {
                                    g.setColor(0);
                                } else {
                                    g.setColor(0xFFFFFF);
                                }
                            } else {
                                g.setColor(0xA8A8A8);
                            }
                            // Multi-line labels advance one row per line. A single line is
                            // centered vertically in its row.
                            if (item.lines.length != 1) {
                                for (int j = 0; j < item.lines.length; j++) {
                                    g.drawString(item.lines[j], x + 6 + iconWidth,
                                            textY, Graphics.TOP | Graphics.LEFT);
                                    textY += item.scrollOffset;
                                    itemY += item.scrollOffset;
                                }
                            } else {
                                g.drawString(item.lines[0], x + 6 + iconWidth,
                                        itemY + (item.scrollOffset - font.getHeight()) / 2,
                                        Graphics.TOP | Graphics.LEFT);
                                itemY += item.scrollOffset;
                            }
                            break;
                        }
                        case 2:
                            // Draw a separator.
                            g.setColor(0x999999);
                            // The line runs from 6 pixels inside each side, at the middle of the
                            // separator row.
                            g.drawLine(x + 6, itemY + item.itemHeight / 2,
                                    x + 6 + (width - 12),
                                    itemY + item.itemHeight / 2);
                            itemY += item.itemHeight;
                            break;
                        default:
                            break;
                    }
                }
                // Draw the arrows only if needed.
                if (this.items != null && this.items.length > 0) {
                    // The up arrow appears when the first item starts above the title line, the
                    // down arrow when the last item ends below the box.
                    if (this.items[0].x < this.bottom) {
                        hasUpArrow = true;
                    }
                    if (this.items[this.items.length - 1].itemBottom > this.top + this.height) {
                        hasDownArrow = true;
                    }
                }
                break;
            }
            case 2:
            {
                g.setFont(this.font);
                // index is the vertical centering offset set by the constructor.
                int textY = this.bottom + 2 + this.scrollOffset + this.index;
                Image labelStr = this.badge;
                if (this.lines != null) {
                    g.setColor(0);
                    for (int i = 0; i < this.lines.length; i++) {
                        g.drawString(this.lines[i], this.textX, textY, this.textAnchor);
                        if (i == this.lines.length - 1) {
                            // handleKey reads this bottom of the last text line to decide whether
                            // to scroll down. Until the first paint it stays -1 and the text
                            // cannot scroll.
                            this.contentBottom = textY + this.font.getHeight();
                        }
                        if (i == 0 && this.scrollOffset < 0) {
                            hasUpArrow = true;
                        }
                        if (i == this.lines.length - 1 && this.contentBottom > this.top + this.height) {
                            hasDownArrow = true;
                        }
                        textY += this.lineHeight;
                    }
                }
                break;
            }
            default:
                break;
        }
        // Reset the clipping area.
        g.setClip(0, 0, this.screen.getScreenWidth(), this.screen.getScreenHeight());
        // Draw the title if it exists.
        if (this.title != null) {
            if (this.viewMode == 1) {
                // Menus get the dark bar and message boxes the gradient.
                MediaHelper.drawDarkBar(g, this.x + 1, this.top,
                        this.width - 1, this.textHeight);
            } else {
                MediaHelper.drawGradientRows(g, this.x + 1, this.top,
                        this.width - 1, this.textHeight);
            }
            g.setColor(0xFFFFFF);
            g.setFont(this.titleFont);
            // The title is shortened to the box width and drawn on the baseline computed in
            // updateMetrics.
            g.drawString(ImageUtils.ellipsize(this.titleFont, this.width, this.title),
                    this.x + this.width / 2,
                    this.top + this.itemBottom,
                    Graphics.BASELINE | Graphics.HCENTER);
        }
        // Draw the border.
        g.setColor(0x333333);
        // drawRect covers width + 1 by height + 1 pixels, so the shadow at + 1 sits just outside
        // it.
        g.drawRect(this.x, this.top, this.width, this.height);
        // Draw the shadow.
        g.setColor(0x999999);
        // The shadow is 1 pixel below and to the right of the border.
        g.drawLine(this.x + 2, this.top + this.height + 1,
                this.x + this.width + 1, this.top + this.height + 1);
        g.drawLine(this.x + this.width + 1, this.top + 1,
                this.x + this.width + 1, this.top + this.height + 1);
        g.setColor(0);
        // Draw the scroll arrows if needed.
        g.setColor(0x336699);
        // Both scroll arrows are 8 pixels wide and 4 high, centered 6 pixels from the box's left
        // edge.
        int iX = this.x + 2 + 4;
        if (hasUpArrow) {
            // The up arrow has its tip at the title line + 1 and its base 4 pixels lower.
            int j = this.bottom + 1;
            int maskX = j + 4;
            ImageUtils.drawTriangle(g, iX, j, iX - 4, maskX, iX + 4, maskX);
        }
        if (hasDownArrow) {
            // The down arrow has its tip 2 pixels above the lower edge and its base 4 pixels
            // higher.
            int j = this.top + this.height - 2;
            int maskX = j - 4;
            ImageUtils.drawTriangle(g, iX, j, iX - 4, maskX, iX + 4, maskX);
        }
        g.setColor(0);
    }

    /**
     * Opens a menu with its first selectable item selected. A menu without a stored position (a
     * screen's main menu) opens 2 pixels above the bottom bar, next to the soft key that opens it.
     */
    public void open() {
        // Example: screen height 208, bottom bar 20 and height 100 give top 86. A taller menu is
        // held at the list top.
        if (this.viewMode == 1 && this.itemHeight < 0 && this.screen != null) {
            this.top = this.screen.getScreenHeight() - this.screen.getBottomBarHeight() - this.height - 2;
            if (this.top < this.screen.getListTop()) {
                this.top = this.screen.getListTop();
            }
            this.bottom = this.top + this.textHeight;
        }
        // Every open reselects the first item and scrolls to the top; the earlier selection is not
        // kept.
        resetSelection();
        this.shown = true;
        notifyShown();
    }

    public void hide() {
        this.shown = false;
        // The listener is told through alignType, as on show.
        notifyHidden();
    }

    public boolean isShown() {
        return shown;
    }

    /** An item that opens a submenu; choosing it keeps the open menus and dialogs. */
    public boolean isNested() {
        // Returns the expandable flag.
        return expandable;
    }

    /** A message box with a label or description shows them on the soft keys. */
    public boolean hasSoftKeys() {
        return hasText();
    }

    public String getLeftLabel() {
        return label;
    }

    public String getRightLabel() {
        return description;
    }

    /** A soft key with a label answers the message box: it is hidden and reported to the listener. */
    public void onLeftSoftKey() {
        // A soft key with no label does nothing.
        if (label != null) {
            answer();
        }
    }

    public void onRightSoftKey() {
        if (description != null) {
            answer();
        }
    }

    private void answer() {
        // The box is hidden before the listener runs, and the listener receives the box itself,
        // not an item.
        hide();
        if (listener != null) {
            listener.onItemChosen(this);
        }
    }
}
