/*
 * Builds the login screen inside the inflated stub. Until a license-accepted flag is stored in the
 * default shared preferences, the EULA is shown in place of the form, and the Continue button
 * stays enabled only while the agree box is ticked. Once accepted, the username and password
 * fields, the remember-password and auto-login boxes and the password-reveal box are filled from
 * the shared SigningUserInfo. Text watchers keep the sign-in button and the reveal box in step
 * with the fields. A sign-in click checks the network, adds the default domain to the account and
 * validates it, then writes the choices into SigningUserInfo and passes it to
 * listener.onStartLogin.
 */
package com.welmelin.android.common.widget.stub;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.ui.setting.PreferencesActivity;
import com.welmelin.android.common.util.CommonFunction;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class MainLoginStubTab  extends StubTabBase implements View.OnClickListener {
	
	private static final String TAG = "MainLoginStubTab";
	protected EditText usernameEdit;
	protected EditText passwordEdit;
	protected LinearLayout loginLayout;
	protected LinearLayout eulaView;
	private Button btnNext;
	protected Button buttonContinue;
	protected CheckBox checkBoxAgree;
	private ImageView settings_button;
	protected CheckBox rememberpwd;
	protected CheckBox autoLogin;
	protected CheckBox showPwd;
	protected LinearLayout versionLayout;
	// Key for the settings - license accepted flag.
        private static final String IS_ACCEPTED_FLAG = "isaccepted";

        public MainLoginStubTab(Activity activity, ViewStub viewStub,
                        SigningUserInfo userInfo, StubEventListener listener) {
                super(activity, viewStub, userInfo, listener);
                // initTab runs here, after super has inflated mainView, and so runs before any
                // listener it registers can fire.
                initTab();
        }

        public void initData() {

        }

        /**
         * Auto-login can only be chosen while remember-password is on; otherwise it is disabled
         * and forced off. This sets the initial state from the stored info, and the rememberpwd
         * click handler keeps it in step afterwards.
         */
        public void initAutoLogin() {
                if (currentUserInfo.getRememberPassword()) {
                        autoLogin.setEnabled(true);
                        autoLogin.setChecked(currentUserInfo.getAutoSignin());
                } else {
                        autoLogin.setEnabled(false);
                        autoLogin.setChecked(false);
                }
        }

	/**
	 * HideReturnsTransformationMethod shows the text in plain form, and
	 * PasswordTransformationMethod masks it. The cursor is then placed after the last character,
	 * so typing continues at the end.
	 */
	private void showPassword(boolean show) {
		if (show) {
			passwordEdit.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
		} else {
			passwordEdit.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}
		passwordEdit.setSelection(passwordEdit.getText().toString().length());
	}
	
	/**
	 * Loads the EULA HTML from the raw resource into the WebView. If nothing could be read, it
	 * shows the TextView version instead and makes its links clickable.
	 */
	private void setEulaViews() {
		String htmlString = null;
		try {
			// Read the license from the resources:
			InputStream inputStream = activity.getResources().openRawResource(
					R.raw.eula);
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(inputStream));
			String line;
			StringBuilder text = new StringBuilder();
			// Line breaks are not kept; the lines are joined directly into one string.
			while ((line = bufferedReader.readLine()) != null) {
				text.append(line);
			}
			bufferedReader.close();
			htmlString = text.toString();
		} catch (Exception e) {
		}
		ScrollView eulaHtmlScrollView = (ScrollView) mainView.findViewById(R.id.eula_html_scroll_view);
		WebView eulaHtmlView = (WebView) mainView.findViewById(R.id.eula_html);
		ScrollView eulaXmlScrollView = (ScrollView) mainView.findViewById(R.id.eula_xml_scroll_view);
		TextView eulaXmlView = (TextView) mainView.findViewById(R.id.eula_xml);
		// An exception during the read leaves htmlString null, so a failed read and an empty file
		// both take the text fallback.
		if (TextUtils.isEmpty(htmlString)) {
			eulaHtmlScrollView.setVisibility(View.GONE);
			eulaXmlScrollView.setVisibility(View.VISIBLE);
			eulaXmlView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			eulaHtmlScrollView.setVisibility(View.VISIBLE);
			eulaXmlScrollView.setVisibility(View.GONE);
			eulaHtmlView.loadData(htmlString, "text/html; charset=UTF-8", null);
		}
	}

	@Override
	public int getStubTabType() {
		return STUBTAB_SYPE_MAIN;
	}

	/**
	 * Editing the username in any way clears the password and unticks remember-password, so a
	 * saved password is never reused for a different account.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Clearing the password also fires the password watcher, which disables the sign-in
			// button and re-enables show-password.
			passwordEdit.setText("");
			rememberpwd.setChecked(false);
		}
	};

	@SuppressWarnings("deprecation")
	private void initTab() {
		usernameEdit = (EditText) mainView.findViewById(R.id.username);
		usernameEdit.setSelected(true);
		String account = currentUserInfo.getAccount();
		String defaultContactDomain = UCBuildTimeProperties.DEFAULT_CONTACT_DOMAIN;
		if (!TextUtils.isEmpty(defaultContactDomain)
				&& !TextUtils.isEmpty(account)
				&& account.contains(defaultContactDomain)) {
			account = account.replace("@" + defaultContactDomain, "");
		}
		usernameEdit.setText(account);
		// The watcher is attached after setText, so filling in the stored account does not clear
		// the stored password.
		usernameEdit.addTextChangedListener(textWatcher);
		usernameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		
		passwordEdit = (EditText) mainView.findViewById(R.id.password);
		// This is set before the password watcher is attached, so it does not call
		// updateSignInButton while btnNext is still unassigned.
		passwordEdit.setText(currentUserInfo.getPassword());
		passwordEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		passwordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSignInButton();
				// Once the field is emptied, revealing is allowed again. Nothing here disables it
				// when text is typed.
				if (StringUtils.isEmpty(s.toString())) {
					showPwd.setEnabled(true);
				}
			}
		});
		
		settings_button = (ImageView) mainView.findViewById(R.id.settings_button);
		settings_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, PreferencesActivity.class);
				activity.startActivity(intent);
			}
		});
		
		String forgotPasswordLink = activity.getString(R.string.forgotpasswordlink);
		if (!TextUtils.isEmpty(forgotPasswordLink)) {
			String forgotPwdLinkTitle = activity.getString(R.string.forgot_my_password);
			if (TextUtils.isEmpty(forgotPwdLinkTitle)) {
				forgotPwdLinkTitle = forgotPasswordLink;
			}
			// The current app language is appended as a query parameter, so the forgot-password
			// page can match it.
			forgotPasswordLink += "?lang=" + UCSharedPreference.getLanguage();

			TextView forgotPwd = (TextView)mainView.findViewById(R.id.forgotpwd);
			forgotPwd.setVisibility(View.VISIBLE);
			forgotPwd.setClickable(true);
			forgotPwd.setMovementMethod(LinkMovementMethod.getInstance());
			forgotPwd.setHighlightColor(Color.TRANSPARENT);
			// If the title string is empty, the URL itself is used as the link text.
			forgotPwd.setText(Html.fromHtml("<a href=\"" + forgotPasswordLink
				+ "\">" + forgotPwdLinkTitle + "</a>"));
		}
		showPwd = (CheckBox) mainView.findViewById(R.id.showpwd);
		showPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPassword(showPwd.isChecked());
			}
		});
		// Reveal is only allowed when the field starts empty, so a prefilled remembered password
		// cannot be shown in plain text.
		showPwd.setEnabled(StringUtils.isEmpty(passwordEdit.getText()
						.toString()));
		showPwd.setChecked(false);
		showPassword(false);
		
		TextView tv_version = (TextView) mainView.findViewById(R.id.tv_version);
		if (tv_version != null) {
			tv_version.setText(CommonFunction.getFormattedVersionString(mainView.getContext()));
		}
		
		// get the eula, login and version views
		eulaView = (LinearLayout)mainView.findViewById(R.id.eula_layout);
		loginLayout = (LinearLayout)mainView.findViewById(R.id.login_layout);
		versionLayout = (LinearLayout) mainView.findViewById(R.id.linearLayout1);

	        // The first run, with no stored flag, defaults to false, so it shows the EULA and
	        // hides the login and version layouts.
	        if (isLisenceAccepted()) { // if it is accepted previously, then hide the eula
			eulaView.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
			versionLayout.setVisibility(View.VISIBLE);
		} else {
			eulaView.setVisibility(View.VISIBLE);
			setEulaViews();
			loginLayout.setVisibility(View.GONE);
			versionLayout.setVisibility(View.GONE);
		}
	        
		checkBoxAgree = (CheckBox) mainView.findViewById(R.id.accept);
		checkBoxAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				buttonContinue.setEnabled(isChecked);
			}
		});
		buttonContinue = (Button) mainView.findViewById(R.id.accept_continue);
		buttonContinue.setOnClickListener(this);
		// Starts disabled; the agree checkbox listener above turns it on only while the box is
		// ticked.
		buttonContinue.setEnabled(false);

		btnNext = (Button) mainView.findViewById(R.id.signin);
		btnNext.setText(R.string.sign_in);
		btnNext.setOnClickListener(this);
		// Sets the initial state from the prefilled fields, because setText ran before the
		// password watcher existed.
		updateSignInButton();

                rememberpwd = (CheckBox) mainView.findViewById(R.id.rememberpwd);
                autoLogin = (CheckBox) mainView.findViewById(R.id.autologin);
                // When the build turns off remember-password, both boxes are hidden. The saved
                // info then keeps whatever flags it had, and startLogin reads the hidden boxes'
                // checked state.
                if (UCBuildTimeProperties.REMEMBER_PASSWORD) {
                        initRememberPassword();
                        initAutoLogin();
                } else {
                        rememberpwd.setVisibility(View.GONE);
                        autoLogin.setVisibility(View.GONE);
                }
	}

	private void initRememberPassword() {
		rememberpwd.setText(R.string.remember_my_password);
		rememberpwd.setChecked(currentUserInfo.getRememberPassword());
		// Unticking remember-password also turns auto-login off and disables it, matching
		// initAutoLogin.
		rememberpwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rememberpwd.isChecked()) {
					autoLogin.setEnabled(true);
				} else {
					autoLogin.setEnabled(false);
					autoLogin.setChecked(false);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this listener, and the click is told apart by view identity.
		if (buttonContinue == v) {
			onEulaNextButtonClick();
		} else if(btnNext == v){
			onLoginButtonClick();
		}
	}
	
	/**
	 * A ticked box stores acceptance and swaps the EULA for the login form. Otherwise acceptance
	 * is reset to false and the host activity is finished.
	 */
	private void onEulaNextButtonClick() {
		// if the sheck box was checked, then we can continue using the app.
		// If not, we should finish the login activity.
		boolean isChecked = checkBoxAgree.isChecked();
		if (isChecked) {
			Log.d(TAG, "onClick# Switching to login page: checkBoxAgree.isChecked() = " + checkBoxAgree.isChecked());
			eulaView.setVisibility(View.GONE);
			versionLayout.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.VISIBLE);
			// Commit the settings:
			Log.d(TAG, "onClick# Committing the settings...");
			setLisenceAccepted(true);
		} else {
			Log.d(TAG, "onClick# Finishing: checkBoxAgree.isChecked() = " + checkBoxAgree.isChecked());
			// reset license
			setLisenceAccepted(false);
			// finish the parent activity
			Log.d(TAG, "onClick# FINISHING THE ACTIVITY...");
			activity.finish();
		}
	}
	
	private void onLoginButtonClick() {
		// With no connectivity, only a toast is shown, and nothing else is checked or stored.
		if (!ClientCommonApplication.getInstance().getConnectionManager().hasNetworkConnectivity()) {
			Toast.makeText(activity, R.string.check_network_settings, Toast.LENGTH_SHORT).show();
			return;
		}

		String account = usernameEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString();

		// If either field is empty, the click does nothing. The button is normally disabled then
		// anyway.
		if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
			if (!account.contains("@")) {
			    String defaultContactDomain = UCBuildTimeProperties.DEFAULT_CONTACT_DOMAIN;
			    if (!TextUtils.isEmpty(defaultContactDomain)) {
				account = account + "@" + defaultContactDomain;
			    }
			}
			// check account Characters are not permitted for security and long name reasons.
			if (account.length() > 161 || account.contains("*")
					|| account.indexOf('@') != account.lastIndexOf('@')
					|| account.contains("/") || account.contains("\\")) {
				// The account is rejected if it is over 161 characters or contains '*', '/' or
				// '\'. It is also rejected if it has more than one '@': for "a@b@c", indexOf gives
				// 1 and lastIndexOf gives 3.
				Toast.makeText(activity,
						R.string.username_input_check, Toast.LENGTH_SHORT).show();
			} else {
				startLogin(account, password, rememberpwd.isChecked());
			}
		}
	}

	private void startLogin(String account, String password, boolean rememberPwd) {
		// Must come before the setters below, because it compares the new values with the ones
		// still stored. Called after them, it would always report no change.
		currentUserInfo.checkAccountInfo(account, password, rememberPwd);
		currentUserInfo.setAccount(account);
		currentUserInfo.setPassword(password);
		currentUserInfo.setRememberPassword(rememberPwd);
		// The auto-login flag is taken from the box directly, even when the boxes are hidden by
		// the build setting.
		currentUserInfo.setAutoSignin(autoLogin.isChecked());
		ContextUtils.hideSoftInput(activity, usernameEdit);
		listener.onStartLogin(currentUserInfo);
	}
	

        private void setLisenceAccepted(boolean isAccepted) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                // commit writes synchronously, so the following read and the next
                // isLisenceAccepted both see the new value.
                settings.edit().putBoolean(IS_ACCEPTED_FLAG, isAccepted).commit();
                Log.d(TAG, "setLisenceAccepted# IS_ACCEPTED_FLAG = " + settings.getBoolean(IS_ACCEPTED_FLAG, false));
        }

        /**
         * Returns false when the key has never been written.
         */
        public boolean isLisenceAccepted() {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                Log.d(TAG, "isLisenceAccepted# IS_ACCEPTED_FLAG = " + settings.getBoolean(IS_ACCEPTED_FLAG, false));
                return settings.getBoolean(IS_ACCEPTED_FLAG, false);
        }
	
	/**
	 * The account is trimmed, so a username of only spaces keeps the button disabled. The password
	 * is not trimmed, so a password of spaces counts as entered.
	 */
	private void updateSignInButton() {
		String account = usernameEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString();
		if (TextUtils.isEmpty(password) || TextUtils.isEmpty(account)) {
			btnNext.setEnabled(false);
		} else {
			btnNext.setEnabled(true);
		}
	}	
}
