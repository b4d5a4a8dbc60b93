/*
 * Shows one conversation as child fragments in a pages container, with the call controls in a
 * second container. getPage and pageOf map between the PAGE_ constants and the tagged page
 * fragments. addPage and removePage commit immediately and keep the page indicator in step, while
 * switchPage shows one page, hides the rest and records it in currentPage. From onCreate to
 * onDestroy the fragment is the communication events listener of both the call controller business
 * logic and the XSI call manager. Most of those callbacks are posted through
 * runOnUiThreadIfAttached before they change fragments or views. Once removing a page leaves none
 * shown, the activity is told the panel is empty.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.CommunicationPagerListener;
import com.belrito.android.common.listener.CommunicationViewEventListener;
import com.belrito.android.common.sharing.ScreenSharingController;
import com.belrito.android.common.sharing.ScreenSharingFragment;
import com.belrito.android.common.sharing.ScreenSharingUIListener;
import com.belrito.android.common.view.CommunicationPageIndicator;
import com.belrito.android.utils.Log;
import com.belrito.uss.IUssCallbacksListener;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The conversation panel: the pages of one conversation, the chat
 * ({@link CommunicationPageIndicator#PAGE_CHAT}), the call and its controls
 * ({@link CommunicationPageIndicator#PAGE_CALL}) and a screen sharing
 * ({@link CommunicationPageIndicator#PAGE_SHARE}), one shown at a time, switched by the
 * page indicator. When its last page is closed it tells the activity
 * ({@link CommunicationViewEventListener#onEmptyCommunicationFragment()}).
 * <p>
 * Arguments: "init_chat" opens the current chat, "handle_current_call" (with
 * "is_all_focus") and "handle_xsi_call" open the call.
 */
