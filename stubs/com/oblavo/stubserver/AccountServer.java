/*
 * Stand-in for the account (backup and sync) server that CardStarClient calls at
 * https://b.loyalty.example/. It keeps accounts in memory (id, e-mail, signed passcode, the last
 * uploaded card plist and which version each device holds) and answers register.php,
 * unregister.php, upgrade.php, user.php, backup.php (POST), sync.php, restore.php and rescue.php
 * with the <response><success|error> XML the client reads.
 */
package com.oblavo.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AccountServer {

    private static final class Account {
        String id;
        String email;
        String securePin;
        String plist;
        int version;
        final Map<String, Integer> deviceVersions = new HashMap<>();
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Session keys (the user_id of a restore by e-mail or by code) and their accounts. */
    private final Map<String, Account> sessions = new HashMap<>();

    /** Serves the account paths on the server, with no accounts yet. */
    public static void install(StubServer server) {
        AccountServer accounts = new AccountServer();
        for (String path : new String[] { "register", "unregister", "upgrade", "user", "backup", "sync",
                "restore", "rescue" }) {
            server.handle("/" + path + ".php", accounts::serve);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String path = exchange.getRequestURI().getPath();
        String command = path.substring(path.lastIndexOf('/') + 1, path.length() - ".php".length());
        String body;
        synchronized (this) {
            body = answer(exchange, command, params);
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>" + body + "</response>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(HttpExchange exchange, String command, Map<String, String> params) {
        String userId = params.getOrDefault("user_id", "0");
        String email = params.containsKey("email")
                ? new String(Base64.getUrlDecoder().decode(params.get("email")), StandardCharsets.UTF_8) : null;
        String securePin = params.get("secure_pin");
        String device = params.getOrDefault("secure_device", "");
        Account account;
        switch (command) {
            case "register":
                account = accounts.get(userId);
                if (account != null && !account.securePin.equals(securePin)) {
                    return error("Wrong passcode");
                }
                if (email != null && byEmail(email) != null && byEmail(email) != account) {
                    return error("E-mail address already in use");
                }
                if (account == null) {
                    account = new Account();
                    account.id = userId;
                    account.securePin = securePin;
                    accounts.put(userId, account);
                }
                if (email != null) {
                    account.email = email;
                }
                return success("Registered") + element("user", account.id);
            case "user":
                account = accounts.containsKey(userId) ? accounts.get(userId) : sessions.get(userId);
                if (account == null) {
                    return element("status", "unknown");
                }
                String identity = "ccid " + account.id + (account.email != null ? ",email " + account.email : "");
                for (String header : exchange.getRequestHeaders().keySet()) {
                    // answered under the client identity header's own name
                    if (header.toLowerCase().startsWith("x-") && header.toLowerCase().endsWith("-id")) {
                        exchange.getResponseHeaders().set(header, identity);
                    }
                }
                return element("status", "linked");
            case "rescue":
                account = null;
                for (Account candidate : accounts.values()) {
                    if (candidate.plist != null && candidate.securePin.equals(params.get("pin"))) {
                        account = candidate;
                    }
                }
                if (account == null) {
                    return error("No backup for this code");
                }
                account.deviceVersions.put(device, account.version);
                sessions.put(userId, account);
                return success(encode(account.plist)) + element("user", account.id)
                        + (account.email != null ? element("email", account.email) : "");
            default:
                break;
        }
        account = email != null && "restore".equals(command) ? byEmail(email) : accounts.get(userId);
        if (account == null) {
            return error("Unknown account");
        }
        if (!account.securePin.equals(securePin)) {
            return error("Wrong passcode");
        }
        switch (command) {
            case "unregister":
                accounts.remove(account.id);
                sessions.values().removeIf(account::equals);
                return success("Account deleted");
            case "upgrade":
                if (email == null || (byEmail(email) != null && byEmail(email) != account)) {
                    return error(email == null ? "E-mail address missing" : "E-mail address already in use");
                }
                account.email = email;
                return success("E-mail address added");
            case "backup":
                if (params.get("plist") == null) {
                    return error("No cards sent");
                }
                account.plist = new String(Base64.getMimeDecoder().decode(params.get("plist")), StandardCharsets.UTF_8);
                account.version++;
                account.deviceVersions.put(device, account.version);
                return success("Catalog added");
            case "sync":
                if (account.deviceVersions.getOrDefault(device, 0) == account.version) {
                    return error("Already in sync");
                }
                account.deviceVersions.put(device, account.version);
                return success(encode(account.plist)) + (account.email != null ? element("email", account.email) : "");
            case "restore":
                if (account.plist == null) {
                    return error("No cards backed up");
                }
                account.deviceVersions.put(device, account.version);
                sessions.put(userId, account);
                return success(encode(account.plist)) + element("user", account.id);
            default:
                return error("Unknown command");
        }
    }

    private Account byEmail(String email) {
        for (Account account : accounts.values()) {
            if (email.equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(pair.substring(0, equals),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static String encode(String plist) {
        return Base64.getEncoder().encodeToString(plist.getBytes(StandardCharsets.UTF_8));
    }

    private static String success(String message) {
        return element("success", message);
    }

    private static String error(String message) {
        return element("error", message);
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }
}
