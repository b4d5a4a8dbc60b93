/*
 * A section header row for the contact filter list. It reports the adapter's HEADER_ITEM row type
 * and inflates a separator that shows the given name.
 */
package com.belrito.android.common.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.adapter.ContactFilterAdapter;
import com.belrito.android.common.view.listener.FilterItem;

import org.belrito.android.R;

public class ContactFilterHeader implements FilterItem {

	private final String name;

	public ContactFilterHeader(String name) {
		this.name = name;
	}

	@Override
	public int getViewType() {
		return ContactFilterAdapter.RowType.HEADER_ITEM.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater) {
		// Inflated without a parent, so layout params on the XML root are not applied.
		View view = inflater.inflate(R.layout.contact_filter_separator_header, null);
		TextView text = (TextView) view.findViewById(R.id.separator);
		if (text != null) {
			text.setText(name);
		}
		// Clickable yet disabled, so the row takes taps without performing a click.
		view.setClickable(true);
		view.setEnabled(false);
		return view;
	}
}
