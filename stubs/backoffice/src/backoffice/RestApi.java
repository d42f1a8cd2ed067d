/*
 * Part of the back-office stand-in (see BackOffice): its REST API over HTTPS, on 127.0.0.1 at the
 * ports of the "backoffice.ports" property (443,8067,9067: production, staging and qa, test), with
 * the key and certificate of "backoffice.keystore" (target/backoffice/keystore.p12, made by
 * stubs/backoffice/keys.sh). Under /v1/ (EndPoints.getNextGenEndPoint), from the data file:
 *   GET  users        drivers (no password); partialName (in "first last" or username),
 *                     partialExt (in externalId)
 *   GET  locations    type[] (type.code, any of them)
 *   GET  vehicles     vehicle_code TRAILER: the trailers, else the vehicles of that type.code;
 *                     location_id (locationId), partialName (in name or registration), partialExt
 *                     (in externalId); direction is not used
 *   GET  vehicles/lookup?partial=&limit=   vehicles whose name or registration holds partial
 *   GET  vehicles/{id}                     a vehicle or trailer
 *   GET  vehicles/{id}/devices             the vehicle's entry in "vehicleDevices"
 *   GET  devices/stats?id=                 the device's entry in "deviceStats"; pruning is not used
 *   GET  runsheets    vehicleId, userId, locationId (vehicle.id, user.id, location.id), statuses
 *                     (status, comma-separated list), openedWith (leaves out the runsheets whose
 *                     device.id or device.imei is another device's); embed is not used
 *   GET  runsheets/{id}                    by id, or by externalId with ext=true
 *     ("in" is case-insensitive; all of these need key = the company's key, else 401)
 *   POST devices/register                  a code of "registrations" (and CompanyId, if given,
 *                     the company's id): its "device" with the imei and companyId; else 400, text
 *   POST users/login (?clearSessions=true) {"username","password"}: the driver as common.user.User
 *                     with a new auth token; 401 {failedAttempts,maxAttempts} (company's
 *                     maxLoginAttempts, then locked), 409 {error:"account_is_currently_logged",
 *                     message} while the driver is logged in on another device (the "deviceId"
 *                     header; a driver's "loggedInOn" in the data, until a LogoffDriver event)
 *   POST users/password {"username","oldPassword","newPassword"}: 200, else 401
 *   GET  guaranteed_delivery?routing_key=  the "guaranteedMessages" for that routing key not yet
 *                     acknowledged, also sent to it over AMQP (header guaranteedDelivery true)
 *   POST guaranteed_delivery/ack           [ids]; both need the company's key as the token of
 *                     the Authorization header
 * and GET /iplocation/json: the data file's "ipLocation" ({"country_name": ...}).
 */
package backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

class RestApi {
    private static final char[] PASSWORD = "backoffice".toCharArray();

    private final BackOffice backOffice;
    private final List<HttpsServer> servers = new ArrayList<>();
    private ExecutorService executor;
    /** Per driver id, the device (the deviceId header; null if none) it is logged in on. */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Integer> failedAttempts = new HashMap<>();
    private final List<String> acknowledged = new ArrayList<>();

    RestApi(BackOffice backOffice) {
        this.backOffice = backOffice;
        for (JsonElement driver : backOffice.list("drivers")) {
            String device = BackOffice.text(driver.getAsJsonObject(), "loggedInOn");
            if (device != null) {
                sessions.put(BackOffice.text(driver.getAsJsonObject(), "id"), device);
            }
        }
    }

    static String ports() {
        return System.getProperty("backoffice.ports", "443,8067,9067");
    }

