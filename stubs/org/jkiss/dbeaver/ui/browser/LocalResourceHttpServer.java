// Stand-in for the host's local resource server: an HTTP server on the loopback address, shared by handles.
package org.jkiss.dbeaver.ui.browser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import org.osgi.framework.Bundle;

public final class LocalResourceHttpServer {
    private static final Map<String, Served> resources = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static int handleCount;
    private static int lastHandleId;

    private LocalResourceHttpServer() {
    }

    /**
     * Gives a handle with its own path prefix, starting the server for the first one.
     */
    public static synchronized Handle acquire() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", LocalResourceHttpServer::serve);
            server.start();
        }
        handleCount++;
        return new Handle("/h" + ++lastHandleId + "/");
    }

    private static synchronized void release() {
        if (--handleCount == 0) {
            server.stop(0);
            server = null;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            Served served = resources.get(exchange.getRequestURI().getPath());
            if (served == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] content;
            try (InputStream in = served.resource.open()) {
                content = in.readAllBytes();
            }
            exchange.getResponseHeaders().set("Content-Type", served.contentType);
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        }
    }

    private record Served(Resource resource, String contentType) {
    }

    /**
     * The content of one served file, opened anew for each request.
     */
    @FunctionalInterface
    public interface Resource {
        InputStream open() throws IOException;

        static Resource of(Resource resource) {
            return resource;
        }

        /**
         * The same resource with its UTF-8 text passed through the function.
         */
        default Resource map(UnaryOperator<String> function) {
            return () -> {
                try (InputStream in = open()) {
                    String text = function.apply(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
                }
            };
        }
    }

    public static final class Handle implements AutoCloseable {
        private final String prefix;
        private boolean closed;

        private Handle(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Hands each file under the bundle's root folder to the consumer, by its path below the root.
         */
        public void addBundleResources(Bundle bundle, String root, BiConsumer<String, URL> consumer) {
            for (URL url : Collections.list(bundle.findEntries(root, "*", true))) {
                String path = url.getPath();
                if (!path.endsWith("/")) {
                    consumer.accept(path.substring(path.lastIndexOf("/" + root + "/") + root.length() + 2), url);
                }
            }
        }

        public void addResource(String path, Resource resource) {
            put(path, resource, "");
        }

        public void addTextResource(String path, Resource resource) {
            put(path, resource, "; charset=UTF-8");
        }

        private void put(String path, Resource resource, String charset) {
            String type = switch (path.substring(path.lastIndexOf('.') + 1)) {
                case "html" -> "text/html";
                case "css" -> "text/css";
                case "js" -> "text/javascript";
                case "svg" -> "image/svg+xml";
                default -> "application/octet-stream";
            };
            resources.put(prefix + path, new Served(resource, type + charset));
        }

        public String getUrl(String path) {
            return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + prefix + path;
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                resources.keySet().removeIf(key -> key.startsWith(prefix));
                release();
            }
        }
    }
}
