// Stand-in for AndroidVideoCache (com.danikula.videocache) in this project: a local HTTP proxy on 127.0.0.1 that streams a source URL to the player while saving it in the cache directory, and serves cached files.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";
    private static final String TEMP_SUFFIX = ".download";
    private static final Charset ISO = StandardCharsets.ISO_8859_1;
    private final Builder config;
    private final ServerSocket server;

    private HttpProxyCacheServer(Builder config) throws IOException {
        this.config = config;
        config.dir.mkdirs();
        server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, TAG);
        t.setDaemon(true);
        t.start();
    }

    /** A file URI when the whole video is cached, otherwise the proxy's address for the URL. */
    public String getProxyUrl(String url) {
        File file = cacheFile(url);
        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
            return Uri.fromFile(file).toString();
        }
        return "http://127.0.0.1:" + server.getLocalPort() + "/" + Uri.encode(url);
    }

    private File cacheFile(String url) {
        return new File(config.dir, config.names.generate(url));
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket), TAG).start();
            }
        } catch (IOException e) {
            Log.w(TAG, "Proxy stopped", e);
        }
    }

    /** Answers one request (with an optional "Range: bytes=N-") from the cache file or the source. */
    private void serve(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO));
            String[] request = String.valueOf(in.readLine()).split(" ");
            if (request.length < 2) return;
            String url = Uri.decode(request[1].substring(1));
            long offset = 0;
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                String lower = h.toLowerCase();
                int dash = lower.indexOf('-', 13);
                if (lower.startsWith("range: bytes=") && dash > 13) {
                    offset = Long.parseLong(lower.substring(13, dash).trim());
                }
            }
            File file = cacheFile(url);
            if (!file.exists()) {
                fetch(url, file, offset, out);
                return;
            }
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                writeHeader(out, offset, raf.length(), "video/mp4");
                raf.seek(offset);
                byte[] buf = new byte[8192];
                for (int n; (n = raf.read(buf)) > 0; ) out.write(buf, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Proxy request failed", e);
        }
    }

    /** Streams the source to the client; a whole-file answer is also cached, even if the client leaves early. */
    private void fetch(String url, File file, long offset, OutputStream out) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (offset > 0) conn.setRequestProperty("Range", "bytes=" + offset + "-");
        int code = conn.getResponseCode();
        if (code >= 400) {
            out.write(("HTTP/1.1 " + code + " Error\r\nContent-Length: 0\r\n\r\n").getBytes(ISO));
            return;
        }
        long length = conn.getContentLengthLong();
        long start = code == 206 ? offset : 0;
        String type = conn.getContentType() != null ? conn.getContentType() : "video/mp4";
        File temp = start > 0 ? null : File.createTempFile(file.getName(), TEMP_SUFFIX, config.dir);
        long written = 0;
        boolean toClient = true;
        try (InputStream in = conn.getInputStream();
             OutputStream cache = temp == null ? null : new FileOutputStream(temp)) {
            writeHeader(out, start, length < 0 ? -1 : start + length, type);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; written += n) {
                if (cache != null) cache.write(buf, 0, n);
                try {
                    if (toClient) out.write(buf, 0, n);
                } catch (IOException e) {
                    toClient = false;
                    if (cache == null) break;
                }
            }
        } finally {
            conn.disconnect();
            if (temp != null && (length < 0 || written == length) && temp.renameTo(file)) trim();
            if (temp != null) temp.delete();
        }
    }

    private static void writeHeader(OutputStream out, long offset, long total, String type) throws IOException {
        String h = (offset > 0 ? "HTTP/1.1 206 Partial Content" : "HTTP/1.1 200 OK")
                + "\r\nAccept-Ranges: bytes\r\nContent-Type: " + type;
        if (total >= 0) h += "\r\nContent-Length: " + (total - offset);
        if (total >= 0 && offset > 0) h += "\r\nContent-Range: bytes " + offset + "-" + (total - 1) + "/" + total;
        out.write((h + "\r\nConnection: close\r\n\r\n").getBytes(ISO));
    }

    /** Deletes the least recently used cached files beyond the size and count limits. */
    private synchronized void trim() {
        File[] files = config.dir.listFiles(f -> f.isFile() && !f.getName().endsWith(TEMP_SUFFIX));
        if (files == null) return;
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        long size = 0;
        for (int i = 0; i < files.length; i++) {
            size += files[i].length();
            // Both the size and the count limits apply here, unlike AndroidVideoCache, where
            // maxCacheSize and maxCacheFilesCount each set the single disk-usage rule and the last
            // call wins.
            if (i >= config.maxCount || size > config.maxSize) files[i].delete();
        }
    }

    public static final class Builder {
        private File dir;
        /**
         * Cache files are named by the hex of the URL's hashCode in this stub, unlike
         * AndroidVideoCache, whose default generator names them by the URL's MD5 with its
         * extension.
         */
        private FileNameGenerator names = url -> Integer.toHexString(url.hashCode());
        private long maxSize = 512L * 1024 * 1024;
        private int maxCount = Integer.MAX_VALUE;

        public Builder(Context context) { dir = new File(context.getCacheDir(), "video-cache"); }
        public Builder cacheDirectory(File dir) { this.dir = dir; return this; }
        public Builder maxCacheSize(long maxSize) { this.maxSize = maxSize; return this; }
        public Builder maxCacheFilesCount(int count) { this.maxCount = count; return this; }
        public Builder fileNameGenerator(FileNameGenerator generator) { this.names = generator; return this; }

        public HttpProxyCacheServer build() {
            try {
                return new HttpProxyCacheServer(this);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot start the cache proxy", e);
            }
        }
    }
}
