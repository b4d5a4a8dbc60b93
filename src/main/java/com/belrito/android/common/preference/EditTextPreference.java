package com.belrito.android.common.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text preference of the settings screens (the layouts and preference XML name it
 * in this package); the screens keep its summary showing the text.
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
}
