/*
 * Sets itself as the click and long-click handler of every DialpadButton found at any depth below
 * the pad once inflation ends. Each press becomes the first character of the button's tag, which
 * is passed to the OnDialKeyListener. setHasVM only toggles the selected state of the view with id
 * voicemailIcon, if the layout has one.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.belrito.android.R;

/**
 * The dial pad: the {@link DialpadButton}s laid out inside it (each tagged with
 * its key) report their key to the {@link OnDialKeyListener}.
 */
public class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    public interface OnDialKeyListener {
        void onDialpadKeyClicked(char keyChar);

        boolean onDialpadKeyLongClicked(char keyChar);
    }

    private OnDialKeyListener listener;

    public Dialpad(Context context) {
        super(context);
    }

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding runs only here, after the XML children exist, so buttons added later in code get
        // no handlers.
        bindButtons(this);
    }

    private void bindButtons(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof DialpadButton) {
                child.setOnClickListener(this);
                child.setOnLongClickListener(this);
            } else if (child instanceof ViewGroup) {
                bindButtons((ViewGroup) child);
            }
        }
    }

    public void setOnDialKeyListener(OnDialKeyListener listener) {
        this.listener = listener;
    }

    /**
     * Shows on the voice mail key whether voice mail is waiting.
     */
    public void setHasVM(boolean hasVM) {
        View voicemailIcon = findViewById(R.id.voicemailIcon);
        if (voicemailIcon != null) {
            voicemailIcon.setSelected(hasVM);
        }
    }

    /**
     * A null or empty tag yields 0, meaning no key. A tag of "#" yields '#', and "10" yields '1'.
     */
    private static char keyOf(View button) {
        Object tag = button.getTag();
        return tag == null || tag.toString().isEmpty() ? 0 : tag.toString().charAt(0);
    }

    @Override
    public void onClick(View button) {
        char key = keyOf(button);
        if (key != 0 && listener != null) {
            button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            listener.onDialpadKeyClicked(key);
        }
    }

    @Override
    public boolean onLongClick(View button) {
        char key = keyOf(button);
        // Returns false when the button has no key or no listener is set, so the long press is not
        // consumed and the ordinary click follows when the finger lifts.
        return key != 0 && listener != null && listener.onDialpadKeyLongClicked(key);
    }
}
