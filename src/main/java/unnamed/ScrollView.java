/*
 * Shows parsed rich text wrapped to the widget width and clipped to the widget rectangle. Each
 * scrollStep call moves the text up one pixel, and once it has left the top it re-enters from the
 * bottom. setItems caches the wrapped lines and their summed height, which both paint and
 * scrollStep rely on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Vertically scrolling block of wrapped text
public final class ScrollView extends Widget {

    public static int itemHeight = GameUtils.fontHeight * 3;
    private int scrollOffset;
    private RichText[] items;
    private int totalHeight;

    public ScrollView() {
        super(3);
    }

    public final void setItems(RichText richText) {
        if (richText == null) {
           items = null;
           totalHeight = 0;
           return;
        }
        // Wrapping uses the width at call time, so a later width change needs another setItems
        // call.
        items = richText.wrap(width);
        totalHeight = 0;
        for (int i = 0; i < items.length; i++) {
           totalHeight += items[i].lineHeight;
        }
     }

    public final void setItemsFromText(String text) {
       setItems(RichText.parse(text));
       scrollOffset = 0;
    }
    public final void paint(Graphics g, int x, int y) {
        if (items == null) return;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, width, height);
        // drawY is advanced before painting so that it marks each line's bottom, matching anchor
        // 36 (Graphics.BOTTOM|LEFT); lines wholly above or below the view are skipped.
        int drawY = y + scrollOffset;
        for (int i = 0; i < items.length; i++) {
            drawY += items[i].lineHeight;
            if (drawY <= y) continue;
            if (drawY - items[i].lineHeight >= y + height) break;
            items[i].paint(g, x, drawY, 36);
        }
        // Restores the caller's clip, which clipRect narrowed above.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void scrollStep() {
        if (totalHeight <= height) return;
        if (items != null) {
            scrollOffset--;
            // With height 40 and totalHeight 100, the offset runs from 0 down to -101, then jumps
            // to 40 so the text re-enters from below.
            if (scrollOffset < -totalHeight)
                scrollOffset = height;
        }
    }

    public final void resetScroll() {
        scrollOffset = 0;
    }

}
