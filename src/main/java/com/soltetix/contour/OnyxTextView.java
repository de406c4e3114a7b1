package com.soltetix.contour;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/** The app's text view, in its font. */
public class OnyxTextView extends TextView {
    private static Typeface typeface;

    public OnyxTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (typeface == null)
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/avenir-roman.otf");
        setTypeface(typeface);
    }
}
