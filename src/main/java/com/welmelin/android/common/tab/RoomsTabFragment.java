/*
 * Hosts a rooms tab that swaps two child fragments, an own-room view and a room search view, in
 * the content container according to the switcher bar's filter. Filter changes from the bar pass
 * through onFilterChanged into a pausable handler. The handler detaches the other child, then adds
 * or re-attaches the chosen one by tag. The handler is resumed and paused with the fragment, and
 * it ignores messages until the view exists. Own-room join, leave, language and guest events go to
 * the own-room child when it exists, and join state is also passed to the host activity.
 */
package com.welmelin.android.common.tab;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.fragments.MyRoomFragment;
import com.belrito.android.common.fragments.SearchRoomsFragment;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.OnOwnRoomEventListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.utils.PauseHandler;
import com.belrito.android.common.view.RoomTypeSwitcherBar;
import com.belrito.android.common.view.listener.OnFilterChangeEventListener;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.GuestIQ;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class RoomsTabFragment extends Fragment implements View.OnCreateContextMenuListener, OnOwnRoomEventListener, OnLanguageChangedListener, OnFilterChangeEventListener, TabAdapter {

    /**
     * Fragment-manager tags used to find the children again, so switching reuses an existing
     * instance instead of adding a second one.
     */
    public static final String ROOMS_FRAGMENT = "ROOMS_FRAGMENT";
    public static final String MY_ROOM_FRAGMENT = "MY_ROOM_FRAGMENT";
    private static final String TAG = Log.getTagUI(RoomsTabFragment.class);

    private RelativeLayout content;
    private RoomTypeSwitcherBar roomTypeSwitcherBar;

    /**
     * Dismissed in onPause; it counts as open only while it is non-null and showing.
     */
    protected ThemedAlertDialog contextMenu;

    private UCConfiguration ucConfiguration;
    /**
     * Set in onViewCreated; until then the handler drops filter messages.
     */
    private boolean isInitialized;

    /**
     * Filter switches run through this handler, which onResume resumes and onPause pauses;
     * storeMessage accepts every message.
     */
    private PauseHandler handler = new PauseHandler() {
        @Override
        protected boolean storeMessage(Message message) {
            return true;
        }

        @Override
        protected void processMessage(Message message) {
            // Skips the switch when the activity is gone or finishing, or when the view has not
            // been created yet, because the children are placed in the content container.
            if (!isParentActivityAlive() || !isInitialized) {
                return;
            }

            FragmentManager fm = getChildFragmentManager();
            // A value other than the two filters leaves this transaction uncommitted, so the
            // children stay as they are.
            FragmentTransaction ft = fm.beginTransaction();
            // message.what is the selected switcher filter: 16 = my room, 32 = project rooms
            switch (message.what) {
                case 16:
                    // The other child is detached in its own committed transaction before the
                    // chosen one is shown, so only one is attached at a time; an existing tagged
                    // child is re-attached, not recreated.
                    detachRooms();
                    MyRoomFragment myRoom = getMyRoom();
                    if (myRoom == null) {
                        myRoom = new MyRoomFragment();
                        ft = ft.add(R.id.content, myRoom, MY_ROOM_FRAGMENT);
                    } else {
                        ft = ft.attach(myRoom);
                    }
                    ft.commit();
                    break;
                case 32:
                    detachMyRoom();
                    SearchRoomsFragment rooms = getRooms();
                    if (rooms == null) {
                        rooms = new SearchRoomsFragment();
                        ft = ft.add(R.id.content, rooms, ROOMS_FRAGMENT);
                    } else {
                        ft = ft.attach(rooms);
                    }
                    ft.commit();
                    break;
            }
        }
    };

    public interface OnChatEventListener {
        void onChatEvent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        MockMSRPChatManager.getInstance().removeOwnRoomListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rooms_landing_tab, container, false);

        content = (RelativeLayout) v.findViewById(R.id.content);
        roomTypeSwitcherBar = (RoomTypeSwitcherBar) v.findViewById(R.id.room_type_switcher_bar);
        // The listener is set before any filter is chosen, so if setCurrentFilter reports a change
        // it reaches onFilterChanged.
        roomTypeSwitcherBar.setFilterChangedListener(this);

        // Kept for switchToMyRoom, so that method works only after this view has been created.
        ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();

        // The own room wins as the starting filter; with neither feature enabled, no filter is
        // set.
        if (ucConfiguration.isMyRoomEnabled()) {
            roomTypeSwitcherBar.setCurrentFilter(16);
        } else if (ucConfiguration.areProjectRoomsEnabled()) {
            roomTypeSwitcherBar.setCurrentFilter(32);
        }

        // Both conditions reduce to "not both features on", so the bar shows its two filters only
        // when own room and project rooms are both enabled; for example, own room on and project
        // rooms off starts on filter 16 with both filters hidden.
        if (!ucConfiguration.isMyRoomEnabled() || ucConfiguration.isMyRoomEnabled() && !ucConfiguration.areProjectRoomsEnabled()) {
            roomTypeSwitcherBar.hideMyRoomFilter();
        }
        if (!ucConfiguration.areProjectRoomsEnabled() || !ucConfiguration.isMyRoomEnabled() && ucConfiguration.areProjectRoomsEnabled()) {
            roomTypeSwitcherBar.hideRoomsFilter();
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isInitialized = true;
        MockMSRPChatManager.getInstance().addOwnRoomListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.resume();
    }

    @Override
    public void onPause() {
        // Closes any showing dialog, then holds filter switching until onResume.
        dismissContextMenu();
        handler.pause();
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the menu of whichever child is attached; a detached child still has its tag, so
        // isDetached, not null, decides.
        if (getMyRoom() != null && !getMyRoom().isDetached()) {
            inflater.inflate(R.menu.my_room_menu, menu);

        }
        if (getRooms() != null && !getRooms().isDetached()) {
            inflater.inflate(R.menu.search_rooms_menu, menu);
            // The search child sets its refresh button state after its menu has been inflated.
            getRooms().setRefreshActionButtonState();

        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onChangeViewOrientation(int orientation) { }

    @Override
    public void onTabSelected() {

        ClientCommonApplication app = ClientCommonApplication.getInstance();
        UCConfiguration config = app.getUCConfiguration();

        // Selecting the tab joins the own room when it is missing or not joined; when it is
        // already joined on a tablet, it opens the room's chat in the host activity.
        if (config.isMyRoomEnabled()) {
            String ownRoomId = MockMSRPChatManager.getInstance().getOwnRoomId();
            MultiUserChat myRoom = app.getXmppManager().getRoom(ownRoomId);
            if (myRoom == null || !myRoom.isJoined()) {
                // Without an XMPP connection no join is tried, and only a network-settings toast
                // is shown.
                if (app.isXmppConnected()) {
                    app.getXmppManager().joinOwnRoom();
                } else {
                    Toast.makeText(app, R.string.check_network_settings, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (app.isTablet()) {
                    FragmentActivity activity = getActivity();
                    // The activity must still be running and implement ChatManagementListener;
                    // otherwise no chat is opened.
                    if (activity != null && !activity.isFinishing() && activity instanceof ChatManagementListener) {
                        ((ChatManagementListener) activity).initiateChat(MockMSRPChatManager.getInstance().findChatByXmppUri(ownRoomId));
                    }
                }
            }
        }
    }

    @Override
    public void onTabUnselected() { }

    @Override
    public void onClear() { }

    @Override
    public void onRefresh() { }

    public void switchToMyRoom() {
        // Sets only the bar's filter; the child switch follows through onFilterChanged if the bar
        // reports the change.
        if (ucConfiguration.isMyRoomEnabled()) {
            roomTypeSwitcherBar.setCurrentFilter(16);
        }
    }

    protected boolean hasContextMenu() {
        return contextMenu != null && contextMenu.isShowing();
    }

    protected void dismissContextMenu() {
        if (hasContextMenu()) {
            contextMenu.dismiss();
        }
    }

    @Override
    public void onFilterChanged(int oldFilter, int newFilter) {
        // The filter value becomes the message code, so the switch goes through the handler that
        // onPause pauses and through the readiness check in processMessage.
        handler.sendEmptyMessage(newFilter);
    }

    private MyRoomFragment getMyRoom() {
        return (MyRoomFragment) getChildFragmentManager().findFragmentByTag(MY_ROOM_FRAGMENT);
    }

    private void detachMyRoom() {
        FragmentManager fm = getChildFragmentManager();
        Fragment myRoomFragment = fm.findFragmentByTag(MY_ROOM_FRAGMENT);
        // Nothing is committed when the own-room child was never added or is already detached.
        if (myRoomFragment != null && !myRoomFragment.isDetached()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.detach(myRoomFragment).commit();
        }
    }

    private SearchRoomsFragment getRooms() {
        return (SearchRoomsFragment) getChildFragmentManager().findFragmentByTag(ROOMS_FRAGMENT);
    }

    private void detachRooms() {
        FragmentManager fm = getChildFragmentManager();
        Fragment roomsFragment = fm.findFragmentByTag(ROOMS_FRAGMENT);
        // Same rule as detachMyRoom, applied to the search child.
        if (roomsFragment != null && !roomsFragment.isDetached()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.detach(roomsFragment).commit();
        }
    }

    private boolean isParentActivityAlive() {
        // Used by processMessage and the own-room handlers so they do not touch a missing or
        // finishing activity.
        return getActivity() != null && !getActivity().isFinishing();
    }

    @Override
    public void onLanguageChanged() {
        // Only the own-room child hears of a language change; the search child does not.
        MyRoomFragment fragment = getMyRoom();
        if (fragment != null) {
            fragment.onLanguageChanged();
        }
    }

    @Override
    public void onOwnRoomJoined(GroupChatBean chatBean) {
        MyRoomFragment myRoomFragment = getMyRoom();
        if (myRoomFragment != null) {
            myRoomFragment.onRoomJoined(chatBean);
        }

        // After the child is told, MainActivity is told the own room is joined; onOwnRoomLeft
        // passes false instead.
        if (isParentActivityAlive() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateRoomsTab(true);
        }

    }

    @Override
    public void onOwnRoomLeft() {
        MyRoomFragment myRoomFragment = getMyRoom();
        if (myRoomFragment != null) {
            myRoomFragment.onRoomLeft();
        }

        if (isParentActivityAlive() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateRoomsTab(false);
        }
    }

    public void onGuestClientRequestReceived(GuestIQ iqe) {
        MyRoomFragment myRoomFragment = getMyRoom();
        // Unlike the other forwards, this also requires the child to be added (isAdded), not just
        // found by tag.
        if (myRoomFragment != null && myRoomFragment.isAdded()) {
            myRoomFragment.onGuestClientRequestReceived(iqe);
        }
    }
}
