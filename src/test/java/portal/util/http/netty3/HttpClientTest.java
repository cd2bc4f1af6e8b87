/*
 * Drives the Netty 3 HttpClient against LocalServer and a closed port, turning handler callbacks
 * into futures: done for the body, and flags for a completed receive and a failed connect. The
 * tests cover query and form encoding, the Content-Type of form posts, completion on an empty
 * answer, connect failure, the content-length limit, and host checking in the HTTPS pipeline.
 */
package portal.util.http.netty3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.ssl.SslHandler;
import org.junit.jupiter.api.Test;

import portal.LocalServer;

class HttpClientTest {
    /**
     * Each override first calls the base handler, then completes a future, so the test can wait on
     * it with a timeout.
     */
    static class Result extends HttpClientUserHandler {
        final CompletableFuture<String> done = new CompletableFuture<>();
        final CompletableFuture<Boolean> connectFail = new CompletableFuture<>();
        final CompletableFuture<Boolean> completed = new CompletableFuture<>();

        @Override
        public void onReceiveContent(ChannelBuffer content) {
            super.onReceiveContent(content);
            done.complete(toString(content));
        }

        @Override
        public void onReceiveCompleted() {
            super.onReceiveCompleted();
            completed.complete(true);
        }

        @Override
        public void onConnectFail() {
            super.onConnectFail();
            connectFail.complete(true);
        }

        @Override
        public void onException(Throwable cause) {
            super.onException(cause);
            // Putting "exception" into done lets one get() tell a body from a failure.
            done.complete("exception");
        }

        String get() throws Exception {
            return done.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void getWithJsonParamsAndUrlEncodedPostReachServerAndEmptyAnswerCompletes() throws Exception {
        JsonObject params = new JsonObject();
        // A space and an ampersand test the encoding: "a b" becomes a+b and "1&2" becomes 1%262.
        params.addProperty("name", "a b");
        params.addProperty("q", "1&2");
        // /empty gets a zero-length body, which LocalServer sends with Content-length 0.
        try (LocalServer server = new LocalServer(request -> request.path().equals("/empty") ? "" : "ok")) {
            Result get = new Result();
            HttpClient.custom().sendGet(server.url() + "find", params, get);
            assertEquals("ok", get.get());
            LocalServer.Request request = server.take();
            assertEquals("GET /find name=a+b&q=1%262", request.method() + " " + request.path() + " " + request.query());

            Result post = new Result();
            HttpClient.custom().sendPostUrlEncoded(server.url() + "save", params, post);
            assertEquals("ok", post.get());
            request = server.take();
            assertEquals("POST /save name=a+b&q=1%262", request.method() + " " + request.path() + " " + request.body());
            assertEquals(HttpClient.APPLICATION_URLENCODED, request.contentType());

            Result empty = new Result();
            HttpClient.custom().sendGet(server.url() + "empty", empty);
            // The empty answer is checked through onReceiveCompleted, not through done.
            assertTrue(empty.completed.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void connectFailureAndOversizedAnswerReachHandler() throws Exception {
        int closedPort;
        // The socket is bound and closed at once, so the port is free and the connect below is
        // expected to fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Result refused = new Result();
        HttpClient.custom().setConnectTimeout(2000).sendGet("http://127.0.0.1:" + closedPort + "/", refused);
        assertTrue(refused.connectFail.get(10, TimeUnit.SECONDS));

        try (LocalServer server = new LocalServer(request -> "x".repeat(10_000))) {
            Result oversized = new Result();
            // The 10,000-byte answer is over the 9,000 limit, and that reaches the handler as
            // onException.
            HttpClient.custom().setMaxContentLength(9_000).sendPost(server.url(), "x", oversized);
            assertEquals("exception", oversized.get());
        }
    }

    @Test
    void httpsPipelineChecksServerHostEvenWithoutPeerHost() {
        // Only the pipeline is built and no connection is made; even so, the SSL engine must carry
        // HTTPS endpoint identification.
        SslHandler ssl = (SslHandler) new HttpClientInitializer(HttpClient.custom(), new HttpClientHandler(null, null),
                null, true).getPipeline().get("ssl");
        assertEquals("HTTPS", ssl.getEngine().getSSLParameters().getEndpointIdentificationAlgorithm());
    }
}
