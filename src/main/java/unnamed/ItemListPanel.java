/*
 * Draws a panel on a BaseScreen below an animated title row and an orange rule, in one of two
 * modes. Item mode shows the selected Bookmark's icon with its wrapped lines beneath. With
 * wrapping on, paint starts worker threads running ScreenItem with a wrap action or an
 * item-navigation action, and these reach the panel's state through the static accessors. Bar mode
 * shows wrapped text centred above a SegmentBar whose value tracks elapsed position against a
 * duration, fed by a 500 ms refresh timer. Up and down keys shift the content through viewOffset.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemListPanel extends ScreenItem {

    /**
     * Item mode: paint draws the selected Bookmark's icon and its wrapped lines.
     */
    private static final int TEXT_ITEM_DISPLAY = 0;

    /**
     * Bar mode, set only by the SegmentBar constructor: wrapped text with the bar placed under it.
     */
    private static final int LIST_ITEM_DISPLAY = 1;

    /**
     * Passed to the ScreenItem started for THREAD_ACTION_ITEM_NAVIGATION; the wrap scroll task
     * gets 2000 instead.
     */
    private static final int MAX_APPEND_THRESHOLD = 15000;

    /**
     * Action code for the task that scrolls overflowing lines, started by startScrollThread.
     */
    private static final int THREAD_ACTION_WRAP = 1;

    /**
     * Action code for the task that paint starts once the last line of a wrapped item is visible.
     */
    private static final int THREAD_ACTION_ITEM_NAVIGATION = 2;

    /**
     * Its total height enters most vertical positions and limits in layout, paint and onKey.
     */
    protected AnimatedIconItem titleBar;

    /**
     * Vertical shift of the item lines, driven by the wrap task: setState lowers it by a step and
     * setPosition sets it outright.
     */
    private int scrollOffset = 0;

    /**
     * Icon height of the item last laid out with initial set, or 0 when that item has no icon.
     */
    private int imageHeight;

    private int imagePadding;

    /**
     * Text of bar mode, wrapped to the width less 4; null when no text was given.
     */
    private String[] textLines;

    private int lineHeight;

    /**
     * Stays -1 until the first item-mode paint stores its base y; setIndex can overwrite it.
     */
    private int itemStartY;

    private int displayMode;

    private Image[] itemImages;

    /**
     * With wrapping on, arrow keys do not scroll; paint runs the scroll and navigation workers
     * instead.
     */
    private boolean wrapping;

    /**
     * Holds one Bookmark per non-null label; null when setItems gets no labels and there are no
     * icons.
     */
    private Vector items;

    /**
     * Stays -1 until setItems sets it to 0; selectNextItem then steps it cyclically.
     */
    private int selectedIndex;

    private Image arrowImage;

    /**
     * Set while a wrap worker has been started and not cancelled, so that a finished wrap also
     * allows navigation with a single item.
     */
    private boolean loading;

    private Font font;

    private int fontSpacing;

    private Timer refreshTimer;

    /**
     * While this is non-null, startScrollThread starts nothing; cancel drops the reference.
     */
    private Thread workerThread;

    private boolean threadActive;

    private ImageLabelItem itemStyle;

    /**
     * Line count times lineHeight for the item last laid out.
     */
    private int contentHeight;

    /**
     * Set when paint starts the navigation worker and cleared by a user cancel; tasks read it
     * through isBusy.
     */
    private boolean autoPlay;

    /**
     * Keeps paint from starting a second navigation worker; setPlaying clears it.
     */
    private boolean running;

    /**
     * Set only by the bar-mode constructor; null in item mode.
     */
    private SegmentBar scrollBar;

    private boolean barInitialized;

    private boolean layoutDone;

    /**
     * Comes from highlight: when set, the first paint starts the title animation and layoutDone
     * prevents a repeat.
     */
    private boolean layoutRequested;

    /**
     * Stays true after the timer is cancelled, so the timer is never created again.
     */
    private boolean timerStarted;

    private boolean closing;

    private int textColor;

    private boolean blinking;

    private boolean selectable;

    /**
     * When false, paint skips the text but still draws the item icon and the bar; tasks switch it
     * through setHeld.
     */
    private boolean drawEnabled;

    private boolean animating;

    private int listBottom;

    private int listTop;

    private int topMargin;

    /**
     * Elapsed countdown time, summed by setWait on each tick or set through the static
     * setDuration.
     */
    private long position;

    private long duration;

    private boolean hidden;

    /**
     * True when duration exceeds the bar width; chooses which scale updateScrollBar applies.
     */
    private boolean negscrolling;

    /**
     * Fixed-point ratios times 10, duration over bar width and bar width over duration; each stays
     * -1 until scaleToDuration sets it.
     */
    private int scaleForward;

    private int scaleInverse;

    /** Height of the whole content, and its scroll offset (zero or negative). */
    private int totalHeight, viewOffset;

    /** The width given to the constructor. */
    private int layoutWidth;

    /**
     * Moves the content by at most one font height per press while wrapping is off, and returns
     * true only when it moved. UP brings viewOffset back toward 0: viewOffset -30 with a 12-pixel
     * font becomes -18. Keys 2 and 8 are left alone even when they map to UP or DOWN.
     */
    public boolean onKey(int keyCode, int action) {
        int displacement;
        if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
            if (!wrapping) {
                displacement = -this.viewOffset;
                if ((displacement) > 0) {
                    int lineHeight = this.font.getHeight();
                    if (lineHeight <= displacement) {
                        displacement = lineHeight;
                    }
                    this.viewOffset += displacement;
                    return true;
                }
            }
        } else if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
            // How far the content bottom lies below the visible bottom under the title.
            // totalHeight 200, viewOffset 0, height 150 and a title of 20 give 200 - 129 = 71, so
            // DOWN moves 12 with a 12-pixel font.
            displacement = (this.totalHeight + this.viewOffset) - (this.height - titleBar.getTotalHeight() - 1);
            if (!wrapping) {
                if (displacement > 0) {
                    int lineHeight = this.font.getHeight();
                    if (lineHeight <= displacement) {
                        displacement = lineHeight;
                    }
                    this.viewOffset -= displacement;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the panel height set by updateItemLayout, not the content height that
     * getContentHeight returns.
     */
    public int getTotalHeight() {
        return height;
    }

    public boolean isWrapping() {
        return this.wrapping;
    }

    public AnimatedIconItem getTitleBar() {
        return titleBar;
    }

    public void setBlinkState(boolean blinking) {
        this.blinking = blinking;

    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public void setSelectable(boolean slectable) {
        this.selectable = slectable;
    }

    public boolean isFixedSize() {
        return false;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setTextColor(int textcolor) {
        this.textColor = textcolor;
    }

    public void setScrollPosition(int pos) {
        if (scrollBar != null) {
            scrollBar.setValue(pos);
        }
    }

    public void setTitle(String title) {
        if (titleBar != null) {
            titleBar.setText(title);
        }
    }

    public void paint(Graphics g) {
        int xOffset;
        int y;
        g.setFont(this.font);

        // Recomputed on each paint from the screen's current bottom bar height.
        listBottom = this.parent.getScreenHeight() - this.parent.getBottomBarHeight() - 1;
        this.titleBar.setY(this.parent.getListTop() + 1);
        this.titleBar.paint(g);
        // Runs on the first paint only, and only for panels built with highlight set.
        if (layoutRequested && !layoutDone) {
            layoutDone = true;
            titleBar.startAnimation();
        }

        // The 500 ms refresh timer is created lazily once animating or blinking is set. isLoading
        // cancels it, and timerStarted keeps it from being recreated.
        if ((animating || blinking) && !timerStarted) {
            this.refreshTimer = new Timer();
            this.refreshTimer.scheduleAtFixedRate(new DisplayTickTask(this), 500, 500);
            timerStarted = true;
        }

        // y of the orange rule under the title; both modes lay out below it.
        int r = this.parent.getListTop() + this.titleBar.getTotalHeight() + 2;
        g.setColor(0xCD3400);
        g.drawLine(0, r, this.parent.getScreenWidth(), r);

        switch (this.displayMode) {
            case TEXT_ITEM_DISPLAY: {
                // With an icon, the list top drops below it: rule + 2 + topMargin + icon height +
                // 2.
                if (imageHeight != 0) {
                    listTop = r + 2 + topMargin + imageHeight + 2;
                } else {
                    listTop = r;
                }


                // Base y of the item, moved by viewOffset when keys scroll.
                int baseY = this.headerOffset + this.paddingTop + titleBar.getTotalHeight() + this.viewOffset + 2;

                xOffset = 0;
                if (this.parent != null) {
                    // When centerX equals half of getLayoutWidth(), shift left by half the layout
                    // span rounded up. For example, span 5 becomes 6 and shifts 3.
                    if ((this.centerX == (this.parent.getScreenWidth() / 2))) {
                        int w = BaseScreen.getLayoutSpan();
                        //if layout is not symmetrical then increase by 1
                        if (w % 2 != 0) {
                            w++;
                        }
                        xOffset = w / 2;
                    }
                }

                // Left edge of a column of this width, centred on centerX minus the shift.
                int x = (centerX - xOffset) - width / 2;
                if (this.itemStartY == -1) {
                    this.itemStartY = baseY;
                }
                g.setClip(0, listTop + 1, this.parent.getScreenWidth(), (baseY - (listTop + 1)) + 1 + scrollOffset);

                ImageLabelItem listItem = itemStyle;

                g.setFont(this.font);
                g.setColor(textColor);

                int y1 = baseY;
                if (items != null && items.size() > 0 && drawEnabled && !hidden) {
                    int selectedItem = selectedIndex;
                    // First line y: the base, then margins and icon, then the font baseline, then
                    // the wrap scroll offset.
                    int y2 = y1 + 2 + fontSpacing + this.scrollOffset + imagePadding + imageHeight + topMargin;
                    int x2 = x + 2;
                    // A headline panel draws each line centred on the column instead of 2 pixels
                    // in from its left edge.
                    if (this.alignment == (Graphics.HCENTER | Graphics.BASELINE)) {
                        x2 = centerX - xOffset;
                    }

                    g.setClip(x, listTop + 1, width - 1, (this.listBottom - 1) - (listTop + 1));
                    // Only the selected Bookmark's lines are drawn, so selectedIndex must lie
                    // within items.
                    String[] lines = ((Bookmark) items.elementAt(selectedItem)).hosts;

                    for (int j = 0; j < lines.length; j++) {

                        // A line is drawn only within 3 pixels of the visible band; other lines
                        // only advance y.
                        if ((y2 + 3) > listTop && (y2 - 3) < listBottom) {

                            g.drawString(lines[j], x2, y2, alignment);
                            // A drawn line reaching the bottom means the text overflows, so the
                            // wrap worker starts; while one exists, no other starts.
                            if (this.wrapping && y2 >= listBottom) {
                                startScrollThread();
                            } else if (this.wrapping && j == (lines.length - 1) && (y2 + 3) < this.listBottom) {
                                boolean wasLoading = loading;
                                cancel(false);
                                if (!this.running && items != null) {
                                    if (items.size() > 1 || wasLoading) {
                                        this.running = true;
                                        this.autoPlay = true;
                                        this.workerThread = new Thread(new ScreenItem(this, THREAD_ACTION_ITEM_NAVIGATION, MAX_APPEND_THRESHOLD));
                                        this.workerThread.start();
                                    }
                                }
                            }
                            y2 += lineHeight;
                        } else {
                            y2 += lineHeight;
                            // An undrawn line past the bottom also starts the wrap. The loop then
                            // ends, since the remaining lines lie lower still.
                            if (this.wrapping && y2 >= listBottom) {
                                startScrollThread();
                                break;

                            }
                        }
                    }

                    g.setClip(0, 0, this.parent.getScreenWidth(), this.parent.getScreenHeight());
                }

                //draw item image
                int imageAlignment = Graphics.TOP | Graphics.HCENTER;
                // The icon is centred on the same column, topMargin below the base, and is drawn
                // even when the text is hidden.
                int imageY = y1 + 2 + topMargin;

                if (items != null && items.size() > 0) {
                    if (((Bookmark) items.elementAt(selectedIndex)).icon != null) {
                        g.drawImage(((Bookmark) items.elementAt(selectedIndex)).icon, centerX - xOffset, imageY, imageAlignment);
                    }
                }
                break;
            }
            case LIST_ITEM_DISPLAY: {
                if (this.imageHeight == 0) {
                    listTop = r;
                } else {
                    listTop = r + 2 + topMargin + imageHeight + 2;
                }


                g.setClip(0, listTop + 1, width - 1, (this.listBottom - 1) - (listTop + 1));
                y = 0;
                if (this.scrollBar != null) {
                    if (this.textLines != null) {
                        g.setColor(this.textColor);
                        // Text starts topMargin below the list top and follows key scrolling. y
                        // ends under the last line, where the bar is placed; with no text, y stays
                        // 0.
                        y = this.topMargin + this.parent.getListTop() + this.viewOffset;
                        for (int i = 0; i < this.textLines.length; i++) {
                            if (this.drawEnabled) {
                                if (!hidden) {
                                    g.drawString(this.textLines[i], this.parent.getScreenWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                            y += this.font.getHeight();
                        }
                    }
                    g.setColor(0);
                    // When the screen shows a scroll thumb, the bar moves 3 pixels left, once.
                    if (this.parent.getThumbHeight() > 0) {
                        if (!barInitialized) {
                            barInitialized = true;
                            if (this.scrollBar != null) {
                                this.scrollBar.setX(this.scrollBar.getX() - 3);
                            }
                        }
                    }
                    if (this.scrollBar != null) {
                        this.scrollBar.setY(y);
                        this.scrollBar.paint(g);
                    }
                }
                break;
            }
        }
        g.setClip(0, 0, parent.getScreenWidth(), parent.getScreenHeight());
    }

    /**
     * Builds a one-item panel with an empty label, then switches to bar mode and centres the text
     * and the bar. The wrapping argument is passed on as highlight, so it drives the title
     * animation rather than line scrolling. segBar must be non-null.
     */
    public ItemListPanel(BaseScreen parent, int topPad, int bottomPad, Font pieFont, SegmentBar segBar, boolean wrapping, String title, String text) {
        this(false, topPad, bottomPad, parent, parent.getScreenWidth(), 0, pieFont, "", null, false, true, null, wrapping, title);
        this.displayMode = LIST_ITEM_DISPLAY;
        this.scrollBar = segBar;
        int textHeight = 0;

        if (text != null) {
            textLines = TextUtil.wrapText(text, font, width - 4, width - 4, true);
            textHeight = textLines.length * this.font.getHeight() + 4;
        }

        int total = scrollBar.getTotalHeight() + textHeight;
        // Centres text plus bar in the space under the title, never higher than title height + 1.
        // List height 200, title 20 and total 60 give 20 + 179 / 2 - 30 = 79.
        this.topMargin = titleBar.getTotalHeight() + ((this.parent.getListHeight() - titleBar.getTotalHeight() - 1) / 2) - total / 2;
        if (this.topMargin < (this.titleBar.getTotalHeight() + 1)) {
            this.topMargin = this.titleBar.getTotalHeight() + 1;
        }

        // Horizontal shift that centres the bar's width, offset and padding on the screen.
        int offset = (this.parent.getScreenWidth() - this.scrollBar.getTotalWidth() - this.scrollBar.getOffset() - this.scrollBar.getPadding()) / 2;
        // The text sits above the bar, so the bar moves down by the margin and the text height.
        this.scrollBar.setY(this.scrollBar.getY() + this.topMargin + textHeight);
        this.scrollBar.setX(this.scrollBar.getX() + offset);
        updateHeight();
    }

    /**
     * With initial set, takes icon size and line height from item itemIndex. In both cases it then
     * centres the content under the title and sets the panel to the full list height.
     */
    private void updateItemLayout(boolean initial, int itemIndex) {
        if (initial) {
            Bookmark item = (Bookmark) items.elementAt(itemIndex);
            if (item.icon != null) {
                imageHeight = item.icon.getHeight();
                imagePadding = 4;
            } else {
                imageHeight = 0;
                imagePadding = 0;
            }
        }

        ImageLabelItem listItem = itemStyle;

        if (initial) {
            String[] lines = ((Bookmark) items.elementAt(itemIndex)).hosts;
            if (lines != null) {
                this.contentHeight = lines.length * lineHeight;
                if (this.wrapping) {
                    int sTotal = imageHeight + contentHeight + (lines.length > 0 ? imagePadding : 0);
                }
            }
        }

        if (items != null) {
            int freeHeight = parent.getListHeight() - titleBar.getTotalHeight() - 1 - 0;
            int fillHeight = imageHeight + contentHeight + this.paddingTop + this.paddingBottom + imagePadding + 4;
            if (fillHeight < freeHeight) {
                // Content is centred only when it fits; otherwise topMargin keeps its previous
                // value. Free 179 and fill 100 give 79 / 2 - 1 = 38.
                topMargin = (freeHeight - fillHeight) / 2 - 1;
            }
        }
        this.height = this.parent.getListHeight();
        updateHeight();
    }

    /**
     * Builds one Bookmark per non-null label, trimmed and wrapped to the width less 4, then
     * attaches icons and lays out item 0. The trimmed labels are written back into the caller's
     * array.
     */
    public void setItems(String[] newItems) {
        // Reset even when no items result.
        this.selectedIndex = 0;
        if (newItems != null && newItems.length > 0) {
            String[] txtLines;
            items = new Vector();

            for (int i = 0; i < newItems.length; i++) {
                if (newItems[i] != null) {
                    newItems[i] = newItems[i].trim();
                    txtLines = TextUtil.wrapText(newItems[i], font, this.width - 4, this.width - 4, true);

                    items.addElement(new Bookmark(this, newItems[i], txtLines, null));
                }
            }
        } else {
            this.items = null;
        }

        if (itemImages != null && itemImages.length > 0 ) {
            // Icons without labels leave an empty Vector, so items is non-null but empty.
            if (this.items == null) {
                items = new Vector();
            }
            // Icons are matched to labels by array index; a null label has no item, and its icon
            // none to go to.
            for (int i = 0, k = 0; newItems != null && i < newItems.length && i < itemImages.length; i++) {
                if (newItems[i] != null) {
                    ((Bookmark) items.elementAt(k++)).icon = itemImages[i];
                }
            }
        }

        // Measurements come from item 0 only when at least one item exists.
        boolean initial = false;
        if (items != null) {
            if (items.size() > 0) {
                initial = true;
            }
        }
        updateItemLayout(initial, 0);
    }

    /**
     * Sets every field to its start value, then the font metrics, the title row and the items.
     * headline centres the lines. highlight makes the wait image a 6-frame animation started on
     * first paint; otherwise the title uses the part cut by cropToLeftPart as one frame. A null
     * font falls back to MediaHelper.defaultFont and a null title to SystemInfo string 0.
     */
    private ItemListPanel(boolean headline, int topPad, int bottomPad, BaseScreen parent,
            int width, int rowGap, Font font, String[] itemLabels, Image[] itemIcons,
            boolean wrapping, boolean isText, ImageLabelItem itemStyle, boolean highlight, String title) {
        super(0, 68, topPad, bottomPad, 0, 0, parent);
        loading = false;
        topMargin = 0;
        threadActive = autoPlay = false;
        layoutDone = false;
        itemStartY = -1;
        selectedIndex = -1;
        running = false;
        this.displayMode = -1;
        barInitialized = false;
        textColor = 0;
        blinking = false;
        timerStarted = false;
        drawEnabled = true;
        selectable = false;
        position =0;
        duration=0;
        animating = false;
        negscrolling = false;
        scaleForward = -1;
        scaleInverse = -1;
        closing = false;
        hidden = false;

        this.displayMode = TEXT_ITEM_DISPLAY;

        if (headline) {
            this.alignment = Graphics.HCENTER | Graphics.BASELINE;
        }
        this.centerX = this.x = this.left = this.parent.getScreenWidth() / 2;
        this.width = width;
        this.layoutWidth = width;
        saveOffset();
        if (font == null) {
            this.font = MediaHelper.defaultFont;
        } else {
            this.font = font;
        }

        fontSpacing = MediaHelper.getBaseline(this.font);
        lineHeight = this.font.getHeight();
        this.itemImages = itemIcons;
        this.wrapping = wrapping;
        this.itemStyle = itemStyle;
        int frameCount = 1;
        this.layoutRequested = highlight;

        if (!layoutRequested) {
            arrowImage = MediaHelper.cropToLeftPart(MediaHelper.getWaitImage(), 6);
        } else {
            arrowImage = MediaHelper.getWaitImage();
            frameCount = 6;
        }
        String heading = title;
        if (heading == null) {
            heading = SystemInfo.getString((short) 0);
        }
        this.titleBar = new AnimatedIconItem(5, 20, 3, 3, 0, 0, this.parent, this.arrowImage, frameCount, false, 250, heading, this.font);

        // Comes last because wrapping needs the font and width set above.
        setItems(itemLabels);

    }

    /**
     * Picks a scale times 10, so bar values come from integer maths. Duration 40000 on a bar 100
     * wide gives scaleForward 4000, so position 20000 maps to 50. Duration 50 gives scaleInverse
     * 20, so position 25 maps to 50. When the duration does not exceed the bar width it is the
     * divisor, so it must be non-zero.
     */
    public void scaleToDuration(long newDuration) {

        duration = newDuration;
        animating = true;
        if (duration > this.scrollBar.getTotalWidth()) {
            negscrolling = true;
        } else {
            negscrolling = false;
        }
        if (!negscrolling) {

            scaleInverse = (int) (this.scrollBar.getTotalWidth() * 10 / duration);
        } else {
            scaleForward = (int)duration * 10 / this.scrollBar.getTotalWidth();
        }
    }

    /**
     * Marks the panel closing and stops the refresh timer. When a worker exists, it drops the
     * worker and clears threadActive and loading. A user action also turns autoPlay off and resets
     * the title animation.
     */
    public synchronized void cancel(boolean userAction) {
        this.closing = true;
        if (this.workerThread != null) {
            this.threadActive = false;
            this.loading = false;
            this.workerThread = null;
        }
        if (userAction) {
            this.autoPlay = false;
        }
        if (this.titleBar != null) {
            if (userAction) {
                this.titleBar.reset();
            }
        }
        isLoading();
    }

    /**
     * Starts the task only when no worker exists and none is flagged active, so repeated paints
     * start at most one.
     */
    private void startScrollThread() {
        if (this.workerThread == null && !this.threadActive) {
            this.threadActive = true;
            this.loading = true;
            this.workerThread = new Thread(new ScreenItem(this, THREAD_ACTION_WRAP, 2000));
            this.workerThread.start();
        }
    }

    /**
     * Stops and discards the refresh timer; timerStarted stays set, so paint never makes another.
     */
    public synchronized void isLoading() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    public void notifyScrollBar() {
        if (this.scrollBar != null) {
            this.scrollBar.selectAll();
        }
    }

    /**
     * Sets totalHeight, the content height that onKey scrolls against. Bar mode adds the text
     * height, one bar cell and topMargin, less 1. In item mode, no padding, no icon, 3 lines of 12
     * and margin 38 give 4 + 36 + 38 - 1 = 77.
     */
    public void updateHeight() {
        if (this.displayMode != TEXT_ITEM_DISPLAY) {
            int textHeight = 0;
            if (textLines != null) {
                textHeight = (textLines.length * font.getHeight()) + 4;
            }
            this.totalHeight = textHeight + this.scrollBar.getCellHeight() + this.topMargin - 1;
        } else {
            this.totalHeight = this.paddingTop + 2 + 2 + (imageHeight) + imagePadding
                    + contentHeight + this.paddingBottom + topMargin - 1;

        }
    }

    /**
     * Wraps from the last index to 0; does nothing when there are no items.
     */
    static void selectNextItem(ItemListPanel panel) {
        if (panel.items != null) {
            if (panel.items.size() > 0) {
                if (panel.selectedIndex == (panel.items.size() - 1)) {
                    panel.selectedIndex = 0;
                } else {
                    panel.selectedIndex++;
                }
            }
        }
    }

    /**
     * Fully selects the bar only when position equals duration exactly; otherwise it scales
     * position by the ratio chosen in scaleToDuration.
     */
    static void updateScrollBar(ItemListPanel panel) {
        if(panel.position == panel.duration) {
            panel.scrollBar.selectAll();
            return;
        }
        if (!panel.negscrolling) {
            int val = (int)(panel.position * panel.scaleInverse / 10);
            panel.scrollBar.setValue(val);
        } else {
            int val = (int)(panel.position * 10 / panel.scaleForward);
            panel.scrollBar.setValue(val);

        }
    }

    /**
     * Wraps the one label and icon in one-element arrays; a null label leaves items empty.
     */
    public ItemListPanel(boolean headline, int topPad, int bottomPad, BaseScreen parent,
            int width, int rowGap, Font font, String itemLabel, Image itemIcon,
            boolean wrapping, boolean isText, ImageLabelItem itemStyle, boolean highlight, String title) {
        this(headline, topPad, bottomPad, parent, width, rowGap, font, new String[]{itemLabel}, new Image[]{itemIcon},
                wrapping, isText, itemStyle, highlight, title);
    }

    public int getContentHeight() {
        return totalHeight;
    }

    public int getScrollOffset() {
        return viewOffset;
    }

    /** The title row with its wait animation. */
    public AnimatedIconItem getHeaderItem() {
        return titleBar;
    }

    /** Length of the countdown in ms; the bar fills as the 500 ms ticks add up to it. */
    public void setDuration(long newDuration) {
        scaleToDuration(newDuration);
    }

    public void setProgress(int pos) {
        setScrollPosition(pos);
    }

    /** Shows the countdown: the refresh timer runs and moves the bar. */
    public void setShowTimer(boolean show) {
        setAnimating(show);
    }

    /** Makes the text blink on the refresh timer. */
    public void setBlinking(boolean blink) {
        setBlinkState(blink);
    }

    public void setBold(boolean bold) {
        // Keeps face and size. lineHeight, fontSpacing and lines already wrapped are not
        // recomputed here.
        this.font = Font.getFont(this.font.getFace(), bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, this.font.getSize());
    }

    /** Starts or stops the wait animation of the title. */
    public void setLoading(boolean loading) {
        if (loading) {
            titleBar.startAnimation();
        } else {
            titleBar.reset();
        }
    }

    public void start() {
        titleBar.startAnimation();
    }

    /** Closing stops the refresh timer; a closed panel no longer posts updates. */
    public void setClosed(boolean closed) {
        // Reopening does not restart the timer, because timerStarted stays set.
        this.closing = closed;
        if (closed) {
            isLoading();
        }
    }

    public boolean isClosed() {
        return this.closing;
    }

    // Accessors for the scroll and navigation tasks (ScreenItem.run) and the refresh timer
    // (DisplayTickTask).

    /** The text scroll task runs while threadActive is set. */
    static boolean hasMore(ItemListPanel panel) {
        return panel.threadActive;
    }

    /** Moves the text up by step pixels. */
    static int setState(ItemListPanel panel, int step) {
        return panel.scrollOffset -= step;
    }

    static void advance(ItemListPanel panel) {
        panel.refresh();
    }

    /** Automatic stepping to the next item is on. */
    static boolean isBusy(ItemListPanel panel) {
        return panel.autoPlay;
    }

    static void reset(ItemListPanel panel) {
        selectNextItem(panel);
    }

    static int getTarget(ItemListPanel panel) {
        return panel.selectedIndex;
    }

    static void start(ItemListPanel panel, boolean initial, int itemIndex) {
        panel.updateItemLayout(initial, itemIndex);
    }

    static void setPosition(ItemListPanel panel, int pos) {
        panel.scrollOffset = pos;
    }

    static void setDuration(ItemListPanel panel, long value) {
        // Sets the elapsed position, not the duration.
        panel.position = value;
    }

    static void setIndex(ItemListPanel panel, int startY) {
        panel.itemStartY = startY;
    }

    static void setPlaying(ItemListPanel panel, boolean running) {
        panel.running = running;
    }

    static boolean isBlinking(ItemListPanel panel) {
        return panel.blinking;
    }

    static boolean isPaused(ItemListPanel panel) {
        return panel.drawEnabled;
    }

    static void setHeld(ItemListPanel panel, boolean draw) {
        panel.drawEnabled = draw;
    }

    /** Adds the elapsed time of one tick. */
    static long setWait(ItemListPanel panel, long elapsed) {
        return panel.position += elapsed;
    }

    static boolean shouldRefresh(ItemListPanel panel) {
        return panel.animating;
    }

    static void refreshLayout(ItemListPanel panel) {
        updateScrollBar(panel);
    }

    static boolean isDisplayable(ItemListPanel panel) {
        return !panel.hidden;
    }

    static boolean isStopped(ItemListPanel panel) {
        return panel.closing;
    }

    static BaseScreen getUpdateTarget(ItemListPanel panel) {
        return panel.parent;
    }

    /** The timer stops once the countdown has run its full duration. */
    static void onTick(ItemListPanel panel) {
        // Applies only while the countdown is shown; a panel that only blinks keeps its timer.
        if (panel.animating && panel.position >= panel.duration) {
            panel.isLoading();
        }
    }

    /** The text lines shown by the panel. */
    public void setMessages(String[] lines) {
        setItems(lines);
    }

    /** The screen the open panel belongs to, which handles its fire key; null once closed. */
    public BaseScreen getActiveItem() {
        // cancel also sets closing, including the cancel(false) that paint makes when a wrapped
        // item's last line comes into view.
        if (this.closing) {
            return null;
        }
        return this.parent;
    }
}
