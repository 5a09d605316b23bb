// Stand-in for the ad-config server that SplashActivity asks (the real one is not reachable from
// here): see README. Run with `java stubs/config-server/AdConfigServer.java [port]` (JDK 11+, no
// dependencies). It answers GET /ytkapplicaton/anfenbei and /ytkapplicaton/anfenbeiVivo with
// {"data": <the entry of ad-config.json under the request's name>}, or {"data":null} for a name
// the file does not hold.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Serves a local imitation of the ad-config endpoint: main binds localhost on the given port (8765
 * by default) and sends both context paths to answer, which takes the name query parameter,
 * rereads the file on each such request, and wraps the raw value found under that name in a data
 * object. Other paths under those contexts get a 404 with null data. The value is found by a
 * hand-rolled scan that tracks brace depth and skips quoted strings with their backslash escapes.
 */
public class AdConfigServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path data = Path.of(System.getProperty("adConfig",
                Path.of(AdConfigServer.class.getProtectionDomain().getCodeSource().getLocation().getPath())
                        .resolveSibling("ad-config.json").toString()));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/ytkapplicaton/anfenbei", exchange -> answer(exchange, data));
        server.createContext("/ytkapplicaton/anfenbeiVivo", exchange -> answer(exchange, data));
        server.start();
        System.out.println("ad-config stand-in on http://localhost:" + port + "/ from " + data);
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean known = path.equals("/ytkapplicaton/anfenbei") || path.equals("/ytkapplicaton/anfenbeiVivo");
        String entry = null;
        if (known) {
            String name = queryValue(exchange.getRequestURI().getRawQuery(), "name");
            entry = name == null ? null : topLevelValue(Files.readString(data), name);
        }
        byte[] body = ("{\"data\":" + (entry == null ? "null" : entry) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(known ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String queryValue(String query, String key) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The raw JSON value under key in the file's top-level object, or null. */
    private static String topLevelValue(String json, String key) {
        int depth = 0;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                int end = endOfString(json, i);
                if (depth == 1 && json.substring(i + 1, end).equals(key)) {
                    int start = json.indexOf(':', end) + 1;
                    return json.substring(start, endOfValue(json, start)).trim();
                }
                i = end;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            }
        }
        return null;
    }

    private static int endOfString(String json, int quote) {
        int i = quote + 1;
        while (json.charAt(i) != '"') i += json.charAt(i) == '\\' ? 2 : 1;
        return i;
    }

    /** Where the value starting at start ends: at the comma or brace closing its level. */
    private static int endOfValue(String json, int start) {
        int depth = 0;
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                i = endOfString(json, i);
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth-- == 0) return i;
            } else if (c == ',' && depth == 0) {
                return i;
            }
        }
        return json.length();
    }
}
