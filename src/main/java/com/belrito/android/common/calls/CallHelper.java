/*
 * Routes an outgoing call request to one of several call paths chosen by an integer option: 0
 * call-through, 1 call-back, 2 native mobile dial, 3 VoIP, 4 an ask dialog, 5 video. Public entry
 * points wrap the number, optional conference data and a URL flag in a PhoneNumber. The private
 * dispatcher then sends FAC numbers to VoIP during a cellular call, gates everything else through
 * shouldMakeCall (empty number, call limits, emergency numbers) and runs the chosen handler.
 * Server and SIP work runs in AsyncTasks on the thread pool. Those tasks share the single dialog
 * field for their progress spinner, and the ask dialog feeds the picked option back into the same
 * dispatcher.
 */
package com.belrito.android.common.calls;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.service.NativeCallOverlayService;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The <code>CallHelper</code> class is a class which helps make the different
 * kinds of calls (VoIP call, call through, call back).
 */
public class CallHelper {
    /**
     * Log tag used only by VoIPCallStartTask's debug lines.
     */
    public static final String TAG = CallHelper.class.getSimpleName();

    /**
     * Used for strings, toasts, building dialogs and views, and starting activities and services;
     * every handler and task reads it.
     */
    private Context ctx;
    /**
     * Shared by all three tasks: each onPreExecute overwrites it with a new ProgressDialog and
     * each onPostExecute dismisses whatever it holds, so when two tasks overlap only the later
     * dialog is reachable from here.
     */
    private ProgressDialog dialog;

    public CallHelper(Context context) {
        this.ctx = context;
    }

    /**
     * Delegates with no conference data and with the emergency check active.
     */
    public void makeVoiceCall(String numberToCall, int defaultOption) {
        makeVoiceCall(numberToCall, defaultOption, null, false);
    }

    /**
     * Delegates with the emergency check active; confData lets call-through, mobile, call-back and
     * VoIP substitute conference numbers.
     */
    public void makeVoiceCall(String numberToCall, int defaultOption, RoomBridgeData confData) {
        makeVoiceCall(numberToCall, defaultOption, confData, false);
    }

    /**
     * Delegates without conference data; passing true skips the emergency-number branch of
     * shouldMakeCall and goes straight to dispatch.
     */
    public void makeVoiceCall(String numberToCall, int defaultOption, boolean bypassEmergencyCheck) {
        makeVoiceCall(numberToCall, defaultOption, null, bypassEmergencyCheck);
    }

    /** Method for make voice or video call without predefined option */
    public void makeAudioOrVideoCall(String numberToCall, RoomBridgeData confData) {
        // videoRequested is true, so the Video entry is listed whenever VoIP is listed and video
        // is licensed; the FAC and shouldMakeCall checks run only after the user picks, through
        // makeVoiceCall.
        handleAsk(new PhoneNumber(numberToCall, confData, false), true);
    }

    public void makeVoiceCallToURL(String url, int defaultOption, RoomBridgeData confData) {
        // The true flag marks the target as a URL, which makes handleAsk hide the call-through and
        // mobile entries.
        PhoneNumber phoneNumber = new PhoneNumber(url, confData, true);
        // Handle FAC number: dial with voip
        if (handleFACWhileInMobileCall(phoneNumber)) {
            return;
        }

        if (!shouldMakeCall(phoneNumber, false)) {
            return;
        }

        // Only call-back, VoIP and video are honoured directly for URLs; 0 (call-through), 2
        // (mobile), 4 and any unknown value all open the ask dialog instead, e.g. option 2 with a
        // SIP URL ends up asking the user.
        switch (defaultOption) {
            case 1:
                handleCallBack(phoneNumber);
                break;
            case 3:
                handleVoIP(phoneNumber);
                break;
            case 5:
                makeVideoCall(phoneNumber);
                break;
            default:
                // Call ask dialog for user for any other option
                handleAsk(phoneNumber, false);
                break;
        }
    }

    public void makeVoiceCall(String numberToCall, int defaultOption, RoomBridgeData confData,
            boolean bypassEmergencyCheck) {
        // Wraps the raw string as a non-URL number and hands off to the shared private dispatcher.
        PhoneNumber phoneNumber = new PhoneNumber(numberToCall, confData, false);
        makeVoiceCall(phoneNumber, defaultOption, bypassEmergencyCheck);
    }

    /**
     * The FAC check runs before shouldMakeCall, so a FAC code dialled during a cellular call
     * reaches VoIP without being rejected by the call-in-progress check there.
     */
    private void makeVoiceCall(PhoneNumber phoneNumber, int defaultOption, boolean bypassEmergencyCheck) {
        // Handle FAC number: dial with voip
        if (handleFACWhileInMobileCall(phoneNumber)) {
            return;
        }

        if (!shouldMakeCall(phoneNumber, bypassEmergencyCheck)) {
            return;
        }

        // Unknown option values fall to the empty default and nothing happens, with no toast.
        switch (defaultOption) {
            case 0:
                handleCallThrough(phoneNumber);
                break;
            case 1:
                handleCallBack(phoneNumber);
                break;
            case 2:
                handleMobile(phoneNumber);
                break;
            case 3:
                handleVoIP(phoneNumber);
                break;
            case 4:
                handleAsk(phoneNumber, false);
                break;
            case 5:
                makeVideoCall(phoneNumber);
                break;
            default:
                break;
        }
    }

