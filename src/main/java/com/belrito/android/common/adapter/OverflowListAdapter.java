package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for the overflow (popup) menus: the items of a {@link DialogListAdapter}
 * shown in white text on the dark popup panel.
 */
public class OverflowListAdapter extends DialogListAdapter {

    public OverflowListAdapter(Context context, List<DialogListItem> items) {
        // The row layout is the same as in dialogs; only the text colour differs.
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        // Opaque white for enabled items, opaque grey for disabled ones. It is set on every call
        // because recycled rows keep their last colour.
        text.setTextColor(getItem(position).isEnabled() ? 0xFFFFFFFF : 0xFF808080);
        return view;
    }
}
