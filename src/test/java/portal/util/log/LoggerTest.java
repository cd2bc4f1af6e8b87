/*
 * Checks that Logger writes the tag and each argument followed by the separator, and drops debug
 * lines below INFO. With tag T and " | ", info("a", 1) gives "T | a | 1 | ".
 */
package portal.util.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

class LoggerTest {
    @Test
    void joinsTagAndFieldsAndHonoursLevel() {
        Logger logger = Logger.getLogger("LoggerTest", " | ", "T", true);
        StringWriter out = new StringWriter();
        logger.addAppender(new WriterAppender(new PatternLayout("%p %m%n"), out));
        logger.setEnable(true, Level.INFO);

        logger.info("a", 1);
        logger.debug("hidden");
        assertFalse(logger.useDebug());
        assertEquals("INFO T | a | 1 | " + System.lineSeparator(), out.toString());
    }
}
