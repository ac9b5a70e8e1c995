/*
 * Shows a scrollable list of word-wrapped text rows, each with a check box, radio button or image
 * marker, under an optional wrapped header. setItems wraps the labels into rows and works out
 * contentHeight; onKey, scrollToSelected, isItemVisible and paint then use contentHeight and
 * scrollY together to decide which rows show and how far to scroll. The highlighted row (selected)
 * is kept apart from the checked flags: up and down keys move the highlight, and the fire key
 * changes the checks. setHints must come before setItems, because hints are only read while
 * wrapping, and setItems clears every check, so checks are set after it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceList extends ScreenItem {
  private String[] labels;
  /**
   * Per row, an index into images for the extra image drawn in image style; -1 draws none.
   */
  private int[] valueIds;
  private Image[] images;
  private Font headerFont;
  /**
   * One flag per row, replaced by an all-false array on each setItems call; null until then.
   */
  private boolean[] checked;
  /**
   * Wrapped lines of each item, one array per row, with the first line of its hint appended as a
   * last line.
   */
  private String[][] rows;
  private Image checkImage;
  /**
   * Indexed like the items passed to setItems; only blank-free entries add a line.
   */
  private String[] hints;
  private Image checkedImage;
  private Font itemFont;
  /** Specifies if the selection image should be painted over the check image */
  private boolean showOverlay = false;
  private boolean readOnly = false;
  /** Draws an extra image per row, picked through valueIds */
  private boolean hasImages = false;
  /**
   * Height of the wrapped header lines plus margin, set by setHeader; zero without a header.
   */
  private int headerHeight = 0;
  private int style; // 1 = check box, 2 = radio button, 3 = image
  /**
   * Baseline of itemFont, added to a row's y when drawing text.
   */
  private int textOffset;
  private int rowHeight;  /* Height of the first line of a row */
  private int lineHeight; /* Height of each subsequent line in a row */
  /**
   * Side of the check box or radio circle, three quarters of the font height rounded down to an
   * even number.
   */
  private int boxSize;
  /**
   * Index of the highlighted row; -1 until setItems runs, and key handling ignores input while it
   * is -1.
   */
  private int selected = -1;
  /** Scroll offset of the rows (zero or negative) and the height of all rows with the header. */
  private int scrollY, contentHeight;
  /** Space above the header, and the width given to the constructor. */
  private int margin, maxWidth;

  /**
   * Sets the inherited height, which is the visible area used by scrolling, visibility checks and
   * painting.
   */
  public void setViewHeight(int height) {
	  super.height = height;
  }
  
  public void setScrollY(int y) {
	  scrollY = y;
  }

  public void setSelected(int id) {
	  selected = id;
  }

  public void setReadOnly(boolean r) { 
	readOnly = r;
  }
  
  public void setHints(String[] hints) {
      this.hints = hints;
  }
  
  /**
   * The marker width computed here matches the borderWidth used in paint, so wrapped text fits
   * beside the marker.
   */
  public void setItems(String[] items) {
    if (items != null && items.length > 0) {
      int width;
      if (style == 3) {
        if (checkImage != null) {
          width = checkImage.getWidth() + 4;
        } else {
          width = 4;
        }
      }
      else
      {
        width = boxSize + 8;
      }
      rows = new String[items.length][];
      // Wraps once at full width; if the result is taller than the manager's list area, it wraps
      // again 7 pixels narrower, which can add lines.
      wrapItem(items, width, this.width);
      if (contentHeight > manager.getListAreaHeight()) {
        wrapItem(items, width, this.width - 7);
      }
      // A kept selection past the end of the new list moves to its last row.
      if (selected != -1) {
        if (selected >= rows.length)
          selected = rows.length - 1;
      }
      else
        selected = 0;
      // Every setItems call drops earlier checks, so a caller such as ChoiceScreen sets checks
      // only after it.
      checked = new boolean[rows.length];
      setAllChecked(false);
    }
    // Runs even for null or empty items, in which case the rows from any earlier call stay.
    refresh();
  }

  /**
   * Derives the row metrics from the font; the image constructors later replace rowHeight when the
   * image is taller.
   */
  public ChoiceList(int w, int h, int margin, BaseScreen parentScreen,
      int style /* 1 = check box, 2 = radio button, 3 = image */, 
      Font itemFont)
  {
    super(0, 20, 0, 0, 0, 0, parentScreen);
    this.margin = margin;
    width = w;
    maxWidth = width;
    saveOffset();
    height = h;
    this.style = style;
    if (itemFont == null)
      this.itemFont = MediaHelper.defaultFont;
    else
      this.itemFont = itemFont;
    textOffset = MediaHelper.getBaseline(this.itemFont);
    rowHeight = this.itemFont.getHeight() + 4;
    lineHeight = this.itemFont.getHeight();
    // For a font 14 high: rowHeight 18, lineHeight 14, boxSize 42/4 = 10; for height 13, 39/4 = 9
    // is odd and becomes 8.
    boxSize = (3 * this.itemFont.getHeight()) / 4;
    if ((boxSize % 2) != 0)
      boxSize = boxSize - 1; // so boxSize is even
  }
  
  /**
   * Returns true when the key changed the highlight, the scroll or a check, so the caller can
   * repaint.
   */
  public boolean onKey(int keyCode, int action) {
    if (rows == null || rows.length <= 0 || selected == -1)
      return false; // Not initialized
    
    // Only the navigation action counts; the 8 key, which also maps to DOWN, is ignored.
    if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) { /* JOG DOWN */
      int heightDiff = rowHeight;
      // False here means the current row still reaches below the view bottom, so the list scrolls
      // one rowHeight and the highlight stays put.
      if (!isItemVisible(selected, true)) { /* ... make sure it is at least 
                                       * partly visible */
        scrollY = scrollY - heightDiff;
        return true; /* Selection hasn't moved, but interaction has occurred
                   * so return true */
      }
      // Go the next row
      int tempSelected = selected + 1;
      // Past the last row the highlight wraps to the first row and the list scrolls back to the
      // top.
      if (tempSelected >= rows.length) { /* Move to the first item */
        scrollY = 0;
        selected = 0;
        return true;
      }

      selected = tempSelected;
      // Make sure that the next item is also fully visible
      if (!isItemVisible(tempSelected, true)) {/* ... make sure it is at 
      																											least partly visible */
        heightDiff = rowHeight + (rows[selected].length - 1) * lineHeight;
        if (heightDiff < height) { /* If it fits the display... */
          // Content left below the view bottom; e.g. contentHeight 200, scrollY -50, height 120
          // gives 30, so a 36-pixel row scrolls only 30.
          int maxScroll = contentHeight - (-scrollY + height);
          if (heightDiff > maxScroll)
            heightDiff = maxScroll;
          if (heightDiff < 0)
            heightDiff = 0;
          scrollY = scrollY - heightDiff;
        }
        else
          scrollY = scrollY - rowHeight; // Move up a bit
      }
      return true;
    }
    else if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2) { /* JOG UP */
      // Select the previous row
      int tempSelected;
      int heightDiff = rowHeight;
      int scrollAmt = -scrollY;
      // While the list is scrolled down, moving up scrolls back by the previous row's height only
      // if that row is not fully shown; at row 0 it scrolls one rowHeight.
      if (scrollY < 0) { /* Item is off the screen */
        tempSelected = selected - 1;
        if (tempSelected >= 0) {
          this.selected = tempSelected;
          boolean isHidden = !isItemVisible(tempSelected, false);
          if (isHidden)
            heightDiff = rowHeight + (rows[this.selected].length - 1) * lineHeight;
          else
            heightDiff = 0;
        }
        // Clamped so scrollY never rises above zero; e.g. scrollY -10 with a step of 18 ends at 0.
        if (heightDiff > scrollAmt) {
          heightDiff = scrollAmt;
        }
        scrollY = scrollY + heightDiff;
        return true;
      }
      else {
        // From row 0 the highlight wraps to the last row and the list scrolls so the content
        // bottom meets the view bottom.
        if (selected == 0) {
          // Move to the last item
          scrollY = height - contentHeight;
        }
        // Content shorter than the view would give a positive offset, so it is pinned at zero.
        if (scrollY > 0)
          scrollY = 0;
        if (selected == 0) {
          selected = rows.length - 1; 
          return true;
        }
        else
          selected--;
        return true;
      }
      
    }
    else if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && !readOnly) {
      //  Select current row
      switch (style)
      {
        case 1:
        case 3:
        {
          checked[selected] = !checked[selected];
          return true;
        }
        // A radio press clears all other checks; pressing an already checked radio returns false
        // as nothing changed.
        case 2:
        {
          if (!checked[selected]) {
            setAllChecked(false);
            checked[selected] = true;
            return true;
          }
          return false;
        }
        default:
          return false;
      }
    }
    return false;
  }
  
  /**
   * Does nothing before setItems has created the flags.
   */
  public void setAllChecked(boolean b) {
    if (checked != null) {
      for (int i = 0; i < checked.length; i++)
        checked[i] = b;
    }
  }
  
  public boolean[] getChecked() {
    return checked;
  }
  
  /**
   * Count how many elements are checked
   * @return
   */
  public int countChecked() {
    int count = 0;
    for (int i = 0; i < checked.length; i++)
      if (checked[i])
        count++;
    return count;
  }
  
  /**
   * Returns the lowest checked index or -1; setChecked can leave several checked even in radio
   * style.
   */
  public int firstChecked() {
    for (int i = 0; i < checked.length; i++){
      if (checked[i])
        return i;
    }
    return -1;
  }
  
  /**
   * The index is not range-checked, so it must lie within the rows set by setItems.
   */
  public void setChecked(int index, boolean isChecked) {
    if (checked != null)
      checked[index] = isChecked;
  }
  
  /**
   * Fills rows and recomputes contentHeight; e.g. listWidth 176, left 0, checkWidth 18 leaves 154
   * pixels of text per line.
   */
  private void wrapItem(String[] items, int checkWidth, int listWidth) {
    contentHeight = 0;
    for (int i = 0; i < items.length; i++) {
      String hintLine = null;
      int rowWidth = listWidth - (left + 4 + checkWidth);
      String[] item = TextUtil.wrap(items[i], itemFont, rowWidth, rowWidth, true);
      // Hints that are null or only whitespace add no line.
      if (hints != null && hints[i] != null && !hints[i].trim().equals("")) {
        String hintLines[] = TextUtil.wrap(hints[i], itemFont, rowWidth, rowWidth, true);
        if (hintLines[0] != null)
          hintLine = hintLines[0]; // show only the first line
      }

      // Add the hint
      if (hintLine != null) {
        String[] withHint = new String[item.length + 1];
        for (int j = 0; j < item.length; j++)
          withHint[j] = item[j];
        withHint[item.length] = hintLine;
        rows[i] = withHint;
        item = withHint;
      }
      else {
        rows[i] = item;
      }
      // Each row is one rowHeight plus lineHeight per extra line; two text lines plus a hint with
      // rowHeight 18 and lineHeight 14 give 18 + 2*14 = 46.
      contentHeight = contentHeight + rowHeight + (item.length - 1) * lineHeight;
    }
    contentHeight += 4;
    // The header is counted here only if setHeader already ran; otherwise setHeader adds it later.
    if (labels != null) {
      contentHeight += headerHeight;
    }
  }

  /**
   *  Moves the selected item into focus.
   */
  public synchronized void scrollToSelected() {
    // Scrolls the highlighted row fully into view: to the top if it starts above, else so its
    // bottom meets the view bottom.
    if (!isItemVisible(selected, false)) {
      int heightDiff = 0;
      for (int i = 0; i < selected; i++)
        heightDiff += rowHeight + (rows[i].length - 1) * lineHeight;
      int selectedHeigh = rowHeight + (rows[selected].length - 1) * lineHeight + 4;
      int start = scrollY + headerHeight + heightDiff;
      if (start < 0)
        scrollY = scrollY + (-start) + top; // Move item to top
      else
        scrollY = scrollY - ((start + selectedHeigh) - height); // Make sure the bottom of the selected item is visible
    }
    
    // Now reset scrollY to 0 when the first item already fits in the content area
    int heightDiff = rowHeight + (rows[0].length - 1) * lineHeight;
    int selectedHeigh = rowHeight + (rows[0].length - 1) * lineHeight + 4;
    int start = scrollY + headerHeight + heightDiff;
    
    // Screen bounds of the content area from the manager, used to test where the first row now
    // lies.
    int startY = manager.getContentTop() + margin;
    int endY = manager.getScreenHeight() - manager.getFooterHeight();
    // Without a header the offset is reset only if the first row fits between these bounds; with
    // one, only its top is checked.
    if (labels == null) {
      if (start >= startY && (start + selectedHeigh) <= endY) {
        scrollY = 0;
        return;
      }
    } 
    else {
      if ((start-headerHeight) >= startY) {
        scrollY = 0;      
      }
    }
  }
  
  /**
   * A row counts as visible when its full height plus 4 and one more lineHeight fits inside
   * height, or, with topOnly, when its top is already above the view.
   */
  private boolean isItemVisible(int itemIndex, boolean topOnly) {
    if (itemIndex >= 0 && itemIndex < rows.length)
    {
      int heightDiff = 0;
      for (int i = 0; i < itemIndex; i++)
        heightDiff += rowHeight + (rows[i].length - 1) * lineHeight;
      int selectedHeigh = rowHeight + (rows[itemIndex].length - 1) * lineHeight + 4 + lineHeight;
      // Row top relative to the view; e.g. scrollY -20, no header, two earlier rows of 18 give 16,
      // and a one-line row then needs 16 + 36 <= height.
      int start = scrollY + headerHeight + heightDiff;
      return (start < 0 && topOnly) || (start >= 0 && (start + selectedHeigh) <= height);
    }
    return false;
  }

  public void paint(Graphics g) {
    if (rows == null || rows.length <= 0)
      return;
    int x = left + 2;
    
    // The header shares scrollY, so it scrolls away with the rows.
    int y = top + scrollY + margin;
    
    if (labels != null) {
      g.setColor(0x00000000);
      g.setFont(headerFont);
      for (int i = 0; i < labels.length; i++) {
        // Header lines outside the view are skipped, but y still advances, so the rows below keep
        // their places.
        if ((y + headerFont.getHeight()) > top && y < (top + height))
          g.drawString(labels[i], x, y + MediaHelper.getBaseline(headerFont), Graphics.BASELINE | Graphics.LEFT);
        y += headerFont.getHeight();
      }
      y += 4;
    }
    
    for (int i = 0; i < rows.length; i++) {
      int itemHeight = rowHeight + (rows[i].length - 1) * lineHeight;
      
      // Rows outside the view are not drawn; the else branch advances y by the same amounts so
      // later rows stay aligned.
      if ((y + itemHeight) > 0 && (y + itemHeight) > top && y < (top + height)) {
        if (i == selected) {/* Draw selected color */
          // The highlight is 2 pixels shorter than the row, leaving a gap between adjacent rows.
          int selectionHeight = rowHeight + (rows[selected].length - 1) * lineHeight - 2;
          g.setColor(0x006699CC);
          g.fillRect(x - 1, y + 1, width - 2, selectionHeight);
        }

        switch (style)
        {
          case 1:
          {
            int rx = x;
            // Centres the box on the first line; e.g. (18 - 10) / 2 = 4 pixels down.
            int ry = y + (rowHeight - boxSize) / 2;
            boolean isChecked = checked[i];
            
            g.setColor(0);
            g.drawRect(rx, ry, boxSize, boxSize);
            g.setColor(0x00ffffff);
            g.fillRect(rx + 1, ry + 1, boxSize - 1, boxSize - 1);
            
            if (isChecked) {
              // Draw a colored X
              int dy = ry + 3;
              g.setColor(0x00ff6600);
              int dx = rx + 3;
              g.drawLine(dx, dy, rx - 3 + boxSize, ry - 3 + boxSize);
              g.drawLine(rx + 4, dy, rx - 3 + boxSize, ry - 4 + boxSize);
              g.drawLine(dx, ry + 4, rx - 4 + boxSize, ry - 3 + boxSize);
              
              g.drawLine(dx, ry - 3 + boxSize, rx - 3 + boxSize, dy);
              g.drawLine(dx, ry - 4 + boxSize, rx - 4 + boxSize, dy);
              g.drawLine(rx + 4, ry - 3 + boxSize, rx - 3 + boxSize, ry + 4);
            }
            break;
          }
          case 2:
          {
            int rx = x;
            int ry = y + (rowHeight - boxSize) / 2;
            boolean isChecked = checked[i];
            
            g.setColor(0x00ffffff);
            g.fillRoundRect(rx, ry, boxSize, boxSize, boxSize, boxSize);
            g.setColor(0);
            g.drawRoundRect(rx, ry, boxSize, boxSize, boxSize, boxSize);
            
            if (isChecked) {
              // Draw a colored dot
              g.setColor(0x00ff6600);
              // For boxSize 10: inset 2, shrink 3, so a 7-pixel dot starts 2 pixels in.
              int inset = boxSize / 4;
              int shrink = inset * 2 - 1;
              g.fillRoundRect(rx + inset, ry + inset, boxSize - shrink, boxSize - shrink,
                  boxSize - shrink, boxSize - shrink);
            }
            break;
          }
          case 3:
          {
            // With per-row images the base is always checkImage; without overlay, checked rows
            // swap to checkedImage; with overlay checkImage stays and checkedImage is drawn over
            // it.
            Image image;
            if (hasImages) 
            {
              image = this.checkImage;
            } 
            else 
            {
              if (!showOverlay) {
                if (!checked[i]) {
                  image = this.checkImage;
                } else {
                  image = this.checkedImage;
                }
              } else {
                image = this.checkImage;
              }
            }
            if (image != null) {
              // The image is centred on its own height; with showOverlay it is checkImage, and the
              // checked image is drawn on top at the same place.
              g.drawImage(image, x, y + (rowHeight - image.getHeight())/2, Graphics.LEFT | Graphics.TOP);
              if (hasImages) {
                int valueId = valueIds[i];
                // A valueId of -1 or beyond the images array draws no extra image; the extra image
                // is placed using checkImage's height.
                if (valueId != -1 && images != null && valueId < images.length) {
                  g.drawImage(images[valueId], x, y + (rowHeight - this.checkImage.getHeight())/2, Graphics.LEFT | Graphics.TOP);  
                }
              } else if (showOverlay) {
                if (checked[i])  {
                  g.drawImage(checkedImage, x, y + (rowHeight - this.checkImage.getHeight())/2, Graphics.LEFT | Graphics.TOP);
                }
              }
            }
            break;
          }
          default:
            break;
        }
        
        // Get the width of the checkbox (or radio button)
        int borderWidth;
        // Must match the width used by setItems, or text would be drawn over the marker or past
        // the wrap width.
        if (style == 3)
        {
          if (this.checkImage != null)
            borderWidth = this.checkImage.getWidth() + 4;
          else
            borderWidth = 4;
        }
        else
          borderWidth = boxSize + 8;

        // White text on the blue highlight, black elsewhere.
        if (i == selected)
          g.setColor(0x00FFFFFF); // White
        else
          g.setColor(0x00000000); // Black
        
        g.setFont(itemFont);
        
        for (int i2 =0; i2 < rows[i].length; i2++)
        {
          if (i2 == 0) {
            // The first line is centred in rowHeight; e.g. rowHeight 18, lineHeight 14 moves it
            // down 2 plus 1 pixel; later lines are drawn 3 pixels higher.
            g.drawString(rows[i][i2], x + borderWidth, y + textOffset + 1 + (rowHeight - lineHeight)/2,
                Graphics.BASELINE | Graphics.LEFT);
            y += rowHeight;
          }
          else {
            g.drawString(rows[i][i2], x + borderWidth, y + textOffset - 3, Graphics.BASELINE | Graphics.LEFT);
            y += lineHeight;
          }
        }
      }
      else
      {
        for (int i2 =0; i2 < rows[i].length; i2++)
        {
          if (i2 == 0)
            y+=rowHeight;
          else
            y+=lineHeight;
        }

      }
    }
  }

  /**
   * Image-style list; rowHeight becomes the image height plus 4 when the image is taller than the
   * font, e.g. a 24-pixel image with a 14-pixel font gives 28.
   */
  public ChoiceList(int w, int h, int margin, BaseScreen parentScreen,
      Image checkImage, Image checkedImage, Font font)
  {
    this( w, h, margin, parentScreen, 3, font );
    this.checkImage = checkImage;
    this.checkedImage = checkedImage;
    if (this.checkImage == null) {
      // Text only
      rowHeight = itemFont.getHeight() + 4;
    }
    else if (this.checkImage.getHeight() > itemFont.getHeight()) {
      rowHeight = this.checkImage.getHeight() + 4;
    }
    else {
      rowHeight = itemFont.getHeight() + 4;
    }
  }

  /**
   * Draws one of images per row through valueIds; no checked image and no overlay are used.
   */
  public ChoiceList(int w, int h, int margin, BaseScreen parentScreen,
      Image checkImage, Image[] images, int[] valueIds, Font font)
  {
    this( w, h, margin, parentScreen, checkImage, null, false, font ); 
    this.images = images;
    this.valueIds = valueIds;
    hasImages = true;
  }

  public ChoiceList(int w, int h, int margin, BaseScreen parentScreen,
      Image checkImage, Image checkedImage, boolean overlay, Font font)
  {
    this( w, h, margin, parentScreen, checkImage, checkedImage, font );
    this.showOverlay = overlay;
  }

  /**
   * Header lines are wrapped at width - 4; e.g. two lines of a 16-pixel font with margin 4 give
   * headerHeight 36.
   */
  public void setHeader(String header, Font font) {
    if (font==null)
    this.headerFont = MediaHelper.defaultFont;
    else 
    	this.headerFont = font;
    labels = TextUtil.wrap(header,this.headerFont, width - 4, width - 4,true);
    headerHeight = labels.length * this.headerFont.getHeight() + margin;
    // If rows are already wrapped, the header is added to their height here, as wrapItem will not
    // run again until setItems.
    if (contentHeight > 0)
      contentHeight += headerHeight;
  }

  /**
   * Returns each row's lines joined and prefixed with its index and a space, or null without rows
   * or highlight; the two loops together cover every row in order.
   */
  public synchronized String[] getNumberedItems() {
    int currentSelection;
    int j = 0;
    
    if (rows == null || (currentSelection = selected) == -1)
      return null;
    
    int size = rows.length;
    String[] list = new String[size];
    
    for (int i = 0 ; i < currentSelection + 1; i++)
    {
      String currentRow = TextUtil.join(rows[i]);
      list[j] = i + " " + currentRow;
      j++;
    }
    for (int i = currentSelection + 1; i < size; i++)
    {
      String currentRow = TextUtil.join(rows[i]);
      list[j] = i + " " + currentRow;
      j++;
    }
    
    return list;
  }

  public int getSelected() {
		return selected;
	}

  public int getHeight() {
	return height;
  }
  
  public boolean isActive2() {
	  return active;
  }


  /**
   * This and the next three getters all return scrollY, which is zero or negative.
   */
  public int getScrollOffset() {
    return scrollY;
  }

  public int getOffset() {
    return scrollY;
  }

  public int getListOffset() {
    return scrollY;
  }

  public int getRowsHeight() {
    return scrollY;
  }

  /**
   * This and the other height getters below return contentHeight in pixels, including the header
   * and 4 pixels of padding.
   */
  public int getContentHeight() {
    return contentHeight;
  }

  public int getScrollMax() {
    return contentHeight;
  }

  public int getListHeight() {
    return contentHeight;
  }

  /**
   * Returns the content height in pixels, not a number of rows; ChoiceScreen uses it as its
   * content height.
   */
  public int getRowCount() {
    return contentHeight;
  }

  public int getSelectedIndex() {
    return getSelected();
  }

  public boolean[] getSelectedFlags() {
    return getChecked();
  }

  public void setTitle(String header, Font font) {
    setHeader(header, font);
  }

  public int getTotalHeight() {
    return contentHeight;
  }
}
