/*
 * Stand-in for the promo server behind AdServer.API_URL, which is not rebuilt here. It listens on
 * this machine only and answers the two requests tafad makes: GET /promos/approvals gives the
 * status of each asked key it knows (2 is approved), and POST /promos registers the posted ads as
 * pending, with an empty reply for no errors. approveAll() approves what is registered. A run
 * points AdServer.API_URL at getUrl() before the app starts.
 */
package com.privenex.promoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PromoServer {
    public static int STATUS_PENDING = 1;
    public static int STATUS_APPROVED = 2;

    private HttpServer mServer;
    private Map<String, Integer> mStatuses = new ConcurrentHashMap<>();

    public PromoServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/promos/approvals", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, approvals(exchange.getRequestURI().getRawQuery()));
            }
        });
        mServer.createContext("/promos", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                register(read(exchange.getRequestBody()));
                reply(exchange, "");
            }
        });
        mServer.start();
    }

    public String getUrl() {
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
    }

    /**
     * The keys registered so far, with their statuses.
     */
    public Map<String, Integer> getStatuses() {
        return mStatuses;
    }

    public void approveAll() {
        for (String key : mStatuses.keySet()) {
            mStatuses.put(key, STATUS_APPROVED);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    private String approvals(String rawQuery) {
        JSONArray approvals = new JSONArray();
        try {
            for (String param : rawQuery.split("&")) {
                if (!param.startsWith("ads="))
                    continue;
                JSONArray ads = new JSONArray(URLDecoder.decode(param.substring(4), "UTF-8"));
                for (int i = 0; i < ads.length(); i++) {
                    String key = ads.getJSONObject(i).getString("key");
                    if (mStatuses.containsKey(key))
                        approvals.put(new JSONObject().put("key", key).put("status", mStatuses.get(key)));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return approvals.toString();
    }

    private void register(String body) {
        try {
            JSONArray ads = new JSONObject(body).getJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                String key = ads.getJSONObject(i).getString("key");
                if (!mStatuses.containsKey(key))
                    mStatuses.put(key, STATUS_PENDING);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
