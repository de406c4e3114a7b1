/*
 * Holds one static instance, loggers, with one console logger, one file logger and one tracer.
 * Each is created once and returned by its getter, so all callers share the same objects.
 */
package common;

/** The loggers of the partner code. */
public class LogRegistry {
    public static final LogRegistry loggers = new LogRegistry();
    private final Logger console = new Logger("console");
    private final Logger file = new Logger("file");
    private final Tracer tracer = new Tracer();

    public Logger getConsoleLogger() {
        return console;
    }

    public Logger getFileLogger() {
        return file;
    }

    public Tracer getTracer() {
        return tracer;
    }
}
