/*
 * Stand-in for the servers the app talks to (account server, deals feed and merchant changes,
 * image hosts, pass web services). One local HTTP server on port 80 and one HTTPS server on
 * port 443 (self-signed certificate in stubs/stubserver.p12, trusted through stubs/stubtrust.p12);
 * the JVM's hosts file stubs/hosts points the code's host names at this machine. Each area adds
 * its handler by path; a handler may look at the Host header.
 */
package com.oblavo.stubserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    private static StubServer instance;

    private final HttpServer http;
    private final HttpsServer https;

    private StubServer() throws Exception {
        // Each Robolectric sandbox loads its own copy of this class; the servers are kept in the
        // system properties so that every copy adds its handlers to the same two servers.
        synchronized (System.getProperties()) {
            if (System.getProperties().get(HttpServer.class.getName()) == null) {
                create();
            }
            http = (HttpServer) System.getProperties().get(HttpServer.class.getName());
            https = (HttpsServer) System.getProperties().get(HttpsServer.class.getName());
        }
    }

    private static void create() throws Exception {
        InetAddress local = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File("stubs/stubserver.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.start();
        https.start();
        System.getProperties().put(HttpServer.class.getName(), http);
        System.getProperties().put(HttpsServer.class.getName(), https);
    }

    /** Starts the servers once per JVM. */
    public static synchronized StubServer start() throws Exception {
        if (instance == null) {
            instance = new StubServer();
        }
        return instance;
    }

    /** Serves a path on both ports; a second call for the same path replaces the handler. */
    public synchronized void handle(String path, HttpHandler handler) {
        for (HttpServer server : new HttpServer[] { http, https }) {
            try {
                server.removeContext(path);
            } catch (IllegalArgumentException none) {
                // not served yet
            }
            server.createContext(path, handler);
        }
    }
}
