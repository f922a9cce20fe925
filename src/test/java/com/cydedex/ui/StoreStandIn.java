package com.cydedex.ui;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the app store's page of the app, which can't be reached here: a local HTTP server
 * serving the page with the version the store lists, and a URL handler that sends this JVM's
 * https requests for the store's host to it (other URLs go their usual way).
 */
final class StoreStandIn {
    private static final String STORE_HOST = "play.google.com";
    private static volatile String listedVersion;
    private static int port;

    private StoreStandIn() {
    }

    /** The store lists this version of the app from now on. */
    static synchronized void list(String version) throws IOException {
        listedVersion = version;
        if (port != 0) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] page = ("<html><body><div class=\"info\"><div>Updated</div><div>Current Version</div><span>"
                    + listedVersion + "</span></div></body></html>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(page);
            }
        });
        server.start();
        port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (STORE_HOST.equals(u.getHost())) {
                    return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
                }
                return new URL(null, u.toString(), defaultHttps()).openConnection();
            }
        });
    }

    private static URLStreamHandler defaultHttps() {
        try {
            return (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
