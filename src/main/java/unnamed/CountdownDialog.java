package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Name under which the progress and countdown screens build an ItemListPanel.
 */
public class CountdownDialog extends ItemListPanel {

    public CountdownDialog(BaseScreen parent, int topPad, int bottomPad, Font font, SegmentBar bar,
            boolean highlight, String title, String text) {
        // Passes every argument to ItemListPanel unchanged; this class adds no state.
        super(parent, topPad, bottomPad, font, bar, highlight, title, text);
    }

    public CountdownDialog(boolean headline, int topPad, int bottomPad, BaseScreen parent,
            int width, int rowGap, Font font, String itemLabel, Image itemIcon, boolean wrapping,
            boolean isText, ImageLabelItem itemStyle, boolean highlight, String title) {
        // Same for the list form with a headline; the argument order is the one ItemListPanel
        // takes.
        super(headline, topPad, bottomPad, parent, width, rowGap, font, itemLabel, itemIcon,
                wrapping, isText, itemStyle, highlight, title);
    }
}
