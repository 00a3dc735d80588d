/*
 * Sends one HTTP request and returns the whole response body as UTF-8 text. GET and POST both go
 * through send(). send() sets 15-second connect and read timeouts and adds the Authorization
 * header and the JSON body only when they are given. Any status of 400 or more becomes an
 * IOException that names the status and the URL, and the connection is disconnected on every path.
 */
package com.quanetec.prestamistapp2.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP calls to the portal's API. A failed request (no answer, or a status of 400 and up)
 * throws IOException.
 */
public class RequestHandler {

    /**
     * With no token and no body, the request carries no Authorization header.
     */
    public static String GET(String url) throws IOException {
        return send(url, "GET", null, null);
    }

    /**
     * Sends the JSON body with the token as the Authorization header.
     */
    public static String POST(String url, String json, String token) throws IOException {
        return send(url, "POST", json, token);
    }

    private static String send(String url, String method, String json, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            if (token != null) {
                connection.setRequestProperty("Authorization", token);
            }
            if (json != null) {
                // The output stream is opened only when there is a body, and the body is sent
                // before the status is read.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(json.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The body is read in 4 KB chunks until end of stream and decoded only after the loop.
            // This keeps a multi-byte UTF-8 character that is split across two chunks intact.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
