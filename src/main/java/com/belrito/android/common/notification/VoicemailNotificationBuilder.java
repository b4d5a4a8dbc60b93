/*
 * Builds a notification about new voicemail messages; tapping it opens the launcher activity with
 * the "action_voicemail" action and then dismisses the notification. The text is the
 * count-formatted string, or the same string without the count if formatting throws. A count of
 * exactly 1 replaces either of these with the singular string.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;

import org.belrito.android.R;

public class VoicemailNotificationBuilder {

    public static Notification build(final Context ctx, int newMessages) {

        final Intent intent = IntentUtils.createSingleTopActivityIntent(ctx, LauncherActivity.class);
        intent.setAction("action_voicemail");
        final PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String newVoicemailsMessage = null;
        try {
            newVoicemailsMessage = ctx.getString(R.string.notify_new_voicemail_counts, newMessages);
        } catch (Exception e) {
            newVoicemailsMessage = ctx.getString(R.string.notify_new_voicemail_counts);
        }

        // This check runs after the plural text is chosen, so for one message the singular string
        // wins even if formatting with the count succeeded.
        if (newMessages == 1) {
            newVoicemailsMessage = ctx.getString(R.string.notify_new_voicemail_count);
        }

        return new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.ic_stat_voicemail)
                .setContentTitle(ctx.getString(R.string.new_voicemail))
                .setContentText(newVoicemailsMessage).setContentIntent(contentIntent)
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_LIGHTS).build();
    }
}
