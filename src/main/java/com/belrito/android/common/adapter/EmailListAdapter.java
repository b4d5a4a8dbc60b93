/*
 * Shows a list of email address strings in local_contact_emails_row_layout rows. Each row has a
 * button that passes that row's address to an OnEmailSendButtonListener. Views are reused through
 * a Holder stored in the row tag, and the count and items come from the list given to the
 * constructor.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.listener.OnEmailSendButtonListener;

import java.util.ArrayList;

import org.belrito.android.R;

public class EmailListAdapter extends ArrayAdapter<String> {
	private ArrayList<String> emailList;
	private OnEmailSendButtonListener emailListener;
	private Context mContext;
	
	public EmailListAdapter(Context context, ArrayList<String> emailList, OnEmailSendButtonListener emailListener) {
		super(context, R.layout.local_contact_emails_row_layout, emailList);
		this.emailList = emailList;
		this.emailListener = emailListener;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// With nothing to reuse, the row is inflated and its Holder is built once; reused rows get
		// the Holder back from the tag.
		if (convertView == null) {			
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.local_contact_emails_row_layout, null);
			holder = createViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();	
		}
		
		final String email = emailList.get(position);
		holder.email.setText(email);
		// A new click listener is set on every bind so that a reused button reports the address of
		// the row it now shows, which is captured in the final email variable. A null listener
		// makes the click do nothing.
		holder.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( emailListener != null ) {
					emailListener.onEmailButtonClicked(email);
				}
			}
		});

		return convertView;
	}
	
	/**
	 * Looks up the address text view and the send button in a freshly inflated row.
	 */
	public Holder createViewHolder(View convertView) {
		Holder holder = new Holder();
		holder.email = (TextView) convertView.findViewById(R.id.email);
		holder.button = (ImageView) convertView.findViewById(R.id.email_button);

		return holder;
	}

	@Override
	public int getCount() {
		return emailList.size();
	}

	@Override
	public String getItem(int position) {
		return emailList.get(position);
	}

	private static class Holder {
		TextView email;
		ImageView button;
	}

}
