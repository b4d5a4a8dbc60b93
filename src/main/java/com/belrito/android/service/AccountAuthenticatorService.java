/*
 * Exposes an authenticator to the system account manager through onBind. Adding an account answers
 * with an intent for LoginActivity's login action that carries the account manager's response, so
 * the sign-in screen can report the outcome. Editing properties and getting auth tokens throw
 * UnsupportedOperationException. Confirming and updating credentials and asking for the token
 * label return null, and feature checks always answer false.
 */
package com.belrito.android.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.belrito.android.common.activity.LoginActivity;

/**
 * The account authenticator of the app's account type: adding an account
 * opens the sign-in screen, which answers the response when sign-in ends.
 */
public class AccountAuthenticatorService extends Service {

	private Authenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		// Built in onCreate, which the framework runs before onBind, so onBind finds it set.
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}

	static class Authenticator extends AbstractAccountAuthenticator {

		private final Context context;

		Authenticator(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
				String authTokenType, String[] requiredFeatures, Bundle options) {
			Intent intent = new Intent(context, LoginActivity.class);
			intent.setAction(LoginActivity.ACTION_LOGIN);
			// Under this key the login screen finds the response it answers when sign-in ends.
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			Bundle result = new Bundle();
			// A bundle holding KEY_INTENT asks the account manager to start that activity rather
			// than treating the bundle as a finished result.
			result.putParcelable(AccountManager.KEY_INTENT, intent);
			return result;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
				Bundle options) {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
				String authTokenType, Bundle options) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
				String authTokenType, Bundle options) {
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
				String[] features) {
			Bundle result = new Bundle();
			// Answers false for any feature list, the empty one included.
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return result;
		}
	}
}
