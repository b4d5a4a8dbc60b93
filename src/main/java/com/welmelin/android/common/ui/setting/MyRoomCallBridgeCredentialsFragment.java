/*
 * Shows the four My Room bridge credentials (dial number, conference ID, moderator PIN and
 * security PIN) as editable preferences and writes any edits back to the My Room data manager.
 * onViewCreated inflates the preference XML and caches the four preferences. onStart, which relies
 * on those cached fields, locks them or wires up change listening, then fills them from the stored
 * room data. Edits are mirrored into each preference's summary, and onBackPressed compares those
 * summaries with the stored data to decide whether to save.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.View;

import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.preference.EditTextPreference;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class MyRoomCallBridgeCredentialsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
	private static final String DIAL_KEY = "dial";
	private static final String CONF_KEY = "conf_id";
	private static final String MOD_PIN__KEY = "moderator_pin";
	private static final String SEC_PIN__KEY = "security_pin";

	/**
	 * Set in onViewCreated and used by onStart and onBackPressed, so they stay null until the view
	 * has been created.
	 */
	private EditTextPreference dialPreference;
	private EditTextPreference confIdPreference;
	private EditTextPreference modPinPreference;
	private EditTextPreference secPinPreference;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Adds the preferences whose keys the constants above look up; findPreference below
		// returns null for any key missing from this resource.
		addPreferencesFromResource(R.xml.my_room_bridge_settings);

		dialPreference = (EditTextPreference)findPreference(DIAL_KEY);
		confIdPreference = (EditTextPreference)findPreference(CONF_KEY);
		modPinPreference = (EditTextPreference)findPreference(MOD_PIN__KEY);
		secPinPreference = (EditTextPreference)findPreference(SEC_PIN__KEY);
	}

	@Override
	public void onStart() {
		super.onStart();

		// check if by UC configuration or LicensedManager kind of credentials are provisioned
		final boolean isAutoProvisioned = ClientCommonApplication.getInstance().getUCConfiguration().shouldAutodetectMyRoomConference() || LicenseManager.getInstance()
				.isUvsAudioLicensed();

		// Auto-provisioned credentials are read-only, so the change listener is never attached and
		// summaries can only change through the loading below.
		if (isAutoProvisioned) {
			dialPreference.setEnabled(false);
			confIdPreference.setEnabled(false);
			modPinPreference.setEnabled(false);
			secPinPreference.setEnabled(false);
		} else {
			dialPreference.setOnPreferenceChangeListener(this);
			confIdPreference.setOnPreferenceChangeListener(this);
			modPinPreference.setOnPreferenceChangeListener(this);
			secPinPreference.setOnPreferenceChangeListener(this);
		}

		// With no stored room, the preferences keep whatever text and summary they already had.
		final MeetMeConferenceRoomData room = ClientCommonApplication.getInstance().getMyRoomDataManager().getMyRoomBridgeData();
		if (room != null) {
			String dialNumber = null;
			// The bridge extension is preferred, and the bridge number is used only when the
			// extension is null or empty; a null bridge leaves the dial number null.
			if (room.getBridge() != null) {
				dialNumber = room.getBridge().getExtension();
				if (TextUtils.isEmpty(dialNumber)) {
					dialNumber = room.getBridge().getNumber();
				}
			}
			// Both summary and text are set, because onBackPressed treats the summary as the
			// current value to compare.
			dialPreference.setSummary(dialNumber);
			dialPreference.setText(dialNumber);

			confIdPreference.setSummary(room.getConferenceId());
			confIdPreference.setText(room.getConferenceId());

			modPinPreference.setSummary(room.getModeratorPin());
			modPinPreference.setText(room.getModeratorPin());

			secPinPreference.setSummary(room.getSecurityPin());
			secPinPreference.setText(room.getSecurityPin());
		}
	}

	/**
	 * Called by activity to check unsaved persistent data and to propagate it onto object managed by MyRoomDataManager
	 */
	public void onBackPressed() {
		// only propagate changes when not auto-detecting my room bridge
		final boolean isAutoProvisioned = ClientCommonApplication.getInstance().getUCConfiguration().shouldAutodetectMyRoomConference();
		if (!isAutoProvisioned) {
			final MeetMeConferenceRoomData room = ClientCommonApplication.getInstance().getMyRoomDataManager().getMyRoomBridgeData();
			// Empty defaults stand in for the stored values when no room exists, so any non-empty
			// summary counts as a change.
			String dialNumber = "";
			String confId = "";
			String modPin = "";
			String secPin = "";
			boolean hasChange = false;

			if (room != null) {
				if (room.getBridge() != null) {
					dialNumber = room.getBridge().getExtension();
					if (TextUtils.isEmpty(dialNumber)) {
						dialNumber = room.getBridge().getNumber();
					}
				}
				confId = room.getConferenceId();
				modPin = room.getModeratorPin();
				secPin = room.getSecurityPin();
			}

			// Each unchanged field keeps its stored value, so the update below always receives all
			// four values, not just the edited ones.
			if (isChanged(dialPreference.getSummary(), dialNumber)) {
				dialNumber = (String)dialPreference.getSummary();
				hasChange = true;
			}

			if (isChanged(confIdPreference.getSummary(), confId)) {
				confId = (String)confIdPreference.getSummary();
				hasChange = true;
			}

			if (isChanged(modPinPreference.getSummary(), modPin)) {
				modPin = (String)modPinPreference.getSummary();
				hasChange = true;
			}

			if (isChanged(secPinPreference.getSummary(), secPin)) {
				secPin = (String)secPinPreference.getSummary();
				hasChange = true;
			}

			if (hasChange) {
				// Called once with all four values, and only when at least one differs from what
				// is stored.
				ClientCommonApplication.getInstance().getMyRoomDataManager().updateMyRoomBridgeData(dialNumber, confId, modPin, secPin);
			}
		}
	}

	/**
	 * Null and empty are treated as equal. For example, a null summary against "" gives no change,
	 * "1234" against "1234" gives no change, and "5678" against "1234" is a change.
	 */
	private static boolean isChanged(CharSequence summary, String value) {
		return !TextUtils.equals(summary, value) && !(TextUtils.isEmpty(summary) && TextUtils.isEmpty(value));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// The summary holds the latest edit for onBackPressed to read, and returning true lets the
		// preference accept the new value.
		preference.setSummary((CharSequence)newValue);
		return true;
	}

}
