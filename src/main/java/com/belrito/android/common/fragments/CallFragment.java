/*
 * Runs the in-call screen for the current call. It inflates the call layout, wires the
 * media-button grid and the hang-up and transfer buttons, and registers itself with the shared
 * call controller. The controller then reports state changes (calling, in call, hold, resume, end,
 * video upgrade and downgrade, quality, clock) through the listener callbacks. Each callback posts
 * to the UI thread and updates the labels, the grid, the call-control fragment and the child video
 * and security fragments. Requests for the overflow menu, audio sources and call-control panels
 * are sent to the parent fragment as target/action pairs, and all user input ends up in
 * onCallFunctionEvent.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CommunicationActivity;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.ParticipantAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.calls.controller.CallEventsListener;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.calls.controller.ParticipantData;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.module.CallFunctionManager;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.sip.VideoUpgradeListener;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.PauseHandler;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.common.view.BackgroundCall;
import com.belrito.android.common.view.IncallGrid;
import com.belrito.android.common.webrtc.WebRtcSettingsActivity;
import com.belrito.android.common.window.DialpadPopupWindow;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.FeatureAccessCode;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Implements the controller's call events listener plus the listeners for audio source picks,
 * call-control events, grid function events and dialpad digits, so every in-call input and state
 * change reaches this one class.
 */
