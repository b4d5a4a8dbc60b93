/*
 * Background thread that writes a pre-serialized call bridge XML string to XMPP private storage.
 * Unless that XML mentions auto-provisioned, it then publishes an empty my-room-call-bridge item
 * to the user's pubsub node. Both steps use up to ten attempts, sleeping the configured timeout
 * between failures, and return at once if the connection has dropped. The publish step still runs
 * when all ten storage attempts failed while the connection stayed up.
 */
package com.belrito.xmpp.android.callbridge;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

public class MyRoomCallBridgeUploadThread extends Thread {

    private static final String TAG = Log.getTagClient(MyRoomCallBridgeUploadThread.class);
    private Connection con;
    private String bridgeXml;
    private String username;
    private long timeout;
    private String pubSubService;

    private UserConfiguration config;
    /**
     * bridgeXml is embedded unescaped inside the private storage query, so it has to be a complete
     * XML element such as the output of MyRoomCallBridge.toXML.
     */
    public MyRoomCallBridgeUploadThread(Connection con, UserConfiguration config,  String bridgeXml, String pubSubService) {
        super();
        this.con = con;
        this.bridgeXml = bridgeXml;
        this.username = config.getOwnJid();
        this.timeout = config.getTimeout();
        this.pubSubService = pubSubService;
        this.config = config;
    }
    
    @Override
    public void run() {
        for (int i = 0; i < 10; i++) {
            try {
                uploadData(bridgeXml);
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
        // This is a plain substring test, so any bridge XML containing the text auto-provisioned
        // skips the publish.
        boolean shouldPubSub = !bridgeXml.contains("auto-provisioned");
        if(shouldPubSub) {
            for (int i = 0; i < 10; i++) {
                try {
                    uploadPubSub();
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
    }

    /**
     * Wraps the element in a jabber:iq:private query addressed to the user's own JID and waits up
     * to timeout for the reply carrying the same packet id. A missing reply or an error reply
     * throws, so run can retry.
     */
    private void uploadData(final String xml) throws Exception {
        IQ privateDataSet = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<query xmlns=\"jabber:iq:private\">" + xml + "</query>";
            }
        };
        privateDataSet.setType(IQ.Type.SET);
        privateDataSet.setTo(username);

        // Create a packet filter to listen for a reply.
        String packetID = privateDataSet.getPacketID();
        PacketFilter responseFilter = new PacketIDFilter(packetID);
        PacketCollector response = con.createPacketCollector(responseFilter);
        // Send the private data storage information to the server.
        con.sendPacket(privateDataSet);
        IQ result = (IQ) response.nextResult(timeout);
        response.cancel();

        if (result == null) {
            throw new XMPPException("No response from the server.");
        } else if (result.getType() == IQ.Type.ERROR) {
            throw new XMPPException(result.getError());
        }
    }

    /**
     * Publishes an item whose id equals the node name, for example
     * my-room-call-bridge-update-u1-svc. The payload is an empty my-room-call-bridge element and
     * carries no bridge values.
     */
    private void uploadPubSub() throws Exception {
        IQ privateDataSet = new IQ() {
            @Override
            public String getChildElementXML() {
                StringBuilder buf = new StringBuilder();
                buf.append("<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">");
                buf.append("<publish node=\"my-room-call-bridge-update-").append(config.getUser()).append("-").append(config.getService()).append("\">");
                buf.append("<item id=\"my-room-call-bridge-update-").append(config.getUser()).append("-").append(config.getService()).append("\">");
                buf.append("<my-room-call-bridge>");
                buf.append("</my-room-call-bridge>");
                buf.append("</item>");
                buf.append("</publish>");
                buf.append("</pubsub>");
                return buf.toString();
            }
        };
        privateDataSet.setType(IQ.Type.SET);
        privateDataSet.setTo(pubSubService);

        // Create a packet filter to listen for a reply.
        String packetID = privateDataSet.getPacketID();
        PacketFilter responseFilter = new PacketIDFilter(packetID);
        // The collector is registered before sending so the reply is not missed.
        PacketCollector response = con.createPacketCollector(responseFilter);
        // Send the publish request to the server.
        con.sendPacket(privateDataSet);
        IQ result = (IQ) response.nextResult(timeout);
        // The collector is cancelled before the result checks, so it is detached even when an
        // exception follows.
        response.cancel();

        if (result == null) {
            throw new XMPPException("No response from the server.");
        } else if (result.getType() == IQ.Type.ERROR) {
            throw new XMPPException(result.getError());
        }
    }

}
