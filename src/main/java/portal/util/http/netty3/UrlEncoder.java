package portal.util.http.netty3;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds a URL with a query: the URL, then "?" and the URL-encoded name=value pairs joined by "&".
 * With no parameter, the URL alone.
 */
public class UrlEncoder {
    private final String url;
    private final StringBuilder query = new StringBuilder();

    public UrlEncoder(String url) {
        this.url = url;
    }

    public UrlEncoder addParam(String name, String value) {
        query.append(query.length() == 0 ? '?' : '&')
                .append(URLEncoder.encode(name, StandardCharsets.UTF_8))
                .append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        return this;
    }

    @Override
    public String toString() {
        return url + query;
    }
}
