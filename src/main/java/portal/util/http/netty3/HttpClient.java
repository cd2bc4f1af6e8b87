/*
 * An asynchronous HTTP/1.1 client on Netty 3. A builder-style instance holds the settings, and
 * each send call builds a request, opens a new connection through one shared channel factory and
 * returns at once, while HttpClientHandler reports the outcome to the caller's
 * HttpClientUserHandler. The boss and worker pools and the idle timer are static, so shutdown and
 * waitAndShutdown stop them for every client. HttpClientHandler keeps the static counters wait and
 * ccu, and numWaiting, numConnecting and waitAndShutdown read them. Each request sends
 * "Connection: close", so one connection carries one request.
 */
package portal.util.http.netty3;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

import portal.util.log.Debug;

public class HttpClient {
    public static final String APPLICATION_URLENCODED = "application/x-www-form-urlencoded";
    public static final String APPLICATION_JSON = "application/json; charset=UTF-8";
    public static final String APPLICATION_BINARY = "application/octet-stream";
    public static final String TEXT_PLAIN = "text/plain; charset=UTF-8";

    // timer
    static final Timer timer = new HashedWheelTimer();

    // channel
    private static final int bossNumThread = 1;
    /**
     * The pools start with no threads and drop threads that stay idle for 60 s; a SynchronousQueue
     * hands each task straight to a thread instead of holding it in a queue.
     */
    private static final ExecutorService bossExecutor = new ThreadPoolExecutor(
            0, bossNumThread,
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<>());

    /**
     * Half the processors, but at least one: 8 cores give 4 workers, and 1 core gives 1.
     */
    private static final int workerNumThread = Math.max(1, Runtime.getRuntime().availableProcessors()/2);
    private static final ExecutorService workerExecutor = new ThreadPoolExecutor(
            0, workerNumThread,
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<>());

    private static final ChannelFactory channelFactory = new NioClientSocketChannelFactory(
            bossExecutor, workerExecutor, bossNumThread, workerNumThread
    );

    // debug
    static final LongAdder wait = new LongAdder();
    /**
     * wait counts connects started but not yet connected or failed; ccu counts connections
     * currently open.
     */
    static final LongAdder ccu = new LongAdder();

    // param default
    private int connectTimeout = 6000;
    /**
     * A reader or writer idle time of 0 turns that check off in IdleStateHandler, so by default
     * only the all-idle check fires, after 30000 ms with no read and no write.
     */
    private long readerIdleTime;
    private long writerIdleTime;
    private long allIdleTime = 30000;
    private TimeUnit unitIdleTime = TimeUnit.MILLISECONDS;
    private boolean supportCompression;
    /**
     * Limit passed to HttpChunkAggregator; a value of 0 or less leaves the aggregator out, so a
     * chunked response then arrives chunk by chunk.
     */
    private int maxContentLength = 64000;

    private HttpClient() {}

    /**
     * Each call returns a fresh instance with the default settings, and the setters chain on it.
     */
    public static HttpClient custom() {
        return new HttpClient();
    }

    public static void shutdown() {
        channelFactory.releaseExternalResources();
        timer.stop();
    }

    public static void waitAndShutdown() {
        waitAndShutdown(30000, 100);
    }

    /**
     * Polls every timeSleep ms until no connect is pending or timeWait ms have passed, then
     * releases the shared resources either way. Only pending connects are waited for; responses
     * still arriving on open connections are not.
     */
    public static void waitAndShutdown(int timeWait, int timeSleep) {
        try {
            long timeEnd = System.currentTimeMillis() + timeWait;
            while (wait.sum() > 0 && System.currentTimeMillis() < timeEnd) {
                Thread.sleep(timeSleep);
            }
            channelFactory.releaseExternalResources();
            timer.stop();
        } catch (Exception e) {
            Debug.exception(e);
        }
    }

    public HttpClient setConnectTimeout(int millisecond) {
        connectTimeout = millisecond;
        return this;
    }

    /**
     * Turns off the reader and writer checks and keeps only the all-idle timeout.
     */
    public HttpClient setSocketTimeout(int millisecond) {
        readerIdleTime = 0;
        writerIdleTime = 0;
        allIdleTime = millisecond;
        unitIdleTime = TimeUnit.MILLISECONDS;
        return this;
    }

    public HttpClient setSocketTimeout(long readerMillis, long writerMillis, long allMillis) {
        readerIdleTime = readerMillis;
        writerIdleTime = writerMillis;
        allIdleTime = allMillis;
        unitIdleTime = TimeUnit.MILLISECONDS;
        return this;
    }

    public HttpClient setContentCompression(boolean isEnabled) {
        supportCompression = isEnabled;
        return this;
    }

    public HttpClient setMaxContentLength(int v) {
        maxContentLength = v;
        return this;
    }

    /*
     *
     *  method
     *
     */
    /********** BASE **********/
    private HttpClient send(
            String urlSpec, HttpMethod method, CharSequence contentType, ChannelBuffer content, HttpClientUserHandler userHandler
    ) throws Exception {
        // Checked before any work, because every outcome, failure included, is reported through
        // this handler.
        if (userHandler == null) throw new NullPointerException("Null UserHandler");
        URL url = new URL(urlSpec);
        boolean isHttps = url.getProtocol().equalsIgnoreCase("https");

        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();

        // Request
        HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, method, urlSpec);
        HttpHeaders headers = request.headers();

        // A bodiless request still states Content-Length 0. With a body, the length is the
        // buffer's readable bytes at this point.
        if (content == null) headers.set("Content-Length", 0);
        else {
            headers.set("Content-Length", content.readableBytes());
            headers.set("Content-Type", contentType);
            request.setContent(content);
        }

