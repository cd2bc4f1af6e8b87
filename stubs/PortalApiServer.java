/*
 * Stand-in for the portal's web API (PortalConfig.API_PRIVATE / API_LIVE), which cannot be reached
 * from here. It listens on 127.0.0.1 at the port given as its argument and prints each request's
 * path and body. A POST to .../getSession gets {"error":0,"session":"<a fresh random token>"};
 * one to .../quest/addScoreMul, .../store/consume or .../store/finish gets {"error":0}; anything
 * else gets 404. It checks no MAC, signature or session.
 *
 * Run: java stubs/PortalApiServer.java 8088
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

public class PortalApiServer {
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // The client writes the absolute URL in the request line, so only its path is matched.
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + path + " " + body);

            String answer = null;
            if (exchange.getRequestMethod().equals("POST")) {
                if (path.endsWith("/getSession")) {
                    byte[] token = new byte[24];
                    random.nextBytes(token);
                    answer = "{\"error\":0,\"session\":\"" + Base64.getUrlEncoder().encodeToString(token) + "\"}";
                } else if (path.endsWith("/quest/addScoreMul") || path.endsWith("/store/consume")
                        || path.endsWith("/store/finish")) {
                    answer = "{\"error\":0}";
                }
            }
            byte[] bytes = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("Portal API stand-in listening on http://127.0.0.1:" + port + "/");
    }
}
