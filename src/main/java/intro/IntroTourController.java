/*
 * Adds a centered button to the host view the first time a non-null listener is set. The button
 * calls whatever listener is current at click time, so swapping listeners needs no new overlay.
 * started prevents a second overlay and is never cleared, so a new listener after stop() shows
 * nothing. isRunning follows the overlay, while getStatus follows started.
 */
package intro;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.soltetix.contour.it.R;

import app.chart.MyReadingPortView;

/**
 * The first-start tour: once a listener is set it shows a small overlay over the readings screen
 * whose button asks the listener to add a reading; stop(), or a null listener, ends it.
 */
public class IntroTourController {
    public interface IntroTourListener {
        void onEditRequested();
    }

    private final Context context;
    private final MyReadingPortView host;
    private IntroTourListener listener;
    private Button overlay;
    private boolean started;

    public IntroTourController(Context context, MyReadingPortView host) {
        this.context = context;
        this.host = host;
    }

    public void setListener(IntroTourListener listener) {
        this.listener = listener;
        // Only the first non-null listener builds the overlay; any later one is just stored.
        if (listener != null && !started) {
            started = true;
            overlay = new Button(context);
            overlay.setText(R.string.intro_add_reading);
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, so a listener that was replaced or cleared after the
                    // overlay was built is honoured.
                    if (IntroTourController.this.listener != null)
                        IntroTourController.this.listener.onEditRequested();
                }
            });
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            overlay.setLayoutParams(params);
            host.addOverlay(overlay);
        } else if (listener == null) {
            stop();
        }
    }

    public void stop() {
        // Removed through its parent, whatever view addOverlay attached it to. Setting it to null
        // makes isRunning false and a second stop do nothing.
        if (overlay != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            overlay = null;
        }
    }

    /** Whether the tour was started. */
    public boolean getStatus() {
        return started;
    }

    public boolean isRunning() {
        return overlay != null;
    }
}
