package com.belrito.xmpp.android.freetext;

import android.util.Xml;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import java.io.StringWriter;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlSerializer;

/**
 * This class involves the upload machinery to XMPP server.  It performs a 
 * custom pub-sub, which lets the free text upload into the server.
 */
public class FreeTextUploadThread extends Thread {
	private static final String TAG = Log.getTagClient(FreeTextUploadThread.class);
	
	private long timeout;
	private UserConfiguration config;
	private String status;
	private Connection con;
	private String pubSubService;
	
	/**
	 * This method constructs a new object.
	 * 
	 * @param con The connection object to use.
	 * @param config The UserConfiguration containing the XMPP information.
	 * @param status The status that contains the free text to upload.
	 * @param pubSubService The name of the service used to store the free text.
	 */
	public FreeTextUploadThread(Connection con, UserConfiguration config, 
			String status, String pubSubService) {
		this.con = con;
		this.status = status;
		this.timeout = config.getTimeout();
		this.config = config;
		this.pubSubService = pubSubService;
	}
	
	@Override
	public void run() {
		// Up to 10 upload attempts, sleeping timeout between failures. Stops early once
		// disconnected. An interrupt is only logged and the retries go on.
		for (int i = 0; i < 10; i++) {
			try {
				uploadPubSub(status);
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
	 * This method uploads the user provided free text to the XMPP server.
	 * 
	 * @param freeText The free text to upload.
	 * @throws Exception in case the XMPP server fails to be updated.
	 */
	private void uploadPubSub(final String freeText) throws Exception {
		// Built with XmlSerializer so that the free text is escaped as XML text.
		IQ privateDataSet = new IQ() {
		    @Override
		    public String getChildElementXML() {
		    	String result = null;
		    	
		    	StringWriter fileos = new StringWriter();
				XmlSerializer serializer = Xml.newSerializer();
				try {
					serializer.setOutput(fileos);
					// the pubsub namespace as the default one, so that publish and item are in it (not prefixed n0:pubsub)
					serializer.setPrefix("", "http://jabber.org/protocol/pubsub");
					serializer.startTag("http://jabber.org/protocol/pubsub", "pubsub");
					serializer.startTag(null, "publish");
					serializer.attribute(null, "node", 
							"presence-status-text-" + config.getUser() + 
							"-" + config.getService());
					serializer.startTag(null, "item");
					// Node and item id use the same prefixes and "<user>-<service>" suffix that
					// the download parser matches on.
					serializer.attribute(null, "id", 
							"presence-status-text-data-item-" + config.getUser() + 
							"-" + config.getService());
					serializer.startTag(null, "presencestorage");
					serializer.startTag(null, "presence");
					serializer.startTag(null, "status");
					serializer.text(freeText);
					serializer.endTag(null, "status");
					serializer.endTag(null, "presence");
					serializer.endTag(null, "presencestorage");
					serializer.endTag(null, "item");
					serializer.endTag(null, "publish");
					serializer.endTag("http://jabber.org/protocol/pubsub", "pubsub");
					// Closes the open tags. startDocument is never called, so no XML declaration
					// ends up inside the IQ.
					serializer.endDocument();

					serializer.flush();
					fileos.close();
					
					result = fileos.toString();
				} catch (Exception e) {
					// On failure the child element is null.
					Log.e(TAG, "error occurred while creating xml file");
				}
		    	
		        return result;
		    }
		};
		privateDataSet.setType(IQ.Type.SET);
		privateDataSet.setTo(this.pubSubService);
		
		// The collector is registered before sending so that a reply arriving at once is still
		// caught.
		PacketFilter filter = new PacketIDFilter(privateDataSet.getPacketID());
		PacketCollector collector = con.createPacketCollector(filter);
		con.sendPacket(privateDataSet);
		
		// Null means no reply within timeout. It is thrown so that run() retries.
		IQ response = (IQ) collector.nextResult(this.timeout);
        collector.cancel();

        if (response == null) {
            throw new XMPPException("No response from the server.");
        }
        if (response.getType() == IQ.Type.ERROR) {
            throw new XMPPException(response.getError());
        }
	}
}
