/*
 * Drives the sign-in and sign-out screen: the intent action selects either a login form prefilled
 * from stored credentials or an immediate sign-out, and both report back through one listener
 * object registered with the application's connection manager. During login the connection manager
 * calls that listener for failure, success, confirmation prompts, emergency-location updates,
 * redirects and permission requests. Each handler moves to the UI thread and usually answers with
 * continueLogin or cancelLogin once the user picks a dialog button. On success the credentials are
 * stored, the main screen is opened, any account-authenticator caller receives the account name
 * and type, and the activity finishes. The isLogingIn flag stops a repeated login intent from
 * rebuilding the form, and isBasicEmergencyLocationUpdated carries a browser round trip over to
 * onResume.
 */
package com.belrito.android.common.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.common.listener.OnLoginEventListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.utils.CryptoUtils;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.widget.ILoginWindowAdapter;
import com.welmelin.android.common.widget.LoginWindow;
import com.welmelin.android.common.widget.ThemedAlertDialog;
import com.welmelin.android.common.widget.stub.SigningUserInfo;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class LoginActivity extends AppCompatActivity implements OnLoginEventListener, OnLanguageChangedListener {
    /**
     * Intent actions read by initActivity. ACTION_LOGIN builds the login form and ACTION_LOGOUT
     * starts sign-out. Any other action sets no content view at all.
     */
    public static final String ACTION_LOGIN                 = "com.belrito.android.common.activity.LoginActivity.ACTION_LOGIN";
    public static final String ACTION_LOGOUT                = "com.belrito.android.common.activity.LoginActivity.ACTION_LOGOUT";
    /**
     * Int extra read in onLogoutSuccess. An absent extra counts as LOGOUT_REASON_NOT_SPECIFIED.
     */
    public static final String EXTRA_LOGOUT_REASON          = "com.belrito.android.common.activity.LoginActivity.EXTRA_LOGOUT_REASON";

    /**
     * Settings action sent with a "package:" URI so the system asks the user to exempt this app
     * from battery optimizations.
     */
    private static final String ANDROID_SETTINGS_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS";

    /**
     * Logout reasons. Within this class only LOGOUT_REASON_SIP_FORCE_LOGOUT gets handling of its
     * own; every other value just finishes the activity after logout.
     */
    public static final int LOGOUT_REASON_NOT_SPECIFIED     = 0;
    public static final int LOGOUT_REASON_XSI_UNAUTHORIZED  = 10;
    public static final int LOGOUT_REASON_SIP_FORCE_LOGOUT  = 20;
    public static final int LOGOUT_REASON_PN_FORCE_LOGOUT   = 30;

	private static final String TAG = Log.getTagClient(LoginActivity.class);
	
	/**
	 * Replaced each time a login or sign-out view is built. It stays null until initActivity
	 * handles one of the two actions, which is why onKeyDown and onConfigurationChanged check it
	 * before use.
	 */
	private ILoginWindowAdapter loginWindowAdapter;
	private AccountManager accountManager;
	/**
	 * Credentials behind the form. onStartLogin replaces them with what the user submitted, and
	 * they are read again for password storage, redirect URLs and emergency-location requests.
	 */
	private SigningUserInfo currentUserInfo;

    /**
     * Guards initActivity so that a repeated ACTION_LOGIN intent, for example one arriving through
     * onNewIntent, does not rebuild the form. Only onLanguageChanged resets it.
     */
    private boolean isLogingIn;

    /**
     * Language captured at creation. onResume compares it with the current preference to detect a
     * change made while this screen was in the background.
     */
    private String usedLanguage;

    /**
     * Created lazily and reused, so repeated waiting-for-status callbacks show at most one
     * progress dialog. The verification result callbacks dismiss it.
     */
    private ProgressDialog emergencyLocationProgressDialog;

    /**
     * Set when the user leaves for the browser to update the basic emergency location. onResume
     * clears it and resumes the paused login when the user comes back.
     */
    protected boolean isBasicEmergencyLocationUpdated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    Log.i(TAG, "onCreate()#started this=" + this.toString());
	    
		super.onCreate(savedInstanceState);

        // getSupportActionBar returns null when the theme provides no action bar, hence the check.
        if (getSupportActionBar() != null)
		    getSupportActionBar().hide();

		// Used to read decrypted passwords of stored accounts, to clear them, and later to store
		// the new password.
		accountManager = AccountManager.get(getBaseContext());
		
		// The launching intent is handled before usedLanguage is recorded; initActivity does not
		// read that field.
		initActivity();

        usedLanguage = UCSharedPreference.getLanguage();

		// Tablets follow the sensor between both landscape orientations, while phones are locked
		// to portrait.
		if (ClientCommonApplication.getInstance().isTablet()) {
		    setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
		} else {
		    setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}
	}

    @Override
    protected void onResume() {
        super.onResume();

        final String currentAppLanguage = UCSharedPreference.getLanguage();
        // A differing language rebuilds the whole form through onLanguageChanged so that all of
        // its strings are reloaded.
        if (!currentAppLanguage.equals(usedLanguage)) {
            usedLanguage = currentAppLanguage;
            onLanguageChanged();
        }

        if (isBasicEmergencyLocationUpdated) {
            // The flag is cleared before continuing so that a later resume does not continue the
            // same login a second time.
            isBasicEmergencyLocationUpdated = false;
            ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
        }
    }

    @Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes getIntent return this intent both in initActivity and in later callbacks
		// such as onLoginSuccess and onLogoutSuccess.
		setIntent(intent);
		initActivity();
	}

	/**
	 * Branches on the current intent action. For login, the password to prefill is chosen in this
	 * order: a restored last session, then the AccountManager password of the last user, then a
	 * legacy copy from shared preferences. When the build disables remembering passwords, every
	 * stored password is wiped instead.
	 */
	private void initActivity() {
	    final String action = getIntent().getAction();
		if (ACTION_LOGIN.equals(action)) {
            if (!isLogingIn) {
                isLogingIn = true;

                // Restoring writes the saved session back into preferences first, so the last
                // logged-in user read below comes from the restored data.
                boolean shouldRestoreLastSession = UCSharedPreference.hasRestoreInfo();

                if (shouldRestoreLastSession) {
                    UCSharedPreference.restoreInfo();
                }

                final String lastLoggedInUser = UCSharedPreference.getLastLoggedInUser();
                String lastUserPass = "";

                if (shouldRestoreLastSession) {
                    // A restored session takes the password held in memory by the application
                    // object and forces both remember-password and auto sign-in on.
                    lastUserPass = ClientCommonApplication.getInstance().getLastLoggedInPassword();
                    // always save password on last session
                    boolean shouldRememberPass = true;
                    boolean shouldSignInAutomatically = true;
                    currentUserInfo = new SigningUserInfo(lastLoggedInUser, lastUserPass, shouldRememberPass, shouldSignInAutomatically);
                } else {
                    if (UCBuildTimeProperties.REMEMBER_PASSWORD) {
                        final boolean shouldRememberPass = UCSharedPreference.shouldRememberPassword();
                        final boolean shouldSignInAutomatically = UCSharedPreference.shouldSignInAutomatically();

                        if (shouldRememberPass) {
                            // Only the account whose name equals the last user is used, and its
                            // stored value is decrypted with the user name as extra input. With no
                            // match the password stays empty.
                            final Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_type));
                            for (Account account : accounts) {
                                if (account.name.equals(lastLoggedInUser)) {
                                    lastUserPass = CryptoUtils.decrypt(this, lastLoggedInUser, accountManager.getPassword(account));
                                    break;
                                }
                            }
                        }

                        // Legacy migration: the preference copy is erased as soon as it is seen,
                        // so it is consumed only once, and it fills the password only if the
                        // account store supplied nothing. Example: no matching account and a
                        // stored preference value, so the form gets that value and the preference
                        // becomes empty.
                        final String preferencePassword = UCSharedPreference.getLastLoggedInPassword();
                        // handle old stored password from SharedPreferences
                        if (!TextUtils.isEmpty(preferencePassword)) {
                            UCSharedPreference.setLastLoggedInPassword("");

                            if (TextUtils.isEmpty(lastUserPass)) {
                                lastUserPass = preferencePassword;
                            }
                        }

                        currentUserInfo = new SigningUserInfo(lastLoggedInUser, lastUserPass, shouldRememberPass, shouldSignInAutomatically);
                    } else {
                        // Build without remember-password support: the form starts with an empty
                        // password and both options off, and no password stays stored anywhere.
                        UCSharedPreference.setLastLoggedInPassword("");
                        clearAllPasswords();
                        currentUserInfo = new SigningUserInfo(lastLoggedInUser, lastUserPass, false, false);
                    }
                }

                loginWindowAdapter = new LoginWindow(this, this, currentUserInfo);
                setContentView(loginWindowAdapter.getView());

                // Without write-storage permission, file logging is switched off both in the saved
                // preference and in the running logger.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    UCSharedPreference.setLogWritingEnabled(false);
                    Log.disableWriteToFile();
                }

                // Must run after currentUserInfo is assigned, because it reads the auto sign-in
                // flag.
                handlePowerManagement();
            }
		} else if (ACTION_LOGOUT.equals(action)) {
		    // Sign-out does not check or change isLogingIn.
		    disconnectFromServer();
		}
	}

    @TargetApi(android.os.Build.VERSION_CODES.M)
    private void handlePowerManagement() {
        if (!currentUserInfo.getAutoSignin() && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && UCBuildTimeProperties.SHOW_IGNORE_BATTERY_OPTIMIZATIONS_DIALOG) {
            try {

                PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String packageName = pInfo.packageName;

                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    showPowerManagementDialog(packageName);
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
    }

    /**
     * The dialog cannot be cancelled and offers only OK, which opens the system exemption request
     * for this package. Whether the user grants it is not checked here.
     */
    private void showPowerManagementDialog(final String packageName) {
        new ThemedAlertDialog.Builder(this)
                .setTitle(getString(R.string.permission_message_title))
                .setMessage(getString(R.string.permission_whitelist))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent requestIntent = new Intent();
                        requestIntent.setAction(ANDROID_SETTINGS_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        requestIntent.setData(Uri.parse("package:" + packageName));
                        startActivity(requestIntent);
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .build()
                .show();
    }

    /**
     * Gathers every runtime permission that is not yet granted into permissionsList, and the
     * display name of each group into permissionsNeeded when a missing permission of that group
     * gets no rationale advice from the system. That is the situation before a first request and
     * after the user has chosen never to be asked again. If any group is listed, a dialog names
     * the groups before the request goes out; otherwise the request is sent at once.
     */
    public void checkAllPermissions() {
        // collect missing permissions and the groups for which a rationale has to be shown
        final ArrayList<String> permissionsNeeded = new ArrayList<>();
        final ArrayList<String> permissionsList = new ArrayList<>();

        if (!addPermission(permissionsList, Manifest.permission.CAMERA))
            permissionsNeeded.add(getString(R.string.permission_group_camera));
        if (!addPermission(permissionsList, Manifest.permission.RECORD_AUDIO))
            permissionsNeeded.add(getString(R.string.permission_group_audio));
        // The non-short-circuit | makes every addPermission call run, so each missing permission
        // of the group is collected even when an earlier call has already decided that the group
        // is listed.
        if (!addPermission(permissionsList, Manifest.permission.READ_CONTACTS) | !addPermission(permissionsList, Manifest.permission.GET_ACCOUNTS))
            permissionsNeeded.add(getString(R.string.permission_group_contacts));
        if (!addPermission(permissionsList, Manifest.permission.PROCESS_OUTGOING_CALLS) | !addPermission(permissionsList, Manifest.permission.CALL_PHONE) | !addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
            permissionsNeeded.add(getString(R.string.permission_group_calls));

        // When everything is already granted, no request is sent, and so
        // onRequestPermissionsResult is not called.
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                // Need Rationale
                final StringBuilder message = new StringBuilder(permissionsNeeded.get(0));
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message.append(", ").append(permissionsNeeded.get(i));

                showPermissionsRequestDialog(
                        getString(R.string.permission_message_title),
                        String.format(getString(R.string.permission_message_body), message.toString()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request code must match the case handled in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(LoginActivity.this, permissionsList.toArray(new String[permissionsList.size()]), 101);
                                dialog.dismiss();
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), 101);
            }
        }
    }

    /**
     * Appends the permission whenever it is not granted. Returns false only when it is missing and
     * the system advises no rationale for it; a granted permission, or a missing one with
     * rationale advised, returns true.
     */
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    /**
     * Generic dialog that cannot be cancelled and has a single OK button running the given
     * listener.
     */
    private void showPermissionsRequestDialog(String title, String message, DialogInterface.OnClickListener okListener) {
        new ThemedAlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, okListener)
                .setCancelable(false)
                .build()
                .show();
    }

    /**
     * Clears the password of every account of this app's account type; the accounts themselves
     * remain.
     */
    private void clearAllPasswords() {
        final Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_type));
        for (Account account : accounts) {
            accountManager.clearPassword(account);
        }
    }

	/**
	 * Builds the sign-out view and starts logout at once. The result arrives through
	 * connectionEventListener's onLogoutSuccess.
	 */
	private void disconnectFromServer() {
		loginWindowAdapter = new LoginWindow(this, this, 5);
		setContentView(loginWindowAdapter.getView());
		loginWindowAdapter.showSignOutPage();
		onStartSignout();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only on its first press, with no key repeat, and only when a view
		// exists whose onBeforeGoBack returns false. Every other case falls through to default
		// handling.
		if((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && loginWindowAdapter != null && !loginWindowAdapter.onBeforeGoBack()) {
	      return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}


    /**
     * Android calls this only for configuration changes the activity declares it handles. Both
     * portrait and landscape lead to the same view rebuild, and any other orientation value does
     * nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.v(TAG, "onConfigurationChanged");
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.v(TAG, "onConfigurationChanged ORIENTATION_LANDSCAPE");
	        if (loginWindowAdapter != null) {
		        Log.v(TAG, "onConfigurationChanged ORIENTATION_LANDSCAPE loginWindowAdapter");
	            loginWindowAdapter.changeLoginView();
	        }
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.v(TAG, "onConfigurationChanged ORIENTATION_PORTRAIT");
            if (loginWindowAdapter != null) {
                Log.v(TAG, "onConfigurationChanged ORIENTATION_PORTRAIT loginWindowAdapter");
                loginWindowAdapter.changeLoginView();
            }
        }
    }
	
	/**
	 * Uses a single-top intent built by IntentUtils. It is protected, so subclasses can override
	 * which screen follows login.
	 */
	protected void startMainActivity() {
	    Intent mainIntent = IntentUtils.createSingleTopActivityIntent(this, MainActivity.class);
        startActivity(mainIntent);
	}
	
	/**
	 * Called through the listener from whatever thread the connection manager uses. It unregisters
	 * the listener first, so no later login events reach this activity, then releases the
	 * emergency call and does the UI work on the main thread.
	 */
	private void onLoginSuccess() {
        ConnectionManager connectionManager = ClientCommonApplication.getInstance().getConnectionManager();
        connectionManager.removeLoginListener(connectionEventListener);
        connectionManager.releaseEmergencyCall();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The main screen starts before the password is stored and the authenticator is
                // answered; finish() at the end closes this screen.
                startMainActivity();
                final Bundle data = new Bundle();
                final String userName = currentUserInfo.getAccount();

                // Whether the password is kept depends on the remember flag the user submitted.
                UCSharedPreference.handleStorePassword(accountManager, currentUserInfo.getRememberPassword(),
                        userName, currentUserInfo.getPassword());

                data.putString(AccountManager.KEY_ACCOUNT_NAME, userName);
                data.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.account_type));

                // When the account framework opened this screen, the extras carry an authenticator
                // response. Answering it with the account name and type completes the caller's
                // request, and without extras this step is skipped.
                final Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    AccountAuthenticatorResponse response = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                    if (response != null) {
                        response.onResult(data);
                    }
                }

                finish();
            }
        });
	}

	@Override
	public void onStartLogin(SigningUserInfo currentUserInfo) {
	    this.currentUserInfo = currentUserInfo;

	    UCSharedPreference.setLastLoggedInUser(this.currentUserInfo.getAccount());
        ClientCommonApplication.getInstance().setLastLoggedInPassword(this.currentUserInfo.getPassword());
	    UCSharedPreference.setRememberPassword(this.currentUserInfo.getRememberPassword());
        UCSharedPreference.setSignInAutomatically(this.currentUserInfo.getAutoSignin());

	    ConnectionManager connectionManager = ClientCommonApplication.getInstance().getConnectionManager();
	    if (connectionManager.isLoggingIn()) {
	        connectionManager.addLoginListener(connectionEventListener, 1);
        } else {
            connectionManager.login(connectionEventListener, 1);
        }
	}

	@Override
	public void onStartSignout() {
		ClientCommonApplication.getInstance().logout(connectionEventListener);
	}

	@Override
	public void onCancelLogin() {
		Log.i(TAG, "onCancelLogin()#started");
		ClientCommonApplication.getInstance().getConnectionManager().cancelLogin(connectionEventListener);
		Log.i(TAG, "onCancelLogin()#finished");
	}
	
	/**
	 * One instance shared by login, logout and cancel, so removeLoginListener in the outcome
	 * handlers detaches exactly what was registered. Handlers that touch views or dialogs post
	 * their work to the main thread.
	 */
	private final LoginEventsListener connectionEventListener = new LoginEventsListener() {

        @Override
        public void onLoginFailed(String errorMsg) {
            LoginActivity.this.onLoginFailed(errorMsg);
        }

        @Override
        public void onLoginSuccess() {
            LoginActivity.this.onLoginSuccess();
        }

        @Override
        public void onLogoutSuccess() {
            LoginActivity.this.onLogoutSuccess();
        }

        // Shows two long toasts only; no continue or cancel call is made here.
        @Override
        public void onXMPPConnectionUnauthorised() {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(LoginActivity.this, R.string.xmpp_server_certificate_not_trusted, Toast.LENGTH_LONG).show();
                    Toast.makeText(LoginActivity.this, R.string.xmpp_login_aborted, Toast.LENGTH_LONG).show();
                }
            });

        }

        @Override
        public void onLoginRequiresConfirmation() {
               runOnUiThread(new Runnable() {
                   public void run() {
                       if (ClientCommonApplication.getInstance().getUCConfiguration().isConfirmationDialogEnabled() && (UCSharedPreference.shouldShowConfirmationDialog() || ClientCommonApplication.getInstance().getUCConfiguration().isConfirmationDialogRecurring())) {
                           createConfirmationDialog();
                       } else {
                           createEmergencyWarningDialog();
                       }
                   }
               });
        }

        @Override
        public void onLoginUpdateEmergencyLocation(boolean isBasicUpdate) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isRecurringOnce()) {
                        UCSharedPreference.setShowEmergencyLocationDialog(true);
                    } else if (!UCSharedPreference.shouldShowEmergencyLocationDialog()) {
                        // skip update emergency location popup
                        ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
                        return;
                    }

                    final String url = ClientCommonApplication.getInstance().getUCConfiguration().getUpdateEmergencyLocationURL();
                    if (url == null || StringUtils.isEmpty(url)) {
                        if (isBasicUpdate) {
                            ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.incomplete_emergency_location_configuration), Toast.LENGTH_LONG).show();
                            ClientCommonApplication.getInstance().getConnectionManager().cancelLogin();
                            onLoginConfirmationDeclined();
                        }
                        return;
                    }

                    // A basic update lets the user edit the location in the browser; an advanced
                    // one sends the location configuration to the server.
                    if (isBasicUpdate) {
                        showBasicEmergencyLocationDialog();
                    } else {
                        showAdvancedEmergencyLocationDialog();
                    }
                }
            });
        }

        @Override
        public void onLocationVerificationSuccessfulUpdated() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (emergencyLocationProgressDialog != null && emergencyLocationProgressDialog.isShowing()) {
                        emergencyLocationProgressDialog.dismiss();
                    }

                    Toast.makeText(getApplicationContext(), getString(R.string.location_updated_successfully), Toast.LENGTH_LONG).show();
                    if (isRecurringOnce()) {
                        UCSharedPreference.setShowEmergencyLocationDialog(false);
                    }
                    ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
                }
            });
        }

        @Override
        public void onLocationVerificationFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (emergencyLocationProgressDialog != null && emergencyLocationProgressDialog.isShowing()) {
                        emergencyLocationProgressDialog.dismiss();
                    }
                    showEmergencyLocationUpdateRetryDialog();
                }
            });
        }

        @Override
        public void onRedirectUrl(final String redirectUrl) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String url;
                    if (ClientCommonApplication.getInstance().getUCConfiguration().isBasicAuthEnabled()) {
                        url = prependUsernameAndPasswordToURL(redirectUrl, currentUserInfo.getAccount(), currentUserInfo.getPassword());
                    } else {
                        url = appendUsernameAndPasswordToURL(redirectUrl, currentUserInfo.getAccount(), currentUserInfo.getPassword());
                    }

                    openInExternalBrowser(url);
                }
            });
        }

        @Override
        public void onWaitingForStatus() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showEmergencyLocationStatusWaitingDialog();
                }
            });
        }

        @Override
        public void onPermissionsRequired() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkAllPermissions();
                }
            });
        }
    };
	
	/**
	 * Unregisters the listener before moving to the UI thread, then returns the view to the login
	 * page. An empty or null message shows no toast.
	 */
	protected void onLoginFailed(final String errorMsg) {
	    ConnectionManager connectionManager = ClientCommonApplication.getInstance().getConnectionManager();
	    connectionManager.removeLoginListener(connectionEventListener);
	     runOnUiThread(new Runnable() {
			public void run() {
				Log.i(TAG, "onLoginFailed()#started");
				
				loginWindowAdapter.showLoginPage();
				if (!TextUtils.isEmpty(errorMsg)) {
					Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
				}
				
				Log.i(TAG, "onLoginFailed()#finished");
			}
	    });
	}

    /**
     * Shared by every cancel path after cancelLogin has been called. It only switches the view
     * back to the login page.
     */
    protected void onLoginConfirmationDeclined() {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "onLoginConfirmationDeclined()");

                loginWindowAdapter.showLoginPage();
            }
        });
    }
	
	/**
	 * Unregisters the listener, then branches on the logout reason. After a SIP forced logout the
	 * user has to confirm a dialog, after which this activity finishes and a new login activity
	 * starts; any other reason just finishes.
	 */
	private void onLogoutSuccess() {
	    ConnectionManager connectionManager = ClientCommonApplication.getInstance().getConnectionManager();
	    connectionManager.removeLoginListener(connectionEventListener);
		
		Log.i(TAG, "[trace] onLogoutSuccess()");
		
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(LoginActivity.this, R.string.logout_successful, Toast.LENGTH_SHORT).show();

				// Read from the intent that requested the logout; setIntent in onNewIntent keeps
				// this current.
				final int logoutReason = getIntent().getIntExtra(EXTRA_LOGOUT_REASON, LOGOUT_REASON_NOT_SPECIFIED);
				if (LOGOUT_REASON_SIP_FORCE_LOGOUT == logoutReason) {
					ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(LoginActivity.this);
					builder.setTitle(null).setMessage(getString(
							R.string.sip_forced_signout_dialog_message, getString(com.belrito.call911.R.string.app_name)));

					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// Closes this screen and then opens a fresh login flow with
							// ACTION_LOGIN.
							finish();
							startLoginActivity(LoginActivity.this);
						}
					});

					builder.setCancelable(false);

					ThemedAlertDialog dialog = builder.build();
					dialog.show();
				} else {
					finish();
				}
			}
		});
	}

    @Override
    public void onLanguageChanged() {
        Log.d(TAG, "LoginActivity onLanguageChanged");
        isLogingIn = false;
        initActivity();
    }

    /**
     * The dialog cannot be cancelled. OK continues the login; Cancel cancels it and returns to the
     * form.
     */
    private void createEmergencyWarningDialog() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(LoginActivity.this);
        builder.setTitle(R.string.emergency_warning_title)
                .setMessage(R.string.emergency_warning_text);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getConnectionManager().cancelLogin();
                onLoginConfirmationDeclined();
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);

        ThemedAlertDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Accepting saves whether to show the dialog next time, which is true only when it is
     * configured as recurring. On a device without phone capabilities whose configuration asks for
     * it, the emergency warning dialog follows before login continues. Cancel aborts the login and
     * returns to the form.
     */
    private void createConfirmationDialog() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(LoginActivity.this);
        builder.setTitle(R.string.confirmation_title)
                .setMessage(R.string.confirmation_text);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UCSharedPreference.setShowConfirmationDialog(ClientCommonApplication.getInstance().getUCConfiguration().isConfirmationDialogRecurring());

                if (!ContextUtils.hasPhoneCapabilities(ClientCommonApplication.getInstance()) && ClientCommonApplication.getInstance().getUCConfiguration().shouldShowWarningDialogForEmergencyDialing()) {
                    createEmergencyWarningDialog();
                } else {
                    ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getConnectionManager().cancelLogin();
                onLoginConfirmationDeclined();
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);

        ThemedAlertDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Builds a single-top intent with ACTION_LOGIN, which makes initActivity build the login form.
     */
    public static void startLoginActivity(Activity activity) {
        Intent loginIntent = IntentUtils.createSingleTopActivityIntent(activity, LoginActivity.class);
        loginIntent.setAction(LoginActivity.ACTION_LOGIN);
        activity.startActivity(loginIntent);
    }

    /**
     * Three choices. Update opens the browser and leaves the login paused until onResume continues
     * it; Accept continues at once; Cancel aborts and returns to the form.
     */
    private void showBasicEmergencyLocationDialog() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(LoginActivity.this);
        builder
                .setMessage(R.string.emergency_location_dialog_body_text);

        builder.setNeutralButton(R.string.update_911_location, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateBasicEmergencyLocation();
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isRecurringOnce()) {
                    UCSharedPreference.setShowEmergencyLocationDialog(false);
                }

                ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getConnectionManager().cancelLogin();
                onLoginConfirmationDeclined();
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        builder.useTwoLineButtons(true);

        ThemedAlertDialog dialog = builder.build();
        // Callbacks arrive asynchronously, so the activity may already be destroyed, and showing a
        // dialog then would fail because its window is gone.
        if (!isDestroyed()) {
            dialog.show();
        }
    }

    /**
     * Update sends the location configuration with the current credentials. The outcome arrives
     * through onWaitingForStatus and the two verification callbacks; Cancel aborts the login.
     */
    private void showAdvancedEmergencyLocationDialog() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(LoginActivity.this);
        builder
                .setMessage(R.string.emergency_location_dialog_body_text);

        builder.setPositiveButton(R.string.update_911_location, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getConnectionManager().sendEmergencyLocationConfig(currentUserInfo.getAccount(), currentUserInfo.getPassword());
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getConnectionManager().cancelLogin();
                onLoginConfirmationDeclined();
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        builder.useTwoLineButtons(true);

        ThemedAlertDialog dialog = builder.build();
        if (!isDestroyed()) {
            dialog.show();
        }
    }

    /**
     * Its Cancel button stops verification, releases the emergency call and reopens the advanced
     * dialog, so the user can send the location again or abort.
     */
    private void showEmergencyLocationStatusWaitingDialog() {
        if (emergencyLocationProgressDialog == null) {
            emergencyLocationProgressDialog = new ProgressDialog(this);
            emergencyLocationProgressDialog.setMessage(getString(R.string.validating_location));
            emergencyLocationProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ClientCommonApplication.getInstance().getConnectionManager().stopVerifyLocation();
                    ClientCommonApplication.getInstance().getConnectionManager().releaseEmergencyCall();
                    showAdvancedEmergencyLocationDialog();
                    dialog.dismiss();
                }
            });

        }

        // Skips showing when the activity is destroyed or the dialog is already visible.
        if (!isDestroyed() && !emergencyLocationProgressDialog.isShowing()) {
            emergencyLocationProgressDialog.show();
        }
    }

    /**
     * Try again resends the location configuration with the same credentials, and the waiting and
     * result callbacks then repeat.
     */
    private void showEmergencyLocationUpdateRetryDialog() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(LoginActivity.this);
        builder
                .setMessage(R.string.unable_to_validate_location);

        builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getConnectionManager().sendEmergencyLocationConfig(currentUserInfo.getAccount(), currentUserInfo.getPassword());
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getConnectionManager().cancelLogin();
                onLoginConfirmationDeclined();
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);

        ThemedAlertDialog dialog = builder.build();
        if (!isDestroyed()) {
            dialog.show();
        }
    }

    /**
     * The flag is set before the browser starts, so that when the user comes back, onResume
     * continues the login. With a null URL nothing opens, but the flag stays set until the next
     * onResume.
     */
    private void updateBasicEmergencyLocation() {
        if (isRecurringOnce()) {
            UCSharedPreference.setShowEmergencyLocationDialog(false);
        }

        isBasicEmergencyLocationUpdated = true;

        final String url = ClientCommonApplication.getInstance().getUCConfiguration().getUpdateEmergencyLocationURL();
        openInExternalBrowser(url);
    }

    /**
     * A null URL is ignored without feedback.
     */
    private void openInExternalBrowser(final String url) {
        if (url != null) {
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }
    }

    private String prependUsernameAndPasswordToURL(final String url, final String username, final String password) {
        String resourceSpecifier = url.substring(0, url.indexOf("//") + 2);
        return String.format("%s%s:%s@%s", resourceSpecifier, Uri.encode(username), Uri.encode(password), url.replace(resourceSpecifier, ""));
    }

    private String appendUsernameAndPasswordToURL(final String redirectUrl, final String username, final String password) {
        return String.format("%s&user=%s&pass=%s", redirectUrl, Uri.encode(username), Uri.encode(password));
    }

    private boolean isRecurringOnce() {
        // True only for the exact value "one-time". Any other value counts as recurring, which
        // makes the emergency-location dialog appear on every login.
        return ClientCommonApplication.getInstance().getUCConfiguration().getUpdateEmergencyLocationRecurring().equals("one-time");
    }

    @Override
    @TargetApi(android.os.Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Matches the code used by both requestPermissions calls. The connection manager is
            // told that permissions were handled whatever the user granted or denied.
            case 101:
                ClientCommonApplication.getInstance().getConnectionManager().onPermissionsHandled();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
