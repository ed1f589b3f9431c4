/*
 * Stand-in for the pass web services (a pass's webServiceURL; PassWebService, GCMIntentService),
 * served by StubServer under http://passes.melvevex.test/passes/v1/. It keeps the device
 * registrations and the latest version of each pass that its issuer published (publish):
 * - POST and DELETE devices/<device>/registrations/<type>/<serial> register and unregister a
 *   device (body {"pushToken": ...}), with the pass's "Authorization: ApplePass <token>";
 * - GET devices/<device>/registrations/<type>[?passesUpdatedSince=<W3C date>] lists the serial
 *   numbers registered by the device that changed since then, with the lastUpdated tag;
 * - GET passes/<type>/<serial> sends the latest pass file, with the pass's authorization.
 */
package com.oblavo.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PassWebServiceHandler implements HttpHandler {

    private static final String ROOT = "/passes/v1/";
    private static final Pattern PUSH_TOKEN = Pattern.compile("\"pushToken\"\\s*:\\s*\"([^\"]*)\"");

    private static final class Pass {
        final String token;
        final byte[] file;
        final Instant updated;

        Pass(String token, byte[] file) {
            this.token = token;
            this.file = file;
            this.updated = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        }
    }

    /** type/serial to its latest version. */
    private final Map<String, Pass> passes = new ConcurrentHashMap<>();
    /** device/type/serial to the device's push token. */
    private final Map<String, String> registrations = new ConcurrentHashMap<>();

    /** Serves the pass web service on the server; one handler per JVM. */
    public static synchronized PassWebServiceHandler install(StubServer server) {
        PassWebServiceHandler handler = new PassWebServiceHandler();
        server.handle("/passes/", handler);
        return handler;
    }

    /** A new version of a pass, as its issuer publishes it. */
    public void publish(String typeId, String serial, String authToken, byte[] pkpass) {
        passes.put(typeId + "/" + serial, new Pass(authToken, pkpass));
    }

    /** The push token the device registered for the pass, or null when it is not registered. */
    public String registration(String deviceId, String typeId, String serial) {
        return registrations.get(deviceId + "/" + typeId + "/" + serial);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.startsWith(ROOT) ? path.substring(ROOT.length()).split("/") : new String[0];
        String method = exchange.getRequestMethod();
        if (parts.length == 5 && parts[0].equals("devices") && parts[2].equals("registrations")) {
            register(exchange, method, parts[1], parts[3], parts[4]);
        } else if (parts.length == 4 && parts[0].equals("devices") && parts[2].equals("registrations")
                && method.equals("GET")) {
            listUpdated(exchange, parts[1], parts[3]);
        } else if (parts.length == 3 && parts[0].equals("passes") && method.equals("GET")) {
            Pass pass = authorized(exchange, parts[1], parts[2]);
            if (pass != null) {
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.apple.pkpass");
                // Sends the pass with no Last-Modified header and ignores If-Modified-Since, so it
                // never answers 304, unlike Apple's pass web service protocol, which asks for that
                // caching on this endpoint.
                send(exchange, 200, pass.file);
            }
        } else {
            // Every other path gets 404, including the protocol's log endpoint (POST log under the
            // version root), which this handler does not serve.
            send(exchange, 404, null);
        }
    }

    private void register(HttpExchange exchange, String method, String device, String typeId, String serial)
            throws IOException {
        if (authorized(exchange, typeId, serial) == null) {
            return;
        }
        String key = device + "/" + typeId + "/" + serial;
        if (method.equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher token = PUSH_TOKEN.matcher(body);
            if (!token.find()) {
                send(exchange, 400, null);
                return;
            }
            boolean known = registrations.put(key, token.group(1)) != null;
            send(exchange, known ? 200 : 201, null);
        } else if (method.equals("DELETE")) {
            registrations.remove(key);
            send(exchange, 200, null);
        } else {
            send(exchange, 405, null);
        }
    }

    private void listUpdated(HttpExchange exchange, String device, String typeId) throws IOException {
        Instant since = Instant.EPOCH;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null && query.startsWith("passesUpdatedSince=")) {
            String date = URLDecoder.decode(query.substring("passesUpdatedSince=".length()), StandardCharsets.UTF_8);
            // The tag must parse as an ISO offset date, the form this handler writes in
            // lastUpdated; the protocol treats it as an opaque tag, and any other value makes
            // OffsetDateTime.parse throw DateTimeParseException.
            since = OffsetDateTime.parse(date).toInstant();
        }
        List<String> serials = new ArrayList<>();
        Instant lastUpdated = since;
        String prefix = device + "/" + typeId + "/";
        for (String key : registrations.keySet()) {
            if (key.startsWith(prefix)) {
                String serial = key.substring(prefix.length());
                Pass pass = passes.get(typeId + "/" + serial);
                if (pass != null && pass.updated.isAfter(since)) {
                    serials.add("\"" + serial + "\"");
                    lastUpdated = pass.updated.isAfter(lastUpdated) ? pass.updated : lastUpdated;
                }
            }
        }
        if (serials.isEmpty()) {
            send(exchange, 204, null);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        String body = "{\"lastUpdated\":\"" + lastUpdated + "\",\"serialNumbers\":[" + String.join(",", serials) + "]}";
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The pass when the request carries its token; else answers 401 and gives null. */
    private Pass authorized(HttpExchange exchange, String typeId, String serial) throws IOException {
        Pass pass = passes.get(typeId + "/" + serial);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (pass == null || !("ApplePass " + pass.token).equals(authorization)) {
            send(exchange, 401, null);
            return null;
        }
        return pass;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
