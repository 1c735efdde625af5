/*
 * Shows a centered modal list of wrapped text items, with an optional paged title band, and
 * reports which item was chosen and how the dialog closed. Each constructor stores the title and
 * preset result, then layoutItems wraps the items and sizes and centers the frame. paint draws the
 * rows from the top position (topItem, topOffset). handleKey moves the selection, pages the title
 * or closes the dialog, and calls ensureVisible to keep the selected item in view. Callers run the
 * dialog and then read getResult and getSelectedText, as confirm does.
 */
package unnamed;

import game.GameScreen;

import javax.microedition.lcdui.Graphics;

public final class OptionDialog extends FramePanel {
    private static int outlineColor = 0x59483E;
    private static int shadowColor = 0x2E1C10;
    // 可见行数
    private int visibleRows = 0;
    // 内边距
    private int padding2 = 12;
    // 选中项颜色
    private int selectedColor = 0xFFE44B;
    // 是否可取消
    private boolean cancellable = true;
    // 显示行数组
    private String[][] lines = null;
    // 总显示行数
    private int lineCount = 0;
    // 是否需要滚动条
    private boolean scrolling = false;
    // 当前选中索引
    private int selectedItem = 0;
    // 顶部起始索引
    private int topItem = 0;
    // 顶部起始偏移
    private int topOffset = 0;
    // 标题文本
    private String title = null;
    // 标题行数
    private int titleLineCount = 0;
    // 标题滚动偏移
    private int titleScroll = 0;
    // 标题显示行数
    private int titleVisibleLines = 0;
    // 动画帧计数
    private int animTick = 0;
    
    public OptionDialog(String title, String[] items, boolean cancellable) {
        this(title, items, 4, 1, cancellable);
    }
    
    /**
     * A null or whitespace-only title is dropped, so the dialog gets no title band. initialResult
     * stays the result until a closing key in handleKey sets 0 or 1.
     */
    public OptionDialog(String title, String[] items, int shadowOffset, int initialResult, boolean cancellable) {
        if (title != null && title.trim().length() != 0) {
            this.title = title;
        }
        
        this.cancellable = cancellable;
        this.padding = 4;
        this.result = initialResult;
        this.fillColor = 0x25788A;
        this.foregroundColor = 0;
        this.layoutItems(items);
    }
    
    public OptionDialog(String[] items, boolean cancellable) {
        this(items, 4, 1, cancellable);
    }
    
    public OptionDialog(String[] items, int shadowOffset, int initialResult, boolean cancellable) {
        this.cancellable = cancellable;
        this.padding = 4;
        this.result = initialResult;
        this.fillColor = 0x25788A;
        this.foregroundColor = 0;
        this.layoutItems(items);
    }
    
    /**
     * Two-item OK/Cancel prompt, preset to result 1 when cancellable and 0 otherwise. Returns true
     * only when the dialog ended with result 0 and the first item selected, so the confirm key on
     * the second item gives false.
     */
    public static boolean confirm(String title, boolean cancellable) {
        String[] items = new String[]{"确定", "取消"};
        OptionDialog dialog;
        if (title == null) {
            dialog = new OptionDialog(items, 4, cancellable ? 1 : 0, cancellable);
        } else {
            dialog = new OptionDialog(title, items, 4, cancellable ? 1 : 0, cancellable);
        }
        
        dialog.run();
        return dialog.getResult() == 0 && dialog.getSelectedText().equals("确定");
    }
    
    /**
     * Sizes come from screen fractions: the list may use 4/5 of the screen height, or 8/25 with a
     * title, and the width starts at 4/5 of the screen width. Example, 240x320 with a title:
     * scaledHeight 1280, limit 256 then 512/5=102, width 192, title band 1280*3/25=153. Null items
     * leave lines null and lineCount 0.
     */
    private void layoutItems(String[] items) {
        if (items != null) {
            int scaledHeight = GameScreen.screenHeight << 2;
            int availableHeight = scaledHeight / 5;
            if (this.title != null) {
                availableHeight = (availableHeight << 1) / 5;
            }
            
            int availableWidth = (GameScreen.screenWidth << 2) / 5;
            this.lines = new String[items.length][];
            int totalLines = 0;
            int maxTextWidth = 0;
            
            for(int i = 0; i < items.length; ++i) {
                // Wrapped to the width minus padding2 on both sides; totalLines counts wrapped
                // rows, not items.
                this.lines[i] = GameUtils.wrapText(items[i], GameUtils.defaultFont, availableWidth - 2 * this.padding2);
                totalLines += this.lines[i].length;
                
                for(int j = 0; j < this.lines[i].length; ++j) {
                    maxTextWidth = Math.max(maxTextWidth, GameUtils.defaultFont.stringWidth(this.lines[i][j]));
                }
            }
            
            // Without a title the frame shrinks to the widest wrapped line plus padding; a title
            // keeps the full width for its own wrapping.
            if (this.title == null) {
                availableWidth = Math.min(availableWidth, maxTextWidth + 2 * this.padding2);
            }
            
            if (this.title != null) {
                this.titleLineCount = GameUtils.countLines(this.title, availableWidth - 2 * this.padding2);
                // Title rows that fit in the band after reserving the taller of the arrow and
                // digit images for the page indicator.
                this.titleVisibleLines = (scaledHeight * 3 / 25 - Math.max(GameData.bigArrowImage.getHeight(), GameData.digitsImage.getHeight())) / GameUtils.fontHeight;
            }
            
            this.lineCount = totalLines;
            int maxVisible = availableHeight / GameUtils.fontHeight;
            int listHeight;
            // Too many rows cuts the list to maxVisible and enables the scroll bar; e.g.
            // fontHeight 16 and limit 256 give 16 rows, so 20 wrapped rows scroll.
            if (totalLines > maxVisible) {
                listHeight = maxVisible * GameUtils.fontHeight;
                this.scrolling = true;
            } else {
                listHeight = totalLines * GameUtils.fontHeight;
                this.scrolling = false;
            }
            
            int totalHeight = listHeight + (this.title == null ? 0 : scaledHeight * 3 / 25);
            this.width = availableWidth + 8;
            this.height = totalHeight + 8;
            this.posX = (GameScreen.screenWidth - this.width) / 2;
            this.posY = (GameScreen.screenHeight - this.height) / 2;
            this.visibleRows = Math.min(maxVisible, totalLines);
        }
    }
    
