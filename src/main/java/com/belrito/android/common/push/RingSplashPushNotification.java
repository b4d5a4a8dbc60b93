/*
 * Models a ring-splash push: it records the user, the sender (stored as from), the P-Asserted
 * identity, privacy and the calling number. The number is normalized when extracted. The manager
 * shows it in a dialog only while SIP is active, and type 2 routes it through the type-2 login
 * path.
 */
package com.belrito.android.common.push;

import android.os.Bundle;
import android.text.TextUtils;

import com.welmelin.android.common.util.ContactUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class RingSplashPushNotification extends PushNotification {

    private String user;
    private String from;
    private String passertedIdentity;
    private boolean privacy;
    private String callingNumber;

    public String getUser() {
        return user;
    }

    public String getFrom() {
        return from;
    }
    
    public String getPassertedIdentity() {
        return passertedIdentity;
    }

    public boolean isPrivacy() {
        return privacy;
    }

    public String getCallingNumber() {
        return callingNumber;
    }

    public RingSplashPushNotification() {
        super(PushNotification.TYPE_RING_SPLASH);
    }

    @Override
    public void extractInfo(Bundle data) {
        this.user = data.getString("user");
        // The Bundle key is "sender", but the value is exposed through getFrom.
        this.from = data.getString("sender");
        this.passertedIdentity = data.getString("passertedIdentity");
        this.privacy = Boolean.parseBoolean(data.getString("privacy", "false"));
        this.callingNumber = data.getString("callingNumber");
        // An empty or missing number is replaced with the localized "unknown" string, so
        // getCallingNumber never returns null. Any other value is passed through
        // ContactUtils.getContactIndenty first.
        if (TextUtils.isEmpty(this.callingNumber)) {
            this.callingNumber = ClientCommonApplication.getInstance().getString(R.string.unknown);
        } else {
            this.callingNumber = ContactUtils.getContactIndenty(this.callingNumber);
        }
    }

    @Override
    public int loginTypeRequired() {
        return 2;
    }

}
