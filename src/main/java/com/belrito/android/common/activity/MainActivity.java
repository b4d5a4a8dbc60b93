/*
 * Hosts the signed-in main screen of a calling and chat client. It shows a tabbed pager (contacts,
 * dialpad, chat, call history, rooms) with a left drawer, a connectivity bar, a strip of current
 * calls and a panel area for communication, contact-detail and chooser fragments. Events from the
 * notification manager, connection manager, chat manager and tab fragments arrive through the
 * listener interfaces. They are moved either onto the UI thread or through a PauseHandler whose
 * messages open chats, switch tabs and refresh the call list. The ChooserMode field is shared
 * state: request methods set it and rebuild the tabs without chat and rooms, and back navigation
 * or a changed call list clears it. Sign-out queries server-side location services on a worker
 * thread, then asks for confirmation and returns to the login screen.
 */
package com.belrito.android.common.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.adapter.CurrentCallsAdapter;
import com.belrito.android.common.adapter.LeftDrawerAdapter;
import com.belrito.android.common.adapter.TabsAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.ChooserMode;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.configuration.OrderedTab;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.common.fragments.CallControlBase;
import com.belrito.android.common.fragments.ChatFragment;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.fragments.DialpadOverflowFragment;
import com.belrito.android.common.fragments.IncallContactChooserFragment;
import com.belrito.android.common.fragments.PanelController;
import com.belrito.android.common.fragments.ViewCallLogContactFragment;
import com.belrito.android.common.fragments.ViewContactFragment;
import com.belrito.android.common.fragments.ViewDirectoryContactFragment;
import com.belrito.android.common.listener.AddNewContactListener;
import com.belrito.android.common.listener.AddParticipantsListener;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.CommunicationViewEventListener;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.common.listener.ContactListListener;
import com.belrito.android.common.listener.DialpadNumberListener;
import com.belrito.android.common.listener.GroupChatChooserListener;
import com.belrito.android.common.listener.GroupChatManagementListener;
import com.belrito.android.common.listener.GroupManagementListener;
import com.belrito.android.common.listener.GroupOverflowEventListener;
import com.belrito.android.common.listener.OnBackPressedListener;
import com.belrito.android.common.listener.OnDeleteCallLogsListener;
import com.belrito.android.common.listener.OnShowCallLogContactCardListener;
import com.belrito.android.common.listener.SingleChatChooserListener;
import com.belrito.android.common.listener.TriggerXsiCallControlUiListener;
import com.belrito.android.common.listener.ViewContactDetailsListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.BackgroundEventListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.notification.ApplicationNotificationManager;
import com.belrito.android.common.push.BWLocationUtils;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.PauseHandler;
import com.belrito.android.common.view.CallItem;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.common.webrtc.WebRtcSettingsActivity;
import com.belrito.android.service.NativeCallOverlayService;
import com.belrito.android.service.NotificationService;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.android.xmpp.OwnPresenceChangedListener;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.android.xmpp.XMPPChatManagerUIListener;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.tab.CallLogTabFragment;
import com.welmelin.android.common.tab.ChatTabFragment;
import com.welmelin.android.common.tab.ContactTabFragment;
import com.welmelin.android.common.tab.DialpadTabFragment;
import com.welmelin.android.common.tab.RoomsTabFragment;
import com.welmelin.android.common.tab.TabAdapter;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.ui.setting.CallSettingsActivity;
import com.welmelin.android.common.ui.setting.PreferencesActivity;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.GuestClientUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.SmileyHelper;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * The main activity that handles nativeDialer calls and xmpp and contains the main user interface
 */
