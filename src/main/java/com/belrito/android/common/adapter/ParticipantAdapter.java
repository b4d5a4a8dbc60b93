/*
 * Fills conference_participant_item rows with each ParticipantData's label and number, shortening
 * the number with SipSimpleUtils.partialStripSipUri. A given view is reused, but its text views
 * are looked up on every call because no holder is kept.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.ParticipantData;
import com.belrito.android.common.utils.SipSimpleUtils;

import java.util.List;

import org.belrito.android.R;

/**
 * Helper adapter for displaying participant data from a list.
 * 
 */
public class ParticipantAdapter extends ArrayAdapter<ParticipantData> {

	private List<ParticipantData> participants;
	private LayoutInflater layoutInflater;

	public ParticipantAdapter(Context context, List<ParticipantData> participants) {
		super(context, R.layout.conference_participant_item, participants);

		this.participants = participants;
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.conference_participant_item, parent, false);
		}

		ParticipantData entity = participants.get(position);

		TextView label = (TextView) convertView.findViewById(R.id.label);
		String labelString = entity.getLabel();
		// The label is stripped only when it is the same string as the number. A label that merely
		// repeats the number then shows in the same shortened form as the number line, while any
		// other label shows unchanged.
		if(entity.getNumber().equals(labelString)){
			labelString = SipSimpleUtils.partialStripSipUri(labelString);
		}
        label.setText(labelString);

		TextView number = (TextView) convertView.findViewById(R.id.number);
		number.setText(SipSimpleUtils.partialStripSipUri(entity.getNumber()));

		return convertView;
	}
}
