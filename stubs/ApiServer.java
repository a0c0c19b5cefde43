/*
 * Stand-in for the game's HTTP API server, which can't be had here. It serves get-token/,
 * get-login/, register/, get-statistics/ and set-statistics/ under the app's api_url on loopback,
 * keeps users, tokens and totals in memory and answers each form-encoded POST with one JSON object
 * whose "code" is one of ApiParser.ReturnCode's.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ApiServer {
    public static final class User {
        public final String login;
        public final String password;
        public final String token = UUID.randomUUID().toString();
        public volatile String pointCount = "0";
        public volatile String sumDistance = "0.0";

        public User(String login, String password) {
            this.login = login;
            this.password = password;
        }
    }

    /** Users by login. */
    public static final Map<String, User> users = new ConcurrentHashMap<>();

    private static HttpServer server;

    /** Serves under apiUrl, checking apiKey; does nothing while it already runs. */
    public static synchronized void start(String apiUrl, String apiKey) throws IOException {
        if (server != null) {
            return;
        }
        URI base = URI.create(apiUrl);
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext(base.getPath(), exchange -> {
            Map<String, String> params = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
                }
            }
            String method = exchange.getRequestURI().getPath().substring(base.getPath().length());
            String answer = answer(method, params, apiKey);
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    private static String answer(String method, Map<String, String> params, String apiKey) {
        List<String> needed;
        switch (method) {
            case "get-token/":
            case "register/":
                needed = List.of("login", "password");
                break;
            case "get-login/":
            case "get-statistics/":
                needed = List.of("token");
                break;
            case "set-statistics/":
                needed = List.of("token", "point_count", "sum_distance");
                break;
            default:
                return null;
        }
        if (!apiKey.equals(params.get("api_key"))) {
            return json(-1);
        }
        if (!params.keySet().containsAll(needed)) {
            return json(1);
        }
        if (method.equals("register/")) {
            User user = new User(params.get("login"), params.get("password"));
            return json(users.putIfAbsent(user.login, user) == null ? 0 : 4);
        }
        User user = needed.contains("login") ? users.get(params.get("login"))
            : users.values().stream().filter(u -> u.token.equals(params.get("token"))).findFirst().orElse(null);
        if (user == null) {
            return json(3);
        }
        switch (method) {
            case "get-token/":
                return user.password.equals(params.get("password")) ? json(0, "data", user.token) : json(2);
            case "get-login/":
                return json(0, "data", user.login);
            case "get-statistics/":
                return json(0, "point_count", user.pointCount, "sum_distance", user.sumDistance);
            default:
                user.pointCount = params.get("point_count");
                user.sumDistance = params.get("sum_distance");
                return json(0);
        }
    }

    /** {"code": code, key: "value", ...} */
    private static String json(int code, String... keysAndValues) {
        StringBuilder json = new StringBuilder("{\"code\": " + code);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.append(", \"").append(keysAndValues[i]).append("\": \"")
                .append(keysAndValues[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append('}').toString();
    }
}
