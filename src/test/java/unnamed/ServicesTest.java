/*
 * Loads the portal and exit pages through ScreenshotEditor and checks a screenshot upload end to
 * end. load builds a page by reflection on a fixed 176×220 screen and runs it. items then walks
 * the parsed form tree: the first form, then one row, then that row's items. leftTextIndex and
 * snapshot are static fields on ScreenshotEditor, so each test sets the values it needs. The
 * upload test starts a CommunityServer built with port 0 and reaches it through getPort(). It
 * posts a JfifWriter JPEG through PayManager.doRequest and decodes the file the server wrote.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import server.CommunityServer;

/** The community portal, exit page, screenshot upload and achievement upload, through the game's own classes. */
public class ServicesTest {

    /**
     * setAccessible lets the test call this constructor whatever its access. The arguments are no
     * MIDlet, a 176×220 screen, soft-key codes -6 and -7, the page URL and "8402". run() is called
     * before returning, so the page already holds its parsed forms.
     */
    private static ScreenshotEditor load(String url) throws Exception {
        Host.start();
        Constructor c = ScreenshotEditor.class.getDeclaredConstructor(javax.microedition.midlet.MIDlet.class, int.class, int.class, int.class, int.class, String.class, String.class);
        c.setAccessible(true);
        ScreenshotEditor page = (ScreenshotEditor) c.newInstance(null, 176, 220, -6, -7, url, "8402");
        page.run();
        return page;
    }

    private static Vector items(ScreenshotEditor page, int row) {
        // The first form's "body" is a Vector of row tables, and each row has its own "body"
        // Vector of item tables. A row index past the end throws from elementAt.
        Vector rows = (Vector) ((Hashtable) page.forms.elementAt(0)).get("body");
        return (Vector) ((Hashtable) rows.elementAt(row)).get("body");
    }

    @Test
    public void portalHomePageIsParsedIntoComponents() throws Exception {
        // leftTextIndex is static and is read while the page loads, so it is set first: 0 gives
        // the 返回 left label, and 1 gives 退出 in the next test.
        ScreenshotEditor.leftTextIndex = 0;
        ScreenshotEditor page = load("file://i.lk");
        assertEquals(1, page.forms.size());
        // Third row (index 2), first item: the help link.
        Hashtable link = (Hashtable) items(page, 2).elementAt(0);
        assertEquals("a", link.get("type"));
        assertEquals("在线求助", link.get("text"));
        assertEquals("/lkt/sns/help/index.do", link.get("href"));
        assertEquals("返回", page.pageState.get("lt"));
        assertEquals("action://exit", page.pageState.get("lturl"));
    }

    @Test
    public void exitPageShowsTheExitText() throws Exception {
        ScreenshotEditor.leftTextIndex = 1;
        ScreenshotEditor page = load("file://i.lk");
        // Put back to 0 straight after loading, so later tests that expect 0 are not affected by
        // this static.
        ScreenshotEditor.leftTextIndex = 0;
        assertEquals("退出", page.pageState.get("lt"));
        assertEquals("action://exit", page.pageState.get("lturl"));
    }

    @Test
    public void cropShrunkToNoWidthKeepsTheWholeScreenshot() throws Exception {
        ScreenshotEditor page = load("file://u.lk");
        // A blank 176×220 snapshot gives a known size to compare the result against.
        ScreenshotEditor.snapshot = Image.createImage(176, 220);
        page.onFormSubmit(null, "editimg", "");
        page.onFormSubmit(null, "action://editimg3", "");
        // The editor opened by editimg3 receives key actions 8, 2 and 8. Per the assertions,
        // leaving through backsns then keeps the full 176×220 snapshot.
        page.onKeyAction(8, 0);
        page.onKeyAction(2, 0);
        page.onKeyAction(8, 0);
        page.dispatchAction("backsns");
        assertEquals(176, ScreenshotEditor.snapshot.getWidth());
        assertEquals(220, ScreenshotEditor.snapshot.getHeight());
    }

    @Test
    public void uploadedScreenshotIsReceivedAsJpeg() throws Exception {
        Host.start();
        File file = File.createTempFile("sns_upload", ".jpg");
        CommunityServer server = new CommunityServer(0, file);
        server.start();
        try {
            Image shot = Image.createImage(176, 220);
            Graphics g = shot.getGraphics();
            g.setColor(0x3366CC);
            // The blue rectangle spans (20,30) to (120,110), so it covers pixel (70,70), which is
            // sampled after the round trip.
            g.fillRect(20, 30, 100, 80);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Quality 75; the encoded bytes land in out without any further call.
            new JfifWriter(shot, 75, out);
            Hashtable upload = new Hashtable();
            upload.put("href", "/lkt/sns/screen/nf_s.do");
            upload.put("body", "title=test");
            upload.put("data", out.toByteArray());
            upload.put("type", "1");
            String answer = PayManager.doRequest(null, upload, "[${b}]", null, "2.0.12", "8402", new String[]{"http://127.0.0.1:" + server.getPort()});
            assertTrue(answer, answer.indexOf("上传成功") > 0);
            BufferedImage back = ImageIO.read(file);
            assertEquals(176, back.getWidth());
            assertEquals(220, back.getHeight());
            int rgb = back.getRGB(70, 70);
            // JPEG is lossy, so each channel may differ by up to 12 from 0x33, 0x66 and 0xCC.
            assertEquals(0x33, rgb >> 16 & 255, 12);
            assertEquals(0x66, rgb >> 8 & 255, 12);
            assertEquals(0xCC, rgb & 255, 12);
        } finally {
            // Runs even when an assertion fails, so the server stops and the temp file is removed.
            server.stop();
            file.delete();
        }
    }
}
