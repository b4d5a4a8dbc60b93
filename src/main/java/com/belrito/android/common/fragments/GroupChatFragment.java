/*
 * Runs the chat screen for an XMPP multi-user room on top of ChatFragment, sharing the inherited
 * currentChatBean, history adapter and input widgets with the base class. applyChatBean switches
 * the shown room, loading its history from MockMSRPChatManager into an XMPPChatHistoryAdapter.
 * updateView refreshes the header and starts a background thread that submits the room
 * configuration, records room members on the GroupChatBean and posts one "in chat with" line per
 * bean. sendMessage either sends straight to the joined MultiUserChat or queues the text and asks
 * for a join. The participants menu item builds, off the UI thread, a member list dialog from
 * which a member can be kicked or their profile opened.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.XMPPChatHistoryAdapter;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.ViewContactDetailsListener;
import com.belrito.android.common.utils.ChatMenuUtils;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.ParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.HtmlUtils;
import com.welmelin.android.common.util.SmileyHelper;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

/**
 * Fields such as currentChatBean, chatHistoryAdapter, editMessage, chatlistView, btnSend, handler,
 * mContext and xmppManager are inherited from ChatFragment, and currentChatBean is cast to
 * GroupChatBean throughout, so this fragment expects only group chat beans.
 */
public class GroupChatFragment extends ChatFragment {

    private static final String TAG = Log.getTagClient(GroupChatFragment.class);

    /**
     * Header widgets whose image, visibility and text are set by updateChatTitle.
     */
    protected ImageView roomTypeIcon;
    protected ImageView badgeUserRole;
    protected TextView participantCount;

