package com.belrito.xmpp.android.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;

/**
 * Utils for the pubsub service.
 */
public class PubSubUtils {

	/**
	 * Get a list of pubsub services.
	 * 
	 * @param connection
	 *            XMPP connection
	 * @return pubsub service
	 * @throws XMPPException
	 *             in case of an error
	 */
	public static Collection<String> getServiceNames(Connection connection)
			throws XMPPException {

		List<String> answer = new ArrayList<String>();
		ServiceDiscoveryManager discoManager = ServiceDiscoveryManager.getInstanceFor(connection);

		// One request for the domain's items, then one info request per item, so the cost grows
		// with the item count.
		DiscoverItems items = discoManager.discoverItems(connection.getServiceName());
		Iterator<DiscoverItems.Item> iter = items.getItems();
		while (iter.hasNext()) {
			DiscoverItems.Item item = iter.next();
			try {
				// A failure here only skips this item; only the items request above can throw out
				// of the method.
				DiscoverInfo info = discoManager.discoverInfo(item.getEntityID());

				// Only entities advertising pubsub subscribe are kept; the result is empty, not
				// null, if none match.
				if (info.containsFeature("http://jabber.org/protocol/pubsub#subscribe")) {
					answer.add(item.getEntityID());
				}
			} catch (Exception e) {
				// items whose info can't be discovered are skipped
			}
		}
		return answer;
	}

}
