package com.belrito.xmpp.android.freetext;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import java.util.ArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * This class performs the free text operations. This class lets the user spawn
 * a thread to find any free text stored on the XMPP server for the user in
 * question.
 */
public class FreeTextDownloadThread extends Thread {
	private static final String TAG = Log.getTagClient(FreeTextDownloadThread.class);
	
	private Context ctx;
	private long timeout;
	private UserConfiguration config;
	private String username;
	private Connection con;
	private boolean isFirstTime;
	private String pubSubService;
	
	/**
	 * This method creates a new object.
	 * 
	 * @param ctx Context object representing the caller's context.
	 * @param con The connection object performing the free text operations.
	 * @param config The configuration object containing the XMPP information
	 * 				 for the user in question.
	 * @param isFirstTime boolean indicating whether to subscribe to the free
	 * 					  text node after retrieving the free text.
	 * @param pubSubService The name of the pubSub service used to store the
	 * 						free text.
	 */
	public FreeTextDownloadThread(Context ctx, Connection con, 
			UserConfiguration config, boolean isFirstTime, String pubSubService) {
		this.username = config.getOwnJid();
		this.ctx = ctx;
		this.isFirstTime = isFirstTime;
		this.timeout = config.getTimeout();
		this.con = con;
		this.config = config;
		this.pubSubService = pubSubService;
	}
	
	/**
	 * Registers the parser, fetches the stored items, then on first use subscribes to the node and
	 * creates it if the server reports it missing.
	 */
	@Override
	public void run() {
		// Registers the parser so that replies with a pubsub child in this namespace arrive as
		// FreeTextPubSubIQ, which the GET branch of sendPresenceStoragePubSub checks for.
		ProviderManager.getInstance().addIQProvider("pubsub", 
				"http://jabber.org/protocol/pubsub", new FreeTextIQProvider());
		
		// Up to 10 attempts, sleeping timeout between failures while connected. If the connection
		// drops, the thread ends without unregistering the parser or subscribing.
		for (int i = 0; i < 10; i++) {
			try {
				sendPresenceStoragePubSub("items", IQ.Type.GET);
				break;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				if (con.isConnected()) {
					try {
						sleep(timeout);
					} catch (InterruptedException e1) {
						Log.e(TAG, e1.getMessage(), e1);
					}
				} else {
					return;
				}
			}
		}
		
		// The parser applies only while the items are fetched; the subscribe and create replies
		// below are handled without it.
		ProviderManager.getInstance().removeIQProvider("pubsub", 
				"http://jabber.org/protocol/pubsub");
		
		/*
		 * Now that the items have been retrieved, subscribe to the PubSub node
		 * to know when the custom free text changes
		 */
		if (isFirstTime) {
			boolean nodeCreationTried = false;
			for (int i = 0; i < 10; i++) {
				try {
					sendPresenceStoragePubSub("subscribe", IQ.Type.SET);
					break;
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					// A missing node is created once only. Later failures, even another
					// item-not-found, take the normal retry path.
					if (!nodeCreationTried 
							&& e.getMessage().contains("item-not-found(404)")) {
						nodeCreationTried = true;
						handleNewFreeTextPubSubNode();
						// Offsets the loop increment so the node creation does not use up one of
						// the 10 subscribe attempts.
						i--;
					} else if (con.isConnected()) {
						try {
							sleep(timeout);
						} catch (InterruptedException e1) {
							Log.e(TAG, e1.getMessage(), e1);
						}
					} else {
						return;
					}
				}
			}
		}
	}

	/**
	 * This method handles a new free text node.  This method gets called
	 * in case the free text node has not been defined for this user in 
	 * question.  It creates a new node in the XMPP server using the pub-sub
	 * feature.
	 */
	private void handleNewFreeTextPubSubNode() {
		// Up to 10 create attempts. On disconnect it returns to the subscribe loop, whose next
		// failure then ends the thread.
		for (int i = 0; i < 10; i++) {
			try {
				sendPresenceStoragePubSub("create", IQ.Type.SET);
				break;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				if (con.isConnected()) {
					try {
						sleep(timeout);
					} catch (InterruptedException e1) {
						Log.e(TAG, e1.getMessage(), e1);
					}
				} else {
					break;
				}
			}
		}
	}

