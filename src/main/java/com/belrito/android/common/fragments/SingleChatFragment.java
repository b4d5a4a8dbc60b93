/*
 * Shows a one-to-one XMPP chat: message history, the contact's name and presence, typing notices
 * and sending of new messages. applyChatBean switches the shared currentChatBean, loads its
 * history from MockMSRPChatManager into the list adapter and refreshes the header. The send button
 * starts XMPPSendMessageTask, which opens a Smack Chat on first use, sends filtered HTML and
 * stores the message in history before the UI refreshes. Most methods cast currentChatBean to
 * SingleChatBean, so the bean given to this fragment must be of that type.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapter.XMPPChatHistoryAdapter;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.utils.ChatMenuUtils;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.ActivePacketExtension;
import com.belrito.android.xmpp.ComposingPacketExtension;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.util.HtmlUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.SmileyHelper;

import java.util.List;
import java.util.UUID;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.packet.Message;

/**
 * Single chat fragment.
 *
 */
public class SingleChatFragment extends ChatFragment {
    private static final String TAG = Log.getTagClient(SingleChatFragment.class);

    /**
     * Set in onCreateView before the first presence update, which draws the contact status into
     * it.
     */
    protected ImageView presenceImageView;

    /**
     * Fetched from xmppManager in onInitData, and again in applyChatBean if it is still null when
     * the new bean has no Chat yet.
     */
    private ChatManager xmppChatManager = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The base view from super is not used; this fragment inflates and returns its own layout.
        View view = inflater.inflate(R.layout.chat_view_single, container, false);
        initView(view);
        // Must be looked up before updateContactPresenceStatus below, which writes the status icon
        // into this view.
        presenceImageView = (ImageView) view.findViewById(R.id.presenceicon);
        prepareChat();
        updateContactPresenceStatus();
        // On tablets the hosting activity, if it is a SelectionListener, is told which chat is
        // open.
        if (ClientCommonApplication.getInstance().isTablet() && getActivity() instanceof SelectionListener) {
            ((SelectionListener) getActivity()).onSelectChat(currentChatBean);
        }
        return view;
    }

    @Override
    protected void applyChatBean(ChatBean chatBean) {
        Log.started(TAG, "setChatBean()#started");
        if (chatBean != null && chatBean.getChat() == null) {
            if (xmppChatManager == null) {
                xmppChatManager = xmppManager.getChatManager();
            }
        }
        // Compared by reference: giving the same bean again only refreshes the list and keeps the
        // draft text and scroll position.
        if (currentChatBean != chatBean) {
            currentChatBean = chatBean;
            // The manager is told the new current chat before its history is read.
            MockMSRPChatManager.getInstance().setCurrentChat(currentChatBean);
            // Clears any draft typed for the previous chat.
            editMessage.setText("");
            List<DBMessage> list = MockMSRPChatManager.getInstance().getChatHistory(
                    chatBean);
            // The adapter is reused if it exists, so the list view keeps one adapter across chat
            // switches.
            if (chatHistoryAdapter != null) {
                chatHistoryAdapter.replaceStory(list, false);
                chatHistoryAdapter.setChatBean(currentChatBean);
                chatHistoryAdapter.notifyDataSetChanged();
                handler.sendEmptyMessage(0);
            } else {
                chatHistoryAdapter = new XMPPChatHistoryAdapter(getActivity(),
                        list, false);
                chatHistoryAdapter.setChatBean(currentChatBean);
                chatlistView.setAdapter(chatHistoryAdapter);
            }
            // always scroll to the bottom
            chatlistView.setSelection(chatHistoryAdapter.getCount());
            updateContactPresenceStatus();
            if (chatBean != null) {
                // Unread count is reset before notifyChatChanged, so listeners see the chat as
                // read.
                chatBean.clearNewMessageCount();
            }
            MockMSRPChatManager.getInstance().notifyChatChanged();
        } else if (chatHistoryAdapter != null) {
            chatHistoryAdapter.notifyDataSetChanged();
        }
        Log.finished(TAG, "setChatBean()#finished");
    }

    @Override
    protected void updateContactPresenceStatus() {
        Log.started(TAG, "setContactPresenceStatus()#started");
        if (currentChatBean != null) {
            // Cast assumes the current bean is a SingleChatBean; any other ChatBean type throws
            // ClassCastException here.
            SingleChatBean singleChatBean = (SingleChatBean) currentChatBean;
            tvdisplayname.setText(singleChatBean.getContact().getDisplayName());
            XMPPContact xmppContact = singleChatBean.getContact();
            ResUtils.populateXMPPStatusResId(xmppContact, presenceImageView);
            Activity activity = getActivity();
            // The tablet header is set only while attached to a MainActivity: presence icon, badge
            // value -1, the contact name as title and an empty count.
            if (ClientCommonApplication.getInstance().isTablet() && !isDetached() && activity != null && activity instanceof MainActivity) {
                ((MainActivity) activity).setHeaderIcon(ParticipantData.getXMPPStatusResId(xmppContact));
                ((MainActivity) activity).setHeaderBadge(-1);
                ((MainActivity) activity).setHeaderTitle(singleChatBean.getContact().getDisplayName());
                ((MainActivity) activity).setHeaderCount("");
            }
        }
    }

    @Override
    public List<DBMessage> getChatBeanMessages() {
        return MockMSRPChatManager.getInstance().getChatHistory(currentChatBean);
    }

    @Override
    public void onContactChanged(AbstractContact contact) {
        Log.started(TAG, "onContactChanged()#started   contact=" + contact);
        if (currentChatBean != null) {
            SingleChatBean singleChatBean = (SingleChatBean) currentChatBean;
            if (contact instanceof XMPPContact) {
                // A contact counts as the same one when its URI equals the current contact's URI;
                // updates for other contacts are ignored.
                if (((XMPPContact) contact).getUri().equals(
                        singleChatBean.getContact().getUri())) {
                    singleChatBean.setContact((XMPPContact) contact);
                    // The new contact object replaces the old one in the bean, and the UI refresh
                    // is posted to the handler with code 1, not done inline.
                    handler.sendEmptyMessage(1);
                }
            }
        }
        Log.finished(TAG, "onContactChanged()#finished");
    }

    @Override
    public void onInitData() {
        super.onInitData();
        xmppChatManager = xmppManager.getChatManager();
    }

    @Override
    protected void sendCanceledNotification() {
        // Nothing is sent when no chat is open or typing notifications are turned off in the
        // configuration.
        if (currentChatBean != null
                && ClientCommonApplication.getInstance().getUCConfiguration()
                        .isChatTypingNotificationsEnabled()) {
            Log.d(TAG, "sendCanceledNotification");
            sentTyping = false;
            try {
                // The cancel notice goes out twice: once through xmppManager by session id, then
                // below as a chat message carrying an ActivePacketExtension.
                xmppManager.sendCanceledNotification(currentChatBean.getSessionId());
            } catch (Exception e) {
                Log.e(Log.getTagClient(getClass()), "", e);
            }
            if (currentChatBean.getChat() != null) {
                Message m = new Message();
                m.setTo(currentChatBean.getSessionId());
                m.setType(Message.Type.chat);
                m.addExtension(new ActivePacketExtension());
                // A failed chat-state send is ignored, so the notice is best effort.
                try {
                    currentChatBean.getChat().sendMessage(m);
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    protected void sendTypingNotification() {
        if (currentChatBean != null && ClientCommonApplication.getInstance()
                .getUCConfiguration().isChatTypingNotificationsEnabled()) {
            Log.d(TAG, "sentTypingNotification");
            // Flag is set before sending, so the base class sees typing as sent even if the sends
            // below fail.
            sentTyping = true;
            try {
                xmppManager.sendComposingNotification(currentChatBean.getSessionId());
            } catch (Exception e) {
                Log.e(Log.getTagClient(getClass()), "", e);
            }
            // The previous timeout thread is stopped through its canceled flag, so each keystroke
            // restarts the timeout.
            if (typingTimoutThread != null) {
                typingTimoutThread.canceled = true;
            }
            if (currentChatBean.getChat() != null) {
                Message m = new Message();
                m.setTo(currentChatBean.getSessionId());
                m.setType(Message.Type.chat);
                m.addExtension(new ComposingPacketExtension());
                try {
                    currentChatBean.getChat().sendMessage(m);
                } catch (Exception e) {

                }
            }
            // The new timer starts from the current time in milliseconds.
            typingTimoutThread = new TypingTimoutThread(System.currentTimeMillis());
            typingTimoutThread.start();
        }
    }

    @Override
    protected void onTypingNotification() {
        if (currentChatBean.getChat() != null) {
            SingleChatBean chatBean = (SingleChatBean) currentChatBean;
            String typingContact;
            try {
                // The localized text takes the contact's display name; if formatting throws, the
                // string without the argument is used.
                typingContact = getString(R.string.contact_is_typing, chatBean.getContact()
                        .getDisplayName());
            } catch (Exception e) {
                typingContact = getString(R.string.contact_is_typing);
            }
            // Wrapping in i tags shows the notice in italics.
            isTypingTextView.setText(Html.fromHtml("<i>" + typingContact + "</i>"));
            isTypingTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void updateChatTitle() {
        updateContactPresenceStatus();
    }

    @Override
    public void onDataChangedInUi(DBMessage message) {
        // Presence is refreshed before the base class handles the message.
        updateContactPresenceStatus(); // update the possible presence status
                                       // change
        super.onDataChangedInUi(message);
    }

    @Override
    public void onClick(View v) {
        if (v == btnSend) {
            removeSmileysLayout();
            // Connection is checked before the text, so offline users get the connection toast
            // even when the box is empty.
            if (!ClientCommonApplication.getInstance().isXmppConnected()) {
                Toast.makeText(mContext, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            } else {
                String msg = editMessage.getText().toString();
                if (TextUtils.isEmpty(msg)) {
                    Toast.makeText(mContext, getString(R.string.chat_send_message_null), Toast.LENGTH_SHORT)
                            .show();
                } else if (currentChatBean != null) {
                    // The Editable, not a String, goes to the task so its spans (such as smiley
                    // images) survive into Html.toHtml.
                    new XMPPSendMessageTask(currentChatBean).execute(editMessage.getText());
                }
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * Sends one message off the UI thread and returns the stored history record, or null if no
     * chat could be created or the send failed.
     */
    private class XMPPSendMessageTask extends AsyncTask<Editable, Void, DBMessage> {

        private SingleChatBean chatBean;

        public XMPPSendMessageTask(ChatBean chatBean) {
            this.chatBean = (SingleChatBean) chatBean;
        }

        @Override
        protected void onPreExecute() {
            // Send is disabled for the duration of the send, to avoid sending the same text twice.
            btnSend.setEnabled(false);
        }

        @Override
        protected DBMessage doInBackground(Editable... params) {
            Log.started(TAG, "XMPPSendMessageTask.doInBackground()#started");
            Chat chat;
            if (chatBean.getChat() == null) {
                // create chat
                chat = xmppManager.createChat(chatBean.getContact().getUri(), xmppMessageListener);
                if (chat == null) {
                    Log.e(TAG, "Cannot create chat");
                    return null;
                }
                chatBean.setChat(chat);
            } else {
                chat = chatBean.getChat();
            }
            Editable message = params[0];
            

            // Plain text is the default if the HTML conversion or filters below throw.
            String result = message.toString();
            try {
                String htmlStr = Html.toHtml(message);
                result = SmileyHelper.filterHtml(htmlStr);
                result = HtmlUtils.filterFont(result).trim();
            } catch (Exception e) {
                // fall back to the plain text
                result = message.toString();
            }
            // The same random id goes on the sent packet and on the stored record, linking the
            // two.
            String id = UUID.randomUUID().toString();
            
            try {
                Message xmppMessage = new Message();
                xmppMessage.setBody(result);
                xmppMessage.setPacketID(id);
                chat.sendMessage(xmppMessage);
            } catch (Exception e) { 
                Log.e(Log.getTagClient(getClass()), "", e);
                return null;
            }

            // Stored as outgoing (isReceived false), keyed by the chat's session id.
            DBMessage newChatHistory = addChatRecordNoNotify(chatBean.getSessionId(), false, result, id);
            chatBean.setLastMessage(newChatHistory);
            return newChatHistory;
        }

        @Override
        protected void onPostExecute(DBMessage result) {
            Log.started(TAG, "XMPPSendMessageTask.onPostExecute()#started");
            // Input is cleared even when result is null after a failed send.
            editMessage.setText("");
            // Update the UI data correctly.
            onDataChangedInUi(result);
            Log.finished(TAG, "XMPPSendMessageTask.onPostExecute()#finished");
        }
        
        private DBMessage addChatRecordNoNotify(String toUserUri, boolean isReceived, String message, String msgId) {
            Log.started(TAG, "addChatRecordNoNotify()#started isReceived=" + isReceived);
            // The two trailing arguments are passed as false and null for every message sent from
            // here.
            return MockMSRPChatManager.getInstance().addChatRecordNoNotify(toUserUri, isReceived, message, msgId, false, null);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The shared menu helper adjusts items for the current chat, with false as its flag.
        ChatMenuUtils.onPrepareOptionsMenu(menu, currentChatBean, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Call items are handled first; the return value always comes from the base class.
        ChatMenuUtils.handleCallItemSelected(item, currentChatBean, getActivity());
        return super.onOptionsItemSelected(item);
    }

}
