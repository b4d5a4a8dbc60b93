/*
 * Loads the user's address book on a background thread and hands it to
 * AddressbookManager.onAddressbookLoaded. It first fetches a timestamp from the server's private
 * storage and asks ContactStoreTimestampUtils whether to download. If so, the full book is fetched
 * from private storage; otherwise the copy saved locally under the own JID is parsed. On a first
 * run it then subscribes to a per-user publish-subscribe node, creating that node when the server
 * reports it missing. Each server step is retried up to AddressbookManager.MAX_RETRY_COUNT times,
 * pausing for the configured timeout between tries, and most failures end the step at once when
 * the connection is closed.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.DefaultPrivateData;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.xmlpull.v1.XmlPullParser;

public class ContactStoreDownloadThread extends Thread {

    private Context ctx;
    private Connection con;
    private String username;
    /**
     * Address that the subscribe and create IQs are sent to.
     */
    private String pubSubService;
    /**
     * When true, run subscribes to the update node after the book has been delivered.
     */
    private boolean isFirstTime;
    /**
     * Milliseconds used both as the pause between retries and as the wait for each pubsub reply.
     */
    private long timeout;
    private UserConfiguration config;
    private static final String TAG = Log.getTagClient(ContactStoreDownloadThread.class);

    public ContactStoreDownloadThread(Context ctx, Connection con, UserConfiguration config, boolean isFirstTime,
                                      String pubSubService) {
        this.username = config.getOwnJid();
        this.ctx = ctx;
        this.isFirstTime = isFirstTime;
        this.timeout = config.getTimeout();
        this.con = con;
        this.config = config;
        this.pubSubService = pubSubService;
    }

    @Override
    public void run() {
        try {
            PrivateDataManager privateDataManager = new PrivateDataManager(con, username);
            Addressbook addressbook = new Addressbook();

            // Stays true if every timestamp check throws, so after ten failed checks the full
            // download is still attempted.
            boolean shouldDownloadStorage = true;
            int downloaded = 0;
            // Each failure pauses and counts one try; a closed connection ends the thread before
            // any book is delivered, so listeners hear nothing in that case.
            while (downloaded < AddressbookManager.MAX_RETRY_COUNT) {
                try {
                    shouldDownloadStorage = shouldDownloadStorage(privateDataManager);
                    break;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    if (!con.isConnected()) {
                        return;
                    }
                    try {
                        sleep(timeout);
                    } catch (InterruptedException ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                }
                downloaded++;
            }

            if (shouldDownloadStorage) {
                // Registered before the fetch so the contact_storage element in the reply is
                // parsed into an Addressbook by ContactStoreParser.
                PrivateDataManager.addPrivateDataProvider("contact_storage",
                        "bsft-private-storage",
                        new ContactStorageDataProvider());
                downloaded = 0;
                while (downloaded < AddressbookManager.MAX_RETRY_COUNT) {
                    try {
                        addressbook = (Addressbook) privateDataManager.getPrivateData("contact_storage",
                                "bsft-private-storage");
                        if (addressbook == null) {
                            Log.e(TAG, "Private storage downloaded successfully, but no valid XML to be parsed => " +
                                    "Start from fresh address book");
                            addressbook = new Addressbook();
                            // Marked latest so onAddressbookLoaded takes its normal path, merging
                            // pending local edits, instead of its failure path.
                            addressbook.setDownloadState(Addressbook.LATEST_DOWNLOAD_STATE);
                        }
                        break;
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        if (!con.isConnected()) {
                            return;
                        }
                        try {
                            sleep(timeout);
                        } catch (InterruptedException ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                        }
                    }
                    downloaded++;
                }
                // If every try threw, addressbook is still the book built before the retry loop. A
                // book left in the initial state is marked failed, so onAddressbookLoaded falls
                // back to its local copy, or to an empty book, and reports the failure to
                // listeners.
                if (addressbook.getDownloadState() == Addressbook.INITIAL_DOWNLOAD_STATE) {
                    addressbook.setDownloadState(Addressbook.FAILED_DOWNLOAD_STATE);
                }
            } else {
                // This is the same key that AddressbookManager passes to
                // ContactStoreWriter.saveToFile, so it reads back the last book saved for this
                // user.
                String addrXml = ContactStoreWriter.readFromFile(ctx, username); //read from storage
                addressbook = ContactStoreParser.getAddressbook(addrXml);
                addressbook.setDownloadState(Addressbook.LATEST_DOWNLOAD_STATE);
            }
            // Reached from each of the three cases above, failure included, so the manager and its
            // listeners get a book before any subscription work starts.
            XMPPConnector.getInstance(ctx).getAddressbookManager().onAddressbookLoaded(addressbook);
            if (isFirstTime) {
                downloaded = 0;
                // Lets only the first 404 get a free retry. The decrement cancels the increment at
                // the loop end, so creating the node does not use up one of the ten subscribe
                // attempts; later 404s count as normal tries.
                boolean nodeCreated = false;
                while (downloaded < AddressbookManager.MAX_RETRY_COUNT) {
                    try {
                        sendContactStoragePubSub("subscribe");
                        break;
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        // A 404 is taken to mean the node does not exist yet. It is handled
                        // without a pause or a connection check, and the subscribe is then tried
                        // again.
                        if (e.getMessage() != null && e.getMessage().contains("item-not-found(404)")) { //not found => create one
                            handleNewContactStoragePubSubNode();
                            if (!nodeCreated) {
                                nodeCreated = true;
                                downloaded--;
                            }
                        } else if (!con.isConnected()) {
                            return;
                        } else {
                            try {
                                sleep(timeout);
                            } catch (InterruptedException ex) {
                                Log.e(TAG, ex.getMessage(), ex);
                            }
                        }
                    }
                    downloaded++;
                }
            }
        } catch (Exception e) {
            // Anything not handled above ends the thread after logging, for example an exception
            // from reading or parsing the local copy.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Tries to create the update node up to ten times. It returns quietly on a closed connection
     * or after the last failure; the caller's next subscribe attempt shows whether the node now
     * exists.
     */
    private void handleNewContactStoragePubSubNode() {
        int sent = 0;
        while (sent < AddressbookManager.MAX_RETRY_COUNT) {
            try {
                sendContactStoragePubSub("create");
                break;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                if (!con.isConnected()) {
                    return;
                }
                try {
                    sleep(timeout);
                } catch (InterruptedException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
            sent++;
        }
    }

    private boolean shouldDownloadStorage(PrivateDataManager privateDataManager) throws XMPPException {
        PrivateDataManager.addPrivateDataProvider("timestamp",
                "bsft-private-storage", new TimestampDataProvider());
        // Exceptions from the fetch or the cast are not caught here; they go to the retry loop in
        // run.
        DefaultPrivateData privateData = (DefaultPrivateData)privateDataManager
                .getPrivateData("timestamp",
                "bsft-private-storage");
        String timestamp = privateData.getValue("timestamp");
        // The download decision is left to ContactStoreTimestampUtils, given the server timestamp
        // and the own JID.
        return ContactStoreTimestampUtils.isNewerDownload(ctx, timestamp, username);
    }

    private void sendContactStoragePubSub(final String pubSubType) throws Exception {
        IQ privateDataSet = new IQ() {
            @Override
            public String getChildElementXML() {
                StringBuilder buf = new StringBuilder();
                buf.append("<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">");
                // With getUser() "me", getService() "host" and type "subscribe", this builds
                // <subscribe node="contact-storage-update-me-host" jid="…"/>, where jid is the own
                // JID.
                buf.append("<").append(pubSubType).append(" node=\"contact-storage-update-").append(config.getUser()).
                        append("-").append(config.getService()).append("\" jid=\"").append(username).append("\"/>");
                buf.append("</pubsub>");
                return buf.toString();
            }
        };
        privateDataSet.setType(IQ.Type.SET);
        privateDataSet.setTo(pubSubService);
        String packetID = privateDataSet.getPacketID();
        // The collector is created before sending, so a fast reply carrying this packet ID cannot
        // be missed.
        PacketCollector collector = con.createPacketCollector(new PacketIDFilter(packetID));
        con.sendPacket(privateDataSet);
        // Waits up to timeout milliseconds. The collector is then cancelled so it stops gathering
        // packets.
        IQ response = (IQ) collector.nextResult(timeout);
        collector.cancel();
        // Both silence and an error reply become an XMPPException, so callers retry them like any
        // other failure.
        if (response == null) {
            throw new XMPPException("No response from the server.");
        }

        // If the server replied with an error, throw an exception.
        else if (response.getType() == IQ.Type.ERROR) {
            throw new XMPPException(response.getError());
        }
    }

    /**
     * Stores each text event under the key timestamp until the closing timestamp tag, so the last
     * text seen wins. An empty element stores an empty string under its own tag name.
     */
    private class TimestampDataProvider implements PrivateDataProvider {

        @Override
        public DefaultPrivateData parsePrivateData(XmlPullParser parser) throws Exception {
            DefaultPrivateData privateData =
                    new DefaultPrivateData("timestamp",
                            "bsft-private-storage");
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (parser.isEmptyElementTag()) {
                        privateData.setValue(name, "");
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    String value = parser.getText();
                    privateData.setValue("timestamp", value);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("timestamp")) {
                        done = true;
                    }
                }
            }

            return privateData;
        }
    }

    private class ContactStorageDataProvider implements PrivateDataProvider {

        @Override
        public Addressbook parsePrivateData(XmlPullParser parser) throws Exception {
            // Hands the whole contact_storage element to ContactStoreParser, which produces the
            // Addressbook returned by getPrivateData.
            return ContactStoreParser.getAddressbook(parser);
        }
    }
}
