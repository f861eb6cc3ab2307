/*
 * Stand-in for the servers the app talks to (the site, the update server, the subtitle service
 * and media hosts): a small HTTP server on 127.0.0.1 over one folder.
 *   GET /<path>                 the file under the folder, index.html for a folder (Range
 *                               "bytes=N-" answers 206).
 *   GET <any path>?a=search     the subtitle search: name, type (s and e for tv), langs and dev;
 *                               {"ok":true,"subs":[{"l":..,"u":..}]} for the files under subs/
 *                               named <name>[.s<s>e<e>].<lang>[.<anything>].vtt, or
 *                               {"ok":false,"why":..} when a parameter is missing (no dev: "nokey").
 *   GET <any path>?a=get&u=..   that subtitle file.
 * Run alone: java -cp target/test-classes stubs.StubServer <port> <folder>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class StubServer {
    private final HttpServer http;
    private final File root;

    public StubServer(int port, File root) throws IOException {
        this.root = root;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }
    public String url(String path) { return "http://127.0.0.1:" + port() + "/" + path; }
    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("serving " + args[1] + " on " + s.url(""));
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null) return m;
        for (String p : q.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            if ("search".equals(q.get("a"))) search(x, q);
            else if ("get".equals(q.get("a"))) file(x, new File(new File(root, "subs"), new File(q.getOrDefault("u", "")).getName()));
            else file(x, new File(root, x.getRequestURI().getPath()));
        } catch (Exception e) {
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally { x.close(); }
    }

    private void search(HttpExchange x, Map<String, String> q) throws IOException {
        String why = null;
        for (String k : new String[] {"name", "type", "langs"}) if (q.getOrDefault(k, "").isEmpty()) why = "missing " + k;
        if (why == null && q.getOrDefault("dev", "").isEmpty()) why = "nokey";
        if (why == null && "tv".equals(q.get("type")) && (q.getOrDefault("s", "").isEmpty() || q.getOrDefault("e", "").isEmpty())) why = "missing s/e";
        if (why != null) { json(x, "{\"ok\":false,\"why\":\"" + why + "\"}"); return; }
        String name = q.get("name").toLowerCase(Locale.ROOT);
        if ("tv".equals(q.get("type"))) name += ".s" + q.get("s") + "e" + q.get("e");
        String langs = "," + q.get("langs").toLowerCase(Locale.ROOT) + ",";
        StringBuilder subs = new StringBuilder();
        String[] files = new File(root, "subs").list();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (String f : files) {
                String lf = f.toLowerCase(Locale.ROOT);
                if (!lf.startsWith(name + ".") || !lf.endsWith(".vtt")) continue;
                String lang = lf.substring(name.length() + 1).split("\\.")[0];
                if (!langs.contains("," + lang + ",")) continue;
                subs.append(subs.length() == 0 ? "" : ",").append("{\"l\":\"").append(lang).append("\",\"u\":\"").append(f).append("\"}");
            }
        }
        json(x, "{\"ok\":true,\"subs\":[" + subs + "]}");
    }

    private void file(HttpExchange x, File f) throws IOException {
        if (f.isDirectory()) f = new File(f, "index.html");
        if (!f.isFile() || !f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = x.getRequestHeaders().getFirst("Range");
        // Only the open form bytes=N- is honoured; any other Range, such as bytes=0-99, gets the
        // whole file with 200, where an HTTP server that serves ranges answers 206 with just that
        // slice.
        long from = range != null && range.matches("bytes=\\d+-") ? Long.parseLong(range.replaceAll("\\D", "")) : 0;
        long len = f.length();
        if (from >= len && from > 0) { x.getResponseHeaders().set("Content-Range", "bytes */" + len); send(x, 416, "text/plain", new byte[0]); return; }
        String type = Files.probeContentType(f.toPath());
        x.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from > 0) x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
        x.sendResponseHeaders(from > 0 ? 206 : 200, len - from);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = x.getResponseBody()) {
            in.seek(from);
            byte[] b = new byte[65536];
            int r;
            while ((r = in.read(b)) > 0) out.write(b, 0, r);
        }
    }

    private static void json(HttpExchange x, String body) throws IOException {
        send(x, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }
}
