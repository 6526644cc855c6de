// Stand-in for the app's remote services, on 127.0.0.1 only: the middleware server (/api/v2/...),
// the Spotify Web API (/v1/...) and the Spotify token swap service (/swap.php). One instance per
// class loader, on a free port, with its state seeded from stubs/server/seed.json.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Puts the middleware, the Web API and the token swap on one plain-HTTP port of the loopback
 * address, whereas the real Spotify Web API is served over HTTPS from its own host. Callers must
 * take the base URLs from middlewareUrl(), webApiUrl() and tokenSwapUrl(), because the port is
 * chosen anew for each class loader.
 */
public final class StandInServer {

    /** Relative to the working directory, which is the project root. */
    public static final String SEED_FILE = "stubs/server/seed.json";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** For the Web API, whose pagers send "next": null and "previous": null. */
    static final Gson GSON_NULLS = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private static StandInServer instance;

    private final Store store = new Store();
    private final Path seed = Paths.get(SEED_FILE);
    private final HttpServer server;
    private final int port;

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        port = server.getAddress().getPort();
        store.imageBase = "http://127.0.0.1:" + port + "/img/";
        store.load(seed);
        server.createContext("/api/v2/", new Middleware(store));
        SpotifyStandIn spotify = new SpotifyStandIn(store, webApiUrl());
        server.createContext("/v1/", spotify);
        server.createContext("/swap.php", spotify);
        // Album art: every image URL the store hands out gets the same plain cover.
        final byte[] cover = Files.readAllBytes(Paths.get("stubs/server/cover.png"));
        server.createContext("/img/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                drain(ex);
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, cover.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(cover);
                }
            }
        });
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                drain(ex);
                send(ex, 404, GSON.toJson(obj("error", true, "message", "Not found", "code", "err90")));
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }
        }));
        server.start();
    }

    /** Starts the server on first use (once per class loader) and returns it. */
    public static synchronized StandInServer get() {
        if (instance == null) {
            try {
                instance = new StandInServer();
            } catch (IOException e) {
                throw new IllegalStateException("Stand-in server could not start: " + e, e);
            }
        }
        return instance;
    }

    public String middlewareUrl() { return "http://127.0.0.1:" + port + "/api/v2/"; }

    public String webApiUrl() { return "http://127.0.0.1:" + port + "/v1"; }

    public String tokenSwapUrl() { return "http://127.0.0.1:" + port + "/swap.php"; }

    /** Back to the seed: all hosts, parties, songs, users, playlists, codes and tokens reloaded. */
    public synchronized void reset() {
        try {
            store.load(seed);
        } catch (IOException e) {
            throw new IllegalStateException("Seed could not be read: " + e, e);
        }
    }

    public Store store() { return store; }

    public static void main(String[] args) {
        StandInServer s = get();
        System.out.println("middleware: " + s.middlewareUrl());
        System.out.println("web api:    " + s.webApiUrl());
        System.out.println("token swap: " + s.tokenSwapUrl());
        // The pool threads are daemons; keep the process alive until it is stopped.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- HTTP helpers shared by the handlers ----

    /** Query string and, for form bodies (POST and PUT), the form fields. Reads the whole body. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), m);
        String body = new String(drain(ex), StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) parseForm(body, m);
        return m;
    }

    static void parseForm(String s, Map<String, String> into) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    static byte[] drain(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The request path with repeated slashes collapsed. */
    static String path(HttpExchange ex) {
        return ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
    }

    /** Sends JSON that the caller rendered (while holding the store's lock, for store objects). */
    static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JSON object from key, value pairs, in order. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }
}
