/*
 * Callback that OwnPresenceManager invokes on registration and after each own status change.
 */
package com.belrito.android.xmpp;

public interface OwnPresenceChangedListener {
	public void onPresenceChanged();
}
