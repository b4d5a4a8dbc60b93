/*
 * Background thread that fetches the user's my-room-call-bridge entry from XMPP private storage
 * and hands it to XMPPConnector. When isFirstTime is set, it then subscribes the user's JID to a
 * pubsub node named after the user. Each network step is tried up to ten times, sleeping the
 * configured timeout between failures and returning as soon as the connection is gone. The nested
 * provider is registered before the fetch so that Smack builds the stored XML into a
 * MyRoomCallBridge through the nested parser. A 404 reply on subscribe triggers one attempt to
 * create the node.
 */
package com.belrito.xmpp.android.callbridge;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.xmlpull.v1.XmlPullParser;

public class MyRoomCallBridgeDownloadThread extends Thread {

    private static final String TAG = Log.getTagClient(MyRoomCallBridgeDownloadThread.class); 
    private String username;
    private long timeout;
    private Connection con;
    private boolean isFirstTime;
    private UserConfiguration config;

    private String pubSubService;

    private Context ctx;

    public MyRoomCallBridgeDownloadThread(Context ctx, Connection con, UserConfiguration config, boolean isFirstTime, String pubSubService) {
        this.username = config.getOwnJid();
        this.isFirstTime = isFirstTime;
        this.timeout = config.getTimeout();
        this.con = con;
        this.config = config;
        this.pubSubService = pubSubService;
        this.ctx = ctx;
    }

    @Override
    public void run() {
        MyRoomCallBridge room = new MyRoomCallBridge();
        
        // Registration has to come before getPrivateData so that the cast below receives a
        // MyRoomCallBridge built by the nested parser.
        PrivateDataManager.addPrivateDataProvider("my-room-call-bridge", "bsft-private-storage", new MyRoomCallBridgeDataProvider());
        
        // Up to ten fetch attempts. After a failure the thread sleeps timeout milliseconds and
        // retries, unless the connection has dropped; in that case the whole run ends and no
        // subscription is attempted.
        for (int i = 0; i < 10; i++) {
            try {
                PrivateDataManager privateManager = new PrivateDataManager(con, username);
                room = (MyRoomCallBridge) privateManager.getPrivateData("my-room-call-bridge", "bsft-private-storage");
                // The notification is inside the try, so an exception it throws is handled like a
                // failed fetch and the fetch is retried.
                XMPPConnector.getInstance(ctx).onMyRoomCallBridgeChanged(room);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                if (!con.isConnected()) {
                    return;
                }
                try {
                    sleep(timeout);
                } catch (InterruptedException e1) {
                    Log.e(TAG, e1.getMessage(), e1);
                }
                continue;
            }
            // Only a successful iteration reaches this break, because every failure path ends in
            // continue or return.
            break;
        }

        // Subscription is attempted even when all ten fetches failed, provided the connection
        // stayed up.
        if(isFirstTime) {
            boolean nodeCreateTried = false;
            for (int i = 0; i < 10; i++) {
                try {
                    sendCallBridgePubSub("subscribe");
                    break;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    // The check matches the text of an item-not-found error reply. The
                    // nodeCreateTried flag limits node creation to one attempt per thread.
                    if(!nodeCreateTried && e.getMessage().contains("item-not-found(404)")) {
                        // A missing node is created once and that does not count as a retry.
                        nodeCreateTried = true;
                        handleNewCallBridgePubSubNode();
                        // The decrement cancels the loop increment. For example, a 404 on attempt
                        // 0 leaves the subscribe after node creation still counted as attempt 0.
                        i--;
                        continue;
                    }
                    if (!con.isConnected()) {
                        return;
                    }
                    try {
                        sleep(timeout);
                    } catch (InterruptedException e1) {
                        Log.e(TAG, e1.getMessage(), e1);
                    }
                    continue;
                }
            }
        }
    }

    /**
     * Tries to create the pubsub node up to ten times, with the same sleep-and-return rules as
     * run. After ten failures it returns without an error, and the caller retries subscribe
     * anyway.
     */
    private void handleNewCallBridgePubSubNode() {
        for (int i = 0; i < 10; i++) {
            try {
                sendCallBridgePubSub("create");
                break;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                if (!con.isConnected()) {
                    return;
                }
                try {
                    sleep(timeout);
                } catch (InterruptedException e1) {
                    Log.e(TAG, e1.getMessage(), e1);
                }
                continue;
            }
        }
    }

