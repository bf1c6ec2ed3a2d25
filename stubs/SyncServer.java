/*
 * Stand-in for the app's sync backend, for running and testing here: the real server can't be had.
 * A small HTTP server on the JDK's own HttpServer that answers what SyncClient asks, computed from
 * a data file on every request:
 *   GET /api/delta/meta?since=N                the newest version of any change
 *   GET /api/delta/poems|text|pron?since=N     {"version", "items": poems changed in that stream after N,
 *                                              "deleted": ids deleted after N (poems stream)}
 *   GET /api/delta/taxonomy                    {"version", "filter_schema"} of the newest schema
 * The data file has one change a line ("#" starts a comment):
 *   <poems|text|pron> <version> <id> <poem as JSON, the fields SyncClient reads>
 *   deleted <version> <id>
 *   schema <version> <filter schema as JSON>
 * Run: java stubs/SyncServer.java <port> <data file>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SyncServer {
    record Change(String stream, long version, String id, String json) {}

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path data = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/delta/", exchange -> {
            try {
                String stream = exchange.getRequestURI().getPath().substring("/api/delta/".length());
                long since = since(exchange.getRequestURI().getQuery());
                List<Change> changes = read(data);
                String body = switch (stream) {
                    case "meta" -> "{\"version\":" + newest(changes, "poems", "text", "pron", "deleted") + "}";
                    case "poems", "text", "pron" -> delta(changes, stream, since);
                    case "taxonomy" -> taxonomy(changes);
                    default -> null;
                };
                if (body == null) send(exchange, 404, "{\"error\":\"unknown stream\"}");
                else send(exchange, 200, body);
            } catch (RuntimeException e) {
                send(exchange, 400, "{\"error\":\"" + e.getMessage() + "\"}");
            }
        });
        server.start();
        System.out.println("sync stand-in on http://localhost:" + port + " serving " + data);
    }

    static long since(String query) {
        if (query == null) return 0;
        for (String part : query.split("&")) {
            if (part.startsWith("since=")) return Long.parseLong(part.substring(6));
        }
        return 0;
    }

    static List<Change> read(Path data) {
        List<Change> out = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split(" ", 4);
                if (f[0].equals("schema")) out.add(new Change(f[0], Long.parseLong(f[1]), "", line.split(" ", 3)[2]));
                else out.add(new Change(f[0], Long.parseLong(f[1]), f[2], f.length > 3 ? f[3] : ""));
            }
        } catch (IOException e) {
            throw new RuntimeException("cannot read " + data);
        }
        return out;
    }

    static long newest(List<Change> changes, String... streams) {
        long v = 0;
        for (Change c : changes) if (List.of(streams).contains(c.stream())) v = Math.max(v, c.version());
        return v;
    }

    /** The newest change of each poem in the stream after since, and, for poems, the deletions after since. */
    static String delta(List<Change> changes, String stream, long since) {
        Map<String, Change> items = new LinkedHashMap<>();
        Map<String, Change> deleted = new LinkedHashMap<>();
        for (Change c : changes) {
            if (c.version() <= since) continue;
            if (c.stream().equals(stream)) items.merge(c.id(), c, (a, b) -> b.version() >= a.version() ? b : a);
            if (stream.equals("poems") && c.stream().equals("deleted")) deleted.put(c.id(), c);
        }
        long version = stream.equals("poems") ? newest(changes, "poems", "deleted") : newest(changes, stream);
        StringBuilder sb = new StringBuilder("{\"version\":").append(version).append(",\"items\":[");
        sb.append(String.join(",", items.values().stream().map(Change::json).toList()));
        sb.append("],\"deleted\":[").append(String.join(",", deleted.keySet())).append("]}");
        return sb.toString();
    }

    static String taxonomy(List<Change> changes) {
        Change schema = null;
        for (Change c : changes) if (c.stream().equals("schema") && (schema == null || c.version() >= schema.version())) schema = c;
        if (schema == null) return "{\"version\":0}";
        return "{\"version\":" + schema.version() + ",\"filter_schema\":" + schema.json() + "}";
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
