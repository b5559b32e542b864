// Part of the stand-in for the app's job-board backend (the real backend can't be had here).
// Request/response helpers on top of com.sun.net.httpserver: path segments, query and form
// parameters, multipart parts, and the JSON / error answers the app parses.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Http {

    /** Gson that writes nulls, so keys like "url" or "image_url" are always present. */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** An answer in the app's domain.Error shape: {"message":…,"params":[{"param":…,"message":…}]}. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String param;

        ApiError(int status, String message) {
            this(status, null, message);
        }

        ApiError(int status, String param, String message) {
            super(message);
            this.status = status;
            this.param = param;
        }

        Map<String, Object> body() {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("message", getMessage());
            List<Object> params = new ArrayList<>();
            if (param != null) {
                params.add(Map.of("param", param, "message", getMessage()));
            }
            body.put("params", params);
            return body;
        }
    }

    /** One request: method, path segments after /ws/, parameters and body. */
    static final class Request {
        final HttpExchange exchange;
        final String method;
        final List<String> path;
        final Map<String, List<String>> query;
        private byte[] body;
        private Map<String, List<String>> form;

        Request(HttpExchange exchange, List<String> path) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod().toUpperCase();
            this.path = path;
            this.query = parseUrlEncoded(exchange.getRequestURI().getRawQuery());
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        byte[] body() throws IOException {
            if (body == null) {
                body = exchange.getRequestBody().readAllBytes();
            }
            return body;
        }

        String bodyText() throws IOException {
            return new String(body(), StandardCharsets.UTF_8);
        }

        String query(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        Map<String, List<String>> form() throws IOException {
            if (form == null) {
                form = parseUrlEncoded(bodyText());
            }
            return form;
        }

        String form(String name) throws IOException {
            List<String> values = form().get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> formAll(String name) throws IOException {
            return form().getOrDefault(name, List.of());
        }

        /** Base URL of this server as the client reached it, e.g. http://127.0.0.1:8080/ws/. */
        String base(int port) {
            String host = header("Host");
            return "http://" + (host == null || host.isBlank() ? "127.0.0.1:" + port : host) + "/ws/";
        }

        int intQuery(String name, int fallback) {
            String value = query(name);
            if (value == null || value.isBlank()) {
                return fallback;
            }
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, name, "Neispravna vrednost parametra " + name + ".");
            }
        }
    }

    /** A part of a multipart/form-data body. */
    record Part(String name, String filename, String contentType, byte[] data) {
    }

    private Http() {
    }

    static Map<String, List<String>> parseUrlEncoded(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return map;
    }

    /** Form decoding ('+' is a space); text that is not valid percent-encoding is kept as it is. */
    static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** Path-segment decoding ('+' stays a plus). */
    static String decodePath(String segment) {
        return decode(segment.replace("+", "%2B"));
    }

    static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8), null);
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] bytes, String disposition) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (disposition != null) {
            exchange.getResponseHeaders().set("Content-Disposition", disposition);
        }
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** Parses a multipart/form-data body into its parts. */
    static List<Part> multipart(Request request) throws IOException {
        String type = request.header("Content-Type");
        if (type == null || !type.toLowerCase().startsWith("multipart/")) {
            throw new ApiError(400, "file", "Zahtev mora biti multipart/form-data.");
        }
        String boundary = null;
        for (String piece : type.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) {
                boundary = piece.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            throw new ApiError(400, "file", "Nedostaje granica multipart zahteva.");
        }
        byte[] body = request.body();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0) {
                break;
            }
            int split = indexOf(body, headerEnd, start);
            if (split < 0 || split > next) {
                break;
            }
            String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, split + 4, next);
            String name = null;
            String filename = null;
            String contentType = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    filename = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    contentType = line.substring(13).trim();
                }
            }
            parts.add(new Part(name, filename, contentType, data));
            pos = next + 2;
        }
        return parts;
    }

    private static String attribute(String header, String attribute) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(attribute + "=")) {
                String value = piece.substring(attribute.length() + 1);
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
