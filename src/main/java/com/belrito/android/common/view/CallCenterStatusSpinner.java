package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The call center (ACD) status spinner: the "unchanged item selected" listener hears
 * every choice the user makes, also the choice of the status already selected, and
 * not the selections the code sets with {@link #setSelection(int, boolean)}.
 */
public class CallCenterStatusSpinner extends Spinner {

    private OnItemSelectedListener unchangedItemSelectedListener;

    public CallCenterStatusSpinner(Context context) {
        super(context);
    }

    public CallCenterStatusSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallCenterStatusSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Null stops the notifications.
     */
    public void setOnUnchangedItemSelectedListener(OnItemSelectedListener listener) {
        this.unchangedItemSelectedListener = listener;
    }

    /** The drop down calls this one for the user's choice. */
    @Override
    public void setSelection(int position) {
        // The Spinner's own OnItemSelectedListener fires only when the position changes. This
        // listener is told on every call, also for the status already selected.
        super.setSelection(position);
        if (unchangedItemSelectedListener != null) {
            unchangedItemSelectedListener.onItemSelected(this, getSelectedView(), position,
                    getItemIdAtPosition(position));
        }
    }
}
