/*
 * Turns the low-level HTTP client callbacks into a call of onReceiveContent(int, JsonObject) with
 * a numeric error code and, for a 200 reply, the parsed body. A connect failure gives
 * ERROR_CONNECT_FAIL. A non-200 status gives the negated status code from the header callback. A
 * 200 body is parsed and its error field is read. The status stored by onReceiveHeader decides in
 * onReceiveContent(ChannelBuffer) whether the body is parsed, so the header callback must run
 * before the content callback.
 */
package portal.quest.request;

import com.google.gson.JsonObject;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

import portal.quest.PortalConfig;
import portal.util.http.netty3.HttpClient;
import portal.util.http.netty3.HttpClientUserHandler;

public abstract class BaseHandler extends HttpClientUserHandler
{

    protected final transient PortalConfig config;
    protected final String url;
    private HttpResponseStatus status;

    protected BaseHandler(PortalConfig config, String url)
    {
        this.config = config;
        // The endpoint is api base + portal module + "/" + path, with no separator added between
        // the first two parts.
        this.url = config.getApi() + config.getPortalModule() + "/" + url;
    }

    @Override
    public void onConnectFail()
    {
        super.onConnectFail();
        onReceiveContent(BaseResponse.ERROR_CONNECT_FAIL, null);
    }

    @Override
    public void onReceiveHeader(HttpResponseStatus status, HttpHeaders headers)
    {
        super.onReceiveHeader(status, headers);
        this.status = status;
        // A non-200 reply is reported here and not again from the body, because the content
        // callback parses only when the stored status is 200.
        if (status.getCode() != HttpResponseStatus.OK.getCode()) {
            onReceiveContent(BaseResponse.getHttpError(status), null);
        }
    }

    @Override
    public void onReceiveContent(ChannelBuffer content)
    {
        super.onReceiveContent(content);
        if (status.getCode() == HttpResponseStatus.OK.getCode()) {
            JsonObject res = toJsonObject(content);
            onReceiveContent(BaseResponse.getError(res), res);
        }
    }

    protected abstract void onReceiveContent(int error, JsonObject res);

    public String getUrl()
    {
        return url;
    }

    /**
     * A client with the config's connect and request timeouts, given there in seconds.
     */
    protected HttpClient newClient()
    {
        // Example: a config timeout of 5 becomes 5000, the millisecond value passed to the client.
        return HttpClient.custom().setConnectTimeout(config.getTimeoutConnect() * 1000)
                .setSocketTimeout(config.getTimeoutRequest() * 1000);
    }
}
