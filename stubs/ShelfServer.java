/*
 * Stand-in for the shelf server, the ad service behind the shelf: not the real service, a small
 * JDK-only HTTP server on this machine's loopback address that computes each answer from its
 * apps file (one app a line: id,name,package,version,point,apk file; the apk file relative to the
 * working folder, or "-" for none), re-read on every request.
 *
 * Start alone: java stubs/ShelfServer.java <port> <apps file>
 * The app reaches it through the JVM's http.proxyHost/http.proxyPort set to its address.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShelfServer {

    /** Apps on one page of the shelf. */
    static final int PAGE_SIZE = 4;

    private final HttpServer server;
    private final Path appsFile;
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger users = new AtomicInteger();

    public ShelfServer(int port, Path appsFile) throws IOException {
        this.appsFile = appsFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ShelfServer shelfServer = new ShelfServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("shelf server stand-in at " + shelfServer.base());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The reports received, each "name aid=.. uid=.. adId=..". */
    public List<String> reports() {
        return reports;
    }

    private String base() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port()
                + "/add/shelfRequest/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String[]> apps = new ArrayList<>();
        for (String line : Files.readAllLines(appsFile, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                apps.add(line.split(","));
            }
        }
        String[] app = find(apps, query.get("id"));
        switch (call) {
        case "login.do":
            String aid = field(body, "aid");
            if (aid == null || aid.isEmpty()) {
                send(exchange, 200, "application/json", "{\"statusCode\":1}");
                return;
            }
            String uid = field(body, "uid");
            String token = uid != null ? uid : "u" + users.incrementAndGet();
            int pages = (apps.size() + PAGE_SIZE - 1) / PAGE_SIZE;
            send(exchange, 200, "application/json", "{\"statusCode\":0,\"token\":\"" + token
                    + "\",\"CacheVersion\":" + pages + ",\"resultCode\":" + (apps.isEmpty() ? 0 : 1) + "}");
            return;
        case "getShelf.do":
            int page = query.containsKey("pageIndex") ? Integer.parseInt(query.get("pageIndex")) : 1;
            StringBuilder html = new StringBuilder("<html><body><h3>page ").append(page).append("</h3>");
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, apps.size()); i++) {
                String[] a = apps.get(i);
                html.append("<p><a href=\"").append(base()).append("apkInfo.do?id=").append(a[0])
                        .append("\">").append(a[1]).append("</a> ").append(a[4]).append("</p>");
            }
            send(exchange, 200, "text/html; charset=utf-8", html.append("</body></html>").toString());
            return;
        case "apkInfo.do":
            if (app == null) {
                break;
            }
            send(exchange, 200, "application/json", "{\"id\":" + app[0] + ",\"name\":\"" + app[1]
                    + "\",\"download_url\":\"" + base() + "apk.do?id=" + app[0] + "\",\"packagename\":\""
                    + app[2] + "\",\"version\":\"" + app[3] + "\",\"point\":" + app[4] + "}");
            return;
        case "apk.do":
            if (app == null || app[5].equals("-")) {
                break;
            }
            byte[] apk = Files.readAllBytes(Paths.get(app[5]));
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
            return;
        case "downloadApp.do":
        case "downloadOver.do":
        case "openApp.do":
            if (find(apps, query.get("adId")) == null) {
                break;
            }
            String report = call + " aid=" + query.get("aid") + " uid=" + query.get("uid") + " adId="
                    + query.get("adId");
            reports.add(report);
            System.out.println("shelf server: " + report);
            send(exchange, 200, "application/json", "{\"statusCode\":0}");
            return;
        default:
            break;
        }
        send(exchange, 404, "text/plain", "not found");
    }

    private static String[] find(List<String[]> apps, String id) {
        for (String[] app : apps) {
            if (app[0].equals(id)) {
                return app;
            }
        }
        return null;
    }

    /** A string field of a flat JSON object, or null. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
