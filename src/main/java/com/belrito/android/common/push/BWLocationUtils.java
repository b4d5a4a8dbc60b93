/*
 * Switches the user's server-side mobility, anywhere and remote office entries that point at the
 * device's own number on or off through XSI requests, then reports what changed in a background
 * toast. handleBWServices works out the target state and asks each of the three getDuplicate
 * lookups for the entry whose number matches the own number. Where an entry's active flag differs
 * from the target, it writes the new flag. For mobility and anywhere it then stores freshly
 * fetched data in the CallSettings singleton. Each lookup returns null when the feature is
 * unsupported, the server returns nothing, or no number matches.
 */
package com.belrito.android.common.push;

import android.text.TextUtils;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.MatchType;
import com.welmelin.android.common.ui.setting.CallSettings;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class BWLocationUtils {

    private final static String TAG = Log.getTagClient(BWLocationUtils.class);

    /**
     * Does nothing unless push notifications are connected or VoIP mode is enabled. Each service
     * has its own try block, so an XSI failure on one leaves its changed flag false and the other
     * two are still processed.
     */
    public static void handleBWServices() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        if (app.arePNConnected() || app.getUCConfiguration()
            .isVoipModeEnabled()) {
            // The inner condition always holds here, so isActive ends up as the inverse of the
            // stored VoIP-mode preference: false when VoIP mode is active, true otherwise.
            boolean isActive = true;
            if (app.arePNConnected() || app.getUCConfiguration()
                .isVoipModeEnabled()) {
                if (UCSharedPreference.isVoipModeActive()) {
                    isActive = false;
                }
            }
            // Set only when the target is active and a matching entry was already active, which
            // suppresses the no-locations toast.
            boolean hasActiveLocation = false;
            String ownNumber = CallSettings.getInstance()
                .getOwnPhoneNumber(app);
            // Without an own number there is nothing to match, so every server lookup is skipped
            // and only the outer no-locations toast can appear.
            if (!TextUtils.isEmpty(ownNumber)) {
                boolean hasChangedBWA = false;
                boolean hasChangedBWM = false;
                boolean hasChangedRO = false;

                XsiRequestManager xsiRequestManager = app.getXsiRequestManager();

                try {
                    BroadWorksMobilityData mobilityData = getDuplicateBWMData(ownNumber);
                    if (mobilityData != null) {
                        // Writes only when the server flag differs from the target. The same R20
                        // flag is used for the put and the re-read, and the re-read result
                        // replaces the cached mobility data.
                        if (mobilityData.isActive() != isActive) {
                            boolean bAboveR20 = CallSettings.getInstance()
                                .isBroadWorksVersionAbove20();
                            mobilityData.setActive(isActive);
                            xsiRequestManager.putBroadWorksMobilityServicesRequest(mobilityData,
                                    bAboveR20);
                            mobilityData = xsiRequestManager
                                .getBroadWorksMobilityServicesRequest(bAboveR20);
                            CallSettings.getInstance()
                                .setMobilityData(mobilityData);
                            hasChangedBWM = true;
                        }
                        else if (isActive && mobilityData.isActive() == true) {
                            // The entry is already in the wanted active state, so nothing is
                            // written, but it counts as an active location.
                            hasActiveLocation = true;
                        }
                    }
                } catch (XsiException e) {
                    Log.e(TAG, "Can't handle mobility data", e);
                }

                try {
                    // Only the first matching anywhere location is handled. The put is keyed by
                    // that location's own telephone number, and the whole anywhere data is then
                    // fetched again into CallSettings.
                    BroadWorksAnywhereLocData location = getDuplicateBWALocation(ownNumber);
                    if (location != null) {
                        if (location.isActive() != isActive) {
                            location.setActive(isActive);
                            xsiRequestManager.putBroadWorksAnywhereLocServicesRequest(
                                    location.getTelephoneNumber(), location);
                            BroadWorksAnywhereData anywhereData = xsiRequestManager
                                .getBroadWorksAnywhereServicesRequest();
                            CallSettings.getInstance()
                                .setAnywhereData(anywhereData);
                            hasChangedBWA = true;
                        }
                        else if (isActive && location.isActive() == true) {
                            hasActiveLocation = true;
                        }
                    }
                } catch (XsiException e) {
                    Log.e(TAG, "Can't handle anywhere data", e);
                }

                try {
                    CallForwardData roDataSet = getDuplicateROLocation(ownNumber);
                    if (roDataSet != null) {
                        if (roDataSet.isActive() != isActive) {
                            // This inner catch covers only the put, so a failed write is logged
                            // and hasChangedRO stays false. The outer catch covers the lookup.
                            try {
                                // Copies the forward number, ring-splash setting and ring count,
                                // so only the active flag changes. Unlike the other two services,
                                // no cached settings are refreshed afterwards.
                                CallForwardData disabledDataSet = new CallForwardData(isActive,
                                        roDataSet.getForwardNumber(), roDataSet.isRingSplashEnabled(),
                                        roDataSet.getNbRings());
                                // 205: remote office service
                                xsiRequestManager.putCallForwardServicesRequest(205,
                                        disabledDataSet);
                                hasChangedRO = true;
                            } catch (XsiException e) {
                                Log.e(TAG, "Can't handle remote office data", e);
                            }
                        }
                        else if (isActive && roDataSet.isActive() == true) {
                            hasActiveLocation = true;
                        }
                    }
                } catch (XsiException e) {
                    Log.e(TAG, "Can't handle remote office data", e);
                }

                int pushNotificationAll;
                int pushNotificationBoth;
                int pushNotificationOne;
                // Picks the enable or the disable string set from the target state. Each set has
                // all, both and one variants that take service names as format arguments.
                if (isActive) {
                    pushNotificationAll = R.string.push_notification_enable_all;
                    pushNotificationBoth = R.string.push_notification_enable_both;
                    pushNotificationOne = R.string.push_notification_enable_one;
                }
                else {
                    pushNotificationAll = R.string.push_notification_disable_all;
                    pushNotificationBoth = R.string.push_notification_disable_both;
                    pushNotificationOne = R.string.push_notification_disable_one;
                }

                // The branches run from most to fewest changes, so at most one toast is shown. For
                // example, with mobility and remote office changed but not anywhere, the first
                // test fails and the second passes. The both string is then formatted with the
                // mobility and remote office names.
                if (hasChangedBWA && hasChangedBWM && hasChangedRO) {
                    try {
                        // If formatting with the service names throws, the same string is shown
                        // without arguments. Each changed-service branch below does the same.
                        BackgroundToast.show(app, app.getString(pushNotificationAll,
                                app.getString(R.string.callsettings_broadworks_anywhere),
                                app.getString(R.string.mobility_enabled),
                                app.getString(R.string.callsettings_remote_office)));
                    } catch (Exception e) {
                        BackgroundToast.show(app, app.getString(pushNotificationAll));
                    }
                }
                else if (hasChangedBWM && hasChangedRO) {
                    try {
                        BackgroundToast.show(app,
                                app.getString(pushNotificationBoth,
                                        app.getString(R.string.mobility_enabled),
                                        app.getString(R.string.callsettings_remote_office)));
                    } catch (Exception e) {
                        BackgroundToast.show(app, app.getString(pushNotificationBoth));
                    }
                }
                else if (hasChangedBWA && hasChangedRO) {
                    try {
                        BackgroundToast.show(app,
                                app.getString(pushNotificationBoth,
                                        app.getString(R.string.callsettings_broadworks_anywhere),
                                        app.getString(R.string.callsettings_remote_office)));
                    } catch (Exception e) {
                        BackgroundToast.show(app, app.getString(pushNotificationBoth));
                    }
                }
                else if (hasChangedBWA && hasChangedBWM) {
                    try {
                        BackgroundToast.show(app,
                                app.getString(pushNotificationBoth,
                                        app.getString(R.string.callsettings_broadworks_anywhere),
                                        app.getString(R.string.mobility_enabled)));
                    } catch (Exception e) {
                        BackgroundToast.show(app, app.getString(pushNotificationBoth));
                    }
                }
                else if (hasChangedBWA) {
                    try {
                        BackgroundToast.show(app, app.getString(pushNotificationOne,
                                app.getString(R.string.callsettings_broadworks_anywhere)));
                    } catch (Exception e) {
                        BackgroundToast.show(app, app.getString(pushNotificationOne));
                    }
                }
                else if (hasChangedBWM) {
                    try {
                        BackgroundToast.show(app, app.getString(pushNotificationOne,
                                app.getString(R.string.mobility_enabled)));
                    } catch (Exception e) {
                        BackgroundToast.show(app, app.getString(pushNotificationOne));
                    }
                }
                else if (hasChangedRO) {
                    try {
                        BackgroundToast.show(
                                app,
                                app.getString(pushNotificationOne,
                                        app.getString(R.string.callsettings_remote_office)));
                    } catch (Exception e) {
                        BackgroundToast.show(app, app.getString(pushNotificationOne));
                    }
                }
                else if (isActive && !hasActiveLocation) {
                    // Reached only when nothing changed. With an active target and no entry
                    // already active, the user is told there are no locations.
                    BackgroundToast.show(app,
                            app.getString(R.string.push_notification_no_locations));
                }

            }
            else if (isActive && !hasActiveLocation) {
                // hasActiveLocation is still false on this path, so an active target always shows
                // the no-locations toast.
                BackgroundToast.show(app, app.getString(R.string.push_notification_no_locations));
            }
        }
    }

    /**
     * Fetches mobility data only when the call settings report the mobility feature. It is
     * returned only if its mobile number matches the own number.
     */
    public static BroadWorksMobilityData getDuplicateBWMData(final String ownNumber)
        throws XsiException {

        final ClientCommonApplication app = ClientCommonApplication.getInstance();

        CallSettingsData callSettingsData = app.getConnectionManager().getCallSettingsData();

        // 208: BroadWorks mobility service
        if (callSettingsData.isFeatureSupported(208)) {
            final XsiRequestManager xsiRequestManager = app.getXsiRequestManager();

            boolean bAboveR20 = CallSettings.getInstance().isBroadWorksVersionAbove20();
            final BroadWorksMobilityData broadWorksMobilityServicesRequest = xsiRequestManager.getBroadWorksMobilityServicesRequest(bAboveR20);

            if (broadWorksMobilityServicesRequest != null) {

                final MatchType endpointMatchType = PhoneNumberUtil.getInstance().isNumberMatch(
                        ownNumber, broadWorksMobilityServicesRequest.getMobilePhoneNumber());

                // isNumberMatch yields EXACT_MATCH, NSN_MATCH, SHORT_NSN_MATCH, NO_MATCH or
                // NOT_A_NUMBER. Any of the first three counts as the same number, so national and
                // international forms of one number match.
                boolean isXsiPhoneNumberDuplicate =  !MatchType.NO_MATCH.equals(endpointMatchType) &&
                                                     !MatchType.NOT_A_NUMBER.equals(endpointMatchType);

                if (isXsiPhoneNumberDuplicate) {
                    return broadWorksMobilityServicesRequest;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first location, in the order the server lists them, whose telephone number
     * matches the own number.
     */
    public static BroadWorksAnywhereLocData getDuplicateBWALocation(final String ownNumber)
        throws XsiException {

        final ClientCommonApplication app = ClientCommonApplication.getInstance();

        CallSettingsData callSettingsData = app.getConnectionManager().getCallSettingsData();

        // 207: BroadWorks anywhere service
        if (callSettingsData.isFeatureSupported(207)) {
            final XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
            final BroadWorksAnywhereData anywhereServicesRequest = xsiRequestManager.getBroadWorksAnywhereServicesRequest();

            if (anywhereServicesRequest != null) {

                for (BroadWorksAnywhereLocData location : anywhereServicesRequest.getLocations()) {

                    final MatchType endpointMatchType = PhoneNumberUtil.getInstance().isNumberMatch(
                            ownNumber, location.getTelephoneNumber());

                    boolean isXsiPhoneNumberDuplicate =  !MatchType.NO_MATCH.equals(endpointMatchType) &&
                                                         !MatchType.NOT_A_NUMBER.equals(endpointMatchType);
                    if (isXsiPhoneNumberDuplicate) {
                        return location;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the remote office settings only when their forward number is non-empty and matches
     * the own number. An empty forward number yields null without calling the matcher.
     */
    public static CallForwardData getDuplicateROLocation(final String ownNumber)
        throws XsiException {

        final ClientCommonApplication app = ClientCommonApplication.getInstance();

        CallSettingsData callSettingsData = app.getConnectionManager().getCallSettingsData();

        // 205: remote office service
        if (callSettingsData.isFeatureSupported(205)) {

            final XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
            final CallForwardData callForwardServicesRequest = xsiRequestManager
                    .getCallForwardServicesRequest(205);

            if (callForwardServicesRequest != null) {
                final String number = callForwardServicesRequest.getForwardNumber();
                if (!TextUtils.isEmpty(number)) {

                    final MatchType endpointMatchType = PhoneNumberUtil.getInstance().isNumberMatch(
                            ownNumber, number);

                    boolean isXsiPhoneNumberDuplicate =  !MatchType.NO_MATCH.equals(endpointMatchType) &&
                                                         !MatchType.NOT_A_NUMBER.equals(endpointMatchType);

                    if (isXsiPhoneNumberDuplicate) {
                        return callForwardServicesRequest;
                    }
                }
            }
        }

        return null;
    }

}