    public final void paint(Graphics g, int x, int y) {
        // animTick runs 0 to 19; animTick/5 (0 to 3) pushes the title arrows outward.
        this.animTick = (this.animTick + 1) % 20;
        int[] oldClip = GameUtils.saveClip(g);
        g.clipRect(this.posX, this.posY, this.width, this.height);
        this.fillBackground(g, x, y);
        if (this.lineCount != 0) {
            int selheight = GameUtils.fontHeight * this.lines[this.selectedItem].length;
            int lx = this.posX + this.padding2;
            int ly = this.posY + 4;
            int lw = this.width - 2 * this.padding2;
            if (this.title != null) {
                g.setColor(0x11F29);
                g.fillRect(x, ly, this.width, (GameScreen.screenHeight << 2) * 3 / 25);
                // The title is shifted up by titleScroll rows and clipped to titleVisibleLines
                // rows, so each page shows the next block.
                GameUtils.drawWrappedText(g, this.title, 0xFFFFFF, ly - this.titleScroll * GameUtils.fontHeight, this.posX + this.padding2, ly, this.width - 2 * this.padding2 - 2 * this.padding, GameUtils.fontHeight * this.titleVisibleLines, true);
                ly += (GameScreen.screenHeight << 2) * 3 / 25 + 1;
                // Page shown is titleScroll/titleVisibleLines+1 of
                // titleLineCount/titleVisibleLines+1; e.g. 7 lines with 3 visible gives pages 1 to
                // 3 as titleScroll steps 0, 3, 6. Arrows sit outside the numbers, offset by digit
                // count times digit width.
                if (this.titleLineCount > this.titleVisibleLines) {
                    GameUtils.drawNumber(g, GameData.digitsImage, this.titleScroll / this.titleVisibleLines + 1, x + this.width / 2 - GameData.digitWidth / 2, ly - 1, 40);
                    GameUtils.drawNumberSeparator(g, GameData.digitsImage, x + this.width / 2, ly - 1, 33);
                    GameUtils.drawNumber(g, GameData.digitsImage, this.titleLineCount / this.titleVisibleLines + 1, x + this.width / 2 + GameData.digitWidth / 2, ly - 1, 36);
                    g.drawImage(GameData.bigArrowImage, x + this.width / 2 - GameData.digitWidth / 2 - (String.valueOf("") + (this.titleScroll + 1)).length() * GameData.digitWidth - 4 - this.animTick / 5, ly - 1, 40);
                    GameUtils.drawImageAligned(g, GameData.bigArrowImage, 2, x + this.width / 2 + GameData.digitWidth / 2 + (String.valueOf(String.valueOf("") + this.titleLineCount / this.titleVisibleLines) + 1).length() * GameData.digitWidth + this.animTick / 5, ly - 1, 36);
                }
            }
            
            // Walks wrapped rows from the top position: offset indexes a line inside the item and
            // rolls over to the next item's first line.
            int item = this.topItem;
            int offset = this.topOffset;
            int row = 0;
            int rowY = ly;
            
            while(row < this.visibleRows) {
                // The highlight box spans all of the selected item's lines but is drawn only at
                // its first line, so it is absent when that line is above the top.
                if (item == this.selectedItem && offset == 0) {
                    g.setColor(0x11F27);
                    g.fillRect(lx, rowY, lw - 1, selheight);
                }
                
                if (item == this.selectedItem) {
                    g.setColor(this.selectedColor);
                } else {
                    g.setColor(this.foregroundColor);
                }
                
                g.drawString(this.lines[item][offset], x + this.width / 2, rowY, 17);
                ++offset;
                if (offset >= this.lines[item].length) {
                    offset = 0;
                    ++item;
                }
                
                ++row;
                rowY += GameUtils.fontHeight;
            }
            
            if (this.scrolling) {
                int before = this.linesBefore(this.topItem);
                GameUtils.drawBar(g, this.lineCount, before + this.topOffset, this.visibleRows, this.posX + this.width - 6, ly, this.height - 4 - ly + y);
            }
            
            this.paintFrame(g);
            GameUtils.restoreClip(g, oldClip);
        }
    }
    
