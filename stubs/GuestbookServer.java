import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the guestbook server, which can't be had: a small working replacement written
 * from what GuestbookClient and Resources send. On 127.0.0.1, in memory:
 * GET /comments?path=P gives the comments of P as page text (a name line, a text line, a blank
 * line each); POST /comments?path=P with name and text keeps a comment, answering an empty text,
 * or the message why not; POST /like?title=T counts a like of T and answers the count;
 * GET /page?path=P serves the page P of the site folder; any other GET serves the file of the
 * site folder at that path (menus, pages and images read over HTTP).
 *
 * Run: java stubs/GuestbookServer.java [port] [site folder]  (8765 and stubs/site by default)
 */
public final class GuestbookServer {

    private final HttpServer server;
    private final File site;
    private final Map<String, List<String[]>> comments = new HashMap<>();
    private final Map<String, Integer> likes = new HashMap<>();

    public GuestbookServer(int port, File site) throws IOException {
        this.site = site;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The likes counted for a title.
     */
    public synchronized int likes(String title) {
        return likes.getOrDefault(title, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        boolean post = "POST".equals(exchange.getRequestMethod());
        try {
            if (path.equals("/comments") && post) {
                Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()),
                        StandardCharsets.ISO_8859_1));
                answer(exchange, 200, post(query.get("path"), form.get("name"), form.get("text")));
            } else if (path.equals("/comments")) {
                answer(exchange, 200, render(query.get("path")));
            } else if (path.equals("/like") && post) {
                answer(exchange, 200, Integer.toString(like(query.get("title"))));
            } else {
                String name = path.equals("/page") ? query.get("path") : path;
                File file = name == null ? null : new File(site, name);
                if (file == null || !file.isFile()) {
                    answer(exchange, 404, "Sahifa topilmadi");
                } else {
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String post(String path, String name, String text) {
        if (path == null || name == null || text == null || name.trim().isEmpty() || text.trim().isEmpty())
            return "Ism va sharh bo‘sh bo‘lmasin";
        List<String[]> list = comments.computeIfAbsent(path, p -> new ArrayList<>());
        for (String[] comment : list) {
            if (comment[0].equals(name) && comment[1].equals(text)) return "Bu sharh allaqachon qo‘shilgan";
        }
        list.add(new String[] {name, text});
        return "";
    }

    private synchronized String render(String path) {
        StringBuilder page = new StringBuilder();
        List<String[]> list = comments.get(path);
        if (list == null) return "Hali sharh yo‘q\n";
        for (String[] comment : list) {
            page.append(comment[0]).append(":\n").append(comment[1]).append("\n\n");
        }
        return page.toString();
    }

    private synchronized int like(String title) {
        int count = likes(title) + 1;
        likes.put(title, count);
        return count;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null) return values;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File site = new File(args.length > 1 ? args[1] : "stubs/site");
        new GuestbookServer(port, site);
        System.out.println("Guestbook stand-in on http://127.0.0.1:" + port + "/, site " + site);
    }
}
