/*
 * Runs a JDK HttpServer on a free local port and answers every path from one handler. It records
 * the last Accept header and counts requests in volatile fields that the test thread reads. The
 * slow response blocks on a one-count latch that release or close opens.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/**
 * Serves tracks on 127.0.0.1: /track.mp3 (audio), /page.html (text/html), /missing.mp3 (404),
 * and /slow.mp3, 5 MiB that stall after 3 MiB until release() is called.
 */
final class TrackServer implements AutoCloseable {
    static final byte[] TRACK = "ID3 a short track".getBytes();
    private final HttpServer server;
    /**
     * Once opened by release it stays open, so later slow requests do not stall.
     */
    private final CountDownLatch stall = new CountDownLatch(1);
    volatile String acceptHeader;
    volatile int requests;

    TrackServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void release() {
        stall.countDown();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        requests++;
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        final String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/missing.mp3")) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // Only .html paths get text/html; all others are served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.equals("/slow.mp3")) {
                // 1 << 20 is 1,048,576 bytes, so the declared length is 5,242,880.
                final byte[] mebibyte = new byte[1 << 20];
                exchange.sendResponseHeaders(200, 5 * mebibyte.length);
                for (int i = 0; i < 5; i++) {
                    // Reached after three chunks, 3 MiB, have been flushed.
                    if (i == 3) {
                        stall.await();
                    }
                    out.write(mebibyte);
                    out.flush();
                }
            }
            else {
                exchange.sendResponseHeaders(200, TRACK.length);
                out.write(TRACK);
            }
        }
        catch (final IOException | InterruptedException e) {
            // The client stopped reading.
        }
    }

    @Override
    public void close() {
        // Releasing first frees a handler blocked on the latch; stop(0) does not wait for open
        // exchanges.
        release();
        server.stop(0);
    }
}
