/*
 * Does the work queued by OnAlarmReceiver on the background thread of JobIntentService. When the
 * app is alive it hands the reminder to ReminderNotificationReciever by broadcast. Otherwise it
 * posts a high-priority notification that opens MainActivity with the reminder extras, and tells
 * ReminderManager the reminder was notified. In both cases it then deletes the smart reminder if
 * exhausted when a diabetes type was given. ReminderServiceBase wraps doWork so the alarm's wake
 * lock is released afterwards.
 */
package com.soltetix.contour.reminders;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.it.R;

import app.chart.AppLogger;
import app.chart.DateUtils2;

import store.ReminderStore;

import manager.AppState;
import manager.ReminderManager;

public class ReminderService extends ReminderServiceBase {

    private ReminderStore reminderStore;

    public ReminderService() {
        super("ReminderService");
    }

    @Override
    void doWork(Intent intent) {
        AppLogger.debug("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& ReminderService", "Doing work.");
        String id = intent.getExtras().getString("reminder_id");
        String messageText = intent.getExtras().getString("reminder_message");
        // The prefixed form is used only as notification text for non-IMB reminders; the broadcast
        // and the activity receive messageText without the prefix.
        String message = DateUtils2.getString(R.string.comm_remindertime, getApplicationContext())+" "+messageText;
        boolean isSetFromEditView = intent.getExtras().getBoolean("reminder_source");
        boolean isIMBReminder = intent.getExtras().getBoolean("reminder_imb");
        int diabetesType = intent.getExtras().getInt("diabetes_type", 0);
        AppLogger.debug("ReminderService", "Doing work. issetfromeditview : "+isSetFromEditView);

        boolean isAlive = AppState.isAppAlive();

        // Marks IMB ids with whether AppState reported the app alive: "IMB;a;7;b;c;daily;3"
        // becomes "...;3;0" when alive and "...;3;1" otherwise. The longer id is used for the
        // broadcast, the notification tag and the ReminderManager calls.
        if(id != null && id.startsWith("IMB")){
            id += isAlive ? ";0" : ";1";
        }
        if(isAlive){
            AppLogger.debug("ReminderService.doReminderWork()", " Sending local broadcast");
            Intent localReminderIntent = new Intent(this, ReminderNotificationReciever.class);
            localReminderIntent.setAction("com.soltetix.contour.reminders.localbroadcast");
            localReminderIntent.putExtra("reminder_id", id);
            localReminderIntent.putExtra("reminder_message",messageText);
            localReminderIntent.putExtra("reminder_source", isSetFromEditView );
            localReminderIntent.putExtra("reminder_imb", isIMBReminder );

            // The follow-up flag and diabetes type are not forwarded on this path.
            sendBroadcast(localReminderIntent);
            AppLogger.debug("ReminderService.doReminderWork()", " Sent local broadcast");
        }else{
            Intent activityIntent = new Intent(this, MainActivity.class);
            activityIntent.setAction("Reminders");
            activityIntent.putExtra("reminder_id", id);
            activityIntent.putExtra("reminder_imb", isIMBReminder);
            activityIntent.putExtra("reminder_source", isSetFromEditView);
            activityIntent.putExtra("reminder_message", messageText);
            activityIntent.putExtra("imb_notification_type_followup",
                    intent.getExtras().getBoolean("imb_notification_type_followup"));
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code is the id's hash, so reminders with different ids get separate
            // PendingIntents instead of updating one another; FLAG_ONE_SHOT lets each be sent
            // once.
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(this, id.hashCode(), activityIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        CharSequence title = getString(R.string.comm_onyxbtn);
        CharSequence text = isIMBReminder ? messageText : message;
            Bitmap largeIconBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);


            // The channel id must match the one created below for Android O and later.
            NotificationCompat.Builder builder= new NotificationCompat.Builder(this.getApplicationContext(),"Contour_Channel")
                    .setSmallIcon(R.drawable.ic_status_bar)
                    .setTicker(title)
                    .setWhen(0)
                    .setLargeIcon(largeIconBmp)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingIntent)
                    .setContentText(text);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL ;
        notification.defaults |= Notification.DEFAULT_SOUND;


            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists has no effect, so repeating this on each
            // notification does no harm.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel("Contour_Channel", "Contour", importance);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            // Tagged with the id and number 0, so a later notification for the same id replaces
            // this one rather than adding another.
            mNotificationManager.notify(id, 0, notification);



            // These calls happen only when the notification was posted, not after the broadcast
            // path.
            ReminderManager.getInstance(this).onReminderNotified(id);
            if(id.startsWith("IMB")){
                ReminderManager.getInstance(this).onImbReminderNotified(id);
            }
        }

        // delete the smart reminder if it is exhausted, when a diabetes type was given
        if(diabetesType > 0 && AppContext.getInstance().getUserProfile() != null){
            AppContext.getInstance().getUserProfile().deleteSmartReminderIfExhausted();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once per service instance when it is created, before any work is handled.
        reminderStore = ReminderStore.getInstance(this);
    }
}
