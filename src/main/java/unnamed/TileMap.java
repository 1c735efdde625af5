/*
 * Holds one game map: it is loaded from a binary resource into a layered tile grid, tileset
 * descriptors, a per-cell collision bitset and a list of map objects, and it draws, collides and
 * pathfinds on that data. Call load() first, then loadImages(), before draw(), because drawing
 * needs the tilesets, their images and the markedCells array that readHeader allocates. Drawing
 * goes through one static screen-sized off-screen image that all instances share. The image is
 * treated as a wrap-around ring, so a small scroll redraws only the newly exposed strips. After
 * that image is copied to the screen, sprites are drawn row by row, and tall tiles are redrawn
 * over any sprite they overlap. The raw map bytes are kept so that loadScript can later pull one
 * script body out of the same data.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Map objects read by readObjects; null when the map has none. Most loops here dereference
     * every entry without a null check, so entries are expected to be non-null.
     */
    public MonsterEntity[] objects = null;
    /**
     * Set by load() to true when the flag byte after the skipped header byte is zero.
     */
    private boolean wrapsAround = false;
    private AnimatedSprite listener = null;

    public int mapId = -1;
    public String title = null;
    /**
     * Number of stacked tile layers; readHeader overwrites it. Each layer takes 2 * rowCount *
     * columnCount bytes in tileData.
     */
    private int layerCount = 1;
    private int rowCount = 0;
    private int columnCount = 0;
    /**
     * Map-pixel coordinates of the screen's top-left corner, before the centring margins are
     * added.
     */
    public int scrollX = 0;
    public int scrollY = 0;

    /**
     * Scroll position the buffer was last rendered for. Together with dirty = true it forces a
     * full redraw on the first draw().
     */
    private int lastScrollX = -999;
    private int lastScrollY = -999;
    /**
     * When true, the next draw() repaints the whole buffer and resets the ring offsets to zero;
     * loadImages sets it after new tileset images arrive.
     */
    private boolean dirty = true;
    /**
     * Position inside the ring buffer that maps to the screen's top-left pixel; each value stays
     * in [0, buffer size).
     */
    private int bufferOffsetX = 0;
    private int bufferOffsetY = 0;
    /**
     * Screen-sized and static, so every TileMap shares it. The size is read from GameScreen when
     * this class is first initialised, so those dimensions must already be set at that time.
     */
    private static Image buffer;
    private static Graphics bufferGraphics = (buffer = Image.createImage(
            GameScreen.screenWidth, GameScreen.screenHeight)).getGraphics();
    /**
     * One bit per map cell, set during draw() for every cell that a sprite or a redrawn tall tile
     * covered this frame. It is cleared at the start of each sprite pass and has the same length
     * as collisionBits.
     */
    private byte[] markedCells = null;
    /**
     * For every layer, row and column, two bytes: the tileset index and the frame within that
     * tileset. Layer L's cell (row, col) starts at L*2*rows*cols + 2*(row*cols + col); 255/255
     * (stored as -1/-1) marks an empty cell.
     */
    private byte[] tileData = null;
    /**
     * Tileset descriptors in file order; the first byte of each tileData pair indexes this array.
     */
    private MapTile[] tilesets = null;
    private int spareCount = 0;
    /**
     * Whole map file, read once by load() and kept so that loadScript can read the script table
     * again later.
     */
    private byte[] rawData = null;
    /**
     * Packed per-cell blocking flags read from the map file; a set bit means the cell is not
     * walkable.
     */
    private byte[] collisionBits = null;

    /**
     * Offsets that centre a map smaller than the screen; readHeader computes them and they are
     * added to every screen position drawn.
     */
    public int marginX = 0;
    public int marginY = 0;
    /**
     * Screen effect state driven by draw(): a type, a number of effect frames (effectSteps),
     * frames of normal drawing between effect bursts (effectHoldFrames) and a type-specific value.
     */
    public int effectType = 0;
    public int effectHoldFrames = 0;
    private int effectHoldCount = 0;
    public int effectSteps = 0;
    private int effectStep = 0;
    public int effectValue = 0;

    /**
     * Only records the map number; nothing is read until load() is called.
     */
    public TileMap(int mapIndex) {
        this.mapId = mapIndex;
    }

    /**
     * Advances every party member in order, then every map object from last to first. party is
     * non-null checked but its entries are not.
     */
    public final void updateEntities() {
        if (StageScreen.instance.party != null) {
            for (int i = 0; i < StageScreen.instance.party.length; i++) {
                StageScreen.instance.party[i].update();
            }
        }

        if (objects != null) {
            for (int i = objects.length - 1; i >= 0; i--) {
                objects[i].update();
            }
        }
    }

    /**
     * Renders one frame: an optional screen effect, then the tile buffer, then the sprite pass
     * with tall-tile overlap. The order of these stages matters because each one draws over the
     * previous.
     */
    public final void draw(Graphics graphics) {
        // type 1 shakes the screen, type 2 fills it with a colour; the map is not drawn while the effect runs
        boolean skipDraw = effectType != 0;
        // Effect cycle example with effectSteps = 3 and effectHoldFrames = 2: frames 1–3 run the
        // effect and return early, frames 4–5 draw the map, and frame 5 resets effectStep so the
        // cycle starts over. With effectHoldFrames = 0 the effect plays once and the map is drawn
        // on every later frame.
        if (skipDraw) {
            if (effectStep < effectSteps) {
                effectStep++;
                Graphics g = GameScreen.bufferGraphics;
                switch (effectType) {
                    case 1:
                        // Undoes any earlier shake offset before applying a new one, so offsets do
                        // not pile up from frame to frame.
                        g.translate(-g.getTranslateX(), -g.getTranslateY());
                        g.translate(GameUtils.randomModulo(effectValue),
                                GameUtils.randomModulo(effectValue));
                        break;
                    case 2:
                        GameScreen.fillScreen(g, effectValue);
                        break;
                    default:
                        break;
                }

                // Starts the hold phase fresh each time an effect burst ends.
                if (effectStep >= effectSteps) {
                    effectHoldCount = 0;
                }
            } else if (effectHoldCount < effectHoldFrames) {
                effectHoldCount++;
                // Once the hold frames are used up, effectStep returns to 0 and the next frame
                // begins a new burst.
                if (effectHoldCount >= effectHoldFrames) {
                    effectStep = 0;
                }
                skipDraw = false;
            } else {
                skipDraw = false;
            }
        }

        if (skipDraw) {
            return;
        }

        // A blackout flag on the stage wins over the map: the screen is filled with colour 0 and
        // nothing else is drawn.
        if (StageScreen.instance.blackout) {
            GameScreen.fillScreen(graphics, 0);
            return;
        }

        if (buffer == null) {
            return;
        }

        GameScreen.fillScreen(graphics, 0);
        // With the -999 start values the first delta is large, but dirty alone already forces the
        // full repaint.
        int deltaX = scrollX - lastScrollX;
        int deltaY = scrollY - lastScrollY;
        if (dirty || deltaX != 0 || deltaY != 0) {
            // The incremental path needs every scroll step to be smaller than the buffer on both
            // axes; otherwise the wrapped strips would overlap, and the full repaint below is used
            // instead.
            if (!dirty && Math.abs(deltaX) < buffer.getWidth()
                    && Math.abs(deltaY) < buffer.getHeight()) {
                // the buffer wraps around; only the newly exposed strips are redrawn
                int newOffsetX = (bufferOffsetX + deltaX + buffer.getWidth())
                        % buffer.getWidth();
                int newOffsetY = (bufferOffsetY + deltaY + buffer.getHeight())
                        % buffer.getHeight();
                // The horizontal strips are filled first, using the old vertical offset and the
                // old scrollY (scrollY - deltaY), which brings the buffer to (scrollX, old
                // scrollY). The vertical strips then use the new offsets and span the full width,
                // which also covers the corner that both scrolls exposed. Each strip is cleared to
                // black before tiles are drawn into it, the same way the full repaint starts from
                // black.
                clearStripsX(newOffsetX, bufferOffsetY, scrollX,
                        scrollY - deltaY, deltaX);
                copyStripsX(newOffsetX, bufferOffsetY, scrollX,
                        scrollY - deltaY, deltaX);
                clearStripsY(newOffsetX, newOffsetY, scrollX, scrollY, deltaY);
                copyStripsY(newOffsetX, newOffsetY, scrollX, scrollY, deltaY);
            } else {
                // Full repaint: clear, then draw every layer of the whole visible area with the
                // ring origin at (0, 0).
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, buffer.getWidth(),
                        buffer.getHeight());
                drawTileLayer(bufferGraphics, scrollX, scrollY,
                        buffer.getWidth(), buffer.getHeight(), 0, 0);
            }
        }

        // This must agree with the branch taken above. Example: buffer width 240, offset 10,
        // deltaX -24 gives (10 + 240 - 24) % 240 = 226. Adding the width before the modulo keeps
        // the result non-negative.
        if (dirty || Math.abs(deltaX) >= buffer.getWidth()
                || Math.abs(deltaY) >= buffer.getHeight()) {
            bufferOffsetX = 0;
            bufferOffsetY = 0;
        } else {
            bufferOffsetX = (bufferOffsetX + buffer.getWidth() + deltaX)
                    % buffer.getWidth();
            bufferOffsetY = (bufferOffsetY + buffer.getHeight() + deltaY)
                    % buffer.getHeight();
        }

        lastScrollX = scrollX;
        lastScrollY = scrollY;
        dirty = false;
        // The four region copies stitch together the ring's quadrants, split at (bufferOffsetX,
        // bufferOffsetY), so that the pixel at the ring offset lands at the screen's top-left
        // corner. The margin translation is undone afterwards so the sprite pass can add the
        // margins itself.
        graphics.translate(marginX, marginY);
        GameUtils.drawImageRegion(graphics, buffer, bufferOffsetX,
                bufferOffsetY, buffer.getWidth() - bufferOffsetX,
                buffer.getHeight() - bufferOffsetY, 0, 0, 0,
                Graphics.TOP | Graphics.LEFT);
        GameUtils.drawImageRegion(graphics, buffer, bufferOffsetX, 0,
                buffer.getWidth() - bufferOffsetX, bufferOffsetY, 0, 0,
                GameScreen.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        GameUtils.drawImageRegion(graphics, buffer, 0, bufferOffsetY,
                bufferOffsetX, buffer.getHeight() - bufferOffsetY, 0,
                GameScreen.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
        GameUtils.drawImageRegion(graphics, buffer, 0, 0, bufferOffsetX,
                bufferOffsetY, 0, GameScreen.screenWidth,
                GameScreen.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.translate(-marginX, -marginY);

        // Cleared here because the sprite pass rebuilds it from scratch each frame.
        for (int i = 0; i < markedCells.length; i++) {
            markedCells[i] = 0;
        }

        int startCol = Math.max(0, scrollX / 24);
        int startRow = Math.max(0, scrollY / 24);
        int endCol = Math.min(columnCount,
                startCol + GameScreen.screenWidth / 24 + 1);
        // Five extra rows below the screen are visited so that tall tiles and sprites anchored
        // below the bottom edge, but reaching up into view, are still handled.
        int endRow = Math.min(rowCount,
                startRow + GameScreen.screenHeight / 24 + 1 + 5);
        // Picks layer 1 when the map has two or more layers and layer 0 when it has one; only that
        // layer's tall tiles are redrawn over sprites.
        int baseOffset = 2 * rowCount * columnCount * Math.min(1, layerCount - 1);
        // screenY is the bottom edge of the row on screen (row top + 24), matching the screenY -
        // frameHeight visibility test in drawTileLayer.
        int screenY = startRow * 24 - scrollY + 24 + marginY;

        for (int row = startRow; row < endRow; row++) {
            int screenX = startCol * 24 - scrollX + marginX;
            for (int col = startCol; col < endCol; col++) {
                int tileIndex = baseOffset + (row * columnCount + col << 1);
                int tilesetId = GameUtils.toUnsignedInt(tileData[tileIndex]);
                // Only tiles taller than one cell can reach up over sprites standing in the rows
                // above, so only those are considered.
                if (tilesetId != 255 && tilesetId < tilesets.length
                        && tilesets[tilesetId].frameHeight > 24) {
                    byte tileKey = tileData[tileIndex + 1];
                    if (tilesets[tilesetId].image != null) {
                        // a tall tile is redrawn on top only if a sprite was drawn in a cell it overlaps
                        boolean covers = false;
                        int remainingHeight = tilesets[tilesetId].frameHeight;
                        // Checks each 24-pixel slice the tile extends above its own row. Example:
                        // frameHeight 72 checks rows row-1 and row-2, and then remainingHeight
                        // reaches 24 and the loop stops.
                        for (int overflowAbove = 1; remainingHeight > 24; overflowAbove++) {
                            boolean filled;
                            int checkY = row - overflowAbove;
                            int checkX = col;
                            if (checkX < 0 || checkX >= columnCount || checkY < 0
                                    || checkY >= rowCount) {
                                filled = false;
                            } else {
                                int bitGroup = (checkY * columnCount + checkX) / 8;
                                int bitPos = (checkY * columnCount + checkX) % 8;
                                if (bitGroup >= 0 && bitGroup < markedCells.length) {
                                    filled = (markedCells[bitGroup] & 1 << bitPos) != 0;
                                } else {
                                    filled = false;
                                }
                            }

                            if (filled) {
                                covers = true;
                                break;
                            }
                            remainingHeight -= 24;
                        }

                        if (covers) {
                            // Looks for a triple in the tileset's data whose first byte equals the
                            // tile's frame, and adds that triple's third byte to the frame index;
                            // with no match the frame is drawn unchanged.
                            int mapping = 0;
                            MapTile currentTileset = tilesets[tilesetId];
                            if (currentTileset.data != null && currentTileset.data.length >= 3) {
                                for (int k = 0; k < currentTileset.data.length; k += 3) {
                                    if (currentTileset.data[k] == tileKey) {
                                        mapping = currentTileset.data[k + 2];
                                        break;
                                    }
                                }
                            }

                            tilesets[tilesetId].draw(graphics, tileKey + mapping, 1,
                                    screenX, screenY);
                            // Marking the tall tile's own cell lets a taller tile further down
                            // that overlaps it be redrawn over it too, which keeps the
                            // front-to-back order.
                            markCell(col, row);
                        }
                    }
                }

                screenX += 24;
            }

            // Objects in this row are drawn after its tiles, so they appear in front of tiles from
            // the same row and the rows above, and behind tall tiles from later rows that get
            // redrawn.
            drawMapObjects(graphics, row, scrollX, scrollY);
            screenY += 24;
        }
    }

    /**
     * Draws the map columns exposed by a horizontal scroll of width pixels into the ring buffer.
     * stripLeft is the new ring X offset, stripTop the ring Y offset, and (destLeft, destTop) the
     * map position the buffer stands for. A positive width means a scroll right, and the strip
     * ends at stripLeft; a negative width means a scroll left, and the strip starts at stripLeft.
     */
    private void copyStripsX(int stripLeft, int stripTop, int destLeft,
            int destTop, int width) {
        if (width == 0) {
            return;
        }

        if (width > 0) {
            // The strip crosses the left edge of the ring, so the part that wraps to the right end
            // of the buffer is drawn by the recursive call. Example: width 240, old offset 230,
            // delta 24 gives new offset 14. The recursion fills buffer x 230..240 from map x
            // scrollX+216, and the rest fills buffer x 0..14 from map x scrollX+226.
            if (stripLeft - width < 0) {
                copyStripsX(buffer.getWidth(), stripTop,
                        destLeft - stripLeft, destTop, width - stripLeft);
                width = stripLeft;
            }

            // The newly exposed columns sit at the right edge of the screen: map x from destLeft +
            // width of buffer - width.
            int sourceLeft = destLeft + buffer.getWidth() - width;
            // Two draws because the ring also wraps vertically at stripTop. Map rows from destTop
            // go to buffer y stripTop..bottom, and the rows after them go to buffer y 0..stripTop.
            drawTileLayer(bufferGraphics, sourceLeft, destTop, width,
                    buffer.getHeight() - stripTop, stripLeft - width,
                    stripTop);
            drawTileLayer(bufferGraphics, sourceLeft, destTop
                    + buffer.getHeight() - stripTop, width, stripTop,
                    stripLeft - width, 0);
            return;
        }

        // A left scroll whose strip runs past the buffer's right edge is split: the recursive call
        // draws the part that wraps to buffer x 0, and width shrinks to the part that reaches the
        // edge. Example: offset 10, delta -24 gives new offset 226, with 14 pixels at 226..240 and
        // 10 pixels at 0..10.
        if (stripLeft - width > buffer.getWidth()) {
            copyStripsX(0, stripTop, destLeft
                    + (buffer.getWidth() - stripLeft), destTop, width
                    + (buffer.getWidth() - stripLeft));
            width = -(buffer.getWidth() - stripLeft);
        }

        drawTileLayer(bufferGraphics, destLeft, destTop, Math.abs(width),
                buffer.getHeight() - stripTop, stripLeft, stripTop);
        drawTileLayer(bufferGraphics, destLeft, destTop
                + buffer.getHeight() - stripTop, Math.abs(width), stripTop,
                stripLeft, 0);
    }

    /**
     * The vertical counterpart of copyStripsX. It is called with the already updated X offset and
     * the new scroll, so each strip row spans the full buffer width, split at stripLeft into the
     * two horizontal pieces of the ring.
     */
    private void copyStripsY(int stripLeft, int stripTop, int destLeft,
            int destTop, int height) {
        if (height == 0) {
            return;
        }

        if (height > 0) {
            // A downward strip that crosses the top of the ring is split: the recursive call
            // handles the rows that wrap to the bottom of the buffer, and the rest go at
            // 0..stripTop.
            if (stripTop - height < 0) {
                copyStripsY(stripLeft, buffer.getHeight(), destLeft, destTop
                        - stripTop, height - stripTop);
                height = stripTop;
            }

            // Newly exposed rows sit at the bottom of the view, at map y destTop + buffer height -
            // height.
            int sourceTop = destTop + buffer.getHeight() - height;
            drawTileLayer(bufferGraphics, destLeft, sourceTop, buffer.getWidth()
                    - stripLeft, height, stripLeft, stripTop - height);
            drawTileLayer(bufferGraphics, destLeft + buffer.getWidth()
                    - stripLeft, sourceTop, stripLeft, height, 0, stripTop
                    - height);
            return;
        }

        // An upward strip that would run past the bottom of the buffer is split the same way,
        // wrapping its remainder to buffer y 0.
        if (stripTop - height > buffer.getHeight()) {
            copyStripsY(stripLeft, 0, destLeft, destTop + buffer.getHeight()
                    - stripTop, height + buffer.getHeight() - stripTop);
            height = -(buffer.getHeight() - stripTop);
        }

        drawTileLayer(bufferGraphics, destLeft, destTop, buffer.getWidth()
                - stripLeft, Math.abs(height), stripLeft, stripTop);
        drawTileLayer(bufferGraphics, destLeft + buffer.getWidth()
                - stripLeft, destTop, stripLeft, Math.abs(height), 0, stripTop);
    }

    /**
     * Fills the same ring-buffer regions that copyStripsX is about to draw with black, using the
     * same wrap splitting, so stale pixels from the reused columns cannot show under the new
     * tiles.
     */
    private void clearStripsX(int stripLeft, int stripTop, int destLeft,
            int destTop, int width) {
        if (width == 0) {
            return;
        }

        if (width > 0) {
            if (stripLeft - width < 0) {
                clearStripsX(buffer.getWidth(), stripTop, destLeft
                        - stripLeft, destTop, width - stripLeft);
                width = stripLeft;
            }

            buffer.getWidth();
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(stripLeft - width, stripTop, width,
                    buffer.getHeight() - stripTop);
            bufferGraphics.fillRect(stripLeft - width, 0, width, stripTop);
            return;
        }

        if (stripLeft - width > buffer.getWidth()) {
            clearStripsX(0, stripTop, destLeft + (buffer.getWidth()
                    - stripLeft), destTop, width + (buffer.getWidth()
                    - stripLeft));
            width = -(buffer.getWidth() - stripLeft);
        }

        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(stripLeft, stripTop, Math.abs(width),
                buffer.getHeight() - stripTop);
        bufferGraphics.fillRect(stripLeft, 0, Math.abs(width), stripTop);
    }

    /**
     * Fills with black the rows that copyStripsY will redraw, using the same wrap splitting as
     * that method.
     */
    private void clearStripsY(int stripLeft, int stripTop, int destLeft,
            int destTop, int height) {
        if (height == 0) {
            return;
        }

        if (height > 0) {
            if (stripTop - height < 0) {
                clearStripsY(stripLeft, buffer.getHeight(), destLeft, destTop
                        - stripTop, height - stripTop);
                height = stripTop;
            }

            buffer.getHeight();
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(stripLeft, stripTop - height,
                    buffer.getWidth() - stripLeft, height);
            bufferGraphics.fillRect(0, stripTop - height, stripLeft, height);
            return;
        }

        if (stripTop - height > buffer.getHeight()) {
            clearStripsY(stripLeft, 0, destLeft, destTop
                    + buffer.getHeight() - stripTop, height
                    + buffer.getHeight() - stripTop);
            height = -(buffer.getHeight() - stripTop);
        }

        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(stripLeft, stripTop, buffer.getWidth()
                - stripLeft, Math.abs(height));
        bufferGraphics.fillRect(0, stripTop, stripLeft, Math.abs(height));
    }

    /**
     * Sets the bit for one cell, at byte index/8, bit index%8 with index = row*cols + col.
     * Example: 20 columns, col 5, row 2 gives index 45, so byte 5, bit 5. Cells outside the map
     * are ignored.
     */
    private void markCell(int col, int row) {
        if (col >= 0 && col < columnCount && row >= 0 && row < rowCount) {
            int bitGroup = (row * columnCount + col) / 8;
            int bitPos = (row * columnCount + col) % 8;
            if (bitGroup >= 0 && bitGroup < markedCells.length) {
                markedCells[bitGroup] |= 1 << bitPos;
            }
        }
    }

    /**
     * Marks a block of cells four columns wide, starting one tile left of the sprite's X, and
     * covering every 24-pixel step from its Y down to Y + height. Tall tiles below can then find
     * the sprite. Division truncates toward zero.
     */
    private void markObjectCells(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        int left = sprite.offsetX - 24;
        int top = sprite.offsetY;
        for (int y = 0; y <= sprite.height; y += 24) {
            for (int x = 0; x <= 72; x += 24) {
                int tileX = (left + x) / 24;
                int tileY = (top + y) / 24;
                markCell(tileX, tileY);
            }
        }
    }

    /**
     * Draws the map objects whose tile row equals row, from last to first, then the party members
     * in that row. Each drawn sprite has its cells marked. Draw positions add 12 and 24 pixels
     * plus the margins to the sprite's offset relative to the scroll.
     */
    private void drawMapObjects(Graphics graphics, int row, int scrollX,
            int scrollY) {
        int i;
        if (objects != null) {
            for (i = objects.length - 1; i >= 0; i--) {
                MonsterEntity object = objects[i];
                // An object is skipped when it is invisible, has no animator, or stands in another
                // row.
                if (object != null && object.visible
                        && (object.getAnimator() != null & object.getTileY() == row)) {
                    object.draw(graphics,
                            object.offsetX - scrollX + 12 + marginX,
                            object.offsetY - scrollY + 24 + marginY);
                    markObjectCells(object);
                }
            }
        }
        // In follow mode the whole party is drawn, from last to first; otherwise the loop runs
        // only once, for member 0.
        i = 0;
        if (StageScreen.instance.party != null) {
            if (StageScreen.instance.followMode) {
                i = StageScreen.instance.party.length - 1;
            }

            for (; i >= 0; i--) {
                Hero actor = StageScreen.instance.party[i];
                if (actor != null && actor.getTileY() == row) {
                    actor.draw(graphics,
                            actor.offsetX - scrollX + 12 + marginX,
                            actor.offsetY - scrollY + 24 + marginY);
                    markObjectCells(actor);
                }
            }
        }
    }

    /**
     * Draws every tile layer for a map region whose top-left is (originX, originY) into the given
     * rectangle at (clipX, clipY). Drawing is clipped to that rectangle, and the previous clip is
     * restored at the end. A zero width or height returns at once.
     */
    private void drawTileLayer(Graphics graphics, int originX, int originY,
            int width, int height, int clipX, int clipY) {
        if (width * height == 0) {
            return;
        }

        int[] savedClip = GameUtils.saveClip(graphics);
        graphics.clipRect(clipX, clipY, width, height);
        int startCol = Math.max(0, originX / 24);
        int startRow = Math.max(0, originY / 24);
        int endCol = Math.min(columnCount,
                (originX + width) / 24 + 1);
        // The same five extra rows as the sprite pass, so tall tiles whose base is below the area
        // still reach up into it.
        int endRow = Math.min(rowCount,
                (originY + height) / 24 + 1 + 5);

        // Layers are drawn in index order, so higher layers cover lower ones.
        for (int layerNum = 0; layerNum < layerCount; layerNum++) {
            int baseOffset = layerNum * 2 * columnCount * rowCount;
            int screenY = clipY + startRow * 24 - originY + 24;

            for (int row = startRow; row < endRow; row++) {
                int screenX = clipX + startCol * 24 - originX;

                for (int col = startCol; col < endCol; col++) {
                    int tileIndex = baseOffset + (row * columnCount + col << 1);
                    int tilesetId = GameUtils.toUnsignedInt(tileData[tileIndex]);
                    byte tileKey = tileData[tileIndex + 1];
                    // Skips empty cells (255), indices beyond the tileset array, and tiles whose
                    // top edge (screenY - frameHeight) is at or below the clip's bottom edge.
                    if (tilesetId != 255
                            && tilesetId < tilesets.length
                            && screenY
                            - tilesets[tilesetId].frameHeight < clipY
                            + height) {
                        tilesets[tilesetId].draw(graphics, tileKey, 1, screenX,
                                screenY);
                    }

                    screenX += 24;
                }

                screenY += 24;
            }
        }

        GameUtils.restoreClip(graphics, savedClip);
    }

    /**
     * Scrolls so the sprite sits at the screen centre, using +12 on X and -12 on Y. Each axis is
     * passed to clampToRange with the map's pixel extent minus the screen size and 0 as its
     * limits. A null sprite leaves the scroll unchanged.
     */
    public final void centerOn(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        scrollX = sprite.offsetX + 12 - GameScreen.centerX;
        scrollX = GameUtils.clampToRange(scrollX, columnCount * 24
                - GameScreen.screenWidth, 0);
        scrollY = sprite.offsetY - 12 - GameScreen.centerY;
        scrollY = GameUtils.clampToRange(scrollY, rowCount * 24
                - GameScreen.screenHeight, 0);
    }

    /**
     * Only camera mode 1 follows the shared camera target; every other mode leaves the scroll to
     * other code.
     */
    public final void updateCamera() {
        switch (GameData.cameraMode) {
            case 1:
                centerOn(GameData.cameraTarget);
                break;
            default:
                break;
        }
    }

    public final int getPixelWidth() {
        return columnCount * 24;
    }

    public final int getPixelHeight() {
        return rowCount * 24;
    }

    /**
     * Runs every object's AI before any entity update, so all decisions for a frame are made
     * before anything moves. The guard only checks the array, not its entries.
     */
    public final void updateAll() {
        if (objects != null && objects.length != 0) {
            for (int i = 0; i < objects.length; i++) {
                MonsterEntity entity = objects[i];
                entity.updateAi();
            }
        }

        updateEntities();
    }

    public final void idle() {
    }

    /**
     * Reads the map file once and caches it in rawData. The layout is: a UTF title, an ignored
     * byte, the wrap flag byte, the script block length, an ignored int, the script block (skipped
     * here and read later by loadScript), the header and grid, and finally the objects.
     */
    public final void load() {
        ByteArrayInputStream in = null;
        DataInputStream data = null;

        try {
            if (rawData == null) {
                rawData = GameUtils.readResource("/" + mapId + ".m");
            }

            if (rawData == null) {
                return;
            }

            in = new ByteArrayInputStream(rawData);
            data = new DataInputStream(in);
            title = data.readUTF();
            data.readByte();
            wrapsAround = data.readByte() == 0;
            int scriptLength = data.readInt();
            data.readInt();
            data.skip(scriptLength);
            readHeader(data);
            objects = readObjects(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GameUtils.closeInputStream(in);
            GameUtils.closeInputStream(data);
        }
    }

    /**
     * Tries up to three packs in turn (/m0.pak, /m1.pak, /m2.pak). Each pass fills every tileset
     * that still has no image, from the pack when it opened and otherwise from plain resources.
     */
    public final void loadImages() {
        Image tilesetImage;

        for (int i = 0; i < 3; i++) {
            ResourcePack pak = ResourcePack.open("/m" + i + ".pak");
            // done stays true only if every tileset already had an image when the pass began. So
            // when everything loads in pass 0, pass 1 still opens its pack before breaking.
            boolean done = true;

            for (int j = 0; j < tilesets.length; j++) {
                if (tilesets[j].image == null) {
                    done = false;
                    MapTile tileset = tilesets[j];
                    String name = tileset.name;
                    String tag = tileset.tag;
                    if (name != null && name.length() != 0) {
                        // reuse an image already loaded for a tileset with the same name and palette
                        Image shared = null;
                        // An image is shared with another tileset of the same owner when the names
                        // match and the tags are either both blank or equal. This avoids loading
                        // the same picture twice.
                        TileMap owner = tileset.owner;
                        if (owner.tilesets != null && name.trim().length() != 0) {
                            for (int k = 0; k < owner.tilesets.length; k++) {
                                MapTile other = owner.tilesets[k];
                                if (other != null && other.name != null && other.image != null
                                        && other.name.equals(name)) {
                                    String otherTag = other.tag;
                                    if ((tag == null || tag.trim().length() == 0)
                                            && (otherTag == null || otherTag.trim().length() == 0)
                                            || tag != null && otherTag != null && otherTag.equals(tag)) {
                                        shared = other.image;
                                        break;
                                    }
                                }
                            }
                        }

                        if (shared != null) {
                            tilesetImage = shared;
                        } else if (tag != null && tag.trim().length() != 0) {
                            if (pak != null) {
                                byte[] bytes = pak.getBytes(name + ".png");
                                if (bytes == null) {
                                    tilesetImage = null;
                                } else {
                                    // The pack's bytes are copied first so that whatever
                                    // createPatchedImage does to its input leaves the pack's array
                                    // untouched. The palette file is read from the resource named
                                    // after the tag.
                                    byte[] copy = new byte[bytes.length];
                                    System.arraycopy(bytes, 0, copy, 0, bytes.length);
                                    tilesetImage = GameUtils.createPatchedImage(copy,
                                            GameUtils.readResource("/" + tag + ".pl"));
                                }
                            } else {
                                tilesetImage = GameUtils.loadRecoloredImage("/" + name + ".png",
                                        "/" + tag + ".pl");
                            }
                        } else {
                            tilesetImage = pak != null ? pak.getImage(name + ".png")
                                    : GameUtils.loadImage("/" + name + ".png");
                        }
                    } else {
                        tilesetImage = null;
                    }

                    tileset.image = tilesetImage;
                    if (tilesets[j].image != null) {
                        // When the high nibble of orientation is 1 or 4, the image's width and
                        // height swap roles in the grid: columns come from height / 24 and rows
                        // from width / frameHeight. Otherwise the plain frame size divides the
                        // image.
                        int rotation = tilesets[j].orientation >> 4 & 15;
                        if (rotation != 1 && rotation != 4) {
                            tilesets[j].columns = tilesets[j].image.getWidth()
                                    / tilesets[j].frameWidth;
                            tilesets[j].rows = tilesets[j].image.getHeight()
                                    / tilesets[j].frameHeight;
                        } else {
                            tilesets[j].columns = tilesets[j].image.getHeight()
                                    / 24;
                            tilesets[j].rows = tilesets[j].image.getWidth()
                                    / tilesets[j].frameHeight;
                        }
                    }
                }
            }

            if (done) {
                break;
            }
        }

        // Forces the next draw() to repaint the whole buffer with the new images.
        dirty = true;
    }

    /**
     * Reads the layer count (signed), the column and row counts (unsigned, up to 255 each), the
     * tilesets, every layer's tile codes and the collision bits. The fields are filled in that
     * order, and the arrays are sized from the counts read before them.
     */
    private void readHeader(DataInputStream in) throws IOException {
        if (in == null) {
            return;
        }
        layerCount = in.readByte();
        columnCount = GameUtils.toUnsignedInt(in.readByte());
        rowCount = GameUtils.toUnsignedInt(in.readByte());
        // Maps smaller than the screen are centred; larger maps get a margin of 0.
        marginX = Math.max(0, (GameScreen.screenWidth - columnCount * 24) / 2);
        marginY = Math.max(0, (GameScreen.screenHeight - rowCount * 24) / 2);
        tilesets = new MapTile[GameUtils.toUnsignedInt(in.readByte())];
        int tileOffset = 0;

        for (int i = 0; i < tilesets.length; i++) {
            tilesets[i] = new MapTile(this);
            // index is the first global tile number of this tileset, the running sum of earlier
            // frame counts. Example: frame counts 10 and 20 give indices 0 and 10.
            tilesets[i].index = tileOffset;
            MapTile tile = tilesets[i];
            tile.name = in.readUTF();
            tile.frameCount = GameUtils.toUnsignedInt(in.readByte());
            tile.frameWidth = in.readShort();
            tile.frameHeight = in.readShort();
            tile.orientation = in.readByte();
            // The low nibble (flip) and the high nibble (rotation) of the orientation byte
            // together choose one of eight transform codes that MapTile uses when drawing.
            // Unlisted nibble values fall back to the codes in the default branches.
            int flip = tile.orientation & 15;
            int rotation = tile.orientation >> 4 & 15;
            int drawTransform;
            switch (flip) {
                case 1:
                    switch (rotation) {
                        case 1:
                            drawTransform = 4;
                            break;
                        case 2:
                            drawTransform = 2;
                            break;
                        case 4:
                            drawTransform = 7;
                            break;
                        default:
                            drawTransform = 1;
                            break;
                    }
                    break;
                case 2:
                    switch (rotation) {
                        case 1:
                            drawTransform = 7;
                            break;
                        case 2:
                            drawTransform = 1;
                            break;
                        case 4:
                            drawTransform = 4;
                            break;
                        default:
                            drawTransform = 2;
                            break;
                    }
                    break;
                default:
                    switch (rotation) {
                        case 1:
                            drawTransform = 5;
                            break;
                        case 2:
                            drawTransform = 3;
                            break;
                        case 4:
                            drawTransform = 6;
                            break;
                        default:
                            drawTransform = 0;
                            break;
                    }
                    break;
            }

            tile.drawTransform = drawTransform;
            tile.tag = in.readUTF();
            // Each entry is two bytes in the file but takes three here; the third byte starts at 0
            // and is the adjustment that draw() adds to the frame.
            int patchCount = GameUtils.toUnsignedInt(in.readByte());
            if (patchCount > 0) {
                tile.data = new byte[patchCount * 3];

                for (int j = 0; j < patchCount; j++) {
                    tile.data[j * 3] = in.readByte();
                    tile.data[j * 3 + 1] = in.readByte();
                    tile.data[j * 3 + 2] = 0;
                }
            }

            tileOffset += tilesets[i].frameCount;
        }

        // Two bytes per cell per layer, filled layer by layer in row-major order from one byte per
        // cell in the file.
        tileData = new byte[(rowCount * columnCount << 1) * layerCount];

        for (int layerNum = 0; layerNum < layerCount; layerNum++) {
            int baseOffset = layerNum * rowCount * columnCount << 1;

            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < columnCount; col++) {
                    byte tileIndex = in.readByte();
                    int tileCode = GameUtils.toUnsignedInt(tileIndex);
                    byte[] resolved = null;
                    // translate the global tile number into (tileset, frame)
                    if (tileCode != 255) {
                        // Example: with indices 0 and 10 and frame counts 10 and 20, code 15
                        // resolves to tileset 1, frame 5, because 15 - 10 = 5.
                        for (int ti = 0; ti < tilesets.length; ti++) {
                            if (tileCode >= tilesets[ti].index
                                    && tileCode < tilesets[ti].index
                                    + tilesets[ti].frameCount) {
                                int offset = tileCode - tilesets[ti].index;
                                resolved = new byte[]{(byte) ti,
                                    GameUtils.toSignedByte(offset)};
                                break;
                            }
                        }
                    }

                    // Codes that no tileset covers are stored as -1, which reads back as 255 and
                    // is therefore treated as empty.
                    if (resolved == null) {
                        resolved = new byte[]{-1, -1};
                    }

                    tileData[baseOffset + (row * columnCount + col << 1)] = resolved[0];
                    tileData[baseOffset + (row * columnCount + col << 1) + 1] = resolved[1];
                }
            }
        }

        // One bit per cell, rounded up to whole bytes. Example: 10 rows by 13 columns is 130
        // cells, so 16 full bytes plus 1.
        collisionBits = new byte[rowCount * columnCount / 8
                + (rowCount * columnCount % 8 != 0 ? 1 : 0)];

        for (int i = 0; i < collisionBits.length; i++) {
            collisionBits[i] = in.readByte();
        }

        // Sized to match collisionBits so both bitsets share the same indexing.
        markedCells = new byte[collisionBits.length];
    }

    /**
     * Returns null when the stream is already used up or the stored count is zero or negative.
     * Otherwise each MonsterEntity reads its own state from the stream in turn.
     */
    private static MonsterEntity[] readObjects(final DataInputStream in) throws IOException {
        if (in == null || in.available() == 0) {
            return null;
        }
        short count;
        if ((count = in.readShort()) <= 0) {
            return null;
        }
        MonsterEntity[] objects = new MonsterEntity[count];

        for (int i = 0; i < count; i++) {
            objects[i] = new MonsterEntity();
            objects[i].readState(in);
        }

        return objects;
    }

    /**
     * Tests the tile the sprite faces, as returned by getFrontTile, in {column, row} order.
     */
    public final boolean canMoveForward(Sprite sprite) {
        if (sprite == null) {
            return false;
        }
        int[] frontTile = sprite.getFrontTile();
        return isWalkable(frontTile[0], frontTile[1]);
    }

    public final boolean isWalkableAt(int[] coords) {
        if (coords == null) {
            return false;
        }
        return isWalkable(coords[0], coords[1]);
    }

    /**
     * Cells outside the map are blocked. A cell holding any object that is not locked is blocked;
     * locked objects do not block. Otherwise the collision bit decides, and a clear bit means
     * walkable.
     */
    public final boolean isWalkable(int col, int row) {
        if (col < 0 || row < 0 || row >= rowCount || col >= columnCount) {
            return false;
        }

        MonsterEntity[] props = findObjectsAt(col, row, false);
        if (props != null) {
            for (int i = 0; i < props.length; i++) {
                if (!props[i].locked) {
                    return false;
                }
            }
        }

        int bitGroup = (row * columnCount + col) / 8;
        int bitPos = (row * columnCount + col) % 8;
        if (bitGroup >= 0 && bitGroup < collisionBits.length) {
            return (collisionBits[bitGroup] & 1 << bitPos) == 0;
        } else {
            return true;
        }
    }

    public final MonsterEntity[] getObjectsAt(int col, int row) {
        return findObjectsAt(col, row, false);
    }

    /**
     * Scans the objects twice: once to count the matches and once to fill an array of exactly that
     * size. With triggersOnly, only active objects count. Returns null, never an empty array, when
     * nothing matches or there are no objects.
     */
    public final MonsterEntity[] findObjectsAt(int col, int row,
            boolean triggersOnly) {
        if (objects == null || objects.length <= 0) {
            return null;
        }

        int count = 0;
        MonsterEntity[] props;

        int i;
        for (i = 0; i < objects.length; i++) {
            MonsterEntity object = objects[i];
            if (object.getTileX() == col
                    && object.getTileY() == row
                    && (!triggersOnly || object.active)) {
                count++;
            }
        }

        if (count == 0) {
            return null;
        } else {
            i = 0;
            props = new MonsterEntity[count];

            for (int j = 0; j < objects.length; j++) {
                MonsterEntity object = objects[j];
                if (object.getTileX() == col
                        && object.getTileY() == row
                        && (!triggersOnly || object.active)) {
                    props[i] = object;
                    i++;
                }
            }

            return props;
        }
    }

    /**
     * Reloads the sprite of every object that is visible, or that is in state 2 and active, and
     * puts back its saved action, frame, loop count and mirroring, for example after images were
     * released.
     */
    public final void reloadSprites() {
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                MonsterEntity object = objects[i];
                if (object.visible
                        || object.state == 2
                        && object.active) {
                    object.loadSprite();
                    object.setActionRange(object.savedAction,
                            object.savedFrame,
                            object.savedLoopCount,
                            object.savedMirrored);
                }
            }
        }
    }

    public final MonsterEntity findObjectById(int typeId) {
        Sprite match = StageScreen.findActorById(objects,
                typeId);
        if (match != null) {
            return (MonsterEntity) match;
        }
        return null;
    }

    /**
     * Party members are searched first, so a party member wins over a map object with the same
     * typeId.
     */
    public final Hero findCharacterById(int typeId) {
        Hero object;
        if (StageScreen.instance.party != null) {
            for (int i = 0; i < StageScreen.instance.party.length; i++) {
                object = StageScreen.instance.party[i];
                if (object.typeId == typeId) {
                    return object;
                }
            }
        }
        return findObjectById(typeId);
    }

    /**
     * Builds a direction list without checking walkability. Each step moves along the axis with
     * more distance left, and ties go to X. Codes: 0 is +x, 1 is -x, 2 is +y, 3 is -y. Example:
     * (0,0) to (2,1) gives [0, 0, 2].
     */
    public static byte[] buildStraightPath(int startX, int startY, int endX,
            int endY) {
        if (startX == endX && startY == endY) {
            return null;
        }
        byte[] path1 = new byte[GameUtils.absDiff(startX, endX)
                + GameUtils.absDiff(startY, endY)];
        int currentX = startX;
        int currentY = startY;

        for (int stepIndex = 0; currentX != endX || currentY != endY; stepIndex++) {
            int directionX = endX > currentX ? 1 : -1;
            int directionY = endY > currentY ? 1 : -1;
            if (GameUtils.absDiff(currentX, endX) >= GameUtils.absDiff(currentY,
                    endY)) {
                path1[stepIndex] = endX > currentX ? (byte) 0 : (byte) 1;
                currentX += directionX;
            } else {
                path1[stepIndex] = (byte) (endY > currentY ? 2 : 3);
                currentY += directionY;
            }
        }

        return path1;
    }

    // A* search over walkable tiles; nodes are {x, y, cost, direction}
    public final byte[] findPath(int startX, int startY, int endX,
            int endY) {
        // Returns null both when start equals end and when no route exists. The goal itself must
        // be walkable, while the start cell is never checked.
        if (startX == endX && startY == endY) {
            return null;
        }

        Vector openList = new Vector();
        Vector closedList = new Vector();
        int heuristic = GameUtils.manhattanDistance(startX, startY, endX,
                endY);
        // The start node goes straight into the closed list with direction 4; stepBack does not
        // handle 4, and buildPath stops before it reaches the start.
        int[] node = new int[]{startX, startY, heuristic, 4};
        closedList.addElement(node);
        do {
            int currentX = node[0];
            int currentY = node[1];
            // Each neighbour is tagged with the code for the step that reached it: 2 is y-1, 3 is
            // y+1, 0 is x-1, 1 is x+1. stepBack undoes exactly these codes.
            tryAddNode(currentX, currentY - 1, startX, startY, endX, endY, openList,
                    closedList, 2);
            tryAddNode(currentX, currentY + 1, startX, startY, endX, endY, openList,
                    closedList, 3);
            tryAddNode(currentX - 1, currentY, startX, startY, endX, endY, openList,
                    closedList, 0);
            tryAddNode(currentX + 1, currentY, startX, startY, endX, endY, openList,
                    closedList, 1);
            // The search ends when the goal is moved into the closed list, or it gives up with
            // null when the open list runs out.
            node = findLowestCost(openList);
            if (node == null) {
                return null;
            }

            openList.removeElement(node);
            closedList.addElement(node);
        } while (node[0] != endX || node[1] != endY);

        return buildPath(closedList, node, startX, startY);
    }

    /**
     * Adds a walkable cell to the open list, but only if it is in neither list. A node is never
     * re-added or updated with a better route once it is listed.
     */
    private void tryAddNode(int x, int y, int startX, int startY, int endX,
            int endY, Vector openList, Vector closedList,
            int direction) {
        if (!isWalkable(x, y)) {
            return;
        } else {
            int[] openNode;
            if ((openNode = findNode(x, y, openList)) != null) {
                return;
            } else {
                int[] closedNode;
                if ((closedNode = findNode(x, y, closedList)) != null) {
                    return;
                } else {
                    closedNode = new int[4];
                    closedNode[0] = x;
                    closedNode[1] = y;
                    // Score is the Manhattan distance back to the start plus the distance to the
                    // goal, not the length of the route walked so far.
                    closedNode[2] = GameUtils.manhattanDistance(x, y, startX, startY) + GameUtils.manhattanDistance(x, y, endX, endY);
                    closedNode[3] = direction;
                    openList.addElement(closedNode);
                }
            }
        }
    }

    /**
     * Linear scan; on equal scores the earliest-added node wins.
     */
    private static int[] findLowestCost(Vector list) {
        if (list.size() == 0) {
            return null;
        } else {
            int[] bestNode = (int[]) list.elementAt(0);

            for (int i = 1; i < list.size(); i++) {
                int[] node = (int[]) list.elementAt(i);
                if (node[2] < bestNode[2]) {
                    bestNode = node;
                }
            }

            return bestNode;
        }
    }

    /**
     * Walks back from the goal: each node's direction is undone by stepBack, and the predecessor
     * is found in the closed list. The opposite of each direction is collected, goal first. The
     * list is then reversed so that byte 0 is the first move from the start. A predecessor missing
     * from the closed list gives null.
     */
    private byte[] buildPath(Vector closedList, int[] node,
            int startX, int startY) {
        if (node != null && (node[0] != startX || node[1] != startY)) {
            int[] currentNode = stepBack(node[0],
                    node[1], node[3]);
            Vector path = new Vector();
            path.addElement(new Integer(Sprite.opposite(node[3])));

            while (currentNode[0] != startX || currentNode[1] != startY) {
                int[] prevNode;
                if ((prevNode = findNode(currentNode[0],
                        currentNode[1], closedList)) == null) {
                    return null;
                }

                currentNode = stepBack(prevNode[0],
                        prevNode[1], prevNode[3]);
                path.addElement(new Integer(Sprite.opposite(prevNode[3])));
            }

            // Example: start (0,0), goal (1,0). The goal node has direction 1, and stepBack
            // reaches the start at once, so the result is the single byte Sprite.opposite(1).
            byte[] pathBytes = new byte[path.size()];

            for (int i = 0; i < pathBytes.length; i++) {
                pathBytes[i] = ((Integer) path.elementAt(pathBytes.length - 1 - i)).byteValue();
            }

            return pathBytes;
        } else {
            return null;
        }
    }

    /**
     * Linear search by coordinates, so each lookup costs time proportional to the list size.
     */
    private static int[] findNode(int x, int y,
            Vector nodes) {
        for (int i = 0; i < nodes.size(); i++) {
            int[] node;
            if ((node = (int[]) nodes.elementAt(i))[0] == x
                    && node[1] == y) {
                return node;
            }
        }

        return null;
    }

    /**
     * Gives the cell a node was reached from, by reversing the neighbour offsets used in findPath;
     * any code outside 0..3 gives null.
     */
    private static int[] stepBack(int x, int y, int direction) {
        switch (direction) {
            case 0:
                return new int[]{x + 1, y};
            case 1:
                return new int[]{x - 1, y};
            case 2:
                return new int[]{x, y + 1};
            case 3:
                return new int[]{x, y - 1};
            default:
                return null;
        }
    }

    /**
     * Reads the script block from the cached raw data. It is a count byte, then a table of (signed
     * byte id, int size) entries, then the bodies in the same order. The whole table is read
     * before skipping, so the skip starts at the first body. Returns null when load() has not
     * cached the file, when the count is 0, or when the id is absent.
     */
    public final ScriptNode loadScript(int targetScriptId, StageScreen stage) {
        ByteArrayInputStream in = null;
        DataInputStream data = null;

        try {
            if (rawData == null) {
                return null;
            }
            in = new ByteArrayInputStream(rawData);
            data = new DataInputStream(in);
            data.readUTF();
            data.readByte();
            data.readByte();
            // Skips the script block length and the following int that load() also reads.
            data.skip(8L);
            int scriptCount = GameUtils.toUnsignedInt(data.readByte());
            if (scriptCount <= 0) {
                return null;
            }

            int offset = 0;
            boolean isFound = false;

            int i;
            int scriptSize;
            // Example: entries (3,100), (7,40), (9,60) with target 9 sum the sizes before it, 140,
            // and the bodies of ids 3 and 7 are skipped.
            for (i = 0; i < scriptCount; i++) {
                int scriptId = data.readByte();
                scriptSize = data.readInt();
                if (!isFound) {
                    if (targetScriptId == scriptId) {
                        isFound = true;
                    } else {
                        offset += scriptSize;
                    }
                }
            }

            if (!isFound) {
                return null;
            }

            data.skip(offset);
            ScriptNode root = ScriptNode.readNode(data, null);
            // ScriptNode.stage is static, so the most recent load sets the stage for all script
            // nodes.
            ScriptNode.stage = stage;
            return root;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            GameUtils.closeInputStream(data);
            GameUtils.closeInputStream(in);
        }

        return null;
    }

    /**
     * Moves both scroll values one easing step toward the target, as computed by
     * GameUtils.easeTowardPoint.
     */
    public final void easeCameraTo(int targetX, int targetY) {
        int[] position = GameUtils.easeTowardPoint(scrollX, scrollY, targetX,
                targetY);
        scrollX = position[0];
        scrollY = position[1];
    }

    /**
     * Moves each axis by at most speed toward its target on its own; an axis already on target is
     * not touched.
     */
    public final void scrollTowards(int targetX, int targetY,
            int speed) {
        if (targetX != scrollX) {
            scrollX = GameUtils.moveTowards(scrollX, targetX, speed);
        }

        if (targetY != scrollY) {
            scrollY = GameUtils.moveTowards(scrollY, targetY, speed);
        }
    }

    /**
     * Writes the map id byte, the object count in one byte, then for each object its typeId byte
     * followed by its own toBytes() data. An IOException leaves the result null.
     */
    public final byte[] saveState() {
        byte[] data = null;
        ByteArrayOutputStream os;
        DataOutputStream out = new DataOutputStream(os = new ByteArrayOutputStream());

        try {
            out.writeByte(GameUtils.toSignedByte(mapId));
            int count = objects == null ? 0 : objects.length;
            out.writeByte(count);
            if (count > 0) {
                for (int i = 0; i < objects.length; i++) {
                    MonsterEntity object = objects[i];
                    out.writeByte(object.typeId);
                    byte[] entryData = object.toBytes();
                    out.write(entryData);
                }
            }

            data = os.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            GameUtils.closeOutputStream(os);
            GameUtils.closeOutputStream(out);
        }

        return data;
    }

    /**
     * Reads data written by saveState. The map id byte is skipped, and each entry is matched to an
     * object of this map by typeId through findObjectById; that object then reads its own state
     * from the stream.
     */
    public final void restoreState(byte[] data) {
        if (data == null) {
            return;
        }

        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(is);

        try {
            in.readByte();
            short count;
            if ((count = GameUtils.byteToUnsignedShort(in.readByte())) < 0) {
                return;
            }

            for (int i = 0; i < count; i++) {
                int index = in.readByte();
                MonsterEntity object =
                        findObjectById(index);
                if (object != null) {
                    object.restoreState(in);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            GameUtils.closeInputStream(is);
            GameUtils.closeInputStream(in);
        }
    }

    /**
     * Drops every tileset image reference. loadImages reloads exactly the tilesets whose image is
     * null, and it also marks the buffer dirty.
     */
    public final void releaseImages() {
        if (tilesets != null) {
            for (int i = tilesets.length - 1; i >= 0; i--) {
                MapTile tile = tilesets[i];
                tile.image = null;
            }
        }
    }

    /**
     * Releases the objects from last to first; the array itself is kept.
     */
    public final void releaseObjects() {
        if (objects != null) {
            for (int i = objects.length - 1; i >= 0; i--) {
                objects[i].release();
            }
        }
    }
}
