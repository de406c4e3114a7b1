package model;

import com.soltetix.contour.AppContext;

import app.chart.AppLogger;
import store.ReminderStore;

/**
 * The user's side of the app: its log, the age setting (isUserMajor, setting "UserMajor", 1 by
 * default), and the reminder bookkeeping.
 */
public class UserProfile {

    /** Logs through AppLogger: level 1 and 2 error, 3 warn, 4 info, 5 debug, others verbose. */
    public void logMessage(int level, String tag, int code, String message) {
        String text = code + ": " + message;
        switch (level) {
            case 1:
            case 2:
                AppLogger.error(tag, text);
                break;
            case 3:
                AppLogger.warn(tag, text);
                break;
            case 4:
                AppLogger.info(tag, text);
                break;
            case 5:
                AppLogger.debug(tag, text);
                break;
            default:
                AppLogger.verbose(tag, text);
        }
    }

    public boolean isUserMajor() {
        return AppContext.getInstance().getIntSetting("UserMajor") != 0;
    }

    /** Records when the reminder's prompt was shown, for the timers of critical low and high. */
    public void writeNotifyCriticalLowHighTimer(String id) {
        ReminderStore store = ReminderStore.getInstance();
        if (store != null)
            store.put(id, "notify_time", System.currentTimeMillis());
    }

    public void deleteSmartReminderIfExhausted() {
        ReminderStore store = ReminderStore.getInstance();
        if (store != null)
            store.deleteExhaustedSmartReminders();
    }
}
