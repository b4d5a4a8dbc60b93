/*
 * Keeps the user's own presence as a numeric status and a message, publishes changes through the
 * XMPP manager and notifies registered listeners after each change. Lasting changes go through
 * changePresence. Call, idle and tablet-idle states use temporary publishes, which notifyNormal
 * later replaces by reloading the stored status from the XMPP manager. -1000 marks offline and
 * -100 invisible, and the temporary notifications do nothing in either state. Incoming presence
 * stanzas, connection loss and connection restore also update the state and notify listeners.
 */
package com.belrito.android.xmpp;

import com.belrito.android.utils.BackgroundToast;
import com.welmelin.android.common.util.StatusUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Presence;

public class OwnPresenceManager {
	private ArrayList<OwnPresenceChangedListener> presenceListeners;

	private int status;
	private String message;

	private ClientCommonApplication app;

	public OwnPresenceManager() {
		presenceListeners = new ArrayList<OwnPresenceChangedListener>();
		// Starts as offline; the current status is loaded only if XMPP is already connected.
		status = -1000;
		message = "";
		app = ClientCommonApplication.getInstance();
		if (app.isXmppConnected()) {
			populatePresenceFromPreference();
		}
	}

	public void notifyNormal() {
		// Reloads the stored status first, so the temporary publish sends the user's chosen status
		// and message rather than the last temporary one.
		if (status != -100 && status != -1000 && app.isXmppConnected()) {
			updateOwnPresence();
			publishTempPresence(status, message);
		}
	}

	public void notifyInCall() {
		if (status != -100 && status != -1000) {
			changeTempPresence(80, message);
		}
	}

	public void notifyInCallNormal() {
		if (app.isXmppConnected()) {
			notifyNormal();
		}
	}

	/**
	 * Only changes local state and notifies listeners; nothing is published.
	 */
	public void notifyRemoteInCall() {
		status = 100;
		message = app.getString(R.string.incall_status);

		for (final OwnPresenceChangedListener listener : presenceListeners) {
			listener.onPresenceChanged();
		}
	}

	public void notifyIdle() {
		if (status != -100 && status != -1000) {
			changeTempPresence(-30, message);
		}
	}

	public void notifyTabletIdle() {
		if (status != -100 && status != -1000) {
			changeTempPresence(-5, message);
		}
	}

	public void addOwnPresenceChangedListener(
			final OwnPresenceChangedListener listener) {
		presenceListeners.add(listener);
		// The new listener is called at once so it can show the current state.
		listener.onPresenceChanged();
	}

	public void removeOwnPresenceChangedListener(
			final OwnPresenceChangedListener listener) {
		presenceListeners.remove(listener);
	}

	public void changePresence(final int newStatus, final String newMessage) {
		// Publishes before the fields change; with XMPP disabled a toast is shown, but the local
		// status and listeners still update.
		publishPresence(newStatus, newMessage);

		status = newStatus;
		message = newMessage;

		for (final OwnPresenceChangedListener listener : presenceListeners) {
			listener.onPresenceChanged();
		}
	}

	public void onOwnPresenceChanged(final Presence presence) {
		int presenceMode;
		// A missing mode counts as available, and a supported priority overrides mode and type
		// when the status is set.
		if (presence.getMode() == null) {
			presenceMode = Presence.Mode.available.ordinal();
		} else {
			presenceMode = presence.getMode().ordinal();
		}
		String presenceType;
		if (presence.getType() == null) {
			presenceType = null;
		} else {
			presenceType = presence.getType().name();
		}
		message = presence.getStatus();

		if (StatusUtils.isSupportedPriority(presence.getPriority())) {
			status = presence.getPriority();
		} else {
			status = StatusUtils
					.getXmppUserPresenceState(presenceType, presenceMode);
		}

		for (final OwnPresenceChangedListener listener : presenceListeners) {
			listener.onPresenceChanged();
		}
	}

	private void changeTempPresence(final int newStatus,
			final String newMessage) {
		publishTempPresence(newStatus, newMessage);
		status = newStatus;
		message = newMessage;

		for (final OwnPresenceChangedListener listener : presenceListeners) {
			listener.onPresenceChanged();
		}
	}

	public int getStatus() {
		return status;
	}

	public boolean isAway() {
		return status == -30;
	}

	public boolean isOnline() {
		return status == 0 || status == -20 || status == -10 || status == -5;
	}

	public boolean isInvisible() {
		return status == -100;
	}

	public boolean isOffline() {
		return status == -1000;
	}

	public boolean isBusy() {
		return status == 100 || status == 98 || status == 110
				|| status == 108 || status == 80 || status == 78
				|| status == 60 || status == 58;
	}

	public String getMessage() {
		return message;
	}

	public void onConnectionRestored() {
		populatePresenceFromPreference();

		for (final OwnPresenceChangedListener listener : presenceListeners) {
			listener.onPresenceChanged();
		}
	}

	public void updateOwnPresence() {
		populatePresenceFromPreference();

		for (final OwnPresenceChangedListener listener : presenceListeners) {
			listener.onPresenceChanged();
		}
	}

	public void onConnectionLost() {
		// Only the status is reset; the message keeps its last value.
		status = -1000;

		for (final OwnPresenceChangedListener listener : presenceListeners) {
			listener.onPresenceChanged();
		}
	}

	private void populatePresenceFromPreference() {
		if (app.isXmppEnabled()) {
			final XmppManager xmppManager = app.getXmppManager();
			status = xmppManager.getCurrentUserStatus();
			message = xmppManager.getCurrentUserMessage();
		}
	}

	private void publishPresence(final int newStatus, final String newMessage) {
		if (app.isXmppEnabled()) {
			app.getXmppManager().publishPresence(newStatus, newMessage);
		}
		else {
			BackgroundToast.show(app, app.getString(R.string.xmpp_not_available));
		}
	}

	private void publishTempPresence(final int newStatus,
			final String newMessage) {
		if (app.isXmppConnected()) {
			app.getXmppManager().publishTempPresence(newStatus, newMessage);
		}
	}
}
