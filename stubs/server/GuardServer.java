// Stand-in for the parent's server, which can't be had here; not part of the app. Run as `java
// stubs/server/GuardServer.java [port]` (default 8080): it prints each alert posted to loopback.
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class GuardServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/alerts", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // GuardApi sends {"type":"…","message":"…"} in that order.
            System.out.println(body.replaceAll("(?s).*\"type\":\"(.*)\",\"message\":\"(.*)\"}.*", "$1: $2"));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }
}
