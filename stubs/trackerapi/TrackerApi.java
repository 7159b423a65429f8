/*
 * Stand-in for the GPS tracker API that GPSData calls (the real server cannot be had here): a small
 * HTTP server on loopback, JDK only. GET /api_gps/basedata answers from the sessions in
 * stubs/sessions.tsv; startsession, endsession and updateposition are printed and kept in memory.
 * Start: java stubs/trackerapi/TrackerApi.java [port] [sessions file]
 */
package trackerapi;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackerApi {
    /** One call that the API recorded: its name (e.g. startsession) and its query parameters. */
    public record Call(String name, Map<String, String> params) {}

    private static final Map<String, List<String>> PARAMS = Map.of(
            "basedata", List.of("code"),
            "startsession", List.of("id", "code", "timestamp"),
            "endsession", List.of("id", "code", "timestamp"),
            "updateposition", List.of("id", "code", "lat", "long", "alt", "timestamp"));

    /** What arrived, in order, for an in-process caller to read. */
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> m_sessions = new HashMap<>();
    private final HttpServer m_server;

    public TrackerApi(int p_port, Path p_sessions) throws IOException {
        for (String line : Files.readAllLines(p_sessions)) {
            String[] fields = line.split("\t");
            if (!line.startsWith("#") && fields.length == 4) {
                m_sessions.put(fields[0], fields);
            }
        }
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p_port), 0);
        m_server.createContext("/api_gps/", this::handle);
        m_server.start();
    }

    public int port() {
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    private void handle(HttpExchange p_exchange) throws IOException {
        String name = p_exchange.getRequestURI().getPath().substring("/api_gps/".length());
        Map<String, String> params = new HashMap<>();
        String query = p_exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && !kv[1].isEmpty()) {
                params.put(decode(kv[0]), decode(kv[1]));
            }
        }
        List<String> wanted = PARAMS.get(name);
        String[] session = m_sessions.get(params.get("code"));
        int status = 200;
        String body = "";
        if (wanted == null) {
            status = 404;
        } else if (!params.keySet().containsAll(wanted)) {
            status = 400;
        } else if (session == null) {
            status = 404;
        } else if (name.equals("basedata")) {
            body = String.format("{\"description\":\"%s\",\"GpsSyncTime\":%s,\"GpsSyncDistance\":%s}",
                    session[1].replace("\\", "\\\\").replace("\"", "\\\""), session[2], session[3]);
        } else {
            calls.add(new Call(name, params));
            System.out.println("tracker api: " + name + " " + params);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        p_exchange.getResponseHeaders().set("Content-Type", "application/json");
        p_exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = p_exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(String p_text) {
        return URLDecoder.decode(p_text, StandardCharsets.UTF_8);
    }

    public static void main(String[] p_args) throws IOException {
        int port = p_args.length > 0 ? Integer.parseInt(p_args[0]) : 8080;
        TrackerApi api = new TrackerApi(port, Path.of(p_args.length > 1 ? p_args[1] : "stubs/sessions.tsv"));
        System.out.println("tracker api on http://127.0.0.1:" + api.port() + "/api_gps");
    }
}
