/*
 * Thread that writes the addressbook to the user's XMPP private storage and then announces the
 * update with a pubsub publish. run first sends a timestamp element and the addressbook XML as two
 * private-storage sets, retrying the pair up to 10 times. Only if that succeeds does it record the
 * upload timestamp and publish it. Each request is an IQ set whose reply is awaited by packet id
 * for up to the configured timeout.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

public class ContactStoreUploadThread extends Thread {
    private static final String TAG = Log.getTagClient(ContactStoreUploadThread.class);

    private Context ctx;
    private Connection con;
    private String username;
    /**
     * Used both as the wait for each IQ reply and as the pause between retries, in milliseconds.
     */
    private long timeout;
    private String addressbookXml;
    private UserConfiguration config;
    private String timestamp;
    private String pubSubService;

    public ContactStoreUploadThread(Context ctx, Connection con, UserConfiguration config, String timestamp, String addressbookXml, String pubSubService) {
        this.ctx = ctx;
        this.con = con;
        this.addressbookXml = addressbookXml;
        this.timestamp = timestamp;
        this.username = config.getOwnJid();
        this.timeout = config.getTimeout();
        this.config = config;
        this.pubSubService = pubSubService;
    }

    public void run() {
        String strTimestamp = generateTimestampXml();
        // Both uploads must succeed in the same attempt; if the second one fails, the next try
        // sends the timestamp again. Retries happen only while connected, with a pause of timeout
        // ms between tries. On disconnect or after the tenth failure run returns and nothing is
        // published.
        for (int i = 0; i < 10; i++) {
            try {
                uploadData(strTimestamp);
                uploadData(this.addressbookXml);
                break;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                if (con.isConnected() && i < 9) {
                    try {
                        sleep(this.timeout);
                    } catch (InterruptedException ie) {
                        Log.e(TAG, ie.getMessage(), ie);
                    }
                } else {
                    return;
                }
            }
        }

        // The upload timestamp is saved before publishing. If publishing fails it is reset to the
        // epoch value, so isNewerUpload sees any other timestamp as changed. This loop stops on
        // disconnect, and otherwise it sleeps even after its last failure.
        for (int i = 0; i < 10; i++) {
            try {
                ContactStoreTimestampUtils.setUploadPreference(ctx, this.timestamp, this.username);
                uploadPubSub();
                break;
            } catch (Exception e) {
                ContactStoreTimestampUtils.setUploadPreference(ctx, "1970-01-01T00:00:00", this.username);
                Log.e(TAG, e.getMessage(), e);
                if (con.isConnected()) {
                    try {
                        sleep(this.timeout);
                    } catch (InterruptedException ie) {
                        Log.e(TAG, ie.getMessage(), ie);
                    }
                } else {
                    break;
                }
            }
        }
    }

    private String generateTimestampXml() {
        StringBuilder buf = new StringBuilder();
        // Produces <timestamp xmlns="bsft-private-storage">…</timestamp>, with the timestamp text
        // inserted verbatim.
        buf.append("<").append("timestamp").append(" xmlns=\"").append("bsft-private-storage").append("\">");
        buf.append(timestamp);
        buf.append("</").append("timestamp").append(">");
        return buf.toString();
    }

    /**
     * Wraps already-formed XML in a jabber:iq:private query sent to the user's own JID. The
     * collector is created before sending so the reply cannot be missed. It is cancelled before
     * the result is checked, so it is removed whether the call then throws or not. No reply within
     * timeout, or an error reply, throws XMPPException.
     */
    private void uploadData(final String xml) throws Exception {
        IQ privateDataSet = new IQ() {
            public String getChildElementXML() {
                return "<query xmlns=\"jabber:iq:private\">" + xml + "</query>";
            }
        };
        privateDataSet.setType(IQ.Type.SET);
        privateDataSet.setTo(this.username);
        String packetID = privateDataSet.getPacketID();
        PacketCollector collector = con.createPacketCollector(new PacketIDFilter(packetID));
        con.sendPacket(privateDataSet);
        IQ response = (IQ) collector.nextResult(this.timeout);
        collector.cancel();
        if (response == null)
            throw new XMPPException("No response from the server.");
        if (response.getType() == IQ.Type.ERROR)
            throw new XMPPException(response.getError());
    }

    private void uploadPubSub() throws Exception {
        IQ privateDataSet = new IQ() {
            public String getChildElementXML() {

                StringBuilder buf = new StringBuilder();
                buf.append("<").append("pubsub").append(" xmlns=\"").append("http://jabber.org/protocol/pubsub").append("\">");
                // With user "u" and service "s" the node is contact-storage-update-u-s and the
                // item id is contact-storage-date-item-u-s.
                buf.append("<").append("publish").append(" node=\"contact-storage-update-" + config.getUser() + "-" + config.getService() + "\">");
                buf.append("<").append("item").append(" id=\"contact-storage-date-item-" + config.getUser() + "-" + config.getService() + "\">");
                buf.append("<").append("last-update").append(">");
                buf.append(timestamp);
                buf.append("</").append("last-update").append(">");
                buf.append("</").append("item").append(">");
                buf.append("</").append("publish").append(">");
                buf.append("</").append("pubsub").append(">");
                return buf.toString();
            }
        };
        privateDataSet.setType(IQ.Type.SET);
        // Sent to the pubsub service given to the constructor, whereas uploadData targets the
        // user's own JID.
        privateDataSet.setTo(this.pubSubService);
        String packetID = privateDataSet.getPacketID();
        PacketCollector collector = con.createPacketCollector(new PacketIDFilter(packetID));
        con.sendPacket(privateDataSet);
        IQ response = (IQ) collector.nextResult(this.timeout);
        collector.cancel();
        if (response == null)
            throw new XMPPException("No response from the server.");
        if (response.getType() == IQ.Type.ERROR)
            throw new XMPPException(response.getError());
    }
}
