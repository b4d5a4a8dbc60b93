/*
 * Shows the call settings list and lets the user change each setting. showList rebuilds the rows
 * from scratch, using two sources: configuration flags that decide which rows may appear, and
 * callSettingsData, which records for each XSI service id whether that service is supported,
 * whether it is enabled, and its forwarding data. When the view is created, a worker thread loads
 * the supported services. A batch of per-service fetches then runs on their own threads and posts
 * results through uiHandler, and each result ends in another showList. Tapping a row opens a
 * dialog or another screen. A dialog change is sent on a worker thread, read back, stored and
 * shown by showList.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.fragments.BaseListFragment;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.module.PersonalAssistantBusinessLogic;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksServiceInfo;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Network calls run on a new thread started per request, and most results are applied to views and
 * callSettingsData inside runnables posted to uiHandler.
 */
public class CallSettingsFragment extends BaseListFragment {

    /**
     * These ids fill the featureSetCommands slots for the own-number, VoIP-over-cellular and
     * my-room rows. Taps on those rows are dispatched by feature index before any lookup by
     * service id.
     */
    public static final int CALLCONFIG_MSG_OWNPHONENUMBER = 301;
    public static final int CALLCONFIG_VOIPOVERCELLUARSTATE = 302;
    public static final int CALLCONFIG_MSG_MY_ROOM_BRIDGE_CREDENTIALS = 303;

    private final String TAG = Log.getTagClient(CallSettingsActivity.class);

    private ConfigListAdapter configListAdapter = null; // custom adapter
    private ListView expandableList;
    /**
     * These are the ring counts offered by the no-answer forwarding spinner. The position of a
     * count is that count minus two, so 5 rings sits at position 3 and position 0 means 2 rings.
     */
    private static final Integer number_of_rings[] = new Integer[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};

    static final int DIALOG_CONFIG_ID = 0;
    /**
     * This holds the most recent settings dialog. showOwnNumberDialog, showCallWaitingDialog,
     * showConfigDialog and handleOutgoingCallsConfigOption do nothing while it is still showing,
     * so quick repeated taps do not stack dialogs.
     */
    private ThemedAlertDialog configDialog;
    private ClientCommonApplication app;

    /**
     * The row titles are indexed by the FEATURE_ constants, and entry N must describe feature N
     * because ConfigListAdapter looks up a title with an entry's childId. For example,
     * FEATURE_CALL_TYPE is 9, so that row is titled with callsettings_broadworks_dialing_service.
     */
    private static final int[] featureNames = {
        R.string.callsettings_dnd,
        R.string.callsettings_call_forward_always,
        R.string.callsettings_call_forward_busy,
        R.string.callsettings_call_forward_no_answer,
        R.string.callsettings_call_forward_unreachable,
        R.string.callsettings_remote_office,
        R.string.callsettings_hide_number,
        R.string.callsettings_broadworks_anywhere,
        R.string.mobility_enabled,
        R.string.callsettings_broadworks_dialing_service,
        R.string.callsettings_voip_calls,
        R.string.callsettings_sim_ringing,
        R.string.callsettings_call_waiting,
        R.string.callsettings_this_phone_number,
        R.string.my_room,
        R.string.callsettings_voice_managment,
        R.string.callsettings_support_third_party_voice_mail,
        R.string.personal_assitant
    };

    /**
     * This is the shared holder for locally kept settings: the outgoing call option, the own phone
     * number, the VoIP-over-cellular state, the service info and the remote office flag.
     */
    private CallSettings callSettings = CallSettings.getInstance();
    private XsiRequestManager xsiRequestManager;
    /**
     * It starts as a new CallSettingsData in onViewCreated. When the supported-services request
     * succeeds, the server result replaces it. Later fetches update it in place through
     * setFeatureEnabled and setFeatureData, keyed by XSI service id, never by FEATURE_ index.
     */
    private CallSettingsData callSettingsData;

    private ProgressDialog progressDialog;

    /**
     * These are the positions of each feature in featureNames and featureSetCommands. The same
     * value is stored as childId in every list entry and is used to dispatch row taps.
     */
    final int FEATURE_DND = 0;
    final int FEATURE_CALLFWDALWAYS = 1;
    final int FEATURE_CALLFWDBUSY = 2;
    final int FEATURE_CALLFWDNOANSWER = 3;
    final int FEATURE_CALLFWDNOTREACHABLE = 4;
    final int FEATURE_REMOTEOFFICE = 5;
    final int FEATURE_CALLINGIDBLOCKING = 6;
    final int FEATURE_BROADWORKSANYWHERE = 7;
    final int FEATURE_BROADWORKSMOBILITY_SETTINGS = 8;
    final int FEATURE_CALL_TYPE = 9;
    final int FEATURE_VOIPOVERCELLUARSTATE = 10;
    final int FEATURE_SIMRINGPERSONAL = 11;
    final int FEATURE_CALLWAITING = 12;
    final int FEATURE_OWNPHONENUMBER = 13;
    final int FEATURE_MY_ROOM_BRIDGE = 14;
    final int FEATURE_VOICE_MANAGE = 15;
    final int FEATURE_THIRD_PARTY_VOICE_MESSAGE_SUPPORT = 16;
    final int FEATURE_PERSONAL_ASSITANT = 17;


    // XSI service ids, indexed by the FEATURE_ constants above
    private final int[] featureSetCommands = {
        200,
        201,
        203,
        202,
        204,
        205,
        206,
        207,
        208,
        208,
        CALLCONFIG_VOIPOVERCELLUARSTATE,
        211,
        212,
        CALLCONFIG_MSG_OWNPHONENUMBER,
        CALLCONFIG_MSG_MY_ROOM_BRIDGE_CREDENTIALS,
        214,
        215,
        222
    };

