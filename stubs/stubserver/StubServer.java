/*
 * Stands in for the property's public cloud, private cloud and smart-entry servers (and the ad server)
 * for runs and tests on this machine: one JDK HTTP server on 127.0.0.1 (port 18089 or -Dstub.port),
 * its state in memory, seeded from stubs/server/seed.json (paths relative to the working directory).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final String DIR = "stubs/server/";
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static StubServer instance;
    private static final Map<String, String> codes = Collections.synchronizedMap(new HashMap<String, String>());
    private static final List<String> unlocks = Collections.synchronizedList(new ArrayList<String>());
    private static final List<String> locations = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    private final String base;
    private final JsonObject ad;
    private final JsonObject accounts;
    private final Map<String, String> tokens = new HashMap<>();

    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer(Integer.getInteger("stub.port", 18089));
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance = null;
        }
    }

    public static String lastCode(String phone) {
        return codes.get(phone);
    }

    public static List<String> unlocks() {
        return unlocks;
    }

    public static List<String> locations() {
        return locations;
    }

    private StubServer(int port) throws Exception {
        base = "http://127.0.0.1:" + port;
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(new File(DIR + "seed.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        ad = seed.getAsJsonObject("ad");
        accounts = seed.getAsJsonObject("accounts");
        codes.clear();
        unlocks.clear();
        locations.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        // The dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = new HashMap<>();
            params(ex.getRequestURI().getRawQuery(), p);
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params(new String(body, StandardCharsets.UTF_8), p);
            }
            File file = path.equals("/index.html") ? new File(DIR + "index.html")
                    : path.equals("/img/splash.png") ? new File(DIR + "splash.png")
                    : path.startsWith("/files/") ? new File(DIR + "files", new File(path).getName()) : null;
            if (file != null) {
                if (!file.isFile()) {
                    send(ex, 404, "text/plain", "not found".getBytes());
                } else {
                    String name = file.getName();
                    send(ex, 200, name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".png") ? "image/png"
                            : "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
                return;
            }
            JsonObject out;
            synchronized (this) {
                out = route(path, p, body, type);
            }
            if (out == null) {
                send(ex, 404, "text/plain", "not found".getBytes());
            } else {
                send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JsonObject route(String path, Map<String, String> p, byte[] body, String type) {
        String token = p.get("token");
        JsonObject user = token == null || !tokens.containsKey(token) ? null : accounts.getAsJsonObject(tokens.get(token));
        if (user == null && (path.startsWith("/se/") || path.startsWith("/pri/") && !path.matches("/pri/(login|unlock|bind)"))) {
            return fail("invalid token");
        }
        JsonObject a;
        switch (path) {
            case "/pub/priUrl":
                a = account(p.get("account"));
                return a == null ? fail("unknown account") : ok(new JsonPrimitive(a.get("Pri").getAsBoolean() ? base + "/pri" : ""));
            case "/pub/login": {
                a = login(p.get("account"), p.get("pwd"));
                if (a == null) {
                    return fail("wrong account or password");
                }
                JsonObject data = new JsonObject();
                data.add("ID", house(a).get("ID"));
                data.addProperty("Account", p.get("account"));
                data.addProperty("Token", newToken(p.get("account")));
                return ok(data);
            }
            case "/pub/code": {
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                codes.put(p.get("phone"), code);
                System.out.println("SMS to " + p.get("phone") + ": " + code);
                return ok(new JsonPrimitive(""));
            }
            case "/pub/register": {
                String name = p.get("userName");
                if (name == null || p.get("code") == null || !p.get("code").equals(codes.get(name))) {
                    return fail("wrong verification code");
                }
                if (accounts.has(name)) {
                    return fail("account exists");
                }
                JsonObject house = new JsonObject();
                house.addProperty("ID", "pub-" + UUID.randomUUID().toString().substring(0, 8));
                house.addProperty("Account", name);
                a = new JsonObject();
                a.addProperty("Pwd", p.get("password"));
                a.addProperty("Pri", false);
                a.add("House", house);
                accounts.add(name, a);
                return ok(house);
            }
            case "/pri/login":
                a = login(p.get("account"), p.get("pwd"));
                return a == null || !a.get("Pri").getAsBoolean() ? fail("wrong account or password") : ok(houseAndRoom(p.get("account")));
            case "/pri/checkToken":
            case "/pri/subsystemConfig":
                return ok(null);
            case "/pri/unlock": {
                String userId = p.get("userId"), eqNum = p.get("eqNum");
                for (Map.Entry<String, JsonElement> e : accounts.entrySet()) {
                    a = e.getValue().getAsJsonObject();
                    if (house(a).get("ID").getAsString().equals(userId) && (has(list(a, "Doors"), "EQ_Num", eqNum) || has(list(a, "Doors2k3k"), "ID", eqNum))) {
                        unlocks.add(userId + ":" + eqNum);
                        return ok(null);
                    }
                }
                return fail("unlock refused");
            }
            case "/pri/subsystems": {
                JsonObject sub = new JsonObject();
                sub.addProperty("SubSystem", 1);
                sub.addProperty("SubSystemHost", base + "/se");
                JsonArray list = new JsonArray();
                list.add(sub);
                return ok(list);
            }
            case "/pri/communities":
                return ok(list(user, "Communities"));
            case "/pri/updateUser":
                merge(house(user), body);
                return ok(house(user));
            case "/pri/bind": {
                JsonObject fields = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                String name = fields.has("Account") ? fields.get("Account").getAsString() : null;
                a = account(name);
                if (a == null) {
                    return fail("unknown account");
                }
                merge(house(a), body);
                a.addProperty("Pri", true);
                return ok(houseAndRoom(name));
            }
            case "/pri/2k3k/equipments": {
                JsonArray doors = new JsonArray();
                for (JsonElement d : list(user, "Doors2k3k")) {
                    if (d.getAsJsonObject().get("CommunityID").getAsString().equals(p.get("communityId"))) {
                        doors.add(d);
                    }
                }
                return ok(doors);
            }
            case "/se/equipments":
                return ok(list(user, "Doors"));
            case "/splash": {
                int count = ad.get("count").getAsInt();
                JsonObject data = new JsonObject();
                data.add("time", ad.get("time"));
                data.addProperty("count", count);
                data.addProperty("link", base + "/index.html");
                data.addProperty("isNew", String.valueOf(count).equals(p.get("count")) ? 0 : 1);
                data.addProperty("pic", base + "/img/splash.png");
                JsonObject r = new JsonObject();
                r.add("data", data);
                return r;
            }
            case "/upload": {
                String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
                JsonArray names = new JsonArray();
                for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
                    int end = part.indexOf("\r\n\r\n");
                    Matcher m = FILENAME.matcher(end < 0 ? "" : part.substring(0, end));
                    if (m.find()) {
                        names.add(new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                    }
                }
                return ok(names);
            }
            case "/location": {
                String userToken = p.get("userToken");
                if (userToken == null || !tokens.containsKey(userToken)) {
                    return fail("invalid token");
                }
                locations.add(userToken + ":" + p.get("latitude") + "," + p.get("longitude"));
                return ok(null);
            }
            default:
                return null;
        }
    }

    private JsonObject account(String name) {
        return name == null ? null : accounts.getAsJsonObject(name);
    }

    private JsonObject login(String name, String pwd) {
        JsonObject a = account(name);
        return a != null && a.get("Pwd").getAsString().equals(pwd) ? a : null;
    }

    private String newToken(String name) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, name);
        return token;
    }

    private JsonObject houseAndRoom(String name) {
        JsonObject a = account(name), data = new JsonObject();
        data.addProperty("Token", newToken(name));
        data.add("House", house(a));
        data.add("Rooms", list(a, "Rooms"));
        return data;
    }

    private static JsonObject house(JsonObject a) {
        return a.getAsJsonObject("House");
    }

    private static JsonArray list(JsonObject a, String key) {
        return a.has(key) ? a.getAsJsonArray(key) : new JsonArray();
    }

    private static boolean has(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static void merge(JsonObject house, byte[] body) {
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
            house.add(e.getKey(), e.getValue());
        }
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject r = result(true, 0, "ok");
        if (data != null) {
            r.add("data", data);
        }
        return r;
    }

    private static JsonObject fail(String msg) {
        return result(false, 1, msg);
    }

    private static JsonObject result(boolean state, int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("state", state);
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        return r;
    }

    private static void params(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
