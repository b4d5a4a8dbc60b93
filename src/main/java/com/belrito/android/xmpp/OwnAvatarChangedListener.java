/*
 * Callback run when the user's own avatar has changed.
 */
package com.belrito.android.xmpp;

public interface OwnAvatarChangedListener {
	public void onAvatarChanged();
}
