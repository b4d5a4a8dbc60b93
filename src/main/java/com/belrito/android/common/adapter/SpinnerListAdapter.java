/*
 * Binds SpinnerListItem objects to spinner_item_general rows, where a CheckedTextView shows each
 * item's text and checked state. Views are reused through a Holder in the tag. Each bind reads the
 * item afresh, so changes made on the items appear on the next redraw.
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

public class SpinnerListAdapter extends ArrayAdapter<SpinnerListItem> {

	private List<SpinnerListItem> items;
	
	private static class Holder {
		CheckedTextView item;
	}
	
	public SpinnerListAdapter(Context context, List<SpinnerListItem> items) {
		super(context, R.layout.spinner_item_general, items);
		this.items = items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.spinner_item_general, null);
			
			holder.item = (CheckedTextView) convertView.findViewById(R.id.spinner_item_text);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();	
		}
		
		SpinnerListItem listItem = items.get(position);
		holder.item.setText(listItem.getText());
		// The check state is set on every bind because a reused view still carries the check of
		// the row it showed before.
		holder.item.setChecked(listItem.isChecked());

		return convertView;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public SpinnerListItem getItem(int position) {
		return items.get(position);
	}
}
