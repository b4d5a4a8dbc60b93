/*
 * Receives incoming XMPP chat messages from Smack and routes them into the app's chat records and
 * notifications. processMessage hands each message to a new thread that calls onNewMessage, which
 * drops packet IDs the XMPP manager already reports and may wait two seconds for the connection
 * before handleMessage branches on the message type. Error messages with code 403 or 404 for a
 * joined group chat cause the room to be left and rejoined. Chat messages first update typing
 * state, then, if they carry a body, resolve or create the sender's contact and either go straight
 * to handleMessageDetails or first through showXMPPChatInvitationReceived, which finds or creates
 * the chat bean on the main looper and then calls handleMessageDetails on another thread. One
 * shared instance is kept, and each getInstance call replaces its stored context.
 */
package com.belrito.android.xmpp;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.Date;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DelayInformation;

public class XMPPMessageUIListener implements MessageListener
{
    private final String TAG = Log.getTagClient(XMPPMessageUIListener.class);

    /**
     * Lazily created shared listener; getInstance reads it without the lock on its fast path and
     * assigns it only inside the objectMutex block.
     */
    private static XMPPMessageUIListener instance;
    /**
     * Lock guarding creation of instance, so two threads calling getInstance at the same time end
     * up with one listener.
     */
    private static Object objectMutex = new Object();
    private Context context;

    private XMPPMessageUIListener(Context context)
    {
        this.context = context;
    }

    /**
     * Returns the shared listener, creating it on first use; the null check is repeated inside the
     * synchronized block because another thread may have created the instance between the first
     * check and taking the lock. Every call, including one that returns an existing instance,
     * overwrites the stored context with the argument.
     */
    public static XMPPMessageUIListener getInstance(Context context)
    {
        if (instance != null)
        {
            instance.setContext(context);
            return instance;
        }

        synchronized (objectMutex)
        {
            if (instance != null)
            {
                instance.setContext(context);
                return instance;
            }

            if (instance == null)
            {
                instance = new XMPPMessageUIListener(context);
            }

            return instance;
        }
    }

    private void setContext(Context context)
    {
        this.context = context;
    }

