/*
 * Builds the channel pipeline for one request in this order: an idle handler, TLS for https URLs,
 * the HTTP codec, an optional gzip decompressor, an optional chunk aggregator, and the request's
 * HttpClientHandler last. SslHandler sits below the codec, so HTTP bytes are encrypted and
 * decrypted beneath it. The decompressor runs before the aggregator, so merged content is already
 * inflated. One static SSLContext, built when the class loads, serves every https connection.
 */
package portal.util.http.netty3;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpClientCodec;
import org.jboss.netty.handler.codec.http.HttpContentDecompressor;
import org.jboss.netty.handler.ssl.SslHandler;

import portal.util.log.Debug;

class HttpClientInitializer implements ChannelPipelineFactory {
    private final HttpClient config;
    private final HttpClientHandler ioHandler;
    private final HttpClientUserHandler userHandler;
    private final boolean isHttps;
    private final String peerHost;
    private final int peerPort;

    public HttpClientInitializer(
            HttpClient config, HttpClientHandler ioHandler, HttpClientUserHandler userHandler, boolean isHttps
    ) {
        // With no peer host, getPipeline takes the no-host engine branch, and the port value of -1
        // is never used.
        this(config, ioHandler, userHandler, isHttps, null, -1);
    }

    public HttpClientInitializer(
            HttpClient config, HttpClientHandler ioHandler, HttpClientUserHandler userHandler, boolean isHttps,
            String peerHost, int peerPort
    ) {
        this.config = config;
        this.ioHandler = ioHandler;
        this.userHandler = userHandler;
        this.isHttps = isHttps;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
    }

    @Override
    public ChannelPipeline getPipeline() {
        ChannelPipeline pipeline = Channels.pipeline();
        // Every shown setter assigns MILLISECONDS, so the idle handler is always added. It goes
        // first so that it times raw channel traffic.
        if (config.getUnitIdleTime() != null) {
            pipeline.addLast("IDLE", new HttpClientIdleHandler(config, userHandler));
        }
        // Enable HTTPS if necessary.
        if (isHttps) {
            SSLEngine engine;
            if (peerHost != null) {
                // Giving the engine the host and port makes the handshake check the server
                // certificate against peerHost.
                engine = SSL_CONTEXT.createSSLEngine(peerHost, peerPort);
            } else {
                engine = SSL_CONTEXT.createSSLEngine();
            }
            // HTTPS endpoint identification is set either way, so an engine with no peerHost
            // fails the handshake instead of taking a certificate for any host.
            SSLParameters sslParameters = engine.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            engine.setSSLParameters(sslParameters);
            // Client mode makes this side start the TLS handshake once the channel connects.
            engine.setUseClientMode(true);
            pipeline.addLast("ssl", new SslHandler(engine));
        }

        pipeline.addLast("codec", new HttpClientCodec());
        if (config.isSupportCompression()) pipeline.addLast("inflater", new HttpContentDecompressor());
        // A response body larger than maxContentLength makes the aggregator raise
        // TooLongFrameException, which reaches exceptionCaught and then onException.
        if (config.getMaxContentLength() > 0) pipeline.addLast("aggregator", new HttpChunkAggregator(config.getMaxContentLength()));
        // Placed last, so it receives the decoded HttpResponse or HttpChunk objects that
        // messageReceived casts to.
        pipeline.addLast("handler", ioHandler);
        return pipeline;
    }

    /*
    *
    * SSL CONTEXT
    *
    * */
    private static SSLContext SSL_CONTEXT;
    static {
        try{
            SSL_CONTEXT = SSLContext.getInstance("TLS");
            // default trust managers: server certificates are verified against the JVM trust store
            SSL_CONTEXT.init(null, null, null);
        } catch(Exception e) {
            Debug.exception(e);
        }
    }
}
