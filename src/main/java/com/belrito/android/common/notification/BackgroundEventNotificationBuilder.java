/*
 * Builds the status-bar notification for unread background events; tapping it opens
 * LauncherActivity with the "action_bg_event" action. The text comes from the background event
 * count. Sound and vibration are added only when there is text, and vibration is left out while a
 * phone call or app call is in progress.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class BackgroundEventNotificationBuilder {

    /**
     * Builds background event notification
     * @param app context to build notification
     * @return constructed notification
     */
    public static Notification build(ClientCommonApplication app) {
        Intent intent = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);
        intent.setAction("action_bg_event");
        // Request code 3 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this notification
        // across rebuilds.
        PendingIntent contentIntent = PendingIntent.getActivity(app,
                3, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = app.getString(R.string.notify_new_bg_requests_title);
        String contentText = assembleContentText(app);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(app)
                .setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle(title)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        if (!TextUtils.isEmpty(contentText)) {
            String notifyRingToneStr = "android.resource://" + app.getPackageName() + "/2131099651";
            Uri notifyRingToneUri = Uri.parse(notifyRingToneStr);
            mBuilder.setSound(notifyRingToneUri);
            // setDefaults replaces the earlier DEFAULT_LIGHTS value, so lights are listed again
            // next to vibrate.
            if (!(app.getPhoneCallStateHandler().isPhoneCallInProgress()
                    || app.getCallControllerBusinessLogic().isCurrentlyCalling())) {
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            }
        }

        return mBuilder.build();
    }

    /**
     * Assembles content text
     * @param app context to build notification
     */
    private static String assembleContentText(ClientCommonApplication app) {
        // Returns null when there are no events, which leaves the notification without sound. For
        // a count of 4 the plural string is formatted with 4; if formatting throws, the
        // unformatted plural string is used; a count of 1 switches to the singular string.
        String contentText = null;
        int backgroundEventSize = app.getBackgroundEventManager().getBackgroundEventSize();
        if (backgroundEventSize < 1) {
            return contentText;
        }
        try {
            contentText = app.getString(R.string.notify_new_bg_events_counts,
                    Integer.valueOf(backgroundEventSize));
        } catch (Exception e) {
            contentText = app.getString(R.string.notify_new_bg_events_counts);
        }
        if (backgroundEventSize == 1) {
            contentText = app.getString(R.string.notify_new_bg_event_count);
        }
        return contentText;
    }
}
