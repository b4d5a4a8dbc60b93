/*
 * Receives a CALL_PRIVILEGED dial intent, pulls a phone number out of it and hands it to
 * LauncherActivity as a single-top intent with the same action, plus a video flag when asked. It
 * has no UI: every path, including a null intent, a missing data URI, another action or an empty
 * number, ends in finish().
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * capture the intent direct dial from android phone initialed.
 * 
 */
public class BelritoNativeActivity extends Activity {
    private static final String TAG = "BelriToNativeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "BelriToNativeActivity onCreate  intent=" + getIntent());

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        final String  action = intent.getAction();
        // Any other action skips straight to finish() without starting a call.
        if ("android.intent.action.CALL_PRIVILEGED".equals(action)) {
            final Uri data = intent.getData();
            if (data == null) {
                finish();
                return;
            }

            String phoneNumber = PhoneNumberUtils.getNumberFromIntent(intent, this);
            if (TextUtils.isEmpty(phoneNumber)) {
                // Fallback when the platform helper yields nothing: everything after the first
                // colon is taken, so "tel:8001" gives "8001"; with no colon, indexOf is -1 and the
                // whole string is kept.
                final String schemeString = data.toString();
                //tel:8001
                phoneNumber = schemeString.substring(schemeString.indexOf(':')+1);
            }

            if (!TextUtils.isEmpty(phoneNumber)){
                // Removes non-dialable characters, so "800-123" becomes "800123".
                phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);

                Log.v(TAG, "BelriToNativeActivity onCreate  phoneNumber:::" + phoneNumber);
                boolean videoCall = false;

                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Only the key's presence counts: any value, even false, turns on a video
                    // call.
                    Object callOption = extras.get("videocall");
                    if(callOption != null) {
                        videoCall = true;
                    }
                }

                onStartCall(phoneNumber, videoCall);
            }
        }
        finish();
    }

    private void onStartCall(String phoneNumber, boolean videocall) {

        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Built from the application context rather than this activity, since this activity
        // finishes right after starting it.
        Intent in = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);
        in.setAction("android.intent.action.CALL_PRIVILEGED");
        in.putExtra("com.belrito.android.common.activity.MainActivity.EXTRA_REMOTE_CONTACT_URI", phoneNumber);
        if (videocall) {
            // The extra is set only for video, so the receiver can test for its presence just as
            // this class does.
            in.putExtra("videocall", true);
        }
        startActivity(in);

    }

}
