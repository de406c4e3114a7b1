/*
 * Joins partner, action and data type with single spaces into one info line under the tag "Trace".
 */
package common;

import app.chart.AppLogger;

/** Traces what the partner code did (partner, action, data type), through AppLogger. */
public class Tracer {
    public void trace(String partner, String action, String dataType) {
        AppLogger.info("Trace", partner + " " + action + " " + dataType);
    }
}
