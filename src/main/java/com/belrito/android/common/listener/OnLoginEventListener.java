package com.belrito.android.common.listener;

import com.welmelin.android.common.widget.stub.SigningUserInfo;

/**
 * Callback interface for event corresponding to login events.
 */
public interface OnLoginEventListener {

    /**
     * Login starts with the user's signing info; cancel and sign-out take none.
     */
    void onStartLogin(SigningUserInfo userInfo);

    void onCancelLogin();

    void onStartSignout();

}
