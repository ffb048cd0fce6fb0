/*
 * Stand-in for the ad server that GLAds asks for its ads (the real one is not rebuilt). A small
 * HTTP server on this machine, started with AdServer.start(), whose URL goes to
 * GLAds.setGLAdsBaseURL. It reads the request as GLAds sends it (the query, and the device
 * parameters posted as data=<Utils.crypt output>&enc=1, decrypted with the key the game shares
 * with the server) and computes each answer from it:
 *   ?event=init                              {"status":"ok"}
 *   ?ad=K&offline=1&timeoutvalue=1           {"timeout":T,"assets":[ids]} for kind K (banner, fullscreen)
 *   ?ad=K&offline=1&asset=ID&lang=L          the offline ad ID as an HTML page in language L
 *   ?ad=fullscreen&location=X&check=2        {"result":"0"|"1"|"2"} (none / online / offline only)
 *   ?ad=K&location=X[&notifyrd=1]            {"action":"show","content":...} or {"action":"exit",...}
 *   /track?event=E&creative=C                a VAST tracking URL: recorded, empty answer
 *   /media/C.mp4, /landing?creative=C        the VAST media file (a placeholder body, no real video)
 *                                            and the ads' click target
 * The campaign a location gets is named by the location's first word (up to '_'): mraid (MRAID
 * ad), vast (VAST video), reward (rewarded VAST video), none (no ad), offline (offline ads only),
 * slow (the answer comes after SLOW_MS), error (HTTP 500, not JSON); any other location gets an
 * HTML ad. Texts follow the game language sent in the device parameters; the fullscreen ad's
 * orientation follows the screen size sent. Every request is kept in requests, as
 * "<path>?<query> | <form body> | <decrypted device parameters>".
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer {
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public static final int BANNER_TIMEOUT = 3;
    public static final int FULLSCREEN_TIMEOUT = 2;
    public static final long SLOW_MS = 4000;

    private static final String KEY = "GLAdsParams";
    private static final String[][] TEXTS = {
        { "en", "Special offer", "Play now", "Close" },
        { "fr", "Offre spéciale", "Jouer", "Fermer" },
        { "de", "Sonderangebot", "Jetzt spielen", "Schließen" },
        { "it", "Offerta speciale", "Gioca ora", "Chiudi" },
        { "es", "Oferta especial", "Jugar ahora", "Cerrar" },
    };
    private static HttpServer server;
    private static String base;

    private AdServer() {
    }

    /** Starts the server once, on a free port of this machine; returns the base URL for GLAds. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", AdServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return base + "/glads";
    }

    static Map<String, String> split(String text) {
        Map<String, String> map = new HashMap<String, String>();
        if (text == null)
            return map;
        for (String pair : text.split("&")) {
            int at = pair.indexOf('=');
            map.put(decode(at < 0 ? pair : pair.substring(0, at)), at < 0 ? "" : decode(pair.substring(at + 1)));
        }
        return map;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** The inverse of the game's Utils.crypt. */
    static String decrypt(String data) {
        byte[] bytes = Base64.getUrlDecoder().decode(data);
        byte[] key = KEY.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++)
            bytes[i] ^= key[i % key.length];
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> q = split(query);
        Map<String, String> form = split(body);
        String device = "";
        try {
            if (form.containsKey("data"))
                device = decrypt(form.get("data"));
        } catch (IllegalArgumentException e) {
            device = "?";
        }
        requests.add(exchange.getRequestURI().getPath() + "?" + query + " | " + body + " | " + device);
        Map<String, String> params = split(device);
        int status = 200;
        String type = "application/json";
        String answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String kind = q.getOrDefault("ad", "");
            String location = q.getOrDefault("location", "");
            String campaign = location.contains("_") ? location.substring(0, location.indexOf('_')) : location;
            if (path.startsWith("/media/")) {
                type = "video/mp4";
                answer = "placeholder media " + path;
            } else if (path.startsWith("/track") || path.startsWith("/landing")) {
                type = "text/html";
                answer = "";
            } else if (q.containsKey("event")) {
                answer = new JSONObject().put("status", "ok").toString();
            } else if (q.containsKey("asset")) {
                type = "text/html";
                answer = html(kind, q.get("asset"), text(q.get("lang")), -1, q.get("asset"));
            } else if ("1".equals(q.get("offline"))) {
                JSONArray assets = new JSONArray();
                for (int i = 1; i <= 2; i++)
                    assets.put(kind + i);
                answer = new JSONObject().put("timeout", kind.equals("banner") ? BANNER_TIMEOUT : FULLSCREEN_TIMEOUT)
                        .put("assets", assets).toString();
            } else if (campaign.equals("error")) {
                status = 500;
                type = "text/plain";
                answer = "internal error";
            } else if ("2".equals(q.get("check"))) {
                answer = new JSONObject().put("result", campaign.equals("none") ? "0"
                        : campaign.equals("offline") ? "2" : "1").toString();
            } else {
                if (campaign.equals("slow"))
                    Thread.sleep(SLOW_MS);
                answer = ad(kind, location, campaign, params).toString();
            }
        } catch (JSONException | InterruptedException e) {
            status = 500;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject ad(String kind, String location, String campaign, Map<String, String> params)
            throws JSONException {
        if (campaign.equals("none") || campaign.equals("offline") || !(kind.equals("banner") || kind.equals("fullscreen")))
            return new JSONObject().put("action", "exit").put("error", "no ad for " + kind + " at " + location);
        String[] text = text(params.get("game_lang"));
        int creative = 1000 + Math.abs(location.hashCode() % 1000);
        JSONObject answer = new JSONObject().put("action", "show");
        try {
            answer.put("orientation", Integer.parseInt(params.get("width")) > Integer.parseInt(params.get("height"))
                    ? "landscape" : "portrait");
        } catch (RuntimeException e) {
            answer.put("orientation", "portrait");
        }
        if (campaign.equals("mraid"))
            return answer.put("mraid", "1").put("content", mraid(kind, text, creative));
        if (kind.equals("fullscreen") && (campaign.equals("vast") || campaign.equals("reward"))) {
            JSONObject info = new JSONObject().put("creative_id", creative).put("campaign_id", creative / 10)
                    .put("location_id", creative % 100);
            if (campaign.equals("reward"))
                info.put("reward", true).put("currency", "coins");
            return answer.put("vast", "1").put("info", info).put("content", vast(creative));
        }
        return answer.put("content", html(kind, location, text, creative, location));
    }

    private static String[] text(String lang) {
        for (String[] text : TEXTS)
            if (text[0].equals(lang))
                return text;
        return TEXTS[0];
    }

    /** An HTML ad page; creative -1 (offline ads) tracks no ids. */
    private static String html(String kind, String name, String[] text, int creative, String label) {
        String track = "{\"creative_id\":" + creative + ",\"campaign_id\":" + (creative / 10) + ",\"location_id\":"
                + (creative % 100) + ",\"ad\":\"interstitial\"}";
        String click = "glads://click?url=" + URLEncoder.encode(base + "/landing?creative=" + creative, StandardCharsets.UTF_8);
        String style = "<style>body{margin:0;font-family:sans-serif;background:" + (kind.equals("banner") ? "#c0392b" : "rgba(0,0,0,.7)")
                + ";color:#fff}a{margin:6px;padding:8px 14px;border-radius:5px;color:#fff;text-decoration:none;font-weight:bold}"
                + ".go{background:#27ae60}.close{background:#555}</style>";
        if (kind.equals("banner"))
            return "<!DOCTYPE html><html lang=\"" + text[0] + "\"><head><meta charset=\"utf-8\">" + style + "</head><body>"
                    + "<p>" + text[1] + " (" + label + ") <a class=\"go\" href=\"" + click + "\">" + text[2] + "</a></p></body></html>";
        return "<!DOCTYPE html><html lang=\"" + text[0] + "\"><head><meta charset=\"utf-8\">" + style + "<script>"
                + "var isBackPressed = \"false\";function onHide(){}function onPause(){}function onResume(){}"
                + "function imageLoadError(){}function onBackPressed(){location.href='glads://close';}</script></head>"
                + "<body onload=\"location.href='glads://track?data='+encodeURIComponent('" + track.replace("\"", "&quot;") + "')\">"
                + "<h2>" + text[1] + " (" + label + ")</h2><a class=\"go\" href=\"" + click + "\">" + text[2] + "</a>"
                + "<a class=\"close\" href=\"glads://close\">" + text[3] + "</a></body></html>";
    }

    private static String mraid(String kind, String[] text, int creative) {
        String open = "mraid.open('" + base + "/landing?creative=" + creative + "')";
        return "<div style=\"background:#8e44ad;color:#fff;font-family:sans-serif;height:100%\" onclick=\"" + open + "\">"
                + text[1] + "</div>" + (kind.equals("banner") ? "<button onclick=\"mraid.expand()\">+</button>" : "")
                + "<button onclick=\"mraid.close()\">" + text[3] + "</button>";
    }

    private static String vast(int creative) {
        StringBuilder tracking = new StringBuilder();
        for (String event : new String[] { "creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile",
                "complete", "resume", "close" })
            tracking.append("<Tracking event=\"").append(event).append("\"><![CDATA[").append(track(event, creative))
                    .append("]]></Tracking>");
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"2.0\"><Ad id=\"" + creative + "\"><InLine>"
                + "<AdSystem>adserver</AdSystem><AdTitle>video " + creative + "</AdTitle>"
                + "<Impression><![CDATA[" + track("impression", creative) + "]]></Impression>"
                + "<Error><![CDATA[" + track("error", creative) + "]]></Error>"
                + "<Creatives><Creative><Linear><Duration>00:00:08</Duration><TrackingEvents>" + tracking
                + "</TrackingEvents><VideoClicks><ClickThrough><![CDATA[" + base + "/landing?creative=" + creative
                + "]]></ClickThrough><ClickTracking><![CDATA[" + track("click", creative) + "]]></ClickTracking>"
                + "</VideoClicks><MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
                + "<![CDATA[" + base + "/media/" + creative + ".mp4]]></MediaFile></MediaFiles></Linear></Creative>"
                + "</Creatives></InLine></Ad></VAST>";
    }

    private static String track(String event, int creative) {
        return base + "/track?event=" + event + "&creative=" + creative;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
