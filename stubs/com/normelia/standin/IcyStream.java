/*
 * Stands in for the live stream (IcyLiveStreamEngine's PRIMARY_STREAM_URL and
 * FALLBACK_STREAM_URL, and CastDeviceController's stream URL): loops stubs/standin/loop.mp3
 * (64 kbps mono) at its real bit rate, after a 3 s burst. A client that sends Icy-MetaData: 1
 * gets icy-metaint: 8192 and, after every 8192 audio bytes, a metadata block: the station's
 * on-air item as StreamTitle='Artist - Title';StreamUrl='<album art>'; when it changes (breaks
 * use the keyword titles from station.json, e.g. ADBREAK_30000, DJ DROP, COMING UP), an empty
 * block otherwise. HEAD gets the headers alone; with normelia.standin.primaryDown=true the
 * primary answers 503.
 */
package com.normelia.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class IcyStream {
    static final int METAINT = 8192;
    static final int KBPS = 64;
    private static final int BYTES_PER_SEC = KBPS * 1000 / 8;

    private final byte[] mp3;
    private final Station station;

    IcyStream(byte[] mp3, Station station) {
        this.mp3 = mp3;
        this.station = station;
    }

    void serve(HttpExchange ex, boolean down) throws IOException {
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        Headers h = ex.getResponseHeaders();
        if (down) {
            byte[] b = "Primary stream is down (normelia.standin.primaryDown=true)\n".getBytes(StandardCharsets.UTF_8);
            h.set("Content-Type", "text/plain; charset=utf-8");
            h.set("Retry-After", "5");
            ex.sendResponseHeaders(503, head ? -1 : b.length);
            if (!head) ex.getResponseBody().write(b);
            ex.close();
            return;
        }
        boolean meta = "1".equals(String.valueOf(ex.getRequestHeaders().getFirst("Icy-MetaData")).trim());
        h.set("Content-Type", "audio/mpeg");
        h.set("icy-br", String.valueOf(KBPS));
        h.set("icy-name", "NormeLia Radio (stand-in)");
        h.set("icy-genre", "Rock en Espanol");
        h.set("Cache-Control", "no-cache, no-store");
        if (meta) h.set("icy-metaint", String.valueOf(METAINT));
        if (head) {
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, 0);
        long t0 = System.nanoTime();
        long sent = 0;
        int pos = 0;
        int sinceMeta = 0;
        String last = null;
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                long allowed = 3L * BYTES_PER_SEC + (System.nanoTime() - t0) * BYTES_PER_SEC / 1_000_000_000L;
                if (sent >= allowed) {
                    Thread.sleep(100);
                    continue;
                }
                int n = (int) Math.min(Math.min(2000, allowed - sent), meta ? METAINT - sinceMeta : 2000);
                for (int left = n; left > 0; ) {
                    int k = Math.min(left, mp3.length - pos);
                    out.write(mp3, pos, k);
                    pos = (pos + k) % mp3.length;
                    left -= k;
                }
                sent += n;
                sinceMeta += n;
                if (meta && sinceMeta == METAINT) {
                    sinceMeta = 0;
                    String[] now = station.streamMeta();
                    String text = "StreamTitle='" + now[0].replace('\'', '’') + "';StreamUrl='" + now[1] + "';";
                    out.write(text.equals(last) ? new byte[1] : block(text));
                    last = text;
                }
                out.flush();
            }
        } catch (IOException | InterruptedException gone) {
            // The client hung up (or the server stopped).
        } finally {
            ex.close();
        }
    }

    /** Length byte (in 16-byte units) and the text, zero-padded. */
    static byte[] block(String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        int units = Math.min(255, (t.length + 15) / 16);
        byte[] b = new byte[1 + units * 16];
        b[0] = (byte) units;
        System.arraycopy(t, 0, b, 1, Math.min(t.length, units * 16));
        return b;
    }
}
