/*
 * Stand-in for the GLive server at https://live.example, which is not rebuilt. It serves the
 * three scripts the portal's Java side asks, answering in the line formats GLLiveActivity parses,
 * and the images those answers name:
 *   /scripts/settings.php    the allowed orientations (from portrait/landscape below) and the
 *                            icon and header for the asked language
 *   /scripts/ckecklogin.php  a welcome for the user named in the request, "0" without one
 *   /scripts/unlock.php      decrypts "data" with the project's Encrypter and names the trophy
 *                            sent; "0" when that device already unlocked it or the data is bad
 *   /images/NAME.png         a small PNG drawn from NAME
 * start() listens on port 443 with the key in the keystore named by -Dglive.keyStore
 * (-Dglive.keyStorePassword); live.example must resolve to this machine (-Djdk.net.hosts.file)
 * and the certificate must be trusted (-Djavax.net.ssl.trustStore).
 */
package glive;

import com.solsatra.android.ANMP.GloftZRHM.GLUtils.Encrypter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LiveServer {
    public static final String BASE = "https://live.example";
    public static volatile boolean portrait = true;
    public static volatile boolean landscape = true;
    private static final Set<String> unlocked = ConcurrentHashMap.newKeySet();
    private static HttpsServer server;

    private LiveServer() {
    }

    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        char[] password = System.getProperty("glive.keyStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("glive.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", LiveServer::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "live.example");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
    }

    static Map<String, String> query(String q) {
        Map<String, String> map = new HashMap<>();
        if (q != null)
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return map;
    }

    private static String yesNo(boolean b) {
        return b ? "YES" : "NO";
    }

    static String answer(String path, Map<String, String> q) {
        String lang = q.getOrDefault("lg", "EN");
        switch (path) {
        case "/scripts/settings.php":
            return "Orientation:\nPortrait: " + yesNo(portrait) + "\nLandscape: " + yesNo(landscape) + "\nIcon: " + BASE
                    + "/images/icon_" + lang + ".png\nHeader: " + BASE + "/images/header_" + lang + ".png\n";
        case "/scripts/ckecklogin.php": {
            String user = q.getOrDefault("username", "");
            if (user.isEmpty() || q.getOrDefault("password", "").isEmpty())
                return "0";
            return "Header: " + BASE + "/images/welcome.png\nIcon: " + BASE + "/images/user_" + user + ".png\nMessage: Welcome back, "
                    + user + "!\n";
        }
        case "/scripts/unlock.php": {
            Map<String, String> data;
            try {
                data = query(Encrypter.decrypt(q.getOrDefault("data", "")));
            } catch (RuntimeException e) {
                return "0";
            }
            String trophy = data.getOrDefault("trophy", "");
            if (trophy.isEmpty() || !unlocked.add(data.get("identifier") + "/" + data.get("GGI") + "/" + trophy))
                return "0";
            String user = data.getOrDefault("username", "");
            return "Header: " + BASE + "/images/trophy_header.png\nIcon: " + BASE + "/images/trophy_" + trophy + ".png\nMessage: Trophy "
                    + trophy + " unlocked" + (user.isEmpty() ? "!" : " by " + user + "!") + "\n";
        }
        default:
            return null;
        }
    }

    static byte[] image(String name) throws Exception {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(name.hashCode() & 0xffffff).getRGB();
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++)
                img.setRGB(x, y, (x < 2 || y < 2 || x > 29 || y > 29) ? 0xffffff : rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = null;
            String type = "text/plain; charset=utf-8";
            if (path.startsWith("/images/") && path.endsWith(".png")) {
                body = image(path.substring(8, path.length() - 4));
                type = "image/png";
            } else {
                String text = answer(path, query(ex.getRequestURI().getRawQuery()));
                if (text != null)
                    body = text.getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
        } catch (Exception e) {
            System.out.println("live.example: " + e);
        } finally {
            ex.close();
        }
    }
}
