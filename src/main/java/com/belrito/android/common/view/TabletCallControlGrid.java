package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.module.CallFunctionManager;

import java.util.Map;
import java.util.TreeMap;

import org.belrito.android.R;

/**
 * A grid with call control buttons.
 */
public class TabletCallControlGrid extends LinearLayout {

    private TreeMap<Integer, CallControlGridButton> availableButtonsMap;
    private TreeMap<Integer, CallControlGridButton> visibleButtonsMap;

    /**
     * Slots 1 to 4 map to button1 through button4. button5 is always the overflow button.
     */
    private static final int BUTTON_LEFT = 1;
    private static final int BUTTON_CENTER_LEFT = 2;
    private static final int BUTTON_CENTER_RIGHT = 3;
    private static final int BUTTON_RIGHT = 4;

    private ImageButton btn_endcall;
    private CallControlGridButton button1, button2, button3, button4, button5;

    /**
     * The layout is inflated into this view first, and then the button fields are looked up and
     * filled.
     */
    public TabletCallControlGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.availableButtonsMap = new TreeMap<Integer, CallControlGridButton>();
        this.visibleButtonsMap = new TreeMap<Integer, CallControlGridButton>();

        LayoutInflater.from(context).inflate(R.layout.tablet_call_control_grid, this, true);
        initView();
    }

    private void initView() {
        btn_endcall = (ImageButton) findViewById(R.id.btn_endcall);
        btn_endcall.setTag(14);

        button1 = (CallControlGridButton) findViewById(R.id.button1);
        button2 = (CallControlGridButton) findViewById(R.id.button2);
        button3 = (CallControlGridButton) findViewById(R.id.button3);
        button4 = (CallControlGridButton) findViewById(R.id.button4);
        button5 = (CallControlGridButton) findViewById(R.id.button5);

        rebuild();
    }

    /**
     * Populates the grid with the current visible buttons set.
     */
    public void rebuild() {
        // The functions are read again on every rebuild. The keys come in ascending order and give
        // the slot order.
        TreeMap<Integer, Integer> availableButtons = CallFunctionManager.getInstance().getVisibleCallControlFunctions();

        // Reset the grid buttons before assigning the current functions
        visibleButtonsMap.clear();
        // Clearing the tag and function stops findViewWithTag() from matching a function the slot
        // no longer has. INVISIBLE keeps each slot's space in the layout. button5 is not reset.
        for (CallControlGridButton gridButton : new CallControlGridButton[] { button1, button2, button3, button4 }) {
            gridButton.setTag(null);
            gridButton.setFunction(-1);
            gridButton.setVisibility(View.INVISIBLE);
        }

        int currentButton = 1;
        for (int key : availableButtons.keySet()) {
            CallControlGridButton button = null;
            int iconId = -1;
            boolean isToggle = false;
            Integer function = availableButtons.get(key);

            // Switching on the Integer unboxes it, so a null function throws a
            // NullPointerException.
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
                iconId = R.drawable.call_btn_novideo;
                break;
            }

            // Determine which button corresponds to the current one
            switch (currentButton) {
            case BUTTON_LEFT:
                button = button1;
                break;

            case BUTTON_CENTER_LEFT:
                button = button2;
                break;

            case BUTTON_CENTER_RIGHT:
                button = button3;
                break;

            case BUTTON_RIGHT:
                button = button4;
                break;
            }

            // Add button to visible list
            if (button != null) {
                button.setIcon(iconId);
                button.setToggle(isToggle);
                button.setFunction(function);
                button.setTag(function);
                // update() is needed to apply the new icon and toggle state to the view.
                button.update();
                button.setVisibility(View.VISIBLE);
                // Only the filled slots are stored here, so the icon and toggle setters ignore
                // empty slots.
                visibleButtonsMap.put(key, button);
            }

            // Advance to next button
            currentButton++;
        }

        // Add the Overflow button
        button5.setIcon(R.drawable.incall_overflow);
        button5.setToggle(false);
        // The overflow button uses function and tag 13, so setButtonEnabled() and
        // setButtonSelected() can reach it. It is not in visibleButtonsMap, so setButtonIcon() and
        // setButtonToggle() never change it.
        button5.setFunction(13);
        button5.setTag(13);
    }

    // Interface

    /**
     * Enables or disables a button in the grid.
     * 
     * @param function The function ID of the requested button
     * @param isEnabled true to enable the grid button, false to disable it
     */
    public void setButtonEnabled(int function, boolean isEnabled) {
        // Empty slots have a null tag and are never matched.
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
        for (Map.Entry<Integer, CallControlGridButton> entry : visibleButtonsMap.entrySet()) {
            if (function == entry.getValue().getFunction()) {
                entry.getValue().setIcon(iconId);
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
        // All five buttons keep this listener across rebuilds, because rebuild() reuses the same
        // views.
        btn_endcall.setOnClickListener(l);
        button1.setOnClickListener(l);
        button2.setOnClickListener(l);
        button3.setOnClickListener(l);
        button4.setOnClickListener(l);
        button5.setOnClickListener(l);
    }
}
