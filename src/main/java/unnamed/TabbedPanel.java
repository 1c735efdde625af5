/*
 * Hosts several Screen pages beside a vertical column of tabs, with a header strip on top and an
 * optional content Screen shown while no page is open. The constructor and addPage size each
 * Screen into the area right of the tabs and below the header and make this panel its host. The
 * inContent flag decides whether the selected page or the content Screen is painted, named in the
 * header and given keys. selectPage and handleKey flip it, calling onHide on the screen leaving
 * view and onShow on the one entering.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Panel with a header, a column of tabs and a content area
public final class TabbedPanel extends ImagePanel {

    /**
     * Fixed pixel sizes shared by all instances: tab column width, tab height and header strip
     * height.
     */
    private static int tabWidth = 30;
    private static int tabHeight = 17;
    private static int headerHeight = 15;
    private int selectedIndex = 0;
    /**
     * Vertical step between tab tops, recomputed by addPage; paint compares it with tabHeight to
     * choose between plain and overlapping tab layouts.
     */
    private int tabSpacing = 0;
    private Vector pages = new Vector<>();
    private Screen contentPanel = null;
    /**
     * True while the selected page owns the view and the keys; false while the tab column has
     * focus and the content Screen is shown.
     */
    private boolean inContent = false;
    private Image background = null;

    public TabbedPanel(Screen content, int x, int y, int width, int height) {
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
        if (content != null) {
            contentPanel = content;
            // The content area starts after the tab column and header plus two paddings, and ends
            // one padding before the right and bottom edges; if padding were 4 on a 200-wide
            // panel, offsetX is 38 and width 158.
            content.offsetX = tabWidth + padding * 2;
            content.offsetY = headerHeight + padding * 2;
            content.width = this.width - content.offsetX - padding;
            content.height = this.height - content.offsetY - padding;
            content.hostPanel = this;
            content.layout();
        }
        // Soft key type 2, which drawSoftKey in ModalScreen renders with the back icon.
        rightIcon = 2;
        fillColor = 0x00030215;
    }

    /**
     * Add a page (panel) to this tabbed container.
     */
    public final void addPage(Screen page) {
        if (page != null) {
            page.offsetX = tabWidth + padding * 2;
            page.offsetY = headerHeight + padding * 2;
            page.width = this.width - page.offsetX - padding;
            page.height = this.height - page.offsetY - padding;
            page.hostPanel = this;
            page.layout();
            pages.addElement(page);
            if (pages.size() == 1) {
                // A single page gets a spacing equal to the full height, so paint takes the plain
                // stacking branch.
                this.tabSpacing = this.height;
            } else {
                // Spreads the tab tops over the column height minus one tab, so the last tab ends
                // at the column bottom. With height 200 and padding 4 the numerator is 156: three
                // pages give 78 (plain stacking), eleven give 15, below tabHeight, so the tabs
                // overlap.
                tabSpacing = (this.height - padding * 3 - headerHeight - tabHeight) / (pages.size() - 1);
            }
        }
    }

    /**
     * Select page by index, switching into content view.
     */
    public final void selectPage(int index) {
        // Any out-of-range index, including every index when there are no pages, closes all pages
        // and returns to the content Screen with tab focus.
        if (index < 0 || index >= pages.size()) {
            for (int i = 0; i < pages.size(); i++) {
                ((Screen) pages.elementAt(i)).onHide();
            }
            if (contentPanel != null) {
                contentPanel.onShow();
            }
            inContent = false;
            return;
        }
        if (inContent) {
            ((Screen) pages.elementAt(selectedIndex)).onHide();
        }
        selectedIndex = index;
        inContent = true;
        if (contentPanel != null) {
            contentPanel.onHide();
        }
        ((Screen) pages.elementAt(index)).onShow();
    }
    public final void paint(Graphics g, int x, int y) {
        int top;
        int left;
        int w;
        int h;
        Screen content;
        Screen tab;
        // Draw header string
        g.setColor(0x00264885);
        g.fillRect(x + this.padding, y + this.padding, this.width - this.padding * 2, TabbedPanel.headerHeight);
        // The header follows the same choice as the content area: the selected page in content
        // mode, otherwise the content Screen, and nothing if neither exists.
        Screen headerPage = this.inContent ? (Screen) this.pages.elementAt(this.selectedIndex) : this.contentPanel != null ? this.contentPanel : null;
        if (headerPage != null && headerPage.image != null) {
            g.drawImage(headerPage.image, x + this.width / 2, y + this.padding + TabbedPanel.headerHeight / 2, 3);
        } else if (headerPage != null) {
            // With no image, the title is drawn top-anchored and lifted by half a font height so
            // it sits centred in the header.
            GameUtils.drawTextOutline(g, 0, 0x00FFFFFF, headerPage.title, x + this.width / 2, y + this.padding + TabbedPanel.headerHeight / 2 - GameUtils.fontHeight / 2, 17);
        }
        
        top = y + this.padding * 2 + TabbedPanel.headerHeight;
        left = x + this.padding * 2 + TabbedPanel.tabWidth;
        w = x + this.width - this.padding - left;
        h = y + this.height - this.padding - top;
        g.setColor(this.fillColor);
        g.fillRect(left, top, w, h);
        if (this.icon != null) {
            g.drawImage(this.icon, left + (x + this.width - left - this.padding) / 2, top + (y + this.height - top - this.padding) / 2, 3);
        }
        content = null;
        if (this.inContent) {
            content = (Screen) this.pages.elementAt(this.selectedIndex);
        } else if (this.contentPanel != null) {
            content = this.contentPanel;
        }
        if (content != null) {
            content.paint(g, x + content.offsetX, y + content.offsetY);
        }
        // Draw tabs down the left side
        int margin = this.padding;
        int tabX = x + margin;
        int tabY = y + margin * 2 + TabbedPanel.headerHeight;
        int tabH = y + this.height - margin - tabY;
        g.setColor(0x00A39771);
        g.fillRect(tabX, tabY, TabbedPanel.tabWidth, tabH);
        int pageCount = this.pages.size();
        if (pageCount != 0) {
            int tabBaseY = y + this.padding * 2 + TabbedPanel.headerHeight;
            int tabBaseX = x + this.padding;
            // Overlapping layout: tab i is placed counting up from the column bottom, so the last
            // tab ends on the bottom edge and tab 0 lands near the top. Unselected tabs are drawn
            // from last to first, so lower indices cover higher ones, and the selected tab goes
            // last to stay on top. With spacing 15, tab 2 of three starts 17 above the bottom and
            // tab 1 starts 32 above it.
            if (this.tabSpacing < TabbedPanel.tabHeight) {
                for (int i = pageCount - 1; i >= 0; i--) {
                    if (this.selectedIndex != i) {
                        tab = (Screen) this.pages.elementAt(i);
                        TabbedPanel.drawTab(g, tab, tabBaseX, tabBaseY + tabH - (pageCount - 1 - i) * this.tabSpacing - TabbedPanel.tabHeight, TabbedPanel.tabWidth, TabbedPanel.tabHeight, false);
                    }
                }
                this.drawTab(g, (Screen) this.pages.elementAt(this.selectedIndex), tabBaseX, tabBaseY + tabH - (pageCount - 1 - this.selectedIndex) * this.tabSpacing - TabbedPanel.tabHeight, TabbedPanel.tabWidth, TabbedPanel.tabHeight, true);
            } else {
                // Plain layout: tabs are stacked from the column top exactly tabHeight apart, and
                // tabSpacing is ignored.
                for (int i = 0; i < pageCount; i++) {
                    tab = (Screen) this.pages.elementAt(i);
                    int tabYPos = tabBaseY + i * TabbedPanel.tabHeight;
                    if (this.selectedIndex == i) {
                        TabbedPanel.drawTab(g, tab, tabBaseX, tabYPos, TabbedPanel.tabWidth, TabbedPanel.tabHeight, true);
                    } else {
                        TabbedPanel.drawTab(g, tab, tabBaseX, tabYPos, TabbedPanel.tabWidth, TabbedPanel.tabHeight, false);
                    }
                }
            }
        }
        // The frame, divider stripes and soft keys are drawn last so they overdraw the edges of
        // the content and the tabs.
        this.paintFrame(g);
        GameUtils.drawHorizontalStripes(g, this.colors, x + this.padding, y + TabbedPanel.headerHeight + this.padding, this.width - this.padding * 2);
        GameUtils.drawVerticalStripes(g, this.colors, x + this.padding + TabbedPanel.tabWidth, y + this.padding * 2 + TabbedPanel.headerHeight, this.height - this.padding * 3 - TabbedPanel.headerHeight);
        this.paintSoftKeyBar(g, x, y);
    }

    /**
     * Handle key input. When in tab header mode, UP/DOWN select tab,
     * Fire enters content, and Back exits.
     */
    public final boolean handleKey(int key, int keyCode) {
        // A true return tells the caller the panel is finished. With no pages it closes at once,
        // and key -7 closes it from tab mode.
        if (pages.size() == 0) {
            return true;
        }
        if (key == -7 && !inContent) {
            return true;
        }
        Screen current = (Screen) pages.elementAt(selectedIndex);
        // In content mode key -7 only returns to tab focus. Every other key goes to the open page,
        // and a true return from the page closes this whole panel.
        if (inContent) {
            if (key == -7) {
                current.onHide();
                if (contentPanel != null) {
                    contentPanel.onShow();
                }
                inContent = false;
                return false;
            }
            return current.handleKey(key, keyCode);
        }
        // Tab-mode keys are digit characters: '2' moves up and '8' moves down, both wrapping. For
        // example, with three pages, index 0 goes to (0-1+3)%3 = 2. '5' opens the selected page.
        // Moving the selection calls neither onShow nor onHide.
        switch (key) {
            case 0x32:
                selectedIndex = (selectedIndex - 1 + pages.size()) % pages.size();
                break;
            case 0x35:
                inContent = true;
                if (contentPanel != null) {
                    contentPanel.onHide();
                }
                current.onShow();
                break;
            case 0x38:
                selectedIndex = (selectedIndex + 1) % pages.size();
                break;
        }
        return false;
    }

    /**
     * Draw a single tab button -- highlighted if selected, otherwise normal.
     */
    private static void drawTab(Graphics g, Screen tab, int x, int y, int w, int h, boolean selected) {
        // Selected tabs use frames[0] and unselected ones use frames[1] when present, falling back
        // to the title. The selected style adds a white top edge and a two-line bottom edge.
        if (tab == null) {
            return;
        }
        int cx = x + w / 2;
        if (selected) {
            g.setColor(0x00C0BC7F);
            g.fillRect(x, y, w, h);
            if (tab.frames != null && tab.frames[0] != null) {
                g.drawImage(tab.frames[0], cx, y + h / 2, 3);
            } else {
                GameUtils.drawTextOutline(g, 0, 0x00FFFF00, tab.title, cx, y + h / 2 - GameUtils.fontHeight / 2, 17);
            }
            g.setColor(0x00FFFFFF);
            g.drawLine(x, y, x + w, y);
            int bottomY = y + h - 2;
            g.setColor(0x009F945E);
            g.drawLine(x, bottomY, x + w, bottomY);
            g.setColor(0);
            g.drawLine(x, y + h - 1, x + w, y + h - 1);
        } else {
            if (tab.frames != null && tab.frames.length > 1 && tab.frames[1] != null) {
                g.drawImage(tab.frames[1], cx, y + h / 2, 3);
            } else {
                GameUtils.drawTextOutline(g, 0, 0x00FFFFFF, tab.title, cx, y + h / 2 - GameUtils.fontHeight / 2, 17);
            }
            g.setColor(0x00948B64);
            g.drawLine(x, y + h - 1, x + w, y + h - 1);
        }
    }

    /**
     * Override show -- calls super and triggers onShow on the content panel.
     */
    public final void show() {
        super.show();
        if (contentPanel != null) {
            contentPanel.onShow();
        }
    }

    /**
     * Override hide -- calls super and triggers onHide on the content panel.
     */
    public final void hide() {
        super.hide();
        if (contentPanel != null) {
            contentPanel.onHide();
        }
    }

    /**
     * Get the number of pages.
     */
    public final int getPageCount() {
        return this.pages.size();
    }


}
