package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.service.NotificationService;
import com.belrito.xmpp.android.core.GuestIQ;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Represents a builder which builds a notification about a new pending guest
 * request.
 * 
 */
public class PendingGuestRequestNotificationBuilder {

    /**
     * Action intended to be used for showing a list of pending users.
     */

    public static final String ACTION_VIEW_PENDING_LIST = "view_pending_list";

    /**
     * Build a notification which visualize the {@link GuestIQ}.
     * 
     * @param pendingUser
     *            the user which wants to join the conference.
     * 
     * @param count
     *            the count of pending clients.
     * @return an instance of the created {@link Notification}
     */
    public static Notification build(final GuestIQ pendingUser, int count) {

        // The guest's name and the pending count feed both the collapsed and the expanded views
        // built below.
        final ClientCommonApplication app = ClientCommonApplication.getInstance();

        // First and last name are joined by one space. A null part shows as the text "null", since
        // Java string concatenation turns null into that word.
        final String pendingUsername = pendingUser.getFirstName() + " "
                + pendingUser.getLastName();

        // The count is appended in parentheses exactly as given, zero included, so a count of 3
        // gives "... (3)". The summary line below does the same.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(app)
                .setSmallIcon(R.drawable.ic_stat_guest_request)
                .setContentTitle(app.getString(R.string.my_room_join_request) + " (" + count + ")")
                .setContentText(pendingUsername + "\n" + app.getString(R.string.user_has_requested_to_join_your_room));

        // Tapping the body opens the pending list in LauncherActivity. The two action buttons go
        // to NotificationService instead.
        final PendingIntent generalPendingIntent = getGeneralPendingIntent(app);
        mBuilder.setContentIntent(generalPendingIntent);

        final PendingIntent acceptIntent = getAcceptPendingIntent(app, pendingUser);
        final PendingIntent declineIntent = getDeclinePendingIntent(app, pendingUser);

        // When expanded, the name and the request text appear as separate inbox lines. The
        // collapsed view uses the content text set above.
        final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(app.getString(R.string.my_room_join_request));
        inboxStyle.addLine(pendingUsername);
        inboxStyle.addLine(app.getString(R.string.user_has_requested_to_join_your_room));
        inboxStyle.setSummaryText(app.getString(R.string.pending_my_room_join_requests) + " (" + count + ")");
        mBuilder.setStyle(inboxStyle);

        mBuilder.addAction(R.drawable.btn_round_accept_notification, app.getString(R.string.accept), acceptIntent);
        mBuilder.addAction(R.drawable.btn_round_decline_notification, app.getString(R.string.decline), declineIntent);
        mBuilder.setSound(Uri.parse("android.resource://" + app.getPackageName() + "/2131099651"));

        // Only vibration depends on call state. The sound set above is kept even during a phone
        // call or an app call.
        boolean mustStayQuiet = app.getPhoneCallStateHandler()
                .isPhoneCallInProgress()
                || app.getCallControllerBusinessLogic().isCurrentlyCalling();

        if (!mustStayQuiet) {
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        return mBuilder.build();
    }

    /**
     * Creates an pending intent for decline of a {@link GuestIQ}.
     * 
     * @param ctx
     *            an instance of the current {@link Context}
     * @param pendingUser
     *            an instance of the pending {@link GuestIQ}
     * @return an instance of the created {@link PendingIntent}
     */
    private static PendingIntent getDeclinePendingIntent(final Context ctx, GuestIQ pendingUser) {
        // Creates an Intent for the notification service
        final Intent resultIntentDecline = new Intent(ctx, NotificationService.class);
        // Accept and decline both use request code 0 and the same service. Only this action keeps
        // their PendingIntents apart. Extras are not part of a PendingIntent's identity, so
        // FLAG_UPDATE_CURRENT rewrites the guest extra on the existing PendingIntent on every
        // build.
        resultIntentDecline.setAction("ACTION_DECLINE_PENDING_GUEST");
        resultIntentDecline.putExtra("EXTRA_PENDING_GUEST_IQ", pendingUser);

        PendingIntent declineIntent = PendingIntent.getService(ctx, 0, resultIntentDecline,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return declineIntent;
    }

    /**
     * Creates an pending intent for accept of a {@link GuestIQ}.
     * 
     * @param ctx
     *            an instance of the current {@link Context}
     * @param pendingUser
     *            an instance of the pending {@link GuestIQ}
     * @return an instance of the created {@link PendingIntent}
     */
    private static PendingIntent getAcceptPendingIntent(final Context ctx, GuestIQ pendingUser) {
        // Creates an Intent for the notification service
        final Intent resultIntentAccept = new Intent(ctx, NotificationService.class);
        // The decline intent's rule applies here too: the action is the only distinguishing part,
        // and each build replaces the guest extra.
        resultIntentAccept.setAction("ACTION_ACCEPT_PENDING_GUEST");
        resultIntentAccept.putExtra("EXTRA_PENDING_GUEST_IQ", pendingUser);

        PendingIntent acceptIntent = PendingIntent.getService(ctx, 0, resultIntentAccept,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return acceptIntent;
    }

    /**
     * Creates an pending intent representing general notification which will
     * launch the activity for viewing the pending guest list.
     * 
     * @param ctx
     *            an instance of the current {@link Context}.
     * @return an instance of the created {@link PendingIntent}
     */
    private static PendingIntent getGeneralPendingIntent(Context ctx) {

        final Intent generalIntent = IntentUtils.createSingleTopActivityIntent(ctx,
                LauncherActivity.class);
        // This action keeps the PendingIntent apart from other LauncherActivity launches under
        // request code 0, such as the voicemail one.
        generalIntent.setAction(ACTION_VIEW_PENDING_LIST);
        final PendingIntent generalPendingIntent = PendingIntent.getActivity(ctx, 0, generalIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return generalPendingIntent;
    }
}