    /**
     * Sends a pubsub SET of the given kind to pubSubService and blocks up to timeout for the
     * reply. With user u1 and service svc the node is my-room-call-bridge-update-u1-svc. It throws
     * on a missing reply or an error reply so that callers can retry.
     */
    private void sendCallBridgePubSub(final String pubSubType) throws Exception {
        IQ privateDataSet = new IQ() {
            @Override
            public String getChildElementXML() {
                StringBuilder buf = new StringBuilder();
                buf.append("<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">");
                // pubSubType becomes the element name, giving for example <subscribe node="..."
                // jid="..."/> or <create node="..." jid="..."/>.
                buf.append("<"+pubSubType+" node=\"my-room-call-bridge-update-").append(config.getUser()).append("-").append(config.getService()).append("\" jid=\"").append(username).append("\"/>");
                buf.append("</pubsub>");
                return buf.toString();
            }
        };
        privateDataSet.setType(IQ.Type.SET);
        privateDataSet.setTo(pubSubService);
        // Create a packet filter to listen for a reply.
        String packetID = privateDataSet.getPacketID();
        PacketFilter responseFilter = new PacketIDFilter(packetID);
        // The collector is created before the packet is sent, so a fast reply cannot arrive
        // unseen.
        PacketCollector response = con.createPacketCollector(responseFilter);
        // Send the pubsub request to the server.
        con.sendPacket(privateDataSet);

        IQ result = (IQ) response.nextResult(timeout);
        // Cancelling before the checks detaches the collector from the connection on every path,
        // including the ones that throw.
        response.cancel();
        if (result == null) {
            throw new XMPPException("No response from the server.");
        } else if (result.getType() == IQ.Type.ERROR) {
            throw new XMPPException(result.getError());
        }
    }

    /**
     * Registered with PrivateDataManager in run; each parse is handed to a fresh
     * MyRoomCallBridgeParser.
     */
    private static class MyRoomCallBridgeDataProvider implements PrivateDataProvider {


        public MyRoomCallBridge parsePrivateData(XmlPullParser parser) throws Exception {
           MyRoomCallBridgeParser bridgeParserHandler = new MyRoomCallBridgeParser();
            return bridgeParserHandler.parsePrivateData(parser);
        }
    }

    private static class MyRoomCallBridgeParser implements PrivateDataProvider {


        /**
         * Walks parser events from the current position until the my-room-call-bridge end tag and
         * copies the text of each known child into a new bridge. An empty child such as <dial/>
         * produces no TEXT event, so that field keeps its empty default.
         */
        public MyRoomCallBridge parsePrivateData(XmlPullParser parser) throws Exception {
            MyRoomCallBridge callBridge = new MyRoomCallBridge();
         // Parse until we reach the closing my-room-call-bridge tag.
            int eventType = parser.getEventType();
            String tagName = parser.getName();
            // The loop exits with the parser positioned on the closing my-room-call-bridge tag.
            while(!(eventType == XmlPullParser.END_TAG && "my-room-call-bridge".equals(tagName))) {
                eventType = parser.next();
                tagName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if("dial".equals(tagName)) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            callBridge.setDial(parser.getText());
                            // Moving past the text lands on the child's END_TAG, which the next
                            // iteration steps over.
                            eventType = parser.next();
                           continue;
                        } else {
                            continue;
                        }
                        
                    }
                    else if("moderatorPin".equals(tagName)) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            callBridge.setModeratorPin(parser.getText());
                            eventType = parser.next();
                            continue;
                        } else {
                            continue;
                        }
                    }
                    else if("confId".equals(tagName)) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            callBridge.setConfId(parser.getText());
                            eventType = parser.next();
                            continue;
                        } else {
                            continue;
                        }
                    }
                    else if("securityPin".equals(tagName)) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            callBridge.setSecurityPin(parser.getText());
                            eventType = parser.next();
                            continue;
                        } else {
                            continue;
                        }
                    }
                    else if("auto-provisioned".equals(tagName)) {
                        // Only the flag is recorded; the next iteration consumes the marker's
                        // END_TAG.
                        callBridge.setAutoprovisioned(true);
                    }
                    
                    
                }
            }
            return callBridge;
        }
    }

}
