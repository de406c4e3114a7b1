/*
 * Checks two helpers under Robolectric. One test covers AppLogger, after it loads its
 * configuration from the app, writing debug and error lines to the platform log. The other covers
 * CsvCreator quoting every field and padding short rows with commas.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppLoggerCsvTest {

    @Test
    public void loadConfigTurnsOnTheLevelsTheAssetEnables() {
        // Clearing the shadow log first makes the count of two depend only on the two calls below.
        ShadowLog.clear();
        AppLogger.loadConfig(RuntimeEnvironment.getApplication());
        AppLogger.debug("T", "after");
        AppLogger.error("T", "err");
        assertTrue(AppLogger.logsOn);
        assertEquals(2, ShadowLog.getLogsForTag("T").size());
        // Index 1 is the error line, because it is logged after the debug line.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("T").get(1).type);
    }

    @Test
    public void csvQuotesEachFieldAndKeepsCommasForMissingColumns() {
        CsvCreator csv = new CsvCreator();
        csv.addRow("a", "b");
        assertEquals("\"a\",\"b\"\n", csv.toCsv());

        csv.addRow("x", "y", "z");
        // Only one column of three is filled, so the empty neighbours come out as bare commas
        // around "m". The missing a,b row shows that toCsv starts over after each call.
        csv.putValue(2, "m");
        csv.finishRow();
        assertEquals("\"x\",\"y\",\"z\"\n,\"m\",\n", csv.toCsv());
    }
}
