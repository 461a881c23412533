// Stands in for Amazon S3 for the served S3 client, which AmazonUtil points here through the string resource
// s3_endpoint: a path-style server on http://127.0.0.1:18081/ that keeps the objects PUT to /bucket/key in this
// process and answers HEAD and GET for them. Another stand-in may hear of the objects that are PUT (onStored) and
// store its own (store).
package standin.s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

public final class S3Server {
    public static final int PORT = 18081;
    private static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<>();
    private static final Map<String, String> CONTENT_TYPES = new ConcurrentHashMap<>();
    private static final List<BiConsumer<String, byte[]>> LISTENERS = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private S3Server() {
    }

    /** Starts the server once; later calls, also from another class loader (the port is then taken), do nothing. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (java.net.BindException alreadyServing) {
                return;
            }
            server.createContext("/", S3Server::handle);
            // requests are answered in parallel, so that a slow client holds up no other
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    /** Has the listener hear of each object that a PUT stores, by its path (/bucket/key), before it is answered. */
    public static void onStored(BiConsumer<String, byte[]> listener) {
        LISTENERS.add(listener);
    }

    /** Stores an object under its path (/bucket/key). */
    public static void store(String path, byte[] object, String type) {
        OBJECTS.put(path, object);
        CONTENT_TYPES.put(path, type);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // Only the path counts, so the query string is ignored, including a subresource such as
        // ?uploads or ?acl. No signature is checked, whereas S3 answers a bad one with 403.
        String path = exchange.getRequestURI().getPath();
        byte[] object = OBJECTS.get(path);
        switch (exchange.getRequestMethod()) {
            case "PUT":
                byte[] body = readAll(exchange.getRequestBody());
                if (exchange.getRequestHeaders().containsKey("x-amz-decoded-content-length")) {
                    body = decodeChunks(body);
                }
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                store(path, body, type != null ? type : "application/octet-stream");
                for (BiConsumer<String, byte[]> listener : LISTENERS) {
                    listener.accept(path, body);
                }
                exchange.getResponseHeaders().set("ETag", etag(body));
                exchange.sendResponseHeaders(200, -1);
                break;
            case "HEAD":
            case "GET":
                if (object == null) {
                    // A missing object answers 404 with no body, where S3 sends an XML NoSuchKey
                    // error.
                    exchange.sendResponseHeaders(404, -1);
                    break;
                }
                exchange.getResponseHeaders().set("ETag", etag(object));
                exchange.getResponseHeaders().set("Content-Type", CONTENT_TYPES.get(path));
                if (exchange.getRequestMethod().equals("HEAD")) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.length));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    // A Range header is ignored and the whole object is sent, where S3 answers a
                    // range with 206.
                    exchange.sendResponseHeaders(200, object.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(object);
                    }
                }
                break;
            default:
                // DELETE, POST and every other method get 405, though S3 serves DELETE.
                exchange.sendResponseHeaders(405, -1);
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * A streamed upload comes as signed chunks, "size-in-hex;chunk-signature=...\r\n" + data + "\r\n", ending with
     * a chunk of size 0.
     */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (true) {
            int end = at;
            while (body[end] != '\r') {
                end++;
            }
            String header = new String(body, at, end - at, StandardCharsets.US_ASCII);
            // Chunk signatures are skipped over and never verified, as S3 does.
            int size = Integer.parseInt(header.substring(0, header.indexOf(';')), 16);
            if (size == 0) {
                return out.toByteArray();
            }
            out.write(body, end + 2, size);
            at = end + 2 + size + 2;
        }
    }

    private static String etag(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
