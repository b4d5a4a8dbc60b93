/*
 * Holds the credentials and flags shared between the login tabs and their listener. A password is
 * only kept from the constructor when remember-password is set. The getters return "" in place of
 * null. checkAccountInfo records whether a new login attempt differs from the stored values.
 */
package com.welmelin.android.common.widget.stub;

import android.text.TextUtils;

public class SigningUserInfo {

	private String account;
	private String password;
	private boolean isAccountInfoChanged;
	private boolean rememberPassword;    // Remember password in local flash.
	private boolean autoSignin;          // Single sign on.

	public SigningUserInfo(String account, String password, boolean rememberPwd, boolean autoSignin) {
		this.account = account;
		// Without remember-password, the password field stays null, and getPassword reports it as
		// "".
		if(rememberPwd) {
			this.password = password;
		}
		rememberPassword = rememberPwd;
		this.autoSignin = autoSignin;
	}

	public boolean hasCredentials() {
		return !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password);
	}
	
	public String getAccount() {
		return account != null ? account : "";
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password != null ? password : "";
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void checkAccountInfo(String username, String password, boolean rememberPwd) {

		// Compares with the raw fields, not the getters. For example, if the object was built
		// without remember-password, the stored password is null, so logging in again with the
		// same account, password "p" and remember off still counts as changed.
		if (username.equals(account) && password.equals(this.password)
				&& rememberPwd == rememberPassword) {
			isAccountInfoChanged = false;
		} else {
			isAccountInfoChanged = true;
		}
	}

	public boolean isAccountInfoChanged() {
		return isAccountInfoChanged;
	}

	public boolean getRememberPassword() {
		return rememberPassword;
	}

	public void setRememberPassword(boolean rememberPwd) {
		rememberPassword = rememberPwd;
	}

	public boolean getAutoSignin() {
		return autoSignin;
	}

	public void setAutoSignin(boolean autoSignin) {
		this.autoSignin = autoSignin;
	}

        /**
         * Resets credentials and both flags, but leaves isAccountInfoChanged as it was.
         */
        public void clear() {
                account = null;
                password = null;
		rememberPassword = false;
		autoSignin = false;
	}
}
