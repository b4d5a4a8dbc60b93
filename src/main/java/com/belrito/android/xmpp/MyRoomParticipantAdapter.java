/*
 * Backs a list view that shows pending guest requests followed by room participants, all in one
 * row layout. getCount and getItem treat the guest stack and the participant list as one sequence,
 * guests first. getView fills a recycled row by item type: participants get avatar, presence and
 * badge, while guests get a default avatar and accept and decline buttons that hand the guest to
 * the XMPP manager. updateParticipants and updateGuests swap in new collections and trigger a
 * redraw.
 */
package com.belrito.android.xmpp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.xmpp.android.core.GuestIQ;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Room participants and guests adapter
 */
public class MyRoomParticipantAdapter extends BaseAdapter {

	/** View holder */
	private class Holder {
		ImageView avatar;
		ImageView presence;
		ImageView myroom_participant_badge;
		TextView contactname;
		TextView contactrole;
		ImageButton guest_accept;
		ImageButton guest_decline;
	}

	/** List with items */
	private List<ParticipantData> mParticipants;
	/**
	 * Null until updateGuests is called; null and empty are both treated as having no guests.
	 */
	private Stack<GuestIQ> mGuests;

	private LayoutInflater layoutInflater;

	private XmppAvatarManager xmppAvatarManager;

	/**
	 * @param context
	 *            the context
	 * @param objects
	 *            list of objects
	 */
	public MyRoomParticipantAdapter(final Context context,
			final List<ParticipantData> objects, final boolean useCheckBox) {

		// The list reference is stored as given and must not be null, since getCount calls size on
		// it.
		this.mParticipants = objects;
		xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();

		layoutInflater = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final Object obj = getItem(position);

		// Only a newly inflated row gets a new Holder; recycled rows reuse the one kept in their
		// tag.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.myroom_participant_item, parent, false);

			final Holder holder = new Holder();
			holder.myroom_participant_badge = (ImageView) convertView.findViewById(R.id.myroom_participant_badge);
			holder.contactrole = (TextView) convertView.findViewById(R.id.contactrole);

			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.presence = (ImageView) convertView.findViewById(R.id.presence);
			holder.contactname = (TextView) convertView.findViewById(R.id.contactname);
			holder.guest_accept = (ImageButton) convertView.findViewById(R.id.guest_accept);
			holder.guest_decline = (ImageButton) convertView.findViewById(R.id.guest_decline);

			convertView.setTag(holder);
		}

		final Holder holder = (Holder) convertView.getTag();

		// Each branch sets the visibility of the accept, decline and badge views, because a
		// recycled row may last have shown the other item type.
		if (obj instanceof ParticipantData) {
			final ParticipantData entity = (ParticipantData) obj;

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
			holder.contactname.setText(entity.getContactName());
			
			holder.guest_accept.setVisibility(View.GONE);
			holder.guest_decline.setVisibility(View.GONE);
			holder.myroom_participant_badge.setVisibility(View.VISIBLE);
			
		} else if (obj instanceof GuestIQ) {
			final GuestIQ guest = (GuestIQ) obj;
			holder.avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
			
			holder.presence.setVisibility(View.INVISIBLE);
			holder.contactname.setText(guest.getFirstName() + " " + guest.getLastName());
			holder.guest_accept.setVisibility(View.VISIBLE);
			holder.guest_decline.setVisibility(View.VISIBLE);
			holder.myroom_participant_badge.setVisibility(View.GONE);
			
			// Listeners are replaced each time the row is bound, so a recycled row acts on the
			// guest it shows now.
			holder.guest_accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ClientCommonApplication.getInstance().getXmppManager().acceptRoomGuestClientRequest(guest);
				}
			});
			holder.guest_decline.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ClientCommonApplication.getInstance().getXmppManager().rejectRoomGuestClientRequest(guest);
				}
			});
		}
		return convertView;
	}



	/**
	 * Update items
	 * 
	 * @param existings
	 *            updated list of items
	 */
	public void updateParticipants(final ArrayList<ParticipantData> existings) {
		mParticipants = existings;
		notifyDataSetChanged();
	}

	public void updateGuests(final Stack<GuestIQ> guestQueue) {
		mGuests = guestQueue;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Participants plus guests: 3 guests and 5 participants give 8.
		int c = mParticipants.size();
		if (mGuests!= null && !mGuests.empty()) {
			c += mGuests.size();
		}
		return c;
	}

	@Override
	public Object getItem(final int position) {
		// first guests and then participants
		if (mGuests != null && !mGuests.empty()) {
			if (position < mGuests.size()) {
				return mGuests.get(position);
			} else {
				return mParticipants.get(position - mGuests.size());
			}
		}
		return mParticipants.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// Ids are positions, so an item's id shifts when guests are added or removed.
		return position;
	}
}
