/*
 * STAND-IN, not part of the app: a small local HTTP server standing in for the internet-radio
 * host that the track lists name (http://localhost:8469/...). It listens on localhost only, on
 * the port of the system property stream.server.port (default 8469), and serves
 *   /7.html           a Shoutcast-style status page:
 *                     <html><body>current,status,peak,max,unique,bitrate,song title</body></html>
 *                     with the listener counts it keeps live (current = clients of /stream now),
 *   /stream           a live stream: a WAV header, then a 440 Hz tone sent in real time,
 *   /files/track.wav  a downloadable track (one second of the same tone, as a WAV file).
 * Run it by hand with  java stubs/src/main/java/com/pelvitix/mariliamendoncaffline/stubs/StreamServer.java
 * (or from target/classes); tests and the start runner call start() and stop().
 */
package com.pelvitix.mariliamendoncaffline.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StreamServer {
    /** The song the stand-in station is "playing", shown as the stream title. */
    public static final String SONG_TITLE = "Stand-in Radio - 440 Hz Tone";
    public static final int MAX_LISTENERS = 32;

    private static final int SAMPLE_RATE = 8000;
    /** 8000 samples a second of 16 bits, one channel: 128 kbit/s. */
    public static final int BITRATE = SAMPLE_RATE * 16 / 1000;

    private static HttpServer server;
    private static ExecutorService executor;

    private static int currentListeners;
    private static int peakListeners;
    private static final Set<String> uniqueListeners = new HashSet<>();

    private StreamServer() {
    }

    /** The port from stream.server.port, 8469 when unset. */
    public static int port() {
        return Integer.parseInt(System.getProperty("stream.server.port", "8469"));
    }

    /** Starts the server (once) with fresh counts; returns its port. */
    public static synchronized int start() throws IOException {
        if (server != null)
            return server.getAddress().getPort();

        synchronized (uniqueListeners) {
            currentListeners = 0;
            peakListeners = 0;
            uniqueListeners.clear();
        }

        HttpServer httpServer = HttpServer.create(
            new InetSocketAddress(InetAddress.getByName("localhost"), port()), 0);
        httpServer.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                sendStatus(exchange);
            }
        });
        httpServer.createContext("/stream", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                sendStream(exchange);
            }
        });
        httpServer.createContext("/files/track.wav", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                sendTrack(exchange);
            }
        });
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StreamServer");
            thread.setDaemon(true);
            return thread;
        });
        httpServer.setExecutor(executor);
        httpServer.start();
        server = httpServer;
        return server.getAddress().getPort();
    }

    /** Stops the server and ends every stream it is sending. */
    public static synchronized void stop() {
        if (server == null)
            return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    public static void main(String[] args) throws IOException {
        int port = start();
        System.out.println("StreamServer (stand-in for the internet-radio host) on http://localhost:"
            + port + "/  serving /7.html, /stream, /files/track.wav; Ctrl-C stops it");
    }

    private static void sendStatus(HttpExchange exchange) throws IOException {
        String body;
        synchronized (uniqueListeners) {
            // The status field is always 1 here. A Shoutcast server reports 0 there while no
            // source feeds the stream.
            body = "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS
                + "," + uniqueListeners.size() + "," + BITRATE + "," + SONG_TITLE
                + "</body></html>";
        }
        send(exchange, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendTrack(HttpExchange exchange) throws IOException {
        byte[] samples = tone(SAMPLE_RATE);
        byte[] file = new byte[44 + samples.length];
        System.arraycopy(wavHeader(samples.length), 0, file, 0, 44);
        System.arraycopy(samples, 0, file, 44, samples.length);
        send(exchange, "audio/wav", file);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendStream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (uniqueListeners) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(address);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
            exchange.getResponseHeaders().set("icy-br", Integer.toString(BITRATE));
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            OutputStream out = exchange.getResponseBody();
            // A live stream has no end: the header claims the largest size a WAV can hold.
            out.write(wavHeader(Integer.MAX_VALUE - 36));
            byte[] tenth = tone(SAMPLE_RATE / 10);
            while (true) {
                out.write(tenth);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away or the server stops.
        } finally {
            synchronized (uniqueListeners) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    /** A 440 Hz tone of the given number of 16-bit mono samples, little-endian. */
    private static byte[] tone(int samples) {
        byte[] bytes = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short value = (short) (Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE) * 8000);
            bytes[2 * i] = (byte) value;
            bytes[2 * i + 1] = (byte) (value >> 8);
        }
        return bytes;
    }

    private static byte[] wavHeader(int dataLength) {
        byte[] header = new byte[44];
        put(header, 0, "RIFF");
        putInt(header, 4, 36 + dataLength);
        put(header, 8, "WAVEfmt ");
        putInt(header, 16, 16);
        header[20] = 1;                      // PCM
        header[22] = 1;                      // one channel
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, SAMPLE_RATE * 2); // bytes a second
        header[32] = 2;                      // bytes a sample frame
        header[34] = 16;                     // bits a sample
        put(header, 36, "data");
        putInt(header, 40, dataLength);
        return header;
    }

    private static void put(byte[] bytes, int offset, String text) {
        byte[] ascii = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ascii, 0, bytes, offset, ascii.length);
    }

    private static void putInt(byte[] bytes, int offset, int value) {
        for (int i = 0; i < 4; i++)
            bytes[offset + i] = (byte) (value >> (8 * i));
    }
}
