// A stand-in for the CMS, the server that hands displays their content and takes their logs; it is
// not the real CMS. Start it with: java stubs/CmsStandIn.java PORT DIR
//   GET  /resource?layoutId=L&regionId=R&mediaId=M&width=W  answers DIR/L_R_M.html as it is, or 404
//   POST /log (form fields level, tag, message)             appends one line to DIR/log.txt and prints it
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class CmsStandIn
{
    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        Path dir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/resource", exchange -> {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            Path file = dir.resolve(query.get("layoutId") + "_" + query.get("regionId") + "_" + query.get("mediaId") + ".html");
            if (Files.isRegularFile(file)) {
                answer(exchange, 200, Files.readAllBytes(file));
            }
            else {
                answer(exchange, 404, new byte[0]);
            }
        });
        server.createContext("/log", exchange -> {
            Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String line = fields.get("level") + " " + fields.get("tag") + ": " + fields.get("message");
            Files.writeString(dir.resolve("log.txt"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            System.out.println(line);
            answer(exchange, 200, new byte[0]);
        });
        server.start();
        System.out.println("CMS stand-in on http://127.0.0.1:" + port + ", serving " + dir);
    }

    static Map<String, String> form(String encoded)
    {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    static void answer(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
