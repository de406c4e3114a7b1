/*
 * Turns an alarm broadcast into queued reminder work. onReceive drops a second delivery of the
 * same reminder id within two seconds. It then builds the message: for ids starting with "IMB" it
 * is composed from the semicolon-separated id, otherwise it is read from the extras. The message
 * is decoded through the current MainActivity, and the next alarm is scheduled when the reminder
 * repeats. Finally it acquires the shared wake lock from ReminderServiceBase and enqueues
 * ReminderService, whose base releases that lock after its work. The dedup fields are static, so
 * every receiver instance in the process shares them.
 */
package com.soltetix.contour.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.it.R;

import app.chart.AppLogger;
import app.chart.DateUtils2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import data.ReminderTypes;

import manager.ReminderManager;

public class OnAlarmReceiver extends BroadcastReceiver {
    private static final String logTag = ComponentInfo.class.getCanonicalName();
    private static String lastReminderId; // For deduplication
    private static long lastAlarmTime;   // For deduplication

    /**
     * Parses time as 24-hour "HH:mm" and renders it with DateUtils as a time-only string in the
     * app's language, so "14:30" may come back as "2:30 PM" on a 12-hour device; on a
     * ParseException the input is returned unchanged.
     */
    private String formatTime(String time, Context context){
        //convert time to a known 24Hr format. Note that the 24hr format (symbol HH) is required for the date parse
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        try {
            Date date = dateFormat.parse(time);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(date.getTime());
            //get current locale. Need to set the default locale because DateUtils.formatDateTime works on the default locale
            //instead of the language of the current app
            Locale currentLocale = Locale.getDefault();
            Locale.setDefault(new Locale(AppContext.getInstance().getLocale().getLanguage(), currentLocale.getCountry()));
            time = DateUtils.formatDateTime(context, cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
        } catch (ParseException e) {
            if (AppLogger.logsOn) e.printStackTrace();
        }
        return time;
    }
    /**
     * Returns "" for ids not starting with "IMB". Otherwise the id is split on ";", with field 2
     * the numeric reminder type, field 5 the recurrence and field 6 the weekday for daily ones.
     * For example "IMB;a;7;b;c;daily;3" gives type 7, daily, weekday 3, so the message for type 7
     * on day 3 is filled with the start and end times from the bundle.
     */
    private String buildReminderText(String id, Context context, Bundle b) {

        String message = "";

        if (id.startsWith("IMB")) {

            String[] f = id.split(";");

            boolean recurrenceType = f[5].equals("daily");

            int reminderType = Integer.parseInt(f[2]);


            if (recurrenceType) {
                int weekDay = f[6].matches("\\d+") ? Integer.parseInt(f[6]) : Calendar.WEDNESDAY;

                int messageId = ReminderTypes.getMessageId(reminderType, weekDay);

                String baseMessage = DateUtils2.getString(messageId, context);
                // Only types 7 and 8 get two time arguments, and those times come from the bundle
                // extras, not from the id.
                if(reminderType == 7 || reminderType ==8){
                    String time1 = b.getString("reminder_tod_start_time");
                    String time2 = b.getString("reminder_tod_end_time");
                    time1 = formatTime(time1, context);
                    time2 = formatTime(time2, context);
                    message = String.format(baseMessage, time1, time2);
                }else{
                    message = baseMessage;
                }
            } else {
                // Non-daily types 1 and 2 use the message looked up with weekday 5; isFollowUp
                // treats these same two types as not follow-ups.
                if(reminderType == 2 || reminderType == 1){
                    int messageId = ReminderTypes.getMessageId(reminderType, 5);
                    message = DateUtils2.getString(messageId, context);
                }else{

                    int messageId = ReminderTypes.getMessageId(reminderType, 0);
                    String messageTitle = DateUtils2.getString(messageId, context);
                    // Types 20 and 21 fill the title with the last id field, formatted by
                    // DateUtils2, before the title is wrapped in the patterns-info message.
                    if(reminderType ==20 || reminderType == 21){
                        String time1 = DateUtils2.formatText(f[f.length - 1], context);
                        messageTitle = String.format(messageTitle, time1);
                    }
                    message = String.format(DateUtils2.getString(R.string.patternsinfoavailabale, context), messageTitle);
                }

            }
        }


        return message;
    }

    /**
     * True only for "IMB" ids that are neither daily nor type 1 or 2, the same split
     * buildReminderText uses for its wrapped message; a short id or a non-numeric type is caught
     * and yields false.
     */
    private boolean isFollowUp(String reminderId) {
        if (reminderId == null || !reminderId.startsWith("IMB")) return false;

        try {
            final String[] p = reminderId.split(";");
            final int type = Integer.parseInt(p[2]);
            final boolean daily = p[5].equals("daily");
            final boolean immediate = (type == 2 || type == 1);
            return !daily && !immediate;
        } catch (Exception ignore) {}
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.debug(logTag,"FILTER1 &&&&&&&&&&&&&&&&&&&&&&&&& Received wake up from alarm manager. at : " + Calendar.getInstance().getTime().toString());

        Bundle bundle = intent.getExtras();
        String reminderId = bundle.getString("reminder_id");

        // DEDUPLICATION
        if (lastReminderId != null && lastReminderId.equals(reminderId)
                && (System.currentTimeMillis() - lastAlarmTime) < 2000) { // 2-second window
            return; // Drop duplicate
        }
        // Recorded before any further work, so a second broadcast for this id within 2000 ms is
        // dropped even if the first one fails later in this method.
        lastReminderId = reminderId;
        lastAlarmTime = System.currentTimeMillis();
        String reminderMessage;
        if(reminderId.startsWith("IMB")){
            reminderMessage = buildReminderText(reminderId, context, bundle);

        }else{
            reminderMessage = bundle.getString("reminder_message");
        }
        // The current activity must be a MainActivity here, since it is cast and used to decode
        // every message.
        MainActivity activity = (MainActivity)AppContext.getInstance().getCurrentActivity();
        reminderMessage = activity.decodeFromNonLossyAscii(reminderMessage);
        boolean isSetFromEditView = bundle.getBoolean("reminder_source");
        boolean repeat = bundle.getBoolean("reminder_is_recursive");
        boolean isIMBReminder = bundle.getBoolean("reminder_imb");
        int diabetesType = bundle.getInt("diabetes_type", 0);

        // set up the next alarm if this reminder repeats itself on a regular basis
        if (repeat) {
            long interval = bundle.getLong("reminder_interval");
            bundle.getLong("reminder_time");

            Calendar c = Calendar.getInstance();
            Calendar nextAlarm = ReminderManager.nextAlarmTime(c, interval);

            AppLogger.debug(logTag, "FILTER1 : Recursive Alarm Time : " + nextAlarm.getTime());
            ReminderManager reminderManager = ReminderManager.getInstance(context);
            reminderManager.scheduleRepeatingReminder(reminderId, nextAlarm, interval, reminderMessage);
        }

        // WAKELOCK
        ReminderServiceBase.acquireWakeLock(context);

        // The lock taken just above stays held until ReminderServiceBase.onHandleWork finishes,
        // keeping the device awake between this receiver returning and the job running.
        Intent service = new Intent(context, ReminderService.class);
        service.putExtra("reminder_id", reminderId);
        service.putExtra("reminder_message",reminderMessage);
        service.putExtra("reminder_source", isSetFromEditView);
        service.putExtra("reminder_imb", isIMBReminder);
        service.putExtra("imb_notification_type_followup", isFollowUp(reminderId));
        // Left out when zero or missing, which ReminderService reads back as 0 and so skips its
        // smart-reminder cleanup.
        if (diabetesType > 0) service.putExtra("diabetes_type", diabetesType);
        ReminderServiceBase.enqueueReminder(context, service);
}
}