public class CallFragment extends BaseFragment implements View.OnClickListener, CallEventsListener,
    AudioSourcesFragment.OnAudioSourceSelectedEventListener, CallControlBase.OnCallControlEventListener,
    CallFunctionEventListener, DialpadPopupWindow.OnDialpadNumberEventListener {

    /**
     * Implemented by the parent fragment. onViewCreated picks it up only if the parent implements
     * it. It receives a target (one of the MESSAGE_* constants) and an action (one of the TYPE_*
     * constants) together with this fragment, and it is told on handhelds whether the security
     * area should be shown.
     */
    public interface CallControlManagementEventListener {
        void onCallControlManagementEvent(int target, int action, Fragment fragment);

        void onCallSecurityPresent(boolean visible);
    }

    /**
     * Fragment tags. CALL_CONTROL_FRAGMENT is looked up in the manager that holds this fragment
     * (see getCallControl). VIDEO_CALL_FRAGMENT and INCALL_SECURITY_FRAGMENT are looked up in this
     * fragment's own child manager.
     */
    public static final String AUDIO_SOURCES_FRAGMENT = "AUDIO_SOURCES_FRAGMENT";
    public static final String CALL_CONTROL_FRAGMENT = "CALL_CONTROL_FRAGMENT";
    public static final String CALL_OVERFLOW_FRAGMENT = "CALL_OVERFLOW_FRAGMENT";
    public static final String INCALL_SECURITY_FRAGMENT = "INCALL_SECURITY_FRAGMENT";

    public static final String VIDEO_CALL_FRAGMENT = "VIDEO_CALL_FRAGMENT";

    /**
     * Command ids carried by the two transfer option list items; the item click handler switches
     * on these values, not on the list position.
     */
    protected static final int CALLOPTION_ITEM_TRANSFER_TO_EXISTING = 0;
    protected static final int CALLOPTION_ITEM_TRANSFER_TO_NEW = 1;

    public static final String CALLOPTION_EXTRA = "CALLOPTION_EXTRA";
    public static final String RESULT_EXTRA = "RESULT_EXTRA";

    /**
     * definitions for additional targets.
     */
    public static final int MESSAGE_AUDIO_SOURCES_FRAGMENT = 4;
    /**
     * The targets are distinct powers of two. This one and MESSAGE_AUDIO_SOURCES_FRAGMENT and
     * MESSAGE_OVERFLOW_MENU_FRAGMENT are forwarded to the parent; the private video and security
     * targets below go only to this fragment's own handler as Message.what.
     */
    public static final int MESSAGE_CALL_CONTROL_FRAGMENT = 1;
    public static final int MESSAGE_OVERFLOW_MENU_FRAGMENT = 8;
    /**
     * Never forwarded to the parent: sendUpdateSecurityFragmentMessage puts it in Message.what,
     * and the handler answers it by calling updateSecurityControls.
     */
    private static final int MESSAGE_UPDATE_CALL_SECURITY_FRAGMENT = 32;

    /**
     * definitions for types.
     */
    public static final int TYPE_SHOW = 1;
    /**
     * Actions. TYPE_SHOW and TYPE_REMOVE are used with both the parent and the local handler;
     * TYPE_DETACH is only sent to the parent, for the call control.
     */
    public static final int TYPE_REMOVE = 4;
    public static final int TYPE_DETACH = 16;

    /**
     * Shares the value 16 with TYPE_DETACH without clashing: this goes in Message.what and
     * TYPE_DETACH would go in arg1, and the handler reads them from separate fields.
     */
    private static final int MESSAGE_VIDEO_CALL_FRAGMENT = 16;

    public static final int RESULTCODE_NORMAL = 0;
    public static final int RESULTCODE_MISSCALL = 1;

    public static final int NO_CALL_TYPE_RESULT = 0;
    public static final int NEW_CALL_VOICE_RESULT = 1;
    public static final int NEW_CALL_VIDEO_RESULT = 2;
    public static final int TANSFER_TALK_FIRST_RESULT = 3;
    public static final int DIRECT_TANSFER_RESULT = 4;
    public static final int CONFERENCE_RESULT = 5;

    protected static final String SUB_TAG = "[call-fragment] ";
    protected static final String TAG = Log.getTagUI(CallFragment.class);

    /**
     * The child fragment manager, set in onCreate. It is null before then, so
     * getVideoCallFragment, prepareVideoCallFragment, removeVideoCallFragment and
     * updateSecurityControls all test it before use.
     */
    private FragmentManager mFragmentManager;

    /**
     * The application instance, not the activity. It is set in onCreate and used to build
     * BackgroundCall views, the WebRTC settings intent and the lookup of the user's own phone
     * number.
     */
    private Context mContext;

    /**
     * The shared controller, taken from the application in onCreate. Call state is read from it,
     * actions are sent to it, and it holds this fragment as its events listener from onViewCreated
     * until onDetach.
     */
    private CallControllerBusinessLogic callControllerBusinessLogic;

    // call information
    private RelativeLayout call_bar;
    private TextView tv_displayName;// Display name text

    private TextView participantCount;// participant count

    private TextView tv_displayNumber;
    private TextView tv_callClock;
    private TextView tv_callStatus;
    private ImageView icon_avatar;
    private LinearLayout waiting_calls_layout;
    private ImageView call_quality;
    private TextView debug_txt;// Debug text view
    /**
     * At most one instance of each dialog is kept. Building a new one dismisses the one stored in
     * the field first, and dismissCallDialogs dismisses all four and clears the fields.
     */
    private ThemedAlertDialog downgradeWarningDialog;
    private ThemedAlertDialog upgradeWariningDialog;
    private ThemedAlertDialog transferOptionsDialog;
    private ThemedAlertDialog transferToMobileDialog;
    /**
     * Grid buttons are addressed by integer index. Mute updates toggle 0, hold updates 1, the
     * speaker or audio-source button is 2, add video is 3, and the keypad toggle is 4, as the
     * dismiss listener shows.
     */
    private IncallGrid incallGrid; // media buttons
    private LinearLayout voiceCallControls;

    /**
     * Exactly one of callControls and transferCallControls is shown at a time. onViewCreated and
     * refreshCallFunctions pick one according to whether transfer-talk-first calls exist.
     */
    private LinearLayout callControls;
    private LinearLayout transferCallControls;
    private Button btn_call_hangup;
    private Button btn_transfer_hangup, btn_transfer_complete;
    private RelativeLayout chat_layout;
    private TextView chat_badge;
    private ImageButton callOverflowButton;

    /**
     * Returned from getFocusPool to the base class.
     */
    private LinearLayout focusPool;

    /**
     * The keypad popup, used on handhelds only. showDialpad creates it on first use, and
     * onConfigurationChanged drops it so the next one is anchored to the new window.
     */
    private DialpadPopupWindow dialpadPopupWindow;

    // dismiss listener for dialpad popup window
    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            // Deselect keypad toggle in incall grid
            incallGrid.setButtonSelected(4, false);
        }
    };

    /**
     * Carries the video fragment show/remove requests and the security refresh requests. It is
     * paused in onPause and resumed in onResume, so those fragment transactions follow the
     * fragment's lifecycle rather than the controller's callback timing.
     */
    private PauseHandler handler = new PauseHandler() {

        @Override
        protected boolean storeMessage(Message message) {
            // all messages will be processed
            return true;
        }

        @Override
        protected void processMessage(Message msg) {
            // arg1 carries the action and what carries the target. For security messages arg1 is 0
            // and is not read.
            int type = msg.arg1;

            if (MESSAGE_VIDEO_CALL_FRAGMENT == msg.what) {
                if (TYPE_SHOW == type) {
                    showVideoCallFragment();
                } else if (TYPE_REMOVE == type) {
                    removeVideoCallFragment();
                }
            } else if (MESSAGE_UPDATE_CALL_SECURITY_FRAGMENT == msg.what) {
                updateSecurityControls();
            }
        }
    };

    /**
     * Returns null before onCreate has set the manager, or when no fragment with the video tag has
     * been added.
     */
    private VideoCallFragment getVideoCallFragment() {
        if (mFragmentManager == null) {
            return null;
        }

        return (VideoCallFragment) mFragmentManager.findFragmentByTag(VIDEO_CALL_FRAGMENT);
    }

    /**
     * Called from the handler. The wake lock is refreshed first. On the UI thread, rotation is
     * unlocked on handhelds, the video fragment is added if it is missing, and video starts only
     * when the current call is accepted. An unaccepted call leaves the fragment in place with no
     * video shown.
     */
    private void showVideoCallFragment() {
        Log.d(TAG, SUB_TAG + "showVideoCallFragment()");
        // Reset wake lock
        callControllerBusinessLogic.handleWakeLock();

        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // Let the user rotate while a video call is shown (handheld only).
                // Must happen on the UI thread.
                if (!ClientCommonApplication.getInstance().isTablet()) {
                    CallFragment.this.getActivity()
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }

                // A no-op if the fragment already exists, so repeated show messages do not stack
                // video fragments.
                prepareVideoCallFragment();

                if (mFragmentManager != null) {
                    VideoCallFragment videoFragment = getVideoCallFragment();
                    Call currentCall = callControllerBusinessLogic.getCurrentCall();

                    if (videoFragment != null && currentCall != null) {
                        if (currentCall.isAccepted()) {
                            videoFragment.showVideo();
                        }
                    }
                }
            }
        });
    }

    /**
     * Adds a new VideoCallFragment to callFragmentContainer under the video tag, with this
     * fragment as its video event listener. The transaction is flushed at once so that
     * getVideoCallFragment finds the fragment in the same pass. onCreate also calls this, so the
     * fragment exists before any video starts.
     */
    private void prepareVideoCallFragment() {
        if (mFragmentManager != null) {
            VideoCallFragment videoFragment = getVideoCallFragment();

            if (videoFragment == null) {
                FragmentTransaction ft = mFragmentManager.beginTransaction();

                VideoCallFragment fragment = new VideoCallFragment();
                fragment.setVideoCallEventListener(this);

                ft.add(R.id.callFragmentContainer, fragment, VIDEO_CALL_FRAGMENT);
                ft.commit();

                try {
                    mFragmentManager.executePendingTransactions();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The reverse of showVideoCallFragment. It refreshes the wake lock, locks handhelds back to
     * portrait and removes the tagged fragment if one exists. The remove is committed but not
     * flushed, so it completes asynchronously.
     */
    private void removeVideoCallFragment() {
        Log.d(TAG, SUB_TAG + "removeVideoCallFragment()");
        // Reset wake lock
        callControllerBusinessLogic.handleWakeLock();

        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication app = ClientCommonApplication.getInstance();
                Call currentCall = app.getCallControllerBusinessLogic().getCurrentCall();

                if (!app.isTablet()) {
                    CallFragment.this.getActivity()
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                if (mFragmentManager != null) {
                    Fragment videoFragment = mFragmentManager.findFragmentByTag(VIDEO_CALL_FRAGMENT);

                    if (videoFragment != null) {
                        FragmentTransaction ft = mFragmentManager.beginTransaction();
                        ft.remove(videoFragment).commit();
                    }
                }
            }
        });
    }

    // ============================================================//
    // Lifecycle related overrides
    // ============================================================//
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // A keypad that is showing is dismissed and rebuilt with the digits already typed, so
        // after a rotation the new popup still shows, for example, "123". A keypad that is hidden
        // is simply dropped, and the next showDialpad creates a new one for the current window.
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, SUB_TAG + "onConfigurationChanged()# " + newConfig.orientation);
        if (dialpadPopupWindow != null) {
            if (dialpadPopupWindow.isShowing()) {
                String digitsText = dialpadPopupWindow.getDigitsText();
                dialpadPopupWindow.dismiss();
                dialpadPopupWindow = null;
                showDialpad(digitsText);
            } else {
                dialpadPopupWindow = null;
            }
        }
    }

    /**
     * Hiding uses the hide variant of the controller's wake lock handling and showing restores the
     * normal one, the same pair that onStop and onStart use.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            callControllerBusinessLogic.handleWakeLockOnHide();
        } else {
            callControllerBusinessLogic.handleWakeLock();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
        // The handler is paused before super.onPause, so no queued video or security message is
        // processed once pausing has begun.
        handler.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler resumes only after super.onResume has finished, so the stored messages run
        // against a resumed fragment.
        handler.resume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The child manager and the controller are fetched before the branch because both
        // branches, and every later callback, use them.
        super.onCreate(savedInstanceState);
        Log.d(TAG, SUB_TAG + "onCreate hash: " + hashCode());
        mFragmentManager = getChildFragmentManager();

        mContext = ClientCommonApplication.getInstance();

        UCConfiguration ucConfiguration =
            ClientCommonApplication.getInstance().getUCConfiguration();

        callControllerBusinessLogic =
            ClientCommonApplication.getInstance().getCallControllerBusinessLogic();

        // With no call in progress or no configuration loaded, the launcher activity is started as
        // a single-top intent and video is not prepared. Otherwise the video fragment is added up
        // front.
        if (!callControllerBusinessLogic.isCurrentlyCalling() || ucConfiguration == null) {
            Intent intent =
                IntentUtils.createSingleTopActivityIntent(getActivity(), LauncherActivity.class);
            startActivity(intent);
        } else {
            prepareVideoCallFragment();
        }

    }

    @Override
    public void onDetach() {
        // Unregisters this fragment so the controller stops calling back into it once it is
        // detached. This pairs with setCallEventsListener in onViewCreated.
        callControllerBusinessLogic.removeCallEventsListener(this);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call, container, false);
    }

    /**
     * Binds the views, tags the clickable ones with the function codes that onClick forwards, and
     * trims grid buttons by license, transfer-talk-first, background-call and feature state. Only
     * then does it register with the controller and start the call whose id comes from the
     * activity intent.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, SUB_TAG + "onViewCreated()#started");

        // If the parent does not implement the interface, the field stays null.
        if (getParentFragment() instanceof CallControlManagementEventListener) {
            callControlManagementEventListener =
                (CallControlManagementEventListener) getParentFragment();
        }

        // find all views by id - start
        focusPool = (LinearLayout) view.findViewById(R.id.focusPool);
        waiting_calls_layout = (LinearLayout) view.findViewById(R.id.waiting_calls_layout);
        debug_txt = (TextView) view.findViewById(R.id.debug_txt);
        voiceCallControls = (LinearLayout) view.findViewById(R.id.voiceCallControls);

        call_bar = (RelativeLayout) view.findViewById(R.id.call_bar);
        tv_displayName = (TextView) view.findViewById(R.id.tv_call_displayname);
        tv_displayNumber = (TextView) view.findViewById(R.id.tv_call_displaymobile);
        participantCount = (TextView) view.findViewById(R.id.participant_count);
        tv_callStatus = (TextView) view.findViewById(R.id.tv_call_status);
        tv_callClock = (TextView) view.findViewById(R.id.tv_call_clock);
        icon_avatar = (ImageView) view.findViewById(R.id.icon_avatar);
        call_quality = (ImageView) view.findViewById(R.id.call_quality);

        incallGrid = (IncallGrid) view.findViewById(R.id.gridControls);
        incallGrid.initView(CallFunctionManager.getInstance());
        incallGrid.setCallFunctionEventListener(this);
        callControls = (LinearLayout) view.findViewById(R.id.callControls);
        View leftMargin = view.findViewById(R.id.leftMargin);
        View rightMargin = view.findViewById(R.id.rightMargin);
        View paddingMobile = view.findViewById(R.id.paddingMobile);

        // Tablets show the side margins and hide the mobile padding; handhelds do the reverse.
        if (ClientCommonApplication.getInstance().isTablet()) {
            leftMargin.setVisibility(View.VISIBLE);
            rightMargin.setVisibility(View.VISIBLE);
            paddingMobile.setVisibility(View.GONE);
        } else {
            leftMargin.setVisibility(View.GONE);
            rightMargin.setVisibility(View.GONE);
            paddingMobile.setVisibility(View.VISIBLE);
        }

        chat_layout = (RelativeLayout) view.findViewById(R.id.chat_layout);
        // The tags are the codes that onClick passes on to onCallFunctionEvent. Code 18 opens the
        // chat tab when the host is MainActivity, and code 13 asks the parent to show the overflow
        // menu.
        chat_layout.setTag(Integer.valueOf(18));
        chat_badge = (TextView) view.findViewById(R.id.badge);
        callOverflowButton = (ImageButton) view.findViewById(R.id.callOverflow);
        callOverflowButton.setTag(Integer.valueOf(13));

        // In case of Transfer-Talk-First
        transferCallControls = (LinearLayout) view.findViewById(R.id.transferCallControls);
        btn_call_hangup = (Button) view.findViewById(R.id.btn_call_hangup);
        // Both hang-up buttons carry 14, which ends the call. The complete button carries 9, which
        // finalizes the transfer in onCallFunctionEvent while transfer-talk-first calls exist.
        btn_call_hangup.setTag(Integer.valueOf(14));
        btn_transfer_hangup = (Button) view.findViewById(R.id.btn_transfer_hangup);
        btn_transfer_hangup.setTag(Integer.valueOf(14));
        btn_transfer_complete = (Button) view.findViewById(R.id.btn_transfer_complete);
        btn_transfer_complete.setTag(Integer.valueOf(9));

        // find all views by id - end
        // set on click listener
        chat_layout.setOnClickListener(this);
        callOverflowButton.setOnClickListener(this);
        btn_call_hangup.setOnClickListener(this);
        btn_transfer_hangup.setOnClickListener(this);
        btn_transfer_complete.setOnClickListener(this);

        // update UI
        if (ClientCommonApplication.getInstance().isTablet()
            || !ClientCommonApplication.getInstance().isXmppEnabled()) {
            // INVISIBLE rather than GONE, so the chat entry still takes up its layout space on
            // tablets and when XMPP is off.
            chat_layout.setVisibility(View.INVISIBLE);
        }

        if (!LicenseManager.getInstance().isVideoLicensed()) {
            // If no video license, then never allow video add.
            incallGrid.removeButton(3);
        }

        // The same choice refreshCallFunctions makes. With transfer-talk-first calls, grid buttons
        // 5 and 9 are removed and the bottom bar switches to the hang-up and complete-transfer
        // pair; otherwise both buttons are added back.
        if (callControllerBusinessLogic.hasTransferTalkFirstCalls()) {
            incallGrid.removeButton(5);
            incallGrid.removeButton(9);
            callControls.setVisibility(View.GONE);
            transferCallControls.setVisibility(View.VISIBLE);
        } else {
            incallGrid.addButton(5);
            incallGrid.addButton(9);
            callControls.setVisibility(View.VISIBLE);
            transferCallControls.setVisibility(View.GONE);
        }

        // This runs after the add above, so a background call removes button 5 even though it was
        // just added.
        if (callControllerBusinessLogic.hasBackgroundCalls()) {
            // No new call while a background call is present
            incallGrid.removeButton(5);
        }

        if (!callControllerBusinessLogic.isTransferEnabled()) {
            // Remove transfer if it is not enabled
            incallGrid.removeButton(9);
        }

        if (!callControllerBusinessLogic.isConferenceEnabled()) {
            // Remove conference if it is not enabled
            incallGrid.removeButton(10);
        }

        // Hide overflow button if no overflow functions are available
        if (!hasEnabledOverflowFunctions()) {
            callOverflowButton.setVisibility(View.INVISIBLE);
        }

        // Set up the security fragment if call recording or security
        // classification is enabled.
        updateSecurityControls();

        // Registration comes before startCall, so callbacks triggered by starting the call reach
        // this fragment.
        callControllerBusinessLogic.setCallEventsListener(this);

        Intent intent = getActivity().getIntent();

        // -1 is passed when the activity intent has no EXTRA_CALL_ID extra.
        callControllerBusinessLogic.startCall(intent.getIntExtra("EXTRA_CALL_ID", -1));

        Log.d(TAG, SUB_TAG + "onViewCreated()#finished");
    }

    @Override
    public void onStart() {
        Log.d(TAG, SUB_TAG + "onStart()");
        // The wake lock is set after super.onStart. onStop releases it through
        // handleWakeLockOnHide before super.onStop.
        super.onStart();
        // Set wake lock
        callControllerBusinessLogic.handleWakeLock();

    }

    @Override
    public void onStop() {
        Log.d(TAG, SUB_TAG + "onStop()");

        // Reset wake lock
        callControllerBusinessLogic.handleWakeLockOnHide();

        super.onStop();
    }

    /**
     * With neither call recording nor security classification enabled, it only tells the parent,
     * on handhelds, that there is no security area. Otherwise it steps the child security
     * fragment: the first call adds it hidden, a later call shows it if it is hidden, and a call
     * while it is shown hides it only when there is no current call and no background call.
     */
    private void updateSecurityControls() {
        Log.d(TAG, SUB_TAG + "updateSecurityControls()");

        if (!CallRecordingManager.getInstance().isCallRecordingEnabled()
            && !ClientCommonApplication.getInstance().getSecurityClassificationManager()
                .isSecurityClassificationEnabled()) {
            if (!ClientCommonApplication.getInstance().isTablet()) {
                callControlManagementEventListener.onCallSecurityPresent(false);
            }
        } else {
            Activity activity = getActivity();
            // The fragment transaction is skipped when there is no activity, when the fragment is
            // detached or when the child manager is not set yet. In that case the parent is not
            // told about the security area either.
            if (activity != null && !isDetached() && activity instanceof FragmentActivity
                && mFragmentManager != null) {
                Fragment security =
                    mFragmentManager.findFragmentByTag(CallFragment.INCALL_SECURITY_FRAGMENT);
                if (security == null) {
                    security = new IncallSecurityFragment();
                    FragmentTransaction ft = mFragmentManager.beginTransaction();
                    ft.add(R.id.incallSecurityFragmentContainer, security,
                        CallFragment.INCALL_SECURITY_FRAGMENT);
                    ft.hide(security);
                    ft.commit();
                } else if (security.isHidden()) {
                    FragmentTransaction ft = mFragmentManager.beginTransaction();
                    ft.show(security).commit();
                } else {
                    if (callControllerBusinessLogic.getCurrentCall() == null
                        && !callControllerBusinessLogic.hasBackgroundCalls()) {
                        // Nothing is going on, so hide
                        FragmentTransaction ft = mFragmentManager.beginTransaction();
                        ft.hide(security).commit();
                    }
                }

                if (!ClientCommonApplication.getInstance().isTablet()) {
                    callControlManagementEventListener.onCallSecurityPresent(true);
                }
            }
        }
    }

    /**
     * Returns true when circuit switch or call park is enabled, whether or not a call exists.
     * Otherwise it needs a current call with visible overflow functions in the list for the device
     * and media: the call-control list on tablets, and on handhelds the voice or video list chosen
     * by the current call.
     */
    private boolean hasEnabledOverflowFunctions() {
        // Check the conditions to show call overflow button
        boolean hasFACs =
            callControllerBusinessLogic.isCircuitSwitchEnabled()
                || callControllerBusinessLogic.isCallParkEnabled();

        boolean hasCallOverflowFunctions = false;

        if (callControllerBusinessLogic.getCurrentCall() != null) {
            if (ClientCommonApplication.getInstance().isTablet()) {
                hasCallOverflowFunctions =
                    !CallFunctionManager.getInstance().getVisibleCallControlOverflowFunctions()
                        .isEmpty();
            } else {
                if (!callControllerBusinessLogic.getCurrentCall().isVideo()) {
                    hasCallOverflowFunctions =
                        !CallFunctionManager.getInstance().getVisibleVoiceOverflowFunctions()
                            .isEmpty();
                } else {
                    hasCallOverflowFunctions =
                        !CallFunctionManager.getInstance().getVisibleVideoOverflowFunctions()
                            .isEmpty();
                }
            }
        }

        return hasFACs || hasCallOverflowFunctions;
    }

    /**
     * Overflow removal is always requested from the parent. The keypad is dismissed only when it
     * is showing, which also fires dismissListener and clears grid button 4.
     */
    private void dismissPopupWindows() {
        Log.d(TAG, SUB_TAG + "dismissPopupWindows()");
        sendRemoveOverflowMenu();
        if (dialpadPopupWindow != null && dialpadPopupWindow.isShowing()) {
            dialpadPopupWindow.dismiss();
        }
    }

    /**
     * On tablets the controller opens a dialpad tab and digitsText is not used. On handhelds an
     * existing popup is reused, or a new one is anchored to the activity's decor view. Callers
     * pass null except the rotation path, which passes the preserved digits.
     */
    private void showDialpad(String digitsText) {
        Log.d(TAG, SUB_TAG + "showDialpad()");
        if (ClientCommonApplication.getInstance().isTablet()) {
            callControllerBusinessLogic.showDialpadTab();
        } else {
            if (dialpadPopupWindow != null) {
                dialpadPopupWindow.show(digitsText);
                dialpadPopupWindow.update();
            } else {
                Activity activity = getActivity();
                // On handhelds without an activity, or when detached, nothing is shown and the
                // field stays null, so a later call tries again.
                if (activity == null || isDetached()) {
                    // No activity available to anchor the keypad, so back out.
                    return;
                }

                dialpadPopupWindow =
                    new DialpadPopupWindow(activity, activity.getWindow().getDecorView(), this);
                dialpadPopupWindow.setOnDismissListener(dismissListener);
                dialpadPopupWindow.show(digitsText);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, SUB_TAG + "onClick() " + v);

        // Only Integer tags 18, 14, 13 and 9 are forwarded. Views with no tag, with a tag of
        // another type or with another number are ignored.
        Object tag = v.getTag();
        if (tag != null && tag instanceof Integer) {
            switch ((Integer) tag) {
                case 18:
                case 14:
                case 13:
                case 9:
                    onCallFunctionEvent((Integer) tag);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStartTouchDialpadNumber(char digit) {
        // Each key press sends one DTMF digit for the active call through the controller.
        callControllerBusinessLogic.sendDTMF(digit);
    }

    /**
     * Acts only on the first release of the back key, with no repeats, while the foreground call
     * is accepted. It then closes the keypad and overflow menu and asks the parent to show the
     * call control. The return value is true for every key code.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            // Back button hides the dialpad and the overflow menu, then shows
            // the call control.
            final Call currentCall = callControllerBusinessLogic.getCurrentCall();

            // Is the foreground call "alive"?
            if (currentCall != null && currentCall.isAccepted()) {
                if (dialpadPopupWindow != null && dialpadPopupWindow.isShowing()) {
                    dialpadPopupWindow.dismiss();
                }

                sendRemoveOverflowMenu();
                sendShowCallControl();
            }
        }
        return ret;
    }

    /**
     * Enables or disables grid button 2 and the call control's speaker button together. The
     * selected state is left unchanged; onSpeakerPhoneSwitched handles that.
     */
    private void updateSpeakerphoneControls(boolean enabledFlag) {
        Log.d(TAG, SUB_TAG + "updateSpeakerphoneControls() " + enabledFlag);
        // Change phone audio source button enabled state
        incallGrid.setButtonEnabled(2, enabledFlag);

        final CallControlBase callControl = getCallControl();
        if (callControl != null) {
            callControl.enableSpeaker(enabledFlag);
        }
    }

    /**
     * Update hold button controls.
     */
    private void updateHoldUiControls(boolean enabledFlag, int textId, boolean selectedFlag) {
        // Applies one hold state in three places: the video fragment, the call control and grid
        // button 1. For test calls, hold stays disabled whatever enabledFlag says, and the grid
        // button is also disabled when there is no current call. A textId of 0 or less, such as
        // the -1 that callers pass, keeps the current title.
        Log.d(TAG,
            SUB_TAG + "updateHoldUiControls() enabledFlag=" + enabledFlag + " selectedFlag="
                + selectedFlag + " textId=" + textId);

        final Call currentCall = callControllerBusinessLogic.getCurrentCall();

        final VideoCallFragment videoFragment = getVideoCallFragment();
        if (videoFragment != null) {
            videoFragment.setOnHold(enabledFlag, selectedFlag);
        }

        final CallControlBase callControl = getCallControl();
        if (callControl != null) {
            callControl.toggleHold(selectedFlag);
            if (currentCall != null && currentCall.isTestCall()) {
                callControl.enableHold(false);
            } else {
                callControl.enableHold(enabledFlag);
            }
        }

        incallGrid.setButtonSelected(1, selectedFlag);
        incallGrid.setButtonEnabled(1,
            enabledFlag && currentCall != null && !currentCall.isTestCall());

        if (textId > 0) {
            incallGrid.setButtonTitle(1, textId);
        }
    }

    /**
     * Update call function buttons.
     *
     * @param enabledFlag
     *            The enabled flag.
     */
    private void updateCallFunctionsUIControls(boolean enabledFlag) {
        Log.d(TAG, SUB_TAG + "updateCallFunctionsUIControls() " + enabledFlag);
        // Because the conditional binds loosest, this is true when callState is 2 or 3 or when
        // enabledFlag is set. For example, enabledFlag false with state 2 still gives true, so
        // buttons 7 to 10 stay usable while mute and video are disabled.
        final int callState = callControllerBusinessLogic.getCallState();
        boolean localHoldActiveFlag = callState == 2
            || callState == 3 || enabledFlag ? true : false;

        incallGrid.setButtonEnabled(0, enabledFlag);

        final Call currentCall = callControllerBusinessLogic.getCurrentCall();
        boolean testCallFlag = currentCall != null && currentCall.isTestCall();

        // Check whether current mode bandwidth limitation license is active
        boolean limpUvsVideoLicenseFlag =
            currentCall != null && currentCall.isConference()
                && LicenseManager.getInstance().isUvsAudioLicensed()
                && !LicenseManager.getInstance().isUvsVideoLicensed();

        // Check whether its own room, and whether only
        // VideoConf is licenses
        RoomBridgeData roomBridgeData = MockMSRPChatManager.getInstance().getMyRoomInfoData();
        String myRoomNumber = roomBridgeData.getConferenceNumber();
        boolean isMyRoom = currentCall != null && currentCall.getOriginalDialedNumber().equals(myRoomNumber);
        boolean hasVideoConfService = LicenseManager.getInstance().isUvsVideoLicensed();

        // For test calls, adding video depends only on enabledFlag and the configuration switch.
        // The license and own-room checks apply only to other calls.
        if (testCallFlag) {
            incallGrid.setButtonEnabled(3,
                enabledFlag && ClientCommonApplication.getInstance().getUCConfiguration()
                    .isTestCallsAddRemoveVideoEnabled());
        } else {
            incallGrid.setButtonEnabled(3,
                enabledFlag && !limpUvsVideoLicenseFlag && !(isMyRoom && !hasVideoConfService));
        }

        // The keypad stays enabled during early media even when enabledFlag is false, so
        // onCallStatusEarlyMedia disables everything else but still allows DTMF.
        incallGrid.setButtonEnabled(4,
            enabledFlag || (currentCall != null && currentCall.isEarlyMedia()));
        // Button 5 is enabled in state 4 or while localHoldActiveFlag holds, and never for a test
        // call.
        incallGrid.setButtonEnabled(5,
            (callState == 4 || localHoldActiveFlag) && !testCallFlag);
        incallGrid.setButtonEnabled(7, localHoldActiveFlag);
        incallGrid.setButtonEnabled(8, localHoldActiveFlag);
        incallGrid.setButtonEnabled(9, localHoldActiveFlag
            && !testCallFlag);
        incallGrid.setButtonEnabled(10, localHoldActiveFlag && !testCallFlag);

        // Completing a transfer needs transfer-talk-first calls, an accepted current call and
        // callState 2 or 3. The same flag drives the bar button and the call control.
        boolean enableTransferTalkFirst =
            callControllerBusinessLogic.hasTransferTalkFirstCalls()
                && currentCall.isAccepted()
                && (callState == 2 || callState == 3);

        btn_transfer_complete.setEnabled(enableTransferTalkFirst);

        // The call control mirrors the grid flags, including the same video rule. It is skipped
        // when it is absent or detached.
        final CallControlBase callControl = getCallControl();
        if (callControl != null && !callControl.isDetached()) {
            callControl.enableMute(enabledFlag);
            callControl.enableSpeaker(enabledFlag);
            callControl.enableVideo(enabledFlag && !limpUvsVideoLicenseFlag
                && !(isMyRoom && !hasVideoConfService));
            callControl.enableVoiceOnly(enabledFlag);
            callControl.enableSwapCamera(enabledFlag);
            callControl.enableCompleteTransfer(enableTransferTalkFirst);
        }
    }

    @Override
    public void onCallControlEvent(int function) {
        // Code 0 asks the parent to detach the call control and code 1 swaps the camera. Any other
        // code is ignored.
        switch (function) {
            case 0:
                // Detach the call control as requested.
                sendDetachCallControl();
                break;
            case 1:
                callControllerBusinessLogic.swapCamera();
                break;
            default:
                break;
        }
    }

    /**
     * Set in onViewCreated when the parent implements the interface. updateSecurityControls
     * reports to it on handhelds.
     */
    CallControlManagementEventListener callControlManagementEventListener;

    @Override
    public void onCallControlSwapEvent(View view) {
        // The view's tag must be an Integer call id. The controller looks up that call and swaps
        // it with the current one.
        if (view != null) {
            callControllerBusinessLogic
                .swapCalls(callControllerBusinessLogic.getCall((Integer) view.getTag()));
        }
    }

    /**
     * Searches the manager that holds this fragment, not mFragmentManager, so it finds a call
     * control that sits beside this fragment rather than inside it. Returns null when the fragment
     * is not attached or no fragment has that tag.
     */
    private CallControlBase getCallControl() {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return null;
        } else {
            Fragment f = fm.findFragmentByTag(CALL_CONTROL_FRAGMENT);
            if (f != null) {
                return (CallControlBase) f;
            } else {
                return null;
            }
        }
    }

    /**
     * Only a PhoneCallControlFragment receives the background call. Other call-control types are
     * left unchanged.
     */
    private void updateVideoBackgroundCalls(Call backgroundCall) {
        Log.d(TAG, SUB_TAG + "updateVideoBackgroundCalls()");
        final CallControlBase phoneCallControl = getCallControl();
        if (phoneCallControl != null && phoneCallControl instanceof PhoneCallControlFragment) {
            ((PhoneCallControlFragment) phoneCallControl).updateBackgroundCall(backgroundCall);
        }
    }

    @Override
    public void onAudioSourceSelected(int type) {
        Log.d(TAG, SUB_TAG + "onAudioSourceSelected() " + type);
        // Does nothing without a current call. Otherwise it closes the picker, tells the parent
        // the source changed and routes audio: 0 to the speaker, 1 to the handset, 2 to Bluetooth.
        // Type 3 changes no route and only shows the call control again for video calls. The audio
        // button is refreshed in every case.
        Call currentCall = callControllerBusinessLogic.getCurrentCall();

        if (currentCall != null) {
            // Swap audio and update video resources state
            sendRemoveAudioSourcesFragment();
            if (getParentFragment() instanceof CommunicationEventsListener) {
                ((CommunicationEventsListener) getParentFragment()).onAudioSourceUpdated();
            }
            switch (type) {
                case 0:
                    callControllerBusinessLogic.audioThroughSpeaker();
                    break;
                case 1:
                    callControllerBusinessLogic.audioThroughHandset();
                    break;
                case 2:
                    callControllerBusinessLogic.audioThroughBluetooth();
                    break;
                case 3:
                    if (currentCall.isVideo()) {
                        sendShowCallControl();
                    }
                    break;
                default:
                    break;
            }

            updateAudioSourceUI();
        }
    }

    /**
     * The central dispatcher for grid, click, call-bar and call-control functions. It returns
     * early without a current call or activity, or when detached. Otherwise it closes the overflow
     * menu and the audio sources picker before every action, so case 13 shows the overflow menu
     * again straight after this removal.
     */
    @Override
    public void onCallFunctionEvent(int function) {
        Log.d(TAG, SUB_TAG + "onCallFunctionEvent() " + function);
        final Call currentCall = callControllerBusinessLogic.getCurrentCall();
        final Activity activity = getActivity();

        if (currentCall == null || activity == null || isDetached()) {
            // Cannot perform call functions as there is no call
            return;
        }

        sendRemoveOverflowMenu();
        sendRemoveAudioSourcesFragment();

        final CallControlBase callControl = getCallControl();
        switch (function) {
            case 1:
                callControllerBusinessLogic.toggleHold();
                break;
            case 2:
                // With a Bluetooth device available, the picker opens instead of toggling, because
                // there are more than two routes. Without one, the speaker is toggled to the
                // opposite of its current state.
                if (callControllerBusinessLogic.isBluetoothDeviceAvailable()) {
                    sendShowAudioSourcesFragment();
                } else {
                    if (currentCall.isVideo()) {
                        sendShowCallControl();
                    }
                    callControllerBusinessLogic.switchSpeakerphone(!callControllerBusinessLogic
                        .getSpeakerOn());
                }
                break;
            case 0:
                if (currentCall.isVideo()) {
                    sendShowCallControl();
                }
                callControllerBusinessLogic.executeMute();
                break;
            case 3:
                // Add video and hold are disabled at once, with -1 keeping the hold title, before
                // the controller is asked. Later status callbacks such as
                // updateCallHoldAndVideoButtons or refreshCallFunctions enable them again.
                incallGrid.setButtonEnabled(3, false);
                if (callControl != null) {
                    callControl.enableVideo(false);
                }

                updateHoldUiControls(false, -1, false);

                callControllerBusinessLogic.addVideo();
                break;
            case 4:
                // For video calls the call control is detached first so the keypad is not covered;
                // null opens the keypad with no preset digits.
                if (currentCall.isVideo()) {
                    sendDetachCallControl();
                }
                showDialpad(null);
                break;
            // Codes 8 and 10 both detach the call control for video calls and ask a
            // CommunicationActivity host for a SIP conference on the current call id.
            case 8:
                if (currentCall.isVideo()) {
                    sendDetachCallControl();
                }
                // start call activity with call option set to option-join
                if (activity != null && !isDetached()
                    && activity instanceof CommunicationActivity) {
                    ((CommunicationActivity) activity)
                        .requestSipConference(currentCall.getId());
                }
                break;
            case 10:
                if (currentCall.isVideo()) {
                    sendDetachCallControl();
                }
                // start call activity with call option set to
                // option-conference
                if (activity != null && !isDetached()
                    && activity instanceof CommunicationActivity) {
                    ((CommunicationActivity) activity).requestSipConference(currentCall.getId());
                }
                break;
            // Codes 6 and 7 first detach the call control for video calls, then swap or merge the
            // calls through the controller.
            case 6:
                if (currentCall.isVideo()) {
                    sendDetachCallControl();
                }
                callControllerBusinessLogic.swapCalls();
                break;
            case 7:
                if (currentCall.isVideo()) {
                    sendDetachCallControl();
                }
                callControllerBusinessLogic.mergeCalls();
                break;
            // Code 100 has no call action of its own; it only shows the call control again for
            // video calls.
            case 100:
                if (currentCall.isVideo()) {
                    sendShowCallControl();
                }
                break;
            // Starting a new call is left to a CommunicationActivity host; with any other host
            // nothing happens after the detach.
            case 5:
                if (currentCall.isVideo()) {
                    sendDetachCallControl();
                }
                // start call activity for new call
                if (activity != null && !isDetached()
                    && activity instanceof CommunicationActivity) {
                    ((CommunicationActivity) activity).requestNewSipCall();
                }
                break;
            case 9:
                if (currentCall.isVideo()) {
                    sendDetachCallControl();
                }
                // There are three paths. With transfer-talk-first calls, the transfer is
                // finalized. For a call that is not a conference and has a background call, a
                // two-option dialog appears. Without a background call, the activity starts a
                // direct transfer. A conference call with no transfer-talk-first calls does
                // nothing.
                if (callControllerBusinessLogic.hasTransferTalkFirstCalls()) {
                    // finalize transfer talk first and transfer calls
                    callControllerBusinessLogic.finalizeTransferTalkFirst();
                } else if (!currentCall.isConference()) {
                    // Show 'Transfer' and 'Transfer to existing option'
                    if (callControllerBusinessLogic.hasBackgroundCalls()) {
                        final ArrayList<DialogListItem> orders = new ArrayList<DialogListItem>();
                        String name;
                        String msg;
                        // If reading the background call's name throws, the option shows the title
                        // without a name.
                        try {
                            name = callControllerBusinessLogic.getBackgroundCall().getDisplayName();
                            msg = getString(R.string.transfer_to_user, name);
                        } catch (Exception e) {
                            msg = getString(R.string.transfer_to_user);
                        }
                        orders.add(new DialogListItem(msg,
                            CALLOPTION_ITEM_TRANSFER_TO_EXISTING));
                        orders.add(new DialogListItem(getString(R.string.transfer_to_new),
                            CALLOPTION_ITEM_TRANSFER_TO_NEW));
                        final DialogListAdapter adapter = new DialogListAdapter(activity, orders);
                        ListView list = new ListView(activity);
                        list.setDivider(ContextCompat.getDrawable(getContext(),
                            R.color.listitem_divider_color));
                        list.setDividerHeight(1);
                        list.setCacheColorHint(ContextCompat.getColor(getContext(),
                            R.color.listview_background));
                        list.setAdapter(adapter);
                        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
                        builder.setTitle(R.string.transfer).setContentView(list)
                            .setCancelable(true).setCanceledOnTouchOutside(true);

                        // Any earlier options dialog is dismissed before it is replaced, so only
                        // one is on screen at a time.
                        if (transferOptionsDialog != null) {
                            transferOptionsDialog.dismiss();
                        }
                        transferOptionsDialog = builder.build();

                        // Either choice closes the dialog afterwards. "Existing" transfers to the
                        // background call through the controller; "new" asks a
                        // CommunicationActivity host to transfer the current call id.
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                                DialogListItem item = adapter.getItem(position);
                                int command = item.getCommand();
                                switch (command) {
                                    case CALLOPTION_ITEM_TRANSFER_TO_EXISTING:
                                        callControllerBusinessLogic
                                            .startTransferToBackgroundCall();
                                        break;
                                    case CALLOPTION_ITEM_TRANSFER_TO_NEW:
                                        // start call activity with call
                                        // option set to
                                        // option-transfer
                                        if (activity != null && !isDetached()
                                            && activity instanceof CommunicationActivity) {
                                            ((CommunicationActivity) activity)
                                                .requestSipTransfer(currentCall.getId());
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                if (transferOptionsDialog != null) {
                                    transferOptionsDialog.dismiss();
                                }
                            }

                        });
                        transferOptionsDialog.show();
                    } else {
                        // Assume that we have a direct transfer, therefore no
                        // more options available
                        if (activity != null && !isDetached()
                            && activity instanceof CommunicationActivity) {
                            ((CommunicationActivity) activity)
                                .requestSipTransfer(currentCall.getId());
                        }
                    }
                }
                break;
            // Call park and circuit switch both detach the call control for video calls first.
            // Park is handled by a CommunicationActivity host, and circuit switch opens the number
            // dialog.
            case 15:
                if (currentCall.isVideo()) {
                    sendDetachCallControl();
                }
                // Call park is handled by the activity
                if (activity != null && !isDetached()
                    && activity instanceof CommunicationActivity) {
                    ((CommunicationActivity) activity).handleCallPark();
                }
                break;
            case 16:
                // Handle Circuit Switch video call.
                if (currentCall.isVideo()) {
                    sendDetachCallControl();
                }
                handleCircuitSwitch();
                break;
            case 11:
                // Builds a name and default number pair for each remote contact of the conference
                // call and shows them in a list that cannot be cancelled, so it closes only
                // through OK. Nothing is shown when the contact list is null.
                if (activity != null && !isDetached()) {
                    Vector<ContactInfo> confContacts =
                        callControllerBusinessLogic.getConfCall().getRemoteContactInfosList();
                    if (confContacts != null) {
                        List<ParticipantData> participants =
                            new ArrayList<ParticipantData>();
                        for (ContactInfo contact : confContacts) {
                            participants.add(new ParticipantData(contact.getDisplayName(),
                                contact.getDefaultNumber()));
                        }
                        final ArrayAdapter<ParticipantData> adapter =
                            new ParticipantAdapter(activity, participants);

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.btn_manage_conference_value)
                            .setAdapter(adapter, null)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        builder.setAdapter(adapter, null);

                        AlertDialog dlg = builder.create();
                        dlg.setCancelable(false);
                        dlg.show();
                    }
                }
                break;
            case 12:
                // Codes 12, 13 and 14 map straight to removing video, showing the overflow menu
                // and ending the call.
                callControllerBusinessLogic.executeRemoveVideo();
                break;
            case 13:
                sendShowOverflowMenu();
                break;
            case 14:
                callControllerBusinessLogic.endCall();
                break;
            case 18:
                // The chat tab opens only when the host is MainActivity; with any other host the
                // tap does nothing.
                if (activity != null && !isDetached() && activity instanceof MainActivity) {
                    ((MainActivity) activity).showChatTab();
                }
                break;
            case 17:
                // The settings screen is opened with the application instance as the intent
                // context and started through this fragment.
                Intent intent = new Intent(mContext, WebRtcSettingsActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Prefills the transfer dialog with the user's own number. A number that starts with 1 gets a
     * leading plus, so "1234" becomes "+1234". An empty or null number is passed on unchanged.
     */
    private void handleCircuitSwitch() {
        Log.d(TAG, SUB_TAG + "handleCircuitSwitch()");
        String callingParty = CallSettings.getInstance().getOwnPhoneNumber(mContext);
        if (!TextUtils.isEmpty(callingParty)) {
            if (callingParty.charAt(0) == '1') {
                callingParty = "+" + callingParty;
            }
        }
        createCircuitSwitchNumberDialog(callingParty);
    }

    /**
     * Wraps a phone-type EditText in a padded container and replaces any earlier dialog. Transfer
     * applies the same plus rule to the edited text, for example "1234" becomes "+1234", and
     * starts a direct transfer only when the text is not empty. Both buttons hide the keyboard
     * before dismissing.
     */
    private void createCircuitSwitchNumberDialog(String phoneNumber) {
        final Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            final EditText input = new EditText(activity);
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            input.setHint(R.string.phonenumber);
            input.setText(phoneNumber);

            // Make the container, with the correct padding at the bottom,
            // for proper look and feel.
            final LinearLayout content = new LinearLayout(activity);
            LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The medium offset dimension, converted to pixels, is used as bottom padding only,
            // giving space below the input.
            int topPadding =
                ContextUtils.translateDimensionToPixels(activity, R.dimen.viewOffsetMedium);
            content.setPadding(0, 0, 0, topPadding);
            content.addView(input, params);

            if (transferToMobileDialog != null) {
                transferToMobileDialog.dismiss();
            }

            transferToMobileDialog =
                new ThemedAlertDialog.Builder(activity)
                    .setTitle(R.string.text_transfer_to_mobile)
                    .setMessage(R.string.text_call_will_be_transferred_to)
                    .setContentView(content)
                    .setCancelable(true)
                    .setPositiveButton(R.string.transfer,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Add + as start before 1 digit if missing
                                String callingParty = input.getText().toString();

                                if (!TextUtils.isEmpty(callingParty)) {
                                    if (callingParty.charAt(0) == '1') {
                                        callingParty = "+" + callingParty;
                                    }

                                    callControllerBusinessLogic.startDirectTransfer(callingParty);
                                }

                                hideKeyboard(input);

                                dialog.dismiss();
                            }
                        })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            hideKeyboard(input);

                            dialog.dismiss();
                        }
                    })
                    .build();

            transferToMobileDialog.show();
            // The keyboard is requested after show(), once the dialog and its input are on screen.
            showKeyboard(input);
        }
    }

    @Override
    public void onSpeakerPhoneSwitched(final boolean on) {
        Log.d(TAG, SUB_TAG + "onSpeakerPhoneSwitched()" + on);
        // Like the other controller callbacks, this posts its view work through
        // runOnUiThreadIfAttached before touching grid button 2 or the call control.
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                incallGrid.setButtonSelected(2, on);
                final CallControlBase callControl = getCallControl();
                if (callControl != null) {
                    callControl.toggleSpeaker(on);
                }
            }
        });
    }

    @Override
    public void onTimeChanged(final String currentTime) {
        // The same clock string goes to the call bar and to the call control, when one exists.
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                tv_callClock.setText(currentTime);
                final CallControlBase callControl = getCallControl();
                if (callControl != null) {
                    callControl.setCallClockTime(currentTime);
                }
            }
        });
    }

    @Override
    public void onVideoRemoved(final Call currentCall) {
        Log.d(TAG, SUB_TAG + "onVideoRemoved()" + currentCall.getId());
        // Removes the video layout first, then resets the hold and add-video buttons from the
        // call's current state.
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                removeVideoLayout();
                updateCallHoldAndVideoButtons(currentCall);
            }
        });
    }

    /**
     * Tablets keep the call control but switch it to audio: the function list is updated, the grid
     * rebuilt, and the control detached. Handhelds remove the call control entirely. In both cases
     * the video fragment removal is queued on the handler rather than done here.
     */
    @Override
    public void removeVideoLayout() {
        Log.d(TAG, SUB_TAG + "removeVideoLayout()");
        final Call currentCall = callControllerBusinessLogic.getCurrentCall();

        sendRemoveOverflowMenu();

        if (ClientCommonApplication.getInstance().isTablet() && currentCall != null) {
            // On tablet mode, we should continue to show the call control spot,
            // but switch to audio mode.
            boolean hasBackgrounCallsFlag = callControllerBusinessLogic.hasBackgroundCalls();
            CallFunctionManager.getInstance().updateTabletCallControlFunctions(currentCall,
                hasBackgrounCallsFlag);
            final CallControlBase callControlBase = getCallControl();
            if (callControlBase != null) {
                callControlBase.rebuildGrid();
                callControlBase.update();
            }
            sendDetachCallControl();
        } else {
            sendRemoveCallControl();
        }

        sendRemoveVideoCallFragmentMessage();
    }

    @Override
    public void callEstablished(final Call call, final boolean hasBackgroundCalls) {
        Log.d(TAG, SUB_TAG + "callEstablished()" + call.getId()
            + " hasBackgroundCalls:" + hasBackgroundCalls);
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // Only a video call queues the video fragment and refreshes the call functions;
                // the security refresh is queued only when there are no background calls.
                if (call.isVideo()) {
                    // Delay showing the video call fragment until here.
                    sendShowVideoCallFragmentMessage();
                    refreshCallFunctions();
                }

                if (!hasBackgroundCalls) {
                    // Send updating call security fragment message
                    // only after callEstablished.
                    sendUpdateSecurityFragmentMessage();
                }
            }
        });
    }

    @Override
    public void updateMuteUIControls(final boolean isMuted) {
        Log.d(TAG, SUB_TAG + "updateMuteUIControls() isMuted:" + isMuted);
        // Mute state is mirrored to grid button 0, the video fragment's indicator and the call
        // control, skipping whichever of the last two is missing.
        runOnUiThreadIfAttached(new Runnable() {

            public void run() {
                incallGrid.setButtonSelected(0, isMuted);

                final VideoCallFragment videoFragment = getVideoCallFragment();
                if (videoFragment != null) {
                    videoFragment.setMuted(isMuted);
                }
                final CallControlBase callControl = getCallControl();
                if (callControl != null) {
                    callControl.toggleMute(isMuted);
                }
            }
        });
    }

    @Override
    public void updateCallsUI(final Call call, final boolean isBackground) {
        Log.d(TAG, SUB_TAG + "updateCallsUI()" + call.getId()
            + " isBackground:" + isBackground);
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // A background call only rebuilds the waiting-call strip. A foreground call in
                // state 4 changes nothing. Any other foreground call updates name, number and
                // avatar. A conference also shows its count in brackets, "(3)" for three remote
                // contacts, and makes the call bar open the participant list through function 11.
                if (isBackground) {
                    rebuildBackgroundCalls(call);
                } else if (call.getState() != 4) {
                    populateCallParticipantInfo(call);
                    if (call.isConference()) {
                        participantCount.setVisibility(View.VISIBLE);
                        participantCount.setText("("
                            + call.getRemoteContactInfosList().size() + ")");
                        call_bar.setEnabled(true);
                        call_bar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                onCallFunctionEvent(11);
                            }
                        });
                    } else {
                        participantCount.setVisibility(View.GONE);
                        call_bar.setEnabled(false);
                        call_bar.setOnClickListener(null);
                    }

                    // For a feature-code call, the keypad opens when the dialed number, after
                    // partialStripSipUri, equals the call park or park retrieve code. Both codes
                    // must be configured, even though only one has to match.
                    if (call.isFAC()) {
                        FeatureAccessCode callParkFAC =
                            ClientCommonApplication.getInstance().getFeatureAccessCodes()
                                .getCallParkFAC();
                        FeatureAccessCode callParkRetrieveFAC =
                            ClientCommonApplication.getInstance().getFeatureAccessCodes()
                                .getCallParkRetrieveFAC();
                        if (callParkFAC != null
                            && callParkRetrieveFAC != null
                            && (callParkFAC
                                .getCode()
                                .contentEquals(
                                    SipSimpleUtils.partialStripSipUri(call
                                        .getOriginalDialedNumber())) || callParkRetrieveFAC
                                .getCode()
                                .contentEquals(
                                    SipSimpleUtils.partialStripSipUri(call
                                        .getOriginalDialedNumber())))) {
                            showDialpad(null);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void updateBackgroundView(final Call backgroundCall, final Call foregroundCall) {
        // Rebuilds the waiting-call strip for the background call, then shows or removes video
        // according to the foreground call.
        Log.d(TAG, SUB_TAG + "updateBackgroundView() bgCall: "
            + backgroundCall.getId() + " fgCall:" + foregroundCall.getId());
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                rebuildBackgroundCalls(backgroundCall);
                updateVideoLayout(foregroundCall);
            }
        });
    }

    @Override
    public void updateCallQuality(final int level, final boolean isVideo) {
        Log.d(TAG, SUB_TAG + "updateCallQuality() level: " + level
                + " isVideo:" + isVideo);
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                final CallControlBase callControl = getCallControl();
                if (callControl != null) {
                    callControl.onCallQualityChanged(level);
                }
                // Levels 0, 1 and 2 map to the call_quality_1, 2 and 3 images. Any other level
                // keeps the last image but still makes the icon visible. The call control receives
                // the raw level.
                switch (level) {
                    case 0:
                        call_quality.setImageResource(R.drawable.call_quality_1);
                        break;

                    case 1:
                        call_quality.setImageResource(R.drawable.call_quality_2);
                        break;

                    case 2:
                        call_quality.setImageResource(R.drawable.call_quality_3);
                        break;
                    default:
                        break;
                }

                call_quality.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void updateCallHoldAndVideoButtons(final Call call) {
        Log.d(TAG, SUB_TAG + "updateCallHoldAndVideoButtons() "
            + "call: " + call.getId());
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // Remote hold shows the button disabled and selected with the on-hold title. Local
                // hold keeps it enabled and selected with the resume title. Otherwise it shows
                // enabled, unselected and titled hold.
                if (call.isRemoteHold()) {
                    // Grey out local hold and resume buttons.
                    updateHoldUiControls(false, R.string.onhold_uppercase, true /* selectedFlag */);
                } else if (call.isOnHold()) {
                    updateHoldUiControls(true, R.string.btn_call_resume_value, true /* selectedFlag */);
                } else {
                    updateHoldUiControls(true, R.string.btn_call_hold_value, false /* selectedFlag */);
                }

                // Add video comes from canAddVideo alone here. The call control additionally needs
                // the call not to be on hold, and voice-only is enabled whenever the call is not
                // on hold.
                incallGrid.setButtonEnabled(3,
                    callControllerBusinessLogic.canAddVideo());

                final CallControlBase callControl = getCallControl();
                if (callControl != null) {
                    callControl.enableVideo(!call.isOnHold()
                        && callControllerBusinessLogic.canAddVideo());
                    callControl.enableVoiceOnly(!call.isOnHold());
                }
            }
        });
    }

    @Override
    public void updateAudioSourceUI() {
        Log.d(TAG, SUB_TAG + "updateAudioSourceUI()");
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                boolean enable = true;
                boolean isToggle = true;
                int stringId = R.string.btn_call_speaker_value;
                int iconId = R.drawable.call_btn_speaker;

                // Handle bluetooth status.
                if (callControllerBusinessLogic.isBluetoothDeviceAvailable()) {
                    enable = callControllerBusinessLogic.isWaitingForAudioRouteChange() ? false
                        : true;
                    isToggle = false;
                    stringId = R.string.btn_call_audio_source;

                    if (callControllerBusinessLogic.isAudioThroughBluetooth()) {
                        iconId = R.drawable.call_btn_bluetooth;
                    } else {
                        if (callControllerBusinessLogic.getSpeakerOn()) {
                            iconId = R.drawable.call_btn_speaker;
                        } else {
                            iconId = R.drawable.call_btn_handset;
                        }
                    }
                } else {
                    incallGrid.setButtonIcon(2, R.drawable.call_btn_speaker);
                    incallGrid.setButtonTitle(2, R.string.btn_call_speaker_value);
                    // Enable speaker toggle button again.
                    incallGrid.setButtonEnabled(2, true);
                    incallGrid.setButtonToggle(2, true);
                }

                incallGrid.setButtonIcon(2, iconId);
                incallGrid.setButtonEnabled(2, enable);
                incallGrid.setButtonToggle(2, isToggle);
                incallGrid.setButtonTitle(2, stringId);

                // Make changes where needed for video call.
                final Call currentCall = callControllerBusinessLogic.getCurrentCall();
                if (currentCall != null && currentCall.isVideo()) {
                    final CallControlBase callControl = getCallControl();
                    if (callControl != null) {
                        callControl.updateAudioSourceUI(iconId, isToggle, enable);
                    }
                }
            }
        });
    }

    @Override
    public void offerCloseVideo() {
        Log.d(TAG, SUB_TAG + "offerCloseVideo()");
        // Asks whether to drop video. OK removes video through the controller, and cancel leaves
        // the call unchanged. Any earlier downgrade dialog is dismissed first.
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // submit dialog for downgrade confirmation
                final Activity activity = getActivity();
                if (activity == null || isDetached()) {
                    // No need to do UI work, if no activity or detached.
                    return;
                }

                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
                builder.setTitle(R.string.video_call_downgrade_suggestion_title)
                    .setMessage(R.string.video_call_downgrade_suggestion_message)
                    .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                callControllerBusinessLogic.executeRemoveVideo();
                            }
                        })
                    .setNegativeButton(R.string.cancel, null);

                if (downgradeWarningDialog != null) {
                    downgradeWarningDialog.dismiss();
                }
                downgradeWarningDialog = builder.build();
                downgradeWarningDialog.show();
            }
        });
    }

    @Override
    public void updateDebugText(final String txt) {
        Log.d(TAG, SUB_TAG + "updateDebugText()");
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // Text that is not empty is rendered as HTML in the debug view; empty or null text
                // hides the view.
                if (!TextUtils.isEmpty(txt)) {
                    Spanned text = Html.fromHtml(txt, null, null);
                    debug_txt.setText(text);
                    debug_txt.setVisibility(View.VISIBLE);
                } else {
                    debug_txt.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onLastCallTerminated(final boolean isRejected) {
        Log.d(TAG, SUB_TAG + "onLastCallTerminated() isRejected: " + isRejected);
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // Teardown runs in this order: popups, video layout, hold reset, end status
                // (rejected or ended), hidden clock, then disabled functions and speaker.
                dismissPopupWindows();
                removeVideoLayout();
                updateHoldUiControls(false, R.string.btn_call_hold_value, false);
                if (isRejected) {
                    tv_callStatus.setText(R.string.call_rejected);
                } else {
                    tv_callStatus.setText(R.string.call_ended);
                }
                tv_callStatus.setVisibility(View.VISIBLE);
                tv_callClock.setVisibility(View.GONE);
                updateCallFunctionsUIControls(false);
                updateSpeakerphoneControls(false);
            }
        });
    }

    @Override
    public void createVideoAcceptDialog(final Call call, final VideoUpgradeListener videoUpgradeListener) {
        Log.d(TAG, SUB_TAG + "createVideoAcceptDialog() " + call.getId());
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // The overflow menu and the call control are cleared before the dialog. Without an
                // activity, or when detached, nothing else happens.
                sendRemoveOverflowMenu();
                sendRemoveCallControl();

                Activity activity = getActivity();

                if (activity == null || isDetached()) {
                    // No need to do UI work, if no activity or detached.
                    return;
                }

                final int callId = call.getId();

                // submit dialog for upgrade confirmation
                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
                String message;
                // If building the message with the stripped display name throws, the message is
                // shown without the name.
                try {
                    message =
                        getString(R.string.upgradetovideo,
                            SipSimpleUtils.partialStripSipUri(call.getDisplayName()));
                } catch (Exception e) {
                    message = getString(R.string.upgradetovideo);
                }

                builder.setTitle(getString(R.string.upgradetovideo_title))
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.accept,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // On accept, the video fragment is queued first, then the upgrade
                                // listener is told, the functions are refreshed and finally the
                                // controller accepts.
                                sendShowVideoCallFragmentMessage();
                                videoUpgradeListener.acceptVideoUpgrade();
                                refreshCallFunctions();
                                callControllerBusinessLogic.acceptVideoUpgrade();
                                dialog.dismiss();
                            }
                        })
                    .setNegativeButton(R.string.decline,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // On decline, the call is looked up again by its id because it may
                                // have ended while the dialog was open. Buttons are reset only if
                                // it still exists.
                                videoUpgradeListener.rejectVideoUpgrade();
                                final Call call = callControllerBusinessLogic.getCall(callId);
                                if (call == null) {
                                    // Call has ended just about the time we have
                                    // had a call dialog on UI
                                    // thread.
                                    // Can safely dismiss the dialog and ignore the
                                    // call entirely.
                                    dialog.dismiss();
                                } else {
                                    // Fix UI
                                    updateCallHoldAndVideoButtons(call);
                                    dialog.dismiss();
                                }
                            }
                        });

                if (upgradeWariningDialog != null) {
                    upgradeWariningDialog.dismiss();
                }
                upgradeWariningDialog = builder.build();
                upgradeWariningDialog.show();
            }

        });
    }

    @Override
    public void downgradedToAudio() {
        Log.d(TAG, SUB_TAG + "downgradedToAudio()");
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // We have to perform the same updates as videoRemoved
                refreshCallFunctions();
                removeVideoLayout();
            }
        });
    }

    @Override
    public void refreshCallFunctions() {
        Log.d(TAG, SUB_TAG + "refreshCallFunctions()");
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // Does nothing without a current call or before the grid is bound. It first
                // rebuilds the bar and grid layout for transfer-talk-first, then updates the
                // function lists, rebuilds the grid, refreshes the audio button and shows or hides
                // the overflow button.
                Call currentCall = callControllerBusinessLogic.getCurrentCall();
                if (currentCall != null && incallGrid != null) {
                    if (callControllerBusinessLogic.hasTransferTalkFirstCalls()) {
                        incallGrid.removeButton(5);
                        incallGrid.removeButton(9);
                        callControls.setVisibility(View.GONE);
                        transferCallControls.setVisibility(View.VISIBLE);
                    } else {
                        incallGrid.addButton(5);

                        // Button 5 is re-added and enabled only when the call is neither on remote
                        // hold nor a test call.
                        if (!currentCall.isRemoteHold() && !currentCall.isTestCall()) {
                            incallGrid.setButtonEnabled(5, true);
                        } else {
                            incallGrid.setButtonEnabled(5, false);
                        }

                        // Button 9 is added back only for calls that are not conferences; for a
                        // conference, removing it is left to earlier code.
                        if (!currentCall.isConference()) {
                            incallGrid.addButton(9);
                        }

                        callControls.setVisibility(View.VISIBLE);
                        transferCallControls.setVisibility(View.GONE);
                    }
                    final boolean hasBackgroundCalls =
                        callControllerBusinessLogic.hasBackgroundCalls();
                    // The function lists are updated before incallGrid.rebuild and before
                    // hasEnabledOverflowFunctions, so both see the lists for the current call and
                    // background state.
                    CallFunctionManager.getInstance().updateVoiceFunctions(currentCall,
                        hasBackgroundCalls);

                    if (!ClientCommonApplication.getInstance().isTablet()) {
                        CallFunctionManager.getInstance().updateVideoFunctions(currentCall,
                            hasBackgroundCalls);
                    } else {
                        CallFunctionManager.getInstance().updateTabletCallControlFunctions(
                            currentCall,
                            hasBackgroundCalls);
                    }

                    incallGrid.rebuild();

                    updateAudioSourceUI();

                    if (hasEnabledOverflowFunctions()) {
                        callOverflowButton.setVisibility(View.VISIBLE);
                    } else {
                        callOverflowButton.setVisibility(View.INVISIBLE);
                    }

                }
            }
        });
    }

    @Override
    public void updateVideoLayout(final Call foregroundCall) {
        Log.d(TAG, SUB_TAG + "updateVideoLayout()" + foregroundCall.getId());
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // Video is shown only for an accepted video call; any other foreground call
                // removes the video layout.
                if (foregroundCall.isVideo() && foregroundCall.isAccepted()) {
                    // Delay showing the video call fragment until here.
                    sendShowVideoCallFragmentMessage();
                } else {
                    removeVideoLayout();
                }
            }
        });
    }

    @Override
    public void rebuildBackgroundCalls(final Call backgroundCall) {
        Log.d(TAG, SUB_TAG + "rebuildBackgroundCalls()");
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // Handhelds only. The strip is cleared and then holds at most one BackgroundCall
                // view, or is hidden when there is no background call. The view's tag is the call
                // id, which its click handler uses to swap to that call.
                if (!ClientCommonApplication.getInstance().isTablet()) {
                    waiting_calls_layout.removeAllViews();
                    if (backgroundCall == null) {
                        waiting_calls_layout.setVisibility(View.GONE);
                    } else {
                        BackgroundCall backgroundCallView =
                            new BackgroundCall(mContext);
                        backgroundCallView.setCurrentNameAndNumber(
                            backgroundCall.getDisplayName(),
                            backgroundCall.getDisplayNumber());
                        backgroundCallView.setTag(Integer.valueOf(backgroundCall.getId()));

                        backgroundCallView.setChatBean(callControllerBusinessLogic
                            .getChatBeanForCall(backgroundCall));
                        backgroundCallView.refreshAvatarView();

                        backgroundCallView
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    callControllerBusinessLogic.swapCalls(
                                        callControllerBusinessLogic.getCall(
                                            ((Integer) view.getTag()).intValue()));
                                }
                            });

                        waiting_calls_layout.addView(backgroundCallView);
                        waiting_calls_layout.setVisibility(View.VISIBLE);
                    }
                    // The call control also receives the background call, or null, so its own
                    // strip stays in step.
                    updateVideoBackgroundCalls(backgroundCall);
                }
            }
        });
    }

    /**
     * Does nothing when the parent does not implement CallControlManagementEventListener, so calls
     * from a standalone instance are silently dropped.
     */
    public void sendCallControlManagementMessage(int target, int action) {
        Log.d(TAG, SUB_TAG + "sendCallControlManagementMessage()");
        if (getParentFragment() instanceof CallControlManagementEventListener) {
            ((CallControlManagementEventListener) getParentFragment()).onCallControlManagementEvent(
                target,
                action,
                this);
        }
    }

    @Override
    public void videoStarted() {
        // The overflow menu is removed before the call control is shown.
        Log.d(TAG, SUB_TAG + "videoStarted()");
        // Collapse overflow menu as it is no longer needed.
        sendCallControlManagementMessage(MESSAGE_OVERFLOW_MENU_FRAGMENT, TYPE_REMOVE);

        // Show the call control for video operations
        sendCallControlManagementMessage(MESSAGE_CALL_CONTROL_FRAGMENT, TYPE_SHOW);
    }

    @Override
    public void updateCallControlVisibility() {
        Log.d(TAG, SUB_TAG + "updateCallControlVisibility()");
        // Passed on to the parent only when it implements CommunicationEventsListener.
        if (getParentFragment() instanceof CommunicationEventsListener) {
            ((CommunicationEventsListener) getParentFragment()).updateCallControlVisibility();
        }
    }

    /**
     * Display the overflow menu.
     */
    private void sendShowOverflowMenu() {
        Log.d(TAG, SUB_TAG + "sendShowOverflowMenu()");
        sendCallControlManagementMessage(MESSAGE_OVERFLOW_MENU_FRAGMENT, TYPE_SHOW);
    }

    /**
     * Remove the overflow menu.
     */
    private void sendRemoveOverflowMenu() {
        Log.d(TAG, SUB_TAG + "sendRemoveOverflowMenu()");
        sendCallControlManagementMessage(MESSAGE_OVERFLOW_MENU_FRAGMENT, TYPE_REMOVE);
    }

    /**
     * Display the audio sources fragment.
     */
    private void sendShowAudioSourcesFragment() {
        Log.d(TAG, SUB_TAG + "sendShowAudioSourcesFragment()");
        sendCallControlManagementMessage(MESSAGE_AUDIO_SOURCES_FRAGMENT, TYPE_SHOW);
    }

    /**
     * Remove the audio sources fragment.
     */
    private void sendRemoveAudioSourcesFragment() {
        Log.d(TAG, SUB_TAG + "sendRemoveAudioSourcesFragment()");
        sendCallControlManagementMessage(MESSAGE_AUDIO_SOURCES_FRAGMENT, TYPE_REMOVE);
    }

    /**
     * Display the call control fragment.
     */
    public void sendShowCallControl() {
        Log.d(TAG, SUB_TAG + "sendShowCallControl()");
        sendCallControlManagementMessage(MESSAGE_CALL_CONTROL_FRAGMENT, TYPE_SHOW);
    }

    /**
     * Detach the call control fragment.
     */
    private void sendDetachCallControl() {
        Log.d(TAG, SUB_TAG + "sendDetachCallControl()");
        sendCallControlManagementMessage(MESSAGE_CALL_CONTROL_FRAGMENT, TYPE_DETACH);
    }

    /**
     * Remove the call control fragment.
     */
    private void sendRemoveCallControl() {
        Log.d(TAG, SUB_TAG + "sendRemoveCallControlMessage()");
        sendCallControlManagementMessage(MESSAGE_CALL_CONTROL_FRAGMENT, TYPE_REMOVE);
    }

    /**
     * Send show video call fragment message.
     */
    private void sendShowVideoCallFragmentMessage() {
        Log.d(TAG, SUB_TAG + "sendShowVideoCallFragmentMessage()");
        sendMessage(MESSAGE_VIDEO_CALL_FRAGMENT, TYPE_SHOW);
    }

    /**
     * Send remove video call fragment message.
     */
    private void sendRemoveVideoCallFragmentMessage() {
        Log.d(TAG, SUB_TAG + "sendRemoveVideoCallFragmentMessage()");
        sendMessage(MESSAGE_VIDEO_CALL_FRAGMENT, TYPE_REMOVE);
    }

    /**
     * Send updating call security fragment message.
     */
    private void sendUpdateSecurityFragmentMessage() {
        Log.d(TAG, SUB_TAG + "sendUpdateSecurityFragmentMessage()");
        sendMessage(MESSAGE_UPDATE_CALL_SECURITY_FRAGMENT, 0);
    }

    /**
     * Message.obtain takes a message from the platform pool; what holds the target and arg1 the
     * action, which processMessage reads back.
     */
    private void sendMessage(int what, int type) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = type;
        handler.sendMessage(msg);
    }

    @Override
    public void onCallStatusCallingOrRinging(final boolean isCalling, final Call call) {
        Log.d(TAG, SUB_TAG + "onCallStatusCallingOrRinging()" + call.getId());
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // Clears popups, refreshes the functions and shows the party, then disables hold
                // and functions until the call connects. The status line shows calling or ringing
                // and the clock is hidden.
                dismissPopupWindows();
                refreshCallFunctions();
                tv_displayName.setText(call.getDisplayName());
                tv_displayNumber.setText(call.getDisplayNumber());
                updateHoldUiControls(false, R.string.btn_call_hold_value, false);
                updateCallFunctionsUIControls(false);

                if (isCalling) {
                    tv_callStatus.setText(R.string.callingnull);
                } else {
                    tv_callStatus.setText(R.string.ringing);
                }
                tv_callStatus.setVisibility(View.VISIBLE);
                tv_callClock.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCallStatusEarlyMedia() {
        Log.d(TAG, SUB_TAG + "onCallStatusEarlyMedia()");
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // With enabledFlag false only the keypad stays enabled, through its early-media
                // check, so DTMF can be sent.
                updateCallFunctionsUIControls(false);
            }
        });
    }

    @Override
    public void onCallStatusIncall() {
        Log.d(TAG, SUB_TAG + "onCallStatusIncall()");
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // Enables hold, functions and speaker, and replaces the status line with the
                // clock, reset to its initial duration text.
                dismissPopupWindows();
                refreshCallFunctions();
                updateHoldUiControls(true, R.string.btn_call_hold_value, false);
                updateCallFunctionsUIControls(true);
                updateSpeakerphoneControls(true);

                tv_callStatus.setText("");
                tv_callStatus.setVisibility(View.GONE);
                tv_callClock.setVisibility(View.VISIBLE);
                tv_callClock.setText(R.string.call_duration_init);
            }
        });
    }

    @Override
    public void onCallStatusHold(final boolean isRemoteHold) {
        Log.d(TAG, SUB_TAG + "onCallStatusHold() isRemote:" + isRemoteHold);
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // Remote hold greys out the hold button and local hold offers resume. Either way
                // the status shows on hold, the clock is hidden and the functions and speaker are
                // disabled.
                dismissPopupWindows();
                refreshCallFunctions();

                if (isRemoteHold) {
                    // Grey out local hold and resume buttons.
                    updateHoldUiControls(false, R.string.onhold_uppercase, true);
                } else {
                    updateHoldUiControls(true, R.string.btn_call_resume_value,
                        true);
                }

                tv_callStatus.setText(R.string.onhold_uppercase);
                tv_callStatus.setVisibility(View.VISIBLE);
                tv_callClock.setVisibility(View.GONE);
                updateCallFunctionsUIControls(false);
                updateSpeakerphoneControls(false);
            }
        });
    }

    @Override
    public void onCallStatusResume(final boolean isRemoteHold) {
        Log.d(TAG, SUB_TAG + "onCallStatusResume() isRemote:" + isRemoteHold);
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // Restores the hold button, clock, functions and speaker to the in-call state
                // whether the hold was local or remote.
                dismissPopupWindows();
                refreshCallFunctions();
                updateHoldUiControls(true, R.string.btn_call_hold_value,
                    false);
                tv_callStatus.setText("");
                tv_callStatus.setVisibility(View.GONE);
                tv_callClock.setVisibility(View.VISIBLE);
                updateCallFunctionsUIControls(true);
                updateSpeakerphoneControls(true);
            }
        });
    }

    @Override
    public void onCallStatusEndRequested() {
        Log.d(TAG, SUB_TAG + "onCallStatusEndRequested()");
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                // Every control is disabled while the end is pending; -1 keeps the hold title.
                dismissPopupWindows();
                refreshCallFunctions();

                // Disable call control buttons during end call.
                updateCallFunctionsUIControls(false);
                updateSpeakerphoneControls(false);
                updateHoldUiControls(false, -1, false);
            }
        });
    }

    /**
     * Conference and test calls get fixed icons. Otherwise, a group chat shows its title, when it
     * is not empty, and hides the avatar. With no chat, the contact avatar is looked up by display
     * number; with a one-to-one chat, the XMPP avatar is looked up by session id.
     */
    private void populateCallParticipantInfo(final Call call) {
        icon_avatar.setVisibility(View.VISIBLE);
        tv_displayName.setText(call.getDisplayName());
        tv_displayNumber.setText(call.getDisplayNumber());

        if (call.isConference()) {
            icon_avatar.setImageResource(R.drawable.call_btn_participants);
        } else if (call.isTestCall()) {
            icon_avatar.setImageResource(R.drawable.test_call);
        } else {
            String avatarNumber;
            ChatBean chatBean = callControllerBusinessLogic.getChatBeanForCall(call);
            avatarNumber = call.getDisplayNumber();

            if (chatBean instanceof GroupChatBean) {
                String roomName = ((GroupChatBean) chatBean).getTitle();
                if (!TextUtils.isEmpty(roomName)) {
                    tv_displayName.setText(roomName);
                }
                icon_avatar.setVisibility(View.GONE);
            } else if (chatBean == null) {
                ClientCommonApplication.getInstance().getContactAvatarManager()
                    .displayImage(avatarNumber, icon_avatar);
            } else {
                ClientCommonApplication.getInstance().getXmppAvatarManager()
                    .displayImage(chatBean.getSessionId(), icon_avatar);
            }
        }
    }

    public void updateMessageCount() {
        // The count is read on the calling thread. On the UI thread the badge shows it and is
        // visible only when the count is above 0.
        final int count = MockMSRPChatManager.getInstance().getNotificationUrisSize();
        runOnUiThreadIfAttached(new Runnable() {

            @Override
            public void run() {
                if (chat_badge != null) {
                    chat_badge.setText(String.valueOf(count));
                    if (count > 0) {
                        chat_badge.setVisibility(View.VISIBLE);
                    } else {
                        chat_badge.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void dismissCallDialogs() {
        // Each dialog is dismissed and its field cleared, so later replace-and-dismiss checks skip
        // it. The keyboard is hidden before the transfer-to-mobile dialog goes.
        if (downgradeWarningDialog != null) {
            downgradeWarningDialog.dismiss();
            downgradeWarningDialog = null;
        }
        if (upgradeWariningDialog != null) {
            upgradeWariningDialog.dismiss();
            upgradeWariningDialog = null;
        }
        if (transferOptionsDialog != null) {
            transferOptionsDialog.dismiss();
            transferOptionsDialog = null;
        }
        if (transferToMobileDialog != null) {
            hideKeyboard();
            transferToMobileDialog.dismiss();
            transferToMobileDialog = null;
        }
    }

    @Override
    protected View getFocusPool() {
        return focusPool;
    }

    @Override
    public void updateToolbar() {
        // Asks the host activity to rebuild its options menu; nothing happens when the fragment
        // has no activity.
        if(getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }
}
