/*
 * Builds chat-message notifications. getBuilder assembles the shared content; build adds sound,
 * lights and vibration for a fresh message, while rebuild reuses the same content with no alert
 * settings so an existing notification can be refreshed quietly. Each chat gets its own
 * PendingIntent keyed by the hash of its session id. ApplicationNotificationManager posts the
 * notification under that same hash, so a chat's notification replaces itself rather than
 * stacking. Avatars come from the XMPP avatar cache, falling back to a default or room-type
 * bitmap.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.utils.IntentUtils;

import java.util.Date;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ChatMessageNotificationBuilder {

    /**
     * Builds an Android notification for new chat message
     * @param app context to build notification
     * @param chatBean chatBean chat bean for new message
     * @return constructed notification
     */
    public static Notification build(ClientCommonApplication app, ChatBean chatBean) {
        NotificationCompat.Builder mBuilder = getBuilder(app, chatBean);
        // Lights are always set and the custom sound is set in every case; vibration is added only
        // when neither a phone call nor an app call is active.
        int flag = 0;

        flag = flag | Notification.DEFAULT_LIGHTS;
        Uri notifyRingToneUri = getClientNotificationUri(app);
        mBuilder.setSound(notifyRingToneUri);
        if (!(app.getPhoneCallStateHandler().isPhoneCallInProgress()
                || app.getCallControllerBusinessLogic().isCurrentlyCalling())) {
            flag = flag | Notification.DEFAULT_VIBRATE;
        }

        mBuilder.setDefaults(flag);

        return mBuilder.build();
    }

    /**
     * Carries no defaults or sound, so re-posting under the same id updates the content without
     * alerting again.
     */
    public static Notification rebuild(ClientCommonApplication app, ChatBean chatBean){
        NotificationCompat.Builder mBuilder = getBuilder(app, chatBean);
        return mBuilder.build();
    }

    /**
     * A null chat gives the default avatar. Without a cached bitmap, single chats also get the
     * default, and any other chat bean is cast to GroupChatBean to pick a room-type icon.
     */
    public static Bitmap getAvatarForChat(ChatBean chatBean){
    	Bitmap icon = null;
    	if(chatBean == null){
    		icon = AvatarUtils.getDefaultAvatarBitmap();
    	}
    	else {
    		Bitmap avatarBitmap = ClientCommonApplication.getInstance()
    				.getXmppAvatarManager().getBitmap(chatBean.getSessionId());
    		if(avatarBitmap == null){
    			if(chatBean instanceof SingleChatBean){
    				avatarBitmap = AvatarUtils.getDefaultAvatarBitmap();
    			}
    			else {
    				avatarBitmap = getGroupChatAvatar((GroupChatBean) chatBean);
    			}
    		}
    		icon = avatarBitmap;
    	}
    	
    	return icon;
    }

    /**
     * create NotificationCompat.Builder instance
     * @param app context to build notification
     * @param chatBean chatBean chat bean for new message
     * @return instance of NotificationCompat.Builder
     */
    public static NotificationCompat.Builder getBuilder(ClientCommonApplication app, ChatBean chatBean) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(app);
        NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(app);
        // The session id must be non-null, because its hash is used as the PendingIntent request
        // code.
        String jid = chatBean.getSessionId();
        //NOTE: intent and contentIntent are shared between public and private builders
        Intent intent = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);
        intent.setAction("action_xmpp_message");
        intent.putExtra("com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI", jid);
        PendingIntent contentIntent = PendingIntent.getActivity(app, jid.hashCode()
                , intent, PendingIntent.FLAG_UPDATE_CURRENT);
        MockMSRPChatManager.getInstance().addNotificationUri(jid);

        String contentText = chatBean.getLastMessage();
        Date time = chatBean.getLastMessageTime();

        if(time == null){
            // Without a last-message time, the notification is stamped with the current time.
            time = new Date();
        }
        long notificationTime = time.getTime();
        //simple public notification, without sender title and text message
        publicBuilder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle(app.getString(R.string.notify_new_messages_title))
                .setAutoCancel(true)
                .setWhen(notificationTime)
                .setContentText(app.getString(R.string.notify_new_messages_count));

        // The system shows the public version, with only a generic title and text, where private
        // content is hidden, such as on a secure lock screen.
        mBuilder.setContentIntent(contentIntent)
                .setContentTitle(chatBean.getTitle())
                .setSmallIcon(R.drawable.ic_stat_message)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setPublicVersion(publicBuilder.build())
                .setWhen(notificationTime)
                        .setContentText(contentText);

        mBuilder.setLargeIcon(getAvatarForChat(chatBean));

        // A count of 1 sets no number, so the number appears only from two unread messages up.
        if(chatBean.getNewMessageCount() > 1){
            mBuilder.setNumber(chatBean.getNewMessageCount());
        }

        return mBuilder;

    }

    /**
     * A user room takes precedence over a persistent room; anything else gets the generic group
     * icon.
     */
    private static Bitmap getGroupChatAvatar(GroupChatBean gcb){
        int res = R.drawable.room_type_group;
        if(gcb.isRoomUser()){
            res = R.drawable.room_type_user;
        } else if(gcb.isRoomPersistant()){
            res = R.drawable.room_type_public;
        }
        return BitmapFactory.decodeResource(ClientCommonApplication.getInstance().getResources(), res);
    }

    /**
     * Builds an android.resource URI from the package name and a fixed numeric resource id, in the
     * same form the background event builder uses.
     */
    private static Uri getClientNotificationUri(Context context) {
        String notifyRingToneStr = "android.resource://" + context.getPackageName() + "/2131099651";
        Uri notifyRingToneUri = Uri.parse(notifyRingToneStr);
        return notifyRingToneUri;
    }


}