    /**
     * Every dialog in this fragment shares this cancel action, which only closes the dialog and
     * leaves all state untouched.
     */
    private DialogInterface.OnClickListener negativeDialogButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };
    /**
     * The handler is created in onViewCreated on the main thread, so the runnables posted to it
     * run on the UI thread, where views and the adapter may be touched.
     */
    private Handler uiHandler;
    private ProgressBar progressBar;
    /**
     * It is made visible when the latest request failed and hidden again when a later request
     * succeeds.
     */
    private LinearLayout errorMessageLayout;
    private Toolbar toolbar;

    /**
     * The rows are added in a fixed display order that differs from the index order. For example,
     * personal assistant (index 17) comes right after DND (index 0). showList reads only cached
     * data and configuration and does no network work, which is why every request completion and
     * dialog result can call it again.
     */
    @SuppressWarnings("unchecked")
    private void showList() {
        boolean isAutoProvisioned = false;
        ArrayList<CallSettingsListDataEntry> callSettingsList = new ArrayList<CallSettingsListDataEntry>();

        final UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();

        if (ucConfiguration.isDoNotDisturbShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_DND, new CallSettingsListDataEntry(), callSettingsList);
        }

        if (ucConfiguration.isPersonalAssistantShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_PERSONAL_ASSITANT, new CallSettingsListDataEntry(), callSettingsList);
        }

        if (ucConfiguration.isCallForwardingAlwaysShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_CALLFWDALWAYS, new CallSettingsListDataEntry(), callSettingsList);
        }

        if (ucConfiguration.isCallForwardingBusyShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_CALLFWDBUSY, new CallSettingsListDataEntry(), callSettingsList);
        }

        if (ucConfiguration.isCallForwardingNoAnswerShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_CALLFWDNOANSWER, new CallSettingsListDataEntry(), callSettingsList);
        }

        if (ucConfiguration.isCallForwardingNotReachableShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_CALLFWDNOTREACHABLE, new CallSettingsListDataEntry(), callSettingsList);
        }

        if (ucConfiguration.isRemoteOfficeShown()) {
            handleRemoteOffice(callSettingsList);
        }

        if (ucConfiguration.isCallingLineIdDeliveryBlockingShown()) {
            addFeatureIfSupportedAndEnabled(FEATURE_CALLINGIDBLOCKING, new CallSettingsListDataEntry(), callSettingsList);
        }

        if (ucConfiguration.isBroadworksAnywhereShown()) {
            handleBroadworksAnywhere(callSettingsList);
        }

        if (ucConfiguration.isBroadworksMobilityShown()) {
            handleBroadworksMobility(callSettingsList);
        }

        if (ucConfiguration.isDefaultCallTypeShown()) {
            handleDefaultCallType(callSettingsList);
        }

        // The row appears only when the configured state is exactly "user-control". Any other
        // value, null included, leaves it out.
        if ("user-control".equals(ucConfiguration.getVoipOverCeluarState())) {
            handleVOIPOverCeluarState(callSettingsList);
        }

        if (ucConfiguration.isSimultaneousRingPersonalShown()) {
            handleSimRing(callSettingsList);
        }

        if (ucConfiguration.isCallWaitingShown()) {
            handleCallWaiting(callSettingsList);
        }

        // Besides its own flag, the own-number row needs telephony on the device and either the
        // mobility or the anywhere row enabled in the configuration.
        if (ContextUtils.hasPhoneCapabilities(ClientCommonApplication.getInstance()) && (ucConfiguration.isBroadworksMobilityShown() || ucConfiguration.isBroadworksAnywhereShown())) {
            if (ucConfiguration.isMyTelephoneNumberShown()) {
                handleOwnNumber(callSettingsList);
            }
        }

        // When the my-room conference is autodetected or the audio licence is present, the manual
        // bridge-credentials row is left out of the list.
        if (ClientCommonApplication.getInstance().getUCConfiguration().shouldAutodetectMyRoomConference()
                || LicenseManager.getInstance().isUvsAudioLicensed()) {
            isAutoProvisioned = true;
        }

        if (ucConfiguration.isMyRoomEnabled() && !isAutoProvisioned) {
            handleCallBridge(callSettingsList);
        }

        // The adapter is created once, and only while attached to an activity. If the first call
        // happens while detached, configListAdapter stays null and a later call creates it. After
        // that, each call just swaps the row list and asks the ListView to redraw.
        if (configListAdapter == null) {
            Activity activity = getActivity();
            if (activity != null && !isDetached()) {
                configListAdapter = new ConfigListAdapter(app, callSettingsList);
                setListAdapter(configListAdapter);
            }
        } else {
            configListAdapter.configArrayList = callSettingsList;
            configListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * The row is added without any server support check. Its null summary makes getView hide the
     * summary line, because TextUtils.isEmpty treats null as empty.
     */
    private void handleCallBridge(ArrayList<CallSettingsListDataEntry> settingsDataList) {
        CallSettingsListDataEntry callBridgeConfig = new CallSettingsListDataEntry();
        callBridgeConfig.setEntry(FEATURE_MY_ROOM_BRIDGE, null);
        settingsDataList.add(callBridgeConfig); // always add -- everyone can view credentials.
    }

    /**
     * The row is added only while attached, since the number is read through the activity. When
     * detached, the row is simply missing from this rebuild.
     */
    private void handleOwnNumber(ArrayList<CallSettingsListDataEntry> settingsDataList) {
        CallSettingsListDataEntry ownNumber = new CallSettingsListDataEntry();
        Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            String ownPhoneNumber = CallSettings.getInstance().getOwnPhoneNumber(activity);
            ownNumber.setEntry(FEATURE_OWNPHONENUMBER, ownPhoneNumber);
            settingsDataList.add(ownNumber);
        }
    }

    /**
     * The row is added only while attached, as with the own-number row. Its summary is whatever
     * text CallSettings returns for the current VoIP-over-cellular state.
     */
    private void handleVOIPOverCeluarState(ArrayList<CallSettingsListDataEntry> settingsDataList) {
        CallSettingsListDataEntry ownNumber = new CallSettingsListDataEntry();
        Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            String voipOverCeluarState = CallSettings.getInstance().getVOIPOverCeluarState(activity);
            ownNumber.setEntry(FEATURE_VOIPOVERCELLUARSTATE, voipOverCeluarState);
            settingsDataList.add(ownNumber);
        }
    }

    /**
     * This matches addFeatureIfSupportedAndEnabled for service 212. The enabled flag it reads is
     * set by retrieveCallWaitingRequest or by the call waiting dialog.
     */
    private void handleCallWaiting(ArrayList<CallSettingsListDataEntry> settingsDataList) {
        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_CALLWAITING])) {
            CallSettingsListDataEntry callWaitingOn = new CallSettingsListDataEntry();
            if (callSettingsData.isFeatureEnabled(featureSetCommands[FEATURE_CALLWAITING])) {
                callWaitingOn.setEntry(FEATURE_CALLWAITING, app.getString(R.string.call_setting_on));
            } else {
                callWaitingOn.setEntry(FEATURE_CALLWAITING, app.getString(R.string.call_setting_off));
            }
            settingsDataList.add(callWaitingOn);
        }
    }

    /**
     * The summary is a fixed "configure" label rather than an on/off state, because tapping the
     * row opens SimRingActivity for the detailed settings.
     */
    private void handleSimRing(ArrayList<CallSettingsListDataEntry> settingsDataList) {

        final CallSettingsListDataEntry simRingMobilityPreMobilityConfig = new CallSettingsListDataEntry();

        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_SIMRINGPERSONAL])) {
            simRingMobilityPreMobilityConfig.setEntry(FEATURE_SIMRINGPERSONAL, app.getString(R.string.callsettings_sim_ringing_config));
            settingsDataList.add(simRingMobilityPreMobilityConfig);
        }
    }

    /**
     * The row carries a fixed label and appears only when service 208 is supported. A tap opens
     * MobilitySettingsActivity.
     */
    private void handleBroadworksMobility(ArrayList<CallSettingsListDataEntry> settingsDataList) {

        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_BROADWORKSMOBILITY_SETTINGS])) {
            final CallSettingsListDataEntry broadworksMobilityPreMobilityConfig = new CallSettingsListDataEntry();
            broadworksMobilityPreMobilityConfig.setEntry(FEATURE_BROADWORKSMOBILITY_SETTINGS, app.getString(R.string.pre_mobility_settings));
            settingsDataList.add(broadworksMobilityPreMobilityConfig);
        }
    }

    /**
     * The row carries a fixed label and appears only when service 207 is supported. A tap opens
     * BroadWorksAnywhereActivity.
     */
    private void handleBroadworksAnywhere(ArrayList<CallSettingsListDataEntry> settingsDataList) {

        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_BROADWORKSANYWHERE])) {
            final CallSettingsListDataEntry broadworksAnywhereConfigure = new CallSettingsListDataEntry();
            broadworksAnywhereConfigure.setEntry(FEATURE_BROADWORKSANYWHERE, app.getString(R.string.callsettings_configure_broadworks_anywhere));
            settingsDataList.add(broadworksAnywhereConfigure);
        }

    }

    /**
     * When enabled, the summary is the forward number from the CallForwardData stored under
     * service 205. That data is filled by retrieveConfigRequest or handleCallServicesUpdate. When
     * disabled, the summary reads off.
     */
    private void handleRemoteOffice(ArrayList<CallSettingsListDataEntry> settingsDataList) {

        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_REMOTEOFFICE])) {
            final CallSettingsListDataEntry remoteOfficeData = new CallSettingsListDataEntry();
            if (callSettingsData.isFeatureEnabled(featureSetCommands[FEATURE_REMOTEOFFICE])) {
                remoteOfficeData.setEntry(FEATURE_REMOTEOFFICE, ((CallForwardData) callSettingsData.getFeatureData(featureSetCommands[FEATURE_REMOTEOFFICE])).getForwardNumber());
            } else {
                remoteOfficeData.setEntry(FEATURE_REMOTEOFFICE, app.getString(R.string.call_setting_off));
            }
            settingsDataList.add(remoteOfficeData);
        }
    }

    /**
     * The option codes are 0 call through, 1 call back, 2 mobile, 3 VoIP and 4 ask. Any other code
     * is shown as ask, matching initOutgoingCallSettings and the dialog listener. The row does not
     * depend on server support.
     */
    private void handleDefaultCallType(ArrayList<CallSettingsListDataEntry> settingsDataList) {

        CallSettingsListDataEntry callTypeConfig = new CallSettingsListDataEntry();
        switch (callSettings.getOutgoingCallOption()) {
            case 0: // call through
                callTypeConfig.setEntry(FEATURE_CALL_TYPE,
                        app.getString(R.string.callsettings_broadworks_option_call_through));
                settingsDataList.add(callTypeConfig);
                break;
            case 1: // call back
                callTypeConfig.setEntry(FEATURE_CALL_TYPE,
                        app.getString(R.string.callsettings_broadworks_option_call_back));
                settingsDataList.add(callTypeConfig);
                break;
            case 2: // mobile
                callTypeConfig.setEntry(FEATURE_CALL_TYPE,
                        app.getString(R.string.callsettings_broadworks_option_mobile));
                settingsDataList.add(callTypeConfig);
                break;
            case 3: // VoIP
                callTypeConfig.setEntry(FEATURE_CALL_TYPE,
                        app.getString(R.string.callsettings_broadworks_option_voip));
                settingsDataList.add(callTypeConfig);
                break;
            case 4: // ask
                callTypeConfig.setEntry(FEATURE_CALL_TYPE,
                        app.getString(R.string.callsettings_broadworks_option_ask));
                settingsDataList.add(callTypeConfig);
                break;
            default:
                callTypeConfig.setEntry(FEATURE_CALL_TYPE,
                        app.getString(R.string.callsettings_broadworks_option_ask));
                settingsDataList.add(callTypeConfig);
                break;
        }
    }

    /**
     * A helper method to check whether a given {@code feature} is supported and, if so, add it to the
     * {@code settingsDataList} with its on/off state.
     *
     * @param feature The feature as specified by one of the constants in this class.
     * @param entry A CallSettingsListDataEntry object where this method will record data
     * @param settingsDataList The list where to add the feature
     */
    private void addFeatureIfSupportedAndEnabled(int feature, CallSettingsListDataEntry entry, ArrayList<CallSettingsListDataEntry> settingsDataList) {
        // feature is a FEATURE_ index translated here into a service id. The table is not in
        // numeric order: FEATURE_CALLFWDBUSY (2) checks service 203, while FEATURE_CALLFWDNOANSWER
        // (3) checks 202.
        if (callSettingsData.isFeatureSupported(featureSetCommands[feature])) {
            if (callSettingsData.isFeatureEnabled(featureSetCommands[feature])) {
                entry.setEntry(feature, app.getString(R.string.call_setting_on));
            } else {
                entry.setEntry(feature, app.getString(R.string.call_setting_off));
            }
            settingsDataList.add(entry);
        }
    }

    /**
     * The supported-services request runs on a new thread. On success, the result replaces
     * callSettingsData and is stored through UCSharedPreference. On an XsiException, a toast is
     * shown if the fragment is attached, and the earlier callSettingsData stays in place. Either
     * way the posted runnable rebuilds the list, starts the per-service fetches and hides the
     * progress bar, so the spinner also clears after a failure.
     */
    private void retrieveSupportedFeatureRequest(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CallSettingsData result = null;
                try {
                    result = xsiRequestManager.getCallSettingsSupportedServicesRequest();
                    callSettingsData = result;
                    UCSharedPreference.storeCallSettings(callSettingsData);
                } catch (XsiException e) {
                    Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        XsiErrorToastUtil.showToast(activity, e);
                    }
                }

                // This is a final copy for the runnable below. A null value means the request
                // threw, and it selects the error layout.
                final CallSettingsData finalResult = result;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalResult == null) {
                            errorMessageLayout.setVisibility(View.VISIBLE);
                        } else {
                            errorMessageLayout.setVisibility(View.GONE);
                        }
                        showList();
                        // This runs after the rebuild using whichever callSettingsData is current.
                        // After a failure, that is still the one created in onViewCreated.
                        retrieveAllConfig();
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * type is an XSI service id, not a FEATURE_ index, and values of zero or below are ignored. On
     * success, the enabled flag and forwarding data for that id are updated only inside the posted
     * runnable on the UI thread, followed by showList. On failure, a toast (when attached) and the
     * error layout are shown, and earlier data for that id is kept.
     */
    private void retrieveConfigRequest(int type) {
        if (type > 0) {
            final int type2 = type; // final copy is needed for the nested classes below.

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        CallForwardData result = xsiRequestManager.getCallForwardServicesRequest(type2);
                        final CallForwardData finalResult = result;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callSettingsData.setFeatureEnabled(type2, finalResult.isActive());
                                callSettingsData.setFeatureData(type2, finalResult);
                                errorMessageLayout.setVisibility(View.GONE);
                                showList();
                            }

                        });

                    } catch (XsiException e) {
                        Activity activity = getActivity();
                        if (activity != null && !isDetached()) {
                            XsiErrorToastUtil.showToast(activity, e);
                        }
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                errorMessageLayout.setVisibility(View.VISIBLE);
                            }
                        });

                    }
                }
            }).start();
        }
    }

    /**
     * Going by the featureSetCommands table, ids 200 to 206 are DND, forward always, forward no
     * answer, forward busy, forward unreachable, remote office and calling id blocking. Each
     * supported id gets its own thread, so results can arrive in any order, and each triggers a
     * full showList. Call waiting (212) and personal assistant (222) use dedicated requests.
     */
    private void retrieveAllConfig() {
        if (callSettingsData.isFeatureSupported(201)) {
            retrieveConfigRequest(201);
        }

        if (callSettingsData.isFeatureSupported(200)) {
            retrieveConfigRequest(200);
        }

        if (callSettingsData.isFeatureSupported(202)) {
            retrieveConfigRequest(202);
        }

        if (callSettingsData.isFeatureSupported(203)) {
            retrieveConfigRequest(203);
        }

        if (callSettingsData.isFeatureSupported(204)) {
            retrieveConfigRequest(204);
        }

        if (callSettingsData.isFeatureSupported(205)) {
            retrieveConfigRequest(205);
        }

        if (callSettingsData.isFeatureSupported(206)) {
            retrieveConfigRequest(206);
        }

        if (callSettingsData.isFeatureSupported(212)) {
            retrieveCallWaitingRequest();
        }

        if (callSettingsData.isFeatureSupported(222)) {
            retrievePersonalAssistantRequest();
        }
    }

    /**
     * The personal assistant state is fetched through its business logic singleton on a new
     * thread. The enabled flag is then written to service 222 on the UI thread and the list is
     * rebuilt. onResume and retrieveAllConfig both call this, so on first display it can run
     * twice.
     */
    private void retrievePersonalAssistantRequest() {
        new Thread() {
            @Override
            public void run() {
                PersonalAssistantBusinessLogic.getInstance().fetchPersonalAssistantData();
                final boolean enabled = PersonalAssistantBusinessLogic.getInstance().isPersonalAssistantEnabled();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callSettingsData.setFeatureEnabled(222, enabled);
                        showList();
                    }
                });
            }
        }.start();
    }

    /**
     * On success, the flag for 212 is written straight from the worker thread and no rebuild is
     * posted, so the row shows the new state at the next showList. On failure, a toast and the
     * error layout are shown.
     */
    private void retrieveCallWaitingRequest() {

        new Thread() {
            @Override
            public void run() {
                try {
                    final boolean callWaitingEnabled = xsiRequestManager.getCallWaitingServicesRequest();
                    callSettingsData.setFeatureEnabled(212, callWaitingEnabled);

                } catch (XsiException e) {
                    Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        XsiErrorToastUtil.showToast(activity, e);
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            errorMessageLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * The order matters here. progressBar, errorMessageLayout, uiHandler, callSettingsData and
     * xsiRequestManager must all be set before the first showList and
     * retrieveSupportedFeatureRequest, which read them directly or from their posted runnables.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout may not contain this toolbar. When it is absent, the title, back icon and
        // action bar setup are skipped.
        toolbar = (Toolbar) view.findViewById(R.id.call_settings_toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.pre_call_settings);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
        progressBar = (ProgressBar) view.findViewById(R.id.progress_spinner);
        progressBar.setVisibility(View.VISIBLE);
        errorMessageLayout = (LinearLayout) view.findViewById(R.id.error_message);
        uiHandler = new Handler();
        callSettingsData = new CallSettingsData();
        xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();

        expandableList = getListView();
        expandableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View clickedView, int position, long id) {
                // position indexes the adapter's current list, whose entries hold FEATURE_
                // indexes. Every branch below compares that index, and the service id is looked up
                // from it only where support must be checked.
                int childPos = configListAdapter.configArrayList.get(position).childId;

                if (FEATURE_BROADWORKSANYWHERE == childPos) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        Intent intent = new Intent(getActivity(), BroadWorksAnywhereActivity.class);
                        startActivity(intent);
                    }
                } else if (FEATURE_BROADWORKSMOBILITY_SETTINGS == childPos) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        Intent intent = new Intent(getActivity(), MobilitySettingsActivity.class);
                        startActivity(intent);
                    }
                } else if (FEATURE_SIMRINGPERSONAL == childPos) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        Intent intent = new Intent(getActivity(), SimRingActivity.class);
                        startActivity(intent);
                    }
                } else if (FEATURE_MY_ROOM_BRIDGE == childPos) {
                    Intent intent = new Intent(getActivity(), MyRoomCallBridgeCredentialsActivity.class);
                    startActivity(intent);
                } else if (FEATURE_CALL_TYPE == childPos && (ClientCommonApplication.getInstance().getUCConfiguration().isDefaultCallTypeShown())) {
                    handleOutgoingCallsConfigOption();
                } else if (FEATURE_CALLWAITING == childPos) {
                    showCallWaitingDialog();
                } else if (FEATURE_OWNPHONENUMBER == childPos) {
                    showOwnNumberDialog();
                } else if (FEATURE_VOIPOVERCELLUARSTATE == childPos) {
                    showVOIPOvewCelluarDialog();
                } else if (FEATURE_PERSONAL_ASSITANT == childPos) {
                    Intent intent = new Intent(getActivity(), PersonalAssistantActivity.class);
                    startActivity(intent);
                } else if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                    showConfigDialog(childPos);
                }
            }
        });

        // The first rebuild uses the fresh CallSettingsData, before the server reply. The list is
        // built again when the reply is posted back.
        showList();
        retrieveSupportedFeatureRequest(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.callsettings_fragment_layout, container, false);
        return v;
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app is set here, before onViewCreated runs, because showList and the adapter use it for
        // string lookups and as their context.
        app = ClientCommonApplication.getInstance();
    }

    @Override
    public void onResume() {
        Log.detector(TAG, "onResume()#started");
        super.onResume();
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        // The personal assistant state is refreshed each time the fragment comes back to the
        // front, for example after PersonalAssistantActivity closes. The fetch posts to uiHandler,
        // which onViewCreated has already created by this point.
        retrievePersonalAssistantRequest();
        Log.detector(TAG, "onResume()#finished");
    }

    /**
     * This reuses configuration_dialog with the enable checkbox hidden and the text field
     * prefilled with the stored number. OK stores the text exactly as typed, including an empty
     * value, and rebuilds the list. Nothing is sent to the server.
     */
    private void showOwnNumberDialog() {
        if (configDialog == null || !configDialog.isShowing()) {
            final Activity activity = getActivity();
            if (activity != null && !isDetached()) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout content = (LinearLayout) inflater.inflate(R.layout.configuration_dialog, null);

                final EditText configDialogEdit = (EditText) content.findViewById(R.id.configdialogedit);
                final CheckBox chkboxEnable = (CheckBox) content.findViewById(R.id.configchkboxenable);
                chkboxEnable.setVisibility(View.GONE);

                configDialogEdit.setText(callSettings.getOwnPhoneNumber(activity));
                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
                builder.setContentView(content)
                        .setTitle(R.string.callsettings_this_phone_number)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        callSettings.setOwnPhoneNumber(configDialogEdit.getText().toString());
                                        showList();
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.cancel, negativeDialogButtonListener);

                configDialog = builder.build();
                configDialog.show();
            }
        }
    }

    /**
     * The text field is hidden and the checkbox is preset from the flag for service 212. OK shows
     * the progress dialog, sends the new state on a worker thread and closes this dialog at once.
     * On success, the flag is set to the checkbox value and the list is rebuilt.
     */
    private void showCallWaitingDialog() {
        if (configDialog == null || !configDialog.isShowing()) {
            final Activity activity = getActivity();
            if (activity != null && !isDetached()) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout content = (LinearLayout) inflater.inflate(R.layout.configuration_dialog, null);
                final EditText configDialogEdit = (EditText) content.findViewById(R.id.configdialogedit);
                final CheckBox chkboxEnable = (CheckBox) content.findViewById(R.id.configchkboxenable);
                configDialogEdit.setVisibility(View.GONE);

                chkboxEnable.setChecked(callSettingsData.isFeatureEnabled(212));

                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressDialog();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    xsiRequestManager.putCallWaitingServicesRequest(chkboxEnable.isChecked());
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgressDialog();
                                            callSettingsData.setFeatureEnabled(212, chkboxEnable.isChecked());
                                            errorMessageLayout.setVisibility(View.GONE);
                                            showList();
                                        }
                                    });
                                } catch (XsiException e) {
                                    Activity activity = getActivity();
                                    if (activity != null && !isDetached()) {
                                        XsiErrorToastUtil.showToast(activity, e);
                                    }
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgressDialog();
                                            errorMessageLayout.setVisibility(View.VISIBLE);
                                        }
                                    });

                                }
                            }
                        }).start();
                        dialog.dismiss();
                    }
                };

                builder.setContentView(content)
                        .setTitle(R.string.callsettings_call_waiting)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, listener)
                        .setNegativeButton(R.string.cancel, negativeDialogButtonListener);

                configDialog = builder.build();
                configDialog.show();
            }
        }
    }

    /**
     * The dialog needs the CallForwardData stored for the feature's service id. Until
     * retrieveConfigRequest or an earlier update has stored it, or when that fetch failed, tapping
     * the row does nothing.
     */
    private void showConfigDialog(final int feature) {
        if (configDialog == null || !configDialog.isShowing()) {
            final CallForwardData data = (CallForwardData) callSettingsData.getFeatureData(featureSetCommands[feature]);

            if (data != null) {
                final Activity activity = getActivity();
                if (activity != null && !isDetached()) {
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout content = (LinearLayout) inflater.inflate(R.layout.configuration_dialog, null);
                    final EditText configDialogEdit = (EditText) content.findViewById(R.id.configdialogedit);
                    final CheckBox chkboxEnable = (CheckBox) content.findViewById(R.id.configchkboxenable);
                    final CheckBox chkboxRingSplash = (CheckBox) content.findViewById(R.id.configchkboxringsplash);
                    final Spinner numerOfRingsSpinner = (Spinner) content.findViewById(R.id.number_of_rings_spinner);

                    chkboxEnable.setChecked(data.isActive());
                    chkboxRingSplash.setChecked(data.isRingSplashEnabled());

                    // Each case shows only the fields its feature uses. DND has no number but
                    // shows ring splash. Forward always shows the number and ring splash. Busy,
                    // unreachable and remote office show only the number. Calling id blocking
                    // hides the number. No answer adds the ring count spinner. Any other
                    // visibility comes from the layout.
                    switch (feature) {
                        case FEATURE_DND:
                            configDialogEdit.setVisibility(View.GONE);
                            chkboxRingSplash.setVisibility(View.VISIBLE);

                            break;
                        case FEATURE_CALLFWDALWAYS:
                            chkboxRingSplash.setVisibility(View.VISIBLE);
                            configDialogEdit.setText(data.getForwardNumber());
                            break;
                        case FEATURE_CALLFWDBUSY:
                        case FEATURE_CALLFWDNOTREACHABLE:
                        case FEATURE_REMOTEOFFICE:

                            configDialogEdit.setText(data.getForwardNumber());
                            break;

                        case FEATURE_CALLINGIDBLOCKING:
                            configDialogEdit.setVisibility(View.GONE);
                            break;

                        case FEATURE_CALLFWDNOANSWER:
                            content.findViewById(R.id.number_of_rings_layout).setVisibility(View.VISIBLE);
                            ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<Integer>(activity, android.R.layout.simple_spinner_item, Arrays.asList(number_of_rings));
                            numerOfRingsSpinner.setAdapter(dataAdapter);
                            // A stored count of 5 selects position 3, which holds 5 in
                            // number_of_rings.
                            numerOfRingsSpinner.setSelection(data.getNbRings() - 2);
                        
                            configDialogEdit.setText(data.getForwardNumber());
                            break;

                    }

                    ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The ring count is rebuilt as the spinner position plus two, which
                            // reverses the mapping above. For example, position 0 sends 2 rings.
                            CallForwardData dataSet = new CallForwardData(chkboxEnable.isChecked(), configDialogEdit.getText().toString(),
                                    chkboxRingSplash.isChecked(), numerOfRingsSpinner.getSelectedItemPosition()+2);

                            // DND and calling id blocking carry no number, so they may be switched
                            // on with an empty field. Every other feature needs a number whenever
                            // it is set active.
                            boolean featureHasNumber = true;
                            switch (feature) {

                                case FEATURE_CALLINGIDBLOCKING:
                                case FEATURE_DND:
                                    featureHasNumber = false;
                                    break;
                            }

                            // When this check fails, the toast is shown and dismiss is not called
                            // in this branch, and no request is sent.
                            if (dataSet.isActive() && (TextUtils.isEmpty(dataSet.getForwardNumber())) && featureHasNumber) {
                                XsiErrorToastUtil.showToast(activity, new MissingNumberException());
                            } else {
                                handleCallServicesUpdate(feature, dataSet);
                                dialog.dismiss();
                            }
                        }
                    };

                    builder.setContentView(content)
                            .setTitle(featureNames[feature])
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, listener)
                            .setNegativeButton(R.string.cancel, negativeDialogButtonListener);

                    configDialog = builder.build();
                    configDialog.show();
                }
            }
        }
    }

    /**
     * The enabled BroadWorks services are fetched on a worker thread and stored on callSettings
     * before the dialog is built on the UI thread. The progress dialog covers the wait and is
     * hidden only after the outgoing calls dialog has been created.
     */
    private void handleOutgoingCallsConfigOption() {
        if (configDialog == null || !configDialog.isShowing()) {
            showProgressDialog();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BroadWorksServiceInfo serviceInfo = xsiRequestManager.
                            getBroadWorksEnabledServicesRequest(ClientCommonApplication.getInstance().
                                            getConnectionManager().getCallSettingsData(),
                                    callSettings.isBroadWorksVersionAbove20());
                    callSettings.setServiceInfo(serviceInfo);

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showOutgoingCallsConfigDialog();
                            hideProgressDialog();
                        }
                    });

                }
            }).start();
        }
    }

    /**
     * The stored preference is the source of truth. The radio group is preset from it after build,
     * and OK writes it back only when one of the two buttons is checked. This dialog has no
     * configDialog guard, so repeated taps can open it more than once.
     */
    private void showVOIPOvewCelluarDialog() {
        final Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout content = (LinearLayout) inflater.inflate(R.layout.config_dialog_voip_over_celluar, null);

            final RadioGroup voipOverCeluar = (RadioGroup) content.findViewById(R.id.voip_over_selluar_settings);

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    int checkedRadioButtonId = voipOverCeluar.getCheckedRadioButtonId();

                    if (checkedRadioButtonId == R.id.voip_over_celluar_off) {
                        UCSharedPreference.setVoipOverCeluarEnabled(false);
                    } else if (checkedRadioButtonId == R.id.voip_over_celluar_on) {
                        UCSharedPreference.setVoipOverCeluarEnabled(true);
                    }

                    // callSettings is updated from the preference rather than from the radio
                    // group, so it matches the stored value even if no button was checked.
                    callSettings.setVOIPOverCeluarState(UCSharedPreference.isVoipOverCeluarEnabled());
                    Log.d(TAG, "VoIP over celuar enabled: " + UCSharedPreference.isVoipOverCeluarEnabled());
                    dialog.dismiss();
                    showList();
                }
            };

            builder.setContentView(content)
                    .setTitle(R.string.callsettings_broadworks_dialing_service)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, listener)
                    .setNegativeButton(R.string.cancel, negativeDialogButtonListener);

            configDialog = builder.build();

            if (UCSharedPreference.isVoipOverCeluarEnabled()) {
                voipOverCeluar.check(R.id.voip_over_celluar_on);
            } else {
                voipOverCeluar.check(R.id.voip_over_celluar_off);
            }

            configDialog.show();
        }
    }

    /**
     * configDialog must be built before the handle helpers run, because they find the radio
     * buttons through configDialog.findViewById. The helpers hide or disable the options first,
     * and initOutgoingCallSettings then checks the saved option.
     */
    private void showOutgoingCallsConfigDialog() {
        final Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout content = (LinearLayout) inflater.inflate(R.layout.config_dialog_mobility, null);

            final RadioGroup mobility = (RadioGroup) content.findViewById(R.id.mobility_settings);

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The buttons map to the codes used by handleDefaultCallType: mobile 2, call
                    // back 1, VoIP 3, call through 0 and ask 4. No selection also stores 4.
                    int checkedRadioButtonId = mobility.getCheckedRadioButtonId();

                    if (checkedRadioButtonId == R.id.mobility_mobile) {
                        callSettings.setOutgoingCallOption(2);
                    } else if (checkedRadioButtonId == R.id.mobility_callback) {
                        callSettings.setOutgoingCallOption(1);
                    } else if (checkedRadioButtonId == R.id.mobility_voip) {
                        callSettings.setOutgoingCallOption(3);
                    } else if (checkedRadioButtonId == R.id.mobility_callthrough) {
                        callSettings.setOutgoingCallOption(0);
                    } else if (checkedRadioButtonId == R.id.mobility_ask) {
                        callSettings.setOutgoingCallOption(4);
                    } else {
                        callSettings.setOutgoingCallOption(4);
                    }

                    dialog.dismiss();
                    showList();
                }
            };


            builder.setContentView(content)
                    .setTitle(R.string.callsettings_broadworks_dialing_service)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, listener)
                    .setNegativeButton(R.string.cancel, negativeDialogButtonListener);

            configDialog = builder.build();

            final UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();

            handleMobile(ucConfiguration);
            handleCallThrough(ucConfiguration);
            handleCallBack(ucConfiguration);
            handleVOIP(ucConfiguration);
            handleAsk(ucConfiguration);

            initOutgoingCallSettings(mobility);

            configDialog.show();
        }
    }

    /**
     * The stored option code selects its radio button, and unknown codes select ask. The check is
     * made whatever visibility the handle helpers set earlier.
     */
    private void initOutgoingCallSettings(final RadioGroup mobility) {
        switch (callSettings.getOutgoingCallOption()) {
            case 0:
                mobility.check(R.id.mobility_callthrough);
                break;
            case 1:
                mobility.check(R.id.mobility_callback);
                break;
            case 2:
                mobility.check(R.id.mobility_mobile);
                break;
            case 3:
                mobility.check(R.id.mobility_voip);
                break;
            case 4:
                mobility.check(R.id.mobility_ask);
                break;
            default:
                mobility.check(R.id.mobility_ask);
                break;
        }
    }

    /**
     * When the configuration allows it, the ask option is always shown and enabled.
     */
    private void handleAsk(final UCConfiguration ucConfiguration) {
        final RadioButton askOption = (RadioButton) configDialog.findViewById(R.id.mobility_ask);
        if (!ucConfiguration.isAlwaysAskShown()) {
            askOption.setVisibility(View.GONE);
        }
    }

    /**
     * When configured, the VoIP option is selectable only while SIP is active. Otherwise it is
     * hidden.
     */
    private void handleVOIP(final UCConfiguration ucConfiguration) {
        final RadioButton voipOption = (RadioButton) configDialog.findViewById(R.id.mobility_voip);
        if (ucConfiguration.isVoipShown()) {
            voipOption.setEnabled(ClientCommonApplication.getInstance().isSipActive());
        } else {
            voipOption.setVisibility(View.GONE);
        }
    }

    /**
     * When configured, call back is selectable only if callSettings allows it. Otherwise it is
     * hidden.
     */
    private void handleCallBack(final UCConfiguration ucConfiguration) {
        final RadioButton callbackOption = (RadioButton) configDialog.findViewById(R.id.mobility_callback);
        if (ucConfiguration.isCallBackShown()) {
            callbackOption.setEnabled(callSettings.canCallBack());
        } else {
            callbackOption.setVisibility(View.GONE);
        }
    }

    /**
     * Call through needs both telephony on the device and its configuration flag to be shown. It
     * is then selectable only if callSettings allows it.
     */
    private void handleCallThrough(final UCConfiguration ucConfiguration) {
        final RadioButton callthroughOption = (RadioButton) configDialog.findViewById(R.id.mobility_callthrough);
        if (ContextUtils.hasPhoneCapabilities(ClientCommonApplication.getInstance()) && ucConfiguration.isCallThroughShown()) {
            callthroughOption.setEnabled(callSettings.canCallThrough());
        } else {
            callthroughOption.setVisibility(View.GONE);
        }
    }

    /**
     * Mobile is shown only when circuit switched calls and the mobile option are both configured.
     * It is enabled only on devices with telephony.
     */
    private void handleMobile(final UCConfiguration ucConfiguration) {
        final RadioButton mobileOption = (RadioButton) configDialog.findViewById(R.id.mobility_mobile);
        if (ucConfiguration.isCallsCircuitSwitchedEnabled() && ucConfiguration.isMobileShown()) {
            mobileOption.setEnabled(ContextUtils.hasPhoneCapabilities(ClientCommonApplication.getInstance()));
        } else {
            mobileOption.setVisibility(View.GONE);
        }
    }

    /**
     * Both helpers run through runOnUiThreadIfAttached. A new indeterminate dialog is created only
     * when none is showing, so overlapping requests share one dialog. The first request to finish
     * dismisses it for all of them.
     */
    private void showProgressDialog() {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                final String message = app.getString(R.string.please_wait);
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = ProgressDialog.show(getActivity(), "", message, true);
                }
            }
        });
    }

    private void hideProgressDialog() {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onStop() {
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        super.onStop();
    }

    /**
     * The new data is written and then the same service is read back, so the stored flag and
     * forwarding data reflect what the server holds. Remote office (205) also updates the remote
     * office flag in callSettings. If either call throws, callSettingsData is left unchanged and
     * the error layout is shown.
     */
    private void handleCallServicesUpdate(final int feature, final CallForwardData dataSet) {
        showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    xsiRequestManager.putCallForwardServicesRequest(featureSetCommands[feature], dataSet);
                    final CallForwardData dataGet = xsiRequestManager.getCallForwardServicesRequest(featureSetCommands[feature]);

                    uiHandler.post(new Runnable() { //get up to date data

                        @Override
                        public void run() {
                            hideProgressDialog();
                            callSettingsData.setFeatureEnabled(featureSetCommands[feature], dataGet.isActive());
                            callSettingsData.setFeatureData(featureSetCommands[feature], dataGet);
                            errorMessageLayout.setVisibility(View.GONE);
                            if (205 == featureSetCommands[feature]) {
                                callSettings.setHasRemoteOffice(dataGet.isActive());
                            }
                            showList();
                        }
                    });

                } catch (XsiException e) {
                    Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        XsiErrorToastUtil.showToast(activity, e);
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            errorMessageLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    // list row data: feature index and its summary text
    private class CallSettingsListDataEntry {
        /**
         * This is the summary text for the row. Null or empty text hides the summary line.
         */
        public String data = null;
        /**
         * This is a FEATURE_ index, used for the title, for dispatching taps and as the item id.
         * Its default of 0 would mean DND if setEntry were never called.
         */
        public int childId = 0;

        void setEntry(int childId, String data) {
            this.childId = childId;
            this.data = data;
        }
    }

    // custom adapter for creating rows for config child items
    public static class ConfigListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<CallSettingsListDataEntry> configArrayList;

        public ConfigListAdapter(Context context, ArrayList<CallSettingsListDataEntry> results) {
            mContext = context;
            configArrayList = results;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return configArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return configArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row's FEATURE_ index rather than its position, so it stays tied to the
            // feature when rows are added or removed.
            return configArrayList.get(position).childId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Row views are recycled. The first inflation stores the title and summary views in a
            // ViewHolder tag, which later calls reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.preference, null);
                holder = new ViewHolder();

                holder.title = (TextView) convertView.findViewById(android.R.id.title);
                holder.summary = (TextView) convertView.findViewById(android.R.id.summary);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            int childId = configArrayList.get(position).childId;

            holder.title.setText(mContext.getString(featureNames[childId]));

            String data = configArrayList.get(position).data;

            // Visibility is set in both branches, because a recycled view may still carry the
            // hidden summary from a row with no data.
            if (TextUtils.isEmpty(data)) {
                holder.summary.setVisibility(View.GONE);
            } else {
                holder.summary.setVisibility(View.VISIBLE);
                holder.summary.setText(data);
            }

            return convertView;
        }

        static class ViewHolder {
            TextView title;
            TextView summary;
        }
    }
}
