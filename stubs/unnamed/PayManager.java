/*
 * The flags and ids are static public fields that loadAppProperties overwrites from the MIDlet's
 * UA and CP properties, keeping the same defaults when a property is absent. The record helpers
 * keep one UTF-8 text per slot: a write pads the store with empty records up to the slot, and any
 * failure other than a missing store on read sets storeBroken, which rebuildStores clears after
 * deleting one store. doRequest sends a POST with the page's data when its type is "1" and a GET
 * otherwise, then pastes the UTF-8 reply into the template at ${b}.
 */
package unnamed;

// Stand-in for the publisher's SMS/WAP billing and community SDK (PayManager / "WapPay"), which can't be had.
// It holds only the members the game calls. Billing always answers unpaid: no charge can be made without the
// real SDK; only a test's own call to setPaidForTest can make it answer paid. Community pages and images are
// fetched through the project's own HttpRequest from the server roots that si.ini (or the server) gives.

import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class PayManager {

    public static boolean proxyEnabled = false;
    public static String channelId = "0";
    public static String userAgent = "N73";
    public static boolean storeBroken = false;

    private static boolean paid = false;
    private static String sessionId = null;
    private static Hashtable paidIds = new Hashtable();

    // for tests only: makes the billing answer paid (true) or unpaid (false)
    static void setPaidForTest(boolean value) {
        paid = value;
    }

    public static String getLocaleLabel(int priceFen) {
        return new StringBuffer().append(priceFen / 100).append("元").toString();
    }

    public static boolean validateLaunch(MIDlet midlet, Displayable back, String productName, String gameCode,
                                         String feeId, String flag, int priceFen) {
        return paid;
    }

    public static void putIdHash(String feeId, int n) {
        paidIds.put(feeId, new Integer(n));
    }

    public static void startPayment(MIDlet midlet, Displayable back, String gameCode, String score, String title) {
        // the achievement upload is billed by the SDK; unpaid, nothing is sent (its upload address is unknown)
    }

    public static String getSessionId() {
        if (sessionId == null) {
            sessionId = String.valueOf(System.currentTimeMillis());
        }
        return sessionId;
    }

    public static String getImage(String resPath) {
        InputStream is = "".getClass().getResourceAsStream(resPath);
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) != -1) {
                out.write(b);
            }
            is.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String[] split(String s, String sep) {
        return PageCanvas.split(s, sep);
    }

    public static void loadAppProperties(MIDlet midlet) {
        if ((userAgent = midlet.getAppProperty("UA")) == null) {
            userAgent = "N73";
        }
        if ((channelId = midlet.getAppProperty("CP")) == null) {
            channelId = "0";
        }
    }

    public static void loadImages() {
    }

    public static String readRecordText(String storeName, int slot) {
        RecordStore rs = null;
        String text = "";
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            if (slot <= rs.getNumRecords()) {
                byte[] data = rs.getRecord(slot);
                if (data != null) {
                    text = new String(data, "UTF-8");
                }
            }
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
            storeBroken = true;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return text;
    }

    public static void writeRecordText(String text, String storeName, int slot) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            while (rs.getNumRecords() < slot) {
                rs.addRecord(new byte[0], 0, 0);
            }
            byte[] data = text.getBytes("UTF-8");
            rs.setRecord(slot, data, 0, data.length);
        } catch (Exception e) {
            storeBroken = true;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void rebuildStores() {
        try {
            RecordStore.deleteRecordStore("gil_api_private");
        } catch (Exception e) {
        }
        storeBroken = false;
    }

    public static String doRequest(Object unused, Hashtable page, String template, Hashtable previousPage,
                                   String sdkVersion, String gameCode, String[] rootUrls) {
        String url = PageCanvas.joinBase(rootUrls, PageCanvas.getString(PageCanvas.hrefKey, page), 0);
        String referer = previousPage == null ? null : PageCanvas.joinBase(rootUrls, PageCanvas.getString(PageCanvas.hrefKey, previousPage), 0);
        String params = PageCanvas.getString(PageCanvas.bodyKey, page);
        HttpRequest request;
        if ("1".equals(page.get(PageCanvas.typeKey))) {
            request = new HttpRequest(url + (url.indexOf("?") >= 0 ? "&" : "?") + params, "POST", (byte[]) page.get(PageCanvas.dataKey), null);
        } else {
            request = new HttpRequest(url, "GET", params, null);
        }
        String body = "";
        try {
            Hashtable result = HttpRequest.send(request, proxyEnabled, referer);
            if (result != null && result.get("data") != null) {
                body = new String((byte[]) result.get("data"), "UTF-8");
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return PageCanvas.replaceAll(template, "${b}", body);
    }

    public static byte[] requestData(String absUrl, String method, String kind) {
        try {
            Hashtable result = HttpRequest.send(new HttpRequest(absUrl, method == null ? "GET" : method, (String) null, null), proxyEnabled, null);
            return result == null ? null : (byte[]) result.get("data");
        } catch (Exception e) {
            return null;
        }
    }
}
