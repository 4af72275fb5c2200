package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's config server, on a loopback port. It answers POST /ads/ads_video.php
 * with the JSON file that it was started with, read anew for each request, and answers 404 to any
 * other path and 405 to any other method. Each request is printed.
 */
public class ConfigServer {

    public static final String PATH = "/ads/ads_video.php";

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    /** Starts serving configFile on the given loopback port; 0 takes a free one. */
    public ConfigServer(final Path configFile, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                int status = 200;
                byte[] body;
                if (!PATH.equals(exchange.getRequestURI().getPath())) {
                    status = 404;
                    body = "not found".getBytes(StandardCharsets.UTF_8);
                } else if (!"POST".equals(exchange.getRequestMethod())) {
                    status = 405;
                    body = "method not allowed".getBytes(StandardCharsets.UTF_8);
                } else {
                    body = Files.readAllBytes(configFile);
                }
                System.out.println("config server: " + exchange.getRequestMethod() + " "
                        + exchange.getRequestURI() + " -> " + status);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** The config URL for the app's "config.url" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** How many requests have come in. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }
}
