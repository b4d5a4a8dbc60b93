/*
 * Backs a list of chat participants in one of two row layouts, chosen at construction. One is a
 * selectable layout with a checkbox and an in-chat label; the other is a group chat layout with a
 * role badge and role text. getView binds avatar, presence and name for both, then the parts that
 * belong to the chosen layout. The name is highlighted when update has supplied a non-empty search
 * string, and updateBuddySelection toggles the checkbox inside a given row view.
 */
package com.belrito.android.xmpp;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.view.utils.TextHighlighter;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Chat participants adapter
 */
public class ParticipantAdapter extends BaseAdapter {

	/** View holder */
	private class Holder {
		ImageView avatar;
		ImageView presence;
		ImageView contactRoleBadge;
		TextView contactname;
		TextView contactrole;
		CheckBox checkbox;
		TextView isInChat;
	}

	/** List with items */
	private List<ParticipantData> mParticipants;

	private LayoutInflater layoutInflater;

	/**
	 * Fixed for the adapter's life; it decides which layout every row inflates and which Holder
	 * fields get filled, so a recycled row always matches the current mode.
	 */
	private boolean mUseCheckBox;

	private XmppAvatarManager xmppAvatarManager;
	
	/**
	 * Null until update is called; null or empty shows names without highlighting.
	 */
	private String mSearchStr;
	private TextHighlighter textHighlighter;

	/**
	 * @param context
	 *            the context
	 * @param objects
	 *            list of objects
	 */
	public ParticipantAdapter(final Context context, final List<ParticipantData> objects,
			final boolean useCheckBox) {

		this.mUseCheckBox = useCheckBox;
		this.mParticipants = objects;
		xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();
		textHighlighter = new TextHighlighter(context);

		layoutInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		Holder holder;

		if (convertView == null) {
			holder = new Holder();

			if (mUseCheckBox) {
				convertView = layoutInflater.inflate(R.layout.chat_add_participant_item, parent,
						false);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.buddy_selected);
				holder.isInChat = (TextView) convertView.findViewById(R.id.is_in_chat);
			} else {
				convertView = layoutInflater
						.inflate(R.layout.group_chat_participant_item, parent, false);
				holder.contactRoleBadge = (ImageView) convertView.findViewById(R.id.badge_contact_role);
				holder.contactrole = (TextView) convertView.findViewById(R.id.contactrole);
			}

			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.presence = (ImageView) convertView.findViewById(R.id.presence);
			holder.contactname = (TextView) convertView.findViewById(R.id.contactname);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final ParticipantData entity = mParticipants.get(position);

		final String uri = entity.getContactUri();

		// set tag to know which image have to be applied, because of list recycling mechanism
		holder.avatar.setTag(uri);
		xmppAvatarManager.displayImage(uri, holder.avatar);

		if (entity.hasPresenceId()) {
			holder.presence.setVisibility(View.VISIBLE);
			holder.presence.setImageResource(entity.getPresenceId());
		} else {
			holder.presence.setVisibility(View.INVISIBLE);
		}
		populateNameField(holder, entity);

		if (mUseCheckBox) {
			// The checked state is set from the entity on every bind, so a recycled row never
			// keeps the previous item's check.
			holder.checkbox.setChecked(entity.isSelected());
			if (entity.isInChat()) {
				holder.isInChat.setVisibility(View.VISIBLE);
			} else {
				holder.isInChat.setVisibility(View.GONE);
			}
		} else {
			// If the group layout lacks either role view, the row is returned with only avatar,
			// presence and name bound.
			if (holder.contactRoleBadge == null || holder.contactrole == null) {
				return convertView;
			}
			final String role = entity.getRole();
			// Owner is tested before moderator, so a role that passes both shows the owner badge;
			// any other role hides both views so a recycled row drops its old badge.
			if (GroupChatBean.isRoleOwner(role)) {
				holder.contactRoleBadge.setImageResource(R.drawable.badge_owner);
				holder.contactRoleBadge.setVisibility(View.VISIBLE);
				holder.contactrole.setText(entity.getLocalizedRole(role));
				holder.contactrole.setVisibility(View.VISIBLE);
			} else if (GroupChatBean.isRoleModerator(role)) {
				holder.contactRoleBadge.setImageResource(R.drawable.badge_moderator);
				holder.contactRoleBadge.setVisibility(View.VISIBLE);
				holder.contactrole.setText(entity.getLocalizedRole(role));
				holder.contactrole.setVisibility(View.VISIBLE);
			} else {
				holder.contactRoleBadge.setVisibility(View.GONE);
				holder.contactrole.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Toggle the selection checkbox of a list item
	 * 
	 * @param view
	 *            the list item view
	 */
	public void updateBuddySelection(View view) {
		// Changes only the view and needs a row from the checkbox layout; the ParticipantData is
		// untouched, so the next getView sets the box from isSelected again.
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.buddy_selected);
		checkBox.setChecked(!checkBox.isChecked());
	}

	/**
	 * Update items
	 * 
	 * @param existings
	 *            updated list of items
	 */
	public void update(final ArrayList<ParticipantData> existings, final String searchStr) {

		// Replaces the list and the search string together, then redraws so that highlighting
		// matches the new results.
		this.mParticipants = existings;
		this.mSearchStr = searchStr;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mParticipants.size();
	}

	@Override
	public Object getItem(final int position) {
		return mParticipants.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}
	
	private void populateNameField(Holder holder, ParticipantData contact) {
		if (TextUtils.isEmpty(mSearchStr)) {
			holder.contactname.setText(contact.getContactName());
		} else {
			holder.contactname.setText(textHighlighter.getHighlightedName(contact.getContactName(), mSearchStr));
		}
	}
}
