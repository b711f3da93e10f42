package cydarex.jrun;

import java.util.Hashtable;

/**
 * Hands out one Logger per name. The JSP engine logs under "jsp", which is also the logger that
 * getLogger() and a null name give.
 */
public class LogManager {
    private static final String DEFAULT_NAME = "jsp";
    private static Hashtable loggers = new Hashtable();

    public static Logger getLogger() {
        return getLogger(DEFAULT_NAME);
    }

    public static synchronized Logger getLogger(String name) {
        if (name == null) {
            name = DEFAULT_NAME;
        }
        Logger logger = (Logger) loggers.get(name);
        if (logger == null) {
            logger = new Logger(name);
            loggers.put(name, logger);
        }
        return logger;
    }
}
