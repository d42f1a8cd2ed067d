/*
 * Stand-in for the fleet back office, the server that dispatches work to the trucks and that
 * can't be had here. It answers from a data file (JSON; stubs/backoffice/sample-data.json is the
 * sample, README.md tells its keys), never from answers kept in code:
 *  - REST over HTTPS (RestApi) on 127.0.0.1 ports 443, 8067 and 9067, where the host names that
 *    EndPoints.getNextGenEndPoint builds lead through stubs/backoffice/hosts; its certificate is
 *    made by stubs/backoffice/keys.sh;
 *  - AMQP (Amqp) on the local RabbitMQ, in the messages of CommonProtocol, CommonNotify and
 *    SJComms: it answers registration and config requests, sends runsheet updates, MDM commands
 *    and config refreshes, and keeps every message the devices send (events()); a runsheet or
 *    job event sets, in the data, the status that it reports.
 * A test starts it with BackOffice.start(dataFile) and stops it with stop(); a run starts it with
 * stubs/backoffice/run.sh (this class's main).
 */
package backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class BackOffice implements AutoCloseable {
    /** The back office's end of MDM commands: the device answers to this routing key. */
    public static final String MDM_REPLY_TO = "backoffice.mdm";

    final JsonObject data;
    final boolean verbose;
    private final List<Event> events = new ArrayList<>();
    private final Amqp amqp;
    private final RestApi rest;

    private BackOffice(JsonObject data, boolean verbose) {
        this.data = data;
        this.verbose = verbose;
        amqp = new Amqp(this);
        rest = new RestApi(this);
    }

    /** Starts the back office with the data of this file. */
    public static BackOffice start(Path dataFile) throws IOException {
        return start(read(dataFile));
    }

    /** Starts the back office with this data (a test may build it or change a file's). */
    public static BackOffice start(JsonObject data) throws IOException {
        return start(data, false);
    }

    static BackOffice start(JsonObject data, boolean verbose) throws IOException {
        BackOffice backOffice = new BackOffice(data.deepCopy(), verbose);
        try {
            backOffice.amqp.start();
            backOffice.rest.start();
        } catch (IOException | RuntimeException e) {
            backOffice.stop();
            throw e;
        }
        return backOffice;
    }

    public static JsonObject read(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public void stop() {
        rest.stop();
        amqp.stop();
    }

    @Override
    public void close() {
        stop();
    }

    /** The data it answers from; a test may change it while it runs (a runsheet's jobs, say). */
    public JsonObject data() {
        return data;
    }

    /** Every message the back office has received so far, oldest first. */
    public List<Event> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The first message received that matches, waiting for it up to timeoutMillis; else null. */
    public Event awaitEvent(Predicate<Event> match, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (events) {
            while (true) {
                for (Event event : events) {
                    if (match.test(event)) {
                        return event;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                events.wait(left);
            }
        }
    }

    public void clearEvents() {
        synchronized (events) {
            events.clear();
        }
    }

    /** Tells the device that a runsheet has changed: {"type":"UPDATED","runsheet":{"id":...}}. */
    public void sendRunsheetUpdated(String deviceId, String runsheetId) throws IOException {
        JsonObject runsheet = new JsonObject();
        runsheet.addProperty("id", runsheetId);
        JsonObject body = new JsonObject();
        body.addProperty("type", "UPDATED");
        body.add("runsheet", runsheet);
        amqp.publish(deviceId, "welnorix.runsheet", body);
    }

    /** Sends the device an MDM command ("ping", "status", ...); it answers to MDM_REPLY_TO. */
    public void sendMdmCommand(String deviceId, String recordType, JsonObject cmdData) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("RecordType", recordType);
        body.addProperty("ReplyTo", MDM_REPLY_TO);
        body.add("CmdData", cmdData == null ? new JsonObject() : cmdData);
        amqp.publish(deviceId, "mdm.command", body);
    }

    /** Tells every device of the company to ask for the config of these services again. */
    public void requestConfig(String... services) throws IOException {
        JsonArray requested = new JsonArray();
        for (String service : services) {
            JsonObject code = new JsonObject();
            code.addProperty("Code", service);
            requested.add(code);
        }
        JsonObject body = new JsonObject();
        body.add("RequestedServices", requested);
        amqp.publish(company().get("slug").getAsString(), "welnorix.config", body);
    }

    /** The ids of the guaranteed messages that devices have acknowledged. */
    public List<String> acknowledged() {
        return rest.acknowledged();
    }

    void received(Event event) {
        synchronized (events) {
            events.add(event);
            events.notifyAll();
        }
        if ("welnorix.de".equals(event.messageType()) && event.json() != null) {
            JsonObject body = event.json();
            if (body.has("DriverId") && "LogoffDriver".equals(text(body, "Action"))) {
                rest.endSession(body.get("DriverId").getAsString());
            }
        }
        // a runsheet or job event (httpMethod "POST runsheets/{id}/..." or ".../jobs/{id}/...")
        // sets the status it reports, as the back office records it
        if ("welnorix.runsheets".equals(event.messageType()) && event.json() != null) {
            String[] path = String.valueOf(event.headers.get("httpMethod")).split("[ /]");
            boolean job = path.length > 4 && "jobs".equals(path[3]);
            JsonObject found = path.length > 2 ? rest.runsheet(path[2], false) : null;
            if (found != null && job) {
                JsonArray jobs = RestApi.filter(found.has("jobs") ? found.getAsJsonArray("jobs") : new JsonArray(),
                    record -> path[4].equals(text(record, "id")));
                found = jobs.size() > 0 ? jobs.get(0).getAsJsonObject() : null;
            }
            String status = text(event.json(), job ? "job" : "runsheet", "status");
            if (found != null && status != null) {
                found.addProperty("status", status);
            }
        }
    }

    void publishGuaranteed(String routingKey, String messageType, JsonObject body, String messageId) throws IOException {
        amqp.publish(routingKey, messageType, body, messageId, true);
    }

    JsonObject company() {
        return data.getAsJsonObject("company");
    }

    JsonArray list(String key) {
        return data.has(key) ? data.getAsJsonArray(key) : new JsonArray();
    }

    /** The value at this path of keys, as text; null when a key is missing or null. */
    static String text(JsonObject object, String... path) {
        JsonElement element = object;
        for (String key : path) {
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            element = element.getAsJsonObject().get(key);
        }
        return element == null || element.isJsonNull() ? null
            : element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    void log(String line) {
        if (verbose) {
            System.out.println(line);
        }
    }

    /**
     * Runs the back office with the data file given (or the sample) until "quit" or Ctrl-C; on
     * the console "updated <device id> <runsheet id>" sends a runsheet update.
     */
    public static void main(String[] args) throws Exception {
        Path dataFile = Paths.get(args.length > 0 ? args[0] : "stubs/backoffice/sample-data.json");
        BackOffice backOffice = start(read(dataFile), true);
        Runtime.getRuntime().addShutdownHook(new Thread(backOffice::stop));
        System.out.println("Back office up with " + dataFile + ": REST on https://127.0.0.1 ports "
            + RestApi.ports() + " (api-*.fleethub.example/v1/), AMQP exchange " + Amqp.EXCHANGE
            + " on 127.0.0.1:5672.");
        System.out.println("Type \"updated <device id> <runsheet id>\" to send a runsheet update, \"quit\" to stop.");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("quit")) {
                System.exit(0);
            } else if (words[0].equals("updated") && words.length == 3) {
                backOffice.sendRunsheetUpdated(words[1], words[2]);
            } else if (!words[0].isEmpty()) {
                System.out.println("?");
            }
        }
        // no console (run in the background): serve until the process is stopped
        Thread.currentThread().join();
    }
}
