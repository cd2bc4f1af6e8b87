package portal;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * A JDK HttpServer on 127.0.0.1 for the tests. It records each request and answers with the text
 * that the given function returns for it, or with 404 where the function returns null.
 */
public class LocalServer implements AutoCloseable {
    public record Request(String method, String path, String query, String contentType, String body) {
    }

    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public LocalServer(Function<Request, String> answer) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("Content-Type"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(request);
            String text = answer.apply(request);
            byte[] bytes = (text == null ? "not found" : text).getBytes(StandardCharsets.UTF_8);
            // -1 sends an empty answer with Content-length 0, where 0 would send it chunked.
            exchange.sendResponseHeaders(text == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public Request take() throws InterruptedException {
        Request request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(request, "no request arrived");
        return request;
    }

    /**
     * Waits for the next request whose path ends with the given text, skipping others.
     */
    public Request take(String pathEnd) throws InterruptedException {
        Request request = take();
        while (!request.path().endsWith(pathEnd)) {
            request = take();
        }
        return request;
    }

    public boolean isEmpty() {
        return requests.isEmpty();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