    /**
     * Skips the FAC diversion and shouldMakeCall entirely, so no empty-number, call-limit or
     * emergency checks apply to echo calls.
     */
    public void makeEchoCall(String numberToCall, int defaultOption) {
        PhoneNumber phoneNumber = new PhoneNumber(numberToCall, null, false);

        switch (defaultOption) {
            case 0:
                handleCallThrough(phoneNumber);
                break;
            case 1:
                handleCallBack(phoneNumber);
                break;
            case 2:
                handleMobile(phoneNumber);
                break;
            case 3:
                // The echo flag must be set before the VoIP task is started, since the task places
                // the call asynchronously on another thread.
                ClientCommonApplication.getInstance().getTPJniManager().nextCallIsEcho();
                handleVoIP(phoneNumber);
                break;
            case 4:
                // A choice made in this dialog goes through makeVoiceCall, which does not set the
                // echo flag.
                handleAsk(phoneNumber, false);
                break;
            case 5:
                // Same ordering as option 3: flag first, then start the video task.
                ClientCommonApplication.getInstance().getTPJniManager().nextCallIsEcho();
                makeVideoCall(phoneNumber);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when SIP is active and connected, VoIP is shown, a native phone call is in
     * progress and the number is a FAC code; e.g. "*72" during a cellular call is placed over VoIP
     * and the caller returns immediately.
     */
    private boolean handleFACWhileInMobileCall(PhoneNumber phoneNumber) {
        boolean result = false;
        // Check if FAC number in mobile call
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        if (app.isSipActive() && app.isSipConnected() && app.getUCConfiguration().isVoipShown()
                && app.getPhoneCallStateHandler().isPhoneCallInProgress() && isFACNumber(phoneNumber.number)) {
            handleVoIP(phoneNumber);
            result = true;
        }
        return result;
    }

    /**
     * If the number is FAC number
     *
     * @param number The phone number
     * @return If the phone is FAC number
     */
    public static boolean isFACNumber(String number) {
        // A null or empty string gives false; "*72" and "#31#" give true, while "+15551234" gives
        // false because only the first character is checked.
        return !(TextUtils.isEmpty(number)) && (number.startsWith("#") || number.startsWith("*"));
    }

    /**
     * Try to call to user's own voice mail service.
     */
    public void makeVoicemailCall() {
        // Make voice mail call
        String vmNumber = ClientCommonApplication.getInstance().getUCConfiguration().getVoicemailCenterNumber();
        // With no voicemail number configured this does nothing and shows no message.
        if (!TextUtils.isEmpty(vmNumber)) {
            // Get default calling mode
            CallSettings mSettings = CallSettings.getInstance();
            // The stored option may be 4, in which case the ask dialog appears even for voicemail.
            int callingMode = mSettings.getOutgoingCallOption();
            // Make call
            makeVoiceCall(vmNumber, callingMode);
        }
    }

    public void makeVideoCall(String numberToCall) {
        makeVideoCall(new PhoneNumber(numberToCall, null, false));
    }

    public void makeVideoCall(String numberToCall, RoomBridgeData confData) {
        makeVideoCall(new PhoneNumber(numberToCall, confData, false));
    }

    /**
     * Checks run in order: video permissions, SIP active, FAC diversion, then shouldMakeCall; only
     * if all pass is a video task started.
     */
    private void makeVideoCall(PhoneNumber phoneNumber) {
        if (!ClientCommonApplication.getInstance().getPermissionManager().hasVideoCallPermissions()) {
            String permissions = ctx.getString(R.string.permission_group_camera) + ", " +
                    ctx.getString(R.string.permission_group_audio);
            // The message names both the camera and audio permission groups, filled into the
            // permission_error format string.
            BackgroundToast.show(ctx, String.format(ctx.getString(R.string.permission_error), permissions));
        } else if (!ClientCommonApplication.getInstance().isSipActive()) {
            BackgroundToast.show(ctx, ctx.getString(R.string.voip_over_celluar_disabled));
        } else if (!handleFACWhileInMobileCall(phoneNumber) && shouldMakeCall(phoneNumber, false)) {
            // A FAC number caught by handleFACWhileInMobileCall above goes through handleVoIP as
            // an audio call, so this video start is reached only for numbers not diverted there.
            new VoIPCallStartTask(true, phoneNumber, isFACNumber(phoneNumber.number)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Checks if there is a normal call in progress, and if we should give it
     * priority. In that case, an error toast will be shown, and the caller
     * should return without doing anything.
     *
     * @param phoneNumber Number to call
     * @param bypassEmergencyCheck Used to bypass emergency check. It's needed
     *            for bypassing emergency dialogs for calling certain numbers.
     * @return true if the call should be made. false otherwise.
     */
    private boolean shouldMakeCall(PhoneNumber phoneNumber, boolean bypassEmergencyCheck) {

        // Returns true on exactly two paths: a native call is in progress but the Xsi call manager
        // already has a call, or no limit or emergency rule applies; every other branch shows a
        // message or dialog and returns false.
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // A number equal to the localized unknown string counts as missing and falls through to
        // the please-enter-number toast.
        String numberToCall = phoneNumber.number;
        // Check that a number to call is actually present
        if (!TextUtils.isEmpty(numberToCall) && !numberToCall.equalsIgnoreCase(ctx.getString(R.string.unknown))) {
            // Check if there is a normal call in state where we shouldn't
            // place a new call

            if (app.getPhoneCallStateHandler().isPhoneCallInProgress()) {

                // Allow making the call when an Xsi call is present.
                if (app.getXsiCallManager().hasCall()) {
                    // While a native call is active, a new call is allowed only when the Xsi call
                    // manager already has a call; otherwise the limit toast below is shown.
                    return true;
                }

                // Falls out of the if chain to the final return false.
                BackgroundToast.show(ctx, ctx.getString(R.string.maximum_number_of_calls_reached));

            } else if (app.getSipCallManager().hasReachedMaxNumberOfCalls()) {
                // The SIP manager's own call limit is checked only when no native call is in
                // progress.
                BackgroundToast.show(ctx, ctx.getString(R.string.maximum_number_of_calls_reached));
            } else if ((PhoneNumberUtils.isEmergencyNumber(numberToCall) || app.getUCConfiguration()
                    .isEmergencyNumberFromConfig(numberToCall)) && !bypassEmergencyCheck) {
                // It is possible for an UC configuration to define a set of
                // numbers that are treated as emergency numbers.
                // Make sure we display correct dialog
                if (ClientCommonApplication.getInstance().getPhoneCallStateHandler().canCallEmergencyNumbers()) {
                    // An emergency number is either on the platform list or in the configuration's
                    // list; when the native phone can dial emergency numbers, the number is only
                    // prefilled in the native dialer and nothing is placed here.
                    ContextUtils.prepopulateNativeDialer(ctx, numberToCall);
                } else if (app.getUCConfiguration().isUpdateEmergencyLocationEnabled()) {

                    // ECL in use
                    if (app.isSipConnected()) {
                        // With emergency location updating enabled, the call is placed over VoIP
                        // directly, ignoring the caller's chosen option.
                        handleVoIP(phoneNumber);
                    } else {
                        Toast.makeText(ctx, R.string.connectionlost, Toast.LENGTH_SHORT).show();
                    }

                    // Returns false even though a VoIP call may have been started, so the caller
                    // does not dispatch the same number a second time.
                    return false;

                } else {
                    // Only the exact value "native-dialer" prefills the native dialer; any other
                    // value, including null, opens DialogActivity with the emergency dialog.
                    String behavior = app.getUCConfiguration().getDialingBehavior();
                    if ("native-dialer".equals(behavior)) {
                        ContextUtils.prepopulateNativeDialer(ctx, numberToCall);
                    } else {
                        Intent intent = new Intent(ctx, DialogActivity.class);
                        intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "EMERGENCY_DIALOG");
                        intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
                        ctx.startActivity(intent);
                    }
                }
            } else {
                // The only normal success path: a non-empty number, no limits reached and not an
                // emergency number, or the emergency check bypassed.
                return true;
            }
        } else {
            BackgroundToast.show(ctx, ctx.getString(R.string.please_enter_number));
        }

        // Reached from the empty-number toast, the limit toasts and every emergency branch except
        // the ECL one, which returns earlier.
        return false;
    }

    /**
     * Used by handleCallThrough when no own number is stored; the call-through request needs the
     * user's own number as well as the other party's.
     */
    private void createOwnNumberDialog(final String anotherPartyNumber) {
        // Create phone number edittext
        final EditText input = new EditText(ctx);
        // Phone input type brings up the dial-pad style keyboard.
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint(R.string.phonenumber);
        LinearLayout layout = new LinearLayout(ctx);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // Vertical padding only, converted from a dimension resource to pixels.
        int padding = ContextUtils.translateDimensionToPixels(ctx, R.dimen.viewOffsetMedium);
        layout.setPadding(0, padding, 0, padding);
        layout.addView(input, layoutParams);
        new ThemedAlertDialog.Builder(ctx)
                .setTitle(R.string.text_please_input_number)
                .setContentView(layout)
                .setCancelable(true)
                .setPositiveButton(R.string.text_call, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empty input starts no call; the dialog still closes and only the
                        // keyboard is hidden.
                        String ownNumber = input.getText().toString();
                        if (!TextUtils.isEmpty(ownNumber)) {
                            // A leading '1' gets a plus sign, e.g. "15551234567" becomes
                            // "+15551234567"; unlike handleCallThrough, separators are not
                            // stripped first.
                            if (ownNumber.charAt(0) == '1') {
                                ownNumber = "+" + ownNumber;
                            }

                            // The number is saved only when the configuration shows the own-number
                            // setting; otherwise it is used for this call alone and the dialog
                            // returns next time.
                            if (ClientCommonApplication.getInstance().getUCConfiguration().isMyTelephoneNumberShown()) {
                                CallSettings.getInstance().setOwnPhoneNumber(ownNumber);
                            }
                            // Starts the server request off the main thread; its progress dialog
                            // replaces the shared dialog field.
                            new CallThroughTask(ownNumber, anotherPartyNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        // Make sure soft input disappears
                        ContextUtils.hideSoftInput(ctx, input);
                    }
                }).build().show();
    }

    /** Method for handling default option ask */
    private void handleAsk(final PhoneNumber phoneNumber, boolean videoRequested) {

        // Options are added in a fixed order: VoIP, Video, Call back, Call through, Mobile; each
        // item carries the option code that the dispatcher expects.
        ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
        CallSettings settings = CallSettings.getInstance();

        // VoIP is offered only with VoIP permissions, SIP active, no native call, no Xsi call and
        // VoIP shown in the configuration.
        if (ClientCommonApplication.getInstance().getPermissionManager().hasVoipCallPermissions() &&
                ClientCommonApplication.getInstance().isSipActive() &&
                !ClientCommonApplication.getInstance().getPhoneCallStateHandler().isPhoneCallInProgress() &&
                !ClientCommonApplication.getInstance().getXsiCallManager().hasCall() &&
                ClientCommonApplication.getInstance().getUCConfiguration().isVoipShown()) {
            items.add(new DialogListItem(
                    ctx.getString(R.string.callsettings_broadworks_option_voip), 3));

            // Video is nested under the VoIP condition, so it never appears without the VoIP
            // entry.
            if (ClientCommonApplication.getInstance().getPermissionManager().hasVoipCallPermissions()
                    && LicenseManager.getInstance().isVideoLicensed()) {
                String vmNumber = ClientCommonApplication.getInstance().getUCConfiguration().getVoicemailCenterNumber();
                // Video is listed for the voicemail number even when no video was requested, and
                // otherwise only when videoRequested is true.
                if ((!TextUtils.isEmpty(vmNumber) && vmNumber.equals(phoneNumber.number)) || videoRequested) {
                    items.add(new DialogListItem(
                            ctx.getString(R.string.contextmenu_videocall), 5));
                }
            }

        }

        // Call back needs no runtime permission here; it depends only on the call settings and the
        // configuration.
        if (settings.canCallBack() &&
                ClientCommonApplication.getInstance().getUCConfiguration().isCallBackShown()) {
            items.add(new DialogListItem(
                    ctx.getString(R.string.callsettings_broadworks_option_call_back),
                    1));
        }

        // Call-through is hidden for URL targets because it dials a phone number through the
        // mobile network.
        if (ClientCommonApplication.getInstance().getPermissionManager().hasMobileCallPermissions() &&
                settings.canCallThrough() &&
                ClientCommonApplication.getInstance().getUCConfiguration().isCallThroughShown() &&
                !phoneNumber.isURL) {
            items.add(new DialogListItem(
                    ctx.getString(R.string.callsettings_broadworks_option_call_through),
                    0));
        }

        // Mobile also needs the device to have phone capabilities, no Xsi call, circuit-switched
        // calls enabled and a non-FAC, non-URL number.
        if ((ClientCommonApplication.getInstance().getPermissionManager().hasMobileCallPermissions()) &&
                ContextUtils.hasPhoneCapabilities(ClientCommonApplication.getInstance()) &&
                !ClientCommonApplication.getInstance().getXsiCallManager().hasCall() &&
                ClientCommonApplication.getInstance().getUCConfiguration().isCallsCircuitSwitchedEnabled() &&
                !isFACNumber(phoneNumber.number) &&
                ClientCommonApplication.getInstance().getUCConfiguration().isMobileShown() &&
                !phoneNumber.isURL) {
            items.add(new DialogListItem(
                    ctx.getString(R.string.callsettings_broadworks_option_mobile), 2));
        }

        // When every condition fails the user gets a toast and no dialog.
        if (items.isEmpty()) {
            BackgroundToast.show(ctx, ctx.getString(R.string.no_calling_options_available));

        } else {
            final DialogListAdapter adapter = new DialogListAdapter(ctx, items);

            final ListView list = new ListView(ctx);
            list.setDivider(ContextCompat.getDrawable(ctx, R.color.listitem_divider_color));
            // Divider height is given in pixels.
            list.setDividerHeight(1);
            list.setCacheColorHint(ContextCompat.getColor(ctx, R.color.listview_background));
            list.setAdapter(adapter);

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(ctx);
            builder.setContentView(list)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true);

            // Built before the listener so the listener can capture it as final and dismiss it
            // after a pick.
            final ThemedAlertDialog dialog = builder.build();
            AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?> parent,
                        View view,
                        int position,
                        long id) {
                    DialogListItem item = adapter.getItem(position);
                    int option = item.getCommand();
                    // Re-enters the dispatcher with the emergency check active, so the FAC
                    // diversion and shouldMakeCall run again for the picked option; code 4 is
                    // never listed, so the dialog cannot reopen itself this way.
                    makeVoiceCall(phoneNumber, option, false);
                    dialog.dismiss();
                }
            };

            list.setOnItemClickListener(clickListener);
            dialog.show();
        }
    }

    /** Method for handling default option call through */
    private void handleCallThrough(PhoneNumber phoneNumber) {

        // Without mobile call permissions only the permission toast appears; no server request is
        // made.
        if (!ClientCommonApplication.getInstance().getPermissionManager().hasMobileCallPermissions()) {
            BackgroundToast.show(ctx, String.format(ctx.getString(R.string.permission_error),
                    ctx.getString(R.string.permission_group_calls)));
        } else {

            // May be empty, in which case the user is asked for it below.
            String ownNumber = CallSettings.getInstance().getOwnPhoneNumber(ctx);
            String numberToCall = phoneNumber.number;
            // Check that there's actually a number to dial
            if (TextUtils.isEmpty(numberToCall)) {
                // Unlike shouldMakeCall, an empty number here gives the establish-failure toast.
                BackgroundToast.show(ctx, ctx.getString(R.string.call_establish_failure));
            } else {
                // In case that the call is to be made to UCB, replace it with
                // the vCard number
                RoomBridgeData confData = phoneNumber.conferenceData;
                // When the target is the conference's UVS SIP number, the vCard number is dialled
                // instead, generating it on first use, and a trailing '#' is ensured, e.g. vCard
                // "12345" becomes "12345#".
                if (confData != null && numberToCall.equals(confData.getUVSSIPNumber())) {
                    // Get vCard number
                    numberToCall = confData.getVCardNumber();
                    // It it is not available, generate and get again
                    if (TextUtils.isEmpty(numberToCall)) {
                        confData.generateVCardNumber();
                        numberToCall = confData.getVCardNumber();
                    }

                    // Add # separator to end if one isn't present already
                    if (!numberToCall.contains("#"))
                        numberToCall += "#";
                }

                // Strip separators
                String anotherPartyNumber = PhoneNumberUtils.stripSeparators(SipSimpleUtils
                        .partialStripSipUri(numberToCall));

                // Android's stripSeparators drops visual separators such as spaces and dashes and
                // keeps digits, '+', '*', '#' and pause or wait characters.
                if (!TextUtils.isEmpty(ownNumber)) {
                    ownNumber = PhoneNumberUtils.stripSeparators(ownNumber);
                    // Same '+' rule as the own-number dialog: "15551234567" becomes
                    // "+15551234567".
                    if (ownNumber.charAt(0) == '1') {
                        ownNumber = "+" + ownNumber;
                    }
                    // Both numbers are ready; the task asks the server for the number to dial.
                    new CallThroughTask(ownNumber, anotherPartyNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // The dialog starts CallThroughTask itself once the user enters a number.
                    createOwnNumberDialog(anotherPartyNumber);
                }
            }
        }
    }

    /** Method for handling default option VoIP */
    private void handleVoIP(PhoneNumber phoneNumber) {
        // The permission toast names camera and audio, the same text as for video.
        if (!ClientCommonApplication.getInstance().getPermissionManager().hasVoipCallPermissions()) {
            String permissions = ctx.getString(R.string.permission_group_camera) + ", " +
                    ctx.getString(R.string.permission_group_audio);
            BackgroundToast.show(ctx, String.format(ctx.getString(R.string.permission_error), permissions));
        } else if (!ClientCommonApplication.getInstance().isSipActive()) {
            BackgroundToast.show(ctx, ctx.getString(R.string.voip_over_celluar_disabled));
            // Falls back to the ask dialog; it cannot list VoIP because SIP is inactive, so only
            // call back, call-through or mobile can appear.
            handleAsk(phoneNumber, false);
        } else {
            // isVideo is false; the FAC flag is recomputed from the number and passed through to
            // the SIP manager.
            new VoIPCallStartTask(false, phoneNumber, isFACNumber(phoneNumber.number)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /** Method for handling default option mobile */
    private void handleMobile(PhoneNumber phoneNumber) {
        // Without mobile call permissions only the permission toast appears.
        if (!ClientCommonApplication.getInstance().getPermissionManager().hasMobileCallPermissions()) {
            BackgroundToast.show(ctx, String.format(ctx.getString(R.string.permission_error),
                    ctx.getString(R.string.permission_group_calls)));
        } else {
            String numberToCall = phoneNumber.number;
            RoomBridgeData confData = phoneNumber.conferenceData;
            // Same UVS-to-vCard substitution as in handleCallThrough, including the trailing '#'.
            if (confData != null && numberToCall.equals(confData.getUVSSIPNumber())) {
                // Get vCard number
                numberToCall = confData.getVCardNumber();
                // It it is not available, generate and get again
                if (TextUtils.isEmpty(numberToCall)) {
                    confData.generateVCardNumber();
                    numberToCall = confData.getVCardNumber();
                }

                // Add # separator to end if one isn't present already
                if (!numberToCall.contains("#"))
                    numberToCall += "#";
            }

            // ';' is turned into ',' before stripping so that wait parts become pauses for the
            // native dialer, e.g. "5551234;99#" becomes "5551234,99#".
            String fwdNumber = PhoneNumberUtils.stripSeparators(SipSimpleUtils
                    .partialStripSipUri(numberToCall.replace(";", ",")));

            try {
                // The overlay service starts only if the call activity was launched; when no
                // activity handles the intent, the long toast is shown instead.
                ctx.startActivity(IntentUtils.getActionCallIntent(fwdNumber));
                ctx.startService(new Intent(ctx, NativeCallOverlayService.class));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(ctx, R.string.callsettings_broadworks_mobility_mobile_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Method for handling default option call back */
    private void handleCallBack(PhoneNumber phoneNumber) {
        // No permission or shouldMakeCall check is done here; all the work, including conference
        // substitution, happens in the task.
        new CallBackTask(phoneNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing when no task has created a dialog yet or the dialog is already hidden.
     */
    private void dismissProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Class for presenting a phone number and conference data
     * 
     */
    private static class PhoneNumber {
        /**
         * The raw dial string, which may include ',' or ';' separated DTMF parts or a SIP URI.
         */
        private String number;
        /**
         * Optional; when its UVS SIP number equals number, each call path substitutes its own
         * conference number.
         */
        private RoomBridgeData conferenceData;
        /**
         * True only for makeVoiceCallToURL; read by handleAsk to hide call-through and mobile.
         */
        private boolean isURL;

        /**
         * Consturctor
         * 
         * @param number the number of the party!
         * @param confData conferece data
         * @param url is url
         */
        public PhoneNumber(String number, RoomBridgeData confData, boolean url) {
            this.number = number;
            this.conferenceData = confData;
            this.isURL = url;
        }
    }

    /**
     * Requests a call-back from the server; the spinner shows on the UI thread before the request
     * and is dismissed after it finishes or fails.
     */
    private class CallBackTask extends AsyncTask<Void, Void, Void> {

        private PhoneNumber phoneNumber;

        public CallBackTask(PhoneNumber phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        @Override
        protected void onPreExecute() {
            // Create progress dialog
            dialog = new ProgressDialog(ctx);
            // Assigns the shared dialog field that onPostExecute later dismisses.
            dialog.setMessage(ctx.getString(R.string.callsettings_broadworks_mobility_callback_performing));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            ClientCommonApplication app = ClientCommonApplication.getInstance();
            // Get number and confdata
            RoomBridgeData confData = phoneNumber.conferenceData;
            // Used as given unless the UVS substitution below applies.
            String numberToCallString = phoneNumber.number;
            // If the supplied confData UVS SIP number is the one being called,
            // perform the call to the call back number instead.
            if (confData != null && numberToCallString.equals(confData.getUVSSIPNumber())) {
                // Get call back number
                numberToCallString = confData.getCallBackNumber();
                // If it is not available, generate and get the vCard number
                if (TextUtils.isEmpty(numberToCallString)) {
                    // Only the vCard number is used as the fallback; it is not checked again after
                    // generation.
                    confData.generateVCardNumber();
                    numberToCallString = confData.getVCardNumber();
                }
            }
            // Both ',' and ';' split the string into number, conference id and pin, e.g.
            // "5551234;987654#;1111#" gives "5551234", "987654#" and "1111#".
            String[] numberWaitingParts = numberToCallString.replace(",", ";").split(";");

            // Reached only when the string holds nothing but separators, e.g. ";;", because Java's
            // split drops trailing empty strings.
            if (numberWaitingParts.length < 1) {
                // Something went wrong in the dialing
                BackgroundToast.show(ctx, ctx.getString(R.string.call_establish_failure));
            } else {
                String numberToCall = numberWaitingParts[0];
                String conferenceId = null;
                String conferencePin = null;
                if (numberWaitingParts.length > 1) {
                    conferenceId = numberWaitingParts[1];
                    // Remove unwanted # sign from the end of conferenceId
                    if(!TextUtils.isEmpty(conferenceId) && conferenceId.endsWith("#")) {
                        // Trims one trailing '#', so "987654#" becomes "987654".
                        conferenceId = conferenceId.substring(0, conferenceId.length()-1);
                    }
                }
                if (numberWaitingParts.length > 2) {
                    conferencePin = numberWaitingParts[2];
                    // Remove unwanted # sign from the end of conferencePin
                    if(!TextUtils.isEmpty(conferencePin) && conferencePin.endsWith("#")) {
                        // Same trimming for the pin: "1111#" becomes "1111".
                        conferencePin = conferencePin.substring(0, conferencePin.length()-1);
                    }
                }

                // Strip number of separators if a full SIP URI hasn't been
                // specified.
                if (!numberToCall.contains("@")) {
                    // A full SIP URI containing '@' is kept unchanged; anything else is reduced to
                    // a plain dialable number.
                    numberToCall = PhoneNumberUtils.stripSeparators(SipSimpleUtils
                            .partialStripSipUri(numberToCall));
                }

                try {
                    // "Other" means no known conference type, which forces the plain call-back
                    // path when an id is present.
                    String type = "Other";
                    // Get RoomBridgeData, which could be present for VoIP calls
                    if (confData == null && !TextUtils.isEmpty(conferenceId)) {
                        // The room data manager is asked only when no conference data came with
                        // the number and an id was parsed.
                        confData = ClientCommonApplication.getInstance()
                                .getMyRoomDataManager()
                                .getConferenceData(numberToCall, conferenceId, conferencePin,
                                        null);
                    }
                    // Get conferenceType using confData, if available
                    if (confData != null && !TextUtils.isEmpty(confData.getConfType())) {
                        // An empty conference type leaves "Other" in place.
                        type = confData.getConfType();
                    }
                    // Perform call back
                    if (TextUtils.isEmpty(conferenceId)) {
                        // No conference id: a plain call-back to the number.
                        app.getXsiRequestManager().startNewCallbackServiceRequest(numberToCall);
                        BackgroundToast
                        .show(ctx, ctx.getString(R.string.callsettings_broadworks_mobility_callback_success));
                    } else if (!"Other".equals(type) && CallSettings.getInstance().isBroadWorksVersionAbove20()) {
                        // Typed conference on a newer server: id and pin are sent, and the last
                        // argument is true only for the UVS type.
                        app.getXsiRequestManager().startNewCallbackServiceRequest(
                                numberToCall, conferenceId, conferencePin,
                                "UVS".equals(type));
                        BackgroundToast
                        .show(ctx, ctx.getString(R.string.callsettings_broadworks_mobility_callback_success));
                    } else {
                        // Perform plain call back for conference on older server versions.
                        app.getXsiRequestManager().startNewCallbackServiceRequest(numberToCall);
                        // Same plain request as the first branch, but a different toast explains
                        // that conference details were not sent.
                        BackgroundToast.show(
                                ctx,
                                ctx.getString(R.string.callsettings_broadworks_mobility_callback_conference_on_old_server_version));
                    }
                } catch (XsiException e) {
                    // On failure only the error toast is shown; onPostExecute still dismisses the
                    // spinner.
                    BackgroundToast.show(ctx, ctx.getString(R.string.callsettings_broadworks_mobility_callback_error));
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgressDialog();
        }
    }

    /**
     * Asks the server which number to dial for a call-through, then dials it natively with any
     * DTMF parts kept after it.
     */
    private class CallThroughTask extends AsyncTask<Void, Void, Void> {
        private String ownNumber;
        private String anotherPartyNumber;

        public CallThroughTask(String ownNumber, String anotherPartyNumber) {
            this.ownNumber = ownNumber;
            this.anotherPartyNumber = anotherPartyNumber;
        }

        @Override
        protected void onPreExecute() {
            // Assigns the shared dialog field, replacing any spinner from another task.
            super.onPreExecute();
            // Create a progress dialog
            dialog = new ProgressDialog(ctx);
            dialog.setMessage(ctx.getString(R.string.callsettings_broadworks_mobility_callthrough_performing));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ClientCommonApplication app = ClientCommonApplication.getInstance();

                // ';' waits are normalised to ',' pauses before splitting, so both kinds separate
                // the DTMF tail.
                anotherPartyNumber = anotherPartyNumber.replace(";", ",");
                String[] parts = anotherPartyNumber.split(",");

                // Reached only when the string holds nothing but separators.
                if (parts.length < 1) {
                    BackgroundToast.show(ctx, ctx.getString(R.string.call_establish_failure));
                } else {

                    // Perform request
                    String numberToCall = parts[0];
                    // The server returns the number to dial from the user's own number and the
                    // target's first part.
                    String calledPartyNumber = app.getXsiRequestManager().getCallingPartyNumberRequest(
                            ownNumber, numberToCall);
                    // If the replacement was made for conference id, keep the
                    // separated dtmf waters
                    anotherPartyNumber = anotherPartyNumber.replaceFirst(Pattern.quote(numberToCall),
                            calledPartyNumber);

                    // Make call
                    try {
                        // The overlay service starts only if the call activity was launched.
                        ctx.startActivity(IntentUtils.getActionCallIntent(anotherPartyNumber));
                        ctx.startService(new Intent(ctx, NativeCallOverlayService.class));
                    } catch (ActivityNotFoundException e) {
                        BackgroundToast.show(ctx, ctx.getString(R.string.feature_not_supported));
                    }
                }
            } catch (XsiException e) {
                // A server failure shows the call-through error toast; the spinner is still
                // dismissed in onPostExecute.
                BackgroundToast.show(ctx, ctx.getString(R.string.callsettings_broadworks_mobility_callthrough_error));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgressDialog();
        }
    }

    /**
     * Class to start VoIP call in background
     *
     */
    private class VoIPCallStartTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Placed into the SIP call; its conference data decides whether DTMF parts are split off.
         */
        private PhoneNumber phoneNumber;
        /**
         * Passed to the SIP manager to choose a video or audio call.
         */
        private boolean isVideo;
        /**
         * Computed by the creator with isFACNumber and passed through unchanged.
         */
        private boolean isFAC;

        /**
         * The constructor
         * 
         * @param video use video
         * @param phoneNumber the number of caller!
         * @param fACNumber if the number is FAC or not
         */
        public VoIPCallStartTask(boolean video, PhoneNumber phoneNumber, boolean fACNumber) {

            // Stores the arguments for the background thread started in doInBackground.
            this.phoneNumber = phoneNumber;
            this.isVideo = video;
            this.isFAC = fACNumber;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "VoIPCallStartTask::onPreExecute");

            // Create progress dialog
            dialog = new ProgressDialog(ctx);
            // Assigns the shared dialog field that onPostExecute dismisses.
            dialog.setMessage(ctx.getString(R.string.please_wait));
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            Log.d(TAG, "VoIPCallStartTask::doInBackground");

            // The connection is read once here; when it is false no thread starts and
            // onPostExecute shows the connection-lost toast.
            boolean isConnected = ClientCommonApplication.getInstance().isSipConnected();
            if (isConnected) {
                // The SIP work runs on its own named thread, so doInBackground returns as soon as
                // the thread starts and the spinner closes before the call is actually set up.
                new Thread("OnOutgoingCallThread") {
                    public void run() {
                        Log.d(TAG, "VoIPCallStartTask in OnOutgoingCallThread");
                        // Get SipCallManager
                        SipCallManager manager = ClientCommonApplication.getInstance().getSipCallManager();

                        // Get number and confdata
                        String numberToCall = phoneNumber.number;
                        // The unsplit number is kept for the SIP manager and for the roomid case
                        // below.
                        String originalNumber = numberToCall;

                        // Test-call detection uses the full number before any splitting.
                        boolean testCall = manager.isTestCall(numberToCall);
                        RoomBridgeData confData = phoneNumber.conferenceData;
                        // If the supplied confData UVS SIP number is the one
                        // being called, call it directly without DTMF parts.
                        if (confData != null && numberToCall.equals(confData.getUVSSIPNumber())) {
                            // A UVS conference number is dialled whole with an empty DTMF list.
                            manager.onOutgoingCall(isVideo, numberToCall, isFAC, new ArrayList<String>(), testCall,
                                    originalNumber);
                        } else {

                            // Separate number waiting parts from the number
                            numberToCall = numberToCall.replace(",", ";");
                            // Example: "5551234,1#,22" gives "5551234" with DTMF parts "1#" and
                            // "22", but when the second part contains "roomid=" the original
                            // unsplit string is dialled with no DTMF parts; the result then gets
                            // the default SIP domain.
                            String[] parts = numberToCall.split(";");

                            // Reached only when the string holds nothing but separators.
                            if (parts.length < 1) {
                                BackgroundToast.show(ctx, ctx.getString(R.string.call_establish_failure));
                            } else {
                                // Strip the actual number part of the number
                                // waiter
                                numberToCall = parts[0];

                                // Create build-in number waiting parts list
                                ArrayList<String> numbersWaitingParts = new ArrayList<String>();

                                // The 2nd field can be a room id instead of
                                // waiters.
                                if (parts.length > 1 && parts[1].contains("roomid=")) {
                                    // Skip number waiting part, use the
                                    // original uri
                                    numberToCall = originalNumber;
                                } else {
                                    // Without conf id preset, add all waiters
                                    for (int i = 1; i < parts.length; i++) {
                                        // Add the waters to the list
                                        numbersWaitingParts.add(parts[i]);
                                    }
                                }

                                // Do any SIP server specific modifications to
                                // the number
                                numberToCall = ContactUtils.createSipUriWithDefaultDomain(ctx, numberToCall);

                                // Start the call
                                manager.onOutgoingCall(isVideo, numberToCall, isFAC, numbersWaitingParts, testCall,
                                        originalNumber);
                            }
                        }
                    }
                }.start();
            }
            // True means the thread was started, not that the call succeeded.
            return isConnected;
        }

        @Override
        protected void onPostExecute(Boolean isConnected) {
            Log.d(TAG, "VoIPCallStartTask::onPostExecute");
            dismissProgressDialog();
            // Runs on the UI thread after the spinner is dismissed, so the connection-lost toast
            // can use Toast directly.
            if (!isConnected) {
                Toast.makeText(ctx, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