    /**
     * Returns true only for a closing key. Key codes 50/56 ('2'/'8') move the selection with
     * wrap-around, 52/54 ('4'/'6') page the title, 53 ('5') or -6 closes with result 0.
     */
    public final boolean handleKey(int keyCode, int action) {
        switch(keyCode) {
            // Closes with result 1 only when cancellable; otherwise the key is ignored.
            case -7:
                if (this.cancellable) {
                    this.result = 1;
                    return true;
                }
                break;
            case -6:
            case 53:
                this.result = 0;
                return true;
            case 50:
                this.selectedItem = (this.selectedItem - 1 + this.lines.length) % this.lines.length;
                this.ensureVisible();
                break;
            case 52:
                if (this.titleLineCount > this.titleVisibleLines) {
                    // Pages back with wrap over P = titleLineCount/titleVisibleLines+1 pages: page
                    // (p-1+P)%P. Example: 7 lines, 3 visible, P=3, page 0 goes to page 2,
                    // titleScroll 6. Without a title titleLineCount is 0 and nothing changes.
                    this.titleScroll = (this.titleScroll / this.titleVisibleLines - 1 + this.titleLineCount / this.titleVisibleLines + 1) % (this.titleLineCount / this.titleVisibleLines + 1) * this.titleVisibleLines;
                }
                break;
            case 54:
                if (this.titleLineCount > this.titleVisibleLines) {
                    this.titleScroll = (this.titleScroll / this.titleVisibleLines + 1 + this.titleLineCount / this.titleVisibleLines + 1) % (this.titleLineCount / this.titleVisibleLines + 1) * this.titleVisibleLines;
                }
                break;
            case 56:
                this.selectedItem = (this.selectedItem + 1) % this.lines.length;
                this.ensureVisible();
                break;
        }
        
        return false;
    }
    
    private void ensureVisible() {
        // Selected item above the top, or it is the top item but begins above it (topOffset>0):
        // its first line becomes the top row. This also covers wrapping from last to first.
        if (this.selectedItem >= this.topItem && (this.selectedItem != this.topItem || this.topOffset == 0)) {
            int start = this.topItem;
            int startOffset = this.topOffset;
            int target = this.selectedItem;
            // 从顶部位置到选中项末尾的行数
            int distance;
            // Rows from the top position through the selected item's last line; out-of-range
            // positions give -1, so no scrolling.
            if (start < 0 || start >= this.lines.length || target < 0 || target >= this.lines.length || startOffset < 0 || startOffset >= this.lines[start].length) {
                distance = -1;
            } else if (start == target) {
                distance = 0;
            } else {
                distance = this.lines[start].length - startOffset;
                
                for(int i = start + 1; i < target; ++i) {
                    distance += this.lines[i].length;
                }
                
                distance += this.lines[target].length;
            }
            
            // Too far down: walk back from the selected item spending visibleRows on whole items,
            // starting mid-item when the budget ends inside one, so its last line is the bottom
            // row. Example: visibleRows 4, item 5 has 2 lines, item 4 has 3: 2 remain after item
            // 5, 2<3, so topItem 4, topOffset 1.
            if (distance > this.visibleRows) {
                int remaining = this.visibleRows;
                this.topItem = this.selectedItem + 1;
                
                while(remaining > 0) {
                    --this.topItem;
                    if (remaining < this.lines[this.topItem].length) {
                        this.topOffset = this.lines[this.topItem].length - remaining;
                        break;
                    }
                    
                    remaining -= this.lines[this.topItem].length;
                    this.topOffset = 0;
                }
            }
        } else {
            this.topItem = this.selectedItem;
            this.topOffset = 0;
        }
    }
    
    /**
     * Wrapped rows in all items before index; 0 when lines is null or index is out of range.
     */
    private int linesBefore(int index) {
        if (this.lines != null && index >= 0 && index < this.lines.length) {
            int count = 0;
            
            for(int i = 0; i < index; ++i) {
                count += this.lines[i].length;
            }
            
            return count;
        } else {
            return 0;
        }
    }
    
    /**
     * Joins the selected item's wrapped lines with nothing between them; callers compare this with
     * item labels. Null when there are no lines or the index is out of range.
     */
    public final String getSelectedText() {
        if (this.selectedItem >= 0 && this.lines != null && this.selectedItem < this.lines.length) {
            StringBuffer sb = new StringBuffer();
            
            for(int i = 0; i < this.lines[this.selectedItem].length; ++i) {
                sb.append(this.lines[this.selectedItem][i]);
            }
            
            return sb.toString();
        } else {
            return null;
        }
    }
    
    public final int getSelectedIndex() {
        return this.selectedItem;
    }
}
