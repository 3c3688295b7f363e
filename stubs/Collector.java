// Stand-in for the collection server: prints each request it gets and answers 200 with
// {"message": "success", "events": N}, N counted from the body, and "config" read from CONFIG.
// Run: java stubs/Collector.java PORT [CONFIG]
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Collector {

    public static void main(String[] args) throws Exception {
        String config = args.length > 1 ? Files.readString(Paths.get(args[1])).trim() : null;
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestHeaders().entrySet() + "\n" + body);
            String reply = "{\"message\": \"success\", \"events\": " + countEvents(body) + (config != null ? ", \"config\": " + config : "") + "}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Collector listening on port " + args[0]);
    }

    /**
     * Counts the objects in the body's "events" array.
     */
    static int countEvents(String body) {
        int count = 0;
        int depth = 0;
        boolean inString = false;
        for (int i = body.indexOf("\"events\":[") + 10; i > 9 && depth >= 0; i++) {
            char c = body.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '"') {
                inString = !inString;
            } else if (!inString && (c == '{' || c == '[')) {
                count += depth++ == 0 ? 1 : 0;
            } else if (!inString && (c == '}' || c == ']')) {
                depth--;
            }
        }
        return count;
    }
}
