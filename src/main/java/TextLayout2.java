/*
 * Breaks text into a vertical list of TextLayout line items and paints them below originY over a
 * background. layoutText resets TextLayout's shared static style flags, then feeds each chunk's
 * ending style into the next chunk. paint draws the stored items in order until the screen height
 * is filled.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextLayout2 {

    public int originY;

    public Vector items = new Vector();

    public TextLayout currentItem;

    public final void paint(Graphics g2) {
        MainCanvas.instance.drawBackground(g2, "tou5", 0, originY, MainCanvas.screenWidth, MainCanvas.screenHeight - originY);

        int itemY = 0;
        // Resets the clip to the full screen so earlier clipping cannot cut off items.
        g2.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // Draw items top to bottom until the visible area is filled
        for (int idx = 0; itemY < MainCanvas.screenHeight - originY && idx < items.size(); ++idx) {
            currentItem = (TextLayout) items.elementAt(idx);
            currentItem.drawText(g2, 0, 0, originY + itemY, false);
            itemY += currentItem.lineHeight;
        }
    }

    public final int layoutText(String text, char initialStyle, int width) {
        // reset renderer state
        TextLayout.hasColorOverride = false;
        TextLayout.outlined = false;
        int charIndex = 0;
        int y = 0;
        char previousStyle = initialStyle;
        TextLayout.blinkEnabled = false;
        TextLayout.blinkLocked = false;
        while (charIndex < text.length()) {
            TextLayout item = new TextLayout();

            // Returns the index where the next chunk starts.
            charIndex = item.encodeTextChunk(text, charIndex, width, initialStyle, previousStyle);
            // Carries the style at the end of this chunk into the next one.
            initialStyle = TextLayout.currentStyle;
            y = y + item.lineHeight;
            items.addElement(item);
        }
        // This is the height added by this call only; items are appended, so they build up across
        // calls.
        return y;
    }

}
