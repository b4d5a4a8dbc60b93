/*
 * Acts as an entry point that routes each launch and then finishes. It first refuses to run,
 * showing a toast, when the native libraries failed to load or, if the build forbids it, on a
 * rooted device. Otherwise startNeededActivity routes by login state and action. A logged-out user
 * gets the add-account flow, a voice-call action goes to the call intent helper, and anything else
 * is forwarded to MainActivity. Resume and stop report activity state changes to the application.
 */
package com.belrito.android.common.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.RootingUtils;
import com.belrito.android.utils.Log;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class LauncherActivity extends Activity {
    private static final String TAG =
        Log.getTagClient(LauncherActivity.class);
    private ClientCommonApplication app =
        ClientCommonApplication.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()#started this=" + this.toString());
        super.onCreate(savedInstanceState);

        //Exit, if the native libraries could not be loaded
        if (!ClientCommonApplication.areLibsLoaded()) {
            Toast.makeText(this, getString(R.string.application_not_compatible), Toast.LENGTH_LONG).show();
            finish();
        } else if (UCBuildTimeProperties.SHOULD_PREVENT_RUNNING_ON_ROOTED_DEVICE && RootingUtils.isPhoneRooted()){
            Toast.makeText(this, getString(R.string.application_not_compatible_with_rooted_devices), Toast.LENGTH_LONG).show();
            finish();
        } else {
            // requestWindowFeature must run before any content is set, which is why it comes first
            // in this branch.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            Intent intent = getIntent();

            startNeededActivity(intent);
            finish();
        }
    }


    @Override
    protected void onStop() {
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A relaunch of an existing instance is routed the same way and finishes again. The new
        // intent is not stored with setIntent.
        startNeededActivity(intent);
        finish();
    }

    private void startNeededActivity(Intent intent) {
        // When not logged in, addAccount is called with this activity, so the account type's
        // add-account screen starts whatever the intent asked for.
        if (!app.isLoggedIn()) {
            AccountManager accManager =
                AccountManager.get(getBaseContext());
            accManager
                .addAccount(getString(R.string.account_type), null, null,
                    null, this, null, null);
        } else if ("action_voice_call".
            equals(intent.getAction())) {
                // The voice-call action is passed on with its EXTRA_CALL_ID, or -1 when that extra
                // is missing.
                ClientCommonApplication.getInstance()
                    .getCallIntentHelper()
                    .sendCallIntent(
                        intent.getIntExtra("EXTRA_CALL_ID", -1));
        } else {
            startMainActivity(intent);
        }
    }

    /**
     * Starts the main activity as a single top activity, passing on
     * the extras and action of the launcher intent.
     * @param launcherIntent
     * Intent this activity was started with, may be null.
     */
    private void startMainActivity(Intent launcherIntent) {
        Intent mainIntent =
            IntentUtils.createSingleTopActivityIntent(this, MainActivity.class);
        // Copies every extra and the action, so MainActivity receives the same request the
        // launcher did.
        if (launcherIntent != null) {
            mainIntent.putExtras(launcherIntent);
            mainIntent.setAction(launcherIntent.getAction());
        }
        startActivity(mainIntent);
    }
}
