package com.belrito.android.common.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text preference of the settings screens: its summary shows the value, and is the
 * text itself ("" when there is none) until the screen sets another one, so the screens
 * can compare the summaries with their data.
 */
public class EditTextPreference extends android.preference.EditTextPreference {

    public EditTextPreference(Context context) {
        super(context);
    }

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public CharSequence getSummary() {
        // A summary the screen has set always wins.
        CharSequence summary = super.getSummary();
        if (summary == null) {
            String text = getText();
            // Null text becomes "", so this never returns null.
            summary = text == null ? "" : text;
        }
        return summary;
    }
}
