/*
 * Wraps a log4j logger and caches six per-level flags so that disabled calls return before any
 * string is built. Each flag needs two things: the repository threshold must not disable that
 * level, and the level must be at or above a chosen level, which is the logger's effective level
 * by default. The flags are set only in the constructor and in setEnable, so later log4j
 * configuration changes are not seen until setEnable is called again. Messages are the arguments
 * joined by a separator, with an optional tag in front.
 */
package portal.util.log;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggerRepository;

public class Logger
{
  /**
   * Ends each line of the exception text built in exception().
   */
  private final String NEW_LINE = "\n" ;
  private final String SEPARATOR, TAG ;
  private final org.apache.log4j.Logger logger ;

  public static Logger getLogger(String name) { return getLogger(name, "|", null, true) ; }
  /**
   * Every call makes a new wrapper. Wrappers with the same name share one log4j logger and its
   * appenders but keep separate flags.
   */
  public static Logger getLogger(String name, String separator, String tag, boolean isEnable) {
    return new Logger(name, separator, tag, isEnable) ;
  }


  private Logger(String name, String separator, String tag, boolean isEnable) {
    logger = org.apache.log4j.Logger.getLogger(name) ;

    SEPARATOR = separator ;
    TAG       = tag ;

    // Passing null uses the effective level as it stands when the wrapper is built.
    setEnable(isEnable, null) ;
  }

  /**
   * getAllAppenders lists only appenders attached to this logger, not those it inherits from
   * parent loggers.
   */
  public boolean hasAppender() { return logger.getAllAppenders().hasMoreElements() ; }
  public void setEnable(boolean isEnable, Level level) {
    if(isEnable){

      LoggerRepository repository = logger.getLoggerRepository() ;
      // The effective level is the nearest level set on this logger or its ancestors.
      level = (level == null) ? logger.getEffectiveLevel() : level ;

      // For example, with level WARN, FATAL, ERROR and WARN are at or above it and their flags
      // turn on, while INFO, DEBUG and TRACE turn off.
      useFatal = !repository.isDisabled(Level.FATAL_INT) && Level.FATAL.isGreaterOrEqual(level) ;
      useError = !repository.isDisabled(Level.ERROR_INT) && Level.ERROR.isGreaterOrEqual(level) ;
      useWarn  = !repository.isDisabled(Level.WARN_INT)  && Level.WARN .isGreaterOrEqual(level) ;
      
      useInfo  = !repository.isDisabled(Level.INFO_INT)  && Level. INFO.isGreaterOrEqual(level) ;
      useDebug = !repository.isDisabled(Level.DEBUG_INT) && Level.DEBUG.isGreaterOrEqual(level) ;
      useTrace = !repository.isDisabled(Level.TRACE_INT) && Level.TRACE.isGreaterOrEqual(level) ;

    } else {
      // Disabling clears all six flags, whatever level is passed.
      useFatal = useError = useWarn = false ;
      useInfo  = useDebug = useTrace = false ;
    }
  }
  /*****************************************************************************************Logger*/
  private boolean useFatal, useError, useWarn, useInfo, useDebug, useTrace ;

  /*****************************************************************************************Logger*/
  public StringBuilder toStringBuilder(Object... obj) {
    StringBuilder sb = new StringBuilder() ;
    if(TAG != null) sb.append(TAG).append(SEPARATOR) ;
    // Every element, including the last, is followed by the separator, and a null prints as
    // "null". With " | ", ("a", 5) gives "a | 5 | ".
    for(Object o : obj) sb.append(o).append(SEPARATOR) ;
    return sb ;
  }
  public String toString(Object... obj) { return toStringBuilder(obj).toString() ; }
  
  /**
   * The flag is checked before formatting, so a disabled level builds no string, though the
   * varargs array has already been made.
   */
  public void fatal(Object... obj) { if(!useFatal) return ; logger.fatal(toString(obj)) ; }
  public void error(Object... obj) { if(!useError) return ; logger.error(toString(obj)) ; }
  public void warn (Object... obj) { if(!useWarn)  return ; logger.warn (toString(obj)) ; }
  public void info (Object... obj) { if(!useInfo)  return ; logger.info (toString(obj)) ; }
  public void debug(Object... obj) { if(!useDebug) return ; logger.debug(toString(obj)) ; }
  public void trace(Object... obj) { if(!useTrace) return ; logger.trace(toString(obj)) ; }

  public boolean useFatal() { return useFatal ; }
  public boolean useError() { return useError ; }
  public boolean useWarn()  { return useWarn  ; }
  public boolean useInfo()  { return useInfo  ; }
  public boolean useDebug() { return useDebug ; }
  public boolean useTrace() { return useTrace ; }

  /********************************************************************************************Advance*/
  public void exception(Throwable cause, Object... obj) {
    // Only this throwable's own frames are written, and getCause() is not followed.
    if(!useError) return ;
    StringBuilder sb = toStringBuilder(obj) ;
    sb.append(cause.toString()).append(NEW_LINE) ;
    for(StackTraceElement ste : cause.getStackTrace())
      sb.append(ste.toString()).append(NEW_LINE) ;

    // Sent as a single error call, so the multi-line text is one log event.
    logger.error(sb.toString()) ;
  }

  /**
   * Adds to the shared named log4j logger, which affects every wrapper with this name.
   */
  public void addAppender(Appender appender) { logger.addAppender(appender) ; }
}
