/*
 * Lists chat rooms from Smack HostedRoom objects in chat_room_item rows, showing each room's name
 * with the current search text highlighted. updateRooms swaps in a new result list together with
 * the search key and calls notifyDataSetChanged. Until it is called the search key is null, so
 * names show plain. Rows are reused through a ViewHolder in the view tag.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrito.android.common.view.utils.TextHighlighter;

import java.util.ArrayList;

import org.belrito.android.R;
import org.jivesoftware.smackx.muc.HostedRoom;

public class RoomListAdapter extends BaseAdapter {
	private ArrayList<HostedRoom> mHostedRooms;
	private TextHighlighter textHighlighter;
	private String mSearchStr;
	private LayoutInflater layoutInflater;

	public RoomListAdapter(Context context, ArrayList<HostedRoom> objects) {
		mHostedRooms = objects;
		textHighlighter = new TextHighlighter(context);
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;

		HostedRoom fr = mHostedRooms.get(position);
		if (fr != null) {
			row = convertView;
			ViewHolder holder = null;

			// A new row is inflated and given a holder only when nothing is offered for reuse;
			// otherwise the holder comes back from the tag.
			if (convertView == null) {
				row = this.layoutInflater.inflate(R.layout.chat_room_item,
						parent, false);
				holder = new ViewHolder();
				holder.roomName = (TextView) row
						.findViewById(R.id.search_room_name);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}
			populateRoomNameField(holder, fr.getName());
		}

		return row;
	}

	public void updateRooms(ArrayList<HostedRoom> results, String searchKey) {
		mHostedRooms = results;
		mSearchStr = searchKey;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mHostedRooms.size();
	}

	@Override
	public Object getItem(int position) {
		return mHostedRooms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Text views that hold the values for each row item
	 */

	private static class ViewHolder {
		TextView roomName;
	}

	private void populateRoomNameField(ViewHolder holder, String roomName) {
		// An empty or null search key shows the name as it is; otherwise the TextHighlighter marks
		// the key inside the name.
		if (TextUtils.isEmpty(mSearchStr)) {
			holder.roomName.setText(roomName);
		} else {
			holder.roomName.setText(textHighlighter.getHighlightedName(
					roomName, mSearchStr));
		}

	}
}