public class MainActivity extends CommunicationActivity implements
        DialpadOverflowFragment.OnDialpadOverflowEventListener, AddNewContactListener,
        AddParticipantsListener, ChatManagementListener, CommunicationViewEventListener,
        ConnectionEventListener, ContactListListener, DialpadNumberListener,
        GroupChatChooserListener, GroupChatManagementListener, GroupManagementListener,
        GroupOverflowEventListener, OnShowCallLogContactCardListener, SingleChatChooserListener,
        ViewContactDetailsListener, OnLanguageChangedListener, BackgroundEventListener,
        SelectionListener, OwnAvatarChangedListener, OwnPresenceChangedListener,
        ChatTabFragment.OnChatEventListener, ContactTabFragment.OnStartChatEventListener {

    private static final String TAG = Log.getTagClient(MainActivity.class);

    /**
     * Intent action strings compared with getAction() in onNewIntent, where each selects one
     * branch; ACTION_NATIVE_CALL_PRIVILEGED has the same value as the platform's privileged-call
     * action string.
     */
    public static final String ACTION_NATIVE_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";
    public static final String ACTION_VOICEMAIL = "action_voicemail";
    public static final String ACTION_MISSED_CALLS = "action_missed_calls";
    public static final String ACTION_XMPP_MESSAGE = "action_xmpp_message";
    public static final String ACTION_BG_EVENT = "action_bg_event";

    public static final String EXTRA_CHOOSER_MODE = "extra_chooser_mode";

    /**
     * Default-preferences key set to true by showSleepPolicyDialog; onCreate reads it so the Wi-Fi
     * sleep policy dialog is not offered again until the preferences are cleared.
     */
    private static final String IS_WIFI_POLICY_DIALOG_SHOWN = "IS_WIFI_POLICY_DIALOG_SHOWN";

    /**
     * What-codes for the PauseHandler below. They belong to a different Handler from
     * MESSAGE_ARRIVED through MISSED_CALL_READ, so equal values, such as 5 for both
     * MESSAGE_TYPE_STARTCHAT and MISSED_CALL_READ, never reach the same handleMessage.
     */
    private static final int MESSAGE_TYPE_STARTCHAT = 5;
    private static final int MESSAGE_TYPE_SHOWCHATS = 8;
    private static final int MESSAGE_TYPE_SHOWCHATS_INCALL = 10;
    private static final int MESSAGE_TYPE_UPDATE_CALLS = 13;
    private static final int MESSAGE_TYPE_UPDATE_XSI_CALLS = 17;
    private static final int MESSAGE_TYPE_UPDATE_USS = 19;

    /**
     * Assumed toast height in density-independent pixels. showTabTitleToast multiplies it by the
     * display density, for example 48 × 2.0 = 96 px, to decide whether the toast fits above the
     * tab.
     */
    private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell a group
     * participant pick apart from a single participant pick.
     */
    public static final int PICK_GROUP_CHAT_PARTICIPANTS = 2678;
    public static final int PICK_SINGLE_CHAT_PARTICIPANT = 3456;

    /**
     * What-codes for notificationHandler, in arrived/read pairs. Both codes of a pair lead to the
     * same badge refresh, because the handler re-reads the count from its source instead of taking
     * it from the message.
     */
    public static final int MESSAGE_ARRIVED = 0;
    public static final int MESSAGE_READ = 1;
    public static final int VOICEMAIL_ARRIVED = 2;
    public static final int VOICEMAIL_READ = 3;
    public static final int MISSED_CALL = 4;
    public static final int MISSED_CALL_READ = 5;

    /**
     * Collaborators fetched from app while the instance is being constructed. onCreate registers
     * this activity as a listener on connectionManager and ownAvatarManager, and onDestroy removes
     * it again.
     */
    private ConnectionManager connectionManager = app.getConnectionManager();

    private OwnAvatarManager ownAvatarManager = app.getOwnAvatarManager();

    private OwnPresenceManager ownPresenceManager = app.getOwnPresenceManager();

    /**
     * False while initTabs is adding tabs. TabSwitchListener reads it so that, when the rooms tab
     * is selected as part of building the strip and rooms is not the configured default, the rooms
     * fragment's onTabSelected is not run.
     */
    private boolean areTabsInitialized;

    /**
     * Language in effect when the tabs were last labelled. onResume compares it with the stored
     * preference and calls onLanguageChanged when they differ.
     */
    private String usedLanguage;

    private DrawerLayout drawerLayout;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * Static, so one adapter is shared by every instance of this class. initTabs replaces it each
     * time the tabs are rebuilt, and every tag lookup in this file goes through it.
     */
    private static TabsAdapter tabsAdapter;

    /**
     * Created by the first call-list refresh that finds calls and updated in place after that. It
     * stays null until then, and the call selection callbacks check for that.
     */
    CurrentCallsAdapter currentCallsAdapter;

    LinearLayout current_calls_layout;

    ListView current_calls;

    private RelativeLayout connectivity_bar;

    private TextView connectivity_label;

    private ImageView ownAvatarImageView;

    private TextView ownNameTextView;

    private TextView ownPresenceTextView;

    private TextView ownMessageTextView;

    private TextView leftDrawerSignOutLabel;

    private View ownPresenceLayout;

    private View drawer;

    /**
     * firstTagName is the tag of the first tab initTabs actually created. defaultTagName is the
     * tab to open: it comes from configuration and is replaced by firstTagName when the configured
     * tab is not created.
     */
    private String firstTagName;

    private String defaultTagName;

    /**
     * Shared chooser state. The request* methods set it; tab building, the menu and the call-list
     * refresh read it; back press or a call list that no longer fits the request clears it.
     */
    private ChooserMode mode = new ChooserMode();

    /**
     * Only one listener is held, so registering replaces the previous one. onBackPressed offers it
     * the event before any panel or tab handling.
     */
    private OnBackPressedListener backPressedListener;

    private ViewPager viewPager;

    /**
     * Progress dialogs for XMPP-only login and logout. Each show method dismisses both first, so
     * at most one of them is on screen.
     */
    private ProgressDialog xmppConnectDialog;

    private ProgressDialog xmppDisconnectDialog;

    private LeftDrawerAdapter leftDrawerAdapter;

    private Toolbar toolbar;

    private TabLayout tabLayout;

    /**
     * Looked up only in the tablet branch of onCreate, so it is null on phones.
     */
    private ImageButton fullScreenButton;

    /**
     * Header views inside the tablet toolbar's custom view. They are only looked up on tablets, so
     * the setHeader* methods need the tablet layout.
     */
    private RelativeLayout header;

    private ImageView header_icon;

    private ImageView header_badge;

    private TextView header_title;

    private TextView header_count;

    /**
     * Lets the Xsi call manager ask for a UI refresh. It is installed in onPostResume and removed
     * in onPause, and it posts MESSAGE_TYPE_UPDATE_XSI_CALLS instead of touching views directly.
     */
    private TriggerXsiCallControlUiListener triggerXsiUiListener = new TriggerXsiCallControlUiListener() {

        @Override
        public void onExistingXsiCalls() {
            updateXsiCalls();
        }
    };

    /**
     * Queues UI work around the activity's pause state: pause() is called in onPause and resume()
     * in onPostResume. storeMessage answers false only for MESSAGE_TYPE_UPDATE_CALLS and true for
     * every other type. onPostResume posts a new MESSAGE_TYPE_UPDATE_CALLS right after resume(),
     * so the call list is refreshed on every return whatever the handler does with that answer.
     */
    private PauseHandler handler = new PauseHandler() {

        @Override
        protected boolean storeMessage(Message message) {
            boolean result = true;
            if (message.what == MainActivity.MESSAGE_TYPE_UPDATE_CALLS) {
                result = false;
            }
            return result;
        }

        @Override
        protected void processMessage(Message msg) {

            // Start-chat messages carry a session id string in obj. initiateChat(String) looks the
            // chat up again at processing time, so a chat that has gone since the message was
            // posted is ignored there.
            if (msg.what == MESSAGE_TYPE_STARTCHAT) {
                String sessionId = (String) msg.obj;
                initiateChat(sessionId);
            } else if (msg.what == MESSAGE_TYPE_SHOWCHATS) {
                switchToChatTab();
            } else if (msg.what == MESSAGE_TYPE_SHOWCHATS_INCALL) {
                switchToChatTabIncall();
            } else if (msg.what == MESSAGE_TYPE_UPDATE_USS) {
                String sessionId = (String) msg.obj;
                if (app.isXmppConnected()) {
                    onUSSUpdated(sessionId);
                }
            } else if (msg.what == MESSAGE_TYPE_UPDATE_CALLS) {
                // The base class refresh runs first. The view work is then posted to the UI
                // thread, because the fragments and the calls list below may only be touched
                // there.
                MainActivity.super.updateCurrentCalls();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Each list tab is told whether chooser mode is on. Tabs that were never
                        // created, or that chooser mode leaves out, come back null and are
                        // skipped.
                        boolean chooserMode = mode.isModeChooser();
                        ContactTabFragment contactFragment = (ContactTabFragment) tabsAdapter
                                .getItemByTag("contacts");
                        if (contactFragment != null) {
                            contactFragment.updateState(chooserMode);
                        }

                        DialpadTabFragment dialpadFragment = (DialpadTabFragment) tabsAdapter
                                .getItemByTag("call");
                        if (dialpadFragment != null) {
                            dialpadFragment.updateState(chooserMode);
                        }

                        CallLogTabFragment callLogFragment = (CallLogTabFragment) tabsAdapter
                                .getItemByTag("history");
                        if (callLogFragment != null) {
                            callLogFragment.updateState(chooserMode);
                        }

                        ArrayList<CallItem> callList = app.getCallControllerBusinessLogic()
                                .getCurrentCalls();

                        // The strip of current calls is shown only when there are calls and no
                        // chooser is active; in chooser mode the chooser UI takes its place.
                        if (!callList.isEmpty()) {
                            if (currentCallsAdapter == null) {
                                currentCallsAdapter = new CurrentCallsAdapter(MainActivity.this,
                                        callList);
                                current_calls.setAdapter(currentCallsAdapter);
                            } else {
                                currentCallsAdapter.updateCalls(callList);
                            }

                            if (mode.isModeChooser()) {
                                current_calls_layout.setVisibility(View.GONE);
                            } else {
                                current_calls_layout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            current_calls_layout.setVisibility(View.GONE);
                        }
                        // handle cases if there is a new call
                        // in incall state, while chooser UI is visible.
                        if (mode.isModeChooser()) {
                            // Request type 1 is what requestNewSipCall and requestNewXsiCall set,
                            // and call type 2 is what the requestSip* methods set. The chooser is
                            // abandoned when a new-call request now sees more than one call, or
                            // when the target of a Sip transfer or conference is gone. For
                            // example, requestSipTransfer(7) stores (2, 2, 7); once
                            // isCurrentCall(7) turns false, the chooser is reset.
                            boolean isNewCallRequestWithMoreThanOneCall = mode.getRequestType() == 1
                                    && callList.size() > 1;
                            boolean isOtherRequestAndNotCurrentCall = mode.getRequestType() != 1
                                    && mode.getCallType() == 2 && !app.getCallControllerBusinessLogic().isCurrentCall(
                                            mode.getCallId());
                            if (isNewCallRequestWithMoreThanOneCall
                                    || isOtherRequestAndNotCurrentCall) {
                                // resetModeChooser rebuilds the full tab set. The tablet then
                                // removes the chooser panel, while the phone closes the chooser
                                // dialog and hands the current call back to
                                // handleOngoingCallHandler.
                                resetModeChooser();
                                if (app.isTablet()) {
                                    panelController.removeFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                                } else {
                                    IncallContactChooserFragment.dismissDialog();
                                    handleOngoingCallHandler(app.getCallControllerBusinessLogic()
                                            .getCurrentCall());
                                }
                            }
                        }
                    }
                });
            } else if (msg.what == MESSAGE_TYPE_UPDATE_XSI_CALLS) {
                // Xsi updates do nothing while the Xsi call manager reports no call.
                if (app.getXsiCallManager().hasCall()) {
                    handleXsiCall();
                }
            }
        }
    };

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the activity. It only refreshes tab badges and the counters of an open call
     * fragment.
     */
    private Handler notificationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each branch reads the current count from its source; the obj set for
            // VOICEMAIL_ARRIVED is not read here.
            if (msg.what == MESSAGE_ARRIVED || msg.what == MESSAGE_READ) {
                int size = MockMSRPChatManager.getInstance().getNotificationUrisSize();
                updateNewMessageCount(size);
            } else if (msg.what == VOICEMAIL_ARRIVED || msg.what == VOICEMAIL_READ) {
                int size = app.getVMCount();
                updateVMCount(size);
            } else if (msg.what == MISSED_CALL || msg.what == MISSED_CALL_READ) {
                int size = app.getNewMissedCallsCount();
                updateMissedCallsCount(size);
            }
        }
    };

    /**
     * This is the message notifiable to handle the various messages the system can
     * thrown at us about incoming things like for example instant messages calls etc.
     */
    private ApplicationNotificationManager.MessageNotifiable messageNotifiable;

    {
        // Runs during construction, before onCreate. Counts that are already non-zero are posted
        // rather than applied, so the badge updates run from the queue once the current
        // main-thread work, which includes onCreate building the tabs, has finished.
        int vmCount = app.getVMCount();
        if (vmCount > 0) {
            Message m = new Message();
            m.what = VOICEMAIL_ARRIVED;
            m.obj = vmCount;
            notificationHandler.sendMessage(m);
        }
        int missedCallsCount = app.getNewMissedCallsCount();
        if (missedCallsCount > 0) {
            notificationHandler.sendEmptyMessage(MISSED_CALL);
        }
        int newChatCount = MockMSRPChatManager.getInstance().getNotificationUrisSize();
        if (newChatCount > 0) {
            notificationHandler.sendEmptyMessage(MESSAGE_ARRIVED);
        }

        // Callbacks from the application notification manager. Every one except
        // onTabletMessageArrived only logs and posts a what-code, so the badge work happens on
        // notificationHandler's thread.
        messageNotifiable = new ApplicationNotificationManager.MessageNotifiable() {
            @Override
            public void onMessageArrived() {
                Log.d(TAG, "onMessageArrived()");
                notificationHandler.sendEmptyMessage(MESSAGE_ARRIVED);
            }

            @Override
            public void onTabletMessageArrived() {

                // On tablets an incoming message either bumps the counter of the open chat, when
                // the chat view is showing, or is recorded as a notification for the communication
                // fragment's current chat and raises the chat tab badge. Nothing happens when
                // there is no communication fragment.
                CommunicationFragment communicationFragment = getCommunicationFragment();

                if (communicationFragment != null) {
                    if (communicationFragment.isVisible()
                            && communicationFragment.isChatFragmentVisible()) {
                        communicationFragment.updateChatMessageCount();
                    } else {
                        MockMSRPChatManager.getInstance().addNotificationUri(
                                communicationFragment.getChatFragment().getCurrentChatBean()
                                        .getSessionId());
                        notificationHandler.sendEmptyMessage(MESSAGE_ARRIVED);
                    }
                }
            }

            @Override
            public void onMessageRead() {
                Log.d(TAG, "onMessageRead()");
                notificationHandler.sendEmptyMessage(MESSAGE_READ);
            }

            @Override
            public void onVoicemailArrived(int voicemailCount) {
                Log.d(TAG, "onVoicemailArrived()");
                Message m = new Message();
                m.what = VOICEMAIL_ARRIVED;
                m.obj = voicemailCount;
                notificationHandler.sendMessage(m);
            }

            @Override
            public void onVoicemailRead() {
                Log.d(TAG, "onVoicemailRead()");
                notificationHandler.sendEmptyMessage(VOICEMAIL_READ);
            }

            @Override
            public void onMissedCall() {
                Log.d(TAG, "onMissedCall()");
                notificationHandler.sendEmptyMessage(MISSED_CALL);
            }

            @Override
            public void onMissedCallRead() {
                Log.d(TAG, "onMissedCallRead()");
                notificationHandler.sendEmptyMessage(MISSED_CALL_READ);
            }
        };
        // Registered once per instance here; onDestroy removes the same object.
        app.getAppNotificationManager().addMessageNotifiable(messageNotifiable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()#started this=" + toString());
        super.onCreate(savedInstanceState);

        UCConfiguration ucConfiguration = app.getUCConfiguration();

        // All setup needs a logged-in session and a configuration. Otherwise the activity gets no
        // content view, and onResume sends a logged-out user to LauncherActivity.
        if (app.isLoggedIn() && ucConfiguration != null) {

            getWindow().setFormat(PixelFormat.RGBX_8888);

            connectionManager.addConnectionEventListener(this);
            app.getXmppManager().setChatManagementListener(this);
            // Loads the smiley data on a background thread, so the UI setup below does not wait
            // for it.
            InitThread initThread = new InitThread();
            initThread.start();

            // Pending dialogs are shown by a separate DialogActivity started on top of this one;
            // SINGLE_TOP keeps a copy already on top from being stacked again.
            if (DialogActivity.hasDialogs()) {
                Log.d(TAG, "MainActivity:start dialog activity");
                Intent dailogIntent = new Intent(this, DialogActivity.class);
                dailogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(dailogIntent);
            }

            setContentView(R.layout.main);

            // "WELCOME_FRAGMENT_TAG" is visible at first
            // "COMMUNICATION_FRAGMENT_TAG" is used when a chat is selected or
            // a call is going on
            // "CONTACT_DETAIL_FRAGMENT_TAG" is used to show the information of
            // the selected contact
            // "CONTACT_CHOOSER_FRAGMENT_TAG" is used to select a new number or
            // chat when doing <ADD CALL/TRANSFER/CONFERENCE>
            // "DIRECTORY_CONTACT_FRAGMENT_TAG" is used to show the information
            // of the selected Directory Contact
            if (app.isTablet()) {
                // The panel controller owns the detail area. On tablets that is a separate right
                // panel. On phones it is the left panel that also holds the tabs, and the right
                // panel and its separator are hidden.
                panelController = new PanelController(getSupportFragmentManager(),
                        R.id.right_panel);
                findViewById(R.id.right_panel).setVisibility(View.VISIBLE);
                panelController.showFragment("WELCOME_FRAGMENT_TAG");
            } else {
                panelController = new PanelController(getSupportFragmentManager(), R.id.left_panel);
                findViewById(R.id.right_separator).setVisibility(View.GONE);
                findViewById(R.id.right_panel).setVisibility(View.GONE);
            }

            // This activity stays a chat modification listener until onDestroy removes it.
            MockMSRPChatManager.getInstance().addChatModificationListener(this);

            connectivity_bar = (RelativeLayout) findViewById(R.id.connectivity_bar);
            connectivity_label = (TextView) findViewById(R.id.connectivity_label);
            current_calls_layout = (LinearLayout) findViewById(R.id.current_calls_layout);
            current_calls = (ListView) findViewById(R.id.current_calls);

            // Tablets hide the phone toolbar and tab strip and inflate a custom toolbar view that
            // carries its own tab layout, full-screen button and header. Phones use the layout's
            // toolbar and a fixed tab strip with fill gravity.
            if (app.isTablet()) {
                findViewById(R.id.main_tool_bar).setVisibility(View.GONE);
                findViewById(R.id.tab_layout).setVisibility(View.GONE);

                // Custom action bar
                toolbar = (Toolbar) findViewById(R.id.main_tablet_tool_bar);
                toolbar.setVisibility(View.VISIBLE);
                LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View customView = mInflater.inflate(R.layout.tablet_action_bar_custom_view, null);
                Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

                toolbar.addView(customView, layoutParams);

                tabLayout = (TabLayout) customView.findViewById(R.id.tab_layout);

                fullScreenButton = (ImageButton) customView.findViewById(R.id.full_screen_button);
                // Toggles the left panel and its separator together and swaps the button icon,
                // which gives the detail panel the whole width. TabSwitchListener and
                // onPrepareOptionsMenu bring the panel back later.
                fullScreenButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View leftPanel = findViewById(R.id.left_panel);
                        if (leftPanel.getVisibility() == View.VISIBLE) {
                            leftPanel.setVisibility(View.GONE);
                            findViewById(R.id.right_separator).setVisibility(View.GONE);
                            fullScreenButton
                                    .setImageResource(R.drawable.action_shrink_left_selector);
                        } else {
                            leftPanel.setVisibility(View.VISIBLE);
                            findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
                            fullScreenButton
                                    .setImageResource(R.drawable.action_expand_left_selector);
                        }
                    }
                });

                header = (RelativeLayout) customView.findViewById(R.id.header);
                header_icon = (ImageView) header.findViewById(R.id.header_icon);
                header_badge = (ImageView) header.findViewById(R.id.header_badge);
                header_title = (TextView) header.findViewById(R.id.header_title);
                header_count = (TextView) header.findViewById(R.id.header_count);

            } else {
                toolbar = (Toolbar) findViewById(R.id.main_tool_bar);
                tabLayout = (TabLayout) findViewById(R.id.tab_layout);
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
                tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            }

            // The toolbar has to be set as the support action bar before getSupportActionBar
            // returns it, and before the drawer toggle can drive its home button.
            setSupportActionBar(toolbar);

            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer = findViewById(R.id.left_drawer);
            // The sign-out row starts the confirmation flow and closes the drawer at once; the
            // server checks in signOut run on their own thread.
            View signOutContainerview = findViewById(R.id.left_drawer_sigout_view);
            signOutContainerview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signOut();
                    drawerLayout.closeDrawer(drawer);
                }
            });
            leftDrawerSignOutLabel = (TextView) findViewById(R.id.left_drawer_sigout_view);
            ownPresenceLayout = findViewById(R.id.left_drawer_own_presence_view);
            ownAvatarImageView = (ImageView) ownPresenceLayout.findViewById(R.id.own_avatar);
            ownNameTextView = (TextView) ownPresenceLayout.findViewById(R.id.own_name);
            ownPresenceTextView = (TextView) ownPresenceLayout.findViewById(R.id.own_presence);
            ownMessageTextView = (TextView) ownPresenceLayout.findViewById(R.id.own_message);

            // Without XMPP the own-presence header is hidden and no presence icon is set here.
            // With XMPP the header opens the presence editor, and the navigation icon shows the
            // own status.
            if (!app.isXmppEnabled()) {
                ownPresenceLayout.setVisibility(View.GONE);
            } else {
                ownPresenceLayout.setVisibility(View.VISIBLE);
                ownPresenceLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handlePresenceButton();
                        drawerLayout.closeDrawer(drawer);
                    }
                });
                updatePresenceIcon(true);
            }
            ownAvatarManager.addOwnAvatarChangedListener(this);

            // The drawer items are integer codes from generateLeftDrawerContent, and
            // DrawerItemClickListener switches on the same codes.
            ListView selectionListView = (ListView) findViewById(R.id.left_drawer_list_view);
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
            leftDrawerAdapter = new LeftDrawerAdapter(this, generateLeftDrawerContent());
            selectionListView.setAdapter(leftDrawerAdapter);
            selectionListView.setOnItemClickListener(new DrawerItemClickListener());

            // The toggle rebuilds the options menu whenever the drawer opens or closes, and hides
            // the soft keyboard when it opens.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open,
                    R.string.drawer_close) {

                public void onDrawerClosed(View view) {
                    supportInvalidateOptionsMenu();
                }

                public void onDrawerOpened(View drawerView) {
                    supportInvalidateOptionsMenu();
                    ContextUtils.hideSoftInput(MainActivity.this, drawerLayout);
                }
            };
            drawerLayout.setDrawerListener(drawerToggle);

            // Keeps up to four pages on each side of the current one alive. With the five tab
            // kinds initTabs can add, once each, that keeps every tab fragment after it has been
            // created.
            viewPager = (ViewPager) findViewById(R.id.pager);
            viewPager.setBackgroundResource(android.R.color.white);
            viewPager.setOffscreenPageLimit(4);

            // initTabs uses tabLayout and viewPager, so it must run after both are looked up
            // above.
            initTabs();

            app.getOwnPresenceManager().addOwnPresenceChangedListener(this);
            usedLanguage = UCSharedPreference.getLanguage();

            // Orientation is fixed: landscape in either direction on tablets, portrait on phones.
            if (app.isTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // show WiFi sleep policy dialog if this dialog was not already shown.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean isPolicyDialogShown = prefs.getBoolean(IS_WIFI_POLICY_DIALOG_SHOWN, false);
            // The dialog is offered only when the build enables it and it has not been shown
            // before. It is skipped when the device setting already says Wi-Fi never sleeps.
            if (UCBuildTimeProperties.SHOULD_SHOW_WIFI_POLICY_DIALOG && !isPolicyDialogShown) {
                try {
                    int policy = Settings.System.getInt(
                            getContentResolver(),
                            android.provider.Settings.System.WIFI_SLEEP_POLICY);
                    if (Settings.System.WIFI_SLEEP_POLICY_NEVER != policy) {
                        showSleepPolicyDialog();
                    }
                } catch (Settings.SettingNotFoundException e) {
                    // policy value is not found, show the dialog anyway
                    showSleepPolicyDialog();
                }
            }

            // The launch intent goes through onNewIntent, so actions such as ACTION_XMPP_MESSAGE
            // are handled the same way on first launch as on a later delivery.
            onNewIntent(getIntent());
        }
    }

    /**
     * Registers a listener to be called on back button press event
     * 
     * @param listener implementation of listener to be registered
     */
    public void registerBackPressedListener(OnBackPressedListener listener) {
        this.backPressedListener = listener;
    }

    /**
     * Unregisters the listener registered to be notified on back button press
     * event
     */
    public void unregisterBackPressedListener() {
        this.backPressedListener = null;
    }

    /**
     * Rebuilds the tab strip and the pager from scratch: it clears the tabs, creates a new
     * TabsAdapter, adds tabs in the configured order or a fixed one, and picks the initial tab.
     * Chooser mode leaves out the chat and rooms tabs. Each handle* method can skip its tab
     * because of XMPP, license or room settings and then moves defaultTagName off that tag.
     * Example: default "im", XMPP off and order contacts, im, call give firstTagName "contacts",
     * so contacts opens.
     */
    private void initTabs() {
        areTabsInitialized = false;
        UCConfiguration ucConfiguration = app.getUCConfiguration();
        tabLayout.removeAllTabs();
        tabsAdapter = new TabsAdapter(this, tabLayout, viewPager);
        defaultTagName = ucConfiguration.getTabSelectedOnLogin();
        firstTagName = null;
        // tabs are added in the configured order
        ArrayList<OrderedTab> orderedTabsList = ucConfiguration.getOrderedTabsList();
        if (orderedTabsList != null) {
            for (OrderedTab orderedTab : orderedTabsList) {
                if ("contacts".equals(orderedTab.getName())) {
                    handleContactsTab();
                } else if ("call".equals(orderedTab.getName())) {
                    handleDialpadTab();
                } else if ("im".equals(orderedTab.getName())
                        && !mode.isModeChooser()) {
                    handleChatTab();
                } else if ("history".equals(orderedTab.getName())) {
                    handleCallLogsTab();
                } else if ("rooms".equals(orderedTab.getName())
                        && !mode.isModeChooser()) {
                    handleMyRoomTab();
                }
            }
        } else {
            // tabs in sequence
            handleContactsTab();
            handleDialpadTab();
            if (!mode.isModeChooser()) {
                handleChatTab();
            }
            handleCallLogsTab();
            if (!mode.isModeChooser()) {
                handleMyRoomTab();
            }
        }
        // From here on TabSwitchListener runs onTabSelected for every tab, rooms included.
        areTabsInitialized = true;

        // Covers a missing configured default, and a skipped default tab that was listed first.
        // With order im, call and XMPP off, handleChatTab copies a still-null firstTagName, and
        // this line then picks "call".
        if (TextUtils.isEmpty(defaultTagName)) {
            defaultTagName = firstTagName;
        }

        // The initial tab is chosen only after every tab exists, so the default can name any
        // created tab regardless of its position.
        tabsAdapter.setInitialTab(defaultTagName);

        tabsAdapter.setListeners();
    }

    /**
     * Shows a Wi-Fi sleep policy dialog.
     */
    private void showSleepPolicyDialog() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        builder.setTitle(getString(R.string.wifi_sleep_policy));
        builder.setMessage(getString(R.string.wifi_sleep_policy_body_message));
        // The settings button tries the Wi-Fi IP settings screen first and falls back to the
        // general Wi-Fi settings when nothing handles it. If neither screen exists, the dialog
        // just closes.
        builder.setPositiveButton(R.string.settings_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    try {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    } catch (ActivityNotFoundException ignore) {
                    }
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        ThemedAlertDialog dialog = builder.build();
        dialog.show();
        // The flag is written as soon as the dialog is shown, so onCreate does not offer it again
        // whichever button is pressed.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferenceEditor = prefs.edit();
        preferenceEditor.putBoolean(IS_WIFI_POLICY_DIALOG_SHOWN, true);
        preferenceEditor.commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // drawerToggle stays null when onCreate skipped setup for a missing session or
        // configuration, hence the null check.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The contacts tab is always added, and it claims firstTagName when no tab was created before
     * it.
     */
    private void handleContactsTab() {
        createTab("contacts", R.string.tabname_contact, R.id.id_tab_contact,
                ContextCompat.getDrawable(this, R.drawable.tab_contacts), ContactTabFragment.class);
        if (firstTagName == null) {
            firstTagName = "contacts";
        }
    }

    /**
     * The dialpad tab is added unconditionally as well.
     */
    private void handleDialpadTab() {
        createTab("call", R.string.tabname_call, R.id.id_tab_call,
                ContextCompat.getDrawable(this, R.drawable.tab_dialpad), DialpadTabFragment.class);
        if (firstTagName == null) {
            firstTagName = "call";
        }
    }

    /**
     * The chat tab needs XMPP. Without it, a default of "im" is moved to the first tab created so
     * far, which may still be null and is then resolved at the end of initTabs.
     */
    private void handleChatTab() {
        if (app.isXmppEnabled()) {
            createTab("im", R.string.tabname_chat, R.id.id_tab_chat,
                    ContextCompat.getDrawable(this, R.drawable.tab_chat), ChatTabFragment.class);
            if (firstTagName == null) {
                firstTagName = "im";
            }
        } else if ("im".equals(defaultTagName)) {
            defaultTagName = firstTagName;
        }
    }

    /**
     * The history tab needs a basic or an enhanced call-log license. The log lines only record
     * which license applies, enhanced taking precedence.
     */
    private void handleCallLogsTab() {
        boolean hasBasicCallLogsLicence = LicenseManager.getInstance().isBasicCallogsLicensed();
        boolean hasEnhancedCallLogsLicence = LicenseManager.getInstance()
                .isEnhancedCallogsLicensed();

        if (hasEnhancedCallLogsLicence) {
            Log.d(TAG, "[call-logs] Enhanced call logs will be used.");
        } else if (hasBasicCallLogsLicence) {
            Log.d(TAG, "[call-logs] Basic call logs will be used.");
        } else {
            Log.d(TAG, "[call-logs] No call logs.");
        }

        if (hasBasicCallLogsLicence || hasEnhancedCallLogsLicence) {
            createTab("history", R.string.tabname_history,
                    R.id.id_tab_history,
                    ContextCompat.getDrawable(this, R.drawable.tab_calllog),
                    CallLogTabFragment.class);
            if (firstTagName == null) {
                firstTagName = "history";
            }
        } else {
            if ("history".equals(defaultTagName)) {
                defaultTagName = firstTagName;
            }
        }
    }

    /**
     * The rooms tab needs My Room or project rooms to be enabled in configuration, and a non-zero
     * title from getRoomsTitleId, which also requires XMPP. When neither room feature is enabled,
     * a "rooms" default is moved to the first tab created so far.
     */
    private void handleMyRoomTab() {
        if (app.getUCConfiguration().isMyRoomEnabled()
                || app.getUCConfiguration().areProjectRoomsEnabled()) {

            final int title = getRoomsTitleId();
            if (title != 0) {
                createTab("rooms", title, R.id.id_tab_myroom,
                        ContextCompat.getDrawable(this, R.drawable.tab_rooms), RoomsTabFragment.class);
                if (firstTagName == null) {
                    firstTagName = "rooms";
                }
            }
        } else if ("rooms".equals(defaultTagName)) {
            defaultTagName = firstTagName;
        }
    }

    /**
     * Returns 0 when XMPP is off or neither room feature is enabled; project rooms take precedence
     * over My Room when both are on.
     */
    private int getRoomsTitleId() {
        int title = 0;
        UCConfiguration ucConfiguration = app.getUCConfiguration();
        if (app.isXmppEnabled()) {
            if (ucConfiguration.areProjectRoomsEnabled()) {
                title = R.string.search_chat_rooms;
            } else if (ucConfiguration.isMyRoomEnabled()) {
                title = R.string.my_room;
            }
        }
        return title;
    }

    /**
     * Registers the fragment class with the adapter under tag and builds the tab's custom view
     * from R.layout.tabcontent. The tag stored on the TabLayout.Tab is what getTabByTag and the
     * selected-tag checks elsewhere compare against.
     */
    private void createTab(String tag, final int tabNameResId, int tabId, Drawable drawable,
            Class<?> fragment) {

        tabsAdapter.addTab(tag, drawable, fragment);

        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout tabContent = (RelativeLayout) mInflater.inflate(R.layout.tabcontent, null);
        tabContent.setId(tabId);
        ImageView icon = (ImageView) tabContent.findViewById(R.id.tab_icon);
        icon.setImageDrawable(drawable);
        ((TextView) tabContent.findViewById(R.id.tab_title)).setText(tabNameResId);
        tabContent.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Each call installs a new TabSwitchListener in place of the previous one, so a single
        // listener is active after initTabs.
        tabLayout.setOnTabSelectedListener(new TabSwitchListener<Fragment>());

        final TabLayout.Tab tab = tabLayout.newTab().setTag(tag).setCustomView(tabContent);

        // A long press gives haptic feedback and shows the tab's title as a toast next to the tab.
        tab.getCustomView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                showTabTitleToast(v, getString(tabNameResId));
                return true;
            }
        });
        // A click on an unselected tab selects it. Clicking the rooms tab again while it is
        // selected calls its onTabSelected once more on tablets, because
        // TabSwitchListener.onTabReselected does nothing.
        tab.getCustomView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tab.isSelected()) {
                    tab.select();
                } else if (app.isTablet() && tab.getTag().equals("rooms")) {
                    TabAdapter adapter = (TabAdapter) tabsAdapter.getItem(tab.getPosition());
                    if (adapter != null) {
                        adapter.onTabSelected();
                    }
                }
            }
        });
        tabLayout.addTab(tab);
    }

    /**
     * Shows text as a short toast centred horizontally on view, above it, or below it when the
     * view's top is closer to the screen top than the estimated toast height. Returns false
     * without showing anything for empty text. Example: view at x=0, y=200, width 216, height 96,
     * screen 1080 px wide, density 2.0, visible frame top 50. The estimate is 96 px and 200 ≥ 96,
     * so the toast goes above with x offset 108 − 540 = −432 and y offset 200 − 50 − 96 = 54.
     */
    public static boolean showTabTitleToast(View view, CharSequence text) {
        boolean shownToast = false;
        if (!TextUtils.isEmpty(text)) {
            final int[] screenPos = new int[2]; // origin is device display
            final Rect displayFrame = new Rect(); // includes decorations (e.g. status bar)
            view.getLocationOnScreen(screenPos);
            view.getWindowVisibleDisplayFrame(displayFrame);

            final Context context = view.getContext();
            final int width = view.getWidth();
            final int height = view.getHeight();
            // With CENTER_HORIZONTAL gravity the x offset counts from the screen centre, hence
            // midx minus half the screen width.
            final int midx = screenPos[0] + width / 2;
            final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            final int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS * context
                    .getResources().getDisplayMetrics().density);

            Toast tabTitleToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);

            // Both y offsets subtract displayFrame.top: screenPos counts from the display origin,
            // and the frame's top is where the window's visible area begins, below any status bar.
            boolean showBelow = screenPos[1] < estimatedToastHeight;
            if (showBelow) {
                // Show below
                tabTitleToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midx - screenWidth
                        / 2, screenPos[1] - displayFrame.top + height);
            } else {
                tabTitleToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midx - screenWidth
                        / 2, screenPos[1] - displayFrame.top - estimatedToastHeight);
            }

            tabTitleToast.show();
            shownToast = true;
        }
        return shownToast;
    }

    /**
     * Dispatches on the intent action, and only while logged in. A null or unknown action matches
     * none of the constant-first equals checks and does nothing.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (app.isLoggedIn()) {
            final String action = intent.getAction();
            if (ACTION_XMPP_MESSAGE.equals(action)) {
                Log.d(TAG, "onNewIntent#ACTION_MESSAGE");
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    final String contactUri = bundle.getString("com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI");
                    // On tablets the chat opens through the PauseHandler after 100 ms, while
                    // phones open it at once; both use the contact URI extra as the session id.
                    if (app.isTablet()) {
                        Message msg = handler.obtainMessage(MESSAGE_TYPE_STARTCHAT);
                        msg.obj = contactUri;
                        handler.sendMessageDelayed(msg, 100);
                    } else {
                        initiateChat(contactUri);
                    }
                }
            } else if (ACTION_NATIVE_CALL_PRIVILEGED.equals(action)) {
                String number = intent.getStringExtra("com.belrito.android.common.activity.MainActivity.EXTRA_REMOTE_CONTACT_URI");
                CallHelper helper = new CallHelper(this);
                int callOption = CallSettings.getInstance().getOutgoingCallOption();
                // Passes 5 as the call option when the intent's videocall extra is true, and the
                // configured outgoing call option otherwise.
                helper.makeVoiceCall(number, intent.getBooleanExtra("videocall", false) ? 5 : callOption);
            } else if (ACTION_VOICEMAIL.equals(action)) {
                CallHelper helper = new CallHelper(this);
                helper.makeVoicemailCall();
            } else if (ACTION_MISSED_CALLS.equals(action)) {
                // Missed-call intents open the history tab and cancel the missed-calls
                // notification.
                switchToCallLogTab();
                app.getAppNotificationManager().cancelMissedCallsNotification();
            } else if ("view_pending_list".equals(action)) {
                switchToMyRoomTab();
            }
        }
    }

    /**
     * Shows a progress dialog and runs the server queries on a worker thread. Locations are
     * checked only when push notifications are on, or VoIP mode is both enabled and active, and
     * the own number is known. Otherwise all three flags stay false and the plain exit
     * confirmation follows.
     */
    public void signOut() {
        ProgressActivity.showProgressDialog(this);

        // if push notification is enabled, check if anywhere/push services are
        // disabled for further prompting
        // to enable them again
        new Thread() {
            @Override
            public void run() {

                boolean hasDisabledBWA = false;
                boolean hasDisabledBWM = false;
                boolean hasDisabledRO = false;
                BroadWorksAnywhereLocData anywhereLocation = null;
                BroadWorksMobilityData mobilityData = null;
                CallForwardData roDataSet = null;

                // check if push notification is enabled
                if ((app.getUCConfiguration().arePushNotificationsEnabled())
                        || (app.getUCConfiguration().isVoipModeEnabled() && UCSharedPreference
                                .isVoipModeActive())) {

                    String ownNumber = CallSettings.getInstance().getOwnPhoneNumber(
                            MainActivity.this);
                    if (!TextUtils.isEmpty(ownNumber)) {

                        // check if anywhere location duplicates are disabled
                        try {
                            // Each lookup is separate. An XsiException leaves only its own flag
                            // false, and a null result or an active entry does not count as
                            // disabled.
                            anywhereLocation = BWLocationUtils
                                    .getDuplicateBWALocation(ownNumber);
                            if (anywhereLocation != null && !anywhereLocation.isActive()) {
                                hasDisabledBWA = true;
                            }
                        } catch (XsiException e) {
                            Log.e(TAG, "", e);
                        }

                        // check if mobility location duplicates are disabled
                        try {
                            mobilityData = BWLocationUtils.getDuplicateBWMData(ownNumber);
                            if (mobilityData != null && !mobilityData.isActive()) {
                                hasDisabledBWM = true;
                            }
                        } catch (XsiException e) {
                            Log.e(TAG, "", e);
                        }

                        // check if remote office location duplicates are disabled
                        try {
                            roDataSet = BWLocationUtils.getDuplicateROLocation(ownNumber);
                            // A remote office entry also needs a forward number to count, because
                            // re-enabling it later reuses that number.
                            if (roDataSet != null && !roDataSet.isActive()
                                    && !TextUtils.isEmpty(roDataSet.getForwardNumber())) {
                                hasDisabledRO = true;
                            }
                        } catch (XsiException e) {
                            Log.e(TAG, "", e);
                        }
                    }
                }

                // The results go to the UI thread together with the fetched data objects, so
                // confirming can re-enable exactly those services.
                handleLogOut(hasDisabledBWA, hasDisabledBWM, hasDisabledRO, anywhereLocation,
                        mobilityData, roDataSet);
            }

        }.start();
    }

    /**
     * Builds the sign-out dialog on the UI thread from the three flags. Each combination picks a
     * message naming one, two or three services; if formatting with arguments throws, the
     * unformatted string is used. With no flags it is a plain OK/cancel exit confirmation.
     */
    private void handleLogOut(final boolean hasDisabledBWA, final boolean hasDisabledBWM,
            final boolean hasDisabledRO, final BroadWorksAnywhereLocData anywhereLocation,
            final BroadWorksMobilityData mobilityData, final CallForwardData dataSet) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ProgressActivity.hideProgressDialog(MainActivity.this);

                StringBuilder exitconfirm = new StringBuilder();

                if (hasDisabledBWA && hasDisabledBWM && hasDisabledRO) {
                    try {
                        exitconfirm.append(getString(
                                R.string.push_notification_logout_enable_all,
                                getString(R.string.callsettings_broadworks_anywhere),
                                getString(R.string.mobility_enabled),
                                getString(R.string.callsettings_remote_office)));
                    } catch (Exception e) {
                        exitconfirm
                                .append(getString(R.string.push_notification_logout_enable_all));
                    }
                } else if (hasDisabledBWA && hasDisabledBWM) {
                    try {
                        exitconfirm.append(getString(
                                R.string.push_notification_logout_enable_both,
                                getString(R.string.callsettings_broadworks_anywhere),
                                getString(R.string.mobility_enabled)));
                    } catch (Exception e) {
                        exitconfirm
                                .append(getString(R.string.push_notification_logout_enable_both));
                    }
                } else if (hasDisabledBWA && hasDisabledRO) {
                    try {
                        exitconfirm.append(getString(
                                R.string.push_notification_logout_enable_both,
                                getString(R.string.callsettings_broadworks_anywhere),
                                getString(R.string.callsettings_remote_office)));
                    } catch (Exception e) {
                        exitconfirm
                                .append(getString(R.string.push_notification_logout_enable_both));
                    }
                } else if (hasDisabledBWM && hasDisabledRO) {
                    try {
                        exitconfirm.append(getString(
                                R.string.push_notification_logout_enable_both,
                                getString(R.string.mobility_enabled),
                                getString(R.string.callsettings_remote_office)));
                    } catch (Exception e) {
                        exitconfirm
                                .append(getString(R.string.push_notification_logout_enable_both));
                    }
                } else if (hasDisabledBWA) {
                    try {
                        exitconfirm.append(getString(
                                R.string.push_notification_logout_enable_one,
                                getString(R.string.callsettings_broadworks_anywhere)));
                    } catch (Exception e) {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_one));
                    }
                } else if (hasDisabledBWM) {
                    try {
                        exitconfirm.append(getString(
                                R.string.push_notification_logout_enable_one,
                                getString(R.string.mobility_enabled)));
                    } catch (Exception e) {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_one));
                    }
                } else if (hasDisabledRO) {
                    try {
                        exitconfirm.append(getString(
                                R.string.push_notification_logout_enable_one,
                                getString(R.string.callsettings_remote_office)));
                    } catch (Exception e) {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_one));
                    }
                } else {
                    exitconfirm.append(getString(R.string.exitconfirm));
                }

                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(MainActivity.this);
                // Disconnect-only action; with no flags it is what the positive button does.
                DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        disconnectFromServer();
                    }
                };
                int positiveButtonTextId;
                if (!hasDisabledBWA && !hasDisabledBWM && !hasDisabledRO) {
                    positiveButtonTextId = R.string.ok;
                } else {
                    positiveButtonTextId = R.string.push_notification_enable_confirm;
                    // The neutral button gets the disconnect-only listener before the variable is
                    // reassigned below. Declining therefore leaves the services as they are and
                    // still signs out.
                    builder.setNeutralButton(R.string.push_notification_enable_deny, positiveButtonListener);

                    // if anywhere/push services should also be enabled on
                    // confirm, add it by overriding the positive button
                    positiveButtonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The re-enable requests run on their own thread, each in its own try
                            // so one failure does not stop the others, and the disconnect follows
                            // after all three.
                            new Thread() {
                                public void run() {
                                    XsiRequestManager xsiManager = ClientCommonApplication
                                            .getInstance().getXsiRequestManager();
                                    if (hasDisabledBWA) {
                                        try {
                                            // The fetched objects are switched to active and sent
                                            // back, keeping the rest of their settings.
                                            anywhereLocation.setActive(true);
                                            xsiManager.putBroadWorksAnywhereLocServicesRequest(
                                                    anywhereLocation.getTelephoneNumber(),
                                                    anywhereLocation);

                                        } catch (Exception e) {
                                            Log.e(TAG, "", e);
                                        }
                                    }
                                    if (hasDisabledBWM) {
                                        try {
                                            mobilityData.setActive(true);
                                            xsiManager.putBroadWorksMobilityServicesRequest(
                                                    mobilityData,
                                                    CallSettings.getInstance()
                                                            .isBroadWorksVersionAbove20());

                                        } catch (Exception e) {
                                            Log.e(TAG, "", e);
                                        }
                                    }
                                    if (hasDisabledRO) {
                                        try {
                                            // Remote office is sent as a new CallForwardData with
                                            // the flag set, keeping the old forward number,
                                            // ring-splash setting and ring count.
                                            CallForwardData enabledDataSet = new CallForwardData(
                                                    true,
                                                    dataSet.getForwardNumber(),
                                                    dataSet.isRingSplashEnabled(),
                                                    dataSet.getNbRings());
                                            xsiManager.putCallForwardServicesRequest(
                                                    205,
                                                    enabledDataSet);
                                        } catch (XsiException e) {
                                            Log.e(TAG, "Can't handle remote office data", e);
                                        }
                                    }

                                    disconnectFromServer();
                                }
                            }.start();
                            dialog.dismiss();
                        }
                    };
                }
                builder.setMessage(exitconfirm.toString())
                        .setTitle(R.string.signout)
                        .setPositiveButton(positiveButtonTextId, positiveButtonListener)
                        .setNegativeButton(R.string.cancel, null);

                // Cancel has no listener, so it only closes the dialog and the session continues.
                builder.build().show();
            }
        });
    }

    /**
     * Asks every tab to clear its data, opens LoginActivity with the logout action as a single-top
     * activity, and finishes this activity.
     */
    private void disconnectFromServer() {
        Log.d(TAG, "[reconnect] disconnectFromServer");
        clear();
        Intent logoutIntent = IntentUtils.createSingleTopActivityIntent(
                MainActivity.this, LoginActivity.class);
        logoutIntent.setAction("com.belrito.android.common.activity.LoginActivity.ACTION_LOGOUT");

        startActivity(logoutIntent);
        finish();
        Log.d(TAG, "[reconnect] disconnectFromServer finish");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle is asked first, so the home button opens or closes the drawer before
        // any menu item id is checked.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.pre_webrtc) {
            Intent intent = new Intent(this, WebRtcSettingsActivity.class);
            startActivity(intent);
        }
        if (item.getItemId() == R.id.new_chat_single) {
            startNewSingleChat();
            return true;
        } else if (item.getItemId() == R.id.new_chat_group) {
            startNewGroupChatChooser(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void startNewSingleChat() {
        // The picked contact comes back in onActivityResult under PICK_SINGLE_CHAT_PARTICIPANT.
        Intent intent = new Intent(this, SingleChatChooserActivity.class);
        startActivityForResult(intent, PICK_SINGLE_CHAT_PARTICIPANT);
    }

    private void handleAboutButton() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    private void handleSettingsButton() {
        Intent intent = new Intent(this, PreferencesActivity.class);
        startActivity(intent);
    }

    @Override
    public void onUpdateGroup(int groupId, ArrayList<String> contacts) {
        // Opens the group editor with the group id and the ids of its current members; onEditGroup
        // builds that list from contact ids.
        Intent intent = new Intent(this, ContactGroupActivity.class);
        intent.putExtra("GROUP_ID_EXTRA", groupId);
        intent.putExtra("IN_GROUP_BUDDIES", contacts);
        startActivity(intent);
    }

    @Override
    public void onCreateNewGroup() {
        startActivity(new Intent(this, ContactGroupActivity.class));
    }

    @Override
    public void startNewGroupChatChooser(ChatBean currentChatBean) {
        // A null bean means a new group chat, a bean means adding people to that chat.
        // onMultipleParticipantsChosen later tells the cases apart by whether the result carries a
        // session id.
        Intent intent = GroupChatChooserActivity.newIntent(this, currentChatBean);
        startActivityForResult(intent, PICK_GROUP_CHAT_PARTICIPANTS);
    }

    private void handlePresenceButton() {
        Intent presenceEditIntent = new Intent(this, PresenceEditActivity.class);
        startActivity(presenceEditIntent);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in layers. A registered listener may consume it; otherwise the top panel
        // fragment is popped. With no fragment to pop, a tab other than the first switches to the
        // first tab, and only on the first tab does the task move to the background, if an
        // attached contacts tab allows it. An active chooser is then cleared. Example: on history
        // with an empty panel, back selects tab 0 and the app stays open.
        if (backPressedListener == null || !backPressedListener.onBackPressed()) {
            if (!panelController.popFragment()) {
                if (canGoToBackground()) {
                    Fragment contactTab = tabsAdapter
                            .getItemByTag("contacts");
                    if (contactTab != null && contactTab.isAdded()) {
                        if (((ContactTabFragment) contactTab).canGoBackground()) {
                            moveTaskToBack(true);
                        }
                    } else {
                        moveTaskToBack(true);
                    }
                }
            }
            if (mode.isModeChooser()) {
                resetModeChooser();
                updateCurrentCalls();
            }
            supportInvalidateOptionsMenu();
            ContextUtils.hideSoftInput(this, getCurrentFocus());
        }
    }

    /**
     * Clearing the mode has to be followed by rebuilding the tabs, because chooser mode left out
     * the chat and rooms tabs.
     */
    private void resetModeChooser() {
        mode.resetModeChooser();
        initTabs();
    }

    /**
     * Has a side effect. When a tab other than the first is selected, it selects tab 0 and answers
     * false; it answers true only when the first tab was already selected.
     */
    public boolean canGoToBackground() {
        boolean canGo = false;

        if (tabLayout.getSelectedTabPosition() > 0) {
            tabLayout.getTabAt(0).select();
        } else {
            canGo = true;
        }

        return canGo;
    }

    @Override
    protected void onDestroy() {
        // Removes the listeners and the notifiable registered in the constructor and onCreate,
        // stops the call overlay service and closes any progress dialog. An exception from the
        // base class's onDestroy is swallowed.
        Log.d(TAG, "[reconnect] onDestroy");
        MockMSRPChatManager.getInstance().removeChatModificationListener(this);
        stopService(new Intent(this, NativeCallOverlayService.class));
        dismissDialogs();
        app.getXmppManager().unregisterChatListener(XMPPChatManagerUIListener.getInstance(this));
        app.getAppNotificationManager().removeMessageNotifiable(messageNotifiable);
        connectionManager.removeConnectionEventListener(this);
        ownAvatarManager.removeOwnAvatarChangedListener(this);
        app.getOwnPresenceManager().removeOwnPresenceChangedListener(this);
        try {
            super.onDestroy();
        } catch (Exception e) {
            // exceptions from super.onDestroy() are ignored
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A lost session sends the user to LauncherActivity and ends this activity. Otherwise the
        // selected tab is refreshed, and a language change made elsewhere is applied. The rooms
        // icon is matched to whether the own room is joined, and the connection manager is asked
        // to update the network state.
        if (!app.isLoggedIn()) {
            Intent launcherIntent = IntentUtils.createSingleTopActivityIntent(
                    MainActivity.this, LauncherActivity.class);
            startActivity(launcherIntent);
            finish();
        } else {
            refresh();
            String currentAppLanguage = UCSharedPreference.getLanguage();
            if (!currentAppLanguage.equals(usedLanguage)) {
                usedLanguage = currentAppLanguage;
                onLanguageChanged();
            }

            updateRoomsTab(MockMSRPChatManager.getInstance().isOwnRoomJoined());

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            connectionManager.forceUpdateNetworkState();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each reminder flag is cleared before its dialog is started, so the dialog is not started
        // again if onStart runs while it is still open.
        if (UCSharedPreference.shouldShowAnywhereReminder()
                && app.getUCConfiguration().isBroadworksAnywhereMandatory()) {

            UCSharedPreference.setShowAnywhereReminder(false);
            createAnywhereRemindDialog();
        }

        if (UCSharedPreference.shouldShowWelcomeDialog()
                && app.getUCConfiguration().isWelcomeDialogEnabled()) {

            UCSharedPreference.setShowWelcomeDialog(false);
            createWelcomeDialog();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Posting the call update right after resume() refreshes the calls strip on every return
        // to the screen, including changes made while paused.
        handler.resume();
        updateCurrentCalls();
        switchConnectivityBar();

        // A recorded emergency number while SIP is connected brings up the Wi-Fi dialog; otherwise
        // the recorded number is discarded.
        if (!TextUtils.isEmpty(app.getLastEmergencyNumber()) && app.isSipConnected()) {
            Intent dialogIntent = new Intent(this, DialogActivity.class);
            dialogIntent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "WIFI_DIALOG");
            dialogIntent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
            startActivity(dialogIntent);
        } else {
            app.setLastEmergencyNumber(null);
        }
        // Paired with onPause, which removes this listener before pausing the handler.
        app.getXsiCallManager().setTriggerUIListener(triggerXsiUiListener);
        app.getXsiCallManager().initXsiCallLogic();
    }

    @Override
    protected void onPause() {
        app.getXsiCallManager().removeTriggerUIListener();
        handler.pause();
        super.onPause();
    }

    @Override
    public void onScreenSharingInfoReceived(ChatBean chatBean) {
        // Goes through the handler with the chat's session id, so it is processed in order with
        // the other chat messages.
        Message msg = handler.obtainMessage(MESSAGE_TYPE_UPDATE_USS);
        msg.obj = chatBean.getSessionId();
        handler.sendMessage(msg);
    }

    /**
     * Acts only when the communication fragment is the top panel entry; it is shown again and
     * given the chat found for the session id.
     */
    private void onUSSUpdated(String sessionId) {
        final ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(sessionId);
        Log.d(TAG, "[screen-sharing] onScreenSharingInfoReceived " + sessionId);
        if (panelController.isLast("COMMUNICATION_FRAGMENT_TAG")) {
            CommunicationFragment fragment = getCommunicationFragment();
            if (fragment != null) {
                panelController.showFragment("COMMUNICATION_FRAGMENT_TAG");
                fragment.handleScreenSharingInfoReceived(chatBean);
            }
        }
    }

    private void createAnywhereRemindDialog() {
        // Started from the application context, which requires FLAG_ACTIVITY_NEW_TASK; the extra
        // selects the dialog type.
        Intent dialogIntent = new Intent(app, DialogActivity.class);
        dialogIntent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "ANYWHERE DIALOG");
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
        app.startActivity(dialogIntent);
    }

    private void createWelcomeDialog() {
        Intent dialogIntent = new Intent(app, DialogActivity.class);
        dialogIntent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "WELCOME_DIALOG");
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
        app.startActivity(dialogIntent);
    }

    private void showXmppConnectDialog() {
        // Posted to the UI thread so it can be called from any thread. An earlier progress dialog
        // is closed first, and the new one cannot be cancelled by the user; it stays until
        // dismissDialogs runs on a connectivity change or in onDestroy.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialogs();
                xmppConnectDialog = new ProgressDialog(MainActivity.this);
                xmppConnectDialog.setCancelable(false);
                xmppConnectDialog.setMessage(getString(R.string.connecting));
                xmppConnectDialog.show();
            }
        });
    }

    private void showXmppDisconnectDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialogs();
                xmppDisconnectDialog = new ProgressDialog(MainActivity.this);
                xmppDisconnectDialog.setCancelable(false);
                xmppDisconnectDialog.setMessage(getString(R.string.disconnecting));
                xmppDisconnectDialog.show();
            }
        });
    }

    /**
     * A reference is cleared only when that dialog was showing. A dialog that is not showing keeps
     * its reference until the next show method replaces it.
     */
    private void dismissDialogs() {
        if (xmppConnectDialog != null && xmppConnectDialog.isShowing()) {
            xmppConnectDialog.dismiss();
            xmppConnectDialog = null;
        }
        if (xmppDisconnectDialog != null && xmppDisconnectDialog.isShowing()) {
            xmppDisconnectDialog.dismiss();
            xmppDisconnectDialog = null;
        }
    }

    /**
     * Posted to the UI thread. A connectivity change refreshes the warning bar and closes any XMPP
     * progress dialog. When XMPP is not connected, an attached rooms tab is also told the own room
     * was left.
     */
    private void handleConnectivityChange() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switchConnectivityBar();
                dismissDialogs();

                Fragment roomsTab = tabsAdapter
                        .getItemByTag("rooms");
                if (roomsTab != null && roomsTab.isAdded() && !app.isXmppConnected()) {
                    ((RoomsTabFragment) roomsTab).onOwnRoomLeft();
                }
            }
        });
    }

    @Override
    public void onConnectivityChange() {
        handleConnectivityChange();
    }

    @Override
    public void onLogoutXmppOnlyStarted() {
        showXmppDisconnectDialog();
    }

    @Override
    public void onLoginXmppOnlyStarted() {
        showXmppConnectDialog();
    }

    /**
     * Both XMPP-only results reuse the connectivity handling to clear the progress dialog and
     * refresh the bar, then show a toast.
     */
    @Override
    public void onXmppOnlyConnectFailed() {
        handleConnectivityChange();
        BackgroundToast.show(this, getString(R.string.xmpp_failed_to_connect));
    }

    @Override
    public void onXmppOnlyConnect() {
        handleConnectivityChange();
        BackgroundToast.show(this, getString(R.string.xmpp_connected));
    }

    private void switchConnectivityBar() {
        // Picks one warning by priority. Outgoing-call trouble (SIP active but not connected)
        // beats incoming-call trouble (push enabled but push disconnected), and each can be
        // combined with a chat warning (XMPP enabled, not connected, and no chat push). Example:
        // SIP active but unregistered, and XMPP down without chat push, gives
        // chat_calls_unavailable and ACTION_CHAT_AND_CALLS_UNAVAILABLE.
        boolean toShowCallsWarning = app.isSipActive() && !app.isSipConnected();
        // The incoming-call warning is suppressed whenever the calls warning applies, since that
        // one already covers calls.
        boolean toShowIncomingCallsWarning = !toShowCallsWarning
                && app.getUCConfiguration().arePushNotificationsEnabled()
                && app.arePNDisconnected();
        boolean toShowChatWarning = app.isXmppEnabled() && !app.isXmppConnected()
                && !app.arePNForChatConnected();
        int messageResId = 0;

        Intent connectionStatusIntent = new Intent(app, NotificationService.class);

        if (toShowCallsWarning && toShowChatWarning) {
            messageResId = R.string.chat_calls_unavailable;
            connectionStatusIntent.setAction("ACTION_CHAT_AND_CALLS_UNAVAILABLE");
        } else if (toShowCallsWarning) {
            messageResId = R.string.calls_unavailable;
            connectionStatusIntent.setAction("ACTION_CALLS_UNAVAILABLE");
        } else if (toShowIncomingCallsWarning && toShowChatWarning) {
            messageResId = R.string.chat_incoming_calls_unavailable;
            connectionStatusIntent
                    .setAction("ACTION_CHAT_AND_INCOMING_CALLS_UNAVAILABLE");
        } else if (toShowIncomingCallsWarning) {
            messageResId = R.string.incoming_calls_unavailable;
            connectionStatusIntent.setAction("ACTION_INCOMING_CALLS_UNAVAILABLE");
        } else if (toShowChatWarning) {
            messageResId = R.string.chat_unavailable;
            connectionStatusIntent.setAction("ACTION_CHAT_UNAVAILABLE");
        } else {
            connectionStatusIntent.setAction("ACTION_CHAT_AND_CALLS_AVAILABLE");
        }
        // NotificationService is told the outcome every time, including the all-available case.
        app.startService(connectionStatusIntent);

        // A message id of 0 means no warning, which hides the bar and clears its label.
        if (messageResId == 0) {
            hideConnectivityBar();
        } else {
            showConnectivityBar(messageResId);
        }
    }

    private void showConnectivityBar(int messageResId) {
        connectivity_bar.setVisibility(View.VISIBLE);
        connectivity_label.setText(messageResId);
    }

    private void hideConnectivityBar() {
        connectivity_bar.setVisibility(View.GONE);
        connectivity_label.setText("");
    }

    /**
     * Asks every existing tab fragment to drop its data; an exception in one tab is ignored so the
     * rest still clear.
     */
    private void clear() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (String tag : tabsAdapter.getTabs().keySet()) {
                    TabAdapter adapter = (TabAdapter) tabsAdapter.getItemByTag(tag);
                    if (adapter != null) {
                        try {
                            adapter.onClear();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onLanguageChanged() {
        // Only tab fragments that implement OnLanguageChangedListener are notified. The drawer
        // texts and the sign-out label are re-read, and the menu is rebuilt to pick up the new
        // strings.
        for (String tag : tabsAdapter.getTabs().keySet()) {
            TabAdapter adapter = (TabAdapter) tabsAdapter.getItemByTag(tag);
            if (adapter != null && adapter instanceof OnLanguageChangedListener) {
                OnLanguageChangedListener ts = (OnLanguageChangedListener) adapter;
                ts.onLanguageChanged();
            }
        }

        if (leftDrawerAdapter != null) {
            leftDrawerAdapter.notifyDataSetChanged();
        }
        if (leftDrawerSignOutLabel != null) {
            leftDrawerSignOutLabel.setText(R.string.signout);
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Refreshes the currently visible list of items
     */
    public void refresh() {
        // The selected tab's tag picks the fragment; a tab whose fragment has not been created yet
        // is skipped.
        String tag = (String) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();

        if (tabsAdapter.getTabByTag(tag) != null) {
            TabAdapter adapter = (TabAdapter) tabsAdapter.getItemByTag(tag);
            if (adapter != null) {
                adapter.onRefresh();
            }
        }
    }

    /**
     * Informs its active tab to be refreshed according to new view orientation.
     * 
     * @param orientation Configuration.ORIENTATION_PORTRAIT or
     *            Configuration.ORIENTATION_LANDSCAPE
     */
    public void changeViewOrientation(int orientation) {
        // Forwards the orientation to each existing tab fragment that passes the interface check;
        // an exception from one tab is ignored.
        for (String tag : tabsAdapter.getTabs().keySet()) {
            TabAdapter adapter = (TabAdapter) tabsAdapter.getItemByTag(tag);
            if (adapter != null && adapter instanceof OnLanguageChangedListener) {
                try {
                    adapter.onChangeViewOrientation(orientation);
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public void supportInvalidateOptionsMenu() {
        // Posts the invalidation to the pager's queue, which defers the menu rebuild until the
        // current UI work is done; it does nothing while viewPager is still null.
        if (viewPager != null) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.super.supportInvalidateOptionsMenu();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The WebRTC settings item is kept only when WebRTC is enabled and the build is
        // debuggable.
        if (!app.getTPJniManager().WebRTCisEnabled() || !app.isDebuggable()) {
            MenuItem webRtcSettingsMenu = menu.findItem(R.id.pre_webrtc);
            if (webRtcSettingsMenu != null) {
                menu.removeItem(R.id.pre_webrtc);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Besides preparing the menu, this keeps the surrounding UI in line with the panel. On
        // tablets the full-screen button shows only while the communication fragment is on top,
        // its icon following the left panel, and the header hides during a call; otherwise the
        // left panel returns. On phones the drawer is locked while a visible communication
        // fragment or the chooser covers the tabs. Answering false while logged out keeps the menu
        // hidden.
        boolean prepared = false;
        if (app.isLoggedIn()) {

            if (app.isTablet()) {
                if (panelController.isLast("COMMUNICATION_FRAGMENT_TAG")
                        && getCommunicationFragment() != null) {
                    fullScreenButton.setVisibility(View.VISIBLE);

                    View leftPanel = findViewById(R.id.left_panel);
                    if (leftPanel.getVisibility() == View.VISIBLE) {
                        fullScreenButton
                                .setImageResource(R.drawable.action_expand_left_selector);
                    } else {
                        fullScreenButton
                                .setImageResource(R.drawable.action_shrink_left_selector);
                    }

                    if (getCommunicationFragment().isCallFragmentVisible()) {
                        header.setVisibility(View.GONE);
                    } else {
                        header.setVisibility(View.VISIBLE);
                    }
                } else {
                    fullScreenButton.setVisibility(View.GONE);
                    findViewById(R.id.left_panel).setVisibility(View.VISIBLE);
                    findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
                    header.setVisibility(View.GONE);
                }
            } else if (panelController.hasFragments()
                    && ((getCommunicationFragment() != null && getCommunicationFragment()
                            .isVisible()) || mode.isModeChooser())) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            if (mode.isModeChooser()) {
                updatePresenceIcon(false);
            } else {
                updatePresenceIcon(true);
            }

            prepared = super.onPrepareOptionsMenu(menu);
        }

        return prepared;
    }

    public void setHeaderIcon(int iconId) {
        // -1 hides the icon but keeps its space (INVISIBLE); tablet layout only.
        if (iconId != -1) {
            header_icon.setVisibility(View.VISIBLE);
            header_icon.setImageResource(iconId);
        } else {
            header_icon.setVisibility(View.INVISIBLE);
        }
    }

    public void setHeaderBadge(int badgeId) {
        // -1 takes the badge out of the layout (GONE).
        if (badgeId != -1) {
            header_badge.setVisibility(View.GONE);
            header_badge.setImageResource(badgeId);
            header_badge.setVisibility(View.VISIBLE);
        } else {
            header_badge.setVisibility(View.GONE);
        }
    }

    public void setHeaderTitle(String title) {
        header_title.setVisibility(View.GONE);
        header_title.setText(title);
        header_title.setVisibility(View.VISIBLE);
    }

    public void setHeaderCount(String count) {
        // An empty string hides the count; count must not be null.
        if (count.isEmpty()) {
            header_count.setVisibility(View.GONE);
        } else {
            header_count.setVisibility(View.GONE);
            header_count.setText(count);
            header_count.setVisibility(View.VISIBLE);
        }
    }

    private void updatePresenceIcon(boolean showPresenceIcon) {

        // Refreshes the navigation icon and the drawer's own-presence header. The icon combines
        // the drawer button with the own status when XMPP is on, or with the logo when it is off.
        // It is removed entirely when showPresenceIcon is false, as in chooser mode. The drawer
        // header is refreshed in both cases.
        int status = app.getOwnPresenceManager().getStatus();
        int statusIcon = ResUtils.getStatusActionResId(status);
        if (showPresenceIcon) {
            Drawable drawerIcon;
            if (app.isXmppEnabled()) {
                drawerIcon = createDrawerIcon(statusIcon);
            } else {
                drawerIcon = createDrawerIcon(R.drawable.logo_top);
            }
            toolbar.setNavigationIcon(drawerIcon);
        } else {
            toolbar.setNavigationIcon((Drawable) null);
        }
        ownAvatarManager.setOwnAvatar(ownAvatarImageView);
        UserProfileData userProfileData = app.getUserProfileData();
        if (userProfileData != null) {
            ownNameTextView.setText(userProfileData.getName());
        } else {
            ownNameTextView.setText("");
        }
        ownPresenceTextView.setCompoundDrawablesWithIntrinsicBounds(statusIcon, 0, 0, 0);
        ownPresenceTextView.setText(ResUtils.getXMPPStatusText(this, status));
        ownMessageTextView.setText(ownPresenceManager.getMessage());
    }

    private LayerDrawable createDrawerIcon(int iconId) {
        // Stacks the drawer button and the given icon in one LayerDrawable; layer 1 is inset from
        // the left by viewOffsetLarge so the icon sits beside the button. Both drawables must be
        // BitmapDrawables because of the casts, and LEFT gravity draws each at its own size rather
        // than stretched to the layer bounds.
        BitmapDrawable hamburger = (BitmapDrawable) ContextCompat.getDrawable(this,
                R.drawable.sidebar_menu_button);
        hamburger.setGravity(Gravity.LEFT);
        BitmapDrawable statusIcon = (BitmapDrawable) ContextCompat.getDrawable(this, iconId);
        statusIcon.setGravity(Gravity.LEFT);
        Drawable[] drawableArray = {hamburger, statusIcon};
        LayerDrawable layerDraw = new LayerDrawable(drawableArray);
        layerDraw.setLayerInset(1,
                ContextUtils.translateDimensionToPixels(this, R.dimen.viewOffsetLarge), 0, 0, 0);
        return layerDraw;
    }

    @Override
    public void onDialpadOverflowEvent(int command) {
        // The overflow menu fragment is removed before any command runs. Command 0 runs
        // handleCallPull and 1 runs handleCallParkRetrieve. Command 2 runs handleSwitchVoipMode on
        // a worker thread and then refreshes the dialpad's VoIP state. Any other value only closes
        // the overflow.
        DialpadTabFragment dialpadFragment = (DialpadTabFragment) tabsAdapter
                .getItemByTag("call");
        if (dialpadFragment != null) {
            dialpadFragment.removeMenuOverflowFragment();
        }

        switch (command) {
            case 0:
                handleCallPull();
                break;
            case 1:
                handleCallParkRetrieve();
                break;
            case 2:
                Thread switchVoip = new Thread() {
                    @Override
                    public void run() {
                        handleSwitchVoipMode();

                        DialpadTabFragment dialpadFragment = (DialpadTabFragment) tabsAdapter
                                .getItemByTag("call");
                        if (dialpadFragment != null) {
                            dialpadFragment.updateVoipModeState();
                        }
                    }
                };
                switchVoip.start();
                break;
        }
    }

    @Override
    public void onStartChatEvent(AbstractContact contact) {
        // XMPP contacts open a chat directly. Extended contacts use their first JID, reusing a
        // known XMPP contact or creating a temporary one; a contact with no JIDs, or a null
        // contact, opens nothing.
        if (contact != null) {
            if (contact instanceof XMPPContact) {
                onCreateChat((XMPPContact) contact);
            } else if (contact instanceof ExtendedContact) {

                XMPPContact xmppContact = null;
                ArrayList<String> jidList = ((ExtendedContact) contact).getJidList();
                if (!jidList.isEmpty()) {
                    xmppContact = app.getXmppContactManager().findContactByXmppUri(
                            jidList.get(0));
                    if (xmppContact == null) {
                        xmppContact = app.getXmppContactManager().createTempXmppContact(
                                (ExtendedContact) contact);
                    }
                }
                if (xmppContact != null) {
                    onCreateChat(xmppContact);
                }
            }
        }
    }

    @Override
    public void onChatEvent() {
        switchToChatTab();
    }

    @Override
    public void onPresenceChanged() {
        // Posted to the UI thread; rebuilding the menu refreshes the presence icon through
        // onPrepareOptionsMenu.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                supportInvalidateOptionsMenu();
            }
        });
    }

    public void updateNewMessageCount(int count) {
        // Updates the chat tab badge, which is made invisible at zero so the tab's layout does not
        // shift but still gets the number. The message counters of an open call fragment and of
        // the call control are updated too.
        TabLayout.Tab chatTab = tabsAdapter
                .getTabByTag("im");
        if (chatTab != null) {
            TextView badge = (TextView) chatTab.getCustomView().findViewById(R.id.tab_badge);
            if (badge != null) {
                if (count > 0) {
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.INVISIBLE);
                }
                badge.setText("" + count);
            }

        }

        CommunicationFragment communicationFragment = getCommunicationFragment();
        if (communicationFragment != null) {
            if (communicationFragment.getCallFragment() != null) {
                communicationFragment.getCallFragment().updateMessageCount();
            }
            CallControlBase callControl = communicationFragment.getCallControl();
            if (callControl != null) {
                callControl.updateMessageCount(count);
            }

        }
    }

    public void updateVMCount(int count) {
        // The voicemail count goes on the dialpad tab badge, and the dialpad fragment refreshes
        // its voicemail notice; both are skipped when there is no dialpad tab.
        TabLayout.Tab dialpadTab = tabsAdapter
                .getTabByTag("call");
        if (dialpadTab != null) {
            TextView badge = (TextView) dialpadTab.getCustomView().findViewById(R.id.tab_badge);
            if (badge != null) {
                if (count > 0) {
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.INVISIBLE);
                }
                badge.setText("" + count);
            }
            DialpadTabFragment dialpadFragment = (DialpadTabFragment) tabsAdapter
                    .getItemByTag("call");
            if (dialpadFragment != null) {
                dialpadFragment.updateVMNotification();
            }
        }

    }

    public void updateMissedCallsCount(int count) {
        // The missed-call count goes on the history tab badge, hidden at zero.
        TabLayout.Tab calllogsTab = tabsAdapter
                .getTabByTag("history");
        if (calllogsTab != null) {
            TextView badge = (TextView) calllogsTab.getCustomView().findViewById(R.id.tab_badge);
            if (badge != null) {
                if (count > 0) {
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.INVISIBLE);
                }
                badge.setText("" + count);
            }
        }
    }

    public void updateGuestCount(final int count) {
        // Posted to the UI thread so it can be called from any thread; callers pass the number of
        // pending guests.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TabLayout.Tab roomsTab = tabsAdapter
                        .getTabByTag("rooms");
                if (roomsTab != null) {
                    TextView badge = (TextView) roomsTab.getCustomView().findViewById(R.id.tab_badge);
                    if (badge != null) {
                        if (count > 0) {
                            badge.setVisibility(View.VISIBLE);
                        } else {
                            badge.setVisibility(View.INVISIBLE);
                        }
                        badge.setText("" + count);
                    }
                }
            }
        });
    }

    public void switchToChatTab() {
        tabsAdapter.setCurrentTab("im");
    }

    public void switchToChatTabIncall() {
        tabsAdapter.setCurrentTab("im");
    }

    public void switchToCallLogTab() {
        tabsAdapter.setCurrentTab("history");
    }

    private void switchToMyRoomTab() {
        // Switches only when a rooms fragment exists, then asks it to show the own room.
        Fragment tabFragment = tabsAdapter
                .getItemByTag("rooms");
        if (tabFragment != null && tabFragment instanceof RoomsTabFragment) {
            tabsAdapter.setCurrentTab("rooms");
            ((RoomsTabFragment) tabFragment).switchToMyRoom();
        }
    }

    @Override
    public void onDialpadNumberUpdated(String number) {
        // Dialpad input matters here only in chooser mode, where it becomes the chooser's number.
        if (mode.isModeChooser()) {
            updateContactChooserFragmentNumber(number);
        }
    }

    @Override
    public void viewContactDetail(AbstractContact contact) {
        // TODO: remove the hierarchy between activities and fragment.
        // It should not be the
        // activity the one that makes operations in a fragment and calls
        // changeFragment method.
        if (mode.isModeChooser()) {
            updateContactChooserFragmentContactInfo(contact);
        } else if (panelController.contains("CONTACT_DETAIL_FRAGMENT_TAG")) {
            ViewContactFragment fragment = (ViewContactFragment) panelController
                    .showFragment("CONTACT_DETAIL_FRAGMENT_TAG");
            fragment.updateContact(contact);
        } else {
            panelController.showFragment("CONTACT_DETAIL_FRAGMENT_TAG",
                    ViewContactFragment.newInstance(contact, this));
        }
    }

    @Override
    public void viewDirectoryContactDetail(ContactInfo listDataEntry) {
        // TODO: remove the hierarchy between activities and fragment.
        // It should not be the
        // activity the one that makes operations in a fragment and calls
        // changeFragment method.
        if (mode.isModeChooser()) {
            updateContactChooserFragmentContactInfo(listDataEntry);
        } else if (panelController.contains("DIRECTORY_CONTACT_FRAGMENT_TAG")) {
            ViewDirectoryContactFragment fragment = (ViewDirectoryContactFragment) panelController
                    .showFragment("DIRECTORY_CONTACT_FRAGMENT_TAG");
            fragment.updateContactInfo(listDataEntry);
        } else {
            panelController.showFragment("DIRECTORY_CONTACT_FRAGMENT_TAG",
                    ViewDirectoryContactFragment.newInstance(listDataEntry, this));
        }
    }

    @Override
    public void onShowCallLogContactCard(OnDeleteCallLogsListener callLogChangedListener,
            CallLogInfo dataEntry) {
        // Same three-way choice as viewContactDetail, for call log entries; the delete listener is
        // passed along for the card's delete actions.
        if (mode.isModeChooser()) {
            updateContactChooserFragmentContactInfo(dataEntry);
        } else if (panelController.contains("CALL_LOG_CONTACT_CARD_FRAGMENT_TAG")) {
            ViewCallLogContactFragment fragment = (ViewCallLogContactFragment) panelController
                    .showFragment("CALL_LOG_CONTACT_CARD_FRAGMENT_TAG");
            fragment.updateCallLogInfo(dataEntry, callLogChangedListener);
        } else {
            panelController.showFragment("CALL_LOG_CONTACT_CARD_FRAGMENT_TAG",
                    ViewCallLogContactFragment.newInstance(dataEntry, callLogChangedListener, this));
        }
    }

    @Override
    public void onCreateChat(XMPPContact contact) {
        ChatBean chatBean;
        // Gets the contact's chat from the chat manager and opens it through the handler; a null
        // bean ends here.
        chatBean = MockMSRPChatManager.getInstance().retrieveContactChat(contact, null);
        if (chatBean != null) {
            this.initiateChat(chatBean);
        }
    }

    @Override
    public void onGroupChatJoinFailed(final boolean isRestricted) {
        // Posted to the UI thread. It hides the progress dialog shown while joining and tells
        // whether the room refused access or the join failed for another reason.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // handle the UI tasks here.
                ProgressActivity.hideProgressDialog(app);
                if (isRestricted) {
                    Toast.makeText(MainActivity.this, R.string.group_chat_join_private_error,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, R.string.group_chat_join_general_error,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onLeaveAllGroupChatRooms() {
        // After all group rooms are left, an attached chat tab reloads and an attached rooms tab
        // marks the own room as left.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Fragment chatTab = tabsAdapter
                        .getItemByTag("im");
                if (chatTab != null && chatTab.isAdded()) {
                    ((ChatTabFragment) chatTab).onRefresh();
                }

                Fragment roomsTab = tabsAdapter
                        .getItemByTag("rooms");
                if (roomsTab != null && roomsTab.isAdded()) {
                    ((RoomsTabFragment) roomsTab).onOwnRoomLeft();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Successful results are handled before the base class sees them. data is read without a
        // null check, so a RESULT_OK reply must carry an intent.
        if (requestCode == PICK_GROUP_CHAT_PARTICIPANTS) {

            if (resultCode == RESULT_OK) {
                String sessionId = data.getStringExtra("SESSION_ID_EXTRA");
                ArrayList<String> buddies = data.getStringArrayListExtra("SELECTED_BUDDIES_EXTRA");
                onMultipleParticipantsChosen(sessionId, buddies);
            }

        } else if (requestCode == PICK_SINGLE_CHAT_PARTICIPANT) {

            if (resultCode == RESULT_OK) {
                String buddy = data.getStringExtra("SELECTED_BUDDY_EXTRA");
                startSingleChat(buddy);
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onMultipleParticipantsChosen(String sessionId, ArrayList<String> buddies) {
        // An empty session id means a new group chat with the chosen buddies. Otherwise they are
        // invited to the existing chat, which must be a group chat for the cast to hold.
        if (StringUtils.isEmpty(sessionId)) {
            startGroupChat(buddies);
        } else {
            GroupChatBean currentChatBean = (GroupChatBean) MockMSRPChatManager.getInstance()
                    .findChatByXmppUri(sessionId);
            inviteParticipantsToGroupChat(buddies, currentChatBean);
        }
    }

    public static void startGroupChat(ArrayList<String> buddies) {
        // Static, so callers outside this activity can use it; it shows a connection-lost toast
        // instead when XMPP is down.
        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
            Toast.makeText(ClientCommonApplication.getInstance(), R.string.connectionlost,
                    Toast.LENGTH_SHORT).show();
        } else {
            ClientCommonApplication.getInstance().getXmppManager().createGroupChat("", buddies);
        }
    }

    public static void inviteParticipantsToGroupChat(ArrayList<String> buddies,
            GroupChatBean currentChatBean) {
        // Sends one message per non-empty buddy, each carrying the same room invitation; a send
        // failure is logged and the rest continue. A null bean sends nothing.
        if (currentChatBean != null) {
            GroupChatInvitation groupChatInvitation = new GroupChatInvitation(currentChatBean
                    .getXmppRoom().getRoomJid());
            for (String buddy : buddies) {
                if (!TextUtils.isEmpty(buddy)) {
                    org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(
                            buddy);
                    m.addExtension(groupChatInvitation);
                    try {
                        currentChatBean.getXmppRoom().getChat().sendMessage(m);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        }
    }

    @Override
    public void onParticipantChosen(String buddy) {
        startSingleChat(buddy);
    }

    private void startSingleChat(String jid) {
        // Only known XMPP contacts get a chat; an empty or unknown JID is ignored.
        if (!StringUtils.isEmpty(jid)) {
            XMPPContact xmppContact = app.getXmppContactManager().findContactByXmppUri(jid);
            if (xmppContact != null) {
                onCreateChat(xmppContact);
            }
        }
    }

    @Override
    public void onAddParticipantChooser(ChatBean currentChatBean) {
        startNewGroupChatChooser(currentChatBean);
    }

    @Override
    public void onAddContact(String extra) {
        Intent intent = new Intent(this, ContactAddActivity.class);
        // The extra is passed on to ContactAddFragment under its action key.
        intent.putExtra(ContactAddFragment.EXTRA_ACTION, extra);
        startActivity(intent);
    }

    @Override
    public void updateCurrentCalls() {
        // Posted through the PauseHandler, whose processMessage does the refresh and the chooser
        // checks.
        final Message msg = handler.obtainMessage(MESSAGE_TYPE_UPDATE_CALLS);
        handler.sendMessage(msg);
    }

    public void updateXsiCalls() {
        final Message msg = handler.obtainMessage(MESSAGE_TYPE_UPDATE_XSI_CALLS);
        handler.sendMessage(msg);
    }

    @Override
    public void showDialpadTab() {
        // Selects the dialpad. If full-screen mode hid the left panel, the full-screen button is
        // clicked so that its icon and the separator change too, and then the digits are animated.
        tabsAdapter.setCurrentTab("call");
        if (findViewById(R.id.left_panel).getVisibility() != View.VISIBLE) {
            fullScreenButton.performClick();
        }

        DialpadTabFragment dialpadFragment = (DialpadTabFragment) tabsAdapter
                .getItemByTag("call");
        if (dialpadFragment != null) {
            dialpadFragment.animateDigitsTextView();
        }
    }

    @Override
    public void showChatTab() {
        // The top panel fragment is hidden first, and the switch to the chat tab follows 200 ms
        // later through the handler.
        panelController.hideLastFragment();
        final Message msg = handler.obtainMessage(MESSAGE_TYPE_SHOWCHATS_INCALL);
        handler.sendMessageDelayed(msg, 200);
    }

    @Override
    public void closeChatFragment(final ChatBean chatBean) {
        // Closes a single or group chat. When the chat has a call or active sharing, the user must
        // confirm; confirming ends the call and closes the conversation in the fragment before
        // removal. Removal deletes history, drops the chat, and removes the communication fragment
        // when it shows this chat. Beans of any other type are ignored.
        final CommunicationFragment communicationFragment = getCommunicationFragment();
        if (chatBean instanceof SingleChatBean) {
            if (hasConversation(chatBean)) {
                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitle(R.string.leaving_conversation_title);
                builder.setMessage(R.string.leaving_conversation_confirmation);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeCallForChat(chatBean);
                        if (communicationFragment == null) {
                            removeSingleChat(chatBean);
                        } else {
                            communicationFragment.closeConversation(chatBean);
                            removeSingleChat(chatBean, communicationFragment);
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                ThemedAlertDialog dialog = builder.build();
                dialog.show();
            } else {
                if (communicationFragment == null) {
                    removeSingleChat(chatBean);
                } else {
                    removeSingleChat(chatBean, communicationFragment);
                }
            }
        } else if (chatBean instanceof GroupChatBean) {
            if (hasConversation(chatBean)) {
                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitle(R.string.leaving_conversation_title);
                builder.setMessage(R.string.leaving_conversation_confirmation);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeCallForChat(chatBean);
                        if (communicationFragment == null) {
                            removeGroupChat(chatBean);
                        } else {
                            communicationFragment.closeConversation(chatBean);
                            removeGroupChat(chatBean, communicationFragment);
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                ThemedAlertDialog dialog = builder.build();
                dialog.show();
            } else {
                if (communicationFragment == null) {
                    removeGroupChat(chatBean);
                } else {
                    removeGroupChat(chatBean, communicationFragment);
                }
            }
        }
    }

    private void closeCallForChat(ChatBean chatBean) {
        // Ends the call tied to the chat, if there is one.
        Call call = ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
                .getCallForChat(chatBean);
        if (call != null) {
            ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
                    .endCall(call.getId());
        }
    }

    private boolean hasConversation(ChatBean chatBean) {
        // A chat counts as an ongoing conversation when it has a call or active sharing; only then
        // is confirmation asked.
        return ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
                .getCallForChat(chatBean) != null
                || chatBean.hasActiveSharing();
    }

    private void removeSingleChat(ChatBean chatBean, CommunicationFragment communicationFragment) {
        removeSingleChat(chatBean);
        removeCommunicationFragmentIfCurrentChat(chatBean, communicationFragment);
    }

    private void removeSingleChat(ChatBean chatBean) {
        // History is cleared by session id before the chat manager closes the chat.
        ClientCommonApplication.getInstance().getXmppManager()
                .clearHistory(chatBean.getSessionId());
        MockMSRPChatManager.getInstance().closeChat(chatBean);
    }

    private void removeGroupChat(ChatBean chatBean, CommunicationFragment communicationFragment) {
        removeGroupChat(chatBean);
        removeCommunicationFragmentIfCurrentChat(chatBean, communicationFragment);
    }

    private void removeCommunicationFragmentIfCurrentChat(ChatBean chatBean,
            CommunicationFragment communicationFragment) {
        // Removes the communication panel only when its chat fragment shows exactly this chat,
        // compared with equals.
        ChatFragment chatFragment = communicationFragment.getChatFragment();
        final boolean isCurrentChat = chatFragment != null && chatFragment.getCurrentChatBean() != null
                && chatFragment.getCurrentChatBean().equals(chatBean);
        if (isCurrentChat) {
            panelController.removeFragment("COMMUNICATION_FRAGMENT_TAG");
        }
    }

    private void removeGroupChat(ChatBean chatBean) {
        // The bean must be a GroupChatBean. Stored messages for the room are deleted, the chat is
        // removed, and the rooms tab icon is reset when it was the own room.
        ClientCommonApplication.getInstance().getXmppManager()
                .deleteMessagesForRoom(((GroupChatBean) chatBean).getXmppRoom().getRoomJid());
        MockMSRPChatManager.getInstance().removeGroupChat(chatBean);
        if (((GroupChatBean) chatBean).getXmppRoom().getRoomJid()
                .equals(MockMSRPChatManager.getInstance().getOwnRoomId())) {
            updateRoomsTab(false);
        }
    }

    @Override
    public void leaveConversation(final GroupChatBean chatBean) {
        // Same confirmation rule as closeChatFragment, but the group chat is left rather than
        // deleted. When a communication fragment exists, the chat list and the menu are refreshed
        // afterwards.
        final CommunicationFragment communicationFragment = getCommunicationFragment();
        if (hasConversation(chatBean)) {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle(R.string.leaving_conversation_title);
            builder.setMessage(R.string.leaving_conversation_confirmation);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeCallForChat(chatBean);
                    if (communicationFragment == null) {
                        leaveGroupChat(chatBean);
                    } else {
                        communicationFragment.closeConversation(chatBean);
                        leaveGroupChat(chatBean, communicationFragment);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            ThemedAlertDialog dialog = builder.build();
            dialog.show();
        } else {
            if (communicationFragment == null) {
                leaveGroupChat(chatBean);
            } else {
                leaveGroupChat(chatBean, communicationFragment);
            }
        }
    }

    private void leaveGroupChat(GroupChatBean chatBean, CommunicationFragment communicationFragment) {
        leaveGroupChat(chatBean);
        ChatFragment chatFragment = communicationFragment.getChatFragment();
        final boolean isCurrentChat = chatFragment != null && chatFragment.getCurrentChatBean() != null
                && chatFragment.getCurrentChatBean().equals(chatBean);
        if (isCurrentChat) {
            panelController.removeFragment("COMMUNICATION_FRAGMENT_TAG");
        }
        Fragment chatTab = tabsAdapter
                .getItemByTag("im");
        if (chatTab != null && chatTab instanceof ChatTabFragment) {
            ((ChatTabFragment) chatTab).refreshChatList();
        }
        supportInvalidateOptionsMenu();
    }

    private void leaveGroupChat(GroupChatBean chatBean) {
        // Leaves only a room that is joined; leaving the own room also notifies the chat manager.
        MultiUserChat room = chatBean.getXmppRoom().getChat();
        if (room != null && room.isJoined()) {
            chatBean.leaveRoom();
            if (chatBean.getSessionId().equals(MockMSRPChatManager.getInstance().getOwnRoomId())) {
                MockMSRPChatManager.getInstance().notifyOwnRoomLeft();
            }
        }
    }

    private ArrayList<Integer> generateLeftDrawerContent() {
        // Builds the drawer as integer codes in display order. Call settings (4) appear when any
        // call setting is shown, preferences (5) always, emergency location (9), call center (6)
        // and test call (3) when configured, about (7) always, and help (8) when a help URL is
        // stored. DrawerItemClickListener must use the same codes.
        ArrayList<Integer> content = new ArrayList<Integer>();
        // call settings
        if (shouldShowCallSettings()) {
            content.add(4);
        }
        // preferences
        content.add(5);

        // update emergency location
        if (app.getUCConfiguration().isUpdateEmergencyLocationEnabled()
                && app.getUCConfiguration().isUpdateLocationAtWill()) {
            content.add(9);
        }

        // call center
        if (app.getUCConfiguration().isCallCenterEnabled()
                && LicenseManager.getInstance().isCallCenterLicensed()) {
            content.add(6);
        }
        // test call
        if (app.getUCConfiguration().isTestCallsEnabled()) {
            content.add(3);
        }
        // about
        content.add(7);
        // help
        if (!TextUtils.isEmpty(UCSharedPreference.getHelpUrl())) {
            content.add(8);
        }
        return content;
    }

    private boolean shouldShowCallSettings() {
        // True when any single call setting is visible in configuration, My Room included.
        UCConfiguration config = app.getUCConfiguration();
        return config.isBroadworksAnywhereShown()
                || config.isBroadworksMobilityShown()
                || config.isDefaultCallTypeShown()
                || config.isRemoteOfficeShown()
                || config.isCallForwardingAlwaysShown()
                || config.isCallForwardingBusyShown()
                || config.isCallForwardingNotReachableShown()
                || config.isCallForwardingNoAnswerShown()
                || config.isCallingLineIdDeliveryBlockingShown()
                || config.isDoNotDisturbShown()
                || config.isSimultaneousRingPersonalShown()
                || config.isConnectedLineIdentificationPresentationShown()
                || config.isConnectedLineIdentificationRestrictionShown()
                || config.isMyRoomEnabled();
    }

    // FIXME refactor to start activity
    private void initiateChat(String uri) {
        // Opens the chat with this session id in the panel. The chat tab is selected unless the
        // rooms tab is, so opening a room chat keeps rooms in view. The chat's unread count and
        // notification are cleared and it becomes current. An existing communication fragment is
        // shown again and told to start, otherwise a new one is created with init_chat set. An
        // unknown id does nothing.
        ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(uri);
        if (chatBean != null) {
            if (!tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag()
                    .equals("rooms")) {
                onChatEvent();
            }
            chatBean.clearNewMessageCount();
            app.getAppNotificationManager().notifyMessageRead(uri);
            MockMSRPChatManager.getInstance().removeNotificationUri(uri);
            MockMSRPChatManager.getInstance().setCurrentChat(chatBean);

            CommunicationFragment fragment = getCommunicationFragment();
            if (fragment != null) {
                panelController.showFragment("COMMUNICATION_FRAGMENT_TAG");
                fragment.initiateChat();
            } else {
                Bundle args = new Bundle();
                args.putBoolean("init_chat", true);
                panelController.showFragment("COMMUNICATION_FRAGMENT_TAG", args);
            }
        }
    }

    @Override
    public void initiateChat(ChatBean chatBean) {
        // Goes through the handler, so it is processed like every other start-chat message.
        final Message msg = handler.obtainMessage(MESSAGE_TYPE_STARTCHAT);
        msg.obj = chatBean.getSessionId();
        handler.sendMessage(msg);
    }

    @Override
    public void onGroupChatCreated(final XmppRoom room) {
        // Posted to the UI thread. Rooms other than the own room switch to the chat tab. A pending
        // chat is resumed without being opened, and a pending own room marks the rooms tab as
        // joined. Otherwise the chat opens when it is not the own room, on a tablet, or when the
        // chat tab is selected; && binds tighter than ||, so the middle term reads isOwnRoom &&
        // tablet.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isOwnRoom = room.getRoomJid().equals(
                        MockMSRPChatManager.getInstance().getOwnRoomId());
                if (!isOwnRoom) {
                    onChatEvent();
                }
                GroupChatBean groupChatBean = MockMSRPChatManager.getInstance().createGroupChatBean(
                        room);
                if (groupChatBean != null) {
                    ArrayList<GroupChatBean> pendingChats = MockMSRPChatManager.getInstance()
                            .getPendingChatBeans();

                    ProgressActivity.hideProgressDialog(app);
                    if (pendingChats.contains(groupChatBean)) { // is pending
                        MockMSRPChatManager.getInstance().removePendingChatBean(groupChatBean);
                        groupChatBean.resumeSession();
                        if (isOwnRoom) {
                            updateRoomsTab(true);
                        }
                    } else if (!isOwnRoom
                            || isOwnRoom
                            && app.isTablet()
                            || tabLayout
                                    .getTabAt(tabLayout.getSelectedTabPosition()).getTag()
                                    .equals("im")) {
                        initiateChat(groupChatBean);
                    }
                }
            }
        });
    }

    @Override
    public void onAvatarChanged() {
        // Posted to the UI thread because the avatar can change on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ownAvatarManager.setOwnAvatar(ownAvatarImageView);
            }
        });
    }

    @Override
    public void onStartGroupChat(Group group) {
        // Uses each extended contact's first JID; other contacts and those without JIDs are left
        // out of the new group chat.
        ArrayList<String> contacts = new ArrayList<String>();
        for (AbstractContact contact : group.getContacts()) {
            if (contact instanceof ExtendedContact
                    && !((ExtendedContact) contact).getJidList().isEmpty()) {
                contacts.add(((ExtendedContact) contact).getJidList().get(0));
            }
        }
        ClientCommonApplication.getInstance().getXmppManager().createGroupChat("",
                contacts);
    }

    @Override
    public void onEditGroup(Group group) {
        // The group editor receives the members' contact ids as strings.
        ArrayList<String> contacts = new ArrayList<String>();
        for (AbstractContact contact : group.getContacts()) {
            contacts.add("" + contact.getId());
        }
        onUpdateGroup(group.getId(), contacts);
    }

    @Override
    public void onRemoveGroup(Group group) {
        // The group is removed from the local address book first, then the XMPP manager is told,
        // with the updated address book.
        Addressbook addressbook = ClientCommonApplication.getInstance()
                .getXmppContactManager().getAddressbook();
        addressbook.removeGroup(group);
        ClientCommonApplication.getInstance().getXmppManager().removeGroup(
                group, addressbook);
    }

    @Override
    public void onSelectContact(AbstractContact contact) {
        // The selection callbacks forward to the matching tab fragment; the instanceof check also
        // covers a tab that was never created, since null fails it.
        Fragment contactTab = tabsAdapter
                .getItemByTag("contacts");
        if (contactTab instanceof ContactTabFragment) {
            ((ContactTabFragment) contactTab).onSelectContact(contact);
        }
    }

    @Override
    public void onSelectContact(ContactInfo contactInfo) {
        Fragment contactTab = tabsAdapter
                .getItemByTag("contacts");
        if (contactTab instanceof ContactTabFragment) {
            ((ContactTabFragment) contactTab).onSelectContact(contactInfo);
        }
    }

    @Override
    public void onRemoveContactSelection() {
        Fragment contactTab = tabsAdapter
                .getItemByTag("contacts");
        if (contactTab instanceof ContactTabFragment) {
            ((ContactTabFragment) contactTab).onRemoveSelection();
        }
    }

    @Override
    public void onSelectChat(ChatBean chatBean) {
        Fragment chatTab = tabsAdapter
                .getItemByTag("im");
        if (chatTab instanceof ChatTabFragment) {
            ((ChatTabFragment) chatTab).onSelectChat(chatBean);
        }
    }

    @Override
    public void onRemoveChatSelection() {
        Fragment chatTab = tabsAdapter
                .getItemByTag("im");
        if (chatTab instanceof ChatTabFragment) {
            ((ChatTabFragment) chatTab).onRemoveSelection();
        }
    }

    @Override
    public void onSelectCurrentCall(Call call) {
        // Selects the call in the calls strip and redraws it; nothing happens before the adapter
        // exists.
        if (currentCallsAdapter != null) {
            currentCallsAdapter.onSelectCall(call);
            currentCallsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRemoveCallSelection() {
        if (currentCallsAdapter != null) {
            currentCallsAdapter.removeSelection();
        }
    }

    @Override
    public void onSelectCallLog(CallLogInfo callLogInfo) {
        Fragment fragment = tabsAdapter
                .getItemByTag("history");
        if (fragment instanceof CallLogTabFragment) {
            ((CallLogTabFragment) fragment).onSelection(callLogInfo);
        }
    }

    @Override
    public void onRemoveCallLogSelection() {
        Fragment fragment = tabsAdapter
                .getItemByTag("history");
        if (fragment instanceof CallLogTabFragment) {
            ((CallLogTabFragment) fragment).onRemoveSelection();
        }
    }

    @Override
    public void onGroupChatDismissed(GroupChatBean chatBean) {
        // The group chat was dismissed: any call is ended, the conversation is closed and the
        // panel removed if it shows this chat, and the rooms icon is reset when it was the own
        // room.
        CommunicationFragment communicationFragment = getCommunicationFragment();
        if (hasConversation(chatBean)) {
            closeCallForChat(chatBean);
        }
        if (communicationFragment != null) {
            communicationFragment.closeConversation(chatBean);
            removeCommunicationFragmentIfCurrentChat(chatBean, communicationFragment);
        }
        if (chatBean.getXmppRoom().getRoomJid().equals(MockMSRPChatManager.getInstance().getOwnRoomId())) {
            updateRoomsTab(false);
        }
    }

    @Override
    public void onContactRemoved(AbstractContact contact) {
        // The removed contact's JID is its first JID or its XMPP URI. The panel closes only when
        // that JID equals the current chat's session id.
        String jid = "";
        if (contact instanceof ExtendedContact) {
            if (!((ExtendedContact) contact).getJidList().isEmpty()) {
                jid = ((ExtendedContact) contact).getJidList().get(0);
            }
        } else if (contact instanceof XMPPContact) {
            jid = ((XMPPContact) contact).getUri();
        }
        ChatBean currentChat = MockMSRPChatManager.getInstance().getCurrentChat();
        if (!TextUtils.isEmpty(jid) && currentChat != null && jid.equals(currentChat.getSessionId())) {
            panelController.removeFragment("COMMUNICATION_FRAGMENT_TAG");
        }
    }

    @Override
    public void onRoomsGuestLinkDataRetrieved(final String guestLinkData, final String userName, final String roomId, final int action) {
        // The guest link is handled on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GuestClientUtils.handleLink(MainActivity.this, roomId, userName, guestLinkData, action);
            }
        });
    }

    @Override
    public void onEmptyCommunicationFragment() {
        // The panel is removed and the menu rebuilt, which on tablets also brings the left panel
        // back.
        panelController.removeFragment("COMMUNICATION_FRAGMENT_TAG");
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onGuestClientRequestReceived(GuestIQ iqe) {
        // The badge shows the size of the pending guest list, then an attached rooms tab handles
        // the request itself.
        updateGuestCount(ClientCommonApplication.getInstance().getXmppManager()
                .getRoomPendingGuestClients().size());

        Fragment roomsTab = tabsAdapter
                .getItemByTag("rooms");
        if (roomsTab != null && roomsTab.isAdded()) {
            ((RoomsTabFragment) roomsTab).onGuestClientRequestReceived(iqe);
        }
    }

    public void updateRoomsTab(final boolean isJoined) {
        // Swaps the rooms tab icon between its joined and normal versions; posted so it can be
        // called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TabLayout.Tab roomsTab = tabsAdapter
                        .getTabByTag("rooms");
                if (roomsTab != null) {
                    View view = roomsTab.getCustomView();
                    if (view != null) {
                        ImageView icon = (ImageView) view.findViewById(R.id.tab_icon);
                        if (isJoined) {
                            icon.setImageDrawable(ContextCompat
                                    .getDrawable(MainActivity.this, R.drawable.tab_rooms_joined));
                        } else {
                            icon.setImageDrawable(ContextCompat
                                    .getDrawable(MainActivity.this, R.drawable.tab_rooms));
                        }
                    }
                }
            }
        });
    }

    // chooser mode arguments: (call type, request type[, call id])
    @Override
    public void requestNewSipCall() {
        // Each request sets the mode, rebuilds the tabs without chat and rooms, and opens the
        // chooser. Sip transfer and conference also store the call id that the call-list refresh
        // uses to drop the chooser once that call ends.
        mode.setModeChooser(2, 1);
        initTabs();
        enableChoosingOptions();
    }

    @Override
    public void requestSipTransfer(int callId) {
        mode.setModeChooser(2, 2, callId);
        initTabs();
        enableChoosingOptions();
    }

    @Override
    public void requestSipConference(int callId) {
        mode.setModeChooser(2, 3, callId);
        initTabs();
        enableChoosingOptions();
    }

    @Override
    public void requestNewXsiCall() {
        // Xsi requests store no call id; the call-list check only compares call ids for call type
        // 2.
        mode.setModeChooser(1, 1);
        initTabs();
        enableChoosingOptions();
    }

    @Override
    public void requestXsiTransfer() {
        mode.setModeChooser(1, 2);
        initTabs();
        enableChoosingOptions();
    }

    @Override
    public void requestXsiConference() {
        mode.setModeChooser(1, 3);
        initTabs();
        enableChoosingOptions();
    }

    private void enableChoosingOptions() {
        // Hides the calls strip at once and posts a call update, whose processing keeps it hidden
        // while the chooser is active.
        showContactChooserFragment();
        current_calls_layout.setVisibility(View.GONE);
        updateCurrentCalls();
    }

    public boolean isModeChooser() {
        return mode.isModeChooser();
    }

    private void showContactChooserFragment() {
        // Reuses the chooser fragment when it exists and gives it the current mode; otherwise
        // creates one.
        if (panelController.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
            IncallContactChooserFragment fragment = (IncallContactChooserFragment) panelController
                    .showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
            fragment.updateMode(mode);
        } else {
            panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG",
                    IncallContactChooserFragment.newInstance(mode));
        }
    }

    private void updateContactChooserFragmentContactInfo(AbstractContact contact) {
        // On tablets the contact goes to the chooser panel, which is created when missing; phones
        // use IncallContactChooserFragment's static number chooser instead. The overloads below
        // follow the same rule.
        if (app.isTablet()) {
            if (panelController.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                IncallContactChooserFragment fragment = (IncallContactChooserFragment) panelController
                        .showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                fragment.updateContact(contact);
            } else {
                panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG",
                        IncallContactChooserFragment.newInstance(mode, contact));
            }
        } else {
            IncallContactChooserFragment.chooseNumberForContactInfo(this, mode, contact);
        }
    }

    private void updateContactChooserFragmentContactInfo(CallLogInfo contact) {
        if (app.isTablet()) {
            if (panelController.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                IncallContactChooserFragment fragment = (IncallContactChooserFragment) panelController
                        .showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                fragment.updateContact(contact);
            } else {
                panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG",
                        IncallContactChooserFragment.newInstance(mode, contact));
            }
        } else {
            IncallContactChooserFragment.chooseNumberForContactInfo(this, mode, contact);
        }
    }

    private void updateContactChooserFragmentContactInfo(ContactInfo contact) {
        if (app.isTablet()) {
            if (panelController.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                IncallContactChooserFragment fragment = (IncallContactChooserFragment) panelController
                        .showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                fragment.updateContact(contact);
            } else {
                panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG",
                        IncallContactChooserFragment.newInstance(mode, contact));
            }
        } else {
            IncallContactChooserFragment.chooseNumberForContactInfo(this, mode, contact);
        }
    }

    private void updateContactChooserFragmentNumber(String newNumber) {
        // The dialpad number follows the same tablet and phone split as the contact overloads.
        if (app.isTablet()) {
            if (panelController.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                IncallContactChooserFragment fragment = (IncallContactChooserFragment) panelController
                        .showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                fragment.updateNumber(newNumber);
            } else {
                panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG",
                        IncallContactChooserFragment.newInstance(mode, newNumber));
            }
        } else {
            IncallContactChooserFragment.chooseNumberFromDialpad(this, mode, newNumber);
        }
    }

    public void enableDrawer() {
        // Unlocks the drawer, brings back and syncs the toggle's indicator, and shows the presence
        // icon again; disableDrawer reverses each step.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle.onDrawerStateChanged(0);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.syncState();
        updatePresenceIcon(true);
    }

    public void disableDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.onDrawerStateChanged(1);
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.syncState();
        updatePresenceIcon(false);
    }

    /**
     * Maps drawer codes to screens and closes the drawer after every click, including codes that
     * have no case.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Integer item = leftDrawerAdapter.getItem(position);
            switch (item) {
                case 4: { // call settings
                    Intent intent = new Intent(MainActivity.this, CallSettingsActivity.class);
                    startActivity(intent);
                    break;
                }
                case 6: { // call center
                    Intent intent = new Intent(MainActivity.this, CallCenterActivity.class);
                    startActivity(intent);
                    break;
                }
                case 9: { // update emergency location
                    handleUpdateEmeregencyLocation();
                    break;
                }
                case 5: // preferences
                    handleSettingsButton();
                    break;
                case 7: // about
                    handleAboutButton();
                    break;
                case 3: // test call
                    ContextUtils.handleTestCall(MainActivity.this);
                    break;
                case 8: // help
                    ContextUtils.launchHelpLink(MainActivity.this);
                    break;
            }
            drawerLayout.closeDrawer(drawer);
        }

        private void handleUpdateEmeregencyLocation() {
            // Opens the configured emergency location URL in a browser; a null URL does nothing.
            String url = app.getUCConfiguration().getUpdateEmergencyLocationURL();
            if (url != null) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        }
    }

    /**
     * Keeps the pager in step with the tab strip. On tablets a selection brings back a hidden left
     * panel. Then the drawers close, the pager moves to the tab, and its fragment gets
     * onTabSelected. The exception is the rooms tab while initTabs is still running and rooms is
     * not the default.
     */
    public final class TabSwitchListener<T extends Fragment> implements
            TabLayout.OnTabSelectedListener {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {

            if (app.isTablet()) {
                View leftPanel = findViewById(R.id.left_panel);
                if (leftPanel.getVisibility() == View.GONE) {
                    leftPanel.setVisibility(View.VISIBLE);
                    findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
                }
            }

            drawerLayout.closeDrawers();
            tabsAdapter.setCurrentItem(tab.getPosition());
            if (areTabsInitialized
                    || !tab.getTag().equals("rooms")
                    || "rooms".equals(defaultTagName)) {
                TabAdapter adapter = (TabAdapter) tabsAdapter.getItem(tab.getPosition());
                if (adapter != null) {
                    adapter.onTabSelected();
                }
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Do nothing here, do not delete
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // The fragment of the tab that lost selection is told so.
            TabAdapter adapter = (TabAdapter) tabsAdapter.getItem(tab.getPosition());
            if (adapter != null) {
                adapter.onTabUnselected();
            }
        }
    }

    /**
     * Loads the smiley map off the UI thread; a failure is only logged.
     */
    class InitThread extends Thread {
        @Override
        public void run() {
            try {
                SmileyHelper.initSmileysMap(MainActivity.this);
            } catch (Exception e) {
                Log.e(Log.getTagClient(getClass()), "", e);
            }
        }
    }

}
