package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for the lists that dialogs show as menus: one line of text per
 * {@link DialogListItem}, disabled items are shown but can't be clicked.
 */
public class DialogListAdapter extends ArrayAdapter<DialogListItem> {

    public DialogListAdapter(Context context, List<DialogListItem> items) {
        this(context, android.R.layout.simple_list_item_1, items);
    }

    protected DialogListAdapter(Context context, int layoutResId, List<DialogListItem> items) {
        // The row layout must contain a TextView with id android.R.id.text1; both this class and
        // its subclasses look the text up there.
        super(context, layoutResId, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        DialogListItem item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getText());
        view.setEnabled(item.isEnabled());
        return view;
    }

    /**
     * False makes the ListView ask isEnabled for each row, so disabled items can't be clicked.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }
}
