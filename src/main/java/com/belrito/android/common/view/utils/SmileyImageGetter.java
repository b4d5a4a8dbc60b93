/*
 * Turns image sources met by Android's Html parser into smiley drawables. Each key is looked up
 * through SmileyHelper, and a match is loaded from the held context and sized to a square taken
 * from a dimension resource.
 */
package com.belrito.android.common.view.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;

import com.belrito.android.common.chat.Smiley;
import com.welmelin.android.common.util.SmileyHelper;

import org.belrito.android.R;

public class SmileyImageGetter implements Html.ImageGetter {

    private Context context = null;
    private int smileyBounds;

    public SmileyImageGetter(Context context) {
        this.context = context;
        // Read once here so every drawable returned shares one square size; the float dimension is
        // truncated to whole pixels.
        smileyBounds = (int) context.getResources().getDimension(R.dimen.smiley_bounds);
    }

    /*
     * Returns the smiley drawable for the given key, or null if no smiley matches.
     */
    @Override
    public Drawable getDrawable(final String key) {
        final Smiley smiley = SmileyHelper.findSimelyByKey(key);
        Drawable smileyDrawable = null;
        if (smiley != null) {
            smileyDrawable = ContextCompat.getDrawable(context, smiley.getDrawableResId());
            smileyDrawable.setBounds(0, 0, smileyBounds, smileyBounds);
        }
        return smileyDrawable;
    }
}
