/*
 * Sends one form-encoded POST with java.net.HttpURLConnection and returns the whole response body
 * as a UTF-8 string. Every action class calls it, and it blocks until the body has been read or an
 * exception is thrown.
 */
package com.brivonix.bee.bee.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP helper: call it off the main thread.
 */
public class HttpUtil {

    /**
     * Posts the params form-encoded to the url and returns the response body ("" when empty).
     * A null value is sent as an empty one. Throws on a network error.
     */
    public static String getResponseStr(String url, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        if (params != null) {
            // The pairs follow the map's iteration order, so with a HashMap their order is not
            // fixed. For example, {a="1", b="x y"} gives a=1&b=x+y, because URLEncoder turns a
            // space into +.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The connection is allowed 10 seconds to connect and 20 seconds between reads, and
            // going past either throws.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] data = body.toString().getBytes("UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            // HttpURLConnection throws here for an error status such as 404 or 500, so an error
            // page is never returned as a body.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                result.write(buffer, 0, n);
            }
            in.close();
            return result.toString("UTF-8");
        } finally {
            // disconnect runs on success and on failure alike, so each call releases its own
            // connection.
            conn.disconnect();
        }
    }
}
