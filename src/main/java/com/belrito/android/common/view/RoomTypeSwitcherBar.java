/*
 * A two-button tab bar that switches between a filter for the user's own room and one for all
 * rooms. Each button carries its filter constant as its tag and sends clicks to onClick, which
 * hands the tag to setCurrentFilter. That method selects and disables the chosen button, enables
 * the other, and reports old and new filter to the listener. Both constructors inflate the layout
 * and call initView, which applies the starting FILTER_UNDEFINED state with neither button
 * selected. Hiding both buttons hides the whole bar.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.view.listener.OnFilterChangeEventListener;

import org.belrito.android.R;

/**
 * This view shows a 2 tab bar with 'myroom' and 'rooms' used for change the filter.
 * 
 */
public class RoomTypeSwitcherBar extends LinearLayout implements View.OnClickListener, OnLanguageChangedListener {
    // Filter types
    public static final int FILTER_UNDEFINED = 0x8;
    /**
     * These values serve both as filter codes and as button tags. Any other value passed to
     * setCurrentFilter deselects both buttons, like FILTER_UNDEFINED.
     */
    public static final int FILTER_MYROOM = 0x10;
    public static final int FILTER_ROOMS = 0x20;
    private Context mContext;
    private OnFilterChangeEventListener mFilterChangedListener;

    private Button btnMyRoom;
    private Button btnRooms;

    /**
     * Starting undefined means the call in initView selects no button and fires no callback.
     */
    private int currentFilter = FILTER_UNDEFINED;

    public RoomTypeSwitcherBar(Context context) {
        super(context);

        mContext = context;

        LayoutInflater.from(context).inflate(R.layout.room_type_switcher_bar, this, true);

        initView();
    }

    /**
     * The constructor that called by Inflater.
     */
    public RoomTypeSwitcherBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        LayoutInflater.from(context).inflate(R.layout.room_type_switcher_bar, this, true);

        initView();
    }

    private void initView() {
        btnMyRoom = (Button) findViewById(R.id.btn_myroom);
        // The tag holds the filter so onClick can read it back as an Integer.
        btnMyRoom.setTag(FILTER_MYROOM);
        btnMyRoom.setOnClickListener(this);

        btnRooms = (Button) findViewById(R.id.btn_rooms);
        btnRooms.setTag(FILTER_ROOMS);
        btnRooms.setOnClickListener(this);

        setCurrentFilter(currentFilter);
    }

    @Override
    public void onLanguageChanged() {
        // Re-applies the localized labels after the language changes; the null checks cover calls
        // made before initView.
        if (btnMyRoom != null) {
            btnMyRoom.setText(R.string.my_room);
        }
        
        if (btnRooms != null) {
            btnRooms.setText(R.string.rooms);
        }
    }

    /**
     * It will set filter for current switch bar.
     * The filter is one of FILTER_UNDEFINED, FILTER_MYROOM or FILTER_ROOMS.
     * 
     * @param filter :
     *            The filter which will be set.
     */
    public void setCurrentFilter(int filter) {
        // The old value is saved before it is overwritten so the listener receives the transition.
        int oldFilter = currentFilter;
        currentFilter = filter;

        switch (currentFilter) {
        case FILTER_MYROOM:
            btnMyRoom.setSelected(true);
            btnRooms.setSelected(false);
            break;
        case FILTER_ROOMS:
            btnMyRoom.setSelected(false);
            btnRooms.setSelected(true);
            break;
        default:
            btnMyRoom.setSelected(false);
            btnRooms.setSelected(false);
            break;
        }

        // The selected tab is disabled, so tapping the active tab again cannot fire another
        // change. For example, after FILTER_ROOMS, btnRooms is disabled and btnMyRoom is enabled.
        btnMyRoom.setEnabled(!btnMyRoom.isSelected());
        btnRooms.setEnabled(!btnRooms.isSelected());

        // callback
        if (mFilterChangedListener != null && currentFilter != FILTER_UNDEFINED) {
            // A change to FILTER_UNDEFINED is never reported. A direct call with the current
            // filter still reports it, with equal old and new values.
            mFilterChangedListener.onFilterChanged(oldFilter, currentFilter);
        }
    }

    public int getCurrentFilter() {
        return currentFilter;
    }

    @Override
    public void onClick(View v) {
        // The cast relies on the Integer tags set in initView.
        setCurrentFilter((Integer) v.getTag());
    }

    public void setFilterChangedListener(OnFilterChangeEventListener filterChangedListener) {
        mFilterChangedListener = filterChangedListener;
    }

    /**
     * Hide the myroom tab button
     */
    public void hideMyRoomFilter() {
        btnMyRoom.setVisibility(View.GONE);
        // The bar itself is hidden only once both tabs are gone.
        if (btnMyRoom.getVisibility() == View.GONE && btnRooms.getVisibility() == View.GONE) {
            setVisibility(View.GONE);
        }
    }

    /**
     * hide the rooms tab button
     */
    public void hideRoomsFilter() {
        btnRooms.setVisibility(View.GONE);
        if (btnMyRoom.getVisibility() == View.GONE && btnRooms.getVisibility() == View.GONE) {
            setVisibility(View.GONE);
        }
    }
}
