/*
 * Shows CheckedListItem entries as checkable text rows, reusing inflated rows through a Holder
 * kept in each row's tag. Each bind sets the text from the item's string resource and the check
 * mark from its checked flag. A change made with setChecked therefore shows on the next redraw.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

import org.belrito.android.R;

public class CheckedListAdapter extends ArrayAdapter<CheckedListItem> {

    private List<CheckedListItem> items;

    public CheckedListAdapter(Context ctx, List<CheckedListItem> checkedItems) {
        super(ctx, R.layout.checked_list_item_general, checkedItems);

        this.items = checkedItems;
    }


    @Override
    public View getView(final int i, View convertView, ViewGroup parent) {

        Holder holder = null;

        if (convertView == null) {
            holder = new Holder();
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.checked_list_item_general, null);

            holder.itemText = (CheckedTextView) convertView.findViewById(R.id.checkedTextView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        CheckedListItem listItem = items.get(i);
        // Both the text and the check state are set on every bind, so a recycled row carries
        // nothing over from its previous item.
        holder.itemText.setText(listItem.getStringId());
        holder.itemText.setChecked(listItem.isChecked());

        return convertView;
    }


    private static class Holder {
        CheckedTextView itemText;
    }


    @Override
    public int getCount() {
        // Reads the same list that was passed to the super constructor, so the count and items
        // match what the base adapter holds.
        return items.size();
    }


    @Override
    public CheckedListItem getItem(int position) {
        return items.get(position);
    }
}
