/*
 * Built once per exchange by read, which upper-cases the method, drops one trailing slash from the
 * raw path and decodes the query string. It then fills either the map of parts, for multipart and
 * url-encoded bodies, or the JSON object, for any other non-empty body; the dispatcher later sets
 * pathParams and me. Every typed reader goes through text, so a field reads the same from a JSON
 * primitive, the text of a nested JSON value or a part. Blank values count as absent for the
 * number, boolean and time readers, and a value they cannot read becomes a Fail with status 422
 * (404 for a path id that is not a whole number). Multipart bodies are split by a byte search for
 * the boundary, so uploaded files keep their exact bytes. A part without a name is dropped, and a
 * later part or form field with the same name replaces an earlier one.
 */
package app.zenrovia.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the backend stand-in (see BackendStub).
 * One request to the stand-in backend: its query and path parameters and its body, which may be
 * JSON, multipart/form-data or a url-encoded form; the field accessors read all three alike.
 */
final class Call {

    /** A failed call: the status and message the client gets as {"error": message}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One multipart part, or one field of a url-encoded form (then without file name). */
    static final class Part {
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    final String method;
    final String path;
    /** The Host header, used to build the URLs of uploaded files. */
    final String host;
    final Map<String, String> query;
    /** Groups of the route's path pattern, e.g. the id of /events/{id}. */
    String[] pathParams = new String[0];
    /** The user of the session_key, set for every call that needs a session. */
    Store.User me;

    private final JsonObject json;
    private final Map<String, Part> parts;

    private Call(String method, String path, String host, Map<String, String> query, JsonObject json,
                 Map<String, Part> parts) {
        this.method = method;
        this.path = path;
        this.host = host;
        this.query = query;
        this.json = json;
        this.parts = parts;
    }

    static Call read(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = exchange.getRequestURI().getRawPath();
        // Retrofit keeps a trailing slash such as "/show_user_android/"; routes are matched without it
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = IOUtils.toByteArray(exchange.getRequestBody());

        JsonObject json = null;
        Map<String, Part> parts = new HashMap<>();
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (type.startsWith("multipart/form-data")) {
            parts = parseMultipart(body, boundary(contentType));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            for (Map.Entry<String, String> field : parseForm(new String(body, StandardCharsets.UTF_8)).entrySet()) {
                parts.put(field.getKey(), new Part(null, "text/plain", field.getValue().getBytes(StandardCharsets.UTF_8)));
            }
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (!text.isEmpty()) {
                try {
                    JsonElement parsed = new JsonParser().parse(text);
                    if (!parsed.isJsonObject()) {
                        throw new Fail(422, "the body must be a JSON object");
                    }
                    json = parsed.getAsJsonObject();
                } catch (JsonParseException e) {
                    throw new Fail(422, "malformed JSON body");
                }
            }
        }
        return new Call(method, path, exchange.getRequestHeaders().getFirst("Host"), query, json, parts);
    }

    long pathId(int index) {
        try {
            return Long.parseLong(pathParams[index]);
        } catch (NumberFormatException e) {
            throw new Fail(404, "not found");
        }
    }

    /** The field as text; null when absent, JSON null, or the text "null" of a multipart part. */
    String text(String name) {
        if (json != null) {
            JsonElement value = json.get(name);
            if (value == null || value.isJsonNull()) {
                return null;
            }
            return value.isJsonPrimitive() ? value.getAsString() : value.toString();
        }
        Part part = parts.get(name);
        if (part == null) {
            return null;
        }
        String text = part.text();
        // the app sends String.valueOf(null) for unset multipart values
        return "null".equals(text) ? null : text;
    }

    boolean has(String name) {
        return text(name) != null;
    }

    String required(String name) {
        String value = text(name);
        if (value == null || value.trim().isEmpty()) {
            throw new Fail(422, name + " is required");
        }
        return value;
    }

    Long longValue(String name) {
        String value = text(name);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(value.trim()).longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw new Fail(422, name + " must be a whole number");
        }
    }

    Integer intValue(String name) {
        Long value = longValue(name);
        return value == null ? null : value.intValue();
    }

