package com.soltetix.contour;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.soltetix.contour.it.R;

import manager.ReminderManager;

/** The app's prompts on the activity in front. */
public class DialogHelper {
    /** Minutes until a snoozed reminder comes again. */
    static final int SNOOZE_MINUTES = 10;

    /**
     * The reminder's message with Snooze, which arms the reminder again in SNOOZE_MINUTES, and OK,
     * which closes it. Nothing shows while no activity of the app is in front.
     */
    public void showSnoozePromptDialog(int kind, String message, final String id, boolean fromEditView) {
        Activity activity = AppContext.getInstance().getCurrentActivity();
        if (activity == null || activity.isFinishing())
            return;
        final String text = message;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.comm_onyxbtn)
                .setMessage(message)
                .setNegativeButton(R.string.snooze, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ReminderManager.getInstance(activity).snoozeReminder(id, text, SNOOZE_MINUTES);
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
