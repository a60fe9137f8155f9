// Stand-in for the app's API server (not available): serves the endpoints of Api.kt and FinanceApi.kt from seed.json, keeping client changes in memory.
package com.sina.ssvideo.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP side: binds 127.0.0.1 on a free port, answers /v1/&lt;endpoint&gt; in the envelope
 * {code, msg, data} and serves the seed's media under /files/. Parameters come from the query
 * string and, for POST, the form body; the session is the session_id parameter that the app's
 * interceptor adds (with cuid), "-" meaning logged out. The sign parameter is not checked.
 */
public final class ApiServer {
    private final Store store;
    private final Routes routes;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);

    private ApiServer(InputStream seed, int port) throws IOException {
        store = new Store(seed);
        routes = new Routes(store);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        store.base = baseUrl();
    }

    /** Starts a server with the content of seed.json on the class path. */
    public static ApiServer start() throws IOException {
        return start(0);
    }

    /** The same on the given port (0: a free one), e.g. to bring a stopped server back where the app expects it. */
    public static ApiServer start(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IOException("seed.json not on the class path");
            ApiServer server = new ApiServer(in, port);
            server.http.start();
            System.out.println("[stub-server] listening on " + server.baseUrl());
            return server;
        }
    }

    /** The value for the app's key_host preference: "http://127.0.0.1:PORT/" (Host adds "v1/"). */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public void setBonusEnable(boolean enable) {
        synchronized (store) {
            store.seed.bonusEnable = enable;
        }
    }

    /** Makes app/update offer this version (to clients on an older one); null: no new version. */
    public void setUpdate(String version, boolean force) {
        synchronized (store) {
            store.updateVersion = version;
            store.updateForce = force;
        }
    }

    /** The code user/captcha last sent to this phone, null when none is pending. */
    public String lastCaptcha(String phone) {
        synchronized (store) {
            return store.captchas.get(phone);
        }
    }

    /** Parameters of every request received on an endpoint, e.g. "status/share", oldest first. */
    public List<Map<String, String>> requests(String endpoint) {
        synchronized (store) {
            return new ArrayList<>(store.received.getOrDefault(endpoint, List.of()));
        }
    }

    /** The report/action records received. */
    public List<Map<String, String>> reports() {
        return requests("report/action");
    }

    /** The feedback texts received through setting/feedback. */
    public List<String> feedbacks() {
        List<String> l = new ArrayList<>();
        for (Map<String, String> p : requests("setting/feedback")) l.add(p.get("content"));
        return l;
    }

    public int shareCount(long lid) {
        synchronized (store) {
            Store.Status s = store.statuses.get(lid);
            return s == null ? 0 : s.shareCount;
        }
    }

    /** Coin balance of a user. */
    public int coins(long uid) {
        synchronized (store) {
            Store.User u = store.users.get(uid);
            return u == null ? 0 : u.coin;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            if (path.startsWith("/v1/")) {
                api(ex, path.substring(4));
            } else if (path.startsWith("/files/") || path.equals("/protocol.html") || path.equals("/privacy.html")) {
                file(ex, path.substring(path.lastIndexOf('/') + 1));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private void api(HttpExchange ex, String endpoint) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        }
        JsonObject out = new JsonObject();
        int status = 200;
        synchronized (store) {
            store.received.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(p);
            Routes.Handler h = routes.table.get(endpoint);
            Long uid = store.sessions.get(p.getOrDefault("session_id", "-"));
            String cuid = p.get("cuid");
            if (uid != null && cuid != null && !cuid.equals(String.valueOf(uid))) uid = null;
            try {
                if (h == null) {
                    status = 404;
                    throw new Routes.Fail(Routes.FAILED, "unknown endpoint " + endpoint);
                }
                JsonElement data = h.handle(new Routes.Req(p, uid == null ? null : store.users.get(uid)));
                out.addProperty("code", 0);
                out.addProperty("msg", "");
                if (data != null) out.add("data", data);
            } catch (Routes.Fail f) {
                out.addProperty("code", f.code);
                out.addProperty("msg", f.getMessage());
            }
        }
        send(ex, status, "application/json; charset=utf-8", Store.GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    private static void parse(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Media the seed points at, made here: a solid PNG per name, an MP4 header padded past 100 KB, an empty APK, HTML pages. */
    private void file(HttpExchange ex, String name) throws IOException {
        if (name.endsWith(".png")) {
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            int rgb = name.hashCode() & 0xFFFFFF | 0x404040;
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            send(ex, 200, "image/png", b.toByteArray());
        } else if (name.endsWith(".mp4")) {
            // an ISO base media "ftyp" box, then a "free" box to the end (size 0) that takes the file past the
            // 100 KB under which the app's cache counts a video incomplete: enough for a download, not for a decoder
            byte[] box = Arrays.copyOf(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
                    0, 0, 0, 0, 'f', 'r', 'e', 'e'}, 101 * 1024);
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Math.min(Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")), box.length);
            if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (box.length - 1) + "/" + box.length);
            send(ex, from > 0 ? 206 : 200, "video/mp4", Arrays.copyOfRange(box, from, box.length));
        } else if (name.endsWith(".apk")) {
            byte[] zip = new byte[22]; // an empty zip archive: the end-of-central-directory record alone
            zip[0] = 'P';
            zip[1] = 'K';
            zip[2] = 5;
            zip[3] = 6;
            send(ex, 200, "application/vnd.android.package-archive", zip);
        } else if (name.endsWith(".html")) {
            long lid;
            synchronized (store) {
                lid = store.statuses.keySet().iterator().next();
            }
            String title = name.substring(0, name.length() - 5);
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                    + title + "</h1><p><a id=\"status\" href=\"ssvideo://status?lid=" + lid + "\">Open video " + lid
                    + "</a></p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(body);
        }
    }
}
