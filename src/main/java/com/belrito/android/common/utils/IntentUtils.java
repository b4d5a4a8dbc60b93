package com.belrito.android.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {

    /** An Intent that brings the activity to the top without starting a second one; from outside an activity, in a new task. */
    public static Intent createSingleTopActivityIntent(Context context, Class<? extends Activity> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Starting an activity from a context that is not an activity, such as a service or the
        // application, fails without FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /** Calls the number at once through the phone. */
    public static Intent getActionCallIntent(String number) {
        // Uri.fromParts encodes the number, so a '#' stays part of it rather than becoming a
        // fragment. ACTION_CALL needs the CALL_PHONE permission.
        return new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
    }

    /** Opens a mail program addressed to the address, with the subject. */
    public static Intent getEmailIntent(String address, String subject) {
        // With ACTION_SENDTO and a mailto URI, only mail programs answer.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        return intent;
    }
}
