package com.soltetix.contour.editview;

import android.content.Context;

/** Screen figures for the edit views and rows. */
public class EditViewHelper {
    private static EditViewHelper instance;
    private final Context context;

    private EditViewHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static EditViewHelper getInstance(Context context) {
        if (instance == null)
            instance = new EditViewHelper(context);
        return instance;
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
