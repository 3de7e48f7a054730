/*
 * Stand-in for the vendor's upload server, which can't be had here. Both programs reach it through
 * the JVM's proxy settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), with the URLs in
 * their code unchanged.
 *
 * Run with the JDK alone: java stubs/UploadServer.java PORT DIR (port 0 takes a free one)
 *
 * It takes the POST to /javainfo/upload?locale=..., whatever host the request names, stores each body it
 * accepts in DIR as upload-N-LOCALE.txt, and answers OK. Data it cannot take (an empty body, or a
 * line that is not key=VALUE) gets a message that says what is wrong.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]);
        Files.createDirectories(dir);
        AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/javainfo/upload", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String answer = check(new String(body, StandardCharsets.UTF_8));
            if (answer.equals("OK")) {
                String locale = locale(exchange).replaceAll("[^A-Za-z0-9_]", "");
                Path file = dir.resolve("upload-" + count.incrementAndGet() + '-' + locale + ".txt");
                Files.write(file, body);
                System.out.println("stored " + file + " (" + body.length + " bytes)");
            }
            byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("upload server listening on 127.0.0.1:" + server.getAddress().getPort()
            + ", storing in " + dir);
    }

    /** Returns OK for key=VALUE lines, else what is wrong with the data. */
    static String check(String data) {
        if (data.trim().isEmpty())
            return "Upload rejected: the data is empty.";
        String[] lines = data.split("\n");
        for (int i = 0; i < lines.length; i++) {
            // Blank lines are taken: a value that holds a line break, as line.separator does, ends in one.
            if (!lines[i].trim().isEmpty() && lines[i].indexOf('=') < 1)
                return "Upload rejected: line " + (i + 1) + " is not key=VALUE.";
        }
        return "OK";
    }

    static String locale(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith("locale="))
                    return pair.substring(7);
        return "none";
    }
}
