/*
 * Handles the local broadcast that ReminderService sends while the app is alive. For a non-null
 * message it passes the id to the user profile's timer record and, for reminders not treated as
 * IMB, shows the snooze prompt dialog.
 */
package com.soltetix.contour.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltetix.contour.AppContext;

import app.chart.AppLogger;

public class ReminderNotificationReciever extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.debug("ReminderNotificationReciever.onReceive()","intent action : "+intent.getAction());
        AppContext.getInstance().getUserProfile().logMessage(5, "ANDROID", 21,"ReminderNotificationReciever.onReceive() intent action : "+intent.getAction());

        // Broadcasts with any other action are ignored.
        if(intent.getAction().equals("com.soltetix.contour.reminders.localbroadcast")){
            String reminderMessage = intent.getStringExtra("reminder_message");
            String id = intent.getStringExtra("reminder_id");
            boolean setFromEditView = intent.getBooleanExtra("reminder_source",false);
            // check isIMBReminder before showing the task in a dialog
            boolean isIMBReminder = intent.getBooleanExtra("reminder_imb",false);

            // Any id containing ";" counts as IMB whatever the extra says; ReminderService appends
            // ";0" or ";1" to ids starting with "IMB", so those always match.
            if(id.contains(";")){
                isIMBReminder = true;
                AppLogger.debug("ReminderNotificationReciever.onReceive()","IMB Reminder");
            }
            AppContext.getInstance().getUserProfile().logMessage(5, "ANDROID", 21,"ReminderNotificationReciever.onReceive() Local Reminder Broadcast Received. isSetFromEditView : "+setFromEditView + " isIMBReminder : "+isIMBReminder);
            AppLogger.debug("ReminderNotificationReciever.onReceive()", " LOCAL REMINDER BROADCAST RECEIVED isSetFromEditView : "+setFromEditView + " isIMBReminder : "+isIMBReminder);

            if(reminderMessage != null){
                // This runs for IMB reminders too; only the dialog below is limited to non-IMB
                // ones.
                AppContext.getInstance().getUserProfile().writeNotifyCriticalLowHighTimer(id);
                if(!isIMBReminder){
                    AppContext.getInstance().getDialogHelper().showSnoozePromptDialog(0, reminderMessage, id, setFromEditView);
                }
            }
        }
    }
}
