package com.belrito.android.common.module;

import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.utils.IntentUtils;

import java.util.ArrayList;

/**
 * The Class CallIntentHelper.
 * 
 *         Creates and sends intents to initiate calls
 * 
 */
public class CallIntentHelper {

	/** Context from which intent is send. */
	private Context context;

	/**
	 * Instantiates a new call intent creator.
	 * 
	 * @param context
	 *            the context from which intent is send
	 */
	public CallIntentHelper(Context context) {
		// The context is used for every startActivity call this helper makes.
		this.context = context;
	}

	/**
	 * Sends Intent.
	 * 
	 * @param callId
	 *            the call id
	 */
	public void sendCallIntent(int callId) {
		Intent callIntent = createVoipCallIntent(callId);
		// The intent always targets MainActivity with action "action_voice_call" and carries the
		// call id.
		context.startActivity(callIntent);
	}

	/**
	 * Sends an intent that selects a call and shows a call prompt.
	 * 
	 * @param callId
	 *            the remote call id
	 */
	public void sendCallSelectedIntent(int callId) {
		Intent callIntent = createVoipCallSelectedIntent();
		// This uses the same "EXTRA_CALL_ID" key as createVoipCallIntent, so MainActivity reads
		// the id the same way for both actions.
		callIntent.putExtra("EXTRA_CALL_ID", callId);
		context.startActivity(callIntent);
	}

	/**
	 * Sends Intent.
	 * 
	 * @param destination
	 *            Destination number or nickName that is used for call
	 * @param name
	 *            Friendly name of contact
	 * @param type
	 *            Type of contact (mobile, work, fax, etc)
	 */
	public void sendXsiCallIntent(String destination, String name, String type) {
		Intent callIntent = createXsiCallIntent(destination, name, type);
		context.startActivity(callIntent);
	}

	/**
	 * Creates a call intent with a call id extra.
	 * 
	 * @param callId
	 *            the remote call id
	 * @return the created intent
	 */
	private Intent createVoipCallIntent(int callId) {
		Intent callIntent = IntentUtils.createSingleTopActivityIntent(context,
				MainActivity.class);
		callIntent.setAction("action_voice_call");
		callIntent.putExtra("EXTRA_CALL_ID", callId);
		return callIntent;
	}

	/**
	 * Creates a call intent for selecting view and showing a call prompt.
	 * 
	 * @return the created intent
	 */
	private Intent createVoipCallSelectedIntent() {
		Intent callIntent = IntentUtils.createSingleTopActivityIntent(context,
				MainActivity.class);
		callIntent.setAction("action_voice_call_selected");
		return callIntent;
	}

	/**
	 * Creates an XSI call intent with a destination, name, type extra. Extras
	 * are passed as a string array list
	 * 
	 * @param destination
	 *            Destination number or nickName that is used for call
	 * @param name
	 *            Friendly name of contact
	 * @param type
	 *            Type of contact (mobile, work, fax, etc)
	 * @return the intent
	 */
	private Intent createXsiCallIntent(String destination, String name,
			String type) {
		Intent callIntent = IntentUtils.createSingleTopActivityIntent(context,
				MainActivity.class);
		callIntent.setAction("action_xsi_call");
		// The receiver reads these by position: index 0 is destination, 1 is name, 2 is type. Null
		// arguments stay as null entries, so the list always has three items.
		ArrayList<String> callInfoList = new ArrayList<String>();
		callInfoList.add(destination);
		callInfoList.add(name);
		callInfoList.add(type);

		callIntent.putStringArrayListExtra("call_info_extra", callInfoList);
		return callIntent;
	}

}
