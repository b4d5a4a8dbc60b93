package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.belrito.android.common.listener.OnSpinnerEventsListener;

/**
 * The contact filter spinner. With an {@link OnSpinnerEventsListener} set, a click
 * only tells the listener to open its own drop down, and the listener hears when the
 * spinner's window has the focus back (the drop down closed).
 */
public class ContactFilterSpinner extends Spinner {

    private OnSpinnerEventsListener listener;
    private boolean opened;

    public ContactFilterSpinner(Context context) {
        super(context);
    }

    public ContactFilterSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactFilterSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        if (listener == null) {
            return super.performClick();
        }
        // Set before the listener opens its window, so the focus change when that window closes is
        // reported.
        opened = true;
        listener.onSpinnerOpened();
        // Returning without calling super keeps the Spinner's own popup from opening.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Focus comes back when the listener's drop down closes. The flag makes only a
        // click-opened drop down report closing, and only once.
        if (opened && hasWindowFocus) {
            opened = false;
            // The listener may have been cleared while the drop down was open.
            if (listener != null) {
                listener.onSpinnerClosed();
            }
        }
    }
}
