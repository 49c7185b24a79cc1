/*
 * Starts a throwaway JDK HTTP server for one fixed reply and returns its base address.
 */
package testsupport;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A loopback HTTP server that answers one path with a given text, for parser tests. */
public final class Replies {
    private Replies() {
    }

    /** Serves body at /path on an ephemeral port and returns the base address http://127.0.0.1:port. */
    public static String serve(String path, String body) throws Exception {
        // Port 0 lets the system pick a free port, read back later from getAddress. Backlog 0
        // takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context also answers any path that begins with path, always with status 200 and the
        // same body.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
