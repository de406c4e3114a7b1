/*
 * Prefixes each message with the logger's name, as "console: ", and passes it with the tag to
 * AppLogger at warn or debug level.
 */
package common;

import app.chart.AppLogger;

/** A partner-code logger; it writes through AppLogger under its own name. */
public class Logger {
    private final String name;

    /**
     * Package-private, so only classes of common, such as LogRegistry, create loggers.
     */
    Logger(String name) {
        this.name = name;
    }

    public void warn(String tag, String message) {
        AppLogger.warn(tag, name + ": " + message);
    }

    public void debug(String tag, String message) {
        AppLogger.debug(tag, name + ": " + message);
    }
}
