/*
 * Builds the ongoing notification shown during a voice call, titled with the remote party and
 * using the call's chat avatar as the large icon. Tapping it opens LauncherActivity with the
 * "action_voice_call" action and the call id as an extra.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.utils.IntentUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CallInProgressNotificationBuilder {

    /**
     * Builds android notification for call in progress state.
     * @param ctx app context
     * @param callId current call id
     * @param remoteParty remote party shown as title
     * @return constructed notification
     */
    public static Notification build(Context ctx, int callId, String remoteParty) {

        // Falls back to a fixed string when remoteParty is null or empty.
        String contentText = ctx.getString(R.string.callingnull);
        if(!TextUtils.isEmpty(remoteParty)){
            contentText = remoteParty;
        }

        Intent intent = IntentUtils.createSingleTopActivityIntent(ctx, LauncherActivity.class);
        intent.setAction("action_voice_call");
        intent.putExtra("EXTRA_CALL_ID", callId);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later build overwrites EXTRA_CALL_ID in
        // the existing PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT);
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        CallControllerBusinessLogic callController = app.getCallControllerBusinessLogic();
        // If no chat bean is found and null comes back, getAvatarForChat supplies the default
        // avatar.
        ChatBean chatBean = callController.getChatBeanForCall(callController.getCall(callId));

        // setOngoing keeps the user from swiping the notification away; it is removed through
        // cancelCallingNotification.
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.status_icon)
            .setLargeIcon(ChatMessageNotificationBuilder.getAvatarForChat(chatBean))
            .setContentTitle(contentText).setContentText(ctx.getString(R.string.ongoing_call))
            .setContentIntent(contentIntent)
            .setOngoing(true).setDefaults(Notification.DEFAULT_LIGHTS);
        return mBuilder.build();
    }
}
