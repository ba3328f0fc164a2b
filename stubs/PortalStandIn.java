/*
 * Stand-in for the game portal's servers, which RatingMidlet reaches at fixed addresses
 * (http://www.gamestore.example/...): the ad server (fp_ads.php) and the licence server
 * (buy/get_key.php). It is a plain HTTP server on 127.0.0.1; the JVM's proxy properties
 * (http.proxyHost/http.proxyPort) point those host names at it, and MicroEmulator's http
 * connection goes through java.net, so it honours them.
 *   GET /fp_ads.php       200, text/plain: per ad a title line and a url line, each ended by "\n".
 *   GET /buy/get_key.php  403, no body: it never hands out a key, so activation always fails.
 * main() starts it, points the proxy properties at it unless they are set already, and hands
 * its arguments to MicroEmulator's window (org.microemu.app.Main).
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class PortalStandIn {
    /** The ads it serves, in the form RatingMidlet's parser reads. */
    public static final String ADS = "Sample ad: Puzzle Pack\nhttp://www.gameportal.example/wap/ad1.html\n"
            + "Sample ad: Card Games\nhttp://www.gameportal.example/wap/ad2.html\n";

    /** Starts the server on 127.0.0.1 at that port (0: a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/fp_ads.php", e -> answer(e, 200, ADS));
        server.createContext("/buy/get_key.php", e -> answer(e, 403, null));
        server.start();
        return server;
    }

    private static void answer(HttpExchange e, int status, String body) throws IOException {
        System.out.println("Portal stand-in: " + e.getRequestURI() + " -> " + status);
        byte[] bytes = body == null ? null : body.getBytes("US-ASCII");
        e.getResponseHeaders().set("Content-Type", "text/plain");
        e.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        try (OutputStream out = e.getResponseBody()) {
            if (bytes != null) {
                out.write(bytes);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(0);
        if (System.getProperty("http.proxyHost") == null && System.getProperty("http.proxyPort") == null) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
        System.out.println("Portal stand-in on " + server.getAddress() + ", proxy "
                + System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));
        org.microemu.app.Main.main(args);
    }
}
