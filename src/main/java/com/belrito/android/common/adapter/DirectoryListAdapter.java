/*
 * Binds a list of ContactInfo search results to directory_entry rows. Each row shows the name and
 * default number with the search text highlighted, an avatar and a number-type label. Rows are
 * reused through a ViewHolder kept in each view's tag, and getView reads the current list and
 * search string on every call. The selected contact is set through setSelectedContact or cleared
 * through removeSelection, and it decides each row's background. Both setters call
 * notifyDataSetChanged so the visible rows bind again with the new selection.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.contacts.NumberTypeMatcher;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;
import com.belrito.android.common.view.utils.TextHighlighter;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.UCPhoneNumber;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class DirectoryListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<ContactInfo> directoryArrayList;
	private TextHighlighter textHighlighter;
	private String searchStr;
	private ContactInfo mSelectedContact;
	
	private ContactAvatarManager imageManager = ClientCommonApplication.getInstance().getContactAvatarManager();

	public DirectoryListAdapter(Context context,
			ArrayList<ContactInfo> results, String search) {
		directoryArrayList = results;
		mInflater = LayoutInflater.from(context);
		searchStr = search;
		textHighlighter = new TextHighlighter(context);
	}

	/**
	 * Replaces the list and search string that later getView calls read. Unlike the selection
	 * setters, it does not call notifyDataSetChanged itself.
	 */
	public void updateDirectoryList(ArrayList<ContactInfo> results,
			String search) {
		directoryArrayList = results;
		searchStr = search;
	}

	@Override
	public int getCount() {
		return directoryArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return directoryArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		String number = null;
		// A null convertView means there is no row to reuse, so one is inflated and its child
		// views are cached in a ViewHolder tag; reused rows skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.directory_entry, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView
					.findViewById(R.id.contact_name);
			holder.number = (TextView) convertView
					.findViewById(R.id.contact_number);
			holder.type = (TextView) convertView
					.findViewById(R.id.contact_number_type);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ContactInfo info = directoryArrayList.get(position);
		String name = info.getDisplayName();
		holder.name.setText(textHighlighter.getHighlightedName(name, searchStr));
		UCPhoneNumber phoneNumber = info.getDefaultUCNumber();
		number = phoneNumber.getNumber();
		holder.number.setText(textHighlighter.getHighlightedName(number,
				searchStr));

		// Directory entries get one fixed directory image. Other contacts load their avatar by
		// number, and that number is stored as the avatar tag. Directory rows clear the tag so a
		// reused ImageView does not keep the previous row's number.
		if (info.isDirectory()) {
			holder.avatar.setTag(null);
			holder.avatar
					.setImageDrawable(AvatarUtils.getDirectoryAvatarImage());
		} else {
			holder.avatar.setTag(number);
			imageManager.displayImage(number, holder.avatar);
		}

		int type = NumberTypeMatcher.getType(phoneNumber);
		// A type of 0 falls back to the number's own label text. Any other value goes to
		// setText(int), which treats it as a string resource id.
		if (type == 0) {
			holder.type.setText(phoneNumber.getLabel());
		} else {
			holder.type.setText(type);
		}
		
		// A row is highlighted when it equals the selected contact. For local contacts equality
		// alone is not enough: the row's local number must also match the selection's. Every other
		// row gets the normal background, which also resets reused rows.
		if (info.equals(mSelectedContact)
				&& (!info.isLocal() || info.isLocal() && info.getLocalNumber().equals(mSelectedContact.getLocalNumber()))){
			convertView.setBackgroundResource(R.drawable.listitem_background_selected);
		}else{
			convertView.setBackgroundResource(R.drawable.listitem_background);
		}

		return convertView;
	}

	public void setSelectedContact(ContactInfo contact) {
		mSelectedContact = contact;
		notifyDataSetChanged();
	}
	
	public void removeSelection() {
		mSelectedContact = null;
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		TextView name;
		TextView number;
		TextView type;
		ImageView avatar;
	}

}
