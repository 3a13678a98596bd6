/*
 * Stand-in ad server (not the real ad networks' servers, which can't be had here). Every bundled ad SDK's tests and
 * tries point their server-address setting at it. It runs on the JDK's HTTP server bound to 127.0.0.1, answers each
 * request with the file under the folder its caller names that matches the request path (content type by extension;
 * no such file: 204 No Content), and records the path and query of every request it received. A file "NAME.headers"
 * beside NAME adds its "Header: value" lines to NAME's answer.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInAdServer implements AutoCloseable {

    private final HttpServer server;
    private final Path folder;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public StandInAdServer(Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The base address, e.g. http://127.0.0.1:PORT */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Each request received, as its path followed by "?" and its raw query when it had one. */
    public List<String> requests() {
        return requests;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        Path file = folder.resolve(path.replaceFirst("^/+", "")).normalize();
        exchange.getRequestBody().readAllBytes();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        Path headers = file.resolveSibling(file.getFileName() + ".headers");
        for (String line : Files.isRegularFile(headers) ? Files.readAllLines(headers) : List.<String>of()) {
            if (line.indexOf(':') > 0) {
                exchange.getResponseHeaders().add(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
            }
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "xml": return "application/xml";
            case "json": return "application/json";
            case "html": return "text/html";
            case "js": return "application/javascript";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            default: return "text/plain";
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
