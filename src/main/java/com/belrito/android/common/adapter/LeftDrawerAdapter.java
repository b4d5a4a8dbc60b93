/*
 * Renders the side drawer's entries from a list of integer type codes, turning each code into an
 * icon and label in drawer_list_item_layout rows. getView reuses rows through a ViewHolder in the
 * view tag, fetches the code with getItem and hands it to populateNameField. There a switch picks
 * the drawable and the string resource. The order of the list sets the order of the drawer; the
 * codes themselves say nothing about position.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.belrito.android.R;

public class LeftDrawerAdapter extends BaseAdapter {

	private List<Integer> mList;
	private Context mContext;
	private LayoutInflater mLayoutInflater;

	private static class ViewHolder {
		TextView textView;
		ImageView imageView;

	}

	public LeftDrawerAdapter(Context context, List<Integer> list) {
		mList = list;
		mContext = context;
		// The inflater is looked up once here and used for every new row.
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;

		if (convertView == null) {
			// Inflating with the parent and false gives the row the parent's layout params without
			// attaching it; the list attaches the returned row itself.
			row = mLayoutInflater.inflate(R.layout.drawer_list_item_layout,
					parent, false);
			holder = new ViewHolder();
			holder.textView = (TextView) row
					.findViewById(R.id.drawer_item_text_view);
			holder.imageView = (ImageView) row
					.findViewById(R.id.drawer_item_image_view);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		// getItem returns an Integer that is unboxed to the int parameter, so a null list element
		// throws NullPointerException here.
		populateNameField(holder, getItem(position));
		return row;
	}

	// Maps a drawer entry type to its icon and label
	private void populateNameField(ViewHolder holder, final int type) {
		// For example, a code of 5 gets the preferences icon and label, and 9 gets the 911 icon
		// with the update-location label. Case 2 sets only the web links label and does not touch
		// the image view. Codes with no case change neither view.
		switch (type) {
		case 3:
			holder.imageView.setImageResource(R.drawable.sidebar_test_call);
			holder.textView
					.setText(mContext
							.getString(R.string.test_call));
			break;
		case 5:
			holder.imageView.setImageResource(R.drawable.sidebar_preferences);
			holder.textView.setText(mContext
					.getString(R.string.preferences));
			break;
		case 9:
			holder.imageView.setImageResource(R.drawable.sidebar_911);
			holder.textView.setText(mContext
					.getString(R.string.update_911_location));
			break;
		case 7:
			holder.imageView.setImageResource(R.drawable.sidebar_about);
			holder.textView.setText(mContext
					.getString(R.string.pre_about));
			break;
		case 8:
			holder.imageView.setImageResource(R.drawable.sidebar_help);
			holder.textView.setText(mContext
					.getString(R.string.help));
			break;
		case 4:
			holder.imageView.setImageResource(R.drawable.sidebar_call_settings);
			holder.textView.setText(mContext
					.getString(R.string.pre_call_settings));
			break;
		case 6:
			holder.imageView.setImageResource(R.drawable.sidebar_queues);
			holder.textView
					.setText(mContext
							.getString(R.string.queues));
			break;
		 case 2:
	        holder.textView
	             .setText(mContext
	                  .getString(R.string.web_links));
	        break;
		default:
			break;
		}
	}

	@Override
	public Integer getItem(int position) {
		return mList.get(position);
	}
}
