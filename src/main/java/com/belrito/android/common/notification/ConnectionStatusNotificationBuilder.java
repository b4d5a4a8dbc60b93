/*
 * Builds status notifications that report which of chat and calls are available, each titled with
 * the app name and opening LauncherActivity when tapped. All six builders share getBuilder and
 * differ only in content text. buildNoCalls and buildNoIncomingCalls produce the same text, as do
 * buildDisconnected and buildPushDisconnected.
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

public class ConnectionStatusNotificationBuilder {

    public static Notification buildConnected(Context ctx){
        NotificationCompat.Builder builder = getBuilder(ctx);
        builder.setContentText(ctx.getString(R.string.connected));
        return builder.build();
    }

    public static Notification buildNoCalls(Context ctx){
        NotificationCompat.Builder builder = getBuilder(ctx);
        builder.setContentText(ctx.getString(R.string.calls_unavailable));
        return builder.build();
    }

    public static Notification buildNoChat(Context ctx){
        NotificationCompat.Builder builder = getBuilder(ctx);
        builder.setContentText(ctx.getString(R.string.chat_unavailable));
        return builder.build();
    }

    public static Notification buildDisconnected(Context ctx){
        NotificationCompat.Builder builder = getBuilder(ctx);
        builder.setContentText(ctx.getString(R.string.chat_calls_unavailable));
        return builder.build();
    }

    public static Notification buildNoIncomingCalls(Context ctx){
        NotificationCompat.Builder builder = getBuilder(ctx);
        builder.setContentText(ctx.getString(R.string.calls_unavailable));
        return builder.build();
    }

    public static Notification buildPushDisconnected(Context ctx){
        NotificationCompat.Builder builder = getBuilder(ctx);
        builder.setContentText(ctx.getString(R.string.chat_calls_unavailable));
        return builder.build();
    }

    /**
     * The title string comes from the call911 R class, while the icon comes from
     * org.belrito.android.R.
     */
    private static NotificationCompat.Builder getBuilder(Context ctx){
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.status_icon)
                .setContentTitle(ctx.getString(com.belrito.call911.R.string.app_name));

        Intent intent = IntentUtils.createSingleTopActivityIntent(ctx, LauncherActivity.class);
        // Uses request code 0, flags 0 and no action. A matching existing PendingIntent is
        // returned as is rather than updated, and the missing action keeps it distinct from the
        // other builders' intents, which set one.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
        mBuilder.setContentIntent(contentIntent);

        return mBuilder;
    }


}
