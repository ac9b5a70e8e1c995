/*
 * Shows a block of text wrapped once in the constructor, then drawn one line per font height from
 * the top padding in the set colour. Key presses are never consumed.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LabelItem extends ScreenItem {

    private String text;

    private int lineSpacing;

    private String[] lines;

    private int textColor = 0;

    private Font font;

    /** The wrap width: the screen width less the scroll thumb column. */
    private int textWidth;

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTotalHeight() {
        // Adds the padding to the wrapped text height fixed in the constructor.
        return this.height + this.paddingTop + this.paddingBottom;
    }

    public void paint(Graphics g) {
        int y;
        // Null or empty text draws nothing.
        if (this.text != null && this.text.length() > 0) {
            y = this.headerOffset + this.paddingTop;


            g.setFont(this.font);

            g.setColor(textColor);

            int xOffset = 0;
            int colOffset = this.leftMargin;
            // Any horizontally centred anchor drops the left margin and shifts left by half the
            // layout span, rounded up: a span of 7 shifts 4.
            if (this.alignment == (Graphics.HCENTER | Graphics.TOP)
                    || this.alignment == (Graphics.HCENTER | Graphics.BASELINE)
                    || this.alignment == (Graphics.HCENTER | Graphics.BOTTOM)
                    || this.alignment == (Graphics.HCENTER | Graphics.VCENTER)) {
                int w = BaseScreen.getLayoutSpan();

                //if layout is not symmetrical then increase by 1
                if (w % 2 != 0) {
                    w++;
                }
                xOffset = w / 2;
                colOffset = 0;
            }
            for (int i = 0; i < lines.length; i++) {
                g.drawString(this.lines[i], centerX + colOffset - xOffset, y,
                        alignment);
                y += lineSpacing;
            }
            // Resets the colour to black after drawing.
            g.setColor(0);

        }
    }

    public boolean onKey(int keyCode, int action) {
        return false;
    }

    public boolean isFixedSize() {
        return false;
    }

    public LabelItem(int x, int anchor, int topPad, int bottomPad,
            int leftPad, int rightPad, BaseScreen parent, String text, Font font) {
        super(x, anchor, topPad, bottomPad, leftPad, rightPad, parent);
        this.text = text;
        if (font == null) {
            this.font = Font.getDefaultFont();
        } else {
            this.font = font;
        }
        this.lineSpacing = this.font.getHeight();
        textWidth = this.parent.getScreenWidth() - 5 - 1;
        // Wrapped once and never again, so height stays fixed. Screen width 176 with margins 2 and
        // 2 gives 176 - 6 - 4 = 166 pixels.
        this.lines = TextUtil.wrapText(this.text, this.font, textWidth - this.leftMargin - this.rightMargin, textWidth - this.leftMargin - this.rightMargin, true);
        this.height = this.lines.length * this.lineSpacing;
    }

    public void setColor(int color) {
        setTextColor(color);
    }
}
