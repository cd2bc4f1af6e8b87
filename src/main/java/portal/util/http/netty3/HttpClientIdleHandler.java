/*
 * An IdleStateHandler that uses HttpClient's shared timer and the client's idle times. It reports
 * every idle state, whether reader, writer or all, through onIdle, and leaves the channel open;
 * closing is left to the user handler.
 */
package portal.util.http.netty3;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateHandler;

public class HttpClientIdleHandler extends IdleStateHandler {
    private final HttpClientUserHandler userHandler;

    public HttpClientIdleHandler(HttpClient client, HttpClientUserHandler userHandler) {
        super(HttpClient.timer,
                client.getReaderIdleTime(),
                client.getWriterIdleTime(),
                client.getAllIdleTime(),
                client.getUnitIdleTime());
        this.userHandler = userHandler;
    }

    @Override
    protected void channelIdle(ChannelHandlerContext ctx, IdleState state, long lastActivityTimeMillis) {
        userHandler.onIdle();
    }
}
