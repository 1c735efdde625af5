/*
 * Shows a page-driven screen for uploading a captured screenshot, plus an in-place editor that
 * draws ovals, rectangles, lines and text on it or crops it. The constructor reads key=value
 * settings from /si.ini, a ten-entry color table and a '|'-separated root URL list, then hands
 * these to the PageCanvas base. runEditor keeps one shared instance, shows it and blocks in an
 * update loop until exitApplication clears the running flag. The "editimg" action turns on edit
 * mode: onKeyAction moves a cursor, sizes shapes and commits them as records, while paintLayer
 * rebuilds snapshot plus records into editBuffer on each paint. "backsns" makes the edited buffer
 * the new snapshot, and "gzip" encodes it as JPEG and sends it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class ScreenshotEditor extends PageCanvas {
    /**
     * Index into the comma-separated "leftTxt" setting; onParsed uses it to pick the left soft key
     * label when a page has none.
     */
    public static byte leftTextIndex = 0;

    /**
     * Shared instance; runEditor drops it and builds a new one when its baseUrl differs from the
     * requested root URL.
     */
    public static ScreenshotEditor instance = null;
    private static Display display;
    private static Displayable returnDisplayable;
    /**
     * Valid values are 0 to 2: mode 0 checks the "isjumpcp" flag and mode 2 checks "isjumpcp_q".
     * When the flag is "y", runEditor opens "cpurl" instead of showing the editor. Mode 1 matches
     * neither flag.
     */
    private static byte jumpMode = 0;
    /**
     * Keeps the loop in runEditor going; exitApplication sets it to false.
     */
    private static boolean running = false;
    private Hashtable config = null;
    private MIDlet midlet;
    private int leftKeyCode;
    private int rightKeyCode;
    private static String gcParam;
    /**
     * checkReady flips this once, so the redirect to the local start page happens at most once per
     * class load.
     */
    private static boolean firstLoad = true;
    /**
     * Filled by loadImages and passed to initialize. Entries stay 0 unless the "colors" setting
     * has exactly ten comma-separated decimal numbers.
     */
    private static int[] colors = null;
    /**
     * Image being uploaded or edited; cropping and "backsns" replace it, and onParsed puts it in
     * the page image cache.
     */
    public static Image snapshot;
    /**
     * True from "editimg" until "backsns"; paintLayer and onKeyAction do editor work only while it
     * is set.
     */
    private static boolean editing = false;
    /**
     * Base URLs separated by '|'. They are kept in record store "gil_api_private" slot 7 and
     * updated from the server's "rootUrls" parameter.
     */
    private String rootUrls = null;
    /**
     * Page template saved when the editor opens, which replaces it with "${b}"; onParsed puts it
     * back on the next parse.
     */
    private String savedTemplate = null;
    /**
     * Off-screen image the same size as snapshot, into which paintLayer composes the snapshot and
     * all committed records.
     */
    private Image editBuffer = null;
    /**
     * Highlighted cell of the open palette; wraps at both ends in onKeyAction.
     */
    private int paletteSelect = 0;
    private Graphics editGraphics;
    private Graphics screenGraphics;
    /**
     * Tool to return to once a size or color pick, crop or text dialog finishes.
     */
    private byte savedToolMode = 0;
    /**
     * Tool codes: 3 and 4 outline and filled oval, 5 and 6 outline and filled rectangle, 7 line, 8
     * opens the text dialog, 9 places text, 10 crop. 2 and 11 come from the size and color menus
     * and are swapped back straight away.
     */
    private byte toolMode = 3;
    /**
     * Index into sizeOptions; the chosen value is the pixel step for every move and resize. The
     * default of 1 gives 5 px.
     */
    private int sizeIndex = 1;
    private int colorIndex = 0;
    /**
     * Null when no palette is shown. Otherwise it refers to one of the three option tables itself,
     * so code compares it with == to tell which menu is open.
     */
    private static Object[][] activeMenu;
    /**
     * Row 0 holds step sizes as strings, parsed to int where used. Row 1 holds the single tool
     * code 2 that marks a size pick.
     */
    private final Object[][] sizeOptions = new Object[][]{{"1", "5", "15", "30"},
            {new Integer(2)}};
    /**
     * Row 0 holds RGB colors as hex strings, parsed with radix 16 when drawn. Row 1 holds code 11,
     * which marks a color pick.
     */
    private final Object[][] colorOptions = new Object[][]{{"000000", "ffffff", "CCFF00",
            "990033", "FF3399", "CC33FF", "0099FF", "FFCC00", "009933", "999999", "CC6633"},
            {new Integer(11)}};
    /**
     * Row 1 is parallel to row 0 and gives the tool code for each symbol, e.g. cell 2 "□" selects
     * tool 5.
     */
    private final Object[][] shapeOptions = new Object[][]{{"○", "●", "□", "■", "／"},
            {new Integer(3), new Integer(4), new Integer(5), new Integer(6), new Integer(7)}};
    /**
     * False means the arrow keys move the shape origin. True means they change the extent of the
     * shape being drawn, and fire commits it.
     */
    private boolean drawing = false;
    /**
     * Editing area size, set on "editimg"; the height leaves out one text line plus 2 px for the
     * soft key bar.
     */
    private static int canvasW;
    private static int canvasH;
    /**
     * Last game action. onKeyAction remaps action 10 to fire (8) while a menu or shape is active,
     * and onFormSubmit clears it to 0.
     */
    private int keyAction;
    private Form textForm = null;
    private ChoiceGroup fontChoice;
    private TextField textInput = null;
    /**
     * Origin and extent of the shape in progress. Lines treat the extent as an offset to the end
     * point, and text uses shapeW and shapeH as its draw position.
     */
    private int shapeX = 0;
    private int shapeY = 0;
    private int shapeW = 0;
    private int shapeH = 0;
    // each record: [type, x or font index, y, width, height, color, filled flag or text index]
    private int[][] shapes = null;
    /**
     * Number of records paintLayer draws; undo lowers it. When a commit brings it to shapes.length
     * - 1 (99), it goes back to 0.
     */
    private int shapeCount = 0;
    private String pendingText;
    /**
     * Ring of ten strings referenced by text records; textIndex goes back to 0 once it passes the
     * last slot.
     */
    private String[] textItems = new String[10];
    private int textIndex = 0;
    /**
     * Small, medium and large system fonts in the same order as the fontChoice entries, so the
     * selected index picks the font.
     */
    private Font[] fonts;

    /**
     * loadImages runs before initialize because it fills the static colors array that initialize
     * receives.
     */
    private ScreenshotEditor(MIDlet midlet, int width, int height, int leftKeyCode, int rightKeyCode,
                             String rootUrl, String gcValue) {
        this.midlet = midlet;
        this.leftKeyCode = leftKeyCode;
        this.rightKeyCode = rightKeyCode;
        // Static, so fetchText and renderTemplate see the value from the newest instance.
        gcParam = gcValue;
        loadImages();
        PayManager.getSessionId();
        initialize(midlet, width, height, 0, leftKeyCode, rightKeyCode, rootUrl, "2.0.12", colors, true);
    }

    /**
     * Reads settings and the root URL list; any failure is caught, so construction goes on.
     */
    private void loadImages() {
        try {
            config = new Hashtable();
            try {
                String[] lines;
                // Each CRLF-separated line is split at its first '=', e.g. "a=b=c" stores key "a"
                // with value "b=c". Lines without '=' are skipped, and a read error leaves
                // whatever was parsed so far.
                String raw = PayManager.getImage("/si.ini");
                if ((lines = PayManager.split(raw, "\r\n")) != null && lines.length > 0) {
                    for (int i = 0; i < lines.length; i++) {
                        String line;
                        int sep;
                        if ((line = lines[i]) != null && !line.equals("") && (sep = line.indexOf("=")) >= 0) {
                            config.put(line.substring(0, sep), line.substring(sep + 1, line.length()));
                        }
                    }
                }
            } catch (Exception err) {
            }
            colors = new int[10];
            if (!getString("colors", config).equals("")) {
                String[] nums;
                // A non-numeric entry throws here; the outer catch then skips removing "colors"
                // and the two PayManager loading calls below.
                if ((nums = PayManager.split(getString("colors", config), ",")).length == 10) {
                    for (int k = 0; k < nums.length; k++) {
                        colors[k] = Integer.parseInt(nums[k]);
                    }
                }
                // Removed after parsing, so the color list does not stay among the page settings.
                config.remove("colors");
            }
            PayManager.loadAppProperties(midlet);
            PayManager.loadImages();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A stored list takes priority; the "kepr" setting is decoded only when slot 7 holds an
        // empty string.
        rootUrls = PayManager.readRecordText("gil_api_private", 7);
        if ("".equals(rootUrls)) {
            rootUrls = decryptHex("DECRYPT_KEY_PLACEHOLDER", PageCanvas.getString("kepr", config));
        }
    }

    /**
     * Values outside 0 to 2 are ignored and keep the current mode.
     */
    public static void setJumpMode(byte mode) {
        if (mode < 0 || mode > 2) {
            return;
        }
        jumpMode = mode;
    }

    /**
     * Returns the icon on the left and the text plus a fixed suffix on the right, 3 px apart, over
     * a solid background. Both parts are centered vertically. Example: a 16 px icon with a 20 px
     * font gives height 20, and the icon is drawn at y = 2.
     */
    public static Image drawIconWithText(int index, String text, int color, int extraValue) {
        try {
            Image icon;
            // Returns null when the icon cannot be loaded or drawing throws, and the bare icon
            // when text is null or empty.
            if ((icon = PageCanvas.loadImage("/sns_icon0.png")) == null) {
                return null;
            }
            if (text == null || "".equals(text)) {
                return icon;
            }
            int h;
            if (icon.getHeight() > PageCanvas.textFont.getHeight()) {
                h = icon.getHeight();
            } else {
                h = PageCanvas.textFont.getHeight();
            }
            String label = new StringBuffer().append(text).append("键截图").toString();
            Image result;
            Graphics g;
            (g = (result = Image.createImage(icon.getWidth() + PageCanvas.textFont.stringWidth(label) + 3, h)).getGraphics()).setColor(color);
            g.setFont(PageCanvas.textFont);
            g.fillRect(0, 0, result.getWidth(), result.getHeight());
            // Background uses the caller's color, but the label is drawn in black (0).
            g.setColor(0);
            g.drawImage(icon, 0, (h - icon.getHeight()) / 2, 0);
            g.drawString(label, icon.getWidth() + 3, (h - PageCanvas.textFont.getHeight()) / 2, 0);
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void launch(MIDlet midlet, Displayable returnTo, String gameCode, String gameName, String extraInfo,
                              int width, int height, int leftKeyCode, int rightKeyCode) {
        runEditor(midlet, returnTo, gameCode, width, height, -6, -7, "file://i.lk");
    }

    /**
     * Blocks the calling thread until exitApplication runs. The return screen is recorded even on
     * the early returns, which leave the display unchanged.
     */
    public static void runEditor(MIDlet midlet, Displayable returnTo, String gameCode,
                                 int width, int height, int leftKeyCode, int rightKeyCode, String rootUrl) {
        display = Display.getDisplay(midlet);
        returnDisplayable = returnTo;
        // A null root is treated as "", so it compares equal only to an instance whose baseUrl is
        // also "".
        if (rootUrl == null) {
            rootUrl = "";
        }
        if (instance != null && (instance.baseUrl == null ||
                !rootUrl.equals(instance.baseUrl))) {
            instance = null;
        }
        if (instance == null) {
            instance = new ScreenshotEditor(midlet, width, height, leftKeyCode, rightKeyCode, rootUrl, gameCode);
        }
        // A setting of "n" (any case) for "isshotimg" turns the screen off; the call returns
        // without showing anything.
        if ("n".equals(getString("isshotimg", instance.config).toLowerCase())) {
            return;
        }
        if (getString("isjumpcp", instance.config).toLowerCase().equals("y") && jumpMode == 0 ||
                getString("isjumpcp_q", instance.config).toLowerCase().equals("y") && jumpMode == 2) {
            openUrl(midlet, getString("cpurl", instance.config), null);
            return;
        }
        running = true;
        display.setCurrent(instance);
        // One update about every 33 ms, roughly 30 per second.
        while (running) {
            instance.update();
            sleep(33L);
        }
    }

    /**
     * Builds a throwaway instance when none exists, just to read the settings, and drops it
     * afterward. A later runEditor then builds one with the real parameters. Only the "isjumpcp"
     * flag is checked, whatever jumpMode is set to.
     */
    public static boolean canShowEditor(MIDlet midlet) {
        boolean allowed = true;
        int created = 0;
        if (instance == null) {
            created = 1;
            instance = new ScreenshotEditor(midlet, 0, 0, 0, 0, "", "");
        }
        if (getString("isjumpcp", instance.config).toLowerCase().equals("y")) {
            allowed = false;
        }
        if (created != 0) {
            instance = null;
        }
        return allowed;
    }

    /**
     * Clears the loop flag in runEditor and goes back to the screen that was current when it was
     * called.
     */
    public final void exitApplication() {
        running = false;
        display.setCurrent(returnDisplayable);
    }

    /**
     * "gzip" starts the upload. "menu" shows or closes a popup built from the first form's "menus"
     * parameter. "backsns" leaves the editor.
     */
    public final void dispatchAction(String s) {
        if (s != null && "gzip".equals(s)) {
            onFormSubmit(null, s, "");
        }
        if (s != null) {
            if ("menu".equals(s)) {
                // A popup already open (status "1") is closed by restoring the soft keys.
                if (popupPage != null && "1".equals(popupPage.get(statusKey))) {
                    restoreSoftKeys(popupPage);
                    return;
                }
                if (forms != null && forms.size() != 0) {
                    String menuText = getParam(collectParams((Hashtable) forms.elementAt(0), (Hashtable) null), "menus");
                    if ("".equals(menuText)) {
                        return;
                    }
                    // The parameter must hold at least three '|'-separated parts: popup texts,
                    // values and x position. The popup is built once and then reused.
                    String[] menuParts = PageCanvas.split(menuText, "|");
                    if (popupPage == null) {
                        popupPage = new Hashtable();
                        popupPage.put(typeKey, "select");
                        popupPage.put(textsKey, menuParts[0]);
                        popupPage.put(valuesKey, menuParts[1]);
                        popupPage.put(valueIndexKey, "0");
                        popupPage.put(targetKey, "2");
                        popupPage.put(onChangeKey, "1");
                        popupPage.put(xKey, menuParts[2]);
                    }
                    saveSoftKeys(popupPage);
                    return;
                }
                return;
            }
            if ("backsns".equals(s)) {
                // The composed edit buffer becomes the snapshot; onParsed registers it when the
                // "u.lk" page loads.
                snapshot = editBuffer;
                editing = false;
                editGraphics = null;
                screenGraphics = null;
                editBuffer = null;
                navigateTo("file://u.lk", "", null, 0);
            }
        }
    }

    /**
     * Sets up soft keys and images after each page parse, and saves any new root URL list the
     * server sends.
     */
    public final void onParsed() {
        String href = "";
        if (currentPage != null && currentPage.get(hrefKey) != null) {
            href = currentPage.get(hrefKey).toString();
        }
        if (href != null && "file://q.lk".equals(href)) {
            pageState.put(rightTextKey, "下载游戏");
            pageState.put(rightUrlKey, "action://onclick");
        }
        String[] leftParts = PayManager.split(getString("leftTxt", config), ",");
        // Only pages that leave the left label empty get the configured label, and its action
        // becomes exit.
        if (pageState != null && "".equals(pageState.get(leftTextKey))) {
            pageState.put(leftTextKey, leftParts[leftTextIndex]);
            pageState.put(leftUrlKey, "action://exit");
        }
        if (snapshot != null && href != null && "file://u.lk".equals(href)) {
            imageCache.put("file://sns_shot.png", snapshot);
            pageState.put(rightTextKey, "上传");
            pageState.put(rightUrlKey, "action://gzip");
            showLoading = false;
        }
        if (savedTemplate != null) {
            template = savedTemplate;
            savedTemplate = null;
        }
        // Writes to the record store only when the value is non-empty and differs from the current
        // list.
        if (!"".equals(getString("rootUrls", extraParams)) && !rootUrls.equals(getString("rootUrls", extraParams))) {
            rootUrls = getString("rootUrls", extraParams);
            PayManager.writeRecordText(rootUrls, "gil_api_private", 7);
        }
    }

    /**
     * Replaces four placeholders in page text. For example, "${isproxy}" becomes "checked" while
     * the proxy is on and "" otherwise, and "${gc}", "${cp}" and "${ua}" become the game code,
     * channel id and user agent.
     */
    public final String fetchText(String name, String content) {
        return PageCanvas.replaceAll(PageCanvas.replaceAll(PageCanvas.replaceAll(PageCanvas.replaceAll(content, "${isproxy}", PayManager.proxyEnabled ? "checked" : ""), "${gc}", gcParam), "${cp}", PayManager.channelId), "${ua}", PayManager.userAgent);
    }

    public final boolean checkReady() {
        if (firstLoad && currentPage != null &&
                (currentPage.get(hrefKey).toString().startsWith("http://") ||
                        currentPage.get(hrefKey).toString().startsWith("/lkt/"))) {
            if (currentPage.get(hrefKey).toString().indexOf("nf_s.do") == -1) {
                previousPage = currentPage;
                currentPage = buildPage("file://m.lk", "", null, 0);
            }
            firstLoad = !firstLoad;
        }
        return true;
    }

    /**
     * previousPage is passed along, so requests carry the remote page held back by checkReady.
     */
    public final String renderTemplate(Hashtable vars, String tmpl) {
        return PayManager.doRequest(null, vars, tmpl, previousPage, "2.0.12", gcParam, PageCanvas.split(rootUrls, "|"));
    }

    public final byte[] fetchBytes(String url, String method, String kind) {
        // The relative URL is resolved against entry 0 of the root list.
        return PayManager.requestData(PageCanvas.joinBase(PageCanvas.split(rootUrls, "|"), url, 0), null, kind);
    }

    /**
     * Does nothing unless PayManager reports broken stores; the loading indicator stays on during
     * the rebuild.
     */
    public final void onPageReady() {
        if (!PayManager.storeBroken) {
            return;
        }
        showLoading = true;
        PayManager.rebuildStores();
        showLoading = false;
    }

    public final void onFormSubmit(Hashtable item, String action, String params) {
        if (action != null && !"".equals(action)) {
            if (action != null && !"".equals(action)) {
                if ("gzip".equals(action)) {
                    // The alert is shown and the screen repainted at once, so the message appears
                    // before the blocking JPEG encode below.
                    loadState = 99;
                    new Thread(this).start();
                    this.alertText = "图片处理中…";
                    repaint();
                    serviceRepaints();
                    byte[] jpeg = null;
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // Encodes the snapshot at quality 75. An exception, or output under 5
                        // bytes, shows an error alert and skips the upload.
                        new JfifWriter(snapshot, 75, out);
                        jpeg = out.toByteArray();
                    } catch (Exception e) {
                    }
                    if (jpeg == null || jpeg.length < 5) {
                        this.alertText = "图片数据错误";
                        return;
                    }
                    this.alertText = "图片上传中…";
                    navigateTo("/lkt/sns/screen/nf_s.do", params, jpeg, 1);
                } else if (action != null && "editimg".equals(action)) {
                    // Opening the editor allocates a buffer the size of the snapshot and 100 empty
                    // records, and starts the cursor at (50, 50).
                    savedTemplate = template;
                    template = "${b}";
                    editing = true;
                    editBuffer = Image.createImage(snapshot.getWidth(), snapshot.getHeight());
                    shapes = new int[100][7];
                    canvasW = canvasWidth;
                    canvasH = canvasHeight - (lineHeight + 2);
                    shapeX = 50;
                    shapeY = 50;
                    editGraphics = editBuffer.getGraphics();
                    navigateTo("file://edit.lk", "", null, 0);
                } else if (action.startsWith("action://editimg")) {
                    int menuId = Integer.parseInt(action.substring(16, action.length()));
                    drawing = false;
                    savedToolMode = toolMode;
                    activeMenu = null;
                    paletteSelect = 0;
                    // 1 opens the size menu, 2 the shape menu and 5 the color menu, 3 selects crop
                    // and 4 undoes the last record. Each choice first cancels any shape in
                    // progress.
                    switch (menuId) {
                        case 1:
                            activeMenu = sizeOptions;
                            break;
                        case 2:
                            activeMenu = shapeOptions;
                            break;
                        case 3:
                            toolMode = 10;
                            break;
                        case 4:
                            if (shapeCount > 0) {
                                shapeCount--;
                            }
                            break;
                        case 5:
                            activeMenu = colorOptions;
                    }
                }
                // Cleared so the key that brought up the menu is not replayed as an action.
                keyAction = 0;
                return;
            }
            return;
        }
    }

    public final void onFieldVisit(Hashtable pageVars, String type, String name) {
        // The proxy checkbox state goes into PayManager.proxyEnabled, which fetchText then shows
        // as "${isproxy}".
        if (pageVars.get(nameKey) != null && "setProxy".equals(name) && "checkbox".equals(type)) {
            PayManager.proxyEnabled = "checked".equals(pageVars.get(checkedKey));
            return;
        }
    }

    /**
     * Layer 1 while editing only. The composite is rebuilt from the snapshot and records on each
     * paint, so undo and crop show up right away.
     */
    public final void paintLayer(Graphics g, byte layer) {
        if (editing && layer == 1) {
            int i;
            this.screenGraphics = g;
            g.setColor(16777215);
            g.fillRect(0, 0, canvasW, canvasH);
            // Drawing is clipped inside a 1 px border of the white area.
            this.screenGraphics.setClip(1, 1, canvasW - 1, canvasH - 1);
            editGraphics.drawImage(snapshot, 0, 0, 0);
            if (shapes != null) {
                editGraphics.drawImage(snapshot, 0, 0, 0);
                // Records are replayed in commit order, so later shapes cover earlier ones; type 0
                // rows, cleared by a crop, draw nothing.
                for (i = 0; i < shapeCount; i++) {
                    editGraphics.setColor(shapes[i][5]);
                    if (shapes[i][0] == 1) {
                        if (shapes[i][6] == 0) {
                            editGraphics.drawArc(shapes[i][1], shapes[i][2], shapes[i][3], shapes[i][4], 0, 360);
                        } else {
                            editGraphics.fillArc(shapes[i][1], shapes[i][2], shapes[i][3], shapes[i][4], 0, 360);
                        }
                    } else if (shapes[i][0] == 2) {
                        if (shapes[i][6] == 0) {
                            editGraphics.drawRect(shapes[i][1], shapes[i][2], shapes[i][3], shapes[i][4]);
                        } else {
                            editGraphics.fillRect(shapes[i][1], shapes[i][2], shapes[i][3], shapes[i][4]);
                        }
                    } else if (shapes[i][0] == 3) {
                        editGraphics.setFont(fonts[shapes[i][1]]);
                        editGraphics.drawString(textItems[shapes[i][6]], shapes[i][3], shapes[i][4], 0);
                    } else if (shapes[i][0] == 4) {
                        editGraphics.drawLine(shapes[i][1], shapes[i][2], shapes[i][3], shapes[i][4]);
                    }
                }
            }
            screenGraphics.drawImage(editBuffer, 0, 0, 0);
            screenGraphics.setClip(0, 0, canvasW, canvasH);
            // The preview below uses the current color, not the one stored in any record.
            screenGraphics.setColor(Integer.parseInt((String) colorOptions[0][colorIndex], 16));
            if (drawing) {
                switch (toolMode) {
                    case 3:
                        screenGraphics.drawArc(shapeX, shapeY, shapeW, shapeH, 0, 360);
                        break;
                    case 4:
                        screenGraphics.fillArc(shapeX, shapeY, shapeW, shapeH, 0, 360);
                        break;
                    case 5:
                    case 10:
                        screenGraphics.drawRect(shapeX, shapeY, shapeW, shapeH);
                        break;
                    case 6:
                        screenGraphics.fillRect(shapeX, shapeY, shapeW, shapeH);
                        break;
                    case 7:
                        screenGraphics.drawLine(shapeX, shapeY, shapeX + shapeW, shapeY + shapeH);
                        break;
                    case 9:
                        if (fonts != null) {
                            screenGraphics.setFont(fonts[fontChoice.getSelectedIndex()]);
                        }
                        if (pendingText != null) {
                            // Text preview is drawn at (shapeW, shapeH), the same pair a text
                            // record stores as its position.
                            screenGraphics.drawString(pendingText, shapeW, shapeH, 0);
                            screenGraphics.setFont(Font.getDefaultFont());
                        }
                        break;
                }
            }
            // The "+" marks the shape's end corner. The label beside it is the current step size
            // in pixels.
            screenGraphics.drawString("+", shapeX + shapeW - 3, shapeY + shapeH - 8, 0);
            screenGraphics.drawString(String.valueOf(Integer.parseInt(String.valueOf(sizeOptions[0][sizeIndex]))), shapeX + shapeW + 10, shapeY + shapeH, 0);
            if (activeMenu != null) {
                this.screenGraphics.setColor(0);
                // The palette is a centered bar of 20 px cells. With 11 colors on a 240 px wide
                // canvas it is 220 px wide and starts at x = 10. Anchor 17 centers each label at
                // the top of its cell.
                screenGraphics.fillRect((canvasWidth - activeMenu[0].length * 20) / 2, 0, activeMenu[0].length * 20, 20);
                screenGraphics.setColor(16777215);
                for (i = 0; i < activeMenu[0].length; i++) {
                    if (activeMenu == colorOptions) {
                        screenGraphics.setColor(Integer.parseInt((String) colorOptions[0][i], 16));
                        screenGraphics.fillRect(1 + i * 20 + (canvasWidth - activeMenu[0].length * 20) / 2, 1, 19, 19);
                    } else {
                        screenGraphics.drawString((String) activeMenu[0][i], 12 + i * 20 + (canvasWidth - activeMenu[0].length * 20) / 2, 3, 17);
                    }
                }
                screenGraphics.drawRect(1 + 20 * paletteSelect + (canvasWidth - activeMenu[0].length * 20) / 2, 1, 20, 20);
            }
        }
    }

    /**
     * OK with blank text returns true and leaves the form open. Otherwise the fonts are built and
     * text placement starts (tool 9, drawing on). Back restores the earlier tool. In both cases
     * the form is dropped and the canvas shown again.
     */
    public final boolean onCommand(Command cmd, Displayable d) {
        if (d == textForm) {
            if (cmd == okCommand) {
                if (textInput.getString().trim().equals("")) {
                    return true;
                }
                fonts = new Font[3];
                // Face 0 and style 0 are the system plain font; size values 8, 0 and 16 are small,
                // medium and large.
                fonts[0] = Font.getFont(0, 0, 8);
                fonts[1] = Font.getFont(0, 0, 0);
                fonts[2] = Font.getFont(0, 0, 16);
                pendingText = textInput.getString();
                toolMode = 9;
                drawing = true;
                activeMenu = null;
            } else if (cmd == backCommand) {
                toolMode = savedToolMode;
            }
            textForm = null;
            Display.getDisplay(midlet).setCurrent(this);
        }
        return false;
    }

    /**
     * Game actions used are MIDP's 1 up, 2 left, 5 right, 6 down, 8 fire, 9 GAME_A and 10 GAME_B.
     * Returning false leaves the key to the base class.
     */
    public final boolean onKeyAction(int action, int keyCode) {
        this.keyAction = action;
        if (editing) {
            // Key '*' (42) steps through the sizes and '#' (35) through the colors, wrapping at
            // the end, in any editor state.
            if (keyCode == 42) {
                if (sizeIndex == sizeOptions[0].length - 1) {
                    sizeIndex = 0;
                } else {
                    sizeIndex++;
                }
                return true;
            }
            if (keyCode == 35) {
                if (colorIndex == colorOptions[0].length - 1) {
                    colorIndex = 0;
                } else {
                    colorIndex++;
                }
                return true;
            }
            if (action == 9) {
                return false;
            }
            // GAME_B acts as fire only while a menu or shape is active; otherwise the base class
            // gets it.
            if (action == 10) {
                if (activeMenu == null && !drawing) {
                    return false;
                }
                this.keyAction = 8;
            }
            if (popupPage != null && "1".equals(popupPage.get(statusKey))) {
                return false;
            }
            if (activeMenu != null) {
                if (this.keyAction == 2) {
                    if (--paletteSelect < 0) {
                        paletteSelect = activeMenu[0].length - 1;
                    }
                } else if (this.keyAction == 5) {
                    paletteSelect++;
                    if (paletteSelect > activeMenu[0].length - 1) {
                        paletteSelect = 0;
                    }
                } else if (this.keyAction == 8) {
                    try {
                        // Shape menus take the tool code for the highlighted cell. The size and
                        // color menus set their marker code 2 or 11, which the switch below turns
                        // into an index pick.
                        if (activeMenu != colorOptions && activeMenu != sizeOptions) {
                            toolMode = ((Integer) activeMenu[1][paletteSelect]).byteValue();
                            if (toolMode == 8) {
                                // A text dialog already open is not built a second time.
                                if (textForm != null) {
                                    return false;
                                }
                                textForm = new Form("");
                                textInput = new TextField("插入文字", "", 10, 0);
                                textForm.append(textInput);
                                fontChoice = new ChoiceGroup("选择字体", 1, new String[]{"小字体", "中字体", "大字体"}, null);
                                textForm.append(fontChoice);
                                textForm.addCommand(okCommand);
                                textForm.addCommand(backCommand);
                                textForm.setCommandListener(this);
                                Display.getDisplay(midlet).setCurrent(textForm);
                                return true;
                            }
                        } else {
                            toolMode = ((Integer) activeMenu[1][0]).byteValue();
                        }
                    } catch (Exception e) {
                    }
                    this.keyAction = 0;
                    switch (toolMode) {
                        case 2:
                            sizeIndex = paletteSelect;
                            toolMode = savedToolMode;
                            break;
                        case 11:
                            colorIndex = paletteSelect;
                            toolMode = savedToolMode;
                            break;
                    }
                    activeMenu = null;
                }
                this.keyAction = 0;
                return true;
            }
            if (drawing) {
                switch (this.keyAction) {
                    case 1:
                        shapeH -= Integer.parseInt(String.valueOf(sizeOptions[0][sizeIndex]));
                        break;
                    case 2:
                        shapeW -= Integer.parseInt(String.valueOf(sizeOptions[0][sizeIndex]));
                        break;
                    case 5:
                        shapeW += Integer.parseInt(String.valueOf(sizeOptions[0][sizeIndex]));
                        break;
                    case 6:
                        shapeH += Integer.parseInt(String.valueOf(sizeOptions[0][sizeIndex]));
                        break;
                    case 8:
                        // Negative extents turn into a 5×5 shape, except for lines, whose extent
                        // is only a direction.
                        if ((shapeW < 0 || shapeH < 0) && toolMode != 7) {
                            shapeH = 5;
                            shapeW = 5;
                        }
                        shapes[shapeCount][1] = shapeX;
                        shapes[shapeCount][2] = shapeY;
                        shapes[shapeCount][3] = shapeW;
                        shapes[shapeCount][4] = shapeH;
                        shapes[shapeCount][5] = Integer.parseInt((String) colorOptions[0][colorIndex], 16);
                        shapes[shapeCount][6] = 0;
                        switch (toolMode) {
                            case 4:
                                shapes[shapeCount][6] = 1;
                            case 3:
                                shapes[shapeCount][0] = 1;
                                break;
                            case 6:
                                shapes[shapeCount][6] = 1;
                            case 5:
                                shapes[shapeCount][0] = 2;
                                break;
                            case 7:
                                shapes[shapeCount][0] = 4;
                                // Lines store their absolute end point, e.g. origin 50 with width
                                // 30 gives x2 = 80.
                                shapes[shapeCount][3] = shapeW + shapeX;
                                shapes[shapeCount][4] = shapeH + shapeY;
                                break;
                            case 9:
                                shapes[shapeCount][3] = shapeW;
                                shapes[shapeCount][4] = shapeH;
                                shapes[shapeCount][0] = 3;
                                shapes[shapeCount][1] = fontChoice.getSelectedIndex();
                                if (textIndex > textItems.length - 1) {
                                    textIndex = 0;
                                }
                                shapes[shapeCount][6] = textIndex;
                                textItems[textIndex] = pendingText;
                                textIndex++;
                                break;
                            case 10:
                                try {
                                    // Crops the composite to the shape rectangle. A region outside
                                    // the buffer throws, and a full copy is used instead. Clearing
                                    // all record types stops old shapes from being painted over
                                    // the cropped image.
                                    snapshot = Image.createImage(editBuffer, shapeX, shapeY, shapeW, shapeH, 0);
                                } catch (Exception ex) {
                                    snapshot = Image.createImage(editBuffer, 0, 0, editBuffer.getWidth(), editBuffer.getHeight(), 0);
                                }
                                editBuffer = Image.createImage(snapshot.getWidth(), snapshot.getHeight());
                                editGraphics = editBuffer.getGraphics();
                                for (int i = 0; i < shapes.length; i++) {
                                    shapes[i][0] = 0;
                                }
                                toolMode = savedToolMode;
                                break;
                        }
                        drawing = false;
                        shapeCount++;
                        // The count wraps to 0 before it reaches the last row, so commits reuse
                        // records from the start.
                        if (shapeCount == shapes.length - 1) {
                            shapeCount = 0;
                        }
                }
            } else {
                switch (this.keyAction) {
                    case 1:
                        shapeY -= Integer.parseInt(String.valueOf(sizeOptions[0][sizeIndex]));
                        break;
                    case 2:
                        shapeX -= Integer.parseInt(String.valueOf(sizeOptions[0][sizeIndex]));
                        break;
                    case 5:
                        shapeX += Integer.parseInt(String.valueOf(sizeOptions[0][sizeIndex]));
                        break;
                    case 6:
                        shapeY += Integer.parseInt(String.valueOf(sizeOptions[0][sizeIndex]));
                        break;
                    case 8:
                        // A new shape starts at the cursor's end corner with a square extent of
                        // one step, e.g. origin 50, previous width 0 and step 5 give x 50 and
                        // width 5.
                        drawing = true;
                        shapeX += shapeW;
                        shapeY += shapeH;
                        shapeW = Integer.parseInt(String.valueOf(sizeOptions[0][sizeIndex]));
                        shapeH = Integer.parseInt(String.valueOf(sizeOptions[0][sizeIndex]));
                        break;
                }
            }
            return true;
        }
        return false;
    }
}
