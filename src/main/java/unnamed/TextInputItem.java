package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Single-value field that shows its caption as wrapped lines above a one-line boxed value. Editing
 * happens in a separate text editor, and the result comes back through onTextEntered.
 */
public class TextInputItem
  extends ScreenItem
  implements TextInputListener
{
  private String text = "";
  private SettingsScreen listener = null;
  private Font font;
  private String displayText = "";
  private String label;
  /**
   * Set while the editor is open so that repeated key presses cannot open a second editor. It is
   * cleared when onTextEntered delivers the result.
   */
  private boolean submitting = false;
  private boolean selected = false;
  private String[] wrappedLines;
  private int textOffset;
  private int valueOffset;
  private int inputType;
  private int inputMode;
  private int rowHeight;
  
  public int getPreferredHeight()
  {
    return super.height + topPad + bottomPad;
  }
  
  public boolean isSelectable()
  {
    return super.selectable;
  }
  
  public String getText()
  {
    return text;
  }
  
  public void setListener(SettingsScreen settingsScreen)
  {
    listener = settingsScreen;
  }
  
  public void setSelected(boolean value)
  {
    selected = value;
  }
  
  /**
   * Editor callback. A null status leaves the current text unchanged but still allows the editor
   * to be opened again.
   */
  public void onTextEntered(String text)
  {
    submitting = false;
    if (text != null) {
      setText(text.trim());
    }
  }
  
  /**
   * Fire (game action 8) opens the editor unless the key is '5'. When no listener is set, the
   * digit keys '1' to '9' (codes 49 to 57) also open it. Always returns false.
   */
  public boolean onKey(int keyCode, int gameAction)
  {
    boolean digitKey = false;
    if (listener == null) {
      digitKey = (49 <= keyCode) && (keyCode <= 57);
    }
    if (((gameAction == Canvas.FIRE) && (keyCode != Canvas.KEY_NUM5)) || (digitKey))
    {
      if ((isActive()) && (!selected) && (!submitting))
      {
        submitting = true;
        try
        {
          dispatcher.showInput(null, this, label, text, inputMode, inputType, false, null, null, false);
        }
        catch (Exception e)
        {
          text = "";
          displayText = "";
          dispatcher.showInput(null, this, label, text, inputMode, inputType, false, null, null, false);
        }
      }
      if ((selected) && (listener != null)) {
        listener.onShow();
      }
    }
    return false;
  }
  
  /**
   * Caption lines are drawn first and each non-empty line advances y by one font height. The value
   * box is then placed below them, filled white, or a highlight colour when highlighted, and
   * outlined in black.
   */
  public void paint(Graphics graphics)
  {
    int y = baseY;
    graphics.setFont(font);
    
    for (int k = 0; (wrappedLines != null) && (k < wrappedLines.length); k++) {
      if ((wrappedLines[k] != null) && (wrappedLines[k].length() > 0))
      {
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.drawString(wrappedLines[k], left + indent, y + topPad + textOffset, 68);
        
        y += font.getHeight();
      }
    }
    if (!highlighted)
    {
      graphics.setColor(16777215);
      graphics.fillRect(left + indent, y + topPad, width - left - indent - rightPad - 1, rowHeight);
    }
    else
    {
      graphics.setColor(6724044);
      graphics.fillRect(left + indent, y + topPad, width - left - indent - rightPad - 1, rowHeight);
    }
    graphics.setColor(0);
    graphics.drawRect(left + indent, y + topPad, width - left - indent - rightPad - 1, rowHeight);
    if (highlighted) {
      graphics.setColor(16777215);
    } else {
      graphics.setColor(0);
    }
    graphics.setFont(font);
    // Vertically centres the value within rowHeight. For example, with a 12px font, rowHeight is
    // 16 and the offset is (16 - 12) / 2 = 2.
    graphics.drawString(displayText, left + indent + 4, y + topPad + valueOffset + (rowHeight - font.getHeight()) / 2, 68);
  }
  
  /**
   * Stores the trimmed text, with null treated as empty. Wrapping is measured on the text as
   * shown, so a masked value is wrapped by its asterisks.
   */
  public void setText(String value)
  {
    if (value != null) {
      text = value.trim();
    } else {
      text = "";
    }
    String shown;
    // password fields show one '*' per character
    if (inputType == 65536)
    {
      char[] masked = text.toCharArray();
      for (int j = 0; j < masked.length; j++) {
        masked[j] = '*';
      }
      shown = String.valueOf(masked);
    }
    else
    {
      shown = text;
    }
    String[] lines = TextUtil.wrapText(shown, font, width - left - indent - rightPad - 1, width - left - indent - rightPad - 1, false);
    // A value that wraps is cut to its first line with the last three characters replaced by
    // "..."; a first line of fewer than three characters (one ended by a line break) is replaced
    // whole.
    if (lines.length >= 2)
    {
      String firstLine = lines[0];
      displayText = (firstLine.substring(0, Math.max(0, firstLine.length() - 3)) + "...");
    }
    else
    {
      displayText = shown;
    }
    refresh();
  }
  
  /**
   * A null font falls back to the shared default. The caption gets ":" appended to form the editor
   * label, while the unmodified caption is wrapped for display.
   */
  public TextInputItem(int x, int anchor, int topSpace, int bottomSpace, int leftSpace, int rightSpace, BaseScreen screen, Font textFont, int type, int mode, String caption, Font secondaryFont)
  {
    super(x, anchor, topSpace, bottomSpace, leftSpace, rightSpace, screen);
    if (textFont == null) {
      font = MediaHelper.defaultFont;
    } else {
      font = textFont;
    }
    inputType = type;
    inputMode = mode;
    if ((caption != null) && (caption.length() > 0))
    {
      label = (caption + ":");
      wrappedLines = TextUtil.wrapText(caption, font, width - indent - rightPad, width - indent - rightPad, true);
    }
    // Four pixels of padding around the value line. Total height is the caption lines plus
    // rowHeight plus 1. For example, two caption lines with a 12px font give 2*12 + 16 + 1 = 41.
    rowHeight = (font.getHeight() + 4);
    if ((label != null) && (label.length() > 0)) {
      height = (wrappedLines.length * font.getHeight() + rowHeight + 1);
    } else {
      height = (rowHeight + 1);
    }
    textOffset = MediaHelper.getBaseline(font);
    valueOffset = (textOffset + 3);
    selectable = true;
  }

  /**
   * With input off, firing the field does not open the editor but tells the listener instead.
   */
  public void setInputEnabled(boolean enabled)
  {
    setSelected(!enabled);
  }

  public int getTotalHeight()
  {
    return getPreferredHeight();
  }
}
