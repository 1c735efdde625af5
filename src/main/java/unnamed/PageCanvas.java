/*
 * Renders pages described by a server on a MIDP Canvas and drives navigation over them. A
 * background run() fetches a page body through the subclass's fetchText and parses the JSON array
 * into nested Hashtables: forms hold paragraph rows, and rows hold items. It then loads images.
 * paint() lays the rows out, reflows items that overflow into new rows and records the bounds of
 * focusable items as it goes. update() must be called repeatedly: it starts loads when loadState
 * is 1, runs the pendingAction chosen by focus handling, repeats held keys and repaints. Keys and
 * taps set navState, which recordFocusBounds acts on during painting, so most focus changes take
 * effect only through a paint.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Subclasses supply networking, template rendering, action dispatch and page hooks through the
 * abstract methods. initialize must run before the first update or paint, because paint reads the
 * palette and update reads currentPage.
 */
public abstract class PageCanvas 
extends Canvas implements Runnable,CommandListener{
/**
 * Full-screen mode from initialize, applied again when showFormAndWait returns from the text input
 * form.
 */
private boolean fullScreen = true;
    private MIDlet midlet;
    /**
     * Extra key codes treated as left and right soft keys in keyPressed; a value of 0 disables the
     * extra match.
     */
    private   int leftKeyCode;
    private   int rightKeyCode;
    /**
     * Size of the drawing area; initialize falls back to getWidth and getHeight when it is given
     * 0.
     */
    public  int canvasWidth;
    public  int canvasHeight;
    public static String[] lkFields = new String[]{"lk_status", "lk_value"};
    /**
     * Start URL passed to initialize; the first page request is built from it.
     */
    public String baseUrl = "";
    public String template = "";
    /**
     * Header attributes of the loaded page: background, refresh settings, soft key texts and URLs
     * and the cipher key. Each header component replaces it, and paint reads it for the soft key
     * bar.
     */
    public Hashtable pageState;
    /**
     * Form Hashtables in page order, each with a body Vector of paragraph rows whose body Vectors
     * hold the items. paint mutates this tree when it reflows rows that overflow.
     */
    public Vector forms;
    /**
     * Maps image URL to Image; an entry that is still the shared blankImage is one that loadImages
     * has yet to fetch.
     */
    public Hashtable imageCache;
    public int lineHeight = 0;
    /**
     * Topmost allowed scroll offset: every clamp keeps scrollOffset at or below it. initialize
     * sets it to 0, and the alert box and loading bar are drawn raised by it.
     */
    private int scrollLimit = 20;
    /**
     * Palette that JSON color indexes resolve against in parseColor; indexes 0 through 9 are also
     * read directly, so it needs at least ten entries.
     */
    private int[] colors = null;
    /**
     * Index into forms of the form holding the focused item, updated while painting; submit and
     * radio/checkbox handling read it.
     */
    public int formIndex = 0;
    /**
     * Running y position in content coordinates during a paint, reset to 0 each frame and advanced
     * by each row and form height.
     */
    private int contentHeight = 0;
    /**
     * x position where the next item of the current row starts; reset to 0 at each row and
     * advanced by each item's width.
     */
    private int lineX = 0;
    /**
     * Content height measured by the last complete paint, used for scroll clamping and the scroll
     * bar.
     */
    private int totalHeight = 0;
    public Command okCommand;
    public Command backCommand;
    /**
     * Page request maps built by buildPage; navigateTo copies currentPage into previousPage so the
     * "back" command can reload it.
     */
    public Hashtable currentPage;
    public Hashtable previousPage;
    /**
     * Item Hashtable holding focus, matched by identity against focusItems and against the items
     * being painted.
     */
    private Hashtable focusedItem = null;
    /**
     * Focusable items in paint order; focusBounds holds, at the same index, a Hashtable of their
     * screen x, y, width and height.
     */
    private Vector focusItems;
    private Vector focusBounds;
    /**
     * Navigation request handled in recordFocusBounds: 1 next item, 2 previous item, 3 activate
     * the focused item, 6 page down, 7 page up, 4 rebuild the focus lists on the next paint, 5
     * collecting during a paint, -1 collected and idle.
     */
    private byte navState = 0;
    private long nextActionTime = 50;
    /**
     * Position of the moving segment in the loading bar, advanced 2 px per frame and wrapped at
     * the bar width.
     */
    private int scrollBarOffset = 0;
    /**
     * Vertical shift added to every content y while drawing; it drops below scrollLimit as the
     * page scrolls down and is clamped so it never exceeds scrollLimit.
     */
    private int scrollOffset = 0;
    /**
     * Message shown in a centered box over the page; while it is set, the next key or tap only
     * dismisses it.
     */
    public String alertText = null;
    /**
     * 0 idle, 1 load requested (the next update starts a loader thread), 2 loading. Reflow and
     * input handling wait until it is back to 0.
     */
    public byte loadState;
    /**
     * Action for update to carry out outside paint: 1 edit the focused input, 2 follow the focused
     * link, image or select, 3 submit the form, 4 follow the popup choice, 0 none. processKey
     * ignores keys while it is nonzero.
     */
    private byte pendingAction;
    /**
     * Game action of the held key, or 9 and 10 for soft keys. update replays it every 132 ms until
     * keyReleased clears it, and handlers that finish an action reset it so the action does not
     * repeat.
     */
    private static int keyAction = 0;
    /**
     * Forces the loading bar to show even when no load is running.
     */
    public boolean showLoading = false;
    /**
     * Option list drawn over the page while its status is "1"; choosing an enabled entry sets
     * pendingAction 4. Each header component clears it.
     */
    public Hashtable popupPage;
    /**
     * Name/value pairs taken from the header's funstr field, rebuilt on every header.
     */
    public Hashtable extraParams = new Hashtable();
    /**
     * Last pointer y seen by pointerPressed or pointerDragged, used to turn drag movement into
     * scrolling.
     */
    private int lastPointerY;
    private int dragDelta;
    private boolean dragging = false;
    /**
     * Alert box colors: fill, three border rings from outside in, then text.
     */
    private int[] popupColors;
    /**
     * Option list colors: background, frame, row outline, selected row fill, enabled text,
     * disabled text.
     */
    private int[] menuColors;
    /**
     * Focused item colors: fill, fixed border, and a border shown during the second half of each
     * second; -1 keeps the item's own border.
     */
    private int[] focusColors;
    /**
     * Tap position waiting for paintOptionList to hit-test it against the open list on the next
     * paint; both are reset after a hit.
     */
    private int clickX;
    private int clickY;
    /**
     * Time of the last key processing; update replays the held key only once more than 132 ms have
     * passed.
     */
    private long lastKeyTime = 0;
    /**
     * Soft key texts and URLs stashed by saveSoftKeys while an option list is open, and put back
     * by restoreSoftKeys.
     */
    private String savedRightText = "";
    private String savedRightUrl = "";
    private String savedLeftText = "";
    private String savedLeftUrl = "";
    /**
     * 16x16 placeholder shared by every unfetched cache entry and returned for missing images;
     * loadImages finds unfetched entries by identity with it.
     */
    private static Image blankImage = Image.createImage(16, 16);
    /**
     * Keys used both for fields of the JSON components and for the item Hashtables built from
     * them.
     */
    private static String componentAttr = "component";
    private static String bgColorAttr = "background-color";
    private static String widthAttr = "width";
    private static String heightAttr = "height";
    public static String bodyKey = "body";
    private static String actionAttr = "action";
    public static String targetKey = "target";
    private static String borderColorAttr = "bordercolor";
    private static String alignAttr = "align";
    public static String typeKey = "type";
    private static String valueAttr = "value";
    public static String nameKey = "name";
    private static String maxLengthAttr = "maxlength";
    private static String formatAttr = "format";
    private static String textAttr = "text";
    private static String colorAttr = "color";
    private static String moveXAttr = "moveX";
    private static String aspectAttr = "aspect";
    private static String underlinedAttr = "underlined";
    private static String borderWidthAttr = "borderwidth";
    public static String hrefKey = "href";
    private static String srcAttr = "src";
    private static String refreshCountAttr = "refresh-count";
    private static String refreshUrlAttr = "refresh-url";
    /**
     * Time at which the page finished loading, stored as a string; "0" means the refresh is not
     * armed.
     */
    private static String refreshStartKey = "st";
    /**
     * Key for a bounds rectangle's x and also for a select's list position, read by
     * paintOptionList.
     */
    public static String xKey = "sx";
    private static String yKey = "sy";
    public static String leftTextKey = "lt";
    public static String rightTextKey = "rt";
    public static String rightUrlKey = "rturl";
    public static String leftUrlKey = "lturl";
    public static String textsKey = "texts";
    public static String valueIndexKey = "vid";
    public static String onChangeKey = "onchange";
    public static String valuesKey = "values";
    public static String statusKey = "status";
    public static String checkedKey = "checked";
    private static String encryptAttr = "encrypt";
    private static String cipherKeyAttr = "mistr";
    private static String permissionAttr = "popedom";
    private static String altAttr = "alt";
    private static String listSizeAttr = "lsize";
    public static String dataKey = "data";
    private static String headerTag = "header";
    private static String formTag = "form";
    private static String paragraphTag = "p";
    private static String messageTag = "msg";
    /**
     * Every string is measured and drawn with this font, so wrapping and widths depend on it
     * alone.
     */
    public final static Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Text input form shown by showFormAndWait; commandAction compares against it to recognise its
     * commands.
     */
    private Form inputForm;
    private TextField inputField = null;
    /**
     * Keeps showFormAndWait's polling loop running until commandAction clears it.
     */
    private boolean waitingForInput = false;
    /**
     * Lowercase only, so parseHex skips uppercase hex letters.
     */
    private static char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    /**
     * smsResult is set to smsPrefix plus "p" after a message has been sent.
     */
    public static String smsPrefix = "";
    public static String smsResult = "";

    /**
     * Stores the screen settings and palette, derives the popup, menu and focus color sets, loads
     * the template and queues the first page load. A width or height of 0 means the canvas size.
     */
    public final void initialize(MIDlet midlet, int width, int height, int rc, int leftKeyCode, int rightKeyCode, String url, String version, int[] colors, boolean fullScreen) {
        setFullScreenMode(fullScreen);
        this.midlet = midlet;
        this.canvasWidth = width;
        this.canvasHeight = height;
        this.leftKeyCode = leftKeyCode;
        this.rightKeyCode = rightKeyCode;
        this.scrollLimit = 0;
        if (this.canvasWidth == 0) {
            this.canvasWidth = getWidth();
        }

        if (this.canvasHeight == 0) {
            this.canvasHeight = getHeight();
        }

        this.baseUrl = url;
        this.colors = colors;
        // Color sets are built from palette entries only when still null, so the palette picks
        // them once.
        if (this.popupColors == null) {
            this.popupColors = new int[]{colors[5], colors[1], colors[5], colors[5], colors[0]};
        }

        if (this.menuColors == null) {
            this.menuColors = new int[]{colors[0], colors[6], colors[2], colors[9], colors[1], colors[8]};
        }

        if (this.focusColors == null) {
            this.focusColors = new int[]{colors[9], -1, -1};
        }
        this.fullScreen = fullScreen;
        this.imageCache = new Hashtable();
        this.lineHeight = textFont.getHeight();
        // Command types 4 and 2 are the MIDP OK and BACK constants; the same objects are compared
        // in commandAction.
        this.okCommand = new Command("OK", 4, 0);
        this.backCommand = new Command("BACK", 2, 1);
        this.template = readResource("/t.lk");
        this.template = replaceAll(this.template, "${v}", version);
        // loadState 1 makes the next update start the loader thread for this page.
        this.currentPage = this.buildPage(url, (String)null, (byte[])null, 0);
        this.loadState = 1;
    }

    /**
     * Draws in this order: background, layer 1 hook, forms with focus collection, refresh check,
     * alert, loading bar, soft key bar, layer 2 hook, scroll bar, then any open option list on
     * top. An exception anywhere abandons the rest of the frame silently.
     */
    protected void paint(Graphics g) {
        try {
            g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
            g.setFont(textFont);
            // A page background of -1 means none was given, so the first palette entry is used.
            int bgColor = this.pageState == null ? -1 : Integer.parseInt(this.pageState.get(bgColorAttr).toString());
            if (bgColor == -1) {
                bgColor = this.colors[0];
            }

            g.setColor(bgColor);
            g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            this.paintLayer(g, (byte)1);
            this.contentHeight = 0;
            if (this.forms != null) {
                // Lists are rebuilt from scratch when missing or when navState 4 asks for it;
                // navState 5 makes recordFocusBounds append during this paint.
                if (this.focusItems == null || this.navState == 4) {
                    this.focusItems = new Vector();
                    this.focusBounds = new Vector();
                    this.navState = 5;
                }

                for(int formNo = 0; formNo < this.forms.size(); ++formNo) {
                    this.paintForm(g, (Hashtable)this.forms.elementAt(formNo), formNo);
                }

                // Auto refresh: for example, with refresh-count 30 the page reloads once 30000 ms
                // have passed since the load stamped st.
                long refreshStart = Long.parseLong(this.pageState.get(refreshStartKey).toString());
                long refreshPeriod = Long.parseLong(this.pageState.get(refreshCountAttr).toString()) * 1000;
                if (refreshStart > 0 && refreshPeriod > 0 && System.currentTimeMillis() - refreshStart >= refreshPeriod) {
                    // An empty refresh-url still sets loadState 1, which reloads currentPage as it
                    // stands.
                    if (this.pageState.get(refreshUrlAttr) != null && !"".equals(this.pageState.get(refreshUrlAttr))) {
                        this.currentPage = this.buildPage(this.pageState.get(refreshUrlAttr).toString(), (String)null, (byte[])null, 0);
                    }

                    this.loadState = 1;
                    // Resetting st to "0" disarms the refresh until the next load stamps a new
                    // time.
                    this.pageState.put(refreshStartKey, "0");
                }
            }

            this.totalHeight = this.contentHeight;
            // Collection finished for this frame; -1 stops later paints from appending duplicates.
            if (this.navState == 5) {
                this.navState = -1;
            }

            g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
            int alertHeight = 0;
            String[] alertLines;
            int i;
            if (this.alertText != null && !this.alertText.equals("")) {
                // Alert text wraps at three quarters of the canvas width; the box width is the
                // widest line plus 6.
                alertLines = wrapText(this.alertText, textFont, this.canvasWidth / 4 * 3);
                i = 0;

                for(alertHeight = 0; alertHeight < alertLines.length; ++alertHeight) {
                    if (i < textFont.stringWidth(alertLines[alertHeight])) {
                        i = textFont.stringWidth(alertLines[alertHeight]);
                    }
                }

                i += 6;
                alertHeight = this.lineHeight * alertLines.length;
                int x = (this.canvasWidth - i) / 2;
                // Centered vertically, then raised by scrollLimit; for example, canvas height 320
                // with two 14 px lines gives y = (320 - 28) / 2 = 146 when scrollLimit is 0.
                int y = (this.canvasHeight - alertHeight) / 2 - this.scrollLimit;
                g.setColor(this.popupColors[0]);
                g.fillRect(x - 6, y - 2, i + 12, alertHeight + 4);
                g.setColor(this.popupColors[1]);
                g.drawRect(x - 6, y - 2, i + 12, alertHeight + 4);
                g.setColor(this.popupColors[2]);
                g.drawRect(x - 5, y - 1, i + 10, alertHeight + 2);
                g.setColor(this.popupColors[3]);
                g.drawRect(x - 4, y, i + 8, alertHeight);
                g.setColor(this.popupColors[4]);

                for(int j = 0; j < alertLines.length; ++j) {
                    g.drawString(alertLines[j], x, y + this.lineHeight * j, 0);
                }
            }

            if (this.loadState != 0 && !getString(hrefKey, this.currentPage).startsWith("file://") || this.showLoading) {
                i = this.canvasWidth / 2;
                // Bar is half the canvas wide, centered, and sits below the middle by half the
                // alert height plus 10 so it clears any alert.
                g.setClip(this.canvasWidth - i >> 1, (this.canvasHeight - 10 >> 1) + alertHeight / 2 + 10 - this.scrollLimit, i, 10);
                g.setColor(16777215);
                g.fillRect(this.canvasWidth - i >> 1, (this.canvasHeight - 10 >> 1) + alertHeight / 2 + 10 - this.scrollLimit, i - 1, 9);
                g.setColor(394086);
                g.drawRect(this.canvasWidth - i >> 1, (this.canvasHeight - 10 >> 1) + alertHeight / 2 + 10 - this.scrollLimit, i - 1, 9);
                g.setClip((this.canvasWidth - i >> 1) + 2, (this.canvasHeight - 10 >> 1) + 2 + alertHeight / 2 + 10 - this.scrollLimit, i - 4, 6);
                // A segment a quarter of the bar wide slides right 2 px per frame inside the inner
                // clip and restarts at 0 after crossing the bar.
                g.fillRect((this.canvasWidth - i >> 1) + this.scrollBarOffset, (this.canvasHeight - 10 >> 1) + 2 + alertHeight / 2 + 10 - this.scrollLimit, i / 4, 6);
                this.scrollBarOffset += 2;
                if (this.scrollBarOffset >= i) {
                    this.scrollBarOffset = 0;
                }
            }

            // Soft key bar is lineHeight + 2 tall along the bottom, with the left text at x 5 and
            // the right text right-aligned 5 px from the edge.
            String leftText = this.pageState == null ? "" : this.pageState.get(leftTextKey).toString();
            String rightText = this.pageState == null ? "" : this.pageState.get(rightTextKey).toString();
            g.setColor(this.colors[7]);
            g.fillRect(0, this.canvasHeight - (this.lineHeight + 2), this.canvasWidth, this.lineHeight + 2);
            g.setColor(this.colors[0]);
            g.drawString(leftText, 5, this.canvasHeight - (this.lineHeight + 2) + (this.lineHeight + 2 - textFont.getHeight() >> 2), 0);
            g.drawString(rightText, this.canvasWidth - 5 - textFont.stringWidth(rightText), this.canvasHeight - (this.lineHeight + 2) + (this.lineHeight + 2 - textFont.getHeight() >> 2), 0);
            this.paintLayer(g, (byte)2);
            if (this.totalHeight > this.canvasHeight - (this.lineHeight + 2)) {
                g.setColor(this.colors[5]);
                // Thumb y is proportional to scroll; for example, view 304, track 279, totalHeight
                // 600 and scrollOffset -100 give 100 * 279 / (600 - 279) = 86.
                i = -1 * this.scrollOffset * (this.canvasHeight - (this.lineHeight + 2) - 25) / (this.totalHeight - (this.canvasHeight - (this.lineHeight + 2) - 25));
                // Once the content end is on screen, the thumb is pinned to the bottom of the
                // track.
                if (this.totalHeight + this.scrollOffset <= this.canvasHeight) {
                    i = this.canvasHeight - (this.lineHeight + 2) - 25;
                }

                g.fillRect(this.canvasWidth - 3, i, 3, 25);
            }

            // Open lists are drawn last so they cover the page, and painting them also handles
            // pending taps.
            if (this.focusedItem != null && "select".equals(this.focusedItem.get(typeKey)) && "1".equals(this.focusedItem.get(statusKey))) {
                this.paintOptionList(g, this.focusedItem);
            }

            if (this.popupPage != null && "1".equals(this.popupPage.get(statusKey))) {
                this.paintOptionList(g, this.popupPage);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Hook for subclasses to draw extra layers; called with 1 before the forms and with 2 after
     * the soft key bar.
     */
    public void paintLayer(Graphics g, byte type) {
    }

    /**
     * Lays out one form's rows from contentHeight downward. Rows entirely outside the view only
     * add their height. Rows and forms whose content ends up taller than their stored height have
     * the measured height written back, so later paints reserve it.
     */
    private void paintForm(Graphics g, Hashtable form, int formIndex) {
        int formHeight = resolveSize(this.canvasHeight, Integer.parseInt(form.get(heightAttr).toString()));
        int formColor = Integer.parseInt(form.get(bgColorAttr).toString());
        Vector paras = (Vector)form.get(bodyKey);
        int formTop = this.contentHeight;
        // Clip starts at the visible top of the form; near the bottom edge its height is cut to
        // what remains on screen plus one line.
        g.setClip(0, this.contentHeight + this.scrollOffset > 0 ? this.contentHeight + this.scrollOffset : 0, this.canvasWidth, this.contentHeight + formHeight + this.scrollOffset <= this.canvasHeight ? formHeight : this.canvasHeight - this.contentHeight + this.lineHeight - this.scrollOffset);
        if (formColor != -1) {
            g.setColor(formColor);
            g.fillRect(0, this.scrollOffset + this.contentHeight, this.canvasWidth, formHeight);
        }

        if (paras != null) {
            for(int j = 0; j < paras.size(); ++j) {
                Hashtable para = (Hashtable)paras.elementAt(j);
                int itemHeight = resolveSize(this.canvasHeight, Integer.parseInt(para.get(heightAttr).toString()));
                int paraColor = Integer.parseInt(para.get(bgColorAttr).toString());
                int borderColor = Integer.parseInt(para.get(borderColorAttr).toString());
                // Only rows that overlap the screen vertically are drawn; their clip is cut the
                // same way as the form's.
                if (this.contentHeight + this.scrollOffset + itemHeight >= 0 && this.contentHeight + this.scrollOffset <= this.canvasHeight) {
                    g.setClip(0, this.contentHeight + this.scrollOffset > 0 ? this.contentHeight + this.scrollOffset : 0, this.canvasWidth, this.contentHeight + itemHeight + this.scrollOffset <= this.canvasHeight ? itemHeight : this.canvasHeight - this.contentHeight + this.lineHeight - this.scrollOffset);
                    Vector items = (Vector)para.get(bodyKey);
                    int paraTop = this.contentHeight;
                    if (paraColor != -1) {
                        g.setColor(paraColor);
                        g.fillRect(0, this.scrollOffset + this.contentHeight, this.canvasWidth, itemHeight);
                    }

                    if (borderColor != -1) {
                        g.setColor(borderColor);
                        g.drawRect(0, this.scrollOffset + this.contentHeight, this.canvasWidth - 1, itemHeight - 1);
                    }

                    this.lineX = 0;
                    if (items != null) {
                        for(int k = 0; k < items.size(); ++k) {
                            Hashtable item = (Hashtable)items.elementAt(k);
                            String type = item.get(typeKey).toString();
                            if (type.equals("image")) {
                                int cellWidth = resolveSize(this.canvasWidth, Integer.parseInt(item.get(widthAttr).toString()));
                                int cellHeight = resolveSize(this.canvasHeight, Integer.parseInt(item.get(heightAttr).toString()));
                                String imageUrl = item.get(srcAttr).toString();
                                int align = Integer.parseInt(item.get(alignAttr).toString());
                                int border = Integer.parseInt(item.get(borderColorAttr).toString());
                                int innerBorder = Integer.parseInt(item.get(borderColorAttr + "1").toString());
                                Image image = this.getImage(imageUrl);
                                // A cell smaller than its image grows to the image size plus 2.
                                if (cellWidth < image.getWidth()) {
                                    cellWidth = image.getWidth() + 2;
                                }

                                if (cellHeight < image.getHeight()) {
                                    cellHeight = image.getHeight() + 2;
                                }

                                // An image that does not fit the rest of the row, and is narrower
                                // than the screen, starts a new row. While loading it is skipped
                                // for this frame instead, so the tree is not reshaped mid-load.
                                if (this.canvasWidth - this.lineX < cellWidth && image.getWidth() < this.canvasWidth) {
                                    if (this.loadState == 1 || this.loadState == 2) {
                                        continue;
                                    }

                                    // move this image and the rest of the row into a new row below
                                    Hashtable newPara;
                                    (newPara = this.copyAttributes(para)).put(bodyKey, new Vector());
                                    Vector newItems = (Vector)newPara.get(bodyKey);
                                    newItems.addElement(this.copyAttributes(item));
                                    moveTail(newItems, (Vector)para.get(bodyKey), k);
                                    insertAfter(newPara, (Vector)form.get(bodyKey), j);
                                    continue;
                                }

                                // align 0 puts the image at the cell's left edge, 2 at its right,
                                // anything else centers it; see alignOffset.
                                int imageX = this.lineX + alignOffset(align, image.getWidth(), cellWidth);
                                int imageY = this.scrollOffset + this.contentHeight;
                                g.setClip(imageX, imageY, image.getWidth(), image.getHeight());
                                g.drawImage(image, imageX, imageY, 0);
                                this.lineX += cellWidth;
                                // A focused image draws both borders in the highlight color.
                                if (this.focusedItem == item) {
                                    border = this.colors[9];
                                    innerBorder = border;
                                }

                                if (border != -1) {
                                    g.setColor(border);
                                    g.drawRect(imageX, imageY, image.getWidth() - 1, image.getHeight() - 1);
                                }

                                if (innerBorder != -1) {
                                    g.setColor(innerBorder);
                                    g.drawRect(imageX + 1, imageY + 1, image.getWidth() - 3, image.getHeight() - 3);
                                    g.drawRect(imageX + 2, imageY + 2, image.getWidth() - 5, image.getHeight() - 5);
                                }

                                // A row shorter than its image cell takes the cell height, stored
                                // back so the next paint reserves it.
                                if (cellHeight > resolveSize(this.canvasHeight, Integer.parseInt(para.get(heightAttr).toString()))) {
                                    para.put(heightAttr, String.valueOf(cellHeight));
                                }

                                // Only images with an href become focusable.
                                if (!"".equals(item.get(hrefKey))) {
                                    this.recordFocusBounds(item, imageX, imageY, image.getWidth(), image.getHeight(), formIndex);
                                }
                            } else if (!type.equals("hidden")) {
                                this.paintElement(g, item, para, form, formIndex, j, k);
                            }
                        }
                    }

                    // Content that grew past the row's stored height, for example from reflow,
                    // updates that height.
                    if (this.contentHeight - paraTop > itemHeight) {
                        para.put(heightAttr, String.valueOf(this.contentHeight - paraTop));
                    }
                }

                this.contentHeight += itemHeight;
            }
        }

        // A form with less content than its declared height still takes that height; for example,
        // declared 100 with 60 used leaves contentHeight at formTop + 100.
        if (this.contentHeight - formTop > formHeight) {
            form.put(heightAttr, String.valueOf(this.contentHeight - formTop));
        } else {
            this.contentHeight = formTop + formHeight;
        }

    }

    private static void drawText(Graphics g, String text, int x, int y) {
        g.drawString(text, x, y, 0);
    }

    /**
     * Draws one non-image item at lineX, or splits its text across new rows when it does not fit.
     * Records the item's final width and height in the item and raises the row height if needed.
     * Focusable types register their bounds.
     */
    private void paintElement(Graphics g, Hashtable item, Hashtable para, Hashtable form, int formIndex, int paraIndex, int itemIndex) {
        String type = item.get(typeKey).toString();
        String originText = item.get(textAttr).toString();
        if (type.equals("submit") || type.equals("input")) {
            originText = item.get(valueAttr).toString();
        }

        if (type.equals("select")) {
            // A select shows its current choice: vid 0 picks the first entry of texts, padded with
            // a leading space and followed by an arrow.
            originText = " " + getNthItem(item.get(textsKey).toString(), Integer.parseInt(item.get(valueIndexKey).toString()) + 1) + "↓";
        }

        String elementText = originText;
        int textColor;
        // A text color of -1 falls back to 0.
        if ((textColor = Integer.parseInt(item.get(colorAttr).toString())) == -1) {
            textColor = 0;
        }

        int bgColor = Integer.parseInt(item.get(bgColorAttr).toString());
        int bdColor = Integer.parseInt(item.get(borderColorAttr).toString());
        int maxWidth = resolveSize(this.canvasWidth, Integer.parseInt(item.get(widthAttr).toString()));
        int elementHeight = resolveSize(this.canvasHeight, Integer.parseInt(item.get(heightAttr).toString()));
        int elementAlign = Integer.parseInt(item.get(alignAttr).toString());
        int moveX = Integer.parseInt(item.get(moveXAttr).toString());
        int aspect = Integer.parseInt(item.get(aspectAttr).toString());
        // The box widens to the full text width when the declared width is smaller.
        if (textFont.stringWidth(elementText) > maxWidth) {
            maxWidth = textFont.stringWidth(elementText);
        }

        // Items with text, and every input, are at least one line plus 1 px tall.
        if (this.lineHeight > elementHeight && (elementText.length() > 0 || "input".equals(type))) {
            elementHeight = this.lineHeight + 1;
        }

        int drawY = this.contentHeight + this.scrollOffset > 0 ? this.contentHeight + this.scrollOffset : 0;
        int clipHeight = this.contentHeight + elementHeight + this.scrollOffset <= this.canvasHeight ? elementHeight : this.canvasHeight - this.contentHeight + this.lineHeight - this.scrollOffset;
        g.setClip(this.lineX, drawY, maxWidth, clipHeight);
        int available = this.canvasWidth - this.lineX;
        // Inputs are narrowed to the rest of the row instead of overflowing it.
        if (type.equals("input") && maxWidth > available) {
            maxWidth = available;
        }

        // Split when the text is wider than the space left and the item is a label or no more than
        // half the row remains, or when the text has an explicit newline.
        if (available < textFont.stringWidth(elementText) && (type.equals("label") || available <= this.canvasWidth >> 1) || elementText.indexOf("\n") != -1) {
            // Reshaping is skipped while a load is queued or running; the item is not drawn this
            // frame.
            if (this.loadState == 1 || this.loadState == 2) {
                return;
            }

            // split the text over new rows inserted after this one
            String remainingText = "";
            if (type.equals("label")) {
                // Labels keep the part that fits the remaining width in the current row; other
                // types move their whole text.
                remainingText = wrapText(elementText, textFont, available)[0];
            }

            String boxesText = elementText.substring(remainingText.length(), elementText.length());
            // The rest is wrapped at the full canvas width, one item copy per line.
            String[] boxLines = wrapText(boxesText, textFont, this.canvasWidth);
            Hashtable newRow;
            (newRow = this.copyAttributes(para)).put(bodyKey, new Vector());
            Vector vectorRow = (Vector)newRow.get(bodyKey);

            for(int i = 0; i < boxLines.length; ++i) {
                // An empty first line, which happens when a label's first segment already took all
                // the text up to the break, gets no box.
                if (i != 0 || boxLines[0] != null && !"".equals(boxLines[0])) {
                    Hashtable lineBox = this.copyAttributes(item);
                    if (boxLines.length > 1) {
                        // With several lines, each is padded with spaces up to the canvas width,
                        // so each copy fills a row and pushes the next onto its own row by the
                        // same split rule.
                        while(textFont.stringWidth(boxLines[i] + " ") <= this.canvasWidth) {
                            boxLines[i] = boxLines[i] + " ";
                        }
                    }

                    lineBox.put(textAttr, boxLines[i]);
                    vectorRow.addElement(lineBox);
                }
            }

            // The original item and everything after it leave the current row; the new row,
            // holding the line copies followed by those items, goes directly below.
            moveTail(vectorRow, (Vector)para.get(bodyKey), itemIndex);
            insertAfter(newRow, (Vector)form.get(bodyKey), paraIndex);
            if (!"".equals(remainingText)) {
                // Kept after moveTail, so the fitting label segment ends the shortened row.
                Hashtable remainingBox = this.copyAttributes(item);
                remainingBox.put(textAttr, remainingText);
                ((Vector)para.get(bodyKey)).addElement(remainingBox);
            }
        } else {
            int textX = this.lineX + alignOffset(elementAlign, textFont.stringWidth(elementText), maxWidth);
            int rowY = this.scrollOffset + this.contentHeight;
            int textWidth = textFont.stringWidth(elementText);
            // Text wider than the remaining row is limited to that width; the marquee below
            // scrolls the rest into view.
            if (textWidth > available) {
                textWidth = available;
                maxWidth = available;
            }

            int width = available - textWidth;
            if (this.focusedItem == item) {
                bgColor = this.focusColors[0];
                if (this.focusColors[1] != -1) {
                    bdColor = this.focusColors[1];
                }

                // The third focus color blinks, showing during the second half of every second.
                if (this.focusColors[2] != -1 && System.currentTimeMillis() % 1000L > 500L) {
                    bdColor = this.focusColors[2];
                }

                // scroll text that is wider than its box back and forth
                if (textFont.stringWidth(elementText) > textWidth) {
                    // moveX slides the text left 1 px per paint until its right end comes within
                    // 10 px of the row edge, then slides right until it is 10 px past the start,
                    // and repeats. State is kept in the item across paints.
                    if (aspect == 0) {
                        --moveX;
                        if (moveX + textFont.stringWidth(elementText) < width + textWidth - 10) {
                            aspect = 1;
                        }
                    } else {
                        ++moveX;
                        if (moveX > 10) {
                            aspect = 0;
                        }
                    }

                    item.put(moveXAttr, String.valueOf(moveX));
                    item.put(aspectAttr, String.valueOf(aspect));
                }
            } else {
                // Losing focus puts the text back at its start.
                item.put(moveXAttr, String.valueOf(0));
                item.put(aspectAttr, String.valueOf(0));
            }

            int borderWidth = Integer.parseInt(item.get(borderWidthAttr).toString());
            int boxX;
            if (bgColor != -1) {
                // Borderless text items fill only behind the text; form controls and bordered
                // items fill their whole box.
                boxX = borderWidth == 0 && !"input".equals(type) && !"select".equals(type) && !"radio".equals(type) && !"checkbox".equals(type) ? textX : this.lineX;
                int fillWidth = borderWidth == 0 && !"input".equals(type) && !"select".equals(type) && !"radio".equals(type) && !"checkbox".equals(type) ? textWidth : maxWidth;
                g.setColor(bgColor);
                g.fillRect(boxX, rowY, fillWidth, elementHeight);
            }

            if (bdColor != -1) {
                boxX = borderWidth == 0 && !"input".equals(type) && !"select".equals(type) ? textX : this.lineX;
                int borderW = borderWidth == 0 && !"input".equals(type) && !"select".equals(type) ? textWidth - 1 : maxWidth - 1;
                g.setColor(bdColor);
                g.drawRect(boxX, rowY, borderW, elementHeight - 1);
            }

            g.setColor(textColor);
            // Inputs with format 2 show six asterisks whenever they hold any value.
            if (type.equals("input") && Integer.parseInt(item.get(formatAttr).toString()) == 2 && !"".equals(elementText)) {
                elementText = "******";
            }

            // Input text wraps inside the box with lines lineHeight + 2 apart, matching the height
            // that buildInput reserves per line.
            if ("input".equals(type)) {
                String[] lines = wrapText(elementText, textFont, maxWidth - 2);

                for(int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
                    drawText(g, lines[lineIndex], textX + 2, rowY + (this.lineHeight + 2 - textFont.getHeight() >> 1) + (this.lineHeight + 2) * lineIndex);
                }
            } else {
                drawText(g, elementText, moveX + textX + (type.equals("input") ? 2 : 0), rowY + (this.lineHeight - textFont.getHeight() >> 1) + 1);
            }

            int circleX;
            int circleY;
            if (type.equals("radio")) {
                g.setColor(this.colors[6]);
                // Radio circles are drawn over the start of the text area at half the item height;
                // checked ones get a filled dot.
                circleX = moveX + textX + elementHeight / 2 - 2;
                circleY = rowY + elementHeight / 2 - 1;
                g.drawArc(circleX - 6, circleY - 6, 12, 12, 0, 360);
                g.drawArc(circleX - 5, circleY - 5, 10, 10, 0, 360);
                g.setColor(this.colors[1]);
                if ("checked".equals(item.get(checkedKey))) {
                    g.fillArc(circleX - 2, circleY - 2, 6, 6, 0, 360);
                }
            }

            if (type.equals("checkbox")) {
                g.setColor(this.colors[6]);
                circleX = textX + 2;
                circleY = rowY + 2;
                // Checkbox: outer square in palette 6, inner square in palette 0, and a smaller
                // filled square in palette 1 when checked.
                g.fillRect(circleX, circleY, elementHeight - 4, elementHeight - 4);
                g.setColor(this.colors[0]);
                g.fillRect(circleX + 1, circleY + 1, elementHeight - 6, elementHeight - 6);
                if ("checked".equals(item.get(checkedKey))) {
                    g.setColor(this.colors[1]);
                    g.fillRect(circleX + 3, circleY + 3, elementHeight - 10, elementHeight - 10);
                }
            }

            // Links are underlined only when their underlined value is "0".
            if (type.equals("a") && item.get(underlinedAttr) != null && "0".equals(item.get(underlinedAttr))) {
                g.drawLine(textX, rowY + (this.lineHeight - textFont.getHeight() >> 1) + textFont.getHeight() - 1, textX + textWidth, rowY + (this.lineHeight - textFont.getHeight() >> 1) + textFont.getHeight() - 1);
            }

            // A box that would run past the right edge is cut to the space that was left.
            if (this.lineX + maxWidth > this.canvasWidth) {
                maxWidth = available;
            }

            this.lineX += maxWidth;
            // Final size is written back to the item so later layout and the next paint use it.
            item.put(widthAttr, String.valueOf(maxWidth));
            item.put(heightAttr, String.valueOf(elementHeight));
            if (elementHeight > resolveSize(this.canvasHeight, Integer.parseInt(para.get(heightAttr).toString()))) {
                para.put(heightAttr, String.valueOf(elementHeight));
            }

            // Everything except labels is focusable, including submit, link, input, select, radio
            // and checkbox.
            if (!type.equals("label")) {
                this.recordFocusBounds(item, textX, rowY, maxWidth, elementHeight, formIndex);
            }

        }
    }

    /**
     * Draws an open select or popup list and applies any tap stored in clickX/clickY to it. A tap
     * on an enabled entry selects it and sets keyAction 8, so the next update processes it as the
     * confirm key.
     */
    private void paintOptionList(Graphics g, Hashtable select) {
        if (select != null && !"".equals(select.get(textsKey))) {
            String[] texts = split(select.get(textsKey).toString(), ",");
            String[] values = split(select.get(valuesKey).toString(), ",");
            if (texts != null && texts.length > 0) {
                int selectedIndex = Integer.parseInt(select.get(valueIndexKey).toString());
                int maxWidth = 0;
                int totalHeight = texts.length * this.lineHeight;

                int x;
                for(x = 0; x < texts.length; ++x) {
                    if (maxWidth < textFont.stringWidth(texts[x])) {
                        maxWidth = textFont.stringWidth(texts[x]);
                    }
                }

                // 10 px of padding wider than the widest entry, with text inset 5 px.
                maxWidth += 10;
                x = 0;
                int y = 0;
                // Position mode from sx: 0 centers the list, 1 anchors it bottom-left and 2
                // bottom-right, just above the soft key bar.
                int alignType = Integer.parseInt(select.get(xKey).toString());
                if (alignType == 0) {
                    x = (this.canvasWidth - maxWidth) / 2;
                    y = (this.canvasHeight - totalHeight) / 2;
                } else if (alignType == 1) {
                    x = 1;
                    y = this.canvasHeight - this.lineHeight - texts.length * this.lineHeight - 6;
                } else if (alignType == 2) {
                    x = this.canvasWidth - maxWidth - 2;
                    y = this.canvasHeight - this.lineHeight - texts.length * this.lineHeight - 6;
                }

                g.setClip(x - 2, y - 1, maxWidth + 5, totalHeight + 3);
                g.setColor(this.menuColors[0]);
                g.fillRect(x - 2, y - 1, maxWidth + 4, totalHeight + 2);
                g.setColor(this.menuColors[1]);
                g.drawRect(x - 2, y - 1, maxWidth + 4, totalHeight + 2);

                for(int i = 0; i < texts.length; ++i) {
                    if (i == selectedIndex) {
                        g.setColor(this.menuColors[3]);
                        g.fillRect(x, y + i * this.lineHeight + 1, maxWidth + 1, this.lineHeight - 1);
                    }

                    g.setColor(this.menuColors[2]);
                    g.drawRect(x - 1, y + this.lineHeight * i, maxWidth + 2, this.lineHeight);
                    // Entries with an empty value are drawn in the disabled color and ignore taps;
                    // navigateSelect also skips them.
                    if ("".equals(values[i])) {
                        g.setColor(this.menuColors[5]);
                    } else {
                        g.setColor(this.menuColors[4]);
                    }

                    g.drawString(texts[i], x + 5, y + i * this.lineHeight + 1, 0);
                    // Hit test covers the entry's row from 1 px below its top to just above the
                    // next row.
                    if (this.clickX >= x + 1 && this.clickX <= x + maxWidth && this.clickY >= y + i * this.lineHeight + 1 && this.clickY < y + (i + 1) * this.lineHeight && !"".equals(values[i])) {
                        select.put(valueIndexKey, String.valueOf(i));
                        keyAction = 8;
                        this.clickX = 0;
                        this.clickY = 0;
                    }
                }
            }

        }
    }

    /**
     * Returns the cached image for url, or the blank placeholder when none is cached, so drawing
     * code never gets null.
     */
    private Image getImage(String url) {
        Image image = null;

        try {
            image = (Image)this.imageCache.get(url);
        } catch (Exception e) {
        }

        if (image == null) {
            image = blankImage;
        }

        return image;
    }

    /**
     * Serves two roles. During a collecting paint (navState 5) it appends the item and its bounds.
     * Otherwise it applies pending navState requests to focus and scroll, and activates the
     * focused item when called for it. processKey calls it with a null item to apply moves at
     * once.
     */
    private void recordFocusBounds(Hashtable item, int x, int y, int width, int height, int formIndex) {
        if (this.focusItems != null) {
            if (this.navState == 5 && item != null) {
                this.focusItems.addElement(item);
                Hashtable bounds = new Hashtable();
                bounds.put(xKey, new Integer(x));
                bounds.put(yKey, new Integer(y));
                bounds.put(widthAttr, new Integer(width));
                bounds.put(heightAttr, new Integer(height));
                this.focusBounds.addElement(bounds);
            } else {
                // With nothing focused, focus falls to the first focusable item.
                if (this.focusedItem == null && this.focusItems != null && this.focusItems.size() > 0) {
                    this.focusedItem = (Hashtable)this.focusItems.elementAt(0);
                }

                if (item != null && this.focusedItem == item) {
                    this.formIndex = formIndex;
                }

                if (System.currentTimeMillis() >= this.nextActionTime) {
                    // Focus on an item no longer in the lists, for example after a reflow or a new
                    // page, is dropped and the lists are rebuilt.
                    if (this.focusedItem != null && this.findFocusInfo(this.focusedItem) == null) {
                        this.focusedItem = null;
                        this.navState = 4;
                    }

                    int[] rect;
                    // Page up: at the top it focuses the first item; otherwise it scrolls one
                    // screen (minus a line) up, capped at scrollLimit, and clears focus for a
                    // rebuild.
                    if (this.navState == 7) {
                        if (this.scrollOffset == 0) {
                            if (this.focusItems != null && this.focusItems.size() > 0) {
                                this.focusedItem = (Hashtable)this.focusItems.elementAt(0);
                            }
                        } else {
                            this.scrollOffset += this.canvasHeight - this.lineHeight - this.scrollLimit;
                            if (this.scrollOffset > this.scrollLimit) {
                                this.scrollOffset = this.scrollLimit;
                            }

                            this.focusedItem = null;
                            this.navState = 4;
                        }
                    }

                    // Page down: while content extends below the view, scroll one screen down
                    // without passing the content end and focus the last item. When already at the
                    // end it only focuses the last item; with no items it falls back to a next
                    // move.
                    if (this.navState == 6) {
                        if (this.totalHeight > this.canvasHeight - this.lineHeight - this.scrollLimit && this.totalHeight + this.scrollOffset > this.canvasHeight - this.lineHeight - this.scrollLimit) {
                            this.scrollOffset -= this.canvasHeight - this.lineHeight - this.scrollLimit;
                            if (this.totalHeight + this.scrollOffset < this.canvasHeight - this.lineHeight - this.scrollLimit) {
                                this.scrollOffset = this.canvasHeight - this.lineHeight - this.scrollLimit - this.totalHeight;
                            }

                            if (this.focusItems != null && this.focusItems.size() > 0) {
                                this.focusedItem = (Hashtable)this.focusItems.elementAt(this.focusItems.size() - 1);
                            } else {
                                this.focusedItem = null;
                            }

                            this.navState = 4;
                        } else if (this.focusItems != null && this.focusItems.size() > 0) {
                            this.focusedItem = (Hashtable)this.focusItems.elementAt(this.focusItems.size() - 1);
                        } else {
                            this.navState = 1;
                        }
                    }

                    if (this.navState == 1) {
                        rect = this.findFocusInfo(this.focusedItem);
                        // Moves to the next item unless the focused one is last or unknown;
                        // otherwise it scrolls a line down while content remains below.
                        if (rect != null && (this.focusItems == null || rect == null || rect[4] != this.focusItems.size() - 1)) {
                            this.focusedItem = (Hashtable)this.focusItems.elementAt(rect[4] + 1);
                        } else if (this.totalHeight + this.scrollOffset > this.canvasHeight - this.lineHeight - this.scrollLimit) {
                            this.scrollOffset -= this.lineHeight;
                        }

                        // A focused item whose bottom lies below the view scrolls one more line.
                        if (rect != null && rect[1] + rect[3] > this.canvasHeight - this.lineHeight - this.scrollLimit) {
                            this.scrollOffset -= this.lineHeight;
                        }

                        this.navState = 4;
                    }

                    if (this.navState == 2) {
                        rect = this.findFocusInfo(this.focusedItem);
                        // Moves to the previous item; at the first item, or with no focus, it
                        // scrolls a line up, capped at scrollLimit.
                        if (rect != null && rect[4] != 0) {
                            this.focusedItem = (Hashtable)this.focusItems.elementAt(rect[4] - 1);
                        } else {
                            if (this.scrollOffset < this.scrollLimit) {
                                this.scrollOffset += this.lineHeight;
                            }

                            if (this.scrollOffset > this.scrollLimit) {
                                this.scrollOffset = this.scrollLimit;
                            }
                        }

                        // A focused item whose top lies above the view scrolls one line up.
                        if (rect != null && rect[1] < this.scrollLimit) {
                            this.scrollOffset += this.lineHeight;
                        }

                        this.navState = 4;
                    }

                    if (this.scrollOffset > this.scrollLimit) {
                        this.scrollOffset = this.scrollLimit;
                    }

                    // Activation (navState 3) runs only when this call is for the focused item,
                    // that is during a paint or a tap.
                    if (this.focusedItem != null && this.focusedItem == item) {
                        if (this.navState == 3) {
                            String type = item.get(typeKey).toString();
                            // A select opens its list by taking over the soft keys.
                            if (type.equals("select")) {
                                this.saveSoftKeys(item);
                                this.navState = 4;
                                keyAction = 0;
                            } else if (type.equals("radio") || type.equals("checkbox")) {
                                Hashtable form;
                                if ((form = (Hashtable)this.forms.elementAt(this.formIndex)) != null) {
                                    this.collectParams(form, item);
                                }

                                this.navState = 4;
                                keyAction = 0;
                            } else {
                                // Links, and images with an href, queue navigation (2); submit
                                // queues form submission (3); inputs queue editing (1) unless
                                // popedom is 1, in which case their alt text is shown as an alert.
                                if (type.equals("a") || "image".equals(type) && !"".equals(item.get(hrefKey))) {
                                    this.pendingAction = 2;
                                } else if (type.equals("submit")) {
                                    this.pendingAction = 3;
                                } else if (type.equals("input")) {
                                    if (1 == Integer.parseInt(item.get(permissionAttr).toString())) {
                                        this.alertText = item.get(altAttr).toString();
                                    } else {
                                        this.pendingAction = 1;
                                        keyAction = 0;
                                    }
                                }

                                this.navState = 4;
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Loads currentPage on the thread started by update. It fetches the response, rebuilds
     * pageState and the form tree from the JSON components in order, then runs the hooks, loads
     * images and resets scroll and focus. Any failure ends with loadState 0 and an alert holding
     * the error.
     */
    public void run() 
    { try{
        keyAction = 0;
        this.checkReady();
        this.loadState = 2;
        String url = getString(hrefKey, this.currentPage);
        String body;
        if (url.startsWith("file://")) {
            String content = readResource(url.substring(6, url.length()));
            body = replaceAll(this.template, "${b}", content);
        } else {
            body = this.renderTemplate(this.currentPage, this.template);
        }

        // The body goes out with the URL; the response text is expected to be a JSON array of
        // components.
        String response = this.fetchText(url, body);
        this.alertText = null;
        try {
            JsonNode root = new JsonNode();
            root.parseArray(response);

            for(int n = 0; n < root.size(); ++n) {
                JsonNode item = (JsonNode)root.getAt(n);
                String tag = item.get(componentAttr).toString();
                // A header starts a new page: header settings, empty forms, no popup, and fresh
                // extraParams.
                if (tag.equals(headerTag)) {
                    Hashtable header = new Hashtable();
                    header.put(bgColorAttr, String.valueOf(this.parseColor(this.getNodeString(item, bgColorAttr))));
                    header.put(refreshCountAttr, String.valueOf(this.getNodeInt(item, refreshCountAttr)));
                    header.put(refreshUrlAttr, String.valueOf(this.getNodeString(item, refreshUrlAttr)));
                    header.put(refreshStartKey, String.valueOf(0));
                    header.put(leftTextKey, this.getNodeString(item, leftTextKey));
                    header.put(leftUrlKey, this.getNodeString(item, leftUrlKey));
                    header.put(rightTextKey, this.getNodeString(item, rightTextKey));
                    header.put(rightUrlKey, this.getNodeString(item, rightUrlKey));
                    header.put(cipherKeyAttr, this.getNodeString(item, cipherKeyAttr));
                    this.extraParams = new Hashtable();
                    String[] pairs;
                    // funstr holds "name=value" pairs separated by "<br>"; each is split at its
                    // first "=".
                    if ((pairs = split(this.getNodeString(item, "funstr"), "<br>")) != null && pairs.length > 0) {
                        for(int i = 0; i < pairs.length; ++i) {
                            if (!"".equals(pairs[i])) {
                                int eq = pairs[i].indexOf("=");
                                this.extraParams.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1, pairs[i].length()));
                            }
                        }
                    }

                    this.pageState = header;
                    this.forms = new Vector();
                    this.popupPage = null;
                    if (this.imageCache != null) {
                        Enumeration enumeration = this.imageCache.keys();

                        while(enumeration.hasMoreElements()) {
                            String key;
                            // On a new header, cached images are dropped unless "sns_" occurs
                            // after the key's first character.
                            if ((key = (String)enumeration.nextElement()) != null && key.indexOf("sns_") <= 0) {
                                this.imageCache.remove(key);
                            }
                        }
                    }
                } else if (tag.equals(formTag)) {
                    Hashtable form = new Hashtable();
                    form.put(bgColorAttr, String.valueOf(this.parseColor(this.getNodeString(item, bgColorAttr))));
                    form.put(heightAttr, String.valueOf(this.getNodeInt(item, heightAttr)));
                    form.put(bodyKey, new Vector());
                    form.put(actionAttr, this.getNodeString(item, actionAttr));
                    form.put(targetKey, String.valueOf(this.getNodeInt(item, targetKey)));
                    this.forms.addElement(form);
                } else if (tag.equals(paragraphTag)) {
                    Hashtable para = new Hashtable();
                    para.put(bgColorAttr, String.valueOf(this.parseColor(this.getNodeString(item, bgColorAttr))));
                    para.put(borderColorAttr, String.valueOf(this.parseColor(this.getNodeString(item, borderColorAttr))));
                    para.put(heightAttr, String.valueOf(this.getNodeInt(item, heightAttr)));
                    para.put(bodyKey, new Vector());
                    ((Vector)((Hashtable)this.forms.elementAt(this.forms.size() - 1)).get(bodyKey)).addElement(para);
                } else if (tag.equals(messageTag)) {
                    if (item.get(textAttr) != null && !"".equals(item.get(textAttr))) {
                        this.alertText = item.get(textAttr).toString();
                    }
                } else {
                    // Every other component is added to the last row of the last form.
                    Vector paras = (Vector)((Hashtable)this.forms.elementAt(this.forms.size() - 1)).get(bodyKey);
                    Vector items = (Vector)((Hashtable)paras.elementAt(paras.size() - 1)).get(bodyKey);
                    Hashtable element;
                    if (tag.equals("input")) {
                        items.addElement(this.buildInput(item));
                    }

                    if (tag.equals("label")) {
                        items.addElement(this.buildLabel(item));
                    }

                    if (tag.equals("hidden")) {
                        (element = new Hashtable()).put(typeKey, "hidden");
                        element.put(nameKey, this.getNodeString(item, nameKey));
                        element.put(valueAttr, this.getNodeString(item, valueAttr));
                        items.addElement(element);
                    }

                    if (tag.equals("submit")) {
                        element = this.buildLabel(item);
                        element.put(typeKey, "submit");
                        element.put(valueAttr, this.getNodeString(item, valueAttr));
                        element.put(nameKey, this.getNodeString(item, nameKey));
                        element.put(bgColorAttr, String.valueOf(this.colors[5]));
                        element.put(borderColorAttr, String.valueOf(this.colors[1]));
                        items.addElement(element);
                    }

                    if (tag.equals("a")) {
                        element = this.buildLabel(item);
                        element.put(typeKey, "a");
                        // Links store the literal "name" as their name.
                        element.put(nameKey, nameKey);
                        element.put(targetKey, String.valueOf(this.getNodeInt(item, targetKey)));
                        element.put(hrefKey, this.getNodeString(item, hrefKey));
                        // Links without their own color use palette entry 6.
                        if (Integer.parseInt(element.get(colorAttr).toString()) == -1) {
                            element.put(colorAttr, String.valueOf(this.colors[6]));
                        }

                        element.put(underlinedAttr, String.valueOf(this.getNodeInt(item, underlinedAttr)));
                        items.addElement(element);
                    }

                    if (tag.equals("image")) {
                        (element = new Hashtable()).put(typeKey, "image");
                        element.put(srcAttr, this.getNodeString(item, srcAttr));
                        element.put(widthAttr, String.valueOf(this.getNodeInt(item, widthAttr)));
                        element.put(heightAttr, String.valueOf(this.getNodeInt(item, heightAttr)));
                        element.put(alignAttr, String.valueOf(this.getNodeInt(item, alignAttr)));
                        element.put(hrefKey, this.getNodeString(item, hrefKey));
                        element.put(targetKey, String.valueOf(this.getNodeInt(item, targetKey)));
                        element.put(borderColorAttr, String.valueOf(this.parseColor(this.getNodeString(item, borderColorAttr))));
                        element.put(borderColorAttr + "1", String.valueOf(this.parseColor(this.getNodeString(item, borderColorAttr + "1"))));
                        // placeholder until loadImages fetches the real image
                        if (!element.get(srcAttr).equals("") && this.imageCache.get(element.get(srcAttr)) == null) {
                            this.imageCache.put(element.get(srcAttr), blankImage);
                        }

                        items.addElement(element);
                    }

                    // A select is built like an input, plus its comma-separated texts and values,
                    // selected index, target, onchange mode and list position.
                    if (tag.equals("select")) {
                        element = this.buildInput(item);
                        element.put(typeKey, "select");
                        element.put(textsKey, this.getNodeString(item, textsKey));
                        element.put(valuesKey, this.getNodeString(item, valuesKey));
                        element.put(valueIndexKey, String.valueOf(this.getNodeInt(item, valueIndexKey)));
                        element.put(targetKey, String.valueOf(this.getNodeInt(item, targetKey)));
                        element.put(onChangeKey, String.valueOf(this.getNodeInt(item, onChangeKey)));
                        element.put(xKey, String.valueOf(this.getNodeInt(item, xKey)));
                        items.addElement(element);
                    }

                    if (tag.equals("radio")) {
                        items.addElement(this.buildRadio(item));
                    }

                    if (tag.equals("checkbox")) {
                        element = this.buildRadio(item);
                        element.put(typeKey, "checkbox");
                        items.addElement(element);
                    }
                }
            }
        } catch (Exception e) {
            // A parse error keeps whatever was built so far; the steps below still run.
            e.printStackTrace();
            this.loadState = 0;
        }

        // Order: onParsed hook, image loading (which can block on fetches), scroll to top,
        // onPageReady hook, then the page is marked idle.
        this.onParsed();
        this.loadImages();
        this.scrollBarOffset = 0;
        this.scrollOffset = this.scrollLimit;
        this.onPageReady();
        this.loadState = 0;
        this.navState = 4;
        if (this.pageState != null) {
            // Stamping the load time arms the auto refresh checked in paint.
            this.pageState.put(refreshStartKey, String.valueOf(System.currentTimeMillis()));
        }

        sleep(150L);
        // navState 4 is set again after the pause so focus lists are rebuilt from a layout settled
        // by the paints during it.
        this.navState = 4;
    }catch(Exception e){
        
            // A failure anywhere in the load leaves the canvas idle with the error text as an
            // alert.
            loadState=0;
            alertText=("ERR:"+e.toString());
        
    }
    }

    private void loadImages() {
        Hashtable cache = this.imageCache;
        Enumeration keys = cache.keys();

        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            if (cache.get(key) == blankImage) {
                try {
                    if (key.startsWith("file://")) {
                        cache.put(key, loadImage(key.substring(6, key.length())));
                    } else {
                        byte[] data;
                        // Responses of 5 bytes or fewer are not decoded.
                        if ((data = this.fetchBytes(key, (String)null, "image")) != null && data.length > 5) {
                            Image img = null;

                            for(int i = 0; i < 3; ++i) {
                                try {
                                    img = Image.createImage(data, 0, data.length);
                                    break;
                                } catch (Exception e) {
                                    sleep(1000L);
                                }
                            }

                            if (img != null) {
                                cache.put(key, img);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Must be called repeatedly by the owner. Each call either starts a queued load or performs
     * the pending action, then replays a held key at most every 132 ms, and paints synchronously.
     * Exceptions are swallowed.
     */
    public final void update() {
        try {
        if (this.loadState == 1) {
            this.loadState = 2;
            (new Thread(this)).start();
            return;
        }

        switch(this.pendingAction) {
            // Editing an input: opens a TextField prefilled with the current value and blocks this
            // call until OK or BACK is pressed.
            case 1: {
                String value = this.focusedItem.get(valueAttr).toString();
                int maxLength = Integer.parseInt(this.focusedItem.get(maxLengthAttr).toString());
                int format = Integer.parseInt(this.focusedItem.get(formatAttr).toString());
                Form editForm = new Form("输入");
                // TextField constraints: 0 any, 5 decimal, 3 phone number
                int constraints = 0;
                switch(format) {
                    case 0:
                    case 2:
                        constraints = 0;
                        break;
                    case 1:
                        constraints = 5;
                        break;
                    case 3:
                        constraints = 3;
                        break;
                    default:
                        break;
                }

                this.inputField = new TextField("", value, maxLength, constraints);
                editForm.append(this.inputField);
                editForm.addCommand(this.okCommand);
                editForm.addCommand(this.backCommand);
                editForm.setCommandListener(this);
                this.inputForm = editForm;
                // Blocks until commandAction clears waitingForInput; OK has then already stored
                // the new text into the focused item.
                this.showFormAndWait(this.inputForm);
                this.pendingAction = 0;
                break;
            }
            case 2:
            case 3:
            case 4: {
                Hashtable form;
                // Link, submit and popup actions all gather parameters from the form holding the
                // focused item.
                if ((form = (Hashtable)this.forms.elementAt(this.formIndex)) != null) {
                    String url = "";
                    int target = 0;
                    if (this.pendingAction == 2) {
                        if ("a".equals(this.focusedItem.get(typeKey)) || "image".equals(this.focusedItem.get(typeKey))) {
                            url = this.focusedItem.get(hrefKey).toString();
                            target = Integer.parseInt(this.focusedItem.get(targetKey).toString());
                        } else if ("select".equals(this.focusedItem.get(typeKey))) {
                            // For a select the URL is the selected entry of its comma-separated
                            // values, and the target is onchange minus 1, so onchange 1 navigates
                            // in place and 3 runs a local command.
                            url = split(this.focusedItem.get(valuesKey).toString(), ",")[Integer.parseInt(this.focusedItem.get(valueIndexKey).toString())];
                            target = Integer.parseInt(this.focusedItem.get(onChangeKey).toString()) - 1;
                        }
                    } else if (this.pendingAction == 3) {
                        url = form.get(actionAttr).toString();
                        target = Integer.parseInt(form.get(targetKey).toString());
                    } else if (this.pendingAction == 4) {
                        // Popup choices always run as local commands (target 2).
                        url = split(this.popupPage.get(valuesKey).toString(), ",")[Integer.parseInt(this.popupPage.get(valueIndexKey).toString())];
                        target = 2;
                    }

                    if (!url.equals("")) {
                        // Pairs are joined with "&"; for example, pairs a=1 and b=2 on "x" give
                        // "a=1&b=2", but on "x?k=0" give "&a=1&b=2".
                        Vector pairs = this.collectParams(form, (Hashtable)null);
                        StringBuffer params = new StringBuffer();
                        if (pairs != null) {
                            for(int i = 0; i < pairs.size(); ++i) {
                                if (i == 0 && url.indexOf("?") == -1) {
                                    params.append(pairs.elementAt(i).toString());
                                } else {
                                    params.append("&" + pairs.elementAt(i).toString());
                                }
                            }
                        }

                        // Target 0 loads the URL into this canvas with the parameters as the page
                        // body; 1 hands it to the platform; 2 runs a local command named by the
                        // URL.
                        switch(target) {
                            case 0:
                                this.navigateTo(url, params.toString(), (byte[])null, 0);
                                break;
                            case 1:
                                openUrl(this.midlet, url, params.toString());
                                this.pendingAction = 0;
                                break;
                            case 2:
                                if (url.equals("sendsms")) {
                                    // "sendsms" sends the form's content parameter to its
                                    // shortcode parameter and reports the outcome as an alert.
                                    boolean sent = sendSms(this.getParam(pairs, "shortcode"), this.getParam(pairs, "content"));
                                    String smsLabel = "短信发送";
                                    if (sent) {
                                        this.alertText = smsLabel + "成功";
                                    } else {
                                        this.alertText = smsLabel + "失败";
                                    }
                                } else if (url.equals("rest")) {
                                    // "rest" reloads the current page; "back" reloads the previous
                                    // one when there is one.
                                    this.loadState = 1;
                                } else if (url.equals("back") && this.previousPage != null) {
                                    this.currentPage = this.previousPage;
                                    this.loadState = 1;
                                }

                                // Every local command is also passed to onFormSubmit with the
                                // popup or the focused item.
                                this.onFormSubmit(this.pendingAction == 4 ? this.popupPage : this.focusedItem, url, params.toString());
                                this.pendingAction = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }

                this.pendingAction = 0;
                break;
            }
            default:
                break;
        }

        // A held key repeats: keyAction is replayed once more than 132 ms have passed since the
        // last key processing.
        if (System.currentTimeMillis() - this.lastKeyTime > 132L) {
            this.lastKeyTime = System.currentTimeMillis();
            this.processKey(keyAction, 0);
        }

        this.repaint();
        // serviceRepaints makes the paint, and the focus handling inside it, finish before update
        // returns.
        this.serviceRepaints();
        }
        catch(Exception e){
            
        }
        
    }

    /**
     * Scrolls by twice the finger movement and clamps between scrollLimit and the content end; for
     * example, dragging up 10 px lowers scrollOffset by 20. Only works while idle, after a press.
     */
    public void pointerDragged(int x, int y) {
        if (this.loadState == 0) {
            if (this.dragging) {
                this.dragDelta = this.lastPointerY - y;
                if (this.totalHeight > this.canvasHeight - this.lineHeight - this.scrollLimit) {
                    this.scrollOffset -= this.dragDelta << 1;
                    if (this.scrollOffset > this.scrollLimit) {
                        this.scrollOffset = this.scrollLimit;
                    }

                    if (this.totalHeight + this.scrollOffset < this.canvasHeight - this.lineHeight - this.scrollLimit) {
                        this.scrollOffset = this.canvasHeight - this.lineHeight - this.scrollLimit - this.totalHeight;
                    }

                    this.navState = 4;
                }

                this.dragDelta = 0;
                this.lastPointerY = x;
                this.lastPointerY = y;
            }
        }
    }

    /**
     * Taps dismiss alerts, drive an open list, trigger soft keys from the bottom bar's outer
     * quarters, or focus and activate the item under the finger.
     */
    protected void pointerPressed(int x, int y) {
        this.lastPointerY = y;
        this.dragDelta = 0;
        this.dragging = true;
        if (this.loadState != 0) {
        } else if (this.alertText != null) {
            this.alertText = null;
        } else {
            // While a list is open, dragging is disabled and bar taps act as confirm (8) or cancel
            // (10); other taps are left for paintOptionList to hit-test.
            if (this.focusedItem != null && "select".equals(this.focusedItem.get(typeKey)) && "1".equals(this.focusedItem.get(statusKey)) || this.popupPage != null && "1".equals(this.popupPage.get(statusKey))) {
                this.dragging = false;
                if (y >= this.canvasHeight - (this.lineHeight + 2)) {
                    if (x <= this.canvasWidth / 4) {
                        this.processKey(8, 0);
                        return;
                    }

                    if (x >= this.canvasWidth / 4 * 3) {
                        this.processKey(10, 0);
                    }
                } else {
                    this.clickX = x;
                    this.clickY = y;
                }
            } else {
                if (y >= this.canvasHeight - (this.lineHeight + 2)) {
                    if (x <= this.canvasWidth / 4) {
                        this.navigateTo(this.pageState == null ? "" : this.pageState.get(leftUrlKey).toString(), "", (byte[])null, 0);
                        return;
                    }

                    if (x >= this.canvasWidth / 4 * 3) {

                        this.navigateTo(this.pageState == null ? "" : this.pageState.get(rightUrlKey).toString(), "", (byte[])null, 0);
                    }

                    return;
                }

                int tappedIndex;
                // A tapped focusable item is focused, and navState 3 activates it on the next
                // paint.
                if ((tappedIndex = this.findBoundsAt(x, y)) >= 0) {
                    this.focusedItem = (Hashtable)this.focusItems.elementAt(tappedIndex);
                    this.navState = 3;
                    return;
                }
            }

        }
    }

    /**
     * Converts the key to a game action, maps soft keys to 9 (left) and 10 (right) unless the key
     * is a direction, and processes it at once; update repeats it while held.
     */
    public void keyPressed(int keyCode) {
        try {
            keyAction = this.getGameAction(keyCode);
        } catch (Exception e) {
        }

        // Soft key codes are recognized only when getGameAction did not already report up (1),
        // left (2), right (5) or down (6).
        if ((keyCode == -6 || keyCode == -21 || keyCode == 21 || keyCode == this.leftKeyCode && this.leftKeyCode != 0) && keyAction != 6 && keyAction != 1 && keyAction != 2 && keyAction != 5) {
            keyAction = 9;
        }

        if ((keyCode == -7 || keyCode == -22 || keyCode == 22 || keyCode == this.rightKeyCode && this.rightKeyCode != 0) && keyAction != 6 && keyAction != 1 && keyAction != 2 && keyAction != 5) {
            keyAction = 10;
        }

        this.lastKeyTime = System.currentTimeMillis();
        this.processKey(keyAction, keyCode);
    }

    protected void keyReleased(int keyCode) {
        keyAction = 0;
    }

    /**
     * Routes a key. Nothing happens while an action is pending or a page is loading. The
     * onKeyAction hook may consume the key. Otherwise an alert is dismissed, an open popup or
     * select list gets the key, or the key moves or activates focus on the page.
     */
    private void processKey(int key, int keyCode) {
        if (this.pendingAction == 0 && this.loadState == 0) {
            // Key 0 with code 0 is the idle call from update when no key is held.
            if (key == 0 && keyCode == 0) {
                return;
            }

            if (!this.onKeyAction(key, keyCode)) {
                if (this.alertText == null) {
                    if (this.popupPage == null || !"1".equals(this.popupPage.get(statusKey))) {
                        if (this.focusedItem == null || !"select".equals(this.focusedItem.get(typeKey)) || !"1".equals(this.focusedItem.get(statusKey))) {
                            // Up and down step focus, left pages up (7), right pages down (6),
                            // fire activates, and soft keys follow the header's soft key URLs.
                            switch(key) {
                                case 1:
                                    this.navState = 2;
                                    this.recordFocusBounds(null, 0, 0, 0, 0, -1);
                                    return;
                                case 2:
                                    this.navState = 7;
                                    this.recordFocusBounds(null, 0, 0, 0, 0, -1);
                                    return;
                                case 5:
                                    this.navState = 6;
                                    this.recordFocusBounds(null, 0, 0, 0, 0, -1);
                                    return;
                                case 6:
                                    this.navState = 1;
                                    this.recordFocusBounds(null, 0, 0, 0, 0, -1);
                                    return;
                                case 7:
                                case 11:
                                default:
                                    break;
                                case 8:
                                    this.navState = 3;
                                    return;
                                case 9:
                                    this.navigateTo(this.pageState == null ? "" : this.pageState.get(leftUrlKey).toString(), "", (byte[])null, 0);
                                    return;
                                case 10:
                                    this.navigateTo(this.pageState == null ? "" : this.pageState.get(rightUrlKey).toString(), "", (byte[])null, 0);
                            }
                        } else {
                            this.navigateSelect(key, keyCode, this.focusedItem, (byte)2);
                        }
                    } else {
                        this.navigateSelect(key, keyCode, this.popupPage, (byte)4);
                    }
                } else {
                    this.alertText = null;
                }

            }
        }
    }

    /**
     * Hook: return true to consume a key before the default handling.
     */
    public boolean onKeyAction(int action, int keyCode) {
        return false;
    }

    /**
     * Handles keys while a list is open. Up and down move to the nearest enabled entry, wrapping
     * around. Confirm queues pendingAction when onchange is not "0" and the entry is enabled, then
     * closes the list. Cancel only closes it.
     */
    private void navigateSelect(int action, int keyCode, Hashtable select, byte pendingAction) {
        String[] texts = split(select.get(textsKey).toString(), ",");
        String[] values = split(select.get(valuesKey).toString(), ",");
        int index = Integer.parseInt(select.get(valueIndexKey).toString());
        int limit;
        int n;
        switch(action) {
            case 1:
                // Searches backwards with wrap-around; for example, with 4 entries and index 0 it
                // tries 3, 2, 1, then 0, skipping empty values.
                for(limit = 0; limit < texts.length; ++limit) {
                    n = index - (limit + 1);
                    if (n < 0) {
                        n += texts.length;
                    }

                    if (!"".equals(values[n])) {
                        select.put(valueIndexKey, String.valueOf(n));
                        break;
                    }
                }

                keyAction = 0;
                return;
            case 6:
                for(n = 0; n < texts.length; ++n) {
                    // Searches forwards modulo the entry count, skipping empty values.
                    limit = (index + (n + 1)) % texts.length;
                    if (!"".equals(values[limit])) {
                        select.put(valueIndexKey, String.valueOf(limit));
                        break;
                    }
                }

                keyAction = 0;
                return;
            case 8:
            case 9:
                if (!"0".equals(select.get(onChangeKey)) && !"".equals(values[index])) {
                    this.pendingAction = pendingAction;
                }

                this.restoreSoftKeys(select);
                break;
            case 10:
                this.restoreSoftKeys(select);
        }

        keyAction = 0;
    }

    public final void saveSoftKeys(Hashtable target) {
        this.savedRightText = this.pageState.get(rightTextKey).toString();
        this.savedRightUrl = this.pageState.get(rightUrlKey).toString();
        this.savedLeftText = this.pageState.get(leftTextKey).toString();
        this.savedLeftUrl = this.pageState.get(leftUrlKey).toString();
        this.pageState.put(leftTextKey, "确定");
        this.pageState.put(leftUrlKey, "action://onclick");
        this.pageState.put(rightTextKey, "取消");
        this.pageState.put(rightUrlKey, "action://cselect");
        target.put(statusKey, "1");
    }

    /**
     * Closes a list: puts back the soft keys saved by saveSoftKeys and marks the list closed.
     */
    public final void restoreSoftKeys(Hashtable p) {
        this.pageState.put(rightTextKey, this.savedRightText);
        this.pageState.put(rightUrlKey, this.savedRightUrl);
        this.pageState.put(leftTextKey, this.savedLeftText);
        this.pageState.put(leftUrlKey, this.savedLeftUrl);
        p.put(statusKey, "0");
    }

    public final void navigateTo(String url, String content, byte[] data, int target) {
        if (url != null && !url.equals("")) {
            if (url.startsWith("action://")) {
                this.handleAction(url.substring(9, url.length()));
                return;
            }

            this.previousPage = this.currentPage;
            this.currentPage = this.buildPage(url, content, data, target);
            this.loadState = 1;
            this.pendingAction = 0;
        }
    }

    /**
     * "exit" calls exitApplication, "onclick" acts as the confirm key, and anything else goes to
     * dispatchAction. keyAction is cleared so the command does not repeat while the key is held.
     */
    public final void handleAction(String action) {
        if ("exit".equals(action)) {
            this.exitApplication();
        } else if ("onclick".equals(action)) {
            this.processKey(8, 0);
        } else {
            this.dispatchAction(action);
        }

        keyAction = 0;
    }

    /**
     * Returns the index of the first recorded focus rectangle containing the point, edges
     * included, or -1.
     */
    private int findBoundsAt(int x, int y) {
        if (this.focusBounds != null) {
            for(int i = 0; i < this.focusBounds.size(); ++i) {
                Hashtable bounds = (Hashtable)this.focusBounds.elementAt(i);
                int tempX = Integer.parseInt(bounds.get(xKey).toString());
                int tempY = Integer.parseInt(bounds.get(yKey).toString());
                int tempWidth = Integer.parseInt(bounds.get(widthAttr).toString());
                int tempHeight = Integer.parseInt(bounds.get(heightAttr).toString());
                if (x >= tempX && x <= tempX + tempWidth && y >= tempY && y <= tempY + tempHeight) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Returns {x, y, width, height, index} for the item found by identity in focusItems, or null
     * when it is absent or target is null.
     */
    private int[] findFocusInfo(Hashtable target) {
        int[] info = null;
        if (this.focusItems != null) {
            for(int j = 0; j < this.focusItems.size(); ++j) {
                if (this.focusItems.elementAt(j) == target) {
                    (info = new int[5])[0] = Integer.parseInt(((Hashtable)this.focusBounds.elementAt(j)).get(xKey).toString());
                    info[1] = Integer.parseInt(((Hashtable)this.focusBounds.elementAt(j)).get(yKey).toString());
                    info[2] = Integer.parseInt(((Hashtable)this.focusBounds.elementAt(j)).get(widthAttr).toString());
                    info[3] = Integer.parseInt(((Hashtable)this.focusBounds.elementAt(j)).get(heightAttr).toString());
                    info[4] = j;
                    break;
                }
            }
        }

        return info;
    }

    

    /**
     * The onCommand hook sees commands first. For the input form, OK stores the field text into
     * the focused item. Both commands end the wait in showFormAndWait.
     */
    public void commandAction(Command cmd, Displayable dis) 
    {
        if (!this.onCommand(cmd, dis)) 
        {
            if (dis == this.inputForm) 
            {
                if (cmd == this.okCommand) 
                {
                    if (this.focusedItem != null) 
                    {
                        this.focusedItem.put(valueAttr, this.inputField.getString());
                    }

                    this.waitingForInput = false;
                } 
                else 
                {
                    this.waitingForInput = false;
                }

            }
        }
    }

    /**
     * Hook: return true to consume a command before the input form handling.
     */
    public boolean onCommand(Command cmd, Displayable dis) 
    {
        return false;
    }

    /**
     * Reads one string in DataInputStream.readUTF format (2-byte length, then modified UTF-8) from
     * a bundled resource. Returns null if reading fails.
     */
    public static String readResource(String file) 
    {
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(file));
        String s = null;

        try {
            s = in.readUTF();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * Builds the request map that run() and the refresh read: href, body (empty when content is
     * null), optional raw data, and target stored as a string. Returns null for a null or empty
     * URL.
     */
    public final Hashtable buildPage(String url, String content, byte[] para, int target) {
        Hashtable p = null;
        if (url != null && !"".equals(url)) {
            if (content == null) {
                content = "";
            }

            p = new Hashtable();
            p.put(hrefKey, url);
            if (content != null) {
                p.put(bodyKey, content);
            }

            if (para != null) {
                p.put(dataKey, para);
            }

            p.put(typeKey, String.valueOf(target));
        }

        return p;
    }

    /**
     * Returns the String under key, or "" when it is missing.
     */
    public static String getString(String key, Hashtable hashtable) {
        Object s;
        if ((s = hashtable.get(key)) == null) {
            s = "";
        }

        return (String)s;
    }

    /**
     * Example: input -50 with maxSize 320 gives 50 * 320 / 100 = 160, while 120 stays 120.
     */
    private static int resolveSize(int maxSize, int input) {
        // negative sizes are percentages of maxSize
        int size = input;
        if (input < 0) {
            size = -input * maxSize / 100;
        }

        return size;
    }

    /**
     * Offset of an area inside a box: align 0 gives 0, 2 right-aligns, and any other value
     * centers; for example, area 40 in max 100 gives 60 or 30.
     */
    private static int alignOffset(int align, int area, int max) {
        int r = 0;
        if (align == 0) {
            r = 0;
        } else if (align == 2) {
            r = max - area;
        } else {
            r = max - area >> 1;
        }

        return r;
    }

    /**
     * Shallow copy: values such as a row's body Vector stay shared, which is why callers put a
     * fresh Vector under body right after copying.
     */
    private Hashtable copyAttributes(Hashtable source) {
        if (source == null) {
            return null;
        } else {
            Hashtable target = new Hashtable();

            String key;
            for(Enumeration e = source.keys(); e.hasMoreElements(); target.put(key, source.get(key))) {
                key = (String)e.nextElement();
            }

            return target;
        }
    }

    /**
     * Removes source[start], whose copy the caller has already placed, then moves everything after
     * it to target in order; for example, source [A,B,C,D], start 1 and target [B'] end as [A] and
     * [B',C,D].
     */
    private static void moveTail(Vector target, Vector source, int start) {
        source.removeElementAt(start);

        while(source.size() > start) {
            target.addElement(source.elementAt(start));
            source.removeElementAt(start);
        }

    }

    /**
     * Inserts item just after index, so a new row lands directly below the one being split.
     */
    private static void insertAfter(Hashtable item, Vector target, int index) {
        if (item != null && target != null) {
            target.insertElementAt(item, index + 1);
        }

    }

    /**
     * Replaces every occurrence, scanning left to right without rescanning replacements; for
     * example, "a${v}b${v}" with "1" gives "a1b1". Null or empty text or search comes back
     * unchanged.
     */
    public static String replaceAll(String text, String search, String replacement) {
        if (text != null && !"".equals(text)) {
            if (search != null && !"".equals(search)) {
                String result = "";

                int index;
                int k;
                for(k = 0; (index = text.indexOf(search, k)) != -1; k = index + search.length()) {
                    result = result + text.substring(k, index);
                    result = result + replacement;
                }

                if (k != text.length()) {
                    result = result + text.substring(k);
                }

                return result;
            } else {
                return text;
            }
        } else {
            return text;
        }
    }

    /**
     * Splits on every occurrence of separator and keeps empty pieces: "a,,b" gives {"a", "", "b"}
     * and "a," gives {"a", ""}. Returns null for null, blank or whitespace-only text and for a
     * null or empty separator.
     */
    public static String[] split(String text, String separator) {
        if (text != null && text.trim().length() != 0) {
            if (text.equals("")) {
                return null;
            } else if (separator == null) {
                return null;
            } else if (separator.equals("")) {
                return null;
            } else {
                try {
                    Vector parts = new Vector();
                    int i = 0;

                    int j = text.indexOf(separator);
                    if (j == -1) {
                        return new String[]{text};
                    }

                    for(int pos = j; pos < text.length(); pos = text.indexOf(separator, pos + separator.length())) {
                        if (pos == -1) {
                            break;
                        }

                        parts.addElement(text.substring(i, pos));
                        i = pos + separator.length();
                    }

                    parts.addElement(text.substring(i));
                    String[] result = new String[parts.size()];
                    parts.copyInto(result);
                    return result;
                } catch (Exception e) {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Breaks text into lines no wider than width by inserting a newline before the character that
     * would overflow, and restarts counting at existing newlines. For example, with 6 px
     * characters and width 20, "abcdef" gives {"abc", "def"}. Null input gives null.
     */
    private static String[] wrapText(String text, Font font, int width) {
        if (text != null && font != null) {
            StringBuffer sb = new StringBuffer(text);
            char[] chars;
            int len = (chars = text.toCharArray()).length;
            int inserted = 0;
            int lineWidth = 0;
            int lineCount = 0;

            for(int i = 0; i < len; ++i) {
                if (chars[i] == '\n') {
                    ++lineCount;
                    lineWidth = 0;
                } else if ((lineWidth += font.charWidth(chars[i])) > width) {
                    sb.insert(i + inserted, '\n');
                    ++lineCount;
                    ++inserted;
                    lineWidth = font.charWidth(chars[i]);
                }
            }

            // The trailing newline lets splitLines cut the last line the same way as the others.
            ++lineCount;
            sb.append('\n');
            return splitLines(sb.toString(), '\n', lineCount);
        } else {
            return null;
        }
    }

    /**
     * Cuts text at newlines into exactly lineCount strings; extra trailing pieces are dropped.
     * When lineCount is 0 or less, it counts the newlines itself.
     */
    private static String[] splitLines(String text, char separator, int lineCount) {
        if (lineCount <= 0) {
            lineCount = 1;
            int pos = -1;
            while((pos = text.indexOf(10, pos + 1)) >= 0) {
                ++lineCount;
            }

            if (lineCount < 0) {
                return new String[]{text};
            }
        }

        String[] contents = new String[lineCount];
        String rest = text;

        int i;
        for(i = 0; i < lineCount; ++i) {
            int index;
            if ((index = rest.indexOf(10)) == -1) {
                contents[i] = rest;
            } else {
                contents[i] = rest.substring(0, index);
                rest = rest.substring(index + 1);
            }
        }

        return contents;
    }

    /**
     * Walks every item of the form and returns "name=value" pairs: named inputs and hidden fields
     * (encrypted when their encrypt flag is 1), checked named radios and checkboxes, and named
     * selects with their selected value. When clicked is given, it also updates radio groups and
     * toggles checkboxes. onFieldVisit sees every item.
     */
    public final Vector collectParams(Hashtable form, Hashtable clicked) {
        Vector result = new Vector();
        Vector paras = (Vector)form.get(bodyKey);

        for(int i = 0; i < paras.size(); ++i) {
            Vector items = (Vector)((Hashtable)paras.elementAt(i)).get(bodyKey);

            for(int j = 0; j < items.size(); ++j) {
                Hashtable item = (Hashtable)items.elementAt(j);
                String type = item.get(typeKey).toString();
                String name = "";
                if (item.get(nameKey) != null) {
                    name = item.get(nameKey).toString();
                }

                if (!type.equals("input") && !type.equals("hidden")) {
                    if (!type.equals("radio") && !type.equals("checkbox")) {
                        String selected;
                        int index;
                        String[] values;
                        if (type.equals("select") && !name.equals("")) {
                            index = Integer.parseInt(item.get(valueIndexKey).toString());
                            values = split(item.get(valuesKey).toString(), ",");
                            selected = "";

                            try {
                                // An index outside the values gives an empty value instead of
                                // failing.
                                selected = values[index];
                            } catch (Exception e) {
                                selected = "";
                            }

                            result.addElement(name + "=" + selected);
                        }
                    } else {
                        // The pair is added before the click below changes the checked state.
                        if (!name.equals("") && "checked".equals(item.get(checkedKey))) {
                            result.addElement(name + "=" + item.get(valueAttr).toString());
                        }

                        // Clicking a radio checks it and unchecks every other radio with the same
                        // name, across all rows of the form.
                        if (clicked != null && "radio".equals(clicked.get(typeKey)) && name.equals(clicked.get(nameKey))) {
                            if (clicked == item) {
                                item.put(checkedKey, "checked");
                            } else {
                                item.put(checkedKey, "");
                            }
                        }

                        if (clicked != null && "checkbox".equals(clicked.get(typeKey)) && name.equals(clicked.get(nameKey)) && clicked == item) {
                            if ("checked".equals(item.get(checkedKey))) {
                                item.put(checkedKey, "");
                            } else {
                                item.put(checkedKey, "checked");
                            }
                        }
                    }
                } else if (!name.equals("")) {
                    String value = item.get(valueAttr).toString();

                    if (item.get(encryptAttr) != null && String.valueOf(1).equals(item.get(encryptAttr).toString())) {
                        // The key is the header's mistr field.
                        value = xorEncrypt(value, this.pageState.get(cipherKeyAttr).toString());
                    }

                    result.addElement(name + "=" + value);
                }

                this.onFieldVisit(item, type, name);
            }
        }

        return result;
    }

    /**
     * XORs each character's low byte with the key, cycling the key, and returns two lowercase hex
     * digits per byte. For example, data "A" (0x41) with key "B" (0x42) gives "03". Returns "" for
     * null or empty data or key.
     */
    private static String xorEncrypt(String data, String key) {
        if (data != null && !data.equals("") && key != null && !key.equals("")) {
            byte[] bytes = new byte[data.length()];
            String hex = "";
            int keyIndex = 0;

            for(int index = 0; index < data.length(); ++index) {
                byte ch = (byte)data.charAt(index);
                if (keyIndex == key.length()) {
                    keyIndex = 0;
                }

                bytes[index] = (byte)(ch ^ (byte)key.charAt(keyIndex++));
                String digits = Integer.toHexString(bytes[index] & 0xff);

                for(int len = digits.length(); len < 2; ++len) {
                    digits = "0" + digits;
                }

                hex = hex + digits;
            }

            return hex;
        } else {
            return "";
        }
    }

    /**
     * Appends par with "?" or "&" and hands the URL to the platform; when platformRequest reports
     * that the app must close first, the MIDlet is destroyed. Errors are ignored.
     */
    public static void openUrl(MIDlet midlet, String url, String par) 
    {
        if (url != null && !url.equals("")) 
        {
            if (par != null && !"".equals(par)) 
            {
                // "?" at index 0 counts as absent, so such a URL gets a second "?".
                if (url.indexOf("?") > 0) 
                {
                    url = url + "&" + par;
                } 
                else 
                {
                    url = url + "?" + par;
                }
            }

            try 
            {
                if (midlet.platformRequest(url)) 
                {
                    midlet.notifyDestroyed();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows the form, then polls every 60 ms until commandAction clears waitingForInput, and
     * finally puts this canvas back in its full-screen setting. The calling thread stays blocked
     * the whole time.
     */
    private void showFormAndWait(Displayable displayable) 
    {
        this.waitingForInput = true;
        Display.getDisplay(this.midlet).setCurrent(displayable);

        while(this.waitingForInput) {
            sleep(60L);
        }

        setFullScreenMode(this.fullScreen);
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    /**
     * Returns the value of the first "key=value" entry starting with key and "=", or "" when there
     * is none.
     */
    public final String getParam(Vector v, String key) {
        String value = "";
        if (v != null) {
            for(int i = 0; i < v.size(); ++i) {
                if (v.elementAt(i).toString().startsWith(key + "=")) {
                    value = v.elementAt(i).toString().substring(v.elementAt(i).toString().indexOf("=") + 1, v.elementAt(i).toString().length());
                    break;
                }
            }
        }

        return value;
    }

    /**
     * Loads a bundled image by resource path, returning null if it cannot be read.
     */
    public static Image loadImage(String path) {
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Input item: label fields, then value, name, width (0 becomes -100, full row width), height
     * from lsize, maxlength (default 60), format, border (default palette 1) and the encrypt flag.
     */
    private Hashtable buildInput(JsonNode node) {
        Hashtable p;
        (p = this.buildLabel(node)).put(typeKey, "input");
        p.put(valueAttr, this.getNodeString(node, valueAttr));
        p.put(nameKey, this.getNodeString(node, nameKey));
        int width;
        p.put(widthAttr, String.valueOf(width = this.getNodeInt(node, widthAttr) == 0 ? -100 : this.getNodeInt(node, widthAttr)));
        width = this.getNodeInt(node, listSizeAttr);
        // Height fits lsize + 1 lines of lineHeight + 2; for example, lsize 2 with 14 px lines
        // gives 48.
        p.put(heightAttr, String.valueOf((width + 1) * (this.lineHeight + 2)));
        p.put(listSizeAttr, String.valueOf(3));
        p.put(maxLengthAttr, String.valueOf(width = this.getNodeInt(node, maxLengthAttr) == 0 ? 60 : this.getNodeInt(node, maxLengthAttr)));
        p.put(formatAttr, String.valueOf(width = this.getNodeInt(node, formatAttr)));
        width = this.parseColor(this.getNodeString(node, borderColorAttr)) == -1 ? this.colors[1] : this.parseColor(this.getNodeString(node, borderColorAttr));
        p.put(borderColorAttr, String.valueOf(width));
        p.put(encryptAttr, String.valueOf(this.getNodeInt(node, encryptAttr)));
        return p;
    }

    /**
     * Base item shared by every text component: text, alt, colors resolved through the palette,
     * size, align, marquee state at 0, border width and popedom.
     */
    private Hashtable buildLabel(JsonNode node) {
        Hashtable p;
        (p = new Hashtable()).put(typeKey, "label");
        p.put(textAttr, this.getNodeString(node, textAttr));
        p.put(altAttr, this.getNodeString(node, altAttr));
        p.put(colorAttr, String.valueOf(this.parseColor(this.getNodeString(node, colorAttr))));
        p.put(bgColorAttr, String.valueOf(this.parseColor(this.getNodeString(node, bgColorAttr))));
        p.put(borderColorAttr, String.valueOf(this.parseColor(this.getNodeString(node, borderColorAttr))));
        p.put(widthAttr, String.valueOf(this.getNodeInt(node, widthAttr)));
        p.put(heightAttr, String.valueOf(this.getNodeInt(node, heightAttr)));
        p.put(alignAttr, String.valueOf(this.getNodeInt(node, alignAttr)));
        p.put(moveXAttr, String.valueOf(0));
        p.put(aspectAttr, String.valueOf(0));
        p.put(borderWidthAttr, String.valueOf(this.getNodeInt(node, borderWidthAttr)));
        p.put(permissionAttr, String.valueOf(this.getNodeInt(node, permissionAttr)));
        return p;
    }

    /**
     * Radio item: an input forced to a square the height of the font, plus its checked value;
     * checkbox items are built from it too.
     */
    private Hashtable buildRadio(JsonNode node) {
        Hashtable p;
        p = this.buildInput(node);
        p.put(typeKey, "radio");
        p.put(widthAttr, String.valueOf(textFont.getHeight()));
        p.put(heightAttr, String.valueOf(textFont.getHeight()));
        p.put(checkedKey, this.getNodeString(node, checkedKey));
        return p;
    }

    /**
     * Field as a string, or "" when it is missing or cannot be read.
     */
    private String getNodeString(JsonNode node, String key) {
        String s = "";

        try {
            s = node.get(key).toString();
        } catch (Exception e) {
        }

        return s;
    }

    /**
     * Field as an int, or 0 when it is missing or not a number.
     */
    private int getNodeInt(JsonNode node, String key) {
        int i = 0;

        try {
            i = Integer.parseInt(node.get(key).toString());
        } catch (Exception e) {
        }

        return i;
    }

    /**
     * JSON colors are palette indexes: "3" gives colors[3], while a non-number or out-of-range
     * index gives -1, meaning no color.
     */
    private int parseColor(String index) {
        int i = -1;

        try {
            int colorIndex = Integer.parseInt(index);
            i = this.colors[colorIndex];
        } catch (Exception e) {
        }

        return i;
    }

    /**
     * Reads hex digits right to left, each worth 16 times the one to its right; "1f" gives 31.
     * Characters not in hexDigits are skipped without shifting the weight. Null or empty input
     * gives 0.
     */
    private static int parseHex(String hex) {
        if (hex != null && hex.length() >= 1) {
            int result = 0;
            int weight = 1;

            for(int i = hex.length() - 1; i > -1; --i) {
                char ch = hex.charAt(i);

                for(int j = 0; j < hexDigits.length; ++j) {
                    if (hexDigits[j] == ch) {
                        result += weight * j;
                        weight <<= 4;
                        break;
                    }
                }
            }

            return result;
        } else {
            return 0;
        }
    }

    /**
     * Returns the 1-based count-th comma-separated entry, so ("x,y,z", 2) gives "y"; out-of-range
     * counts or null text give "".
     */
    public static String getNthItem(String text, int count) {
        if (text != null) {
            String[] items;
            if ((items = split(text, ",")) != null && count > 0 && count <= items.length) {
                return items[count - 1];
            }
        }

        return "";
    }

    /**
     * Sleeps on the current thread, printing rather than rethrowing any interruption.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static boolean sendSms(String number, String text) {
        if (number != null && !"".equals(number.trim())) {
            if (text != null && !"".equals(text.trim())) {
                String url = "sms://" + number;
                MessageConnection mc = null;
                boolean sent = false;

                try {
                    mc = (MessageConnection)Connector.open(url);
                    TextMessage sms = (TextMessage)mc.newMessage("text");
                    sms.setAddress(url);
                    sms.setPayloadText(text);
                    mc.send(sms);

                    try {
                        mc.send(null);
                    } catch (Exception e) {
                        sent = true;
                    }

                    smsResult = smsPrefix + "p";
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if (mc != null) {
                        try {
                            mc.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

                return sent;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Turns each hex pair into a byte, XORs it with the UTF-8 key bytes and decodes the result as
     * UTF-8. For ASCII data and key this undoes xorEncrypt. Errors give whatever was decoded so
     * far, usually "".
     */
    public static String decryptHex(String key, String hex) {
        String result = "";

        try {
            // The key is doubled until it has a byte for every hex pair; for example, key "ab"
            // with 8 hex digits becomes "abab".
            for(; key.getBytes().length < hex.getBytes().length / 2; key = key + key) {
            }

            byte[] bt = new byte[hex.length() / 2];
            byte[] bt2 = key.getBytes("UTF-8");

            for(int i = 0; i < hex.length() - 1; i += 2) {
                int t = parseHex(hex.substring(i, i + 2));
                t = (byte)t ^ bt2[i / 2] & 255;
                bt[i / 2] = (byte)t;
            }

            result = new String(bt, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String joinBase(String[] basePaths, String url, int weight) {
        if (!url.startsWith("file://") && !url.startsWith("http://") && basePaths != null) {
            if (weight > basePaths.length - 1) {
                weight %= basePaths.length;
            }

            return basePaths[weight] + url;
        } else {
            return url;
        }
    }

    public abstract void exitApplication();

    public abstract void dispatchAction(String action);

    /**
     * Called on the loader thread after images are loaded and scroll is reset, before the page is
     * marked idle.
     */
    public abstract void onPageReady();

    /**
     * Builds the request body for a non-file page from the page map and the template.
     */
    public abstract String renderTemplate(Hashtable page, String template);

    /**
     * Returns raw bytes for url; loadImages calls it with a null method and kind "image".
     */
    public abstract byte[] fetchBytes(String url, String method, String kind);

    /**
     * Sends body for url and returns the response text, which run() parses as a JSON array; runs
     * on the loader thread.
     */
    public abstract String fetchText(String url, String body);

    /**
     * Called on the loader thread right after the components are parsed, before images load.
     */
    public abstract void onParsed();

    /**
     * Receives every local command (target 2) with the item or popup that triggered it, its URL
     * and the joined parameters.
     */
    public abstract void onFormSubmit(Hashtable item, String url, String params);

    /**
     * Called at the start of every load, before loadState is set to 2.
     */
    public abstract boolean checkReady();

    /**
     * Called by collectParams for every item it visits, with its type and name (empty when
     * unnamed).
     */
    public abstract void onFieldVisit(Hashtable item, String type, String name);
}
