/*
 * Draws a single list row with word-wrapped text after a mark: a square check box (style 1), a
 * round radio mark (style 2) or an image pair (style 3). Construction measures the font, sizes the
 * box, wraps the text to the space left beside the mark and sets height to line count times row
 * height. paint then draws the mark and steps through the wrapped lines. onKey changes the checked
 * state from the fire key. The flags switch drawing between normal, selected and highlighted
 * modes. Most of the trailing methods forward to the setters and getters above.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CheckItem extends ScreenItem
{
    private String text;
    private String[] wrappedLines;
    private Font font;
    private boolean enabled;
    /**
     * When true, onKey ignores every key; setChecked still changes the state.
     */
    private boolean locked;
    /**
     * Highlighted rows skip the full-row selection fill. Instead they fill behind each text line
     * and draw text top-aligned.
     */
    private boolean highlighted;
    private boolean checked;
    /**
     * The font's baseline offset, added when non-highlighted text is drawn with a baseline anchor.
     */
    private int textOffset;
    private Image image;
    private Image checkedImage;
    private Image altImage;
    /**
     * Height of the first line only; later lines advance by fontHeight. It is never less than font
     * height plus 4.
     */
    private int rowHeight;
    private int fontHeight;
    /**
     * Side of the check mark: three quarters of the font height, made even. For example, font
     * height 15 gives 11, which becomes 10.
     */
    private int boxSize;
    private int style;
    
    public void setLocked(final boolean locked) {
        this.locked = locked;
    }
    
    public void setHighlighted(final boolean highlighted) {
        this.highlighted = highlighted;
    }
    
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    public void setChecked(final boolean checked) {
        // Unlike onKey, changing the state here asks for a refresh.
        this.checked = checked;
        this.refresh();
    }
    
    public boolean isChecked() {
        return this.checked;
    }
    
    public String getText() {
        return this.text;
    }
    
    /**
     * Only events with action == 8 are handled, and keyCode == 53 is passed over. Styles 1 and 3 toggle,
     * while style 2 can only be set, never cleared here. Returns true when the state changed;
     * unlike setChecked, no refresh is requested.
     */
    public boolean onKey(final int keyCode, final int action) {
        if (this.locked) {
            return false;
        }
        if (action != Canvas.FIRE) {
            return false;
        }
        if (keyCode == Canvas.KEY_NUM5) {
            return false;
        }
        switch (this.style) {
            default: {
                return false;
            }
            case 1:
            case 3: {
                this.checked = !this.checked;
                return true;
            }
            case 2: {
                if (!this.checked) {
                    this.checked = true;
                    return true;
                }
                return false;
            }
        }
    }
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    public int getItemHeight() {
        // Disabled items report 0 here and paint nothing.
        if (!this.enabled) {
            return 0;
        }
        return this.height + this.paddingTop + this.paddingBottom;
    }
    
    /**
     * Wraps to the width minus both paddings, a 4 px gap and the mark. The mark is the image width
     * for style 3 with an image, and boxSize otherwise, even for style 3 without an image. For
     * example, width 170, paddings 2 and 2 and boxSize 10 give 152 px.
     */
    private void layoutText(final String text) {
        if (this.style == 3 && this.image != null) {
            this.wrappedLines = TextUtil.wrapText(text, this.font, this.width - this.paddingLeft - this.paddingRight - 4 - this.image.getWidth(), this.width - this.paddingLeft - this.paddingRight - 4 - this.image.getWidth(), true);
        }
        else {
            this.wrappedLines = TextUtil.wrapText(text, this.font, this.width - this.paddingLeft - this.paddingRight - 4 - this.boxSize, this.width - this.paddingLeft - this.paddingRight - 4 - this.boxSize, true);
        }
    }
    
    public void paint(final Graphics graphics) {
        if (!this.enabled) {
            return;
        }
        // y is advanced per line below, so the mark uses the row top while the lines step down.
        int y = this.y;
        if (this.selected) {
            graphics.setColor(6724044);
            if (!this.highlighted) {
                // Skipped when highlighted, because highlighted rows fill behind each line
                // instead.
                graphics.fillRect(this.x + this.paddingLeft - 1, y + this.paddingTop, this.width - this.x - this.paddingLeft - this.paddingRight + 2, this.height - 2);
            }
        }
        switch (this.style) {
            case 1: {
                final int boxX = this.x + this.paddingLeft;
                // Centres the box on the first text line; for example, fontHeight 15 and boxSize
                // 10 put it 2 px below the top padding.
                final int boxY = y + this.paddingTop + (this.fontHeight - this.boxSize) / 2;
                graphics.setColor(0);
                graphics.drawRect(boxX, boxY, this.boxSize, this.boxSize);
                graphics.setColor(16777215);
                graphics.fillRect(boxX + 1, boxY + 1, this.boxSize - 1, this.boxSize - 1);
                if (this.checked) {
                    graphics.setColor(16737792);
                    // Each diagonal is three parallel strokes inset 3 px, which gives a thicker
                    // cross.
                    graphics.drawLine(boxX + 3, boxY + 3, boxX + this.boxSize - 3, boxY + this.boxSize - 3);
                    graphics.drawLine(boxX + 4, boxY + 3, boxX + this.boxSize - 3, boxY + this.boxSize - 4);
                    graphics.drawLine(boxX + 3, boxY + 4, boxX + this.boxSize - 4, boxY + this.boxSize - 3);
                    graphics.drawLine(boxX + 3, boxY + this.boxSize - 3, boxX + this.boxSize - 3, boxY + 3);
                    graphics.drawLine(boxX + 3, boxY + this.boxSize - 4, boxX + this.boxSize - 4, boxY + 3);
                    graphics.drawLine(boxX + 4, boxY + this.boxSize - 3, boxX + this.boxSize - 3, boxY + 4);
                    break;
                }
                break;
            }
            case 2: {
                final int boxX = this.x + this.paddingLeft;
                final int boxY = y + this.paddingTop + (this.fontHeight - this.boxSize) / 2;
                graphics.setColor(16777215);
                graphics.fillRoundRect(boxX, boxY, this.boxSize, this.boxSize, this.boxSize, this.boxSize);
                graphics.setColor(0);
                graphics.drawRoundRect(boxX, boxY, this.boxSize, this.boxSize, this.boxSize, this.boxSize);
                if (this.checked) {
                    graphics.setColor(16737792);
                    // The dot is inset a quarter of boxSize; for example, boxSize 10 gives inset 2
                    // and a dot of 10 - (4 - 1) = 7 px.
                    graphics.fillRoundRect(boxX + this.boxSize / 4, boxY + this.boxSize / 4, this.boxSize - (this.boxSize / 4 * 2 - 1), this.boxSize - (this.boxSize / 4 * 2 - 1), this.boxSize - (this.boxSize / 4 * 2 - 1), this.boxSize - (this.boxSize / 4 * 2 - 1));
                    break;
                }
                break;
            }
            case 3: {
                Image image = this.image;
                Image checkMark = null;
                if (this.checked) {
                    checkMark = this.checkedImage;
                }
                if (image != null) {
                    // Anchor 6 is VCENTER|LEFT, so the image is centred on the row's middle; the
                    // checked image is then drawn over the plain one.
                    graphics.drawImage(image, this.x + this.paddingLeft, y + this.paddingTop + this.height / 2 - 1, 6);
                }
                if (checkMark != null) {
                    graphics.drawImage(checkMark, this.x + this.paddingLeft, y + this.paddingTop + this.height / 2 - 1, 6);
                    break;
                }
                break;
            }
        }
        int centred = 0;
        int centreOffset = 0;
        // When highlighted and lastKey is 65, each line is centred: a width of 200 and an 80 px
        // line give centreOffset = 60.
        if (this.highlighted) {
            if (super.lastKey == 65) {
                centred = 1;
            }
        }
        if (this.wrappedLines != null && this.wrappedLines.length > 0) {
            int color;
            if (!this.selected) {
                if (!this.highlighted) {
                    color = 0;
                }
                else {
                    color = 3368601;
                }
            }
            else {
                color = 16777215;
            }
            graphics.setColor(color);
            // Text starts after the mark plus a 4 px gap; style 3 without an image gets no indent.
            int textIndent = 0;
            if (this.style == 3) {
                if (this.image != null) {
                    textIndent = this.image.getWidth() + 4;
                }
            }
            else {
                textIndent = this.boxSize + 4;
            }
            graphics.setFont(this.font);
            for (int i = 0; i < this.wrappedLines.length; ++i) {
                if (centred != 0) {
                    centreOffset = (this.width - this.font.stringWidth(this.wrappedLines[i])) / 2;
                }
                if (this.highlighted) {
                    if (this.selected) {
                        graphics.setColor(6724044);
                        // The fill sits just behind the line, one pixel wider than the string and
                        // three taller than fontHeight.
                        graphics.fillRect(this.x + this.paddingLeft + textIndent - 1 + centreOffset, y + this.paddingTop - 1, this.font.stringWidth(this.wrappedLines[i]) + 1, this.fontHeight + 3);
                        graphics.setColor(16777215);
                    }
                    else {
                        graphics.setColor(3368601);
                    }
                    // Anchor 20 is TOP|LEFT, so highlighted lines sit at the row top without the
                    // baseline offset.
                    graphics.drawString(this.wrappedLines[i], this.x + this.paddingLeft + textIndent + centreOffset, y + this.paddingTop, 20);
                }
                else {
                    // Anchor 68 is BASELINE|LEFT. Adding half the extra row height centres the
                    // text; for example, rowHeight 19 and font height 15 add 2.
                    graphics.drawString(this.wrappedLines[i], this.x + this.paddingLeft + textIndent + centreOffset, y + this.paddingTop + this.textOffset + (this.rowHeight - this.font.getHeight()) / 2, 68);
                }
                // Only the first line takes the full rowHeight; for example, three lines with
                // rowHeight 19 and fontHeight 15 step down 19, then 15.
                if (i == 0) {
                    y += this.rowHeight;
                }
                else {
                    y += this.fontHeight;
                }
            }
        }
    }
    
    public CheckItem(final int x, final int anchor, final int topPad, final int bottomPad, final int leftPad, final int rightPad, final BaseScreen parent, final Font font, final Image image, final Image checkedImage, final Image altImage, final String text) {
        // The base constructor first wraps against boxSize. The text is wrapped again below, once
        // the image width is known.
        this(x, anchor, topPad, bottomPad, leftPad, rightPad, parent, font, 3, text);
        this.image = image;
        this.checkedImage = checkedImage;
        this.altImage = altImage;
        // A missing checked or alternate image falls back to the plain image.
        if (this.image != null && this.checkedImage == null) {
            this.checkedImage = this.image;
        }
        if (this.image != null && this.altImage == null) {
            this.altImage = this.image;
        }
        this.layoutText(text);
        // rowHeight becomes the larger of image height + 4 and font height + 4, and height is
        // recomputed from it.
        if (this.image != null) {
            this.rowHeight = this.image.getHeight() + 4;
            if (this.rowHeight < this.font.getHeight() + 4) {
                this.rowHeight = this.font.getHeight() + 4;
            }
        }
        else {
            this.rowHeight = this.fontHeight + 4;
        }
        this.height = this.wrappedLines.length * this.rowHeight;
        this.text = text;
    }
    
    public CheckItem(final int x, final int anchor, final int topPad, final int bottomPad, final int leftPad, final int rightPad, final BaseScreen parent, final Font font, final int style, final String text) {
        super(x, anchor, topPad, bottomPad, leftPad, rightPad, parent);
        this.enabled = true;
        this.locked = false;
        // A null font falls back to the plain menu font at the menu size.
        if (font == null) {
            this.font = MediaHelper.getPlainFont(MediaHelper.getMenuFontSize());
        }
        else {
            this.font = font;
        }
        this.textOffset = MediaHelper.getBaseline(this.font);
        this.fontHeight = this.font.getHeight();
        this.rowHeight = this.fontHeight + 4;
        this.boxSize = this.fontHeight * 3 / 4;
        if (this.boxSize % 2 != 0) {
            --this.boxSize;
        }
        this.style = style;
        // Uses parent, which must already be non-null after super; the row is the screen width
        // minus 6.
        this.width = this.parent.getScreenWidth() - 5 - 1;
        this.layoutText(text);
        this.height = this.wrappedLines.length * this.rowHeight;
        this.text = text;
    }

    public void setSelected(final boolean checked) {
        // Goes through setChecked, so it also requests a refresh.
        setChecked(checked);
    }

    /** A button row is selected while the screen's focus is on it. */
    public boolean isSelected() {
        return isFocused();
    }

    public boolean getValue() {
        return isChecked();
    }

    /** A link is "visible" to the fire key while it has the focus. */
    public boolean isVisible() {
        return isFocused();
    }

    public boolean isSelectable() {
        return isEnabled();
    }

    /** A selectable-looking item is a link: drawn in link colour (centred with anchor 65). */
    public void setSelectable(final boolean link) {
        setHighlighted(link);
    }

    public void setReadOnly(final boolean readOnly) {
        setLocked(readOnly);
    }

    public int getTotalHeight() {
        return getItemHeight();
    }
}
