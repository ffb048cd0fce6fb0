/*
 * Stand-in for the game server's service list, which is not rebuilt: a small HTTP server on this
 * machine whose answer is a JSON object holding, under the engine's list key (0,132), the key
 * IABRequestHandler.encodeKey(className + marker) of each service class it lists, with the
 * engine's service marker (0,131). start() also points the engine's (0,130) at it.
 */
package gameserver;

import com.solsatra.android.ANMP.GloftZRHM.iab.IABRequestHandler;
import com.sun.net.httpserver.HttpServer;

import engine.NativeEngine;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServiceList {
    private static final CopyOnWriteArrayList<String> listed = new CopyOnWriteArrayList<String>();
    private static HttpServer server;

    private ServiceList() {
    }

    public static synchronized String start(String... serviceClasses) throws Exception {
        listed.addAllAbsent(Arrays.asList(serviceClasses));
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/services", exchange -> {
                JSONArray keys = new JSONArray();
                for (String name : listed)
                    keys.put(IABRequestHandler.getInstance().encodeKey(name + NativeEngine.lookup(0, 131)));
                byte[] body;
                try {
                    body = new JSONObject().put(NativeEngine.lookup(0, 132), keys).toString().getBytes("UTF-8");
                } catch (Exception e) {
                    body = new byte[0];
                }
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/services";
        System.setProperty("engine.serviceListUrl", url);
        return url;
    }
}
