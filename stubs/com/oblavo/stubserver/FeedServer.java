/*
 * Stand-in for the deals feed, the merchant changes feed and the image hosts the app downloads
 * from (DealsDownloader, MerchantLogoCache, DealRepositoryImpl, SponsorServiceImpl), served by
 * StubServer from the data files in stubs/feed:
 * - deals.php builds the deals plist for the merchant codes asked for (m1, m2, ...) from
 *   deals/<code>.plist, with the sponsors of sponsors.plist;
 * - changes.php sends the merchant changes of changes/<yyyy-MM-dd>.plist dated on or after the
 *   lastChecked parameter;
 * - every other path is an image file, images/<host>/<path>, sent with its Content-Length and,
 *   except on the legacy logo hosts, an ETag that is its MD5.
 */
package com.oblavo.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public final class FeedServer {

    private static final File DATA = new File("stubs/feed");
    private static final List<String> LEGACY_HOSTS = Arrays.asList("sd-images.example", "hd-images.example");

    private FeedServer() {
    }

    /** Adds the feed and image handlers to the server. */
    public static void install(StubServer server) {
        server.handle("/deals.php", FeedServer::deals);
        server.handle("/changes.php", FeedServer::changes);
        server.handle("/", FeedServer::image);
    }

    private static void deals(HttpExchange exchange) throws IOException {
        StringBuilder body = new StringBuilder(read(new File(DATA, "sponsors.plist")));
        for (int i = 1; parameter(exchange, "m" + i) != null; i++) {
            File deals = new File(DATA, "deals/" + Integer.parseInt(parameter(exchange, "m" + i)) + ".plist");
            if (deals.exists()) {
                body.append(read(deals));
            }
        }
        sendPlist(exchange, body);
    }

    private static void changes(HttpExchange exchange) throws IOException {
        String since = parameter(exchange, "lastChecked");
        StringBuilder body = new StringBuilder();
        String[] days = new File(DATA, "changes").list();
        Arrays.sort(days);
        for (String day : days) {
            if (since == null || day.compareTo(since) >= 0) {
                body.append(read(new File(DATA, "changes/" + day)));
            }
        }
        sendPlist(exchange, body);
    }

    private static void image(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        File file = new File(DATA, "images/" + host + path);
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] image = Files.readAllBytes(file.toPath());
        if (!LEGACY_HOSTS.contains(host)) {
            exchange.getResponseHeaders().set("ETag", "\"" + md5(image) + "\"");
        }
        send(exchange, image);
    }

    private static void sendPlist(HttpExchange exchange, CharSequence entries) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n"
                + entries + "</dict>\n</plist>\n";
        send(exchange, plist.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The first value of a query parameter, or null. */
    private static String parameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name)) {
                    return parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
                }
            }
        }
        return null;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
