package com.belrito.android.xmpp;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.ScreenStateListener;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Manage the application state if it's idle. When chat push notifications are enabled, the XMPP
 * connection is closed after a timeout if either of the following conditions is met:
 * <ul>
 * <li>Screen is off
 * <li>Application is in background
 * </ul>
 */
public class IdleStateManager implements ScreenStateListener {
	private static String TAG = Log.getTagClient(IdleStateManager.class);
	/** Timeout value, after which we will shut down the XMPP connection */
	private static final int BACKGROUND_TIMEOUT = 60 * 1000;

	/**
	 * Start of the idle countdown. It is set only when the idle thread starts, not on each usage.
	 */
	private long lastUsageTime = -1;

	/** Flag of the screen state */
	private volatile boolean isScreenOff;

	/** Flag of the application background state */
	private volatile boolean isBackground;

	private IdleThread idleThread;

	private ClientCommonApplication app;

	public IdleStateManager() {
		app = ClientCommonApplication.getInstance();
	}

	/**
	 * Marks the app as foreground and cancels any pending logout. It acts only when chat push
	 * notifications are enabled.
	 */
	public void notifyUsage() {
		if (app.getUCConfiguration().arePushNotificationsForChatEnabled()) {
			Log.d(TAG, "[idlePublish] notifyUsage");
			isBackground = false;
			loginXmppOnForeground();
		}

	}

	public void notifyBackground() {
		if (app.getUCConfiguration().arePushNotificationsForChatEnabled()) {
			Log.d(TAG, "[idlePublish] notifyBackground");
			isBackground = true;
			startThreadIfNeeded();
		}
	}

	@Override
	public void onScreenOn() {
		if (app.getUCConfiguration().arePushNotificationsForChatEnabled()) {
			isScreenOff = false;

			if (!isBackground) {
				loginXmppOnForeground();
			}
		} else {

			// Without push the connection stays up; only tablet presence and background mode are
			// switched.
			if (app.isXmppConnected()) {
				if (app.isTablet()) {
					// On tablet we change the user state back to normal
					if (app.getOwnPresenceManager().isOnline()) {
						app.getOwnPresenceManager().notifyNormal();
					}
				}
				app.getXmppManager().stopBGMode();
			}
		}
	}

	/**
	 * Cancel the idle timer and log in XMPP if it is not connected
	 */
	private void loginXmppOnForeground() {
		cancelThread();

		if (!app.isXmppConnected()) {
			app.getConnectionManager().loginXMPPOnForeground();
		}
	}

	@Override
	public void onScreenOff() {
		if (app.getUCConfiguration().arePushNotificationsForChatEnabled()) {
			isScreenOff = true;
			startThreadIfNeeded();
		} else {
			if (app.isXmppConnected()) {
				if (app.isTablet()) {
					// On tablet we change the user state to idle
					if (app.getOwnPresenceManager().isOnline()) {
						app.getOwnPresenceManager().notifyTabletIdle();
					}
				}
				app.getXmppManager().startBGMode();
			}
		}
	}

	/**
	 * At most one idle thread exists. None is started while group chats exist, so the connection
	 * is kept for them.
	 */
	private synchronized void startThreadIfNeeded() {
		if (idleThread == null) {
			if (!MockMSRPChatManager.getInstance().hasGroupChats()) {
				lastUsageTime = System.currentTimeMillis();
				idleThread = new IdleThread();
				idleThread.start();
			}
		}
	}

	private synchronized void cancelThread() {
		if (idleThread != null) {
			idleThread.cancel();
			idleThread = null;
		}
	}

	private class IdleThread extends Thread {
		private boolean toCancel;

		@Override
		public void run() {
			// Polls every 10 s, so logout happens about 60 s after the start and a cancel is seen
			// within 10 s.
			while (System.currentTimeMillis() - lastUsageTime < BACKGROUND_TIMEOUT) {
				try {
					sleep(10 * 1000);
					if (toCancel) {
						return;
					}
				} catch (final InterruptedException e) {
					// keep waiting until the timeout elapses
				}
			}

			if (!toCancel) {
				// Both flags are read again at expiry. Logout happens only if the screen is still
				// off or the app is still in background.
				if (isScreenOff || isBackground) {
					app.getConnectionManager().logoutXMPPOnBackground();
				}
				// Clears idleThread so that a later screen-off or background event can start a new
				// countdown.
				cancelThread();
			}
		}

		public void cancel() {
			toCancel = true;
		}
	}
}
