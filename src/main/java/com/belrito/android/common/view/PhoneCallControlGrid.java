package com.belrito.android.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.module.CallFunctionManager;
import com.welmelin.android.common.util.ContextUtils;

import java.util.Map;
import java.util.TreeMap;

import org.belrito.android.R;

/**
 * Call control grid of the phone style on the talking page.
 */
public class PhoneCallControlGrid extends LinearLayout {

    private Context context;

    private TreeMap<Integer, CallControlGridButton> availableButtonsMap;
    private TreeMap<Integer, CallControlGridButton> visibleButtonsMap;

    private View spacer_left;
    private View spacer_right;

    private ImageButton btn_endcall;
    private Button btn_transfer_complete;

    /**
     * The context must be an Activity, because rebuild() casts it to post its work on the UI
     * thread. The layout is inflated into this view before initView() looks up its children.
     */
    public PhoneCallControlGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.availableButtonsMap = new TreeMap<Integer, CallControlGridButton>();
        this.visibleButtonsMap = new TreeMap<Integer, CallControlGridButton>();
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.phone_call_control_grid, this, true);
        initView();
    }

    private void initView() {
        spacer_left = findViewById(R.id.spacer_left);
        spacer_right = findViewById(R.id.spacer_right);
        btn_transfer_complete = (Button) findViewById(R.id.btn_transfer_complete);
        // The tag is the transfer function ID, so a click listener can tell this button apart by
        // its tag.
        btn_transfer_complete.setTag(9);

        btn_endcall = (ImageButton) findViewById(R.id.btn_endcall);
        // Tag 14 marks an end-call button. setOnClickListener() looks for this tag inside the
        // dynamic row to decide which end-call button to show.
        btn_endcall.setTag(14);

        // The TreeMap keys come in ascending order and set the button order. The values are the
        // function IDs.
        TreeMap<Integer, Integer> availableButtons = CallFunctionManager.getInstance().getVisibleVideoFunctions();
        CallControlGridButton button = null;

        int currentButton = 1;
        for (int key : availableButtons.keySet()) {
            int iconId = -1;
            boolean isToggle = false;
            Integer function = availableButtons.get(key);

            // Switching on the Integer unboxes it, so a null function throws a
            // NullPointerException. A function with no case here keeps iconId -1 and gets no
            // button.
            switch (function) {
            case 0:
                iconId = R.drawable.call_btn_mute;
                isToggle = true;
                break;

            case 1:
                iconId = R.drawable.call_btn_hold;
                break;

            case 2:
                iconId = R.drawable.call_btn_speaker;
                isToggle = true;
                break;

            case 3:
                iconId = R.drawable.call_btn_addvideo;
                break;

            case 4:
                iconId = R.drawable.call_btn_dialpad;
                break;

            case 5:
                iconId = R.drawable.call_btn_add;
                break;

            case 6:
                iconId = R.drawable.call_btn_swapcall;
                break;

            case 7:
                iconId = R.drawable.call_btn_merge;
                break;

            case 8:
                iconId = R.drawable.call_btn_conference;
                break;

            case 9:
                iconId = R.drawable.call_btn_transfer;
                break;

            case 10:
                iconId = R.drawable.call_btn_conference;
                break;

            case 11:
                iconId = R.drawable.call_btn_participants;
                break;

            case 12:
                iconId = R.drawable.call_btn_addvideo;
                break;

            case 13:
                iconId = R.drawable.incall_overflow;
                isToggle = false;
                break;
            case 18:
                iconId = R.drawable.incall_chat;
                isToggle = false;
            }

            // Create a grid button
            if (iconId != -1) {
                button = new CallControlGridButton(context, iconId, function, isToggle);
            } else {
                button = null;
            }

            // Add button to visible list
            if (button != null) {
                button.setIcon(iconId);
                button.setToggle(isToggle);
                button.setFunction(function);
                button.setTag(function);
                // The button is stored under the same key, so the visible order follows the keys.
                visibleButtonsMap.put(key, button);
            }

            // Advance to next button
            currentButton++;
        }

        // Layout the grid
        rebuild();
    }

    /**
     * Populates the grid with the current visible buttons set.
     */
    public void rebuild() {
        // Buttons must be added from the UI thread
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                // The row is emptied first so that rebuild() can run again without duplicating
                // views.
                LinearLayout dynamic_row = (LinearLayout) findViewById(R.id.dynamic_row);
                dynamic_row.removeAllViews();

                int buttonCount = 0;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                // This is shared by every grid button. The inline end-call button uses weight 1
                // instead.
                params.weight = 2.0f;

                // loop through visible buttons, at most 5 views are added
                for (int key : visibleButtonsMap.keySet()) {
                    // add endcall button as third view when fewer than 5 buttons are visible
                    if (visibleButtonsMap.size() < 5 && buttonCount == 2) {
                        ImageButton endcall = new ImageButton(context);
                        int padding = ContextUtils.translateDimensionToPixels(context, R.dimen.offsetSmall);
                        endcall.setPadding(padding, padding, padding, padding);

                        endcall.setBackgroundResource(R.drawable.button_endvideocall_background);
                        endcall.setMinimumWidth(ContextUtils.translateDIPToPixels(context, 70.0));
                        endcall.setImageResource(R.drawable.incomingcall_reject);
                        endcall.setTag(14);

                        LinearLayout.LayoutParams endcallParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        endcallParams.weight = 1.0f;
                        endcallParams.gravity = Gravity.CENTER;

                        dynamic_row.addView(endcall, endcallParams);

                        // The inline end-call button counts toward the 5-view limit.
                        buttonCount++;
                    }

                    // add button
                    CallControlGridButton button = visibleButtonsMap.get(key);

                    int function = button.getFunction();
                    // The tag is set again on every rebuild so that findViewWithTag() can locate
                    // the button by its function.
                    button.setTag(function);

                    // Buttons past the fifth view stay in visibleButtonsMap but are not attached.
                    // The icon, count and toggle setters still change them.
                    if (buttonCount < 5) {
                        dynamic_row.addView(button, params);

                        buttonCount++;
                    }
                }
            }
        });
    }

    // Interface

    /**
     * Enables or disables a button in the grid.
     * 
     * @param function The function ID of the requested button
     * @param isEnabled true to enable the grid button, false to disable it
     */
    public void setButtonEnabled(int function, boolean isEnabled) {
        // findViewWithTag() only searches attached views, so a button that rebuild() left out of
        // the row is not found and the call does nothing.
        CallControlGridButton button = (CallControlGridButton) findViewWithTag(function);
        if (button != null) {
            button.setEnabled(isEnabled);
        }
    }

    /**
     * Selects a button in the grid.
     * 
     * @param function the function ID of the requested button
     * @param isSelected true to select the grid button, false to deselect it
     */
    public void setButtonSelected(int function, boolean isSelected) {
        CallControlGridButton button = (CallControlGridButton) findViewWithTag(function);
        if (button != null) {
            button.setSelected(isSelected);
        }
    }

    /**
     * Changes a button's icon.
     * 
     * @param function The function ID of the requested button
     * @param iconId The icon ID of the new icon
     */
    public void setButtonIcon(int function, int iconId) {
        // Only the first visible button with a matching function is changed.
        for (Map.Entry<Integer, CallControlGridButton> entry : visibleButtonsMap.entrySet()) {
            if (function == entry.getValue().getFunction()) {
                entry.getValue().setIcon(iconId);
                entry.getValue().update();
                break;
            }
        }
    }

    /**
     * Changes a button's count text.
     * 
     * @param function The function ID of the requested button
     * @param count The count
     */
    public void setButtonCount(int function, int count) {
        for (Map.Entry<Integer, CallControlGridButton> entry : visibleButtonsMap.entrySet()) {
            if (function == entry.getValue().getFunction()) {
                entry.getValue().setCount(count);
                entry.getValue().update();
                break;
            }
        }
    }

    /**
     * Changes a button's toggle status.
     * 
     * @param function The function ID of the requested button
     * @param isToggle true to turn on toggle mode of the button, false to turn it off
     */
    public void setButtonToggle(int function, boolean isToggle) {
        for (Map.Entry<Integer, CallControlGridButton> entry : visibleButtonsMap.entrySet()) {
            if (function == entry.getValue().getFunction()) {
                entry.getValue().setToggle(isToggle);
                entry.getValue().update();
                break;
            }
        }
    }

    /**
     * Registers a callback to be invoked when a button is clicked.
     * 
     * @param l The callback that will run
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        // Call this after the layout is built. A later rebuild() creates a new inline end-call
        // button with no listener, so the listener must be set again.
        btn_transfer_complete.setOnClickListener(l);
        btn_endcall.setOnClickListener(l);
        for (int key : visibleButtonsMap.keySet()) {
            CallControlGridButton button = visibleButtonsMap.get(key);
            button.setOnClickListener(l);
        }
        LinearLayout dynamic_row = (LinearLayout) findViewById(R.id.dynamic_row);
        ImageButton button = (ImageButton) dynamic_row.findViewWithTag(14);
        if (button != null) {
            button.setOnClickListener(l);
            // Only one end-call button is shown at a time. When the row has its own, the fixed one
            // is hidden.
            btn_endcall.setVisibility(View.GONE);
        } else {
            btn_endcall.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of the transfer button and the left spacer is visible. The right spacer is
     * visible only when the transfer button is hidden.
     */
    public void setTransferTalkFirst(boolean hasTransferTalkFirst) {
        btn_transfer_complete.setVisibility(hasTransferTalkFirst ? View.VISIBLE : View.GONE);
        spacer_left.setVisibility(hasTransferTalkFirst ? View.GONE : View.VISIBLE);
        spacer_right.setVisibility(!hasTransferTalkFirst ? View.VISIBLE : View.GONE);
    }

    public void enableTransferTalkFirst(boolean enable) {
        btn_transfer_complete.setEnabled(enable);
    }
}
