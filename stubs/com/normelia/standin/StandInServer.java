/*
 * Stand-in server: plays, on this machine, every server the app calls (station.example,
 * magazine.example, nebulafm.example, radio-site.example, radio-app.example, the two live
 * streams and the Cast artwork host). One HTTPS listener (JDK com.sun.net.httpserver) on
 * 127.0.0.1:443 answers for all of them, dispatching on the Host header; the app's URLs stay as
 * written, and the hosts file stubs/standin/hosts (-Djdk.net.hosts.file) maps their names here.
 * Answers are computed from the files in stubs/standin/data (see Station, Site, IcyStream).
 *
 * Settings (system properties): normelia.standin.dir (stubs/standin), normelia.standin.keystore
 * (target/standin/keystore.p12, password standin), normelia.standin.port (443),
 * normelia.standin.primaryDown (the primary stream answers 503), normelia.standin.maxTrackSec
 * (cap on every playout item's length; 0 = none), normelia.standin.zone (America/Chicago),
 * normelia.standin.log (print each request), normelia.standin.down (host[:status],... : each
 * listed host answers {"ok":false} with that status, 503 if none; read on every request).
 */
package com.normelia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    /** JVM-wide flag (a system property), so that a copy of this class in another class loader,
     *  such as a Robolectric sandbox, sees that the listener is up. */
    public static final String RUNNING_PROPERTY = "normelia.standin.running";

    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    record Request(String host, String method, String path, Map<String, String> query, String body) {
        boolean is(String m, String p) {
            return method.equals(m) && path.equals(p);
        }
    }

    private static HttpsServer server;
    private static ExecutorService workers;
    private static Station station;
    private static Site site;
    private static IcyStream stream;
    private static final Map<String, byte[]> PNGS = new ConcurrentHashMap<>();

    private StandInServer() {
    }

    /** Starts the stand-in on daemon threads, once per JVM; later calls (from any class loader)
     *  do nothing. If the port is taken by a stand-in already (another process), it uses that. */
    public static synchronized void startAll() {
        if (server != null || "true".equals(System.getProperty(RUNNING_PROPERTY))) return;
        try {
            Path dir = Paths.get(System.getProperty("normelia.standin.dir", "stubs/standin"));
            site = new Site(dir.resolve("data"));
            station = new Station(dir.resolve("data"), site);
            stream = new IcyStream(Files.readAllBytes(dir.resolve("loop.mp3")), station);
            int port = Integer.getInteger("normelia.standin.port", 443);
            HttpsServer s = HttpsServer.create();
            try {
                s.bind(new InetSocketAddress("127.0.0.1", port), 64);
            } catch (BindException busy) {
                if (!isStandInAnswering(port)) throw busy;
                System.setProperty(RUNNING_PROPERTY, "true");
                return;
            }
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            s.createContext("/", StandInServer::handle);
            workers = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-worker");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(workers);
            // The JDK's dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(s::start, "standin-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            System.setProperty(RUNNING_PROPERTY, "true");
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in server failed to start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        workers.shutdownNow();
        server = null;
        System.clearProperty(RUNNING_PROPERTY);
    }

    public static void main(String[] args) throws Exception {
        startAll();
        System.out.println("Stand-in server listening on https://127.0.0.1:" + Integer.getInteger("normelia.standin.port", 443));
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = System.getProperty("normelia.standin.keystorePassword", "standin").toCharArray();
        String file = System.getProperty("normelia.standin.keystore", "target/standin/keystore.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, pass);
        } catch (IOException e) {
            throw new IOException("no keystore at " + file + " (build/standin-cert.sh makes it during mvn compile)", e);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        // Conscrypt when it is on the class path (the test class path has it, for Robolectric):
        // once Robolectric puts Conscrypt first among the JVM's providers, SunJSSE's server side
        // fails, whether it started before or after that. Conscrypt's own engine does not mind.
        Provider conscrypt = null;
        try {
            conscrypt = (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
        } catch (ReflectiveOperationException | LinkageError plainJdk) {
            // SunJSSE then
        }
        SSLContext ctx = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        ctx.createSSLEngine(); // sets the engine's classes up now, with today's provider list
        return ctx;
    }

    private static boolean isStandInAnswering(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:" + port + "/standin/health").openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            return c.getResponseCode() == 200 && new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("normelia-standin");
        } catch (Exception e) {
            return false;
        }
    }

    private static void handle(HttpExchange ex) {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            if (Boolean.getBoolean("normelia.standin.log")) System.err.println("[standin] " + ex.getRequestMethod() + " " + host + ex.getRequestURI());
            if (path.equals("/a21096") || (host.equals("onair-station.example") && path.equals("/stream"))) {
                stream.serve(ex, path.equals("/a21096") && Boolean.getBoolean("normelia.standin.primaryDown"));
                return;
            }
            Request req = new Request(host, ex.getRequestMethod().toUpperCase(Locale.ROOT), path,
                    query(ex.getRequestURI().getRawQuery()), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Reply reply = route(req);
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            boolean noBody = req.method().equals("HEAD") || reply.body().length == 0;
            ex.sendResponseHeaders(reply.status(), noBody ? -1 : reply.body().length);
            if (!noBody) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                byte[] b = Json.write(Json.obj("ok", false, "error", "stand-in error: " + e)).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(500, b.length);
                ex.getResponseBody().write(b);
            } catch (IOException ignored) {
                // the reply had begun
            }
        } finally {
            ex.close();
        }
    }

    private static Reply route(Request r) throws IOException {
        if (r.path().equals("/standin/health")) return Reply.json(200, Json.obj("ok", true, "server", "normelia-standin"));
        for (String down : System.getProperty("normelia.standin.down", "").split(",")) {
            String[] hostStatus = down.trim().split(":");
            if (hostStatus[0].equals(r.host())) {
                return Reply.json(hostStatus.length > 1 ? Integer.parseInt(hostStatus[1]) : 503,
                        Json.obj("ok", false, "error", "down by normelia.standin.down"));
            }
        }
        Reply reply = r.host().equals("station.example") ? station.handle(r) : site.handle(r);
        if (reply != null) return reply;
        String lower = r.path().toLowerCase(Locale.ROOT);
        // Any other image (magazine hero images, the Cast artwork) is a generated PNG.
        if ((r.method().equals("GET") || r.method().equals("HEAD")) && lower.matches(".*\\.(png|jpe?g)") && !lower.contains("no_image")) {
            return new Reply(200, "image/png", png(r.host() + r.path(), lower.contains("512") ? 512 : 256));
        }
        return Reply.json(404, Json.obj("ok", false, "error", "No such path on the stand-in", "host", r.host(), "path", r.path()));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return q;
    }

    /** A square PNG: a gradient between two colours taken from the name, and a light ring. */
    static byte[] png(String name, int size) {
        return PNGS.computeIfAbsent(size + ":" + name, k -> {
            int h = name.hashCode();
            int[] a = {(h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff};
            int[] b = {255 - a[1], a[2] / 2, 255 - a[0] / 2};
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
                for (int y = 0; y < size; y++) {
                    z.write(0);
                    for (int x = 0; x < size; x++) {
                        boolean ring = Math.abs(Math.hypot(x - size / 2.0, y - size / 2.0) - size * 0.3) < size * 0.02;
                        for (int c = 0; c < 3; c++) {
                            z.write(ring ? 240 : (a[c] * (size - x - y / 2) + b[c] * (x + y / 2)) / (size + size / 2));
                        }
                    }
                }
            } catch (IOException impossible) {
                throw new IllegalStateException(impossible);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        });
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(8).putInt(data.length).put(type.getBytes(StandardCharsets.US_ASCII)).array());
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
