package com.soltetix.contour.editview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chart.ItemActionListener;
import app.chart.ReadingListView;

/** The delete button of a manual or loose reading row; a press deletes that row's record. */
public class DeleteTableViewRow extends TextView {
    private int position = -1;

    public DeleteTableViewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ReadingListView list = ReadingListView.of(DeleteTableViewRow.this);
                if (list != null && position >= 0)
                    list.onDeletePressed(position);
            }
        });
    }

    /** Ties the button to the row at this list position. */
    public void bind(int position, int reading, int itemType, int readingType, ItemActionListener listener,
                     RelativeLayout line1, RelativeLayout leftItem, View pill, LinearLayout buttonLayout, DeleteTableViewRow button) {
        this.position = position;
    }
}