    void start() throws IOException {
        SSLContext ssl = sslContext(Paths.get(System.getProperty("backoffice.keystore", "target/backoffice/keystore.p12")));
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backoffice-rest");
            thread.setDaemon(true);
            return thread;
        });
        for (String port : ports().split(",")) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port.trim())), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(executor);
            server.createContext("/", this::handle);
            server.start();
            servers.add(server);
        }
    }

    void stop() {
        for (HttpsServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    synchronized List<String> acknowledged() {
        return new ArrayList<>(acknowledged);
    }

    synchronized void endSession(String driverId) {
        sessions.remove(driverId);
    }

    private static SSLContext sslContext(Path keystore) throws IOException {
        if (!Files.exists(keystore)) {
            throw new IOException(keystore + " is missing: mvn test-compile (stubs/backoffice/keys.sh) makes it");
        }
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            // the default TLS provider: under Robolectric that is Conscrypt, ahead of which the
            // JDK's own TLS can't start (its EC groups fail in Conscrypt's parameters)
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);
            return ssl;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        Answer answer;
        try {
            synchronized (this) {
                answer = path.equals("/iplocation/json") && method.equals("GET") ? ipLocation()
                    : path.startsWith("/v1/") ? route(method, path.substring(4), query, exchange, body)
                    : null;
            }
        } catch (RuntimeException e) {
            answer = new Answer(400, "text/plain", String.valueOf(e));
        }
        if (answer == null) {
            answer = json(404, error("not_found", method + " " + path));
        }
        backOffice.log("REST " + method + " " + exchange.getRequestURI() + " -> " + answer.status);
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer route(String method, String path, Map<String, List<String>> query, HttpExchange exchange, byte[] body) throws IOException {
        String[] parts = path.split("/");
        if (method.equals("POST")) {
            switch (path) {
                case "devices/register": return register(parse(body).getAsJsonObject());
                case "users/login": return login(parse(body).getAsJsonObject(), exchange.getRequestHeaders().getFirst("deviceId"), "true".equals(first(query, "clearSessions")));
                case "users/password": return changePassword(parse(body).getAsJsonObject());
                case "guaranteed_delivery/ack": return authorized(exchange) ? acknowledge(parse(body).getAsJsonArray()) : unauthorized();
                default: return null;
            }
        }
        if (!method.equals("GET")) {
            return null;
        }
        if (path.equals("guaranteed_delivery")) {
            return authorized(exchange) ? waitingMessages(first(query, "routing_key")) : unauthorized();
        }
        if (!Arrays.asList("users", "locations", "vehicles", "runsheets", "devices").contains(parts[0])) {
            return null;
        }
        if (!backOffice.company().get("key").getAsString().equals(first(query, "key"))) {
            return unauthorized();
        }
        switch (parts[0]) {
            case "users":
                return parts.length == 1 ? json(200, users(query)) : null;
            case "locations":
                return parts.length == 1 ? json(200, filter(backOffice.list("locations"),
                    location -> !query.containsKey("type[]") || anyIgnoreCase(query.get("type[]"), BackOffice.text(location, "type", "code")))) : null;
            case "vehicles":
                return parts.length == 1 ? json(200, vehicles(query))
                    : parts.length == 2 && parts[1].equals("lookup") ? json(200, lookup(first(query, "partial"), first(query, "limit")))
                    : parts.length == 2 ? found(vehicle(parts[1]))
                    : parts.length == 3 && parts[2].equals("devices") ? found(entry("vehicleDevices", parts[1])) : null;
            case "devices":
                return path.equals("devices/stats") ? found(entry("deviceStats", first(query, "id"))) : null;
            case "runsheets":
                return parts.length == 1 ? json(200, runsheets(query))
                    : parts.length == 2 ? found(runsheet(parts[1], "true".equals(first(query, "ext")))) : null;
            default:
                return null;
        }
    }

    private JsonArray users(Map<String, List<String>> query) {
        String name = first(query, "partialName");
        String ext = first(query, "partialExt");
        JsonArray users = new JsonArray();
        for (JsonElement element : filter(backOffice.list("drivers"), driver ->
                (name == null || contains(BackOffice.text(driver, "firstName") + " " + BackOffice.text(driver, "lastName"), name)
                    || contains(BackOffice.text(driver, "username"), name))
                && (ext == null || contains(BackOffice.text(driver, "externalId"), ext)))) {
            JsonObject user = element.getAsJsonObject().deepCopy();
            user.remove("password");
            user.remove("loggedInOn");
            users.add(user);
        }
        return users;
    }

    private JsonArray vehicles(Map<String, List<String>> query) {
        String code = first(query, "vehicle_code");
        String location = first(query, "location_id");
        String name = first(query, "partialName");
        String ext = first(query, "partialExt");
        boolean trailers = "TRAILER".equalsIgnoreCase(code);
        return filter(backOffice.list(trailers ? "trailers" : "vehicles"), vehicle ->
            (trailers || code == null || code.equalsIgnoreCase(BackOffice.text(vehicle, "type", "code")))
                && (location == null || location.equals(BackOffice.text(vehicle, "locationId")))
                && (name == null || contains(BackOffice.text(vehicle, "name"), name) || contains(BackOffice.text(vehicle, "registration"), name))
                && (ext == null || contains(BackOffice.text(vehicle, "externalId"), ext)));
    }

    private JsonArray lookup(String partial, String limit) {
        JsonArray found = filter(backOffice.list("vehicles"), vehicle -> partial == null
            || contains(BackOffice.text(vehicle, "name"), partial) || contains(BackOffice.text(vehicle, "registration"), partial));
        JsonArray limited = new JsonArray();
        for (JsonElement vehicle : found) {
            if (limit != null && limited.size() >= Integer.parseInt(limit)) {
                break;
            }
            limited.add(vehicle);
        }
        return limited;
    }

    private JsonObject vehicle(String id) {
        for (String list : new String[] {"vehicles", "trailers"}) {
            JsonArray found = filter(backOffice.list(list), vehicle -> id.equals(BackOffice.text(vehicle, "id")));
            if (found.size() > 0) {
                return found.get(0).getAsJsonObject();
            }
        }
        return null;
    }

    /** The value under id in the data file's object of that key, or null. */
    private JsonElement entry(String key, String id) {
        JsonObject entries = backOffice.data.getAsJsonObject(key);
        return entries == null || id == null ? null : entries.get(id);
    }

    private JsonArray runsheets(Map<String, List<String>> query) {
        String vehicleId = first(query, "vehicleId");
        String userId = first(query, "userId");
        String locationId = first(query, "locationId");
        String statuses = first(query, "statuses");
        String openedWith = first(query, "openedWith");
        return filter(backOffice.list("runsheets"), runsheet ->
            (vehicleId == null || vehicleId.equals(BackOffice.text(runsheet, "vehicle", "id")))
                && (userId == null || userId.equals(BackOffice.text(runsheet, "user", "id")))
                && (locationId == null || locationId.equals(BackOffice.text(runsheet, "location", "id")))
                && (statuses == null || anyIgnoreCase(Arrays.asList(statuses.split("\\s*,\\s*")), BackOffice.text(runsheet, "status")))
                && (openedWith == null || BackOffice.text(runsheet, "device") == null
                    || openedWith.equals(BackOffice.text(runsheet, "device", "id"))
                    || openedWith.equals(BackOffice.text(runsheet, "device", "imei"))));
    }

    JsonObject runsheet(String id, boolean external) {
        JsonArray found = filter(backOffice.list("runsheets"), runsheet -> id.equals(BackOffice.text(runsheet, external ? "externalId" : "id")));
        return found.size() > 0 ? found.get(0).getAsJsonObject() : null;
    }

    private Answer register(JsonObject request) {
        String code = BackOffice.text(request, "Code");
        String companyId = BackOffice.text(request, "CompanyId");
        JsonArray found = filter(backOffice.list("registrations"), registration -> Objects.equals(code, BackOffice.text(registration, "code")));
        if (found.size() == 0) {
            return new Answer(400, "text/plain", "Unknown registration code " + code);
        }
        if (companyId != null && !companyId.isEmpty() && !companyId.equals(BackOffice.text(backOffice.company(), "id"))) {
            return new Answer(400, "text/plain", "Registration code " + code + " is not for company " + companyId);
        }
        JsonObject device = found.get(0).getAsJsonObject().getAsJsonObject("device").deepCopy();
        device.addProperty("imei", BackOffice.text(request, "DeviceId"));
        device.add("companyId", backOffice.company().get("id"));
        return json(200, device);
    }

    private Answer login(JsonObject credentials, String deviceId, boolean clearSessions) {
        String username = BackOffice.text(credentials, "username");
        JsonObject driver = driver(username);
        JsonElement max = backOffice.company().get("maxLoginAttempts");
        int maxAttempts = max == null ? 0 : max.getAsInt();
        int failed = failedAttempts.getOrDefault(username, 0);
        if (driver == null || (maxAttempts > 0 && failed >= maxAttempts)
                || !Objects.equals(BackOffice.text(driver, "password"), BackOffice.text(credentials, "password"))) {
            if (maxAttempts == 0 || failed < maxAttempts) {
                failedAttempts.put(username, ++failed);
            }
            JsonObject attempts = new JsonObject();
            attempts.addProperty("failedAttempts", failed);
            attempts.addProperty("maxAttempts", maxAttempts);
            return json(401, attempts);
        }
        failedAttempts.remove(username);
        String id = BackOffice.text(driver, "id");
        if (!clearSessions && sessions.containsKey(id) && !Objects.equals(sessions.get(id), deviceId)) {
            return json(409, error("account_is_currently_logged", username + " is currently logged in on another device"));
        }
        sessions.put(id, deviceId);

        JsonObject user = new JsonObject();
        user.add("id", driver.get("id"));
        user.addProperty("firstName", BackOffice.text(driver, "firstName"));
        user.addProperty("lastName", BackOffice.text(driver, "lastName"));
        user.addProperty("userName", username);
        user.addProperty("name", BackOffice.text(driver, "firstName") + " " + BackOffice.text(driver, "lastName"));
        for (String key : new String[] {"licenceNumber", "licenceState", "externalId", "externalPin", "timeZone"}) {
            user.addProperty(key, BackOffice.text(driver, key));
        }
        user.addProperty("isLoggedIn", true);
        JsonObject auth = new JsonObject();
        auth.addProperty("token", UUID.randomUUID().toString());
        user.add("auth", auth);
        return json(200, user);
    }

    private Answer changePassword(JsonObject credentials) {
        JsonObject driver = driver(BackOffice.text(credentials, "username"));
        String newPassword = BackOffice.text(credentials, "newPassword");
        if (driver == null || newPassword == null
                || !Objects.equals(BackOffice.text(driver, "password"), BackOffice.text(credentials, "oldPassword"))) {
            return json(401, error("invalid_credentials", "Wrong username or password"));
        }
        driver.addProperty("password", newPassword);
        return new Answer(200, "text/plain", "Password changed");
    }

    private JsonObject driver(String username) {
        JsonArray found = filter(backOffice.list("drivers"), driver -> Objects.equals(username, BackOffice.text(driver, "username")));
        return found.size() > 0 ? found.get(0).getAsJsonObject() : null;
    }

    private Answer waitingMessages(String routingKey) throws IOException {
        JsonArray waiting = filter(backOffice.list("guaranteedMessages"), message ->
            Objects.equals(routingKey, BackOffice.text(message, "routingKey")) && !acknowledged.contains(BackOffice.text(message, "id")));
        for (JsonElement element : waiting) {
            JsonObject message = element.getAsJsonObject();
            backOffice.publishGuaranteed(routingKey, BackOffice.text(message, "messageType"), message.getAsJsonObject("body"), BackOffice.text(message, "id"));
        }
        return json(200, waiting);
    }

    private Answer acknowledge(JsonArray ids) {
        for (JsonElement id : ids) {
            acknowledged.add(id.getAsString());
        }
        return new Answer(200, "text/plain", "OK");
    }

    private Answer ipLocation() {
        JsonElement location = backOffice.data.get("ipLocation");
        return location == null ? null : json(200, location);
    }

    /** The Authorization header's token ("Bearer <token>" or "<scheme> \"<token>\"") is the company's key. */
    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null) {
            return false;
        }
        String token = header.contains("\"") ? header.substring(header.indexOf('"') + 1, header.lastIndexOf('"'))
            : header.startsWith("Bearer ") ? header.substring(7) : header;
        return token.equals(BackOffice.text(backOffice.company(), "key"));
    }

    private static Answer unauthorized() {
        return json(401, error("unauthorized", "Unknown key"));
    }

    private static Answer found(JsonElement object) {
        return object == null ? json(404, error("not_found", "No such record")) : json(200, object);
    }

    private static JsonObject error(String error, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("message", message);
        return body;
    }

    private static Answer json(int status, JsonElement body) {
        return new Answer(status, "application/json", body.toString());
    }

    private static JsonElement parse(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
    }

    static JsonArray filter(JsonArray records, Predicate<JsonObject> match) {
        JsonArray found = new JsonArray();
        for (JsonElement record : records) {
            if (match.test(record.getAsJsonObject())) {
                found.add(record);
            }
        }
        return found;
    }

    private static boolean contains(String text, String part) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private static boolean anyIgnoreCase(List<String> values, String value) {
        return values.stream().anyMatch(v -> v.equalsIgnoreCase(value));
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
            }
        }
        return query;
    }

    private static class Answer {
        final int status;
        final String contentType;
        final String body;

        Answer(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }
}
