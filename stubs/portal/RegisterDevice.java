// Stand-in for the loyalty portal's /registerdevice, a server that can't be had here: it keeps each device
// registration (the form fields rid, mid and cid of a POST), prints it on one line and answers 200.
// Run it alone with: java stubs/portal/RegisterDevice.java
package portal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegisterDevice {
    public static final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/registerdevice", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                Map<String, String> fields = new LinkedHashMap<>();
                for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2 && List.of("rid", "mid", "cid").contains(kv[0])) {
                        fields.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                    }
                }
                registrations.add(fields);
                System.out.println("registerdevice " + fields);
                exchange.sendResponseHeaders(200, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(80);
        System.out.println("Portal stand-in on http://127.0.0.1:80/registerdevice");
    }
}
