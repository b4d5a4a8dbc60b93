/*
 * Shows a progress spinner with a status label while a sign-in, sign-out or cancel is under way.
 * The type set through setStubTabType picks the label and decides whether a cancel click is passed
 * on to the listener.
 */
package com.welmelin.android.common.widget.stub;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrito.android.common.configuration.UCSharedPreference;

import org.belrito.android.R;

public class LoginSpinnerStubTab extends StubTabBase implements View.OnClickListener{

	private ProgressBar progressbar;
	private TextView signinTextView;
	private int stubTabType = StubTabBase.STUBTAB_SYPE_LOGINSIGNING;

	public LoginSpinnerStubTab(Activity activity, ViewStub viewStub,
			SigningUserInfo userInfo, StubEventListener listener) {
		super(activity, viewStub, userInfo, listener);
		// Must run after the superclass constructor, because mainView only exists once the stub
		// has been inflated there.
		initTab();
	}

	private void initTab() {
		signinTextView = (TextView) mainView.findViewById(R.id.signin);
		progressbar = (ProgressBar) mainView.findViewById(R.id.progressbar);
	}

	@Override
	public int getStubTabType() {
		return stubTabType;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// A cancel is only honoured while the tab is in the login-signing state, and only if no
		// restore info is stored; otherwise the click is ignored.
		if (id == R.id.cancel && (StubTabBase.STUBTAB_SYPE_LOGINSIGNING == stubTabType)) {
			if(!UCSharedPreference.hasRestoreInfo()) {
				listener.onCancelLogin();
			}
		}
	}

	/**
	 * The label changes only for the three signing and cancel types; any other value keeps the
	 * previous text.
	 */
	public void setStubTabType(int type) {
		stubTabType = type;
		showSignInSignOutPage(stubTabType);
		if (StubTabBase.STUBTAB_SYPE_LOGINSIGNING == stubTabType) {
			signinTextView.setText(R.string.signing);
		} else if (StubTabBase.STUBTAB_SYPE_LOGOUTSIGNING == stubTabType) {
			signinTextView.setText(R.string.signouting);
		} else if (StubTabBase.STUBTAB_SYPE_LOGINCANCEL == stubTabType) {
			signinTextView.setText(R.string.cancel);
		}
	}

        public void showSignInSignOutPage(int stubTabType) {
                progressbar.setVisibility(View.VISIBLE);
        }
}
