/*
 * A per-request Netty handler that sends the prepared request once the channel connects and turns
 * channel events into HttpClientUserHandler callbacks. A successful exchange gives onConnected,
 * onReceiveHeader, zero or more onReceiveContent calls, onReceiveCompleted and then
 * onDisconnected, while a failed connect gives onConnectFail. It also keeps HttpClient's wait and
 * ccu counters in step with connection state. readingChunks tracks the position inside a response,
 * so an instance serves a single connection.
 */
package portal.util.http.netty3;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

class HttpClientHandler extends SimpleChannelUpstreamHandler implements ChannelFutureListener {
    private HttpRequest request;
    private HttpClientUserHandler userHandler;
    private boolean readingChunks;

    public HttpClientHandler (HttpRequest request, HttpClientUserHandler userHandler) {
        this.request = request;
        this.userHandler = userHandler;
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        super.channelConnected(ctx, e);
        // Moves this attempt from the pending count to the open-connection count.
        HttpClient.wait.decrement();
        HttpClient.ccu.increment();
        userHandler.onConnected(ctx);
        // The request is written only after onConnected returns, so the user handler acts before
        // any bytes are sent.
        ctx.getChannel().write(request);
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        super.channelDisconnected(ctx, e);
        HttpClient.ccu.decrement();
        userHandler.onDisconnected();
    }

    // exception
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        userHandler.onException(e.getCause());
    }

    // connect
    @Override
    public void operationComplete(ChannelFuture future) {
        // Only failure or cancellation is handled here. On success, wait is decremented in
        // channelConnected instead, so each outcome decrements it in one place.
        if (!future.isDone() || !future.isSuccess()) {
            HttpClient.wait.decrement();
            userHandler.onConnectFail();
        }
    }

    // receive
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        // With the aggregator in the pipeline, chunks are merged into one non-chunked response, so
        // the chunk branch runs only when maxContentLength is 0 or less.
        if (!readingChunks) {
            HttpResponse response = (HttpResponse) e.getMessage();
            userHandler.onReceiveHeader(response.getStatus(), response.headers());

            if (response.isChunked()) {
                readingChunks = true;
            } else {
                ChannelBuffer content = response.getContent();
                // An empty body yields onReceiveCompleted with no onReceiveContent call.
                if (content.readable()) {
                    userHandler.onReceiveContent(content);
                }
                userHandler.onReceiveCompleted();
            }
        } else {
            HttpChunk chunk = (HttpChunk) e.getMessage();
            // The last chunk only ends the response, so completion is reported and its content is
            // not passed on.
            if (chunk.isLast()) {
                readingChunks = false;
                userHandler.onReceiveCompleted();
            } else {
                userHandler.onReceiveContent(chunk.getContent());
            }
        }
    }
}
