/*
 * Models an incoming-call push: extractInfo copies the caller, privacy, call identifiers, session
 * description and alert type out of the push Bundle into fields that the getters expose.
 * getCallingURI turns the pushed appearance value into a SIP URI by putting a feature access code
 * in front of it. The code is chosen from the application's feature access codes, then from shared
 * preferences, then from a built-in default. loginTypeRequired reports 2, which sends the
 * notification down the manager's type-2 login path when no UC configuration is loaded.
 */
package com.belrito.android.common.push;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.welmelin.android.common.util.ContactUtils;

import org.belrito.common.application.ClientCommonApplication;

public class NewCallPushNotification extends PushNotification {

    public static String ALERT_TYPE_SILENT = "silent";
    public static String ALERT_TYPE_AUDIBLE = "audible";

    private String sender;
    private boolean privacy;
    private String callingNumber;
    private String appearance;
    private String callTo;
    private String passertedIdentity;
    private String redirectingNumber;
    private String serviceIndicator;
    private String sdp;
    private String callId;
    private String alertType;
    /**
     * Last-resort code, used only when the live feature access codes have no PN code and the
     * stored preference is empty.
     */
    private String DEFAULT_PN_FAC = "#0322";

    public String getSender() {
        return sender;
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

    public String getAppearance() {
        return appearance;
    }

    public String getCallTo() {
        return callTo;
    }

    public String getRedirectingNumber() {
        return redirectingNumber;
    }

    public String getServiceIndicator() {
        return serviceIndicator;
    }

    public String getSdp() {
        return sdp;
    }

    public String getCallId() {
        return callId;
    }

    /**
     * Only the exact lower-case value "silent" counts; a missing "alert-type" key falls back to
     * audible, so the result is false.
     */
    public boolean isSilentAlert() {
        return ALERT_TYPE_SILENT.equals(alertType);
    }

    public NewCallPushNotification() {
        super(PushNotification.TYPE_NEW_CALL);
    }

    /**
     * Picks a prefix in this order: live PN FAC, stored PN FAC, then DEFAULT_PN_FAC, and appends
     * appearance to it. For example, with appearance "2" and no live or stored code, the dial
     * string is "#0322" + "2" = "#03222". That string is then passed to
     * ContactUtils.createSipUriWithDefaultDomain. If appearance was never extracted, string
     * concatenation inserts the text "null".
     */
    public String getCallingURI() {
        FeatureAccessCodes fac = ClientCommonApplication.getInstance().getFeatureAccessCodes();
        String call;
        if (fac != null && fac.hasPNFAC()) {
            call = fac.getPNFAC().getCode() + appearance;
        } else {
            String defaultFAC = UCSharedPreference.getStoredPNFAC();
            if (TextUtils.isEmpty(defaultFAC)) {
                defaultFAC = DEFAULT_PN_FAC;
            }
            call = defaultFAC + appearance;
        }
        return ContactUtils.createSipUriWithDefaultDomain(ClientCommonApplication.getInstance(), call);
    }

    @Override
    public void extractInfo(Bundle data) {
        this.sender = data.getString("sender");
        this.passertedIdentity = data.getString("passertedIdentity");
        // Missing privacy defaults to "false"; parseBoolean ignores case, so "TRUE" gives true and
        // any other text gives false.
        this.privacy = Boolean.parseBoolean(data.getString("privacy", "false"));
        this.callingNumber = data.getString("callingNumber");
        this.appearance = data.getString("appearance");
        this.callTo = data.getString("callTo");
        this.redirectingNumber = data.getString("redirectingNumber");
        this.serviceIndicator = data.getString("serviceIndicator");
        this.sdp = data.getString("sdp");
        this.callId = data.getString("callId");
        this.alertType = data.getString("alert-type", ALERT_TYPE_AUDIBLE);
    }

    @Override
    public int loginTypeRequired() {
        return 2;
    }

}