    Double doubleValue(String name) {
        String value = text(name);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new Fail(422, name + " must be a number");
        }
    }

    /** Accepts JSON booleans and the texts true/false in any case (the app sends "True"), 1 and 0. */
    Boolean bool(String name) {
        String value = text(name);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true":
            case "1":
                return true;
            case "false":
            case "0":
                return false;
            default:
                throw new Fail(422, name + " must be true or false");
        }
    }

    /** A JSON array, or a multipart text such as "[3, 7]" or "3,7"; null when absent. */
    List<Long> longList(String name) {
        List<String> items = stringList(name);
        if (items == null) {
            return null;
        }
        List<Long> result = new ArrayList<>();
        for (String item : items) {
            try {
                result.add(new BigDecimal(item).longValueExact());
            } catch (ArithmeticException | NumberFormatException e) {
                throw new Fail(422, name + " must hold whole numbers");
            }
        }
        return result;
    }

    List<String> stringList(String name) {
        List<String> result = new ArrayList<>();
        if (json != null && json.has(name) && json.get(name).isJsonArray()) {
            JsonArray array = json.getAsJsonArray(name);
            for (JsonElement item : array) {
                if (!item.isJsonNull()) {
                    result.add(item.getAsString().trim());
                }
            }
            return result;
        }
        String text = text(name);
        if (text == null) {
            return null;
        }
        text = text.trim();
        if (text.startsWith("[") && text.endsWith("]")) {
            text = text.substring(1, text.length() - 1);
        }
        for (String item : text.split(",")) {
            if (!item.trim().isEmpty()) {
                result.add(item.trim());
            }
        }
        return result;
    }

    /** An ISO 8601 date-time (e.g. 2015-06-01T18:30:00.000Z) as epoch millis; null when absent. */
    Long time(String name) {
        String value = text(name);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        Long millis = parseTime(value.trim());
        if (millis == null) {
            throw new Fail(422, name + " must be an ISO 8601 date-time");
        }
        return millis;
    }

    /** A multipart part carrying data, e.g. an uploaded picture; null when absent or empty. */
    Part file(String name) {
        Part part = parts.get(name);
        return part == null || part.data.length == 0 ? null : part;
    }

    static Long parseTime(String text) {
        try {
            return Instant.parse(text).toEpochMilli();
        } catch (DateTimeParseException e) {
            // try the other ISO 8601 shapes below
        }
        try {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            // without offset
        }
        try {
            return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException e) {
            // date only
        }
        try {
            return LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(decode(key), decode(value));
        }
        return result;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    private static String boundary(String contentType) {
        for (String param : contentType.split(";")) {
            String trimmed = param.trim();
            if (trimmed.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String value = trimmed.substring("boundary=".length());
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        throw new Fail(422, "multipart body without boundary");
    }

    private static Map<String, Part> parseMultipart(byte[] body, String boundary) {
        Map<String, Part> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new Fail(422, "malformed multipart body");
        }
        pos += delimiter.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            // skip the line break after the delimiter
            pos = indexOf(body, new byte[]{'\r', '\n'}, pos) + 2;
            int headersEnd = indexOf(body, headerEnd, pos);
            if (pos < 2 || headersEnd < 0) {
                throw new Fail(422, "malformed multipart body");
            }
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            int dataStart = headersEnd + headerEnd.length;
            int dataEnd = indexOf(body, nextDelimiter, dataStart);
            if (dataEnd < 0) {
                throw new Fail(422, "malformed multipart body");
            }
            String name = null;
            String fileName = null;
            String partType = "text/plain";
            for (String header : headers.split("\r\n")) {
                int colon = header.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String headerName = header.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String headerValue = header.substring(colon + 1).trim();
                if (headerName.equals("content-disposition")) {
                    name = dispositionParam(headerValue, "name");
                    fileName = dispositionParam(headerValue, "filename");
                } else if (headerName.equals("content-type")) {
                    partType = headerValue;
                }
            }
            if (name != null) {
                parts.put(name, new Part(fileName, partType, Arrays.copyOfRange(body, dataStart, dataEnd)));
            }
            pos = dataEnd + nextDelimiter.length;
        }
        return parts;
    }

    private static String dispositionParam(String disposition, String param) {
        for (String item : disposition.split(";")) {
            String trimmed = item.trim();
            if (trimmed.startsWith(param + "=")) {
                String value = trimmed.substring(param.length() + 1);
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
