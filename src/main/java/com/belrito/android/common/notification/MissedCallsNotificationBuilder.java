/*
 * Builds the missed-calls notification, which opens LauncherActivity with the
 * "action_missed_calls" action and whose text depends on the missed count and the remote party.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.call911.R;

/**
 * 
 * A concrete Notification Builder.
 * 
 */

public class MissedCallsNotificationBuilder {

	/**
	 * 
	 * @param ctx context to build notification
	 * @param remoteParty remote party for missed call
	 * @param missedCount number of new missed calls
	 * @return android notification for remote party
	 */
	public static Notification build(Context ctx, String remoteParty, int missedCount) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
		.setSmallIcon(org.belrito.android.R.drawable.status_icon)
		.setContentTitle(ctx.getString(R.string.app_name));

		// Text choice: a count of 3 formats the count string with 3; a count of 1 with a non-empty
		// party formats the "from" string; a count of 1 with no party keeps the generic string. A
		// formatting exception falls back to the same string unformatted.
		String contentText = ctx.getString(org.belrito.android.R.string.missed_calls);
		if(missedCount > 1){
			try{
				contentText = ctx.getString(org.belrito.android.R.string.missed_calls_count, missedCount);
			}
			catch(Exception e){
				contentText = ctx.getString(org.belrito.android.R.string.missed_calls_count);
			}
		}
		else {
			if(!TextUtils.isEmpty(remoteParty)){
				try{
					contentText = ctx.getString(org.belrito.android.R.string.missed_calls_from, remoteParty);
				}
				catch(Exception e){
					contentText = ctx.getString(org.belrito.android.R.string.missed_calls_from);
				}
			}
		}
		mBuilder.setContentText(contentText);

		Intent intent = IntentUtils.createSingleTopActivityIntent(ctx, LauncherActivity.class);
		intent.setAction("action_missed_calls");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);

		return mBuilder.build();
	}

}
