/*
 * Provides an abstract base for list screens. Each screen lays out a vertical column of ScreenItem
 * rows between a header and a bottom soft-key bar, scrolls it with a scrollOffset that is zero or
 * negative, and keeps one row focused. loadResources derives listTop, bottomBarHeight and
 * listHeight from font and icon sizes, subclasses fill items through populateItems and addItem,
 * and updateSelection then focuses a row. paint draws the header, the visible rows, the scroll
 * thumb, a shaded overlay with any open menus and dialogs, the bottom bar and finally
 * paintContent. handleKeyEvent gives each key to the topmost open layer before list scrolling and
 * the subclass hooks. Screen size, font size and menuDepth are static and shared by every screen.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen implements DialogListener, MenuListener {
	/**
	 * Controller singleton fetched in the constructor; used for repaints, the active dialog and
	 * the current screen.
	 */
	protected AppController2 manager;
	
	protected Image titleImage;
	protected Font mainFont, boldFont;
	
	protected ScrollableField mainMenu, altMenu;
	protected Stack menuStack;
	protected ScreenItem [] items;
	protected Stack dialogs;
	
	/**
	 * listTop is the y where rows start and listHeight is the visible band above the bottom bar.
	 * contentHeight is the summed row height, never below listHeight. A selectedIndex of -1 means
	 * no row has focus.
	 */
	protected int listHeight, listTop, bottomBarHeight, contentHeight, selectedIndex=-1, textBaseline;
	/**
	 * Index range of selectable rows, filled by updateSelection and used as wrap targets for up
	 * and down; -1 when none is known.
	 */
	private int firstSelectable = -1;
	private int lastSelectable = -1;
	
	protected boolean mainMenuOpen, altMenuOpen, hintVisible, active, wasMenuOpen;
	
	protected String leftHint, rightHint;
	/**
	 * Copied once from AppController2 when the class is initialised, so later changes there are
	 * not seen here.
	 */
	public static int softKeyLeft = AppController2.leftSoftKey, softKeyRight = AppController2.rightSoftKey;
	
	/**
	 * Set to 1 by the constructor and to -1 by reset; every paint overwrites it with getThumbSize
	 * before it is read.
	 */
	protected int thumbHeight = -1, spareValue;
	
	private int messageHeight;
	/**
	 * Zero at the top and negative once scrolled; row i is drawn at listTop + scrollOffset plus
	 * the heights of rows 0 to i-1.
	 */
	private int scrollOffset;
	
	private String wrappedMessage;
	
	private MenuItem [] menuDialogs;
	
	/**
	 * Optional widget. While it is shown it takes keys first, shortens the scrollbar line and puts
	 * its own label on the right of the bottom bar.
	 */
	protected AppController scrollBar;
	
	protected static boolean screenReady;
	protected static int screenWidth, screenHeight, fontSize = 2;
	/**
	 * Starts at -1, is set to 0 by each constructor, and is forced to 5 by paint whenever a thumb
	 * is drawn, where it serves as the thumb width.
	 */
	protected static int menuDepth = -1;
	
	/**
	 * Shared across all screens and loaded lazily the first time a screen needs them.
	 */
	private static Image connectionIcon = null, hintImage;
	private static Image opaqueImage;
	
	protected boolean pendingLayout;
	
	public static int getFontSize() {
		return fontSize;
	}
	
	protected void setMessage(String message) {
		// Truncates to the screen width minus 16 pixels in the bold font; paint hands the result
		// to the header for screens other than RosterScreen.
		wrappedMessage = TextUtil.truncate(boldFont, screenWidth - 16, message);
	}

	public abstract void paintContent(Graphics g);
	
	public abstract boolean onKeyPressed(int key, int action);
	
	public synchronized int getThumbHeight() {
		return thumbHeight;
	}
	
	public void onScrollChanged(int scrollPosition) {}
	
	public abstract void populateItems();
	
	public abstract void onFireKey();
	public abstract void onRightSoftKey();
	public abstract void onLeftSoftKey();

	/**
	 * The order matters. prepareScreen runs before the display size is read, and loadResources
	 * needs screenWidth and screenHeight already set to compute listHeight. titleImage is an
	 * instance field, so its null check always loads it here.
	 */
	public BaseScreen() {
		active = true;
		manager = AppController2.getInstance();
		manager.prepareScreen();
		
		
		screenWidth = manager.getDisplayWidth();
		screenHeight = manager.getDisplayHeight();
		
		if (titleImage == null)
			titleImage = MediaHelper.loadIcon("logo-title");

		loadResources();
		
		if (opaqueImage == null)
			opaqueImage = MediaHelper.loadIcon("opaque");
		
		if (hintImage == null)
			hintImage = MediaHelper.loadIcon("midhint");
		
		thumbHeight=1;
		
		menuDepth = 0;
	}
	
	public int getListTop() {
		return listTop;
	}
	
	public int getBottomBarHeight() {
		return bottomBarHeight;
	}
	
	protected void requestRepaint() {
		manager.repaint();
	}
	
	/**
	 * Setting thumbHeight to -1 marks the thumb as not yet measured until the next paint
	 * recomputes it.
	 */
	public void reset() {
		thumbHeight = -1;
		reinitialize();
		manager.repaint();
	}
	
	/**
	 * clearItems runs before populateItems so addItem starts a fresh array. resetScroll runs
	 * before updateSelection so focus goes back to the first selectable row. loadResources runs
	 * before population so new rows see current metrics. Menus are dropped along with the soft-key
	 * hints.
	 */
	public void reinitialize() {
		clearItems();
		setDialogs(null);
		leftHint = null;
		rightHint = null;
		resetScroll();
		loadResources();
		populateItems();
		updateSelection();
	}
	
	protected void resetScroll() {
		firstSelectable = -1;
		lastSelectable = -1;
		selectedIndex = -1;
		scrollOffset = 0;
	}
	
	public void clearRightHint() {
		if (!mainMenuOpen)
			rightHint = null;
	}
	
	/**
	 * The stack is set to null and not just emptied, because paint and handleKeyEvent test dialogs
	 * == null as well as empty().
	 */
	public void clearDialogs() {
		if (dialogs != null) {
			dialogs.removeAllElements();
			dialogs = null;
		}
	}
	
	public void clearMenus() {
		if (menuStack != null) {
			menuStack.removeAllElements();
			menuStack = null;
		}
	}
	
	/**
	 * Returns null when nothing is focused.
	 */
	public ScreenItem getSelectedItem() {
		if (selectedIndex != -1)
			return items[selectedIndex];
		return null;
	}
	
	/**
	 * Left side matches -6, 21, -21, -202 or -1 and right side matches -7, 21, -22, -203 or -4.
	 * Key 21 appears in both lists, so it counts as a soft key on either side. A key only counts
	 * when the action is not one of the values that isNonNavigationKey excludes.
	 */
	public static boolean isNavigationKey(int realKey, int action, boolean isLeft) {
		if (isLeft) {
			if (realKey == -6 || realKey == 21 || realKey == -21 || realKey == -202 || realKey == -1)
				if (isNonNavigationKey(action))
					return true;
		} else {
			if (realKey == -7 || realKey == 21 || realKey == -22 || realKey == -203 || realKey == -4)
				if (isNonNavigationKey(action))
					return true;
		}
		return false;
	}
	
	/**
	 * Returns false for actions 1, 2, 5, 6 and 8. Elsewhere in this class 6 means down, 1 means
	 * up and 2 means back, so those keys are never treated as soft keys.
	 */
	public static boolean isNonNavigationKey(int action) {
		if (action != Canvas.DOWN && action != Canvas.UP && action != Canvas.LEFT && action != Canvas.RIGHT && action != Canvas.FIRE)
			return true;
		return false;
	}
	
	public boolean isTopScreen() {
		if (manager.getCurrentScreen() == this)
			return true;
		return false;
	}

	/**
	 * Only a row that lies wholly inside the band counts. With listTop 30 and listHeight 200, a
	 * row at y 220 with height 20 ends at 240 > 230, so it counts as hidden.
	 */
	private boolean isItemVisible(ScreenItem renderer) {
		if (renderer.getY() >= listTop &&
				renderer.getY() + renderer.getHeight() <= listHeight + listTop)
			return true;
		return false;
	}

	/**
	 * The thumb length is proportional to the visible share. With listHeight 200 and contentHeight
	 * 800 it is 200*200/800 = 50, and never less than 1. It returns 0 when the content fits, which
	 * makes paint skip the thumb.
	 */
	public int getThumbSize() {
		updateContentHeight();
		if (getContentHeight() != 0 && getContentHeight() > listHeight) {
			int size = (listHeight * listHeight) / getContentHeight();
			return (size < 1) ? 1 : size;
		}
		return 0;
	}
	
	/**
	 * Because scrollOffset is negative, subtracting moves the thumb down. With offset -300,
	 * listHeight 200 and contentHeight 800 it sits at listTop + 75. It is clamped so its bottom
	 * stays above the bar, using the thumbHeight field, which paint sets just before.
	 */
	public int getThumbY() {
		if (getContentHeight() != 0) {
			int result = listTop - ((getScrollOffset() * listHeight) / getContentHeight());
			if (result + thumbHeight > screenHeight - bottomBarHeight - 1)
				return screenHeight - bottomBarHeight - 1 - thumbHeight;
			return result;
		}
		return 0;
	}
	
	/**
	 * Draws the track from listTop to just above the bottom bar, stopping higher by the scrollBar
	 * height when that widget is shown.
	 */
	protected void drawScrollbar(Graphics g, int x) {
		int top = listTop;
		int bottom = screenHeight - bottomBarHeight - 1;
		
		if (scrollBar != null && scrollBar.isShown()) {
			bottom -= (scrollBar.getHeight());
		}
		
		g.drawLine(x, top, x, bottom);
	}

	protected int getContentHeight() {
		return contentHeight;
	}
	
	/**
	 * A null array drops the main menu altogether, which also turns off menu opening in addMenu
	 * and handleKeyEvent.
	 */
	protected void setDialogs(MenuItem [] menu) {
		menuDialogs = menu;
		if (menuDialogs != null)
			mainMenu = new ScrollableField(menuDialogs, 2, this, this, false, -1, 2);
		else
			mainMenu = null;
	}
	
	/**
	 * Grows the array by one on each call by copying it. Each row's index equals its array
	 * position, which selectIndex and scrollToItem rely on.
	 */
	protected void addItem(ScreenItem task) {
		task.setOwner(this);

		int len = items != null ? items.length + 1 : 1;
		ScreenItem [] temp = new ScreenItem[len];
		
		if (items != null)
			System.arraycopy(items, 0, temp, 0, items.length);
		
		temp[temp.length - 1] = task;
		task.setIndex(temp.length - 1);
		items = temp;
	}
	
	/**
	 * Hides the scrollBar so that it neither paints nor takes keys under the dialog.
	 */
	public void pushDialog(MenuItem dialog) {
		if (dialogs == null)
			dialogs = new Stack();
		
		dialogs.addElement(dialog);
		
		if (scrollBar != null && scrollBar.isShown())
			scrollBar.hide();
	}
	
	public static void setScreenSize(int width, int height) {
		screenHeight = height;
		screenWidth = width;
	}
	
	public static boolean isReady() {
		return screenReady;
	}
	
	public abstract void onDialogClosed(MenuItem dialog);
	
	public static synchronized int getMenuDepth() {
		return menuDepth;
	}
	
	protected int getScrollOffset() {
		return scrollOffset;
	}
	
	/**
	 * Returns 0 while no depth is set (0 or -1); otherwise one deeper, so 5 gives 6.
	 */
	public static int getNextMenuDepth() {
		if (menuDepth <=0)
			return 0;
		return menuDepth + 1;
	}
	
	/**
	 * A nested dialog leaves the menu and dialog stacks in place; any other dialog clears both.
	 * wasMenuOpen records the state before it is reset. finishTransition runs last so any reload
	 * sees the menus closed.
	 */
	public void closeDialog(MenuItem dialog) {
		if (!dialog.isNested()) {
			clearMenus();
			clearDialogs();
		}
		wasMenuOpen = mainMenuOpen;
		mainMenuOpen    = altMenuOpen = false;
		onDialogClosed(dialog);
		finishTransition();
	}
	
	/**
	 * Only a RosterScreen with pendingLayout set reloads and lays out again; the flag is cleared
	 * in every case, so a request is not carried forward.
	 */
	protected void finishTransition() {
		if (this instanceof RosterScreen && pendingLayout){
			((RosterScreen)this).reloadRoster();
			relayout();
		}
		pendingLayout = false;
	}
	
	/**
	 * Rebuilds the soft keys and menu for the screen's current state. Screens without state-dependent
	 * commands keep this empty default.
	 */
	public void relayout() {
	}
	
	/**
	 * Does nothing unless a dialog is already open. It passes the top dialog's x plus its width,
	 * the parent's anchor and the screen width minus 20 as the new dialog's geometry.
	 */
	protected void pushChildDialog(MenuItem [] items, MenuItem menuParent, String hint) {
		if (dialogs != null && !dialogs.empty()) {
			MenuItem popUp = (MenuItem)dialogs.peek();
			int top = popUp.getX() + popUp.getWidth();
			int bottom = menuParent.anchor;
			pushDialog(new MenuItem(items, this, this, top, getScreenWidth() - 20, hint, true, bottom, 1));
		}
	}
	
	protected void scrollToItem(ScreenItem element) {
		scrollToIndex(element.getIndex());
	}
	
	protected void focusItem(ScreenItem element) {
		selectIndex(element.getIndex());
	}
	
	protected void setRightHint(String hint) {
		rightHint = hint;
	}
	
	public int getScreenWidth() {
		return screenWidth;
	}
	
	public int getScreenHeight() {
		return screenHeight;
	}
	
	/**
	 * Delegates to addMenu, which opens nothing when there is no main menu.
	 */
	protected void showMenu(MenuItem []menuItems, MenuItem menuOwner, String hint) {
		addMenu(menuItems, menuOwner);
	}
	
	protected void setLeftHint(String hint) {
		leftHint = hint;
	}
	
	public static void setReady(boolean ready) {
		screenReady = ready;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public boolean isDismissable() {
		return true;
	}
	
	public synchronized void setThumbHeight(int thumb) {
		thumbHeight = thumb;
	}

	public static synchronized void setMenuDepth(int newDepth) {
		menuDepth = newDepth;
	}
	
	/**
	 * The new submenu is placed 2 pixels below the last open submenu, or below mainMenu when none
	 * is open. It is only pushed when mainMenu exists; with neither, nothing opens.
	 */
	protected void addMenu(MenuItem[] items, MenuItem menuOwner) {
		ScrollableField lastMenu = null;
		if (menuStack != null && !menuStack.empty())
			lastMenu = (ScrollableField)menuStack.peek();
		else
			lastMenu = mainMenu;
		if (lastMenu == null)
			return;
		
		// Position arguments come from the previous menu's x plus width plus 2 and from the
		// owner's anchor.
		int right = menuOwner.anchor;
		int parentBottom = lastMenu.getX() + lastMenu.getWidth() + 2;
		ScrollableField menu = new ScrollableField(items, parentBottom, this, this, true, right, 2);
		// Opening a submenu also sets mainMenuOpen, so the bottom bar switches to menu labels and
		// the overlay is drawn.
		if (mainMenu != null) {
			if (menuStack == null)
				menuStack = new Stack();
			mainMenuOpen = true;
			menuStack.addElement(menu);
		}
	}

	/**
	 * Uses row positions from the last paint. A row already fully visible only gets focus.
	 * Otherwise the offset is set to minus the height of all rows above it, capped at
	 * contentHeight - listHeight. With twelve 20-pixel rows above, content 400 and list 200, the
	 * 240 is capped to 200, giving offset -200.
	 */
	protected void scrollToIndex(int index) {
		updateContentHeight();
        						
		if (index != -1) {
			if (items[index] != null) {
				if (!isItemVisible(items[index])) {
					int scrollDiff = 0;
					
					if (index > 0) {
						for (int i = 0; i < index; i++)
							scrollDiff += items[i].getHeight();
						
						int maxSlide =  contentHeight - getListHeight();
						scrollDiff = scrollDiff > maxSlide ? maxSlide : scrollDiff;

						scrollOffset = -scrollDiff;
					} else if (index < 0) {
						for (int i = index; i < 0; i++)
							scrollDiff += items[i].getHeight();
						
						int maxSlide = -scrollOffset;
						scrollDiff = scrollDiff > maxSlide ? maxSlide : scrollDiff;

						scrollOffset += scrollDiff;
					}
				}
				selectIndex(index);
				manager.repaint();
			}
		}
	}

	public synchronized int getListHeight() {
		return listHeight;
	}
	
	/**
	 * The total is floored at listHeight. Rows summing to 120 in a 200 band give 200, so the down
	 * key sees no room to slide and wraps instead.
	 */
	private void updateContentHeight() {
		if (items != null && items.length != 0) {
			int totalHeight = 0;
			for (int i = 0; i < items.length; i++) 
				totalHeight += items[i].getHeight();
			
			contentHeight = totalHeight < listHeight ? listHeight : totalHeight;
		} else {
			contentHeight = listHeight;
		}
		
		if (contentHeight <= listHeight)
			return;
	}
	
	/**
	 * Nulls each slot before dropping the array.
	 */
	protected void clearItems() {
		if (items != null && items.length > 0) {
			for (int i = 0; i < items.length; i++)
				items[i] = null;

			items = null;
		}
	}
	
	/**
	 * Expects every slot to be filled.
	 */
	public void refreshItems() {
		if (items != null) {
			for (int i=0; i < items.length; ++i) {
				items[i].clearCache();
				items[i].recalculate();
			}
		}
	}
	
	/**
	 * Clears the old focus before setting the new one. If the old slot is null it returns with
	 * nothing changed. If the new slot is null, the old row loses focus but selectedIndex keeps
	 * pointing at it.
	 */
	protected void selectIndex(int index) {
		if (index != -1) {
			if (items != null) {
				if (selectedIndex != -1) {
					if (items[selectedIndex] == null)
						return;
					items[selectedIndex].setFocused(false);
				}

				if (items[index] != null) {
					items[index].setFocused(true);
					selectedIndex = index;
				}
			}
		}
	}
	
	/**
	 * firstSelectable is only taken while it is -1, so resetScroll must run first for a changed
	 * list. lastSelectable ends as the last selectable index. An existing selection is refocused;
	 * otherwise the first selectable row gets focus.
	 */
	protected void updateSelection() {
		updateContentHeight();
		if (items != null)
			for (int i = 0; i < items.length; i++) {
				if (items[i].isSelectable())
					if (firstSelectable == -1) {
						firstSelectable = i;
						lastSelectable = i;
					}
					else
						lastSelectable = i;
			}
        if (selectedIndex == -1 && firstSelectable != -1) {
        	items[firstSelectable].setFocused(true);
        	selectedIndex = firstSelectable;
        } else if (selectedIndex != -1 && selectedIndex < items.length) {
        	items[selectedIndex].setFocused(true);
        }
	}
	
	public void onIndexChanged(int index) {
	}
	
	public void onKeyRepeat(int keyCode) {
	}
	
	public void onKeyReleased(int keyCode) {
	}
	
	/**
	 * The keys' way in: AppController2.handleKeyAction passes each key code with its game action.
	 * The canvas has no pointer handlers, so a tap reaches no screen.
	 */
	public void onPointerPressed(int x, int y) {
        handleKeyEvent(x, y);
	}
	
	public void onPointerMoved(int x) {
	}
	
	public void onPointerReleased(int x, int y) {
        handleKeyEvent(x, y);
	}
	
    /**
     * Hiding recomputes every row and the ChatPanel renderer, removes focus, resets the list band
     * and lets updateSelection refocus the current row. Showing rebuilds the whole screen through
     * reinitialize.
     */
    public void setMenuVisible(boolean visible) {
        if (!visible) {
            if (items != null && items.length > 0) {
                for (int i=0; i<items.length; ++i) {
                    items[i].clearCache();
                    items[i].recalculate();
                    items[i].setFocused(false);
                }
            }
            ScreenItem renderer = ChatPanel.getRenderer();
            if (renderer != null) {
                renderer.clearCache();
                renderer.recalculate();
            }
            listHeight = screenHeight - listTop - bottomBarHeight;
            contentHeight = listHeight;
            updateSelection();
        } else {
            reinitialize();
        }
    }

	/**
	 * With a 16-pixel font, listTop is 24 and the bar is 18. A 20-pixel notification icon raises
	 * the bar to 24, and then the text baseline moves down by (24 - 16) / 2 = 4 to centre it. It
	 * also sets screenReady.
	 */
	public void loadResources() {
		fontSize = MediaHelper.getMenuFontSize();
		mainFont = MediaHelper.getPlainFont(fontSize);
		boldFont = MediaHelper.getBoldFont(fontSize);
		screenReady = true;
		listTop = (mainFont.getHeight() * 3) / 2;
		bottomBarHeight = mainFont.getHeight() + 2;
		//Render the bottom bar dimensions
		Image temp = MediaHelper.loadIcon("notificationmessage");
		int maxHeight = 0;
		if (temp != null) {
			maxHeight = temp.getHeight();
			if (maxHeight + 4 > bottomBarHeight)
				bottomBarHeight = maxHeight + 4;
		}
		
		listHeight = screenHeight - listTop - bottomBarHeight;
		contentHeight = listHeight;
		messageHeight = MediaHelper.getBaseline(mainFont);
		textBaseline = MediaHelper.getBaseline(mainFont);
		
		if (maxHeight > 0 && bottomBarHeight == maxHeight + 4)
			textBaseline += ((bottomBarHeight - mainFont.getHeight())/2);
	}
	
	/**
	 * Each label may take half of the width left after a 2- and 3-pixel margin and the hint icon.
	 * On a 240-pixel screen with a 20-pixel icon that is (236 - 20) / 2 = 108.
	 */
	protected void drawBottomBar(Graphics g) {
		MediaHelper.drawSelectionBar(g, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
		
		// The && binds tighter than ||, so the icon also shows whenever the main menu is open,
		// whatever hintVisible is.
		if (hintVisible && hintImage != null && manager.getActiveDialog() == null || mainMenuOpen && mainMenu != null) {
			int imageHeight = hintImage.getHeight();
			int x = screenWidth / 2;
			int y = (screenHeight - bottomBarHeight) + (bottomBarHeight - imageHeight) / 2;
			
			g.drawImage(hintImage, x, y, Graphics.TOP | Graphics.HCENTER);
		}
		g.setFont(mainFont);
		g.setColor(0xFFFFFF);

		MenuItem dialog = manager.getActiveDialog();
		
		// With a main menu and no shown dialog, text 55 overwrites a hint on every frame: the
		// right one on AccountScreen, the left one elsewhere.
		if ((dialog == null || !dialog.isShown()) && mainMenu != null) {
			if (this instanceof AccountScreen)
				rightHint = AppController.getText((short)55);
			else
				leftHint = AppController.getText((short)55);
		}
		
		// A shown controller dialog with soft keys supplies both labels; without soft keys the bar
		// stays blank.
		if (dialog != null && dialog.isShown()) {
			MenuItem menu = manager.getActiveDialog();
			if (menu.hasSoftKeys()) {
				int maxLengthSoftkey = screenWidth - 4; //dividing into equal parts
				
				if (hintImage != null)
					maxLengthSoftkey -= hintImage.getWidth();
				
				maxLengthSoftkey /= 2;
				g.setColor(0xFFFFFF);
				
				if (menu.getLeftLabel() != null)
					g.drawString(TextUtil.truncate(mainFont, maxLengthSoftkey, menu.getLeftLabel()), 2, (screenHeight - bottomBarHeight) + textBaseline + 1, Graphics.LEFT | Graphics.BASELINE);
				
				if (menu.getRightLabel() != null)
					g.drawString(TextUtil.truncate(mainFont, maxLengthSoftkey, menu.getRightLabel()), screenWidth - 3, (screenHeight - bottomBarHeight) + textBaseline + 1, Graphics.RIGHT | Graphics.BASELINE);
			}
		} else {
			if (scrollBar != null && scrollBar.isShown()) {
				g.setColor(0xFFFFFF);
				g.drawString(scrollBar.getLabel(), screenWidth - 3, (screenHeight - bottomBarHeight) + textBaseline + 1, Graphics.RIGHT | Graphics.BASELINE);
			} else {
				String left = "";
				String right = "";

				int maxLengthSoftkey = screenWidth - 4; //dividing into equal parts
				
				if (hintImage != null)
					maxLengthSoftkey -= hintImage.getWidth();
				
				maxLengthSoftkey /= 2;
				g.setColor(0xFFFFFF);

				// While any menu or dialog layer is open, texts 72 and 14 replace the screen's own
				// hints.
				if ((mainMenuOpen || (dialogs != null && dialogs.size() > 0)) || altMenuOpen)
					left = TextUtil.truncate(mainFont,maxLengthSoftkey, AppController.getText((short)72));
				else if (leftHint != null)
					left = TextUtil.truncate(mainFont, maxLengthSoftkey, leftHint);

				g.drawString(left, 2, (screenHeight - bottomBarHeight) + textBaseline + 1, Graphics.LEFT | Graphics.BASELINE);

				if ((mainMenuOpen || (dialogs != null && dialogs.size() > 0) || altMenuOpen))
					right = TextUtil.truncate(mainFont, maxLengthSoftkey, AppController.getText((short)14));
				else if (rightHint != null) 
					right = TextUtil.truncate(mainFont, maxLengthSoftkey, rightHint);

				g.drawString(right, screenWidth - 3, (screenHeight - bottomBarHeight) + textBaseline + 1, Graphics.RIGHT | Graphics.BASELINE);
				
			}
		}
	}

	/**
	 * Clipping confines rows and overlays to the list band, and it is reset before paintContent so
	 * subclasses can draw anywhere. Any Throwable ends the frame without rethrowing.
	 */
	public void paint(Graphics g) {
		try{
			boolean hack = false;
			
			if(hack) {
				drawBottomBar(g);
				return;
			}

			g.setColor(0xFFFFFF);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);
			
			if (manager.getCurrentScreen() instanceof RosterScreen) {
				RosterScreen roster = (RosterScreen)manager.getCurrentScreen();
				roster.paintBackground(g);
				// The roster path reloads the metrics on every frame.
				loadResources();
				
				if (AppController2.connectionIndicator) {
					if (connectionIcon == null)
						connectionIcon = MediaHelper.loadIcon("connection");
					
					int x = screenWidth / 2;
					
					if (AppController2.connectionBlinkOn && connectionIcon != null)
						g.drawImage(connectionIcon, x, 0, Graphics.HCENTER | Graphics.TOP);
				}
			} else {
				TextUtil.drawHeader(g, screenWidth, screenHeight, listTop, messageHeight, wrappedMessage, boldFont, null, connectionIcon, MediaHelper.loadIcon("connection"));
			}

			g.setClip(0, listTop, screenWidth, screenHeight - listTop - bottomBarHeight);
			
			if (items != null && items.length > 0) {
				if (items.length > 1) {
					// Row positions are assigned here on each frame. The loop stops at the first
					// hidden row after a visible run, so rows below it keep their previous y. A
					// single row is always drawn at listTop, ignoring scrollOffset.
					int renderOffset = scrollOffset + listTop;
					boolean state = false;
					
					for (int i = 0; i < items.length; i++) {
						items[i].setY(renderOffset);
						ScreenItem t = items[i];
						
						boolean p = ((t.getY() + t.getHeight() > listTop) && (t.getY() < listTop + listHeight));
						
						if (!p) {
							if (state == true)
								break;
						} else {
							state = true;
							items[i].paint(g);							
						}

						renderOffset += items[i].getHeight();
					}
				} else {
					if (items[0] != null) {
						items[0].setY(listTop);
						items[0].paint(g);
					}
				}
			}
				
			setThumbHeight(getThumbSize());
			if (thumbHeight > 0) {
				// Thumb width is 5, so the track runs at screenWidth - 4.
				menuDepth = 5;
				int x = screenWidth - (menuDepth / 2) - 1 - 1;
				g.setColor(0xCD3400);
				drawScrollbar(g, x);
				int thumbY = getThumbY();
				if (thumbY != 0)
					++thumbY;
				MediaHelper.drawVerticalGradient(g, screenWidth - menuDepth + 1 - 1, thumbY, menuDepth - 2, thumbHeight - 2, 1);
				g.setColor(0xCD3400);
				g.drawRect(screenWidth - menuDepth - 1, thumbY, menuDepth - 1, thumbHeight - 2);
			}			

			g.setColor(0xCD3400);
			
			if (scrollBar != null && scrollBar.isShown()) {
				scrollBar.paint(g);
			}
			
			MenuItem dialog = manager.getActiveDialog();
			
			if ((dialog != null && dialog.isShown()) || (dialogs != null && !dialogs.empty()) || (menuStack != null && !menuStack.empty()) ||
					(mainMenuOpen && mainMenu != null) || (altMenuOpen && altMenu != null)) {
				// The opaque image is tiled over the list band to shade it under the open layers.
				if (opaqueImage != null) {
					int imageHeight = opaqueImage.getHeight();
					int imageWidth = opaqueImage.getWidth();

					int top = listTop;
					int bottom = screenHeight - bottomBarHeight;
					int right = screenWidth;

					while (top < bottom) {
						int x = 0;
						while (x < right) {
							g.drawImage(opaqueImage, x, top, Graphics.LEFT | Graphics.TOP);
							x += imageWidth;
						}
						top += imageHeight;
					}

				}
				// Layers stack upward: the dialog stack (or else the main or alt menu), then every
				// submenu, then the controller's active dialog on top.
				if (dialogs != null && !dialogs.empty()) {
					for (int i = 0; i < dialogs.size(); i++) {
						((MenuItem)dialogs.elementAt(i)).paint(g);
					}
				} else if (mainMenuOpen && mainMenu != null) {
					mainMenu.paint(g);
				} else if (altMenuOpen && altMenu != null)
					altMenu.paint(g);
				
				if (menuStack != null && !menuStack.empty()) {
					for (int i = 0; i < menuStack.size(); i++) {
						((ScrollableField)menuStack.elementAt(i)).paint(g);	
					}
				}

				if (dialog != null && dialog.isShown())
					dialog.paint(g);
			}
			
			// The clip height reuses the bar's top y, which reaches past the screen bottom; the
			// device clips it there.
			g.setClip(0, (screenHeight - bottomBarHeight), screenWidth, (screenHeight - bottomBarHeight));
			
			drawBottomBar(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			paintContent(g);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * A shown controller dialog takes only soft keys and ignores everything else. Otherwise the
	 * scrollBar, the dialog stack, submenus, the main or alt menu and then the list get the key in
	 * turn. A key that no layer consumes, including one that scrolled the list, then reaches
	 * onLeftSoftKey, onRightSoftKey, onFireKey or onKeyPressed.
	 */
	private void handleKeyEvent(int realKey, int action){
		MenuItem dialog = manager.getActiveDialog();
		
		if (dialog != null && dialog.isShown()) {
			if (realKey == softKeyLeft || (!manager.isMappedKey(realKey) && isNavigationKey(realKey, action, true))) {
				dialog.onLeftSoftKey();
				return;
			} else if (realKey == softKeyRight || (!manager.isMappedKey(realKey) && isNavigationKey(realKey, action, false))) {
				dialog.onRightSoftKey();
				return;
			}
		} else {
			// The scrollBar gets the key only when no other layer is open and it holds focus.
			if (scrollBar != null && (dialogs == null || dialogs.empty()) && (mainMenu == null || !mainMenuOpen) && altMenuOpen == false && (dialog == null || !dialog.isShown()) && scrollBar.hasFocus() == true)
				if (scrollBar.handleKey(realKey, action)) {
					manager.repaint();
					return;
				}
			
			if (mainMenu != null) {
				// AccountScreen of type 3 opens its menu from the right soft key; every other
				// screen except AccountScreen uses the left one.
				if (this instanceof AccountScreen && ((AccountScreen)this).getType() == 3 && 
						(realKey == softKeyRight || 
						(!manager.isMappedKey(realKey) && isNavigationKey(realKey, action, false))) && 
						mainMenuOpen == false && altMenuOpen == false && (dialogs == null || dialogs.empty())) {
					mainMenuOpen = true;
					mainMenu.open();
					manager.repaint();
					return;
				}

				if (!(this instanceof AccountScreen) && (realKey == softKeyLeft || (!manager.isMappedKey(realKey) && isNavigationKey(realKey, action, true))) && mainMenuOpen == false && altMenuOpen == false && (dialogs == null || dialogs.empty())) {
					mainMenuOpen = true;
					mainMenu.open();
					manager.repaint();
					return;
				}
			}
				
			if (dialogs != null && !dialogs.empty()) {
				if (dialogs.size() > 0) {
					// Action 2 pops only the top dialog, and the right soft key closes all of
					// them. The stack is set to null when it empties so the null checks elsewhere
					// treat it as closed.
					if (action == Canvas.LEFT) {
						if (dialogs != null) {
							dialogs.pop();
							if (dialogs.size() == 0) {
								dialogs = null;
							}
						}
						manager.repaint();
						return;
					} else if (realKey == softKeyRight || (!manager.isMappedKey(realKey) && isNavigationKey(realKey, action, false))) {
						clearDialogs();
						manager.repaint();
						return;
					}
				}
				
				MenuItem topDialog = (MenuItem)dialogs.peek();
				
				if (topDialog.handleKey(realKey, action)) {
					manager.repaint();
					return;
				}
			} else if (menuStack != null && !menuStack.empty()) {
				if (menuStack.size() > 0) {
					// Canvas.LEFT closes only the newest submenu; the right soft key closes all of
					// them and clears mainMenuOpen.
					if (action == Canvas.LEFT) {
						if (menuStack != null) {
							menuStack.pop();
							if (menuStack.size() == 0) {
								menuStack = null;
							}
						}
						manager.repaint();
						return;
					}else if (realKey == softKeyRight || isNavigationKey(realKey, action, false)) {
						clearMenus();
						mainMenuOpen = false;
						manager.repaint();
						finishTransition();
						return;
					}
				}
				
				ScrollableField lastMenu = (ScrollableField)menuStack.peek();
				
				if (lastMenu.handleKey(realKey, action)) {
					manager.repaint();
					return;
				}
			} else if (mainMenuOpen) {
				if (realKey == softKeyRight || (!manager.isMappedKey(realKey) && isNavigationKey(realKey, action, false))) {
					mainMenuOpen = false;
					manager.repaint();
					finishTransition();
					return;
				} else if (mainMenu.handleKey(realKey, action)) {
					manager.repaint();
					return;
				}
			} else if (altMenuOpen) {
				if (realKey == softKeyRight || (!manager.isMappedKey(realKey) && isNavigationKey(realKey, action, false))) {
					altMenuOpen = false;
					manager.repaint();
					return;
				} else if (altMenu.handleKey(realKey, action)) {
					manager.repaint();
					return;
				}
			} else {
				if (items != null && items.length > 0) {
					// Down scrolls by one font line unless the next selectable row can take focus.
					// A fully visible row moves focus with no scroll. A hidden row scrolls by the
					// gap between the two rows' bottoms when that is under listHeight. The step is
					// capped at the room left: bottoms 210 and 240 give 30, cut to 20 if only 20
					// remains.
					if ((action == Canvas.DOWN) && realKey != Canvas.KEY_NUM8) { //down
						int step = MediaHelper.defaultFont.getHeight();
						int maxslide = contentHeight -(-scrollOffset + listHeight);
			
						// At the end of the content, with focus on the last selectable row or
						// none, focus wraps to the top.
						if (maxslide <= 0 && (selectedIndex == -1 ||
								selectedIndex == lastSelectable)) {
							if (isActive()) {
								scrollOffset = 0;
								if (firstSelectable != -1)
									selectIndex(firstSelectable);
							}
						} else {
							if (selectedIndex != -1) {
								int newSelectedIndex = -1;
								
								if (items != null && items.length > 0) {
									for (int i = selectedIndex + 1; i < items.length; i++) {
										if (items[i].isSelectable()) {
											newSelectedIndex = i;
											break;
										}
									}
								}
	
								if (newSelectedIndex != -1) {
									ScreenItem nextVisible = items[newSelectedIndex];
									if (!isItemVisible(nextVisible)) {
										ScreenItem selectedItem = items[selectedIndex];
										int diff = nextVisible.getY() + nextVisible.getHeight() - (selectedItem.getY() + selectedItem.getHeight());
										if (diff < listHeight) {
											step = diff;
											selectIndex(newSelectedIndex);
										}
									} else {
										step = 0;
										selectIndex(newSelectedIndex);
									}
								}
							}
							
							step = step > maxslide ? maxslide : step;
							scrollOffset -= step;
						}
						
						manager.repaint();
					} else if ((action == Canvas.UP) && realKey != Canvas.KEY_NUM2) { //up
						int step = MediaHelper.defaultFont.getHeight();
						int maxslide = -(scrollOffset); //offset is negative
						
						if (maxslide <= 0 && (selectedIndex == -1 ||
								selectedIndex == firstSelectable)) {
							if (isActive()) {
								// Wrapping upward scrolls to the bottom, offset -(contentHeight -
								// listHeight), and focuses the last selectable row.
								scrollOffset = -(contentHeight - listHeight);
								if (lastSelectable != -1)
									selectIndex(lastSelectable);
							}
						} else {
							int newSelectedIndex = -1;
							
							if (items != null && items.length > 0) {
								for (int i = selectedIndex - 1; i >= 0; i--) {
									if (items[i].isSelectable()) {
										newSelectedIndex = i;
										break;
									}
								}
							}

							if (newSelectedIndex != -1) {
								ScreenItem nextVisible = items[newSelectedIndex];
								if (!isItemVisible(nextVisible)) {
									ScreenItem selectedItem = items[selectedIndex];
									int diff = selectedItem.getY() - nextVisible.getY();
									
									if (diff < listHeight) {
										step = diff;
										selectIndex(newSelectedIndex);
									}
								} else {
									step = 0;
									selectIndex(newSelectedIndex);
								}
							}
							
							step = step > maxslide ? maxslide : step;
							scrollOffset += step;
						}
						
						manager.repaint();
					}
				}
				
				// Only non-soft keys reach the rows; with no focus, just a one-row list gets them.
				if (items != null && (realKey != softKeyLeft && !isNavigationKey(realKey, action, true) && realKey != softKeyRight && !isNavigationKey(realKey, action, false))) {
					if (selectedIndex == -1) {
						if (items.length == 1 && items[0].handleKey(realKey, action) == true)
							manager.repaint();
					} else {
						if (items[selectedIndex].handleKey(realKey, action) == true)
							manager.repaint();
					}
				}
			}
			
			if (realKey == softKeyLeft || (!manager.isMappedKey(realKey) && isNavigationKey(realKey, action, true))) {
				onLeftSoftKey();
			} else if (realKey == softKeyRight || (!manager.isMappedKey(realKey) && isNavigationKey(realKey, action, false))) {
				onRightSoftKey();
			} else {
				// Key 53 with the fire action is passed to onKeyPressed rather than onFireKey.
				if (action != Canvas.FIRE || realKey == Canvas.KEY_NUM5) {
					onKeyPressed(realKey, action);
				} else {
					onFireKey();
				}
			}
		}
	}

	/** ChatPanel moves the list focus through this name; same as selectIndex. */
	public void setFocusIndex(int index) {
		selectIndex(index);
	}

	/** Width items lose to the open menu depth; same as getNextMenuDepth. */
	public static int getLayoutSpan() {
		return getNextMenuDepth();
	}

	/** Items centre themselves on half of this width. */
	public int getContentWidth() {
		return getScreenWidth();
	}

	/**
	 * Returns the full content width, not its half.
	 */
	public int getCenterX() {
		return getContentWidth();
	}

	/**
	 * Recomputes every item's layout in place (ChatActionsScreen overrides it for its panel).
	 * Unlike refreshItems, which screens override to rebuild their lists, it never rebuilds.
	 */
	public void relayoutItems() {
		if (items != null) {
			for (int i = 0; i < items.length; ++i) {
				items[i].clearCache();
				items[i].recalculate();
			}
		}
	}

	/**
	 * DialogListener: a dialog's confirm, dismiss and timeout results arrive in the screens'
	 * onScrollChanged, onKeyReleased and onIndexChanged hooks, with the dialog type as argument.
	 */
	public void onValueChanged(int type) {
		onScrollChanged(type);
	}

	public void onCountChanged(int type) {
		onKeyReleased(type);
	}

	/**
	 * MenuListener: a popup reports being shown or hidden (the screen is redrawn), and a chosen
	 * menu item closes the menus (unless it opens a nested one) and reaches onDialogClosed.
	 */
	public void onMenuShown(int type) {
		requestRepaint();
	}

	public void onMenuHidden(int type) {
		requestRepaint();
	}

	/**
	 * The controller dismisses its dialog only when the chosen item is that same object;
	 * closeDialog runs in both cases.
	 */
	public void onItemChosen(MenuItem item) {
		if (item == manager.getActiveDialog())
			manager.dismissDialog();
		closeDialog(item);
	}


	// Layout metrics under the names the items use
	public int getContentTop() {
		return getListTop();
	}

	public int getBarHeight() {
		return getBottomBarHeight();
	}

	public int getFooterHeight() {
		return getBottomBarHeight();
	}

	public int getListAreaHeight() {
		return getListHeight();
	}

	/** Submenu opened from menuOwner; same as showMenu. */
	protected void showSubMenu(MenuItem[] menuItems, MenuItem menuOwner, String hint) {
		showMenu(menuItems, menuOwner, hint);
	}

	/** A submenu of an entry of the open dialog (GroupEditor's group dialog): a child dialog. */
	protected void addMenu(MenuItem[] menuItems, MenuItem menuOwner, String hint) {
		pushChildDialog(menuItems, menuOwner, hint);
	}
}