    /**
     * Smack callback. The work moves to a new thread because onNewMessage may sleep for two
     * seconds and then stores records; ignoreState is false here, so notifications and new-message
     * flags are allowed.
     */
    @Override
    public void processMessage(final Chat xmppChat, final Message message)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                // The Smack participant string is used as the sender id and may carry a resource
                // part, which handleMessage strips.
                onNewMessage(xmppChat, xmppChat.getParticipant(),
                        message, false);
            }

        }.start();
    }

    private static final int MESSAGE_RECEIVED = 2;

    /**
     * Entry point for one incoming message, public so other callers can pass their own sender id
     * and ignoreState flag. A packet ID the XMPP manager already reports is dropped, so the same
     * message delivered twice is handled once.
     */
    public void onNewMessage(Chat xmppChat, String xmppId, Message message, boolean ignoreState)
    {
        if (ClientCommonApplication.getInstance().getXmppManager().hasMessageByID(message.getPacketID()))
        {
            return;
        }

        // wait 2 seconds for the xmpp connection
        if (ClientCommonApplication.getInstance().isXmppConnected() == false && xmppChat != null)
        {
            // Only one wait is made and the connection is not checked again afterwards; an
            // interrupt ends the wait early and processing continues. When xmppChat is null there
            // is no wait at all.
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                // DO NOTHING
            }
        }

        Log.started(TAG, "processMessage()#started");

        handleMessage(xmppChat, xmppId, message, ignoreState);

        Log.finished(TAG, "processMessage()#finished");
    }

    /**
     * Dispatches on message type; any type other than error and chat is ignored here.
     */
    private void handleMessage(Chat xmppChat, String senderXMPPId, Message message, boolean ignoreState)
    {
        Message.Type type = message.getType();
        if (type == Message.Type.error)
        {
            handleErrorMesage(message);
        }
        else if (type == Message.Type.chat)
        {
            ClientCommonApplication application = ClientCommonApplication.getInstance();

            XmppManager xmppManager = application.getXmppManager();
            String participant = senderXMPPId;
            // A JID with a resource is cut at the first slash, e.g. a@b/c becomes a@b, so contact
            // and chat lookups use the bare address.
            if (participant != null && participant.contains("/")) // remove all /xxx
            {
                participant = participant.split("/")[0];
            }

            // Typing state is checked before the body test, so body-less messages still start or
            // cancel typing indicators.
            handleTypingNotification(message, xmppManager.getTypingNotificationListener(), participant);

            if (!TextUtils.isEmpty(message.getBody()))
            {
                AbstractContact contact = application.getXmppContactManager().findContactByXmppUri(participant);
                boolean isParticipantAdded = false;
                // When the sender is not in the contact list, a contact is built from the bare JID
                // and isParticipantAdded records this; if that fails, the message is dropped.
                if (contact == null)
                {
                    Log.d(TAG, String.format("processMessage# there is no contact in a contacts list with uri = %s, try to create contact from chat participant ...", participant));

                    contact = application.getXmppContactManager().createContactFromParticipant(participant);
                    isParticipantAdded = true;
                    if (contact == null)
                    {
                        Log.d(TAG, String.format("processMessage# create contact from participant with uri = %s failed ...", participant));
                        return;
                    }
                }

                // The contact is cast to XMPPContact, so the contact manager must return that
                // subtype. The chat found for its URI is kept only if it is a single chat,
                // otherwise it becomes null.
                ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(((XMPPContact)contact).getUri());
                chatBean = chatBean instanceof SingleChatBean ? (SingleChatBean)chatBean : null;

                // True when a chat already exists for the bare JID, or when the Smack chat is not
                // marked closed and the contact was already known (&& binds tighter than ||).
                // Without a usable chat bean the message goes through the invitation path,
                // otherwise straight to the details handling.
                if (MockMSRPChatManager.getInstance().findChatByXmppUri(participant) != null ||
                        xmppManager.isClosedChat(xmppChat) == false && isParticipantAdded == false)
                {
                    if (chatBean == null || chatBean.getChat() == null)
                    {
                        showXMPPChatInvitationReceived(message, xmppManager.getActiveChat(((XMPPContact)contact).getUri()), (XMPPContact)contact, ignoreState);
                    }
                    else
                    {
                        handleMessageDetails(message, application, contact, chatBean, ignoreState);
                    }
                }
                else
                {
                    // Otherwise the Smack chat is announced as new; a newly created contact uses
                    // the incoming Smack chat, while a known contact uses whatever chat the
                    // manager holds as active for its URI.
                    xmppManager.notifyNewChat(xmppChat, false);

                    if (isParticipantAdded)
                    {
                        showXMPPChatInvitationReceived(message, xmppChat, (XMPPContact)contact, ignoreState);
                    }
                    else
                    {
                        showXMPPChatInvitationReceived(message, xmppManager.getActiveChat(((XMPPContact)contact).getUri()), (XMPPContact)contact, ignoreState);
                    }
                }
            }
        }
    }

    /**
     * Turns a message body into a stored chat record and decides on notifications. A body with the
     * screen-sharing prefix is replaced by a localized system text, and a body starting with
     * <share> is dropped. With a chat bean, the record is added together with flag and
     * notification handling; without one, it is stored only while XMPP is connected.
     */
    private void handleMessageDetails(final Message message, final ClientCommonApplication app, final AbstractContact contact, ChatBean chatBean, boolean ignoreState)
    {
    	boolean sysMessage = false;
    	String text = message.getBody();
    	boolean showNotification = true;
    	// On a tablet with a screen sharing license, the share info is stored on the chat bean. If
    	// the bean then reports no share info, the message is skipped; otherwise a share-started
    	// system message is stored, and its notification is suppressed when the app has focus and
    	// this chat is the current one.
    	if(text.startsWith("<uss-share><room-ip>"))
    	{
    		if(ClientCommonApplication.getInstance().isTablet() && LicenseManager.getInstance().isScreenSharingLicensed())
    		{
        		if(chatBean != null)
        		{
        			chatBean.setScreenSharingInfo(text);
        		}
        		if(chatBean != null && !chatBean.hasScreenSharingInfo())
        		{
        			Log.d(TAG, "[screen-sharing] groupChat processPacket tablet skipped");
        			return;
        		}
        		else
        		{
        			Log.d(TAG, "[screen-sharing] groupChat processPacket tablet started");
        			text = ClientCommonApplication.getInstance().getString(R.string.share_started);
        			if(chatBean != null)
        			{
        				MockMSRPChatManager.getInstance().notifyScreenSharingInfoReceived(chatBean);
        			}

        			sysMessage = true;
        			if(ClientCommonApplication.getInstance().hasFocus())
    				{
        				//updates ssc
                    	if(chatBean != null && chatBean.equals(MockMSRPChatManager.getInstance().getCurrentChat()))
        				{
        					showNotification = false;
        				}
    				}
        		}
    		}
    		else
    		{
    			// Without a tablet or license, a payload with an empty room-ip element is dropped
    			// silently; any other payload becomes a share-error system message with no
    			// notification.
    			if(text.contains("<room-ip></room-ip>"))
    			{

    				return;
    			}
    			else
    			{
	    			text = ClientCommonApplication.getInstance().getString(R.string.share_error);
	    			showNotification = false;
	    			sysMessage = true;
	    			//show share not supported
    			}
    		}
    	}
    	else if(text.startsWith("<share>"))
    	{
    		//do not add shares to chat
    		return;
    	}

    	// The delay extension gives the original send time of a late-delivered message. stamp
    	// stays null otherwise, and any failure reading it is ignored so the message is still
    	// stored.
    	java.util.Date stamp = null;
        try
        {
            DelayInformation delayed = (DelayInformation)message.getExtension("jabber:x:delay");
            if(delayed != null)
            {
                stamp = delayed.getStamp();
            }
        }
        catch (Exception e)
        {
        }

        if(chatBean != null)
        {
        	// callExist is true only when the current chat is a single chat with an active call;
        	// it lets the new-message flag be set even when that chat is the one on screen.
        	boolean callExist = false;
        	SingleChatBean currentChat = null;
        	if (MockMSRPChatManager.getInstance().getCurrentChat() instanceof SingleChatBean)
        	{
                currentChat = (SingleChatBean)MockMSRPChatManager.getInstance().getCurrentChat();
	        	if (currentChat != null)
	        	{
	        		callExist = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().hasActiveCallForChat(currentChat);
	        	}
        	}
        	
        	boolean differentChat = chatBean.isDifferentChat();
            boolean showNewChatIndicator = showNotification && !ignoreState;
            // True when the message belongs to a chat other than the one shown, or the app lacks
            // focus. Example: focused app, same chat, no call gives false here and false for
            // callExist, so setHaveNewMessage is not called.
            boolean showNotificationOnNotificationBar = differentChat || !ClientCommonApplication.getInstance().hasFocus();
            
            // System messages are stored but never replace the chat's last message.
            DBMessage chatRecord = MockMSRPChatManager.getInstance().addChatRecord(((XMPPContact)contact).getUri(), true, text, message.getPacketID(), sysMessage, stamp);

            if(sysMessage == false)
            {
            	chatBean.setLastMessage(chatRecord);
            }

            if ((showNewChatIndicator && showNotificationOnNotificationBar) || (showNewChatIndicator && callExist))
            {
                chatBean.setHaveNewMessage();
            }

            // Listeners are notified only after the record and flags are updated, so they see the
            // new state.
            MockMSRPChatManager.getInstance().notifyChatChanged();

            if(showNotification && !ignoreState)
            {

            	// For a message to the visible chat in a focused app: on a phone with an active
            	// call the session is queued for notification and a message-arrived alert fires;
            	// on a tablet a tablet-specific notification is shown; on a phone without a call
            	// nothing is shown. In every other case, including no current single chat, the
            	// regular XMPP message notification is shown for the chat bean.
            	if(currentChat != null && !showNotificationOnNotificationBar)
            	{
            		if(callExist && !ClientCommonApplication.getInstance().isTablet())
            		{
            			MockMSRPChatManager.getInstance().addNotificationUri(currentChat.getSessionId());
            			ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageArrived();
            		}
            		else if (ClientCommonApplication.getInstance().isTablet())
            		{
            			ClientCommonApplication.getInstance().getAppNotificationManager().showTabletXMPPMessageNotification();
            		}
            	}
            	else
            	{
            		ClientCommonApplication.getInstance().getAppNotificationManager().showXMPPMessageNotification(chatBean);
            	}
            }
        }
        else
        {
        	// Without a chat bean, the record is kept only while connected and raises no
        	// notification.
        	if(app.isXmppConnected())
        	{
        		MockMSRPChatManager.getInstance().addChatRecordNoNotify(((XMPPContact)contact).getUri(), true, text, message.getPacketID(), sysMessage, stamp);
        	}
        }
    }

    /**
     * For error code 403 or 404 from a group chat the user has joined, the room is queued as
     * pending, left, and rejoined on a new thread after one second. Other codes and chats are
     * ignored.
     */
    private void handleErrorMesage(Message message)
    {
        int code = message.getError().getCode();
        if (code == 403 || code == 404) // forbidden or not found
        {
            final String jid = message.getFrom();
            ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(jid);
            if (MockMSRPChatManager.getInstance().isJoinedGroupChat(chatBean))
            {
                MockMSRPChatManager.getInstance().addPendingChatBean((GroupChatBean)chatBean);

                ((GroupChatBean)chatBean).leaveRoom();
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                        }
                        ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(jid);
                    }
                }.start();
            }
        }
    }

    /**
     * Runs on the main looper: finds the chat bean for the contact or, if connected, creates one
     * from the given Smack chat; when disconnected and no bean exists, the message is dropped. If
     * the app runs in the background and ignoreState is false, a notification is shown here, and
     * the details handling is then moved back off the main thread.
     */
    private void showXMPPChatInvitationReceived(final Message message, final Chat xmppChat, final XMPPContact contact, final boolean ignoreState)
    {
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        new Handler(ClientCommonApplication.getInstance().getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(contact.getUri());
                if (chatBean == null)
                {
                	if(app.isXmppConnected() == false)
                	{

                		return;
                	}
                    chatBean = MockMSRPChatManager.getInstance().createChatBean(contact, xmppChat);
                }
                if (chatBean != null && app.isAppRunAtBackground() && !ignoreState)
                {
                    app.getAppNotificationManager().showXMPPMessageNotification(chatBean);
                }
                final ChatBean chatBeanFinal = chatBean;
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        handleMessageDetails(message, app, contact, chatBeanFinal, ignoreState);
                    }
                }.start();
            }
        });
    }

    /**
     * Searches the message's XML for the element name of a composing extension to start the typing
     * indicator, or of an active extension to cancel it. Nothing happens when the listener is null
     * or typing notifications are disabled in the configuration.
     */
    private void handleTypingNotification(Message message, INotificationListener typingListener, String xmppAddress)
    {
        if (typingListener != null && ClientCommonApplication.getInstance().getUCConfiguration().isChatTypingNotificationsEnabled())
        {
            if (message.toXML().contains(new ComposingPacketExtension().getElementName()))
            {
                typingListener.onTypingNotification(xmppAddress);      
            }
            else if (message.toXML().contains(new ActivePacketExtension().getElementName()))
            {
                typingListener.onTypingNotificationCanceled(xmppAddress);
            }
        }
    }
}
