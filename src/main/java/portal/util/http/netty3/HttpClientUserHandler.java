/*
 * Tracks one HTTP client exchange over Netty 3 through callbacks, recording wall-clock times at
 * connection, the first header, each content chunk and disconnection, and logging elapsed times
 * when debug output is on. The context passed to onConnected is kept so close() can shut that
 * channel, and the idle, exception and completion callbacks all call close(). Before onConnected
 * runs, close() does nothing. Static helpers decode a buffer as UTF-8 text or parse it as JSON
 * with Gson.
 */
package portal.util.http.netty3;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

import portal.util.log.Debug;

public class HttpClientUserHandler
{
  /**
   * Set when the object is built, so the connect and connect-fail times are measured from
   * construction rather than from a channel event.
   */
  protected long timeStart             = curTime() ;
  protected long timeConnected         ;
  protected long timeFirstReceived     ;
  protected long timeLastReceived      ;
  protected long timeDisconnected      ;


  /**
   * Stays null until onConnected, and close() checks for that.
   */
  protected ChannelHandlerContext ctx  ;
  
  
  
  public void onConnectFail()               { timeDisconnected = curTime() ; 
    if(Debug.useDebug()) Debug.debug("onConnectFail", curTime()-timeStart) ; }
  public void onConnected(ChannelHandlerContext ctx)              { this.ctx = ctx ; timeConnected = curTime() ; 
    if(Debug.useDebug()) Debug.debug("onConnected", curTime()-timeStart) ; }
  public void onIdle()                      { close() ;
    if(Debug.useDebug()) Debug.debug("onIdle", curTime()-timeConnected) ; }
  public void onDisconnected()              { timeDisconnected = curTime() ;
    if(Debug.useDebug()) Debug.debug("onDisconnected", curTime()-timeConnected) ; }
  public void onException(Throwable cause)  { close() ;
    if(Debug.useError()) Debug.exception(cause) ; }
  public void onReceiveHeader(HttpResponseStatus status, HttpHeaders headers)                 { timeFirstReceived = curTime() ; 
    if(Debug.useDebug()) Debug.debug("onReceiveHeader", curTime()-timeConnected, "status", status) ; }
  public void onReceiveContent(ChannelBuffer content) { timeLastReceived = curTime() ; 
    // The whole chunk is decoded to a string only when debug is enabled, because the check runs
    // before the arguments are built.
    if(Debug.useDebug()) Debug.debug("onReceiveContent", curTime()-timeConnected, "status", toString(content)) ; }
  public void onReceiveCompleted() {      close() ; }
  
  
  /**
   * Closes only the channel, not the handler's timestamps, and it may be called more than once
   * from the idle, exception and completion paths.
   */
  public void close() { if(ctx != null) ctx.getChannel().close() ; }
  public static String toString(ChannelBuffer content) { return content.toString(StandardCharsets.UTF_8) ; }
  public static JsonElement toJsonElement(ChannelBuffer content) {
    // Gson throws a JsonParseException for malformed text rather than returning null.
    return new JsonParser().parse(toString(content)) ;
  }
  public static JsonObject toJsonObject(ChannelBuffer content) {
    // getAsJsonObject throws IllegalStateException when the parsed text is an array or a
    // primitive.
    return toJsonElement(content).getAsJsonObject() ;
  }

  public static long curTime() { return System.currentTimeMillis() ; }
}
