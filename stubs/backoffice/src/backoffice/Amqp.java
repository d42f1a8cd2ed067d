/*
 * Part of the back-office stand-in (see BackOffice): its side of the AMQP messaging, on the
 * RabbitMQ at 127.0.0.1:5672 (guest), as the app's messaging code has it. It declares the durable
 * topic exchange "welnorix" and a queue of its own bound to device.registration, device.config,
 * *.runsheets, *.de and BackOffice.MDM_REPLY_TO; it keeps every message that arrives there and
 * answers a registration request with the data file's "services" and a config request with them
 * and the whole config (configurations()), to the request's ReplyTo (else its DeviceId).
 */
package backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Delivery;
import com.rabbitmq.client.LongString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

class Amqp {
    static final String EXCHANGE = "welnorix";
    private static final String[] KEYS = {
        "device.registration", "device.config", "*.runsheets", "*.de", BackOffice.MDM_REPLY_TO
    };

    private final BackOffice backOffice;
    private Connection connection;
    private Channel channel;

    Amqp(BackOffice backOffice) {
        this.backOffice = backOffice;
    }

    void start() throws IOException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setPort(5672);
        try {
            connection = factory.newConnection("backoffice");
        } catch (TimeoutException | IOException e) {
            throw new IOException("RabbitMQ does not answer on 127.0.0.1:5672 (bash stubs/backoffice/broker.sh starts it)", e);
        }
        channel = connection.createChannel();
        channel.exchangeDeclare(EXCHANGE, "topic", true);
        String queue = channel.queueDeclare().getQueue();
        for (String key : KEYS) {
            channel.queueBind(queue, EXCHANGE, key);
        }
        channel.basicConsume(queue, true, (tag, delivery) -> received(delivery), tag -> { });
    }

    void stop() {
        try {
            if (connection != null && connection.isOpen()) {
                connection.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    void publish(String routingKey, String messageType, JsonObject body) throws IOException {
        publish(routingKey, messageType, body, UUID.randomUUID().toString(), false);
    }

    /** Publishes with the headers messageType, messageFormat, messageId (and guaranteedDelivery). */
    void publish(String routingKey, String messageType, JsonObject body, String messageId, boolean guaranteed) throws IOException {
        Map<String, Object> headers = new HashMap<>();
        headers.put("messageType", messageType);
        headers.put("messageFormat", "application/json");
        headers.put("messageId", messageId);
        if (guaranteed) {
            headers.put("guaranteedDelivery", true);
        }
        AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
            .messageId(messageId)
            .contentType("application/json")
            .deliveryMode(2)
            .headers(headers)
            .build();
        synchronized (this) {
            channel.basicPublish(EXCHANGE, routingKey, properties, body.toString().getBytes(StandardCharsets.UTF_8));
        }
        backOffice.log("-> " + routingKey + " " + messageType + " " + body);
    }

    private void received(Delivery delivery) throws IOException {
        Map<String, Object> headers = new HashMap<>();
        Map<String, Object> amqpHeaders = delivery.getProperties().getHeaders();
        if (amqpHeaders != null) {
            amqpHeaders.forEach((name, value) -> headers.put(name, value instanceof LongString ? value.toString() : value));
        }
        String routingKey = delivery.getEnvelope().getRoutingKey();
        Event event = new Event(routingKey, delivery.getProperties().getMessageId(), headers, delivery.getBody());
        backOffice.log("<- " + event);
        backOffice.received(event);

        if (routingKey.equals("device.registration") || routingKey.equals("device.config")) {
            JsonObject request = event.json();
            String replyTo = request == null ? null : BackOffice.text(request, "ReplyTo");
            if (replyTo == null && request != null) {
                replyTo = BackOffice.text(request, "DeviceId");
            }
            if (replyTo == null) {
                return;
            }
            JsonObject answer = new JsonObject();
            answer.add("Services", backOffice.list("services"));
            if (routingKey.equals("device.config")) {
                answer.add("Configurations", configurations());
            }
            publish(replyTo, "welnorix.config", answer);
        }
    }

    /**
     * The data file's "config" ({scope: {key: value}}, a value that isn't text is sent as its
     * JSON text), after the COMMON company.id, company.name, company.slug and company.key of its
     * "company", as [{"Service":scope,"Key":key,"Value":value}].
     */
    private JsonArray configurations() {
        JsonArray configurations = new JsonArray();
        JsonObject company = backOffice.company();
        for (String key : new String[] {"id", "name", "slug", "key"}) {
            configurations.add(configuration("COMMON", "company." + key, company.get(key)));
        }
        JsonObject config = backOffice.data.has("config") ? backOffice.data.getAsJsonObject("config") : new JsonObject();
        for (Map.Entry<String, JsonElement> scope : config.entrySet()) {
            for (Map.Entry<String, JsonElement> entry : scope.getValue().getAsJsonObject().entrySet()) {
                configurations.add(configuration(scope.getKey(), entry.getKey(), entry.getValue()));
            }
        }
        return configurations;
    }

    private static JsonObject configuration(String scope, String key, JsonElement value) {
        JsonObject configuration = new JsonObject();
        configuration.addProperty("Service", scope);
        configuration.addProperty("Key", key);
        configuration.addProperty("Value", value.isJsonPrimitive() ? value.getAsString() : value.toString());
        return configuration;
    }
}
