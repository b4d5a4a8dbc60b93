/*
 * Shows a chat's stored DBMessage history in chat_message_item rows, kept sorted by archived time.
 * The constructor, replaceStory and addRecord each sort while holding a lock on the message list,
 * so after each of them getView indexes into time order. Rows take one of three looks: the user's
 * own messages with their own avatar, system messages in a separate text view, and received
 * messages with the sender's contact avatar and name. In group chats a received message can
 * instead show a guest's name from the GroupChatBean given to setChatBean. Long-pressing a row
 * copies the raw message text to the clipboard.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.view.utils.SmileyImageGetter;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.util.DateUtils;
import com.welmelin.android.common.util.SmileyHelper;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class XMPPChatHistoryAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<DBMessage> messages;
    private ChatBean chatBean;

    /**
     * Decides whether received messages from users with no contact may be named from GroupChatBean
     * guest data; replaceStory can change it.
     */
    private boolean isGroupChat;

    private final SmileyImageGetter smileyImageGetter;

    private final Context context;

    public XMPPChatHistoryAdapter(Context context, List<DBMessage> messages,
            boolean isGroupChat) {
        this.context = context;
        this.isGroupChat = isGroupChat;
        smileyImageGetter = new SmileyImageGetter(context);

        synchronized (messages) {
            this.messages = messages;

            sort();
        }

        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setChatBean(ChatBean chatBean) {
        this.chatBean = chatBean;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int index) {
        return messages.get(index);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final DBMessage item = (DBMessage) getItem(position);

        Holder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.chat_message_item,
                    parent, false);
            holder = new Holder();

            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.nameTextView = (TextView) convertView
                    .findViewById(R.id.chat_participant_name);
            holder.timeTextView = (TextView) convertView
                    .findViewById(R.id.chat_messageitem_time);
            holder.messageTextView = (TextView) convertView
                    .findViewById(R.id.chat_messageitem_content);
            holder.layout = (LinearLayout) convertView;
            holder.messageLayout = (LinearLayout) convertView.findViewById(R.id.chat_messageitem_layout);
            holder.systemMessageView = (TextView) convertView.findViewById(R.id.system_message_view);
            convertView.setTag(holder);
            // The long-click listener is set once for each inflated row and reads the Holder from
            // the view it is given. It therefore copies whatever message the row shows at that
            // moment, which initChatView keeps in messageTextView's tag.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {

                @SuppressWarnings("deprecation")
                @Override
                public boolean onLongClick(View convertView) {
                    Holder holder = (Holder) convertView.getTag();
                    ClipboardManager clipboard = (ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);

                    // The tag holds the raw message string rather than the styled Spanned shown on
                    // screen.
                    String raw = (String) holder.messageTextView.getTag();
                    clipboard.setText(raw);

                    Toast.makeText(
                            context,
                            context.getString(R.string.copied_to_clipboard),
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        } else {
            holder = (Holder) convertView.getTag();
        }

        initChatView(holder, item);
        return convertView;
    }

    private void initChatView(Holder holder, DBMessage item) {
        Log.d("XMPPChatHistory", "[simple] initViewData");

        String raw = item.getMessage();

        // The message is turned into HTML by SmileyHelper.strToHtml, and non-breaking space
        // entities become plain spaces. Html.fromHtml then asks smileyImageGetter for the drawable
        // of each img tag.
        String message = SmileyHelper.strToHtml(raw).replace("&nbsp;", " ");
        Spanned styledResults = Html.fromHtml(message, smileyImageGetter, null);

        holder.messageTextView.setText(styledResults);
        holder.messageTextView.setTag(raw);

        // Clears any compound drawables that a reused row's time view may carry.
        holder.timeTextView.setCompoundDrawables(null, null, null, null);

        Date date = new Date(item.getArchivedTime());
        long days = DateUtils.daysDiffFromCurrentDate(date);

        StringBuilder sb = new StringBuilder();

        // A message not marked as received is the user's own. The message area is shown, the
        // system view is hidden, and the row gets the user's own avatar and the fixed sender name
        // string.
        if (!item.isReceived()) {
            holder.messageLayout.setVisibility(View.VISIBLE);
            holder.systemMessageView.setVisibility(View.GONE);
            holder.layout
                    .setBackgroundResource(R.color.chat_incoming_background_color);
            ClientCommonApplication.getInstance().getOwnAvatarManager()
                    .setOwnAvatar(holder.avatar);
            holder.nameTextView.setText(R.string.chat_name_sender);
        } else {
            final String userId = item.getUserId();
            // A system message replaces the whole message area with one HTML text view and returns
            // early, so no time is written for it.
            if (item.isSystem()) {
                holder.layout
                        .setBackgroundResource(R.color.chat_incoming_background_color);
                holder.messageLayout.setVisibility(View.GONE);
                holder.systemMessageView.setVisibility(View.VISIBLE);
                holder.systemMessageView.setText(Html.fromHtml(raw));
                return;
            } else {
                holder.layout
                        .setBackgroundResource(R.color.chat_outgoing_background_color);
                holder.messageLayout.setVisibility(View.VISIBLE);
                holder.systemMessageView.setVisibility(View.GONE);
            }

            // The sender is looked up only when XMPP is enabled. If a contact is found, its avatar
            // is loaded by the contact URI, which is also stored as the avatar tag, and its
            // display name is shown. Otherwise the row gets the default avatar and a guest name
            // when this is a group chat whose GroupChatBean has guest data for that user id, or
            // else the bare user id. Each name ends with a space.
            if (ClientCommonApplication.getInstance()
                    .isXmppEnabled()) {
                XMPPContact contact = ClientCommonApplication
                        .getInstance().getXmppContactManager()
                        .findContactByXmppUri(userId);
                if (contact != null) {
                	String contactUri = contact.getUri();
                    holder.avatar.setTag(contactUri);
                    ClientCommonApplication.getInstance().getXmppAvatarManager()
                            	.displayImage(contactUri, holder.avatar);
                    holder.nameTextView.setText(contact.getDisplayName() + " ");
                } else {
                    holder.avatar.setImageDrawable(AvatarUtils
                            .getDefaultAvatarImage());
                    if (isGroupChat && chatBean != null
                            && chatBean instanceof GroupChatBean
                            && ((GroupChatBean) chatBean).isGuestOccupant(userId)
                            && ((GroupChatBean) chatBean).hasGuestData(userId)) {
                        holder.nameTextView.setText(((GroupChatBean) chatBean).getGuestOccupant(userId) + " ");
                    } else {
                        holder.nameTextView.setText(userId + " ");
                    }
                }
            }
        }

        // When the day difference is 0, only the time is shown. A message from another day shows
        // the date, a space and then the time, each in the default locale format.
        if (days == 0) {
            sb.append(DateFormat.getTimeInstance().format(date));
        } else {
            sb.append(DateFormat.getDateInstance().format(date));
            sb.append(' ');
            sb.append(DateFormat.getTimeInstance().format(date));
        }
        holder.timeTextView.setText(sb.toString());
    }

    /**
     * Swaps in a new list and group flag, then sorts. The new list is kept as the same object, so
     * later addRecord or clearRecords calls change the caller's list too.
     */
    public void replaceStory(List<DBMessage> newRecords,
            boolean isGroupChat) {
        this.isGroupChat = isGroupChat;
        synchronized (messages) {
            messages = newRecords;
            sort();
        }
    }

    /**
     * Empties the current list in place, without sorting and without calling notifyDataSetChanged.
     */
    public void clearRecords() {
        messages.clear();
    }

    /**
     * Appends the message and sorts again, so a message older than the last one still lands in
     * time order. For example, times 100 and 300 plus a new 200 become 100, 200, 300.
     */
    public void addRecord(DBMessage newRecord) {
        synchronized (messages) {
            messages.add(newRecord);

            sort();
        }
    }

    // Orders messages by archived time, oldest first
    private void sort() {
        // Collections.sort is stable, so messages with equal archived times keep their list order.
        // A null on either side compares as -1.
        Collections.sort(messages, new Comparator<DBMessage>() {
            @Override
            public int compare(DBMessage lhs, DBMessage rhs) {
                if (lhs == null || rhs == null) {
                    return -1;
                }

                if (lhs.getArchivedTime() > rhs.getArchivedTime()) {
                    return 1;
                } else if (lhs.getArchivedTime() < rhs.getArchivedTime()) {
                    return -1;
                }
                return 0;
            }
        });
    }

    static class Holder {
        ImageView avatar;
        TextView nameTextView;
        TextView timeTextView;
        TextView messageTextView;
        LinearLayout layout;
        LinearLayout messageLayout;
        TextView systemMessageView;
    }
}
