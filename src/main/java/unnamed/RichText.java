/*
 * Turns a string into a row of DrawableCells. appendText makes a colour cell from "#" plus six hex
 * digits, a defaultColor cell from "#" with fewer digits, and a break cell from a newline; every
 * other character becomes a glyph in the default font. addItem keeps width and lineHeight current
 * as cells arrive. wrap splits the row into separate RichText lines that are each painted on their
 * own.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Line of text cells: characters, pictures, colour switches (#rrggbb, a lone # back to the default colour) and line breaks
public final class RichText {

    public int itemCount = 0;
    /**
     * Starts at the font height and only grows as taller cells are added.
     */
    public int lineHeight = GameUtils.fontHeight;
    public int defaultColor = 0xFFFFFF;
    private int width = 0;
    private Vector items = new Vector();

    public static RichText parse(String text) {
        if (text == null) {
            return null;
        }
        RichText richText = new RichText();
        richText.appendText(text);
        return richText;
    }

    public static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    public final DrawableCell getItem(int index) {
        return (DrawableCell) items.elementAt(index);
    }

    private void addItem(DrawableCell cell) {
        items.addElement(cell);
        itemCount++;
        width += cell.getWidth();
        lineHeight = Math.max(lineHeight, cellHeight(cell));
    }

    /**
     * Type 1 uses the image height and type 2 the animation's maximum height. Any other type
     * returns 0, so it never raises lineHeight.
     */
    private static int cellHeight(DrawableCell cell) {
        switch (cell.getType()) {
            case 0:
                return GameUtils.fontHeight;
            case 1:
                return ((Image) cell.getPayload()).getHeight();
            case 2:
                return ((Animation) cell.getPayload()).getMaxHeight();
        }
        return 0;
    }

    private void addColor(int color) {
        DrawableCell cell = new DrawableCell((byte) 0);
        cell.setPayload(new Integer(color));
        addItem(cell);
    }

    public final void appendChar(char c) {
        if (c == '\n') {
            addItem(new DrawableCell(0));
        } else {
            addItem(new DrawableCell(c, GameUtils.defaultFont));
        }
    }

    public final void appendImage(Image img) {
        addItem(new DrawableCell(img));
    }

    public final void appendText(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '#') {
                int n = 1;
                // Counts up to six hex digits after '#'; n reaches 7 only after six. "#ff0000ab"
                // sets red and goes on with "ab". "#ff0" stops at n = 4, so it selects
                // defaultColor and "ff0" is then added as ordinary characters.
                while (n < 7 && i + n < text.length() && isHexDigit(text.charAt(i + n))) {
                    n++;
                }
                if (n == 7) {
                    addColor(Integer.parseInt(text.substring(i + 1, i + 7), 16));
                    // Skips the six digits; the loop's i++ then moves past the last one.
                    i += 6;
                } else {
                    addColor(defaultColor);
                }
                continue;
            }
            appendChar(c);
        }
    }

    // splits into lines no wider than maxWidth (at least one cell per line)
    public final RichText[] wrap(int maxWidth) {
        Vector lines = new Vector();
        RichText line = new RichText();
        line.defaultColor = defaultColor;
        DrawableCell color = null;
        for (int i = 0; i < itemCount; i++) {
            DrawableCell cell = getItem(i);
            boolean lineBreak = cell.getType() == 5;
            // A new line starts at a break cell (type 5), or when the cell would push a non-empty
            // line past maxWidth. A cell wider than maxWidth still sits alone on an empty line.
            if (lineBreak || (line.width > 0 && line.width + cell.getWidth() > maxWidth)) {
                lines.addElement(line);
                line = new RichText();
                line.defaultColor = defaultColor;
                if (color != null) {
                    // A fresh colour cell with the last colour seen is placed at the start of the
                    // new line, so the text keeps its colour across the wrap.
                    line.addColor(((Integer) color.getPayload()).intValue());
                }
                if (lineBreak) {
                    // Break cells are dropped and belong to neither line.
                    continue;
                }
            }
            if (cell.getType() == 3) {
                color = cell;
            }
            line.addItem(cell);
        }
        // The last line is always added, so text with no cells yields one empty line.
        lines.addElement(line);
        RichText[] result = new RichText[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public final void paint(Graphics g, int x, int y, int anchor) {
        paintRangeAligned(g, 0, itemCount, x, y, anchor, 0, 0);
    }

    public final void paintRange(Graphics g, int from, int to, int x, int y, int anchor) {
        paintRangeAligned(g, from, to, x, y, anchor, 0, 0);
    }

    // draws cells [from, to) placed as the whole line would be placed by the anchor; blends characters toward blendColor by percent
    public final void paintRangeAligned(Graphics g, int from, int to, int x, int y, int anchor, int blendColor, int percent) {
        // Alignment uses the whole line's width even when only part is drawn, so a range appears
        // where it would sit in the full line.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        g.setColor(defaultColor);
        to = Math.min(to, itemCount);
        for (int i = 0; i < to; i++) {
            DrawableCell cell = getItem(i);
            // Colour cells before from are still drawn, so the colour in effect at from is
            // applied. x advances over every cell, drawn or not.
            if (i >= from || cell.getType() == 3) {
                // Cells are bottom-aligned inside the line: each is raised by lineHeight minus its
                // own height.
                cell.draw(g, x, y + lineHeight - cellHeight(cell), width, blendColor, percent);
            }
            x += cell.getWidth();
        }
    }
}
