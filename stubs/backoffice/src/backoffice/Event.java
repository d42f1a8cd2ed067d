/*
 * Part of the back-office stand-in (see BackOffice): one message that it received from a device
 * (a registration or config request, a job, runsheet, attachment or driver event, an MDM answer),
 * with its routing key, AMQP headers (text headers as Strings) and body.
 */
package backoffice;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Event {
    public final String routingKey;
    public final String messageId;
    public final Map<String, Object> headers;
    public final byte[] body;

    Event(String routingKey, String messageId, Map<String, Object> headers, byte[] body) {
        this.routingKey = routingKey;
        this.messageId = messageId;
        this.headers = headers;
        this.body = body;
    }

    public String messageType() {
        Object type = headers.get("messageType");
        return type == null ? null : type.toString();
    }

    /** The body as UTF-8 text (the attachment events' is CBOR, see messageFormat). */
    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object; null when it is not one. */
    public JsonObject json() {
        try {
            JsonElement json = JsonParser.parseString(text());
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        Object format = headers.get("messageFormat");
        boolean binary = format != null && format.toString().contains("cbor");
        return routingKey + " " + messageType() + " " + (binary ? "<" + body.length + " bytes " + format + ">" : text());
    }
}
