/*
 * Draws a labelled row of cells and holds an integer value that the left and right keys step by
 * one. In segmented mode the value counts filled cells from 0 to cellCount; the short constructor
 * makes a proportional bar, a single cell whose fill width in pixels is the value, capped at
 * cellWidth. The constructor derives the cell width from the item width, x and side padding.
 * setValue clamps the value and calls refresh when notifyOnChange is set, and paint redraws
 * everything from the fields.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <p>Description: Implements a bar that contains segments. Used to display
 * and modify numerical values, in a compact and visual way.</p>
 */

public class SegmentBar extends ScreenItem {

  private String text;
  private Font font;
  private boolean vertical;
  private boolean allowZero = true;
  private boolean locked = false;
  private boolean proportional = false;
  private boolean notifyOnChange = true;
  private int cellHeight;
  private int cellCount;
  private int availableWidth;
  private int cellWidth;
  private int value = 0;
  private int spacing;
  private int lastX = 0; // Keeps track of greatest value X
  // Top and bottom padding, and the left (offset) and right (padding) padding of the bar.
  private int top, bottom, offset, padding;

  public boolean isEditable() {
    return !locked;
  }

  /** An unlocked bar takes the focus (the settings pages' volume and vibration bars). */
  public boolean isSelectable() {
    return isEditable();
  }

  public void setX(int nx) {
    x = nx;
  }

  public void setLocked(boolean vl) {
    locked = vl;
  }

  public void setNotifyOnChange(boolean b) {
    notifyOnChange = b;
  }

  public int getTotalWidth() {
    return cellCount * (cellWidth + 2);
  }

  public int getX() {
    return x;
  }

  public int getCellHeight() {
    return cellHeight;
  }

  public int getPadding() {
    return padding;
  }

  public int getValue() {
    return value;
  }

  public int getOffset() {
    return offset;
  }

  public int getTotalHeight() {
    return height + top + bottom;
  }

  public SegmentBar(int x, int anchor, int topPad, int bottomPad, int leftPad, int rightPad,
                    BaseScreen layout, Font font, String text,
                    int cellHeight) {
    this(x, anchor, topPad, bottomPad, leftPad, rightPad, layout, font, text, cellHeight, 1,
         false);
    // Set after the full constructor ran with one cell, so that cell spans the whole available
    // width and setValue's maximum becomes cellWidth.
    proportional = true;
  }

  public SegmentBar(int x, int anchor, int topPad, int bottomPad, int leftPad, int rightPad,
                    BaseScreen layout, Font font, String text, int cellHeight,
                    int cellCount, boolean vertical) {

    super(x, anchor, topPad, bottomPad, leftPad, rightPad, layout);
    this.top = topPad;
    this.bottom = bottomPad;
    this.offset = paddingLeft;
    this.padding = paddingRight;
    if (font == null)
      this.font = MediaHelper.defaultFont;
    else
      this.font = font;
    this.text = text;
    this.cellHeight = cellHeight;
    this.cellCount = cellCount;
    this.vertical = vertical;
    // Example: width 176, x 0, offset 4 and padding 4 give 168; ten cells then get (168 - 20) / 10
    // = 14 pixels each, leaving 2-pixel gaps, and getTotalWidth gives 160.
    this.availableWidth = this.width - this.x - offset - this.padding;
    this.cellWidth = (availableWidth - (2*this.cellCount)) / this.cellCount;
    // Font line, a 2-pixel gap, then the cells; getTotalHeight adds the top and bottom padding.
    this.height = this.font.getHeight() + 2 + this.cellHeight;

    if (this.vertical) {
     // Integer step between vertical cells: cellHeight 12 with 4 cells gives 3, so paint draws
     // cells 3, 6, 9 and 12 pixels tall, bottom-aligned like a staircase.
     spacing = (this.cellHeight / this.cellCount);
   }

  }

  public void selectAll() {

    if (!proportional) {
      setValue(cellCount);
    }
    else {
      setValue(cellWidth);
    }
  }

