/*
 * Sends each HTTP request to the given URL on a fresh thread and hands the outcome to the callback
 * on that thread, not on the caller's. Both the connect and read timeouts use
 * InAppBilling.shortTimeoutMs. encodeKey is a separate helper that turns text into a lowercase hex
 * SHA-1 digest.
 */
package com.solsatra.android.ANMP.GloftZRHM.iab;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Requests to the game server, answered on their own thread: "a5" is 1 and "a4" the body on
 * success, "a5" is 0 and "a4" the error otherwise.
 */
public class IABRequestHandler {
    private static IABRequestHandler instance = null;

    public static IABRequestHandler getInstance() {
        if (instance == null)
            instance = new IABRequestHandler();
        return instance;
    }

    // GET without a body, POST with one.
    public void sendRequest(final String url, final String body, final ResponseCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Bundle response = new Bundle();
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(InAppBilling.shortTimeoutMs);
                    conn.setReadTimeout(InAppBilling.shortTimeoutMs);
                    // Setting doOutput makes HttpURLConnection send a POST; without a body the
                    // request stays a GET.
                    if (body != null) {
                        conn.setDoOutput(true);
                        OutputStream out = conn.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    // Any status other than 200, other 2xx codes such as 204 included, becomes the
                    // error "HTTP <code>".
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                        throw new Exception("HTTP " + conn.getResponseCode());
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // Reads 4 KB at a time until the end of the stream; the whole body is then
                    // decoded as UTF-8.
                    for (int n; (n = in.read(buffer)) != -1;)
                        data.write(buffer, 0, n);
                    in.close();
                    conn.disconnect();
                    response.putInt("a5", 1);
                    response.putString("a4", data.toString("UTF-8"));
                } catch (Exception e) {
                    response.putInt("a5", 0);
                    response.putString("a4", e.toString());
                }
                // A null callback still lets the request run; only its result is dropped.
                if (callback != null)
                    callback.onResponse(response);
            }
        }).start();
    }

    // The hex SHA-1 of the text: how the game server lists names.
    public String encodeKey(String text) {
        try {
            StringBuilder key = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")))
                key.append(String.format("%02x", b));
            return key.toString();
        } catch (Exception e) {
            // Returns null only if SHA-1 or UTF-8 is unavailable or the text is null.
            return null;
        }
    }
}