public class CommunicationFragment extends BaseFragment implements CommunicationEventsListener,
        CallFragment.CallControlManagementEventListener, CommunicationPagerListener, ScreenSharingUIListener {

    private static final String TAG = Log.getTagUI(CommunicationFragment.class);

    public static final String CALL_FRAGMENT_TAG = "CALL_FRAGMENT_TAG";
    public static final String XSI_CALL_FRAGMENT_TAG = "XSI_CALL_FRAGMENT_TAG";
    public static final String SCREEN_SHARING_FRAGMENT_TAG = "SCREEN_SHARING_FRAGMENT_TAG";

    private CommunicationPageIndicator pageIndicator;
    private View callControlContainer;
    /**
     * -1 means no page is shown. removePage relies on this value to detect an empty panel.
     */
    private int currentPage = -1;
    private ScreenSharingController screenSharingController;
    private ProgressDialog blockingSpinner;
    /**
     * Read only when call controls are created, so it must be set before showCallControl runs.
     */
    private boolean callSecurityPresent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Both registrations are undone in onDestroy, so events reach this fragment only during
        // its lifetime.
        app.getCallControllerBusinessLogic().setCommunicationEventsListener(this);
        app.getXsiCallManager().setCommunicationEventsListener(this);
        screenSharingController = new ScreenSharingController(this);
    }

    @Override
    public void onDestroy() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        app.getCallControllerBusinessLogic().removeCommunicationEventsListener(this);
        app.getXsiCallManager().removeCommunicationEventsListener(this);
        // Dismissing here keeps a shown spinner from outliving the fragment.
        hideBlockingSpinner();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.communication_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pageIndicator = (CommunicationPageIndicator) view.findViewById(R.id.communication_page_indicator);
        pageIndicator.setCommunicationPagerListener(this);
        callControlContainer = view.findViewById(R.id.communication_call_control);

        Bundle args = getArguments();
        // Arguments act only on first creation. After recreation the child fragment manager
        // restores the pages itself, and acting again would add duplicates.
        if (args != null && savedInstanceState == null) {
            if (args.getBoolean("init_chat")) {
                initiateChat();
            }
            if (args.getBoolean("handle_current_call")) {
                handleCurrentCall(args.getBoolean("is_all_focus"));
            }
            if (args.getBoolean("handle_xsi_call")) {
                handleXsiCall();
            }
        }
    }

    // ------------------------------------------------------------------ pages

    private FragmentManager pages() {
        return getChildFragmentManager();
    }

    private Fragment getPage(int page) {
        switch (page) {
            case CommunicationPageIndicator.PAGE_CHAT:
                return getChatFragment();
            case CommunicationPageIndicator.PAGE_CALL:
                // A CallFragment takes precedence. The XSI call fragment is the call page only
                // when there is no CallFragment.
                return getCallFragment() != null ? getCallFragment() : pages().findFragmentByTag(XSI_CALL_FRAGMENT_TAG);
            case CommunicationPageIndicator.PAGE_SHARE:
                return pages().findFragmentByTag(SCREEN_SHARING_FRAGMENT_TAG);
            default:
                return null;
        }
    }

    private static int pageOf(Fragment fragment) {
        if (fragment instanceof ChatFragment) {
            return CommunicationPageIndicator.PAGE_CHAT;
        } else if (fragment instanceof CallFragment || fragment instanceof XsiCallFragment) {
            return CommunicationPageIndicator.PAGE_CALL;
        } else if (fragment instanceof ScreenSharingFragment) {
            return CommunicationPageIndicator.PAGE_SHARE;
        }
        // -1 is returned for any fragment that is not a page.
        return -1;
    }

    private void addPage(Fragment fragment, String tag) {
        pages().beginTransaction().add(R.id.communication_pages, fragment, tag).commit();
        // Executing at once lets findFragmentByTag see the new page immediately, which the
        // switchPage following most additions needs.
        pages().executePendingTransactions();
        pageAdded(fragment);
    }

    private void removePage(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        int page = pageOf(fragment);
        pages().beginTransaction().remove(fragment).commit();
        pages().executePendingTransactions();
        pageRemoved(fragment);
        // When the shown page goes, the first remaining page in the order call, chat, share is
        // shown. For example, ending a call while a chat exists brings the chat back.
        if (page == currentPage) {
            currentPage = -1;
            for (int other : new int[] {CommunicationPageIndicator.PAGE_CALL,
                    CommunicationPageIndicator.PAGE_CHAT, CommunicationPageIndicator.PAGE_SHARE}) {
                if (getPage(other) != null) {
                    switchPage(other);
                    break;
                }
            }
        }
        // This is also reached when no page was shown before the removal.
        if (currentPage == -1) {
            Activity activity = getActivity();
            if (activity instanceof CommunicationViewEventListener) {
                ((CommunicationViewEventListener) activity).onEmptyCommunicationFragment();
            }
        }
    }

    @Override
    public void pageAdded(Fragment fragment) {
        if (pageIndicator != null) {
            // The indicator is null until onViewCreated, so pages added earlier are not counted.
            pageIndicator.addPage(pageOf(fragment));
        }
    }

    @Override
    public void pageRemoved(Fragment fragment) {
        if (pageIndicator != null) {
            pageIndicator.removePage(pageOf(fragment));
        }
    }

    /** Shows the given page (one of the PAGE_ constants) and hides the others. */
    @Override
    public void switchPage(int position) {
        Fragment shown = getPage(position);
        // With no fragment for the position, nothing changes and currentPage keeps its old value.
        if (shown == null || !isAdded()) {
            return;
        }
        android.support.v4.app.FragmentTransaction ft = pages().beginTransaction();
        // Every other existing page is hidden, so exactly one page is visible after the commit.
        for (int page : new int[] {CommunicationPageIndicator.PAGE_CHAT, CommunicationPageIndicator.PAGE_CALL,
                CommunicationPageIndicator.PAGE_SHARE}) {
            Fragment fragment = getPage(page);
            if (fragment != null && fragment != shown) {
                ft.hide(fragment);
            }
        }
        ft.show(shown).commit();
        pages().executePendingTransactions();
        currentPage = position;
        // The call control container takes space only on the call page.
        callControlContainer.setVisibility(position == CommunicationPageIndicator.PAGE_CALL ? View.VISIBLE : View.GONE);
        pageIndicator.setCurrentPage(position);
        // Switching to the chat page clears its unread count through this call.
        updateChatMessageCount();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    // ------------------------------------------------------------------ chat

    public ChatFragment getChatFragment() {
        // The single-chat tag is checked first, then the group-chat tag.
        Fragment chat = pages().findFragmentByTag(ChatFragment.SINGLE_CHAT_FRAGMENT_TAG);
        if (chat == null) {
            chat = pages().findFragmentByTag(ChatFragment.GROUP_CHAT_FRAGMENT_TAG);
        }
        return (ChatFragment) chat;
    }

    /** Opens the current chat (MockMSRPChatManager's) on the chat page. */
    public void initiateChat() {
        ChatBean chatBean = MockMSRPChatManager.getInstance().getCurrentChat();
        if (chatBean == null || !isAdded()) {
            return;
        }
        ChatFragment chat = getChatFragment();
        // A chat fragment showing another conversation is removed so that a new one is built for
        // the current chat below.
        if (chat != null && !chatBean.equals(chat.getCurrentChatBean())) {
            pages().beginTransaction().remove(chat).commit();
        pages().executePendingTransactions();
            chat = null;
        }
        if (chat == null) {
            chat = ChatFragmentFactory.newChatFragment(chatBean);
            Bundle args = new Bundle();
            args.putString(ChatFragment.SESSION_ID_EXTRA, chatBean.getSessionId());
            chat.setArguments(args);
            addPage(chat, ChatFragmentFactory.getFragmentTag(chatBean));
        }
        // The chat page is shown even when the existing fragment was reused.
        switchPage(CommunicationPageIndicator.PAGE_CHAT);
    }

    public boolean isChatFragmentVisible() {
        return currentPage == CommunicationPageIndicator.PAGE_CHAT && getChatFragment() != null;
    }

    /** Shows the chat's unread count on the indicator while the chat page is not shown. */
    public void updateChatMessageCount() {
        ChatFragment chat = getChatFragment();
        if (pageIndicator == null || chat == null || chat.getCurrentChatBean() == null) {
            return;
        }
        ChatBean chatBean = chat.getCurrentChatBean();
        if (isChatFragmentVisible()) {
            // While the chat is visible, its count is cleared before being passed on, so the
            // indicator shows 0.
            chatBean.clearNewMessageCount();
        }
        pageIndicator.updateChatMessageCount(chatBean.getNewMessageCount());
    }

    /** Closes the chat of chatBean, and its screen sharing, if this panel shows it. */
    public void closeConversation(ChatBean chatBean) {
        ChatFragment chat = getChatFragment();
        if (chat != null && chatBean != null && chatBean.equals(chat.getCurrentChatBean())) {
            // The sharing page is removed first. Otherwise removing a shown chat could switch to
            // the sharing page just before it is removed.
            ScreenSharingFragment sharing = (ScreenSharingFragment) pages().findFragmentByTag(SCREEN_SHARING_FRAGMENT_TAG);
            if (sharing != null) {
                removePage(sharing);
            }
            removePage(chat);
        }
    }

    // ------------------------------------------------------------------ call

    public CallFragment getCallFragment() {
        return (CallFragment) pages().findFragmentByTag(CALL_FRAGMENT_TAG);
    }

    public CallControlBase getCallControl() {
        return (CallControlBase) pages().findFragmentByTag(CallFragment.CALL_CONTROL_FRAGMENT);
    }

    public boolean isCallFragmentVisible() {
        return currentPage == CommunicationPageIndicator.PAGE_CALL && getCallFragment() != null;
    }

    /**
     * Shows the current call on the call page.
     * @param isAllFocus the call was chosen by the user (not just answered)
     */
    public void handleCurrentCall(boolean isAllFocus) {
        if (!isAdded()) {
            return;
        }
        Log.d(TAG, "handleCurrentCall() isAllFocus=" + isAllFocus);
        if (getCallFragment() == null) {
            // Only one CallFragment exists, and later calls reuse it.
            addPage(new CallFragment(), CALL_FRAGMENT_TAG);
        }
        Call call = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCurrentCall();
        if (call != null && pageIndicator != null) {
            // The indicator is told whether the current call is a video call.
            pageIndicator.updateCallIndicator(call.isVideo());
        }
        switchPage(CommunicationPageIndicator.PAGE_CALL);
    }

    /** Shows the calls that XSI controls on their call page. */
    public void handleXsiCall() {
        if (!isAdded()) {
            return;
        }
        if (pages().findFragmentByTag(XSI_CALL_FRAGMENT_TAG) == null) {
            addPage(new XsiCallFragment(), XSI_CALL_FRAGMENT_TAG);
        }
        switchPage(CommunicationPageIndicator.PAGE_CALL);
    }

    @Override
    public void onCallControlManagementEvent(final int target, final int action, final Fragment fragment) {
        // The event is handled on the UI thread, and only while the fragment is attached.
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                manageCallControl(target, action, fragment);
            }
        });
    }

    private void manageCallControl(int target, int action, Fragment fragment) {
        // Events whose fragment is not a CallFragment are ignored, because the created children
        // are wired to it as listener.
        if (!isAdded() || !(fragment instanceof CallFragment)) {
            return;
        }
        CallFragment callFragment = (CallFragment) fragment;
        switch (target) {
            case CallFragment.MESSAGE_CALL_CONTROL_FRAGMENT:
                if (action == CallFragment.TYPE_SHOW) {
                    showCallControl(callFragment);
                } else {
                    removeChild(CallFragment.CALL_CONTROL_FRAGMENT);
                }
                break;
            case CallFragment.MESSAGE_OVERFLOW_MENU_FRAGMENT:
                if (action == CallFragment.TYPE_SHOW) {
                    CallOverflowFragment overflow = new CallOverflowFragment(true);
                    overflow.setCallFunctionListener(callFragment);
                    showDialog(overflow, CallFragment.CALL_OVERFLOW_FRAGMENT);
                } else {
                    removeChild(CallFragment.CALL_OVERFLOW_FRAGMENT);
                }
                break;
            case CallFragment.MESSAGE_AUDIO_SOURCES_FRAGMENT:
                if (action == CallFragment.TYPE_SHOW) {
                    showDialog(AudioSourcesFragment.newInstance(callFragment), CallFragment.AUDIO_SOURCES_FRAGMENT);
                } else {
                    removeChild(CallFragment.AUDIO_SOURCES_FRAGMENT);
                }
                break;
        }
    }

    private void showCallControl(CallFragment callFragment) {
        CallControlBase callControl = getCallControl();
        // The controls are created once, with arguments fixed at creation: call security and
        // whether the device has more than one camera.
        if (callControl == null) {
            callControl = ClientCommonApplication.getInstance().isTablet()
                    ? new TabletCallControlFragment() : new PhoneCallControlFragment();
            Bundle args = new Bundle();
            args.putBoolean(CallControlBase.EXTRA_HAS_CALL_SECURITY, callSecurityPresent);
            args.putBoolean(CallControlBase.EXTRA_HAS_MORE_THAN_ONE_CAMERA,
                    android.hardware.Camera.getNumberOfCameras() > 1);
            callControl.setArguments(args);
            callControl.setCallControlEventListener(callFragment);
            callControl.setCallFunctionEventListener(callFragment);
            pages().beginTransaction()
                    .add(R.id.communication_call_control, callControl, CallFragment.CALL_CONTROL_FRAGMENT)
                    .commit();
        pages().executePendingTransactions();
        } else if (callControl.isHidden()) {
            pages().beginTransaction().show(callControl).commit();
        pages().executePendingTransactions();
        }
    }

    private void showDialog(DialogFragment dialog, String tag) {
        // A dialog whose tag is already present is not shown a second time. Its placement uses
        // LOC_TOP false and the call control container's current height as offset.
        if (pages().findFragmentByTag(tag) == null) {
            Bundle args = new Bundle();
            args.putBoolean(AudioSourcesFragment.LOC_TOP, false);
            args.putInt(AudioSourcesFragment.LOC_OFFSET, callControlContainer.getHeight());
            dialog.setArguments(args);
            dialog.show(pages(), tag);
        }
    }

    private void removeChild(String tag) {
        Fragment fragment = pages().findFragmentByTag(tag);
        // Dialogs are dismissed and other fragments removed. Both allow state loss, so they also
        // work after the state has been saved.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        } else if (fragment != null) {
            pages().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /** The call controls created from now on leave room for the call security bar. */
    @Override
    public void onCallSecurityPresent(boolean visible) {
        callSecurityPresent = visible;
    }

    // ------------------------------------------- CommunicationEventsListener

    /** Shows or hides the call controls and the page indicator (a tap on the call). */
    @Override
    public void updateCallControlVisibility() {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                CallControlBase callControl = getCallControl();
                if (callControl != null) {
                    // Each call toggles the controls, and the page indicator follows the same
                    // visibility.
                    boolean show = callControl.isHidden();
                    android.support.v4.app.FragmentTransaction ft = pages().beginTransaction();
                    if (show) {
                        ft.show(callControl);
                    } else {
                        ft.hide(callControl);
                    }
                    ft.commitAllowingStateLoss();
                    pageIndicator.updateVisibility(show);
                }
            }
        });
    }

    @Override
    public void onAudioSourceUpdated() {
        // A change of audio source only needs the call controls refreshed.
        onCallsUpdated();
    }

    @Override
    public void onCallsUpdated() {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                CallControlBase callControl = getCallControl();
                // The isAdded check skips controls that exist but are not attached yet.
                if (callControl != null && callControl.isAdded()) {
                    callControl.update();
                }
            }
        });
    }

    /** A call ended: the page closes when it was the last call. */
    @Override
    public void onCallEnded() {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                hideBlockingSpinner();
                removeChild(CallFragment.CALL_OVERFLOW_FRAGMENT);
                removeChild(CallFragment.AUDIO_SOURCES_FRAGMENT);
                // The XSI page closes as soon as the XSI manager has no call, independent of the
                // other call.
                if (!ClientCommonApplication.getInstance().getXsiCallManager().hasCall()) {
                    removePage(pages().findFragmentByTag(XSI_CALL_FRAGMENT_TAG));
                }
                // While a current call remains, the call page and its controls stay.
                if (ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCurrentCall() != null) {
                    return;
                }
                removeChild(CallFragment.CALL_CONTROL_FRAGMENT);
                removePage(getCallFragment());
            }
        });
    }

    @Override
    public void showBlockingSpinner(final int resId) {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // Any earlier spinner is dismissed first, so at most one is shown.
                hideBlockingSpinner();
                blockingSpinner = ProgressDialog.show(getActivity(), "", getString(resId), true);
            }
        });
    }

    @Override
    public void hideBlockingSpinner() {
        if (blockingSpinner != null) {
            blockingSpinner.dismiss();
            blockingSpinner = null;
        }
    }

    // ------------------------------------------------------- screen sharing

    /** A chat's screen sharing information arrived: start showing its sharing. */
    public void handleScreenSharingInfoReceived(ChatBean chatBean) {
        screenSharingController.handleScreenSharingOnCurrentChat(chatBean);
    }

    @Override
    public void handleCurrentScreenSharing(final IUssCallbacksListener screenSharingListener, final ChatBean chatBean) {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                ScreenSharingFragment sharing = (ScreenSharingFragment) pages().findFragmentByTag(SCREEN_SHARING_FRAGMENT_TAG);
                // A null listener means the sharing ended. removePage ignores a null fragment, so
                // this works when no sharing page exists.
                if (screenSharingListener == null) {
                    removePage(sharing);
                    return;
                }
                if (sharing == null) {
                    sharing = new ScreenSharingFragment();
                    addPage(sharing, SCREEN_SHARING_FRAGMENT_TAG);
                }
                // The sharing page is shown before it is given the listener and chat.
                switchPage(CommunicationPageIndicator.PAGE_SHARE);
                sharing.showSharing(screenSharingListener, chatBean);
            }
        });
    }

    @Override
    public void onSharingError(final int errorStringId, ChatBean chat) {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), errorStringId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRatioUpdated(final double ratio, String room) {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                ScreenSharingFragment sharing = (ScreenSharingFragment) pages().findFragmentByTag(SCREEN_SHARING_FRAGMENT_TAG);
                if (sharing != null) {
                    sharing.onRatioUpdated(ratio);
                }
            }
        });
    }

    @Override
    public void updateToolbar() {
        // With no page shown, getPage(-1) returns null and nothing is updated.
        Fragment page = getPage(currentPage);
        if (page instanceof BaseFragment) {
            ((BaseFragment) page).updateToolbar();
        }
    }

    @Override
    protected View getFocusPool() {
        return null;
    }
}
