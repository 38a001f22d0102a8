/*
 * Turns a JSON string holding a date and a time into a LocalDate, keeping only the date.
 */
package net.ixrito.ixrito_pro_desktop.serialize;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class LocalDateDeserializer extends JsonDeserializer<LocalDate> {
    @Override
    public LocalDate deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        ObjectCodec oc = jsonParser.getCodec();
        JsonNode node = oc.readTree(jsonParser);
        // strip the surrounding quotes of the JSON string value
        String date = node.toString().substring(1, node.toString().length() - 1);
        // The pattern needs the time part too, so a date-only string fails with
        // DateTimeParseException; the single H, m and s letters accept one- or two-digit fields,
        // and the parsed time is dropped.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd H:m:s");
        return LocalDate.parse(date, formatter);
    }
}