  public boolean onKey(int key, int type) {

    boolean processed = false;
    if (!locked) {

      // The numeric 4 and 6 keys are not consumed even when they map to these game actions, and
      // false is returned for them.
      if (type == Canvas.LEFT && key != Canvas.KEY_NUM4) {
        setValue(value - 1);
        processed = true;
      }
      else if (type == Canvas.RIGHT && key != Canvas.KEY_NUM6) {
        setValue(value + 1);
        processed = true;
      }
    }
    return processed;
  }

  public void setValue(int val) {

    int max = cellCount;

    if (proportional)
      max = cellWidth;

    // Clamps to 0..max: with ten cells, 12 becomes 10 and -1 becomes 0; when allowZero is false,
    // an exact 0 leaves the old value.
    if (val <= max) {
      if (val >= 0) {
        if (!allowZero) {
          if (val != 0)
            value = val;
        }
        else
          value = val;
      }
      else
        value = 0;
    }
    else {
      value = max;
    }

    // Without notification the value still changes, but the screen is not asked to refresh.
    if (notifyOnChange) {
        refresh();
    }
  }

  public void paint(Graphics g) {

    int mX;
    int mY = y;

    if (screenSelected) {
      // The highlight reaches one pixel past the bar on each side.
      MediaHelper.drawDarkBar(g, x + offset - 1, mY + top - 1,
          width - x - offset - padding + 2, height + 4);
    }

    int index = 0;

    if ( (text != null) && (text.length() > 0)) {

      if (!screenSelected) {
        if (true)
          g.setColor(0x00000000);
        else
          g.setColor(0x00A8A8A8);
      }
      else {
        g.setColor(0x00FFFFFF);
      }

      g.setFont(font);
      g.drawString(text, x + offset, y + top, Graphics.TOP | Graphics.LEFT);
    }

    if (true) {
      g.setColor(0x00000000);
    }
    else {
      g.setColor(0x00A8A8A8);
    }

    int mHeight;

    // Cells start below the label's line height plus 2 pixels, even when no label is drawn.
    mY = mY + top + font.getHeight() + 2;
    mX = x + offset;

    if (!vertical) {
      mHeight = cellHeight;
    }
    else {
      mHeight = cellHeight - spacing*(cellCount-1);
      // Shifts the first, shortest cell down so every cell shares the same bottom edge.
      mY = mY + cellHeight - mHeight;
    }

    // In segmented mode lastX ends at the left edge of the last filled cell, or 0 when the value
    // is 0.
    lastX=0;
    int mWidth = cellWidth;
    for (index = 0; index < cellCount; index++) {
      if (!proportional) {
        if ( (index + 1)  <= value) {
          if (true) {
            g.setColor(0x00FF6600);
            lastX = mX;
          }
          else {
            g.setColor(0x00A8A8A8);
          }
        }
        else {
          g.setColor(0x00FFFFFF);
        }
      }
      else {
        g.setColor(0x00FF6600);
        // In proportional mode the orange inset is drawn at value minus 3 pixels wide, 2 pixels in
        // from the grey background.
        mWidth = value;
        lastX = lastX + mX;
       }

      if (proportional){
        g.setColor(0x00CECECE);
        g.fillRect(mX, mY, cellWidth, mHeight);
        g.setColor(0x00FF9900);
        g.fillRect(mX+2, mY+2, mWidth-3, mHeight-3);
       }
       else
         g.fillRect(mX, mY, mWidth, mHeight);

      if (true)
        g.setColor(0x00000000);
      else
        g.setColor(0x00999999);

      // The outline always uses the full cell width, framing both full and partial fills.
      g.drawRect(mX, mY, cellWidth, mHeight);
      // The 2-pixel gap here matches the one assumed in getTotalWidth and in the cell width
      // calculation.
      mX = mX + cellWidth + 2;
      if (vertical)
      {
        mHeight = mHeight + spacing;
        mY = mY - spacing;
      }
    }
  }
}
