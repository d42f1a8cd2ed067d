package com.galritro.apac.smartjobs.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Writes dates into event JSON as ISO 8601 text in the device's time zone, with milliseconds and
 * offset (e.g. "2024-03-05T14:07:09.120+11:00"), as the server writes the dates that the importer
 * reads with DateTime.parse.
 */
public class DateSerializer extends JsonSerializer<Date> {

    @Override
    public void serialize(Date value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // Jackson writes null dates itself without calling this; a null here would become the
        // current time, as Joda reads a null instant as now.
        gen.writeString(new DateTime(value).toString());
    }
}
