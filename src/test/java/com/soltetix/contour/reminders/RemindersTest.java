/*
 * Robolectric tests that follow a reminder from its armed alarm to what the user sees.
 * ReminderManager arms alarms in the shadowed AlarmManager. fire takes an alarm's saved intent and
 * hands it to OnAlarmReceiver, the JobScheduler shadow catches the receiver's work for
 * ReminderService in the static work list, and runService runs that work. Whether the service
 * posts a notification or shows a snooze prompt depends on AppState, so setUp first marks every
 * activity paused, and tests that want the foreground start MainActivity before running the
 * service. OnBootReceiver is checked after every alarm has been cancelled.
 */
package com.soltetix.contour.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import manager.AppState;
import manager.ReminderManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemindersTest.CapturingJobScheduler.class)
public class RemindersTest {
    /** The work that the receiver hands to ReminderService, caught where JobScheduler takes it. */
    private static final List<Intent> work = new ArrayList<>();

    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class CapturingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        // The list is static and shared by every test, so it is emptied first, and fire returns
        // its last entry.
        work.clear();
        app.getSharedPreferences("settings", 0).edit().putBoolean("shealthAsked", true).commit();
        // Activities that earlier tests of this process left resumed are not in front any more.
        while (AppState.isAppAlive())
            AppState.onActivityPaused();
        // The shadowed AlarmManager exposes the alarms that ReminderManager arms.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Arms a reminder and delivers its alarm as AlarmManager does; returns the service's work. */
    private Intent fire(String id, long interval, String message, String... times) {
        // Arms the reminder starting now. The interval is used when the reminder is armed again,
        // as the hourly test checks.
        ReminderManager.getInstance(app).scheduleRepeatingReminder(id, Calendar.getInstance(), interval, message);
        Intent alarm = alarmFor(id).getSavedIntent();
        // When times are given, both times[0] and times[1] must be present, and they become the
        // time-of-day window extras that the smart reminder texts use.
        if (times.length > 0)
            alarm.putExtra("reminder_tod_start_time", times[0]).putExtra("reminder_tod_end_time", times[1]);
        // The receiver is called directly with the alarm's saved intent, as AlarmManager would
        // deliver it, and fire returns null if it enqueued nothing.
        new OnAlarmReceiver().onReceive(app, alarm);
        return work.isEmpty() ? null : work.get(work.size() - 1);
    }

