/*
 * Runs the JDK's HttpServer on the loopback address at port 8089, where each registered path
 * answers with a fixed status, content type and body, optionally sent slowly. serve returns this
 * so that calls can be chained, and lastRequestHeaders lets a test check what the client sent.
 * Tests must call stop, or the next instance cannot bind the same port.
 */
package com.mivorio.dev594165.app804798;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/** Test HTTP server on loopback port 8089 (the port of the resource arrays' URLs) serving fixed bodies per path. */
public class LoopbackServer {
    public static final int PORT = 8089;
    private final HttpServer server;
    /** Request headers of the last request served. */
    public volatile Headers lastRequestHeaders;

    public LoopbackServer() throws IOException {
        // Backlog 0 leaves the length of the connection queue to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        // A cached pool, so a slow, delayed response does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static String url(String path) {
        return "http://localhost:" + PORT + path;
    }

    public LoopbackServer serve(String path, byte[] body, String contentType) {
        return serve(path, 200, body, contentType, 0);
    }

    /** Serves body at path; with delayMs > 0 it is sent in 64 KB pieces, waiting delayMs before each (for cancel tests). */
    public LoopbackServer serve(String path, final int status, final byte[] body, final String contentType, final long delayMs) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Stored before the response is sent, so it is set even if sending fails.
                lastRequestHeaders = exchange.getRequestHeaders();
                try {
                    exchange.getResponseHeaders().set("Content-Type", contentType);
                    // -1 tells HttpServer there is no body; otherwise the exact length becomes
                    // Content-Length, and for 100000 bytes the loop below writes 65536 and then
                    // 34464.
                    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                    final OutputStream out = exchange.getResponseBody();
                    for (int off = 0; off < body.length; off += 65536) {
                        // The wait comes before every piece, so a 3 MiB body at 20 ms takes 48 ×
                        // 20 = 960 ms.
                        if (delayMs > 0) Thread.sleep(delayMs);
                        out.write(body, off, Math.min(65536, body.length - off));
                        out.flush();
                    }
                    out.close();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the reply stops short and is closed in finally.
                    Thread.currentThread().interrupt();
                } finally {
                    exchange.close();
                }
            }
        });
        return this;
    }

    public void stop() {
        // Delay 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
