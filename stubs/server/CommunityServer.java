/*
 * Every request goes through handle, which reads the whole body, parses the raw query into a map,
 * logs the request and dispatches on the exact path. Unknown paths get 404, and a RuntimeException
 * from a page builder becomes a 500 carrying the exception text. Pages are built by appending
 * component objects from c, each ending in ",\n", and end cuts that final separator off so the
 * game's template can wrap the list. An upload overwrites the single upload file, which pic.do
 * then serves and allPic reports; while no file exists, pic.do falls through to 404. The help page
 * merges form fields from a POST body into the query map. gonglue shows one guide for ids 1 to 3
 * and the list otherwise. esc escapes quotes and backslashes and turns control characters into
 * spaces.
 */
package server;

// Stand-in for the publisher's community (SNS) server, which can't be had. It is not part of the game: a small HTTP
// server on loopback (127.0.0.1 only) that answers the portal's pages (/lkt/sns/help/index.do,
// /lkt/sns/gonglue/index.do, /lkt/sns/achieve/index.do, /lkt/sns/screen/allPic.do) in the text the game's PageCanvas
// parses with JsonNode (the components of the page array; the game's template /t.lk adds the brackets), and takes
// the screenshot upload (/lkt/sns/screen/nf_s.do, the JPEG as the request body), keeping the JPEG it received in a
// file and answering with a page. The game finds it through /si.ini's kepr (written by datagen/services.py).
//
// Start: java -cp target/classes server.CommunityServer [port] [upload file]
//        (defaults: port 18402, the port in /si.ini; upload file target/sns_upload.jpg)

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class CommunityServer implements HttpHandler {

    public static final int DEFAULT_PORT = 18402;

    private final HttpServer server;
    private final File uploadFile;

    public CommunityServer(int port, File uploadFile) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this);
        this.uploadFile = uploadFile;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File file = new File(args.length > 1 ? args[1] : "target/sns_upload.jpg");
        CommunityServer s = new CommunityServer(port, file);
        s.start();
        System.out.println("community server stand-in on http://127.0.0.1:" + s.getPort() + "/, uploads to " + file);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " (" + body.length + " bytes)");
            if (path.equals("/lkt/sns/screen/nf_s.do")) {
                answer(ex, 200, "text/plain; charset=utf-8", bytes(upload(body, q)));
            } else if (path.equals("/lkt/sns/screen/pic.do") && uploadFile.isFile()) {
                answer(ex, 200, "image/jpeg", readFile(uploadFile));
            } else if (path.equals("/lkt/sns/help/index.do")) {
                if ("POST".equals(ex.getRequestMethod())) {
                    q.putAll(params(new String(body, "UTF-8")));
                }
                answer(ex, 200, "text/plain; charset=utf-8", bytes(help(q.get("q"))));
            } else if (path.equals("/lkt/sns/gonglue/index.do")) {
                answer(ex, 200, "text/plain; charset=utf-8", bytes(gonglue(q.get("id"))));
            } else if (path.equals("/lkt/sns/achieve/index.do")) {
                answer(ex, 200, "text/plain; charset=utf-8", bytes(achieve()));
            } else if (path.equals("/lkt/sns/screen/allPic.do")) {
                answer(ex, 200, "text/plain; charset=utf-8", bytes(allPic()));
            } else if (path.equals("/lkt/sns/down.do")) {
                answer(ex, 200, "text/plain; charset=utf-8", bytes("download page of the community-server stand-in\n"));
            } else {
                answer(ex, 404, "text/plain", bytes("not found\n"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer(ex, 500, "text/plain", bytes(e.toString()));
        }
    }

    private String upload(byte[] jpeg, Map<String, String> q) throws IOException {
        File dir = uploadFile.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(uploadFile);
        out.write(jpeg);
        out.close();
        StringBuffer sb = new StringBuffer();
        sb.append(c("header", "rt", "首页", "rturl", "file://i.lk"));
        sb.append(c("msg", "text", "上传成功！"));
        sb.append(c("form")).append(title("截图社区"));
        sb.append(c("p")).append(c("label", "text", "收到截图 " + jpeg.length + " 字节"));
        if (q.get("title") != null) {
            sb.append(c("p")).append(c("label", "text", "标题：" + q.get("title")));
        }
        sb.append(c("p")).append(c("a", "text", "查看截图社区", "href", "/lkt/sns/screen/allPic.do"));
        sb.append(c("p")).append(c("a", "text", "返回首页", "href", "file://i.lk"));
        return end(sb);
    }

    private String help(String question) {
        StringBuffer sb = new StringBuffer();
        sb.append(c("header", "rt", "首页", "rturl", "file://i.lk"));
        sb.append(c("form", "action", "/lkt/sns/help/index.do", "target", "0")).append(title("在线求助"));
        sb.append(c("p")).append(c("label", "text", "有问题请写在下面，客服会尽快回复。"));
        sb.append(c("p")).append(c("input", "name", "q", "value", ""));
        sb.append(c("p")).append(c("submit", "value", "提交"));
        if (question != null && question.length() > 0) {
            sb.append(c("p")).append(c("label", "text", "已收到你的问题：" + question));
            sb.append(c("p")).append(c("label", "text", "回复：请先看看游戏攻略。"));
        }
        sb.append(c("p")).append(c("a", "text", "游戏攻略", "href", "/lkt/sns/gonglue/index.do"));
        sb.append(c("p")).append(c("a", "text", "返回", "href", "back", "target", "2"));
        return end(sb);
    }

    private static final String[][] GUIDES = {
            {"新手入门", "方向键行走，5键对话与确定，右软键打开菜单。"},
            {"武学升级", "丹田石可提升武学等级，在武学菜单中使用。"},
            {"宝箱", "地图上的宝箱可以开启，里面有珍贵的物品。"}};

    private String gonglue(String id) {
        StringBuffer sb = new StringBuffer();
        sb.append(c("header", "rt", "首页", "rturl", "file://i.lk"));
        sb.append(c("form")).append(title("游戏攻略"));
        int n = -1;
        try {
            n = Integer.parseInt(id) - 1;
        } catch (RuntimeException e) {
        }
        if (n >= 0 && n < GUIDES.length) {
            sb.append(c("p")).append(c("label", "text", GUIDES[n][0], "color", "4"));
            sb.append(c("p")).append(c("label", "text", GUIDES[n][1]));
        } else {
            for (int i = 0; i < GUIDES.length; i++) {
                sb.append(c("p")).append(c("a", "text", (i + 1) + ". " + GUIDES[i][0], "href", "/lkt/sns/gonglue/index.do?id=" + (i + 1)));
            }
        }
        sb.append(c("p")).append(c("a", "text", "返回", "href", "back", "target", "2"));
        return end(sb);
    }

    private String achieve() {
        String[] names = {"张三丰", "宋远桥", "俞莲舟", "张松溪", "殷梨亭"};
        StringBuffer sb = new StringBuffer();
        sb.append(c("header", "rt", "首页", "rturl", "file://i.lk"));
        sb.append(c("form")).append(title("成就排行榜"));
        for (int i = 0; i < names.length; i++) {
            sb.append(c("p", "background-color", i % 2 == 0 ? "3" : "-1")).append(c("label", "text", (i + 1) + ". " + names[i] + "  成就值 " + (900 - i * 150)));
        }
        sb.append(c("p")).append(c("label", "text", "在系统菜单中选择“上传成就”上传你的成就值。"));
        sb.append(c("p")).append(c("a", "text", "返回", "href", "back", "target", "2"));
        return end(sb);
    }

    private String allPic() {
        StringBuffer sb = new StringBuffer();
        sb.append(c("header", "rt", "首页", "rturl", "file://i.lk"));
        sb.append(c("form")).append(title("截图社区"));
        if (uploadFile.isFile()) {
            sb.append(c("p")).append(c("label", "text", "最新截图（" + uploadFile.length() + "字节）："));
            sb.append(c("p")).append(c("a", "text", "返回", "href", "back", "target", "2"));
            sb.append(c("p")).append(c("image", "src", "/lkt/sns/screen/pic.do", "width", "-100", "align", "1"));
        } else {
            sb.append(c("p")).append(c("label", "text", "还没有截图。游戏中按0键截图并上传。"));
            sb.append(c("p")).append(c("a", "text", "返回", "href", "back", "target", "2"));
        }
        return end(sb);
    }

    // one component object: c("label", "text", "…", "color", "4") -> {"component":"label","text":"…","color":"4"},
    private static String c(String component, String... kv) {
        StringBuffer sb = new StringBuffer("{\"component\":\"").append(component).append('"');
        for (int i = 0; i + 1 < kv.length; i += 2) {
            sb.append(",\"").append(kv[i]).append("\":\"").append(esc(kv[i + 1])).append('"');
        }
        return sb.append("},\n").toString();
    }

    private static String title(String text) {
        return c("p", "background-color", "7") + c("label", "text", text, "color", "0", "width", "-100", "align", "1");
    }

    private static String end(StringBuffer sb) {
        return sb.substring(0, sb.length() - 2);
    }

    private static String esc(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"' || ch == '\\') {
                sb.append('\\');
            }
            sb.append(ch < ' ' ? ' ' : ch);
        }
        return sb.toString();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> m = new HashMap<String, String>();
        if (query == null) {
            return m;
        }
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                try {
                    m.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
                } catch (Exception e) {
                    m.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
                }
            }
        }
        return m;
    }

    private static byte[] bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static byte[] readFile(File f) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        byte[] data = new byte[(int) raf.length()];
        raf.readFully(data);
        raf.close();
        return data;
    }

    private static void answer(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