    /** The armed alarm of that reminder: its intent, and when it goes off in its creator. */
    private org.robolectric.shadows.ShadowPendingIntent alarmFor(String id) {
        // Matches on the reminder_id extra of each pending intent. When no alarm carries that id
        // it returns null, which a caller would hit as a NullPointerException.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (id.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("reminder_id")))
                return shadowOf(alarm.operation);
        }
        return null;
    }

    private boolean armedAt(long time) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // A two-second tolerance on either side covers the time that passes between scheduling
            // and the test's own call to System.currentTimeMillis.
            if (Math.abs(alarm.getTriggerAtMs() - time) < 2000)
                return true;
        }
        return false;
    }

    private static void runService(Intent intent) {
        // The service is created through Robolectric and its onHandleWork is called directly,
        // without JobScheduler; idling the looper then lets any dialog it posts appear.
        Robolectric.setupService(ReminderService.class).onHandleWork(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void inTheBackgroundTheReminderIsANotificationThatOpensTheApp() {
        // No activity is resumed after setUp, so the service posts a notification rather than a
        // prompt.
        Intent intent = fire("pills", 0, "Take your pills");
        runService(intent);

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Reminder: Take your pills", shadowOf(posted.get(0)).getContentText().toString());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("Reminders", open.getAction());
        // Starting MainActivity with the notification's intent, whose action is Reminders, shows
        // the reminder message in an alert dialog.
        Robolectric.buildActivity(MainActivity.class, open).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("Take your pills", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void inTheForegroundTheReminderIsASnoozePromptAndSnoozeArmsItAgain() {
        // A resumed MainActivity makes AppState report the app alive, so the service prompts
        // instead of notifying.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = fire("walk", 0, "Go for a walk");
        runService(intent);

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Go for a walk", shadowOf(prompt).getMessage().toString());
        int armed = alarms.getScheduledAlarms().size();
        // The negative button snoozes: it arms one more alarm at 10 * 60000 = 600000 ms from now.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(armed + 1, alarms.getScheduledAlarms().size());
        assertTrue(armedAt(System.currentTimeMillis() + 10 * 60000));
    }

    @Test
    public void aRepeatingReminderIsArmedAgainAndADuplicateWithinTwoSecondsIsDropped() {
        long hour = 60 * 60 * 1000;
        // Once its alarm fires, a reminder with a one-hour interval is armed again one hour ahead.
        fire("hourly", hour, "Check");
        assertTrue(armedAt(System.currentTimeMillis() + hour));
        Intent again = alarmFor("hourly").getSavedIntent();
        // Delivering the same alarm intent again right away adds no work, so the list still holds
        // only the item from the first delivery.
        new OnAlarmReceiver().onReceive(app, again);
        assertEquals(1, work.size());
    }

    @Test
    public void afterBootRemindersAreArmedAgainButOneTimeRemindersThatWereShownAreDropped() {
        ReminderManager manager = ReminderManager.getInstance(app);
        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR_OF_DAY, -5);
        // plain repeats every two hours starting five hours ago, and missed is a one-time reminder
        // that never fired.
        manager.scheduleRepeatingReminder("plain", past, 2 * 60 * 60 * 1000, "a");
        manager.scheduleRepeatingReminder("missed", past, 0, "c");
        // A smart one-time reminder is fired and run while no activity is resumed, and then walk
        // is fired and run with MainActivity resumed.
        runService(fire("IMB;1;1;a;b;once;0", 0, "b"));
        Robolectric.buildActivity(MainActivity.class).setup();
        runService(fire("walk", 0, "Go for a walk"));
        // The scheduled list is copied first because cancel changes it during the loop, and
        // afterwards no alarm is armed.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms()))
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);

        new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Only plain and missed come back. plain goes to its first time after now: from -5 h,
        // adding 2 h gives -3 h, 4 h gives -1 h and 6 h gives +1 h. missed keeps its original time
        // of five hours ago.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertTrue(armedAt(past.getTimeInMillis() + 3 * 2 * 60 * 60 * 1000));
        assertTrue(armedAt(past.getTimeInMillis()));
    }

    @Test
    public void smartReminderTextsFollowTheirTypeAndFollowUpsAreMarked() {
        // The message argument is empty in every case, so the text in the reminder_message extra
        // is built from the id. The window extras 07:00 and 09:30 appear in it without a leading
        // zero.
        Intent between = fire("IMB;1;7;a;b;daily;2", 0, "", "07:00", "09:30");
        String text = between.getStringExtra("reminder_message");
        assertTrue(text, text.startsWith("Test your blood glucose between 7:00") && text.contains("9:30"));
        assertEquals("Time for your weekend test", fire("IMB;2;3;a;b;daily;7", 0, "").getStringExtra("reminder_message"));
        Intent now = fire("IMB;3;1;a;b;once;0", 0, "");
        assertEquals("Time to test your blood glucose", now.getStringExtra("reminder_message"));
        // Each followup check passes the opposite of the expected value as its default, so it
        // passes only if the extra was actually set.
        assertFalse(now.getBooleanExtra("imb_notification_type_followup", true));
        Intent pattern = fire("IMB;4;20;a;b;once;0;2026-03-05", 0, "");
        // The date field at the end of the id appears in the message with the month written as a
        // short name.
        assertEquals("New pattern information is available: high readings around Mar 5, 2026", pattern.getStringExtra("reminder_message"));
        assertTrue(pattern.getBooleanExtra("imb_notification_type_followup", false));
    }
}