        // The Host header holds only the host name, without the port.
        headers.set("Host", url.getHost());
        headers.set("Connection", "close");
        headers.set("Cache-Control", "no-cache");
        if (supportCompression) headers.set(HttpHeaders.Names.ACCEPT_ENCODING, HttpHeaders.Values.GZIP);

        // ioHandler is both the last handler in the pipeline and the listener on the connect
        // future, so it sees either the connect failure or the whole exchange.
        HttpClientHandler ioHandler = new HttpClientHandler(request, userHandler);
        ClientBootstrap bootstrap = new ClientBootstrap(channelFactory);
        bootstrap.setPipelineFactory(new HttpClientInitializer(
                this, ioHandler,  userHandler, isHttps, url.getHost(), port)
        );
        bootstrap.setOption("tcpNoDelay", true);
        if (connectTimeout > 0) bootstrap.setOption("connectTimeoutMillis", connectTimeout);

        // Counted before connect starts, so the decrement in HttpClientHandler, which can run on
        // an I/O thread as soon as the connect is under way, never comes first.
        wait.increment();
        ChannelFuture future = bootstrap.connect(new InetSocketAddress(url.getHost(), port));
        // If the connect has already completed, Netty runs the listener immediately.
        future.addListener(ioHandler);
        return this;
    }

    /********** GET REQUEST **********/
    public HttpClient sendGet(String url, HttpClientUserHandler userHandler) throws Exception {
        return send(url, HttpMethod.GET, null, null, userHandler);
    }

    public HttpClient sendGet(UrlEncoder url, HttpClientUserHandler userHandler) throws Exception {
        return send(url.toString(), HttpMethod.GET, null, null, userHandler);
    }

    public HttpClient sendGet(String url, JsonObject params, HttpClientUserHandler userHandler) throws Exception {
        UrlEncoder encoder = new UrlEncoder(url);
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
            // Each value must be a JSON primitive; getAsString throws for objects, arrays and JSON
            // null.
            encoder.addParam(entry.getKey(), entry.getValue().getAsString());
        }
        return send(encoder.toString(), HttpMethod.GET, null, null, userHandler);
    }

    /********** POST REQUEST **********/
    public HttpClient sendPost(String url, byte[] data, HttpClientUserHandler userHandler) throws Exception {
        return sendPost(url, APPLICATION_BINARY, ChannelBuffers.wrappedBuffer(data), userHandler);
    }

    public HttpClient sendPost(String url, ChannelBuffer data, HttpClientUserHandler userHandler) throws Exception {
        return sendPost(url, APPLICATION_BINARY, data, userHandler);
    }

    /********** POST DATA **********/
    public HttpClient sendPost(String url, CharSequence data, HttpClientUserHandler userHandler) throws Exception {
        // Text bodies are encoded as UTF-8, which matches the charset in TEXT_PLAIN and
        // APPLICATION_JSON.
        return sendPost(url, TEXT_PLAIN, ChannelBuffers.copiedBuffer(data, StandardCharsets.UTF_8), userHandler);
    }

    // url-encoded
    public HttpClient sendPostUrlEncoded(String url, JsonObject data, HttpClientUserHandler userHandler) throws Exception {
        UrlEncoder encoder = new UrlEncoder("");
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            encoder.addParam(entry.getKey(), entry.getValue().getAsString());
        }
        return sendPostUrlEncoded(url, encoder, userHandler);
    }
    public HttpClient sendPostUrlEncoded(String url, UrlEncoder encoder, HttpClientUserHandler userHandler) throws Exception {
        // Drops the first character of the encoder's string; if that string is empty, substring(1)
        // throws StringIndexOutOfBoundsException.
        String encoded = encoder.toString().substring(1);
        return sendPostUrlEncoded(url, encoded, userHandler);
    }
    public HttpClient sendPostUrlEncoded(String url, CharSequence data, HttpClientUserHandler userHandler) throws Exception {
        return sendPost(url, APPLICATION_URLENCODED, ChannelBuffers.copiedBuffer(data, StandardCharsets.UTF_8), userHandler);
    }

    // json
    public HttpClient sendPostJson(String url, JsonObject data,  HttpClientUserHandler userHandler) throws Exception {
        // JsonObject.toString gives the compact JSON text that is sent as the body.
        return sendPostJson(url, data.toString(), userHandler);
    }
    public HttpClient sendPostJson(String url, CharSequence data, HttpClientUserHandler userHandler) throws Exception {
        return sendPost(url, APPLICATION_JSON, ChannelBuffers.copiedBuffer(data, StandardCharsets.UTF_8), userHandler);
    }

    private HttpClient sendPost(
            String url, CharSequence contentType, ChannelBuffer content, HttpClientUserHandler userHandler
    ) throws Exception {
        // Returns as soon as the connect is started; the response arrives later through
        // userHandler.
        send(url, HttpMethod.POST, contentType, content, userHandler);
        return this;
    }

    /********** REQUEST GET/SET **********/
    public long getReaderIdleTime() {
        return readerIdleTime;
    }

    public long getWriterIdleTime() {
        return writerIdleTime;
    }

    public long getAllIdleTime() {
        return allIdleTime;
    }

    public TimeUnit getUnitIdleTime() {
        return unitIdleTime;
    }

    public static long numWaiting() {
        return wait.sum();
    }

    public static long numConnecting() {
        return ccu.sum();
    }

    public boolean isSupportCompression() {
        return supportCompression;
    }

    public int getMaxContentLength() {
        return maxContentLength;
    }
}
