/*
 * Gates Android log output behind switches read from the config.properties asset, and appends
 * numbered, timestamped lines to per-day files on background threads. Until loadConfig runs, every
 * level flag is false, so debug, error, info, verbose and warn print nothing. Each level's
 * effective flag is on only when both the master switch and that level's switch are on. The two
 * file-logging methods each start a thread that bumps its own counter and writes under the class
 * lock, so numbering and appends do not interleave.
 */
package app.chart;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class AppLogger {
	/**
	 * Set only by loadConfig; other classes read it to decide whether to print stack traces.
	 */
	public static boolean logsOn = false;
	private static boolean logsEnabledConfig = false;
	private static boolean debugEnabledConfig = false;
	private static boolean verboseEnabledConfig = false;
	private static boolean warnEnabledConfig = false;
	private static boolean infoEnabledConfig = false;
	private static boolean errorEnabledConfig = false;

	/**
	 * Effective per-level flags, each derived in loadConfig as master switch AND level switch.
	 */
	private static boolean debugOn = false;
	private static boolean verboseOn = false;
	private static boolean warnOn = false;
	private static boolean infoOn = false;
	private static boolean errorOn = false;

	/**
	 * Per-process counters that are never reset; the current value is the sequence number written
	 * into each file line.
	 */
	static long bleErrorCount = 0;
	static long bleSvcErrorCount = 0;


	public static void debug(String tag, String msg) {
		if (debugOn)
			Log.d(tag, msg);
	}

	public static void error(String tag, String msg) {
		if (errorOn)
			Log.e(tag, msg);
	}

	public static void errorWithException(String tag, String msg, Exception e) {
		if (errorOn)
			Log.e(tag, msg, e);
	}

	public static void loadConfig(Context context) {
		Properties prop = new Properties();
		InputStream input = null;
		try {
			input = context.getAssets().open("config.properties");
			prop.load(input);
			// Boolean.valueOf(String) yields true only for "true" in any case; a missing key gives
			// null and so false.
			logsEnabledConfig = Boolean.valueOf(prop.getProperty("enableLogs"));
			debugEnabledConfig = Boolean.valueOf(prop.getProperty("enableLogLevelDebug"));
			infoEnabledConfig = Boolean.valueOf(prop.getProperty("enableLogLevelInfo"));
			warnEnabledConfig = Boolean.valueOf(prop.getProperty("enableLogLevelWarn"));
			errorEnabledConfig = Boolean.valueOf(prop.getProperty("enableLogLevelError"));
			verboseEnabledConfig = Boolean.valueOf(prop.getProperty("enableLogLevelVerbose"));

			logsOn = logsEnabledConfig;
			debugOn = (debugEnabledConfig == true) && (logsOn == true) ;
			verboseOn = (verboseEnabledConfig == true) && (logsOn == true);
			warnOn = (warnEnabledConfig == true) && (logsOn == true);
			infoOn = (infoEnabledConfig == true) && (logsOn == true);
			errorOn = (errorEnabledConfig == true) && (logsOn == true);


		} catch (IOException ex) {
			// If the asset cannot be read, all flags keep their previous values; on a first call
			// logsOn is still false, so the trace is not printed.
			if (AppLogger.logsOn) ex.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					if (AppLogger.logsOn) e.printStackTrace();
				}
			}
		}
	}

	public static void info(String tag, String msg) {
		if (infoOn)
			Log.i(tag, msg);
	}

	/**
	 * Being static synchronized, this locks AppLogger.class, the same monitor the writer threads
	 * already hold, so the re-entry cannot deadlock.
	 */
	private static synchronized void writeLogSync(long count, String path, String data) {
		appendLogFile(count, path, data);
	}


	/**
	 * If the file is missing and cannot be created, the entry is dropped. Otherwise one line is
	 * appended; count 7 with data "timeout" becomes "<timestamp>, 007: timeout" plus CRLF, and
	 * counts above 999 print every digit.
	 */
	private static void appendLogFile(long count, String path, String data) {
		File logFile = new File(path);
		if (!logFile.exists()) {
			boolean newLocalLog;
			try {
				newLocalLog = logFile.createNewFile();
			} catch(IOException fnfe) {
				fnfe.printStackTrace();
				newLocalLog = false;
			}
			if (!newLocalLog) return;
		}
		String logData;
		try {
			// Only an exact CRLF ending is kept as is; data ending in a bare "\n" still gets CRLF
			// appended.
			if (!data.endsWith("\r\n")) data += "\r\n";
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

			logData = df.format(new Date())+", "+String.format("%03d", count)+": "+data;
		}
		catch(RuntimeException rte) {
			// Any runtime failure while building the line, such as null data, writes the exception
			// message in place of the entry.
			logData = rte.getMessage();
		}
		try {
			// The file is opened in append mode and closed after each entry, so no handle stays
			// open between calls.
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,true));

			buf.append(logData);
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public static void verbose(String tag, String msg) {
		if (verboseOn)
			Log.v(tag, msg);
	}

	public static void warn(String tag, String msg) {
		if (warnOn)	Log.w(tag, msg);
	}

	/**
	 * The source must be a Context; null returns silently, and any other type fails the cast. The
	 * file name takes the date at call time, giving one file per day, while the write itself runs
	 * on a new thread.
	 */
	public static void logBleError(Object source, final String data) {
		Context context = (Context) source;
		if (context == null) return;
		String packageName = context.getPackageName();
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
		final String path = "/data/data/" + packageName +"/" + "BleErrorLog_0_0_"+df.format(new Date()) + ".log";
		new Thread(new Runnable() {
			public void run() {
				// A new thread inherits its creator's priority; this puts the writer back at
				// normal priority.
				if (Thread.currentThread().getPriority() != Thread.NORM_PRIORITY)
					Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// Counted under writeLogSync's lock, so concurrent writers get distinct numbers.
				synchronized (AppLogger.class) {
					bleErrorCount++;
					writeLogSync(bleErrorCount, path, data);
				}
			}
		}).start();
	}

	/**
	 * Same flow as logBleError, with its own counter and file-name prefix.
	 */
	public static void logBleSvcError(Object source, final String data) {
		Context context = (Context) source;
		if (context == null) return;
		String packageName = context.getPackageName();
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
		final String path = "/data/data/" + packageName +"/" +  "BleSvcErrorLog_0_0_" + df.format(new Date()) + ".log";

		new Thread(new Runnable() {
			public void run() {
				if (Thread.currentThread().getPriority() != Thread.NORM_PRIORITY) {
					Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				}
				// Counted under writeLogSync's lock, so concurrent writers get distinct numbers.
				synchronized (AppLogger.class) {
					bleSvcErrorCount++;
					writeLogSync(bleSvcErrorCount, path, data);
				}
			}
		}).start();
	}



}
