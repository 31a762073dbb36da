/*
 * Stand-in for the utility library's Log4jUtil, which no registry serves.
 */
package nl.knowledgeplaza.util;

import org.apache.log4j.Logger;

public class Log4jUtil {

    /**
     * A logger named after the class that calls this method.
     */
    public static Logger createLogger() {
        return Logger.getLogger(StackWalker.getInstance(
                StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}
