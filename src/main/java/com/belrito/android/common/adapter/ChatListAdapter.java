/*
 * Lists chat conversations, one row per ChatBean. Group chats (chat type 2) get their own layout,
 * and every other type uses the single layout. getView reuses a row only when its holder matches
 * the needed layout, fills it through initViewData, and then marks the selected chat's background.
 * Single chats take their name from the first address book contact with the same URI, falling back
 * to the contact's own name, and load the avatar through the XmppAvatarManager. Group rows show a
 * room-kind avatar, a participant count and a presence icon tied to the room being joined while
 * XMPP is connected. Every notifyDataSetChanged reloads the list from MockMSRPChatManager before
 * redrawing.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.view.utils.SmileyImageGetter;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.DateUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.SmileyHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ChatListAdapter extends BaseAdapter {

    private static final String TAG = Log.getTagClient(ChatListAdapter.class);

    private Context context;
    /**
     * Set by the constructor, then replaced on every notifyDataSetChanged with the chat list held
     * by MockMSRPChatManager.
     */
    private List<ChatBean> list;
    private XmppAvatarManager xmppAvatarManager;
    private LayoutInflater layoutInflater;
    /**
     * One getter for the adapter's lifetime, used to turn smiley markup in last messages into
     * images.
     */
    private final SmileyImageGetter smileyImageGetter;

    /**
     * Compared with equals in populateItemSelection; null means no row is highlighted.
     */
    private ChatBean mSelectedChatBean;

    public ChatListAdapter(Context context, List<ChatBean> list) {
        this.context = context;
        this.list = list;
        this.smileyImageGetter = new SmileyImageGetter(this.context);

        xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a chat's id changes when it moves in the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.started(TAG, "getView() convertView=" + convertView + "   position=" + position);

        ChatBean chatBean = list.get(position);

        if (convertView == null) {
            convertView = initView(chatBean.getChatType(), parent);
        }

        // Recycled view may have the layout of the other chat type; inflate a fitting one then
        Holder holder = (Holder) convertView.getTag();
        // The code treats a null participantCount as a single-layout row. For example, a recycled
        // single row asked to show a type 2 chat meets the first test, so a new group row is
        // inflated in its place.
        if ((holder.participantCount == null && chatBean.getChatType() == 2)
                || (holder.participantCount != null && chatBean.getChatType() != 2)) {
            convertView = initView(chatBean.getChatType(), parent);
            holder = (Holder) convertView.getTag();
        }

        initViewData(holder, chatBean);

        // Runs after the data on every bind, so recycled rows also get the background matching the
        // current selection.
        populateItemSelection(convertView, chatBean);

        return convertView;
    }

    private void populateItemSelection(View convertView, ChatBean chatBean) {
        if (chatBean.equals(mSelectedChatBean)) {
            convertView.setBackgroundResource(R.drawable.listitem_background_selected);
        } else {
            convertView.setBackgroundResource(R.drawable.listitem_background);
        }
    }

    /**
     * Views missing from the chosen layout leave their holder fields null, since findViewById
     * returns null for ids it cannot find. getView relies on this to tell the two layouts apart.
     */
    private View initView(int chatType, ViewGroup parent) {
        View v = null;
        switch (chatType) {
        case 2:
            v = layoutInflater.inflate(R.layout.chatlist_item_group, parent, false);
            break;
        default:
            v = layoutInflater.inflate(R.layout.chatlist_item_single, parent, false);
            break;
        }
        Holder holder = new Holder();
        holder.avatar = (ImageView) v.findViewById(R.id.iv_other_chat_avatar);
        holder.presenceIcon = (ImageView) v.findViewById(R.id.iv_other_chat_presence_icon);
        holder.displayName = (TextView) v.findViewById(R.id.tv_other_chat_displayname);
        holder.participantCount = (TextView) v.findViewById(R.id.participant_count);
        holder.lastMessage = (TextView) v.findViewById(R.id.iv_other_chat_presence_msg);
        holder.lastMessageTime = (TextView) v.findViewById(R.id.lastmessage_time);
        holder.ussIcon = (ImageView) v.findViewById(R.id.uss_icon);
        holder.badge = (TextView) v.findViewById(R.id.msg_badge);

        v.setTag(holder);

        return v;
    }

    @Override
    public int getItemViewType(int position) {
        ChatBean chatBean = list.get(position);

        int viewType = 0;
        switch (chatBean.getChatType()) {
        case 2:
            viewType = 1;
            break;
        default:
            viewType = 0;
            break;
        }

        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        // The count must stay above the highest value getItemViewType returns, which is 1.
        return 3;
    }

    @Override
    public void notifyDataSetChanged() {
        // Because the list is reloaded here, every redraw shows the manager's current chats,
        // including redraws caused by onSelectChat and removeSelection.
        list = MockMSRPChatManager.getInstance().getChatListInstance();
        super.notifyDataSetChanged();
    }

    private void initViewData(Holder holder, ChatBean chatBean) {
        Log.d(TAG, "[simple] initViewData");
        // The badge and screen-sharing icon are set for every chat. Chat type 1 is then filled as
        // a single chat and type 2 as a group chat.
        if (chatBean != null) {
            populateNewMessagesBadge(holder, chatBean.getNewMessageCount());
            initUssIcon(holder, chatBean.hasScreenSharingInfo());

            int chatType = chatBean.getChatType();
            if (1 == chatType) {
                populateSingleChat(holder, chatBean);
            } else if (2 == chatType) {
                populateGroupChat(holder, chatBean);
            }
        }
    }

    private void initUssIcon(Holder holder, boolean hasScreenSharingInfo) {
        if (hasScreenSharingInfo) {
            holder.ussIcon.setVisibility(View.VISIBLE);
        } else {
            holder.ussIcon.setVisibility(View.GONE);
        }
    }

    private void populateGroupChat(Holder holder, ChatBean chatBean) {
        GroupChatBean groupChatBean = (GroupChatBean) chatBean;

        // With no last message, both the text and the time are blanked so a recycled row shows
        // nothing stale.
        if (TextUtils.isEmpty(groupChatBean.getLastMessage())) {
            holder.lastMessage.setText("");
            holder.lastMessageTime.setText("");
        } else {
            String msg = SmileyHelper.strToHtml(groupChatBean.getLastMessage());
            holder.lastMessage.setText(Html.fromHtml(msg, smileyImageGetter, null));

            Date lastTime = groupChatBean.getLastMessageTime();
            if (lastTime != null) {
                long diff = DateUtils.daysDiffFromCurrentDate(lastTime);
                StringBuffer timeStr = new StringBuffer();
                // A message from today (diff 0) shows a short time in the default locale, such as
                // 9:41 AM. Any other day shows a short date instead.
                if (diff == 0) {
                    timeStr.append(java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(lastTime));
                } else {
                    timeStr.append(java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(lastTime));
                }
                holder.lastMessageTime.setText(timeStr.toString());
            } else {
                holder.lastMessageTime.setText("");
            }
        }

        holder.displayName.setText(groupChatBean.getTitle());

        // Clears any contact URI left on the avatar view; group avatars come from fixed drawables
        // instead of the avatar manager.
        holder.avatar.setTag(null);
        if (groupChatBean.isRoomAdHoc()) {
            holder.avatar.setImageResource(R.drawable.avatar_group);
            // One occupant is left out of the count. With 3 occupants the row shows "(2)"; with 1
            // occupant or none the count is hidden.
            int count = groupChatBean.getOccupants().size() - 1;
            if (count > 0) {
                holder.participantCount.setText("(" + count + ")");
                holder.participantCount.setVisibility(View.VISIBLE);
            } else {
                holder.participantCount.setVisibility(View.GONE);
            }
        } else if (groupChatBean.isRoomUser()) {
            holder.avatar.setImageResource(R.drawable.avatar_room_user);
            holder.participantCount.setVisibility(View.GONE);
        } else if (groupChatBean.isRoomPersistant()) {
            holder.avatar.setImageResource(R.drawable.avatar_room_public);
            holder.participantCount.setVisibility(View.GONE);
        }

        // The room shows as present, with the item color, only when its chat exists, has been
        // joined and XMPP is connected. Otherwise the icon keeps its space but is hidden, and the
        // name uses the subitem color.
        if (groupChatBean.getXmppRoom().getChat() != null && groupChatBean.getXmppRoom().getChat().isJoined()
                && ClientCommonApplication.getInstance().isXmppConnected()) {
            holder.presenceIcon.setVisibility(View.VISIBLE);
            holder.displayName.setTextColor(ContextCompat.getColor(context, R.color.item_color));

        } else {
            holder.presenceIcon.setVisibility(View.INVISIBLE);
            holder.displayName.setTextColor(ContextCompat.getColor(context, R.color.subitem_color));
        }

    }

    private void populateSingleChat(Holder holder, ChatBean chatBean) {
        SingleChatBean singleChatBean = (SingleChatBean) chatBean;

        if (TextUtils.isEmpty(singleChatBean.getLastMessage())) {
            holder.lastMessage.setText("");
            holder.lastMessageTime.setText("");
        } else {
            String msg = SmileyHelper.strToHtml(singleChatBean.getLastMessage());
            holder.lastMessage.setText(Html.fromHtml(msg, smileyImageGetter, null));

            Date lastTime = singleChatBean.getLastMessageTime();
            if (lastTime != null) {
                long diff = DateUtils.daysDiffFromCurrentDate(lastTime);
                StringBuffer timeStr = new StringBuffer();
                if (diff == 0) {
                    timeStr.append(java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(lastTime));
                } else {
                    timeStr.append(java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(lastTime));
                }
                holder.lastMessageTime.setText(timeStr.toString());
            } else {
                holder.lastMessageTime.setText("");
            }
        }

        XMPPContact contact = singleChatBean.getContact();

        // Looked up by the contact URI on every bind.
        ArrayList<ExtendedContact> listContacts = ClientCommonApplication.getInstance().getXmppContactManager()
                .getAddressbook().getContactsByJid(contact.getUri());
        if (listContacts != null && !listContacts.isEmpty()) {
            // prefer the name of the matching address book contact
            ExtendedContact exreal = listContacts.get(0);
            holder.displayName.setText(exreal.getDisplayName());
        } else {
            holder.displayName.setText(contact.getDisplayName());
        }

        // If the icon ends up GONE after the helper, it is switched to INVISIBLE so it keeps its
        // space in the row.
        ResUtils.populateXMPPStatusResId(contact, holder.presenceIcon);
        if (holder.presenceIcon.getVisibility() == View.GONE) {
            holder.presenceIcon.setVisibility(View.INVISIBLE);
        }

        String uri = contact.getUri();
        // Tags the avatar with the URI it should show, then asks the avatar manager to load that
        // contact's image into it.
        holder.avatar.setTag(uri);
        xmppAvatarManager.displayImage(uri, holder.avatar);

    }

    private void populateNewMessagesBadge(Holder holder, int messageCount) {
        // Any positive count, e.g. 5, sets the name's shadow radius to 5 with a transparent color
        // and shows "5" in the badge. Zero or a negative count resets the radius to 0 and hides
        // the badge but keeps its space.
        if (messageCount > 0) {
            holder.displayName.setShadowLayer(5.0f, 0, 0, Color.TRANSPARENT);
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText("" + messageCount);
        } else {
            holder.displayName.setShadowLayer(0.0f, 0, 0, Color.TRANSPARENT);
            holder.badge.setVisibility(View.INVISIBLE);
            holder.badge.setText("");
        }
    }

    /**
     * Highlights the given chat. The redraw also reloads the chat list through the overridden
     * notifyDataSetChanged.
     */
    public void onSelectChat(ChatBean chatBean) {
        mSelectedChatBean = chatBean;
        this.notifyDataSetChanged();
    }

    /**
     * Removes the highlight from all rows, again reloading the list before the redraw.
     */
    public void removeSelection() {
        mSelectedChatBean = null;
        this.notifyDataSetChanged();
    }

    /**
     * Row views cached once per inflated row. getView reads a null participantCount as a
     * single-chat row.
     */
    static class Holder {
        ImageView avatar;
        ImageView presenceIcon;
        ImageView ussIcon;
        TextView displayName;
        TextView participantCount;
        TextView lastMessage;
        TextView lastMessageTime;
        TextView badge;
    }

}
