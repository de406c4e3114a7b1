/*
 * After the device boots, logs the event to the user profile when one exists, then asks
 * ReminderManager to reschedule its regular, event and report reminders.
 */
package com.soltetix.contour.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;

import com.soltetix.contour.AppContext;

import app.chart.AppLogger;

import manager.ReminderManager;

public class OnBootReceiver extends BroadcastReceiver {
    private static final String logTag = ComponentInfo.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.debug("OnBootReceiver.onReceive()", " ================== BOOT COMPLETED =========================");
        if(AppContext.getInstance().getUserProfile()!=null)
        {
            AppContext.getInstance().getUserProfile().logMessage(5, "ANDROID", 21,"OnBootReceiver.onReceive()");
        }
        // Alarms registered with AlarmManager are cleared by a reboot, so each set is scheduled
        // again here.
        ReminderManager.getInstance(context).rescheduleReminders();
        ReminderManager.getInstance(context).rescheduleEventReminders();
        ReminderManager.getInstance(context).rescheduleReportReminders();

    }
}
