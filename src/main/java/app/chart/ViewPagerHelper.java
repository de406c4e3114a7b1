/*
 * Connects a dialog's navigationLeft and navigationRight views to a pager: each tap moves one
 * page. A page listener keeps the arrows visible only where there is a page in that direction. The
 * arrows are set once at attach time for the starting page and then on every page change.
 */
package app.chart;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.soltetix.contour.it.R;

/** Joins a dialog's left and right arrows to its pager: they page through, hidden at the ends. */
public class ViewPagerHelper {

    public static void attach(final ViewPager pager, Dialog dialog, final int count, Context context) {
        // The dialog's content must already contain both arrow views, because their click
        // listeners are set at once.
        final View left = dialog.findViewById(R.id.navigationLeft);
        final View right = dialog.findViewById(R.id.navigationRight);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At page 0 this asks for -1, which ViewPager clamps to 0; the left arrow is
                // hidden there anyway.
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });
        ViewPager.SimpleOnPageChangeListener arrows = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                left.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
                // count is captured when attach runs, so later changes to the adapter do not move
                // the end: with count 5, page 4 hides the right arrow.
                right.setVisibility(position < count - 1 ? View.VISIBLE : View.INVISIBLE);
            }
        };
        // Added rather than set, so other page listeners keep working; calling attach twice adds a
        // second one.
        pager.addOnPageChangeListener(arrows);
        // The listener only hears later page changes, so it is called once by hand for the
        // starting page.
        arrows.onPageSelected(pager.getCurrentItem());
    }
}
