/*
 * STAND-IN for the app store's pages of apps, which can't be reached here: a small HTTP server
 * (the JDK's com.sun.net.httpserver) that serves the page of each app it lists, with the version it
 * lists, and answers 404 for an app it doesn't list. It listens at the store's host name (which
 * each test JVM resolves to a loopback address of its own, as it does the cloud's: pom.xml,
 * jdk.net.hosts.file) on the port "store.port" names; a URL handler sends this JVM's https
 * requests for that host to it (other URLs go their usual way). CloudServer starts it.
 */
package standin.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.cloud.CloudServer;

public final class StoreStandIn {
    public static final String HOST = "play.google.com";
    public static final int DEFAULT_PORT = 18443;
    /** The version the store lists, by app id. */
    private static final Map<String, String> listed = new ConcurrentHashMap<>();
    private static int port;

    private StoreStandIn() {
    }

    /** The store lists this version of the app from now on. */
    public static void list(String appId, String version) {
        listed.put(appId, version);
    }

    /** Starts the store once per process, on the port "store.port" names. */
    public static synchronized void startShared() {
        if (port != 0) {
            return;
        }
        HttpServer server;
        try {
            server = CloudServer.bindWhenFree(new InetSocketAddress(java.net.InetAddress.getByName(HOST), Integer.getInteger("store.port", DEFAULT_PORT)), 15 * 60 * 1000L);
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", StoreStandIn::serve);
        server.start();
        port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (HOST.equals(u.getHost())) {
                    return new URL("http", HOST, port, u.getFile()).openConnection();
                }
                return new URL(null, u.toString(), defaultHttps()).openConnection();
            }
        });
    }

    /** /store/apps/details?id=APP: the app's page with the version listed, or 404. */
    private static void serve(HttpExchange ex) throws IOException {
        String version = null;
        String query = ex.getRequestURI().getQuery();
        if (ex.getRequestURI().getPath().equals("/store/apps/details") && query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("id=")) {
                    version = listed.get(pair.substring(3));
                }
            }
        }
        byte[] page = (version == null ? "<html><body>Not found</body></html>"
                : "<html><body><div class=\"info\"><div>Updated</div><div>Current Version</div><span>"
                        + version + "</span></div></body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(version == null ? 404 : 200, page.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(page);
        }
    }

    private static URLStreamHandler defaultHttps() {
        try {
            return (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
