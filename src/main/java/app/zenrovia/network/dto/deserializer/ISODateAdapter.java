package app.zenrovia.network.dto.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Writes dates as ISO 8601 text in UTC with milliseconds, e.g. "2015-06-01T18:30:00.000Z", and
 * reads any ISO 8601 date or date-time, honouring the offset it carries.
 */
public class ISODateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    // Joda formatters are immutable and thread-safe, so one instance serves every request.
    private static final DateTimeFormatter PRINTER =
            ISODateTimeFormat.dateTime().withZoneUTC();
    // Text without an offset is taken as UTC, like the text this adapter writes.
    private static final DateTimeFormatter PARSER =
            ISODateTimeFormat.dateTimeParser().withZoneUTC();

    /**
     * Milliseconds are printed, so a Date written and read back keeps its exact time.
     */
    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // Gson writes null itself and never passes it here.
        return new JsonPrimitive(PRINTER.print(src.getTime()));
    }

    /**
     * A JSON null never reaches this method, and an empty string gives null; any other text that is
     * not ISO 8601 throws JsonParseException.
     */
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Numbers and booleans come back as text here too, and then fail in the parser.
        String text = json.getAsString();
        if (text.isEmpty()) {
            return null;
        }
        try {
            // Offsets are applied, so "2015-06-01T20:30:00+02:00" gives the same Date as
            // "2015-06-01T18:30:00.000Z".
            return new Date(PARSER.parseMillis(text));
        } catch (IllegalArgumentException e) {
            // The parser's exception is kept as the cause.
            throw new JsonParseException("Not an ISO 8601 date: " + text, e);
        }
    }
}
