// Stand-in server, not the real services: answers like Firestore's REST read of a document and like the
// reseller's login panel, from the data file beside it. JDK only. Run: java stubs/PanelServer.java <port> <data file>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PanelServer {

    public final Properties data = new Properties();
    /** Push ids received, by user name. */
    public final Map<String, String> pushIds = new ConcurrentHashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    public final HttpServer server;

    public PanelServer(int port, String dataFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile))) {
            data.load(reader);
        }
        data.replaceAll((key, value) -> value.toString().replace("{host}", "127.0.0.1:" + server.getAddress().getPort()));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Listening on " + new PanelServer(Integer.parseInt(args[0]), args[1]).server.getAddress());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), name = path.replaceFirst(".*?projects/", "projects/"), body;
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF_8) : "");
        }
        if (path.contains("/documents/")) {
            body = document(name, "doc." + path.substring(path.indexOf("/documents/") + 11));
        } else if (path.endsWith("/login")) {
            body = login(form);
        } else if (path.endsWith("/push")) {
            pushIds.put(form.get("username"), form.get("push_id"));
            body = "{\"response_code\":\"1\"}";
        } else {
            body = null;
        }
        byte[] bytes = (body != null ? body : "{\"error\":{\"code\":404,\"message\":"
                + quote("Document \"" + name + "\" not found.") + ",\"status\":\"NOT_FOUND\"}}").getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** A document is doc.collection/id in the data, its fields doc.collection/id.field. */
    private String document(String name, String key) {
        if (!data.containsKey(key)) return null;
        StringJoiner fields = new StringJoiner(",", ",\"fields\":{", "}").setEmptyValue("");
        for (String field : data.stringPropertyNames()) {
            if (field.startsWith(key + ".")) {
                // Every field is sent as a stringValue, unlike Firestore, which tags each value
                // with its own type, such as integerValue or booleanValue.
                fields.add(quote(field.substring(key.length() + 1)) + ":{\"stringValue\":" + quote(data.getProperty(field)) + "}");
            }
        }
        // The stub's document holds only name and fields, without the createTime and updateTime
        // that Firestore returns when a document is read.
        return "{\"name\":" + quote(name) + fields + "}";
    }

    private String login(Map<String, String> form) {
        String pin = form.get("username"), account = "account." + pin + ".";
        if (!form.get("password").equals(data.getProperty(account + "password"))) {
            return "{\"response_code\":\"0\",\"message\":\"Invalid PIN\"}";
        }
        if (!devices.computeIfAbsent(pin, p -> data.getProperty(account + "device", form.get("device_id"))).equals(form.get("device_id"))) {
            return "{\"response_code\":\"0\",\"message\":\"You cannot use this PIN on another device\"}";
        }
        String validity = data.getProperty(account + "validity");
        String[] servers = data.getProperty(account + "servers").split(" ");
        StringJoiner bundle = new StringJoiner(",", "[", "]");
        for (String server : servers) bundle.add(quote(server));
        return "{\"response_code\":\"1\",\"server_ip\":" + quote(servers[0]) + ",\"server_ip_du\":" + quote(servers[servers.length - 1])
                + ",\"expire_in_days\":\"" + ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(validity))
                + "\",\"validity_date\":" + quote(validity) + ",\"ip_bundle\":" + bundle + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
