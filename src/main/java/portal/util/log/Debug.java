/*
 * Gives the whole process one shared logger named "debug", which joins arguments with " | " and
 * has no tag, behind static methods. The static block runs once at class load. If log4j has
 * already given that logger its own appender, nothing is changed. Otherwise it reads
 * config/log4j.properties when that file exists, or else sends INFO-and-above messages to standard
 * output with a timestamped pattern. The use* methods let callers skip building arguments for
 * levels that are off.
 */
package portal.util.log;

import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

public class Debug
{
  /**
   * Built before the static block runs, so its cached level flags come from whatever log4j level
   * applies at class load.
   */
  private static Logger logger = Logger.getLogger("debug", " | ", null, true) ;

  static {
    // Only appenders attached directly to the "debug" logger count here, so an appender on the
    // root logger still sends control into the branches below.
    if(!logger.hasAppender()) {
      String path = "config/log4j.properties" ;
      // The path is relative to the working directory.
      // After the file is read, setEnable takes the level it gives in place of the one cached.
      if(Files.isRegularFile(Paths.get(path))) { PropertyConfigurator.configure(path) ; logger.setEnable(true, null) ; }
      else {
        // A new wrapper over the same log4j logger, which log4j looks up by name, so any appender
        // added below goes to the one shared logger.
        logger = Logger.getLogger("debug", " | ", null, true) ;
        // Only the wrapper's flags change, not log4j's level. With INFO, fatal, error, warn and
        // info are on, while debug and trace are off because DEBUG is not at or above INFO.
        logger.setEnable(true, Level.INFO) ;
        ConsoleAppender appender = new ConsoleAppender() ;
        // Supplies the writer here because the no-argument ConsoleAppender starts without one.
        appender.setWriter(new OutputStreamWriter(System.out)) ;
        appender.setLayout(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p %m%n")) ;
        logger.addAppender(appender) ;
      }
    }
  }
  
  //********************************************************************************************Basic Static Log
  public static void fatal(Object... obj) { logger.fatal(obj) ; }
  public static void error(Object... obj) { logger.error(obj) ; }
  public static void warn (Object... obj) { logger.warn (obj) ; }
  public static void info (Object... obj) { logger.info (obj) ; }
  public static void debug(Object... obj) { logger.debug(obj) ; }
  public static void trace(Object... obj) { logger.trace(obj) ; }

  //****************************************************************************************Basic Static UseLog
  public static boolean useFatal() { return logger.useFatal() ; }
  public static boolean useError() { return logger.useError() ; }
  public static boolean useWarn()  { return logger.useWarn()  ; }
  public static boolean useInfo()  { return logger.useInfo()  ; }
  public static boolean useDebug() { return logger.useDebug() ; }
  public static boolean useTrace() { return logger.useTrace() ; }
  
  //*********************************************************************************Advance Static Log
  public static void exception(Throwable cause, Object... obj) { logger.exception(cause, obj) ; }
}
