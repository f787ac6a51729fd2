// Stand-in for the FPY archive service: keeps each POSTed JSON body with its path, answers 200.
package fpy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.serialization.SerializationUtils;

public class FpyArchiveServer {

    public final List<Map<String, Object>> requests = new CopyOnWriteArrayList<>();

    private final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);

    public final String url = "http://localhost:" + server.getAddress().getPort();

    public FpyArchiveServer() throws IOException {
        server.createContext("/", exchange -> {
            Map<String, Object> body = SerializationUtils.MAPPER.readValue(exchange.getRequestBody(), Map.class);
            body.put("path", exchange.getRequestURI().getPath());
            requests.add(body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
