/*
 * Shows the chat list held by MockMSRPChatManager and lets the user open, remove or leave chats.
 * onAttach keeps the host activity as a ChatManagementListener. onCreateView registers for chat
 * changes and inflates the layout. onViewCreated then binds the manager's list to an adapter,
 * wires item clicks and the tablet bottom-bar buttons, and registers for contact changes. Change
 * callbacks post an adapter redraw to a Handler, and onClear undoes the registrations and drops
 * the adapter. A long press builds a themed dialog whose items carry command ids, which
 * onSelectChatMenuItem dispatches.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapter.ChatListAdapter;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.GroupChatManagementListener;
import com.belrito.android.common.listener.OnContactDataChangedEventListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.OnChatBeanDataChangedEventListener;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class ChatTabFragment extends Fragment implements View.OnCreateContextMenuListener, OnContactDataChangedEventListener,
        OnLanguageChangedListener, OnChatBeanDataChangedEventListener, TabAdapter {

    private static final String TAG = Log.getTagUI(ChatTabFragment.class);

    /**
     * Command ids carried by the context dialog items and matched in onSelectChatMenuItem. The
     * first two are package visible, the other two private.
     */
    static final int CONTEXTMENU_ITEM_OPENCHAT = 2000;
    static final int CONTEXTMENU_ITEM_REMOVECHAT = 2001;
    private static final int CONTEXTMENU_ITEM_LEAVECONVERSATION = 2002;
    private static final int CONTEXTMENU_ITEM_CONTACTCARD = 2003;

    protected ChatListAdapter chatListAdapter;
    protected ListView listView;

    private TextView txt_chat_null;

    /**
     * Rebuilt on each long press on the list. hasContextMenu reads it so that normal taps are
     * ignored while the dialog is showing.
     */
    protected ThemedAlertDialog contextMenu;

    /**
     * Set only when the host activity implements ChatManagementListener. Otherwise it stays null,
     * and the chat actions that check it do nothing.
     */
    private ChatManagementListener mChatManagementListener;

    /**
     * Created with the fragment, so it is bound to the looper of the thread that constructed it;
     * that is the thread where posted adapter redraws run.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ChatManagementListener) {
            mChatManagementListener = (ChatManagementListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered each time the view is created; the matching removal is in onClear.
        MockMSRPChatManager.getInstance().addChatModificationListener(this);

        View v = inflater.inflate(R.layout.chatlist_tab, container, false);
        listView = (ListView) v.findViewById(R.id.chat_tab_listview);
        txt_chat_null = (TextView) v.findViewById(R.id.txt_chat_null);

        View emptyView = v.findViewById(R.id.emptyChatList);
        // The list shows this view in its own place while the adapter holds no chats.
        listView.setEmptyView(emptyView);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is built once per view. onClear sets it back to null, and after that the
        // null checks elsewhere turn redraws into no-ops.
        List<ChatBean> list = MockMSRPChatManager.getInstance().getChatListInstance();
        chatListAdapter = new ChatListAdapter(getActivity(), list);
        listView.setAdapter(chatListAdapter);
        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on rows are ignored while the long-press dialog is showing.
                if (!hasContextMenu()) {
                    final ChatBean chatBean = (ChatBean) parent.getItemAtPosition(position);
                    if (chatBean instanceof GroupChatBean) {
                        // Opening a group chat needs a live XMPP connection. Without one, the user
                        // sees a short toast and nothing else happens.
                        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
                            Toast.makeText(getActivity(), R.string.connectionlost, Toast.LENGTH_SHORT).show();
                        } else {
                            final MultiUserChat room = ((GroupChatBean) chatBean).getXmppRoom().getChat();
                            // A joined room opens at once. Otherwise a join is requested by
                            // session id, and this tap does not open the chat.
                            if (room != null && room.isJoined()) {
                                if (mChatManagementListener != null) {
                                    mChatManagementListener.initiateChat(chatBean);
                                }
                            } else {
                                ClientCommonApplication.getInstance().getXmppManager()
                                        .joinGroupChat(((GroupChatBean) chatBean).getSessionId());
                            }
                        }
                    } else {
                        if (mChatManagementListener != null) {
                            mChatManagementListener.initiateChat(chatBean);
                        }
                    }
                }
            }
        });
        // Tablets get new single chat, new group chat and mark-all-read buttons in the bottom bar,
        // each showing its label as a toast on long press. Phones hide that bar and rely on the
        // options menu, which onPrepareOptionsMenu trims the opposite way.
        if (ClientCommonApplication.getInstance().isTablet()) {
            ImageButton newSingleChatButton = (ImageButton) view.findViewById(R.id.new_chat_single);
            if (newSingleChatButton != null) {
                newSingleChatButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mChatManagementListener.startNewSingleChat();
                    }

                });
                newSingleChatButton.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        MainActivity.showTabTitleToast(v, getString(R.string.start_new_chat));
                        // Returning false leaves the long press unconsumed after the toast is
                        // shown.
                        return false;
                    }

                });
            }

            ImageButton newGroupChatButton = (ImageButton) view.findViewById(R.id.new_chat_group);
            if (newGroupChatButton != null) {
                newGroupChatButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mChatManagementListener.startNewGroupChatChooser(null);
                    }
                });
                newGroupChatButton.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        MainActivity.showTabTitleToast(v, getString(R.string.start_group_chat));
                        return false;
                    }

                });
            }

            ImageButton readAllMessagesButton = (ImageButton) view.findViewById(R.id.mark_all_read);
            if (readAllMessagesButton != null) {
                readAllMessagesButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        markAllChatsAsRead();
                    }
                });
                readAllMessagesButton.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        MainActivity.showTabTitleToast(v, getString(R.string.mark_all_read));
                        return false;
                    }

                });
            }
        } else {
            RelativeLayout bottomActionBar = (RelativeLayout) view.findViewById(R.id.bottomActionBar);
            bottomActionBar.setVisibility(View.GONE);
        }
        // Paired with the removal in onClear, like the chat listener registered in onCreateView.
        ClientCommonApplication.getInstance().getXmppContactManager().addContactModificationListener(this);
    }

    @Override
    public void onPause() {
        // Closes any open dialog so it does not stay on screen while the fragment is paused.
        dismissContextMenu();
        super.onPause();
    }

    public void onTabSelected() {
        // Selecting the tab only redraws the list from the current data.
        onRefresh();
    }

    public void onTabUnselected() {

    }

    /**
     * Teardown counterpart of the registrations made in onCreateView and onViewCreated. It also
     * removes the host from the XMPP manager's chat management listeners when the host implements
     * GroupChatManagementListener. listView is used without a check, so the view must have been
     * created first.
     */
    public void onClear() {
        MockMSRPChatManager.getInstance().removeChatModificationListener(this);
        ClientCommonApplication.getInstance().getXmppContactManager().removeContactModificationListener(this);
        Activity activity = getActivity();
        if (activity instanceof GroupChatManagementListener) {
            ClientCommonApplication.getInstance().getXmppManager()
                    .removeChatManagementListener((GroupChatManagementListener) activity);
        }
        chatListAdapter = null;
        listView.setAdapter(null);
    }

    public void onRefresh() {
        if (chatListAdapter != null) {
            chatListAdapter.notifyDataSetChanged();
        }
    }

    public void onChangeViewOrientation(int width) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_manager, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Tablets drop the three items the bottom bar already provides. On phones, the group chat
        // item is removed when group chat is unlicensed or rooms are disabled, and findItem keeps
        // a second removal from repeating the first.
        if (ClientCommonApplication.getInstance().isTablet()) {
            menu.removeItem(R.id.new_chat_single);
            menu.removeItem(R.id.new_chat_group);
            menu.removeItem(R.id.mark_all_read);
        } else {
            if (!LicenseManager.getInstance().isGroupChatLicensed()) {
                MenuItem item = menu.findItem(R.id.new_chat_group);
                if (item != null) {
                    menu.removeItem(R.id.new_chat_group);
                }
            }

            UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
            if (!ucConfiguration.areRoomsEnabled()) {
                MenuItem item = menu.findItem(R.id.new_chat_group);
                if (item != null) {
                    menu.removeItem(R.id.new_chat_group);
                }
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only mark all read is handled here; every other item returns false for other handlers.
        if (item.getItemId() == R.id.mark_all_read) {
            markAllChatsAsRead();
            result = true;
        }
        return result;
    }

    private void markAllChatsAsRead() {
        // The manager marks chats as read even without an adapter, but the notification and the
        // redraw happen only while the adapter exists.
        MockMSRPChatManager.getInstance().markAllChatsAsRead();
        if (chatListAdapter != null) {
            ClientCommonApplication.getInstance().getAppNotificationManager().notifyAllMessagesRead();
            chatListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLanguageChanged() {
        // Resets the empty-list text in the current language, then redraws the rows.
        if (txt_chat_null != null) {
            txt_chat_null.setText(R.string.txt_chat_no_recent_chats);
        }
        if (chatListAdapter != null) {
            chatListAdapter.notifyDataSetChanged();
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
    public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only a long press on the chat list that carries adapter position info builds a dialog;
        // other views get nothing.
        if (v == listView) {
            if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                final ChatBean chatBean = (ChatBean) listView.getItemAtPosition(info.position);

                FragmentActivity activity = getActivity();
                if (chatBean != null && activity != null) {
                    // Open is always first. A single chat then adds view profile and remove. A
                    // group chat adds leave only while its room is joined, then remove. Any other
                    // bean type shows open alone.
                    ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
                    items.add(new DialogListItem(getString(R.string.open_chat), ChatTabFragment.CONTEXTMENU_ITEM_OPENCHAT));
                    if (chatBean instanceof SingleChatBean) {
                        items.add(new DialogListItem(getString(R.string.view_profile),
                                ChatTabFragment.CONTEXTMENU_ITEM_CONTACTCARD));
                        items.add(new DialogListItem(getString(R.string.remove_chat), ChatTabFragment.CONTEXTMENU_ITEM_REMOVECHAT));
                    } else if (chatBean instanceof GroupChatBean) {

                        if (((GroupChatBean) chatBean).getXmppRoom().getChat() != null
                                && ((GroupChatBean) chatBean).getXmppRoom().getChat().isJoined()) {
                            items.add(new DialogListItem(getString(R.string.leave_conversation),
                                    ChatTabFragment.CONTEXTMENU_ITEM_LEAVECONVERSATION));
                        }
                        items.add(new DialogListItem(getString(R.string.remove_chat), ChatTabFragment.CONTEXTMENU_ITEM_REMOVECHAT));
                    }
                    final DialogListAdapter adapter = new DialogListAdapter(activity, items);
                    ListView list = new ListView(activity);
                    list.setDivider(ContextCompat.getDrawable(getContext(), R.color.listitem_divider_color));
                    list.setDividerHeight(1);
                    list.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.listview_background));
                    list.setAdapter(adapter);

                    ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(activity);
                    menuBuilder.setTitle(R.string.chat).setContentView(list).setCancelable(true).setCanceledOnTouchOutside(true);
                    // Stored in the field so that hasContextMenu and dismissContextMenu act on
                    // this dialog.
                    contextMenu = menuBuilder.build();

                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            final int action = adapter.getItem(position).getCommand();

                            // The dialog is closed before the chosen action runs, which also lifts
                            // the tap guard on the chat list.
                            dismissContextMenu();
                            onSelectChatMenuItem(chatBean, action);
                        }
                    });
                    contextMenu.show();
                }
            }
        }
    }

    protected void onSelectChatMenuItem(ChatBean chatBean, int item) {
        Log.started(TAG, "onSelectChatMenuItem()#started");
        // Example: tapping leave conversation passes id 2002, which reaches the leave case. There
        // the listener is asked to leave the room, and then the list is redrawn.
        switch (item) {

        case CONTEXTMENU_ITEM_OPENCHAT:
            // Uses the same join-or-open rule as a row tap, but without the connection check.
            if (chatBean instanceof GroupChatBean) {

                if (((GroupChatBean) chatBean).getXmppRoom().getChat() != null
                        && ((GroupChatBean) chatBean).getXmppRoom().getChat().isJoined()) {
                    if (mChatManagementListener != null) {
                        mChatManagementListener.initiateChat(chatBean);
                    }
                } else {
                    ClientCommonApplication.getInstance().getXmppManager()
                            .joinGroupChat(((GroupChatBean) chatBean).getSessionId());
                }
            } else {
                if (mChatManagementListener != null) {
                    mChatManagementListener.initiateChat(chatBean);
                }
            }
            break;
        case CONTEXTMENU_ITEM_REMOVECHAT:
            // Close chat window.
            if (mChatManagementListener != null) {
                mChatManagementListener.closeChatFragment(chatBean);
            }
            break;
        case CONTEXTMENU_ITEM_LEAVECONVERSATION:
            // Perform leave conversation operations
            if (mChatManagementListener != null) {
                mChatManagementListener.leaveConversation((GroupChatBean) chatBean);
            }
            // Redraws the list right after the leave request is made.
            chatListAdapter.notifyDataSetChanged();
            break;
        case CONTEXTMENU_ITEM_CONTACTCARD:
            SingleChatBean singleChatBean = (SingleChatBean) chatBean;
            // The contact card is shown only while the host activity exists and is not finishing.
            if (isParentActivityAlive()) {
                ((MainActivity) getActivity()).viewContactDetail(singleChatBean.getContact());
            }
            break;

        default:
            break;
        }
        Log.finished(TAG, "onSelectChatMenuItem()#finished");
    }

    private boolean isParentActivityAlive() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    // OnContactDataChangedEventListener
    @Override
    public void onContactDataChanged() {
        notifyAdapterForDataChangeFromBackground();
    }

    @Override
    public void onAddressBookLoaded() {
        notifyAdapterForDataChangeFromBackground();
    }

    @Override
    public void onChatBeanDataChanged() {
        notifyAdapterForDataChangeFromBackground();
    }

    @Override
    public void onScreenSharingInfoReceived(final ChatBean chatBean) {
        Log.d(TAG, "[screen-sharing] onScreenSharingInfoReceived " + chatBean.getSessionId());
        notifyAdapterForDataChangeFromBackground();
    }

    /**
     * All four change callbacks route here. Posting to the Handler runs the redraw on its thread,
     * and the null check drops updates that arrive after onClear.
     */
    private void notifyAdapterForDataChangeFromBackground() {
        Log.d(TAG, "onChatBeanDataChanged");
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (chatListAdapter != null) {
                    chatListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Selection highlighting applies on tablets only; on phones this method and onRemoveSelection
     * do nothing.
     */
    public void onSelectChat(ChatBean chatBean) {
        if (ClientCommonApplication.getInstance().isTablet()) {
            if (chatListAdapter != null) {
                chatListAdapter.onSelectChat(chatBean);
            }
        }
    }

    public void onRemoveSelection() {
        if (ClientCommonApplication.getInstance().isTablet()) {
            if (chatListAdapter != null) {
                chatListAdapter.removeSelection();
            }
        }
    }

    public void refreshChatList() {
        if (chatListAdapter != null) {
            chatListAdapter.notifyDataSetChanged();
        }
    }

    public interface OnChatEventListener {

        public void onChatEvent();
    }

}