	/**
	 * This method sends a pub-sub packet for the free text node to the XMPP
	 * server.  When the free text is retrieved, it is applied to the current
	 * presence.
	 * 
	 * @param pubSubType The type of pub-sub request to perform.
	 * @param type The IQ type of the request.
	 * @throws Exception in case the XMPP server fails to return a valid response.
	 */
	private void sendPresenceStoragePubSub(final String pubSubType, 
			IQ.Type type) throws Exception {
		IQ privateDataSet = new IQ() {
		    @Override
		    public String getChildElementXML() {
		    	StringBuilder buf = new StringBuilder();
		    	buf.append("<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">");
		    	// pubSubType becomes the element name ("items", "subscribe" or "create"). For user
		    	// "alice" and service "example.org" the node is
		    	// "presence-status-text-alice-example.org".
		    	buf.append("<" + pubSubType 
		    			+ " node=\"presence-status-text-")
		    		.append(config.getUser())
		    		.append("-")
		    		.append(config.getService())
		    		.append("\" jid=\"")
		    		.append(username + "/" + config.getResource())
		    		.append("\"></")
		    		.append(pubSubType)
		    		.append(">");
		    	buf.append("</pubsub>");
		        return buf.toString();
		    }
		};
		privateDataSet.setType(type);
		privateDataSet.setTo(this.pubSubService);
		
		// The collector is created before sending so that a reply arriving at once is not missed.
		// The packet ID filter matches only this request's reply.
		PacketFilter filter = new PacketIDFilter(privateDataSet.getPacketID());
		PacketCollector collector = con.createPacketCollector(filter);
		con.sendPacket(privateDataSet);
		
		// Waits up to timeout ms. A null result means no reply, which is thrown so that the caller
		// retries.
		IQ response = (IQ) collector.nextResult(this.timeout);
        collector.cancel();

        if (response == null) {
            throw new XMPPException("No response from the server.");
        }
        if (response.getType() == IQ.Type.ERROR) {
            throw new XMPPException(response.getError());
        }
        
        // The parser sets the id to the node name minus its prefix, e.g. "alice-example.org", so
        // this matches only our own user and service.
        if (type == IQ.Type.GET && response instanceof FreeTextPubSubIQ && 
        		((FreeTextPubSubIQ) response).getId()
        			.equals(config.getUser() + "-" + config.getService())) {
        	/*
        	 * Only handle the response if it's the retrieval of our own
        	 * specified free text
        	 */
        	config.setLatestFreeText(((FreeTextPubSubIQ) response).getFreeText());
        	
        	// get current presence state and apply the free text to it
        	Presence presence = con.getRoster().getPresence(username);
        	// While invisible, our own presence is swapped for an unavailable one with priority
        	// -100. It has no sender set, so the block below skips notifying and sending.
        	if (presence.getFrom().contains(XMPPConnector.getInstance(ctx)
        			.getConfig().getOwnJid())
        			&& XMPPConnector.getInstance(ctx).isInInvisibleState()) {
        		presence = new Presence(Presence.Type.unavailable);
        		presence.setPriority(-100);
        	}
        	
        	if (presence != null && presence.getFrom() != null) {
				presence.setStatus(config.getLatestFreeText());
				
				// notify roster listeners on the change of presence
		    	ArrayList<RosterListener> listeners = XMPPConnector.getInstance(ctx)
		    		.getHolder().getRosterListeners();
		    	// Listeners get the presence with the new status before it is sent to the server.
		    	for (RosterListener rosterListener : listeners) {
		    		rosterListener.presenceChanged(presence);
				}
		    	
				XMPPConnector.getInstance(ctx).sendPresence();
			}
        }
	}
	
	/**
	 * This private class is an implementation of the IQ provider interface.
	 * It parses the free text pub-sub responses from the server.
	 */
	private class FreeTextIQProvider implements IQProvider {

		@Override
		public FreeTextPubSubIQ parseIQ(XmlPullParser parser) throws Exception {
			// A new parser per IQ, so no item id carries over between replies.
			return new FreeTextParser().parseIQ(parser);
		}
	}
	
	/**
	 * This private class parses free text.
	 */
	private class FreeTextParser implements IQProvider {

		@Override
		public FreeTextPubSubIQ parseIQ(XmlPullParser xpp) throws Exception {
			FreeTextPubSubIQ freeText = new FreeTextPubSubIQ();
			// Starts on the pubsub start tag and stops on its end tag, leaving the parser where
			// Smack expects after the child element.
			int eventType = xpp.getEventType();
			String currentTag = xpp.getName();
			String itemId = null;
			
			while (!(eventType == XmlPullParser.END_TAG && 
					FreeTextPubSubIQ.PUBSUB_TAG.equals(currentTag))) {
				eventType = xpp.next();
				currentTag = xpp.getName();

				if (eventType == XmlPullParser.START_TAG) {
					if (currentTag.equals(FreeTextPubSubIQ.ITEMS_TAG)) {
						String node = xpp.getAttributeValue(null, 
								FreeTextPubSubIQ.NODE_ATTRIBUTE);
						if (!TextUtils.isEmpty(node) && 
								node.contains(FreeTextPubSubIQ.ITEMS_NODE_VALUE)) {
							// Node "presence-status-text-alice-example.org" gives id
							// "alice-example.org".
							String id = node.substring(node.indexOf(
									FreeTextPubSubIQ.ITEMS_NODE_VALUE) + 
									FreeTextPubSubIQ.ITEMS_NODE_VALUE.length());
							freeText.setId(id);
						}
					} else if (currentTag.equals(FreeTextPubSubIQ.ITEM_TAG)) {
						// Remembered so that status text is read only inside an item whose id has
						// the data-item prefix.
						itemId = xpp.getAttributeValue(null, 
								FreeTextPubSubIQ.ID_ATTRIBUTE);
					} else if ("status".equals(currentTag) 
							&& !TextUtils.isEmpty(itemId) && 
							itemId.contains(FreeTextPubSubIQ.ITEM_ID_VALUE)) {
						// currentTag stays "status" here, so this stops at the first end tag. The
						// last text read is kept.
						while (!(eventType == XmlPullParser.END_TAG && 
								"status".equals(currentTag))) {
							eventType = xpp.next();
							if (eventType == XmlPullParser.TEXT) {
								freeText.setFreeText(xpp.getText());
								eventType = xpp.next();
							}
						}
					}
				}
			}
			
			return freeText;
		}
	}
}
