/*
 * Callbacks with no arguments for connectivity changes, for the start of XMPP-only login and
 * logout, and for XMPP-only connect outcomes.
 */
package com.belrito.android.common.listener;

/**
 * Connectivity change listener.
 */
public interface ConnectionEventListener {
    void onConnectivityChange();

    void onLoginXmppOnlyStarted();

    void onLogoutXmppOnlyStarted();

    void onXmppOnlyConnect();

    void onXmppOnlyConnectFailed();
}
