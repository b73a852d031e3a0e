/*
 * Stand-in for the congress website and its push server, on this machine (127.0.0.1). It serves
 * the pages of a folder (index.php?page=P&lang=L as L-P.html, other paths as the file there), the
 * web-data archive webdata.zip (the folder's .html pages, with Last-Modified, answering 304 to an
 * If-Modified-Since that is not older), and answers the push server's GET
 * (apn-service/apns.php) with 200, printing what it got.
 * Start: java stubs/server/stubserver/CongressServer.java [port] [folder]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CongressServer {
    /** The queries of the push server's GETs, in the order they came. */
    public final List<String> pushRequests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final File site;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        new CongressServer(port, new File(args.length > 1 ? args[1] : "stubs/server/site"));
        System.out.println("Congress stand-in server on http://127.0.0.1:" + port + "/");
    }

    public CongressServer(int port, File site) throws IOException {
        this.site = site;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println(exchange.getRequestMethod() + " /" + path + (query == null ? "" : "?" + query));
        if (path.equals("apn-service/apns.php")) {
            pushRequests.add(query);
            send(exchange, 200, "text/plain", "OK".getBytes());
        } else if (path.equals("webdata.zip")) {
            sendWebData(exchange);
        } else {
            Map<String, String> params = parse(query);
            File file = path.equals("index.php") && params.containsKey("page") && params.containsKey("lang")
                    ? new File(site, params.get("lang") + "-" + params.get("page") + ".html")
                    : new File(site, path);
            if (file.isFile()) {
                send(exchange, 200, file.getName().endsWith(".pdf") ? "application/pdf" : "text/html; charset=utf-8",
                        Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", ("not found: " + path).getBytes());
            }
        }
    }

    private void sendWebData(HttpExchange exchange) throws IOException {
        File[] pages = site.listFiles((dir, name) -> name.endsWith(".html"));
        long modified = 0;
        for (File page : pages) {
            modified = Math.max(modified, page.lastModified() / 1000 * 1000);
        }
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File page : pages) {
                zip.putNextEntry(new ZipEntry(page.getName()));
                zip.write(Files.readAllBytes(page.toPath()));
            }
        }
        exchange.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC)));
        send(exchange, 200, "application/zip", bytes.toByteArray());
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