    /**
     * XMPP user name of the local account, read once in onCreate; it is used to skip the local
     * user among occupants by substring match and to test owner and moderator rights.
     */
    private String user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here so it is set before onCreateView runs prepareChat and before any title or
        // occupant code compares against it.
        user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is discarded; this fragment inflates its own group layout and hands it to
        // initView so the shared widgets bind to that layout.
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.chat_view_group, container, false);
        initView(view);

        roomTypeIcon = (ImageView) view.findViewById(R.id.room_type_icon);

        badgeUserRole = (ImageView) view.findViewById(R.id.badge_user_role);
        // Role badge and member count start hidden and only become visible once updateChatTitle
        // finds a role or an ad-hoc room with other members.
        badgeUserRole.setVisibility(View.GONE);

        participantCount = (TextView) view.findViewById(R.id.participant_count);
        participantCount.setVisibility(View.GONE);

        prepareChat();

        // On tablets the host activity is told which chat is open, passing currentChatBean as
        // prepareChat left it.
        if (ClientCommonApplication.getInstance().isTablet() && getActivity() instanceof SelectionListener) {
            ((SelectionListener) getActivity()).onSelectChat(currentChatBean);
        }

        return view;
    }

    /**
     * The title is queued on the UI thread, then room setup runs on a worker thread, then presence
     * is refreshed, which is a no-op in this class.
     */
    public void updateView() {
        updateChatTitle();
        initChat();
        updateContactPresenceStatus();
    }

    @Override
    protected void applyChatBean(ChatBean chat) {
        // Makes the given room the shown one; when offline it only shows a toast and leaves the
        // current chat untouched.
        Log.started(TAG, "setChatBean()#started");

        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
            Toast.makeText(mContext, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            return;
        }

        MockMSRPChatManager cmanager = MockMSRPChatManager.getInstance();

        // Rooms are matched by session id, so reapplying the open room only redraws the list
        // without reloading history or clearing the draft.
        if (currentChatBean != null && currentChatBean.getSessionId().equals(chat.getSessionId())) {
            if (chatHistoryAdapter != null) {
                chatHistoryAdapter.notifyDataSetChanged();
            }
            Log.finished(TAG, "setChatBean()#finished");
            return;
        }

        currentChatBean = chat;

        // The draft typed for the previous room is dropped when switching rooms.
        editMessage.setText("");

        // update the message history only if the session id is not registered yet
        List<DBMessage> messages = MockMSRPChatManager.getInstance().getChatRoomHistory(currentChatBean);

        // The first room shown creates the adapter and attaches it to the list; later switches
        // reuse that adapter and replace its messages.
        if (chatHistoryAdapter != null) {
            chatHistoryAdapter.replaceStory(messages, true);
            chatHistoryAdapter.setChatBean(currentChatBean);
            chatHistoryAdapter.notifyDataSetChanged();
            handler.sendEmptyMessage(0);
        } else {
            chatHistoryAdapter = new XMPPChatHistoryAdapter(getActivity(), messages, true);
            chatHistoryAdapter.setChatBean(currentChatBean);
            chatlistView.setAdapter(chatHistoryAdapter);
        }
        // Selecting the position equal to the item count moves the list to its end; with 25
        // messages the list is asked for position 25 so the newest line is in view.
        chatlistView.setSelection(chatHistoryAdapter.getCount());

        // The room is now on screen, so its unread counter is reset before the manager is told
        // which chat is current and listeners are notified.
        chat.clearNewMessageCount();
        // notify ChatManager new chat is selected
        cmanager.setCurrentChat(currentChatBean);
        cmanager.notifyChatChanged();

        Log.finished(TAG, "setChatBean()#finished");
    }

    /**
     * Rooms send no typing notifications, so this override is empty.
     */
    @Override
    protected void sendTypingNotification() {
    }

    @Override
    protected void updateChatTitle() {
        // Does nothing when no chat is set or the fragment has no activity; the header work is
        // posted to the UI thread because this is also called from the worker thread via
        // addSystemMessageForUser.
        if (null != currentChatBean) {
            final GroupChatBean groupChatBean = (GroupChatBean) currentChatBean;
            final Activity activity = getActivity();

            if (isDetached() || activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    int iconId = R.drawable.room_type_group;
                    // The value -1 means no role badge and is passed to the tablet header as such.
                    int badgeId = -1;
                    String count = "";

                    String title = groupChatBean.getTitle();
                    tvdisplayname.setText(title);

                    // Owner wins over moderator, and the owner badge is not shown in user rooms.
                    if (groupChatBean.isOwner(user) && !groupChatBean.isRoomUser()) {
                        badgeId = R.drawable.badge_owner;
                        badgeUserRole.setVisibility(View.VISIBLE);
                    } else if (groupChatBean.isModerator(user)) {
                        badgeId = R.drawable.badge_moderator;
                        badgeUserRole.setVisibility(View.VISIBLE);
                    } else { // hide role badge
                        badgeUserRole.setVisibility(View.GONE);
                    }

                    if (badgeId != -1) {
                        badgeUserRole.setImageResource(badgeId);
                    }

                    if (groupChatBean.isRoomAdHoc()) {
                        // One is subtracted from the occupant list size: 4 stored occupants show
                        // "(3)", while 1 or 0 hide the counter.
                        int participants = groupChatBean.getOccupants().size() - 1;

                        if (participants > 0) {
                            count = "(" + participants + ")";
                            participantCount.setText(count);
                            participantCount.setVisibility(View.VISIBLE);
                        } else {
                            participantCount.setVisibility(View.GONE);
                        }
                    } else if (groupChatBean.isRoomUser()) {
                        iconId = R.drawable.room_type_user;
                        badgeUserRole.setVisibility(View.GONE);
                    } else if (groupChatBean.isRoomPersistant()) {
                        iconId = R.drawable.room_type_public;
                    }

                    roomTypeIcon.setImageResource(iconId);

                    // On tablets the activity header mirrors the same icon, badge, title and
                    // count, the count staying empty unless an ad-hoc room has other members.
                    if (ClientCommonApplication.getInstance().isTablet() && activity instanceof MainActivity) {
                        ((MainActivity) activity).setHeaderIcon(iconId);
                        ((MainActivity) activity).setHeaderBadge(badgeId);
                        ((MainActivity) activity).setHeaderTitle(title);
                        ((MainActivity) activity).setHeaderCount(count);
                    }

                    // Forces the title view to redraw and re-measure after its text changed.
                    tvdisplayname.invalidate();
                    tvdisplayname.requestLayout();
                }
            });
        }
    }

    private void initChat() {
        // When offline only a toast is shown and no worker thread starts.
        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
            BackgroundToast.show(mContext, getString(R.string.connectionlost));
            return;
        }

        // The room queries below are network round trips, so they run off the UI thread.
        Thread startThread = new Thread() {

            @Override
            public void run() {
                initBackgroundInfo();
            }
        };

        startThread.start();
    }

    /**
     * Synchronized so two overlapping updateView calls cannot interleave member collection and the
     * one-time in-chat message check.
     */
    private synchronized void initBackgroundInfo() {
        Activity activity = getActivity();

        if (isDetached() || activity == null || currentChatBean == null) {
            return;
        }

        GroupChatBean currentBean = ((GroupChatBean) currentChatBean);
        MultiUserChat room = currentBean.getXmppRoom().getChat();

        try {
            // If the room offers no configuration form an empty submit form is sent; otherwise
            // every field of the fetched form is copied into a submit form. Any failure here is
            // ignored so member collection still runs.
            Form form = room.getConfigurationForm();
            if (form == null) {
                room.sendConfigurationForm(new Form("submit"));
            } else {
                Form submitForm = new Form(Form.TYPE_SUBMIT);

                for (Iterator<FormField> fields = form.getFields(); fields.hasNext(); ) {
                    FormField field = fields.next();
                    submitForm.addField(field);
                }
                room.sendConfigurationForm(submitForm);
            }
        } catch (Exception ex) {
            // can't send the configuration form, ignore it
        }

        // Each query is tried separately, so one failing does not prevent the other.
        Collection<Occupant> roomParticipants = null;
        Iterator<String> roomOccupants = null;

        try {
            roomParticipants = room.getParticipants();
        } catch (Exception e) {
            // ignored, fall back to occupants
        }

        try {
            roomOccupants = room.getOccupants();
        } catch (Exception e) {
            // ignored
        }

        // Participants, which carry real addresses, are preferred; the occupant list is used only
        // when that list is missing or empty.
        if (roomParticipants != null && !roomParticipants.isEmpty()) {
            for (Occupant contact : roomParticipants) {
                addSystemMessageForUser(currentBean, room, contact.getJid());
            }
        } else if (roomOccupants != null) {
            Iterator<String> contacts = room.getOccupants();

            while (contacts.hasNext()) {
                addSystemMessageForUser(currentBean, room, contacts.next());
            }
        }

        // The in-chat line is generated at most once per bean, guarded by its shown flag.
        if (!currentBean.hasShownInChatMessage()) {
            generateInChatSystemMessage(activity);
        }
    }

    /**
     * Records one room member on the bean and refreshes the header rather than posting a message.
     * An address made of the room address, one separator character and a nickname is cut after the
     * room part: with a 10-character room at index 0 the result starts at index 11.
     */
    private void addSystemMessageForUser(GroupChatBean currentBean, MultiUserChat room, String userJID) {
        // Any address that contains the local user name, including the user's own, is skipped.
        if (!userJID.contains(user)) {
            currentBean.addOccupant(userJID.contains(room.getRoom())
                    ? userJID.substring(userJID.indexOf(room.getRoom()) + room.getRoom().length() + 1) : userJID);
            // The header is refreshed after each added member, so the ad-hoc count grows as
            // members are found.
            updateChatTitle();
        }
    }

    /**
     * Builds an HTML line "in chat with" followed by the bold names of all other occupants, stores
     * it in the room archive and appends it to the shown history.
     */
    private void generateInChatSystemMessage(Activity activity) {
        if (currentChatBean != null) {
            final StringBuilder sb = new StringBuilder();
            sb.append(mContext.getString(R.string.in_chat_with));
            sb.append(" <b>");

            boolean isRoomEmpty = true;
            GroupChatBean currentBean = (GroupChatBean) currentChatBean;
            ArrayList<String> occupants = currentBean.getOccupants();

            for (int i = 0; i < occupants.size(); i++) {
                String contact = occupants.get(i);
                // Unlike addSystemMessageForUser this skips the local user by exact equality with
                // the configured name.
                if (!ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName().equals(contact)) {
                    isRoomEmpty = false;
                    XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
                            .findContactByXmppUri(contact);
                    String dispName = contact;
                    ArrayList<ExtendedContact> abContacts = ClientCommonApplication.getInstance().getXmppContactManager()
                            .getAddressbook().getContactsByJid(contact);

                    // Display names are taken from the address book first, then from the roster
                    // contact, then from guest data, otherwise the raw address is kept.
                    if (abContacts != null && !abContacts.isEmpty()) {
                        dispName = abContacts.get(0).getDisplayName();
                    } else if (xmppContact != null){
                        dispName = xmppContact.getDisplayName();
                    } else if (currentBean.isGuestOccupant(contact) && currentBean.hasGuestData(contact)) {
                        dispName = currentBean.getGuestOccupant(contact);
                    }
                    sb.append(dispName);
                    sb.append(", ");
                }
            }

            // The flag is set even when nobody else is present, so an empty room does not produce
            // the line later.
            currentBean.setHasShownInChatMessage(true);

            if (!isRoomEmpty) {
                // Removes the trailing separator: "<b>Ann, Bob, " becomes "<b>Ann, Bob" before
                // "</b>" is appended.
                sb.delete(sb.length() - 2, sb.length());
                sb.append("</b>");

                // The Message is created only to obtain a fresh packet id for the stored record.
                Message message = new Message();
                String jid = currentChatBean.getSessionId();
                final DBMessage dbMessage = ClientCommonApplication.getInstance().getXmppManager()
                        .createMessage(sb.toString(), jid, true, null, message.getPacketID(), true);

                // The record is archived under the room id before it is added to the adapter.
                ClientCommonApplication.getInstance().getXmppManager().archiveMessageForRoom(dbMessage, jid);
                // This runs on the worker thread, so the adapter is changed on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        chatHistoryAdapter.addRecord(dbMessage);
                        chatHistoryAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    protected void onTypingNotification() {
    }

    @Override
    protected void updateContactPresenceStatus() {
    }

    @Override
    protected void sendCanceledNotification() {

    }

    @Override
    public void onContactChanged(AbstractContact contact) {
        // ignore
    }

    @Override
    public List<DBMessage> getChatBeanMessages() {
        // Reads from the same room history source that applyChatBean loads.
        return MockMSRPChatManager.getInstance().getChatRoomHistory(currentChatBean);
    }

    @Override
    public void onClick(View v) {
        // The send button is handled here; every other click goes to the base class.
        if (v == btnSend) {
            sendMessage();
        } else {
            super.onClick(v);
        }

    }

    /**
     * send message
     */
    private void sendMessage() {
        // remove the smileys' layout
        removeSmileysLayout();

        // Sends the typed text to the room; when offline a toast is shown and the text stays in
        // the box.
        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
            Toast.makeText(mContext, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            return;
        }

        Editable et = editMessage.getText();
        String inputcontent = et.toString();

        // Emptiness is checked on the plain text before any HTML conversion.
        if (TextUtils.isEmpty(inputcontent)) {
            Toast.makeText(mContext, getString(R.string.chat_send_message_null), Toast.LENGTH_SHORT).show();
            return;
        } else {
            try {
                // The styled text is turned into HTML and filtered for smileys and font tags; if
                // conversion fails the plain text is sent instead.
                String inputhtml = Html.toHtml(et);
                inputhtml = SmileyHelper.filterHtml(inputhtml);
                inputhtml = HtmlUtils.filterFont(inputhtml);
                inputcontent = inputhtml.trim();
            } catch (Exception e) {
                // do nothing
            }
        }

        // Without a current chat the method returns before the box is cleared, so the text is
        // kept.
        if (currentChatBean == null) return;

        editMessage.setText("");

        try {
            MultiUserChat room = ((GroupChatBean) currentChatBean).getXmppRoom().getChat();

            // A null room means it is not joined yet: the bean is queued as pending, the text
            // stored as a pending message, and a join requested by session id.
            if (room == null) {
                MockMSRPChatManager.getInstance().addPendingChatBean(((GroupChatBean) currentChatBean));
                ((GroupChatBean) currentChatBean).addPendingMessage(inputcontent);
                hideKeyboard();
                xmppManager.joinGroupChat(((GroupChatBean) currentChatBean).getSessionId());
            } else {
                ((GroupChatBean) currentChatBean).addPendingMessage(inputcontent);
                // The text is also stored as pending on the bean, then sent as a groupchat message
                // to the room address with the sender set to the local part of the user name.
                Message m = new Message(room.getRoom(), Message.Type.groupchat);
                m.setBody(inputcontent);
                m.setFrom(StringUtils.parseName(user));
                room.sendMessage(m);
            }
        } catch (Exception e) {
            // On any send failure the HTML is parsed back into the box so the text is not lost,
            // and a connection toast is shown.
            editMessage.setText(Html.fromHtml(inputcontent));
            Toast.makeText(mContext, R.string.connectionlost, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps a real address to the member's room nickname by scanning participants; the address
     * itself is returned when no participant matches or the query fails, and kicking uses whatever
     * this returns.
     */
    static String findRoomNickname(MultiUserChat room, String jid) {
        try {
            for (Occupant occupant : room.getParticipants()) {
                if (jid.equals(occupant.getJid())) {
                    return occupant.getNick();
                }
            }
        } catch (Exception e) {
            // ignored, use the given address
        }
        return jid;
    }

    private void showContacts() {
        // Runs on a worker thread. Only owners query participants; everyone queries occupants, and
        // when neither yields members the addresses stored on the bean are used.
        MultiUserChat room = ((GroupChatBean) currentChatBean).getXmppRoom().getChat();
        Collection<Occupant> roomParticipants = null;
        Iterator<String> roomOccupants = null;

        if (((GroupChatBean) currentChatBean).isOwner(user)) {
            try {
                roomParticipants = room.getParticipants();
            } catch (Exception e) {
                // ignored, fall back to occupants
            }
        }

        try {
            roomOccupants = room.getOccupants();
        } catch (Exception e) {
            // ignored
        }

        final List<ParticipantData> participants = new ArrayList<ParticipantData>();

        // Participant branch: the room nickname is replaced by an address book or roster name when
        // one exists; the status icon id is -1 for members not in the roster.
        if (roomParticipants != null && !roomParticipants.isEmpty()) {
            for (Occupant contact : roomParticipants) {
                XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
                        .findContactByXmppUri(contact.getJid());
                String nick = contact.getNick();
                int resId = xmppContact == null ? -1 : ParticipantData.getXMPPStatusResId(xmppContact);
                ArrayList<ExtendedContact> abContacts = ClientCommonApplication.getInstance().getXmppContactManager()
                        .getAddressbook().getContactsByJid(contact.getJid());

                if (abContacts != null && !abContacts.isEmpty()) {
                    nick = abContacts.get(0).getDisplayName();
                } else if (xmppContact != null) {
                    nick = xmppContact.getDisplayName();
                }
                extractParticipantDataFromContact(participants, nick, contact.getJid(), resId);
            }
        } else if (roomOccupants != null) {
            Iterator<String> contacts = room.getOccupants();

            while (contacts.hasNext()) {
                String contact = contacts.next();

                // Occupant branch: the local user is skipped and the room prefix cut off, the same
                // way addSystemMessageForUser does.
                if (!contact.contains(user)) {
                    String jid = contact;

                    if (contact.contains(room.getRoom())) {
                        jid = contact.substring(contact.indexOf(room.getRoom()) + room.getRoom().length() + 1);
                    }

                    XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
                            .findContactByXmppUri(jid);
                    String nick = jid;
                    int resId = xmppContact == null ? -1 : ParticipantData.getXMPPStatusResId(xmppContact);
                    ArrayList<ExtendedContact> abContacts = ClientCommonApplication.getInstance().getXmppContactManager()
                            .getAddressbook().getContactsByJid(jid);

                    if (abContacts != null && !abContacts.isEmpty()) {
                        nick = abContacts.get(0).getDisplayName();
                    } else if (xmppContact != null) {
                        nick = xmppContact.getDisplayName();
                    }
                    extractParticipantDataFromContact(participants, nick, jid, resId);
                }
            }
        } else {
            // Last fallback uses the member addresses already stored on the bean.
            ArrayList<String> roomOcupants = ((GroupChatBean) currentChatBean).getOccupants();

            for (String jid : roomOcupants) {
                XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
                        .findContactByXmppUri(jid);
                String nick = jid;
                int resId = xmppContact == null ? -1 : ParticipantData.getXMPPStatusResId(xmppContact);
                ArrayList<ExtendedContact> abContacts = ClientCommonApplication.getInstance().getXmppContactManager()
                        .getAddressbook().getContactsByJid(jid);

                if (abContacts != null && !abContacts.isEmpty()) {
                    nick = abContacts.get(0).getDisplayName();
                } else if (xmppContact != null) {
                    nick = xmppContact.getDisplayName();
                }
                extractParticipantDataFromContact(participants, nick, jid, resId);
            }
        }

        final Activity activity = getActivity();

        // The dialog is built only if the fragment is still attached, and on the UI thread.
        if (activity != null && !isDetached()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ParticipantAdapter participantAdapter = new ParticipantAdapter(activity, participants, false);
                    FrameLayout content = new FrameLayout(activity);
                    final ListView listView = new ListView(activity);
                    listView.setDivider(ContextCompat.getDrawable(getContext(), R.color.listitem_divider_color));
                    listView.setDividerHeight(1);
                    listView.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.listview_background));
                    listView.setAdapter(participantAdapter);
                    TextView emptyView = new TextView(activity);
                    emptyView.setTextAppearance(activity, R.style.TextAppearance_DialogMessage);
                    emptyView.setText(R.string.no_participants);

                    // The "no participants" text shares the frame with the list and is set as its
                    // empty view, so it shows only when the list has no rows.
                    content.addView(listView);
                    int padding = ContextUtils.translateDimensionToPixels(activity, R.dimen.offsetMedium);
                    emptyView.setPadding(padding, padding, padding, padding);
                    content.addView(emptyView);

                    final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
                    builder.setTitle(R.string.btn_manage_conference_value)
                            .setContentView(content)
                            .setPositiveButton(R.string.ok, null);

                    final ThemedAlertDialog dg1 = builder.build();

                    listView.setEmptyView(emptyView);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, final int pos, long arg3) {
                            // Builds the options for the tapped member. Dismiss is offered when
                            // the local user is owner, or is moderator and the member is not an
                            // owner; view profile is offered for any non-guest. itemIds maps each
                            // row to its action, so a plain user tapping a non-guest gets one row
                            // whose position 0 maps to action 1.
                            final ParticipantData contact = participants.get(pos);
                            final String jid = contact.getContactUri();

                            ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
                            final ArrayList<Integer> itemIds = new ArrayList<Integer>();
                            if (((GroupChatBean) currentChatBean).isOwner(user) || (((GroupChatBean) currentChatBean).isModerator(user) && !((GroupChatBean) currentChatBean).isOwner(jid))) {
                                DialogListItem item = new DialogListItem(getString(R.string.group_chat_participant_dismiss), 0);
                                items.add(item);
                                itemIds.add(0);
                            }

                            if (!((GroupChatBean) currentChatBean).isGuestOccupant(jid)) {
                                DialogListItem item = new DialogListItem(getString(R.string.view_profile), 1);
                                items.add(item);
                                itemIds.add(1);
                            }

                            // When no option applies no second dialog is shown.
                            if (items.size() >= 1) {
                                DialogListItem[] itemArrays = new DialogListItem[items.size()];
                                for (int i = 0; i < itemArrays.length; i++) {
                                    itemArrays[i] = items.get(i);
                                }
                                final DialogListAdapter itemAdapter = new DialogListAdapter(activity, items);
                                ListView listView = new ListView(activity);
                                listView.setDivider(ContextCompat.getDrawable(getContext(), R.color.listitem_divider_color));
                                listView.setDividerHeight(1);
                                listView.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.listview_background));

                                listView.setAdapter(itemAdapter);

                                final ThemedAlertDialog.Builder dlgBuilder = new ThemedAlertDialog.Builder(activity);
                                dlgBuilder.setTitle(R.string.group_chat_participant_options)
                                        .setContentView(listView)
                                        .setCancelable(true)
                                        .setCanceledOnTouchOutside(true);

                                final ThemedAlertDialog dg2 = dlgBuilder.build();

                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        int value = itemIds.get(position);

                                        if (value == 0) {
                                            // dismiss participant
                                            try {
                                                MultiUserChat chatRoom = ((GroupChatBean) currentChatBean).getXmppRoom().getChat();
                                                // Kicks by room nickname with the reason "kicked";
                                                // the row leaves the local list only if the kick
                                                // call did not throw.
                                                chatRoom.kickParticipant(findRoomNickname(chatRoom, jid), "kicked");
                                                participants.remove(pos);
                                                participantAdapter.notifyDataSetChanged();
                                            } catch (Exception e) {
                                                // ignored
                                            }
                                        } else if (value == 1) {
                                            // Opens the roster contact, or one created from the
                                            // participant address, through the activity when it
                                            // can view contact details, and also closes the
                                            // participants dialog.
                                            AbstractContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jid);

                                            if (contact == null) {
                                                contact = ClientCommonApplication.getInstance().getXmppContactManager().createContactFromParticipant(jid);
                                            }

                                            if (activity instanceof ViewContactDetailsListener) {
                                                ((ViewContactDetailsListener) activity).viewContactDetail(contact);
                                            }

                                            // close the participants dialog
                                            dg1.dismiss();
                                        }
                                        // The options dialog is closed after any choice.
                                        dg2.dismiss();
                                    }
                                });
                                dg2.show();
                            }
                        }
                    });
                    // The dialog is not shown once the activity is finishing.
                    if (!activity.isFinishing()) {
                        dg1.show();
                    }
                }
            });
        }
    }

    /**
     * Guest data, when present, overrides the computed nickname; the role comes from the bean.
     */
    private void extractParticipantDataFromContact(List<ParticipantData> participants, String nick, String jid, int resId) {
        String nickName = ((GroupChatBean) currentChatBean).isGuestOccupant(jid) && ((GroupChatBean) currentChatBean).hasGuestData(jid) ? ((GroupChatBean) currentChatBean).getGuestOccupant(jid) : nick;
        participants.add(new ParticipantData(jid, resId, nickName, ((GroupChatBean) currentChatBean).getOccupantRole(jid)));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is adjusted for the current chat after the base class prepared it.
        ChatMenuUtils.onPrepareOptionsMenu(menu, currentChatBean, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Call items are handled first; leave conversation hides the keyboard, hands the room to
        // the activity and returns true; every other item falls through to the base class.
        if (ChatMenuUtils.handleCallItemSelected(item, currentChatBean, getActivity())) {
            // call action selected
        } else if (item.getItemId() == R.id.leave_conversation) {
            Log.d(TAG, "onOptionsItemSelected# close_chat");
            hideKeyboard();

            Activity activity = getActivity();
            if (activity instanceof ChatManagementListener) {
                ((ChatManagementListener) activity).leaveConversation(((GroupChatBean) currentChatBean));
            }
            return true;
        } else if (item.getItemId() == R.id.action_participants_view) {
            // showContacts queries the room over the network, so it runs on its own thread.
            Thread startThread = new Thread() {

                @Override
                public void run() {
                    showContacts();
                }
            };

            startThread.start();
        }
        return super.onOptionsItemSelected(item);
    }
}
