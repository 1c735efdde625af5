/*
 * Keeps an ordered Vector of Drawable rows with a selected index and the first visible row, and
 * paints a clipped window of rows with a translucent highlight behind the selected one and a
 * scrollbar when rows overflow. Every row is treated as having the first row's height: the visible
 * count, row spacing and highlight buffer all derive from it. Moving wraps around and then adjusts
 * firstVisible, while removeItem and clampSelection pull the selection back into range after the
 * list shrinks.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemList extends Widget {
    private Vector items;
    private int firstVisible = 0;

    private int selected = 0;

    private int highlightColor = 0x091f37;
    private int[] highlightColors = null;

    public ItemList() {
        super(9);
        this.items = new Vector();
    }

    public final void moveUp() {
        int count = this.items.size();
        if (count > 0) {
            // Adding count before the modulo keeps the index non-negative: from 0 in 5 rows,
            // (0-1+5)%5 gives 4.
            this.selected = (this.selected - 1 + count) % count;
            this.ensureVisible();
        }
    }

    public final void moveDown() {
        int count = this.items.size();
        if (count > 0) {
            this.selected = (this.selected + 1) % count;
            this.ensureVisible();
        }
    }

    private void ensureVisible() {
        if (this.items.size() <= 0) {
            return;
        }
        Drawable firstItem = (Drawable) this.items.elementAt(0);
        int firstItemHeight = firstItem.getHeight();
        // Each row takes its height plus 1 pixel; a height of 100 with 19-pixel rows gives 100/20
        // = 5 rows.
        int visibleCount = this.height / (firstItemHeight + 1);
        if (this.selected < this.firstVisible) {
            this.firstVisible = this.selected;
        } else if (this.selected >= this.firstVisible + visibleCount - 1) {
            this.firstVisible = this.selected - visibleCount + 1;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        if (this.items.size() == 0) {
            return;
        }
        Drawable firstItem = (Drawable) this.items.elementAt(0);
        int firstItemHeight = firstItem.getHeight();
        int visibleCount;

        if ((visibleCount = this.height / (firstItemHeight + 1)) <= 0) {
            return;
        }
        // The scrollbar appears only when rows exceed the window, and then takes 6 pixels from
        // each row's width.
        int showScrollbar = visibleCount < this.items.size()?1:0;
        // Saves the caller's clip so it can be restored after clipping to this widget.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, this.width, this.height);
        int currentY = y;
        int i = 0;
        while (i < visibleCount) {
            int itemIndex;
            Drawable item;
            // Stops at the end of the list, so a partly filled window paints fewer rows.
            if ((item = (itemIndex = i + this.firstVisible) >= 0 && itemIndex < this.items.size()?
                (Drawable) this.items.elementAt(itemIndex):null) == null) {
                break;
            }
            if (itemIndex == this.selected) {
                // Passes 5 as the pattern width, matching the 5-column buffer built in addItem.
                GameUtils.drawPatternRgb(g, this.highlightColors, 5, x, currentY, this.width, item.getHeight());
            }
            item.draw(g, x, currentY, this.width - (showScrollbar != 0?6:0), itemIndex == this.selected);
            i++;
            currentY += firstItemHeight + 1;
        }
        if (showScrollbar != 0) {
            GameUtils.drawBar(g, this.items.size(), this.firstVisible, visibleCount, x + this.width - 6, y, this.height);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void addItem(Drawable item) {
        if (item != null) {
            this.items.addElement(item);
            if (this.highlightColors == null) {
                // Built once from the first added row's height: 5 columns per line, each the
                // highlight color with alpha 0xb2.
                this.highlightColors = new int[item.getHeight() * 5];
                for (int i = 0; i < this.highlightColors.length; i++) {
                    this.highlightColors[i] = 0xb2000000 | this.highlightColor;
                }
            }
        }
    }

    public final void removeItem(Drawable item) {
        if (item == null) {
            return;
        }
        this.items.removeElement(item);
        // When the removed row left the selection past the end, selection moves back one and the
        // window may shift to keep it visible; removing the only row leaves selected at -1.
        if (this.selected >= this.items.size()) {
            this.selected--;
            int visibleCount = this.height / (item.getHeight() + 1);
            if (this.selected - visibleCount >= 0) {
                this.firstVisible = this.selected - visibleCount + 1;
            }
        }
    }

    public final int getSelectedIndex() {
        return this.selected;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * Leaves selected and firstVisible unchanged; reset or clampSelection brings them back in
     * range.
     */
    public final void clearItems() {
        this.items.removeAllElements();
    }

    public final Drawable getSelectedItem() {
        // Returns null for an empty list or a selection of -1.
        if (this.selected >= 0 && this.selected < this.items.size()) {
            return (Drawable) this.items.elementAt(this.selected);
        }
        return null;
    }

    public final void clampSelection() {
        if (this.selected >= this.items.size()) {
            this.selected = this.items.size() - 1;
            int visibleCount = this.height / GameUtils.fontHeight;
            this.firstVisible = Math.max(0, this.selected - visibleCount + 1);
        }
    }

    public final void reset() {
        this.selected = 0;
        this.firstVisible = 0;
    }
}
