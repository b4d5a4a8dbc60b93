/*
 * Process-wide holder of the signed-in user's call state, reached through a lazily created
 * singleton that clear() drops, so the next getInstance starts from defaults. Setters store what
 * sign-in and the settings screens provide. The query methods combine the stored remote office
 * flag, BroadWorks Mobility data and Anywhere locations to decide call-back and call-through, and
 * they match phone numbers with the platform's loose number comparison instead of exact string
 * equality.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.common.calls.OutgoingCallOptions;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksServiceInfo;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;

import org.belrito.android.R;

/**
 * The signed-in user's call settings: the outgoing call option chosen in the call-settings screen, the own
 * phone number, the server's BroadWorks version and the services (remote office, BroadWorks Mobility and
 * Anywhere) that sign-in and the call-settings screens read. Call-back and call-through need a service that
 * reaches the user's phone; cleared at sign-out.
 */
public class CallSettings {

    private static CallSettings instance;

    /**
     * Stays the default until the user picks another option, and returns to it after clear().
     */
    private int outgoingCallOption = OutgoingCallOptions.ASK;
    private String ownPhoneNumber;
    /**
     * Boxed so that null can mean not set in this session, in which case the stored preference
     * decides.
     */
    private Boolean voipOverCeluarEnabled;
    private BroadWorksVersion broadWorksVersion;
    private boolean hasRemoteOffice;
    private boolean hasVoiceMail;
    private BroadWorksMobilityData mobilityData;
    private BroadWorksAnywhereData anywhereData;

    public static synchronized CallSettings getInstance() {
        if (instance == null) {
            instance = new CallSettings();
        }
        return instance;
    }

    public static synchronized void clear() {
        instance = null;
    }

    public int getOutgoingCallOption() {
        return outgoingCallOption;
    }

    public void setOutgoingCallOption(int outgoingCallOption) {
        this.outgoingCallOption = outgoingCallOption;
    }

    /** The number the user set, else the SIM's own number when the phone tells it. */
    public String getOwnPhoneNumber(Context context) {
        if (TextUtils.isEmpty(ownPhoneNumber)) {
            try {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String line1Number = telephony == null ? null : telephony.getLine1Number();
                return line1Number == null ? "" : line1Number;
            } catch (SecurityException e) {
                return "";
            }
        }
        return ownPhoneNumber;
    }

    public void setOwnPhoneNumber(String ownPhoneNumber) {
        this.ownPhoneNumber = ownPhoneNumber;
    }

    public String getVOIPOverCeluarState(Context context) {
        boolean enabled = voipOverCeluarEnabled != null ? voipOverCeluarEnabled : UCSharedPreference.isVoipOverCeluarEnabled();
        return context.getString(enabled ? R.string.call_setting_on
                : R.string.call_setting_off);
    }

    public void setVOIPOverCeluarState(boolean enabled) {
        this.voipOverCeluarEnabled = enabled;
    }

    public void setBroadWorksVersion(BroadWorksVersion broadWorksVersion) {
        this.broadWorksVersion = broadWorksVersion;
    }

    public boolean isBroadWorksVersionAbove20() {
        // Strictly above major version 20: 21 gives true, 20 gives false, and an unknown version
        // gives false.
        return broadWorksVersion != null && broadWorksVersion.getMajorVersion() > 20;
    }

    public void setServiceInfo(BroadWorksServiceInfo serviceInfo) {
        // Voice mail is not part of the service info, so hasVoiceMail keeps its earlier value.
        hasRemoteOffice = serviceInfo.hasRemoteOffice();
        mobilityData = serviceInfo.getBroadWorksMobilityData();
        anywhereData = serviceInfo.getBroadWorksAnywhereData();
    }

    public void setHasRemoteOffice(boolean hasRemoteOffice) {
        this.hasRemoteOffice = hasRemoteOffice;
    }

    public void setHasVoiceMail(boolean hasVoiceMail) {
        this.hasVoiceMail = hasVoiceMail;
    }

    public void setMobilityData(BroadWorksMobilityData mobilityData) {
        this.mobilityData = mobilityData;
    }

    public void setAnywhereData(BroadWorksAnywhereData anywhereData) {
        this.anywhereData = anywhereData;
    }

    public boolean hasMobilityCallControl() {
        return mobilityData != null && mobilityData.isActive() && mobilityData.hasCallControl();
    }

    public boolean hasAnywhereCallControl(String number) {
        BroadWorksAnywhereLocData location = findAnywhereLocation(number);
        // Only the first location that matches the number counts, and its active flag is not
        // checked here.
        return location != null && location.hasCallControl();
    }

    /** Call-back: the server first calls the user at remote office, a BroadWorks Mobility or Anywhere phone. */
    public boolean canCallBack() {
        // Any one service is enough: remote office, an active Mobility service, or at least one
        // active Anywhere location.
        return hasRemoteOffice || (mobilityData != null && mobilityData.isActive()) || hasActiveAnywhereLocation();
    }

    /** Call-through: the mobile dials through the server, which must know its number as a Mobility or Anywhere phone. */
    public boolean canCallThrough() {
        // Only the number set through setOwnPhoneNumber is checked here, not the SIM fallback of
        // getOwnPhoneNumber.
        if (TextUtils.isEmpty(ownPhoneNumber)) {
            return false;
        }
        // Example: an own number of "+1 555-0100" matches a Mobility number of "+15550100" because
        // formatting is ignored, so an active Mobility service allows call-through; otherwise an
        // active Anywhere location with that number is needed.
        if (mobilityData != null && mobilityData.isActive()
                && PhoneNumberUtils.compare(ownPhoneNumber, mobilityData.getMobilePhoneNumber())) {
            return true;
        }
        BroadWorksAnywhereLocData location = findAnywhereLocation(ownPhoneNumber);
        return location != null && location.isActive();
    }

    private boolean hasActiveAnywhereLocation() {
        if (anywhereData != null && anywhereData.getLocations() != null) {
            for (BroadWorksAnywhereLocData location : anywhereData.getLocations()) {
                if (location.isActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    private BroadWorksAnywhereLocData findAnywhereLocation(String number) {
        // An empty number or no Anywhere data gives null; otherwise the result is the first
        // location whose number compares equal, with formatting such as spaces and dashes ignored.
        if (anywhereData != null && anywhereData.getLocations() != null && !TextUtils.isEmpty(number)) {
            for (BroadWorksAnywhereLocData location : anywhereData.getLocations()) {
                if (PhoneNumberUtils.compare(number, location.getTelephoneNumber())) {
                    return location;
                }
            }
        }
        return null;
    }
}
