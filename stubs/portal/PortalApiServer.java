// Stand-in for the lending portal's API server (not to be had here), on the JDK's HTTP server:
// GET /Comunes/GetAppVersion answers the app version it is started with, as plain text;
// POST /Comunes/SaveLocation prints the location it receives with its Authorization token.
// Run: java -cp target/classes portal.PortalApiServer PORT VERSION
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PortalApiServer {
    private final HttpServer server;

    public PortalApiServer(int port, String version, PrintStream log) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Comunes/GetAppVersion", exchange -> {
            log.println("GET " + exchange.getRequestURI());
            answer(exchange, 200, version);
        });
        server.createContext("/Comunes/SaveLocation", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (post) {
                log.println("location " + body + " token " + exchange.getRequestHeaders().getFirst("Authorization"));
            }
            answer(exchange, post ? 200 : 405, "");
        });
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = new PortalApiServer(Integer.parseInt(args[0]), args[1], System.out).start();
        System.out.println("Portal API stand-in on http://127.0.0.1:" + port);
    }
}
