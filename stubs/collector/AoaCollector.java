package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the AOA collection server, which can't be had here. It listens on localhost only,
 * prints one line per request (the path and the JSON body, un-gzipped), answers /aoa/init with
 * {"d":d,"session":{"idle":idle}} gzip-compressed, /aoa/e with an empty 200 and any other path
 * with 404.
 * <p>
 * Run: java stubs/collector/AoaCollector.java [port] [d] [idle]
 */
public class AoaCollector {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int d = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        int idle = args.length > 2 ? Integer.parseInt(args[2]) : 30;
        HttpServer server = start(port, d, idle, System.out::println);
        System.out.println("AOA collector on http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Port 0 takes a free port; each request's line goes to out.
     */
    public static HttpServer start(int port, int d, int idle, Consumer<String> out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, d, idle, out);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, int d, int idle, Consumer<String> out) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        out.accept(path + " " + new String(body, StandardCharsets.UTF_8));
        if (path.equals("/aoa/init")) {
            String answer = "{\"d\":" + d + ",\"session\":{\"idle\":" + idle + "}}";
            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
                gzip.write(answer.getBytes(StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, gzipped.size());
            gzipped.writeTo(exchange.getResponseBody());
        } else {
            exchange.sendResponseHeaders(path.equals("/aoa/e") ? 200 : 404, -1);
        }
    }
}
