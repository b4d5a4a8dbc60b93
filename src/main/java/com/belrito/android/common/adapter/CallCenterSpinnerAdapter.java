/*
 * Feeds a call center status spinner from CallCenterStatusItem entries, showing each item's status
 * string. The closed spinner view can also show an unavailable code after the status;
 * setUnavailableCodeDescription sets it and clearUnavailableCode removes it. The drop-down rows
 * never show it. Both views are inflated fresh on each call.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welmelin.android.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;

public class CallCenterSpinnerAdapter extends ArrayAdapter<CallCenterStatusItem> {

    private LayoutInflater mInflater;
    /**
     * Same list given to the super constructor; getView and getDropDownView index into it
     * directly.
     */
    private List<CallCenterStatusItem> mItems = null;
    private String mUnavailableCode;

    public CallCenterSpinnerAdapter(Context context, ArrayList<CallCenterStatusItem> items) {
        super(context, 0, items);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItems = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.call_center_spinner_layout, parent, false);
        TextView statusTextView = (TextView) view.findViewById(R.id.status);
        statusTextView.setText(mItems.get(position).getStatusStringId());

        // For a code such as "Lunch" the extra line reads "- Lunch". Because views are never
        // reused, a skipped branch leaves that line as the layout defines it.
        if (!StringUtils.isEmpty(mUnavailableCode)) {
            TextView unavailableCode = (TextView) view.findViewById(R.id.unavailable_code);
            unavailableCode.setText("- " + mUnavailableCode);
            unavailableCode.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.call_center_spinner_row_layout, parent, false);
        TextView statusTextView = (TextView) view.findViewById(R.id.call_center_spinner_row);
        statusTextView.setText(mItems.get(position).getStatusStringId());

        return view;
    }

    public void setUnavailableCodeDescription(String code) {
        mUnavailableCode = code;
    }

    /**
     * Stores an empty string, so getView skips the code line from then on. The adapter does not
     * redraw itself here.
     */
    public void clearUnavailableCode() {
        mUnavailableCode = "";
    }
}
