/*
 * Shares one reference-counted partial wake lock between receivers and the reminder job. Callers
 * acquire it before enqueueing work with job id 1000, and onHandleWork releases it in a finally
 * block after doWork, even when doWork throws.
 */
package com.soltetix.contour.reminders;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;

import app.chart.AppLogger;

public abstract class ReminderServiceBase extends JobIntentService {
    private static PowerManager.WakeLock wakeLock = null;

    public ReminderServiceBase(String name) {
    }

    /**
     * Synchronized so the lazily created lock is made only once even if two callers race.
     */
    private synchronized static PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager)context.getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.soltetix.contour.taskreminder.Static");
            wakeLock.setReferenceCounted(true);
        }
        return wakeLock;
    }

    public static void acquireWakeLock(Context context) {
        getWakeLock(context).acquire();
    }

    public static void enqueueReminder(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, ReminderService.class, 1000, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            doWork(intent);
        } finally {
            // Releasing a reference-counted lock that is not held throws, so release is skipped
            // when the count is already zero.
            if (getWakeLock(this).isHeld()){
                try{
                    getWakeLock(this).release();
                }catch(Exception e){
                    AppLogger.debug("", "Exception caused while releasing lock");
                    if (AppLogger.logsOn) e.printStackTrace();
                }

            }
        }
    }

    abstract void doWork(Intent intent);
}
