/*
 * Part of the stand-in for the recording service's REST API (a test and development replacement,
 * not the real service): one HTTP request, with its query, form or JSON body and session token.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed request. The path has no leading slash ("api/v2/user.json"); query and form values
 * are percent-decoded, so "recording_assistant%5Benabled%5D" reads as
 * "recording_assistant[enabled]", and repeated keys keep every value.
 */
final class Request {
    final String method;
    final String path;
    final Map<String, List<String>> query;
    final Map<String, List<String>> form;
    final JsonObject json;
    final String token;

    Request(String method, String path, Map<String, List<String>> query, Map<String, List<String>> form,
            JsonObject json, String token) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.form = form;
        this.json = json;
        this.token = token;
    }

    static Request read(HttpExchange exchange) throws IOException, ApiError {
        String path = exchange.getRequestURI().getPath();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        Map<String, List<String>> query = parse(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        Map<String, List<String>> form = new LinkedHashMap<>();
        JsonObject json = null;
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form = parse(text);
        } else if (type.startsWith("application/json") && !text.trim().isEmpty()) {
            try {
                JsonElement parsed = new JsonParser().parse(text);
                if (!parsed.isJsonObject()) {
                    throw ApiError.invalid("Der Inhalt muss ein JSON-Objekt sein.");
                }
                json = parsed.getAsJsonObject();
            } catch (JsonParseException e) {
                throw ApiError.invalid("Der Inhalt ist kein gültiges JSON.");
            }
        }
        String token = null;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Token ")) {
            token = authorization.substring("Token ".length()).trim();
        }
        return new Request(exchange.getRequestMethod().toUpperCase(), path, query, form, json, token);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Parses "a=1&b%5B%5D=2&b%5B%5D=3" into a=[1], b[]=[2,3]. */
    static Map<String, List<String>> parse(String encoded) {
        Map<String, List<String>> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return values;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The first query value of a key, or null. */
    String query(String key) {
        List<String> values = query.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** Every query value of a key. */
    List<String> queryAll(String key) {
        return query.getOrDefault(key, Collections.emptyList());
    }

    /** The first form value of a key, or null. */
    String field(String key) {
        List<String> values = form.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** Every form value of a key. */
    List<String> fieldAll(String key) {
        return form.getOrDefault(key, Collections.emptyList());
    }

    /** An int query value, or the fallback when it's absent; 422 when it isn't a number. */
    int queryInt(String key, int fallback) throws ApiError {
        return toInt(key, query(key), fallback);
    }

    /** An int form value, or the fallback when it's absent; 422 when it isn't a number. */
    int fieldInt(String key, int fallback) throws ApiError {
        return toInt(key, field(key), fallback);
    }

    /** A boolean form value ("true"/"false", "1"/"0"), or the fallback when it's absent. */
    boolean fieldBool(String key, boolean fallback) throws ApiError {
        String value = field(key);
        if (value == null) {
            return fallback;
        }
        switch (value.trim().toLowerCase()) {
            case "true":
            case "1":
                return true;
            case "false":
            case "0":
            case "":
                return false;
            default:
                throw ApiError.invalid(key + " muss true oder false sein.");
        }
    }

    private static int toInt(String key, String value, int fallback) throws ApiError {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw ApiError.invalid(key + " muss eine Zahl sein.");
        }
    }
}
