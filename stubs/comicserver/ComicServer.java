// Stand-in for the comic server's api.php, which can't be had here: a small working replacement on the
// JDK alone, answering the requests that the app's screens send (see README.md) at /OneShot18C/api.php.
// Start: java stubs/comicserver/ComicServer.java [port]   (port 80 by default, the app's default Base URL)
package comicserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

public class ComicServer {

    // Catalogue: id, title, price in coins (0 = free), then per chapter "number:title:page sizes",
    // each page full size as WxH with a 1024 px long side (1024x724 is a two-page spread).
    static final String[][] COMICS = {
        {"1", "Co Be Quang Khan Do", "0",
            "1:Khoi hanh:720x1024,640x1024,1024x724", "2:Khu rung:720x1024,720x1024"},
        {"2", "Kiem Si Mua Thu", "5",
            "1:Thanh kiem:720x1024,1024x724,680x1024", "2:Tran dau:720x1024,720x1024", "3:Ket:640x1024"},
        {"3", "Rong Bien", "20",
            "1:Bien ca:720x1024,720x1024", "2:Con bao:1024x724,720x1024"},
    };
    // Accounts: username, password, coins.
    static final String[][] ACCOUNTS = {
        {"an", "an123", "10"},
        {"binh", "binh456", "3"},
    };

    final Map<String, Integer> coins = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();   // token -> username
    final Set<String> bought = new HashSet<>();           // "username|comicId"
    final SecureRandom random = new SecureRandom();
    HttpServer http;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        new ComicServer().start(port);
        System.out.println("Comic server on http://localhost:" + port + "/OneShot18C/api.php");
    }

    /** Starts serving on the port (0 = a free one) and returns the port. */
    public int start(int port) throws IOException {
        for (String[] a : ACCOUNTS) coins.put(a[0], Integer.valueOf(a[2]));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/OneShot18C/api.php", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String api = q.getOrDefault("api", "");
        byte[] body;
        String type = "text/plain; charset=utf-8";
        synchronized (this) {
            if (api.equals("image")) {
                body = image(q);
                type = "image/png";
            } else {
                body = text(api, q, ex.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    String text(String api, Map<String, String> q, String host) {
        String user = tokens.get(q.getOrDefault("token", ""));
        String[] comic = comic(q.get("comic_id"));
        switch (api) {
            case "comics": {
                StringBuilder sb = new StringBuilder();
                for (String[] c : COMICS) sb.append(c[0]).append('|').append(c[1]).append('\n');
                return sb.toString();
            }
            case "chapters": {
                if (comic == null) return "ERR|Khong co truyen nay.";
                StringBuilder sb = new StringBuilder();
                for (int i = 3; i < comic.length; i++) {
                    String[] ch = comic[i].split(":");
                    sb.append(ch[0]).append('|').append("Chuong ").append(ch[0]).append(": ").append(ch[1]).append('\n');
                }
                return sb.toString();
            }
            case "login": {
                String u = q.getOrDefault("username", "");
                for (int i = 0; i < ACCOUNTS.length; i++) {
                    if (ACCOUNTS[i][0].equals(u) && ACCOUNTS[i][1].equals(q.get("password"))) {
                        String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                        tokens.put(token, u);
                        return "OK|" + token + "|" + (i + 1) + "|" + u + "|" + coins.get(u);
                    }
                }
                return "ERR|Sai ten dang nhap hoac mat khau.";
            }
            case "logout":
                return "OK|";
            case "buy": {
                if (user == null) return "ERR|Phien dang nhap khong hop le.";
                if (comic == null) return "ERR|Khong co truyen nay.";
                int price = Integer.parseInt(comic[2]);
                if (price == 0 || bought.contains(user + "|" + comic[0])) return "ERR|Ban da co truyen nay.";
                int have = coins.get(user);
                if (have < price) return "ERR|Khong du xu: can " + price + ", con " + have + ".";
                coins.put(user, have - price);
                bought.add(user + "|" + comic[0]);
                return "OK|Da mua " + comic[1] + ". Con " + (have - price) + " xu.";
            }
            case "pages": {
                String[] sizes = pageSizes(comic, q.get("chapter"));
                if (sizes == null) return "ERR|Khong co chuong nay.";
                if (!comic[2].equals("0") && (user == null || !bought.contains(user + "|" + comic[0]))) {
                    return "ERR|Ban chua mua truyen nay.";
                }
                StringBuilder sb = new StringBuilder();
                for (int p = 1; p <= sizes.length; p++) {
                    sb.append("http://").append(host).append("/OneShot18C/api.php?api=image&comic_id=").append(comic[0])
                        .append("&chapter=").append(q.get("chapter")).append("&page=").append(p)
                        .append("&scale=").append(scale(q.get("scale"))).append('\n');
                }
                return sb.toString();
            }
            default:
                return "ERR|Yeu cau khong hop le.";
        }
    }

    /** The page drawn full size (1024 px long side), shrunk to the scale percent. */
    byte[] image(Map<String, String> q) throws IOException {
        String[] comic = comic(q.get("comic_id"));
        String[] sizes = pageSizes(comic, q.get("chapter"));
        int page = parse(q.get("page"), 0);
        if (sizes == null || page < 1 || page > sizes.length) return null;
        String[] wh = sizes[page - 1].split("x");
        int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
        int scale = scale(q.get("scale"));
        BufferedImage img = new BufferedImage(Math.max(1, w * scale / 100), Math.max(1, h * scale / 100),
            BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.scale(scale / 100.0, scale / 100.0);
        g.setColor(Color.getHSBColor(Integer.parseInt(comic[0]) * 0.3f, 0.25f, 0.95f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, w, 24);
        g.fillRect(0, h - 24, w, 24);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 52));
        g.drawString(comic[1], 40, h / 3);
        g.drawString("Chuong " + q.get("chapter"), 40, h / 2);
        g.drawString("Trang " + page + "/" + sizes.length, 40, h * 2 / 3);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    static String[] comic(String id) {
        for (String[] c : COMICS) if (c[0].equals(id)) return c;
        return null;
    }

    static String[] pageSizes(String[] comic, String chapter) {
        if (comic == null) return null;
        for (int i = 3; i < comic.length; i++) {
            String[] ch = comic[i].split(":");
            if (ch[0].equals(chapter)) return ch[2].split(",");
        }
        return null;
    }

    static int scale(String s) {
        return Math.max(10, Math.min(100, parse(s, 100)));
    }

    static int parse(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
