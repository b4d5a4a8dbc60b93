/*
 * Asks for the server URL in a dialog as soon as the tab is constructed, prefilled from the stored
 * URL and actions path. A valid entry is saved to shared preferences and the host is asked to
 * switch to the main login tab. Cancelling asks the host to exit the app.
 */
package com.welmelin.android.common.widget.stub;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewStub;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.widget.InputDialog;

import org.belrito.android.R;

public class ServerUrlLoginStubTab extends StubTabBase {

	public ServerUrlLoginStubTab(Activity activity, ViewStub viewStub,
			SigningUserInfo userInfo, StubEventListener listener) {
		super(activity, viewStub, userInfo, listener);
		showUrlInputDialog();
	}

	private void showUrlInputDialog() {
		final InputDialog inputDialog = new InputDialog(activity,
				R.string.login_url_title, R.string.login_url_hint);
		// Both prefill values come from shared preferences, so a URL entered before shows up
		// again.
		String url = UCSharedPreference.getXsiURL();
		inputDialog.setText(url);
		String xsiActionsPath = UCSharedPreference.getXsiActionsPathFromSharedPreferences();
		inputDialog.setXsiActionsPath(xsiActionsPath);
		inputDialog.hideAdvancedLogin(UCSharedPreference.hasHardcodedXsiActionsPath());
		inputDialog.hideAdvancedLogin(true);
		inputDialog
				.setOnInputOKEventListener(new InputDialog.OnInputOKEventListener() {

					@Override
					public void onInputOK(InputDialog dialog, String url, String xsiActionsPath) {
						// Checked in order: empty after trimming, then
						// XsiRequestManager.isValidURL. Either failure only shows a toast and
						// leaves the dialog open for another try.
						String url_trim = url.trim();
						if (TextUtils.isEmpty(url_trim)) {
							Toast.makeText(activity,
									R.string.please_input_server_url,
									Toast.LENGTH_SHORT).show();
						} else if (!XsiRequestManager.isValidURL(url_trim)) {
							Toast.makeText(activity,
									R.string.invalidcontactname,
									Toast.LENGTH_SHORT).show();
						} else {
							// The keyboard is hidden and the dialog dismissed before the values
							// are saved and the tab switches.
							ContextUtils.hideSoftInput(activity, mainView);
							dialog.dismiss();
							UCSharedPreference.setXsiURL(url_trim);
							// The actions path is trimmed just like the URL before it is stored.
							UCSharedPreference.setXsiActionsPath(xsiActionsPath.trim());
							doSwitchTab();
						}
					}

					@Override
					public void onInputCancel(InputDialog dialog) {
						// Cancelling the URL entry does not go back to any other tab; it exits the
						// app.
						dialog.dismiss();
						exitFromTheApp();
					}
				});
		// If showing the dialog throws, the exception is only logged, and the tab stays without a
		// dialog.
		try {
			inputDialog.show();
		} catch (Exception e) {
			Log.e(Log.getTagClient(getClass()), "", e);
		}
	}

	private void doSwitchTab() {
		// Passing true asks the host to clear the user info as it switches to the main tab.
		listener.onSwitchTab(this, STUBTAB_SYPE_MAIN, true);
	}

	private void exitFromTheApp() {
		listener.onExitApp();
	}

	@Override
	public int getStubTabType() {
		return STUBTAB_SYPE_DMGMT;
	}

}
