package com.belrito.xmpp.android.freetext;

import org.jivesoftware.smack.packet.IQ;

/**
 * This class represents the free text subscription packet. This class represents
 * a custom XMPP packet to provide the free text functionality.
 */
public class FreeTextPubSubIQ extends IQ {
	public static final String PUBSUB_TAG = "pubsub";
	public static final String NAMESPACE = "http://jabber.org/protocol/pubsub";
	public static final String ITEMS_TAG = "items";
	public static final String NODE_ATTRIBUTE = "node";
	/**
	 * Prefix of the node name. The parser takes the rest as the id, "<user>-<service>".
	 */
	public static final String ITEMS_NODE_VALUE = "presence-status-text-";
	public static final String ID_ATTRIBUTE = "id";
	/**
	 * Prefix of the item id that the upload thread publishes. Only items carrying it are parsed.
	 */
	public static final String ITEM_ID_VALUE = "presence-status-text-data-item-";
	public static final String ITEM_TAG = "item";
	
	/**
	 * Empty defaults keep getId() and getFreeText() non-null when the reply has no matching node
	 * or status.
	 */
	private String id = "";
	private String freeText = "";

	/**
	 * Same layout the upload thread publishes, but under items rather than publish. id
	 * "alice-example.org" gives node "presence-status-text-alice-example.org".
	 */
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(PUBSUB_TAG).append(" xmlns=\"").append(NAMESPACE)
			.append("\">");
		buf.append("<").append(ITEMS_TAG).append(" ").append(NODE_ATTRIBUTE)
			.append("=\"").append(ITEMS_NODE_VALUE).append(id).append("\">");
		buf.append("<").append(ITEM_TAG).append(" ").append(ID_ATTRIBUTE)
			.append("=\"").append(ITEM_ID_VALUE).append(id).append("\">");
		buf.append("<").append("presencestorage").append(">");
		buf.append("<").append("presence").append(">");
		buf.append("<").append("status").append(">").append(freeText)
			.append("</").append("status").append(">");
		buf.append("</").append("presence").append(">");
		buf.append("</").append("presencestorage").append(">");
		buf.append("</").append(ITEM_TAG).append(">");
		buf.append("</").append(ITEMS_TAG).append(">");
		buf.append("</").append(PUBSUB_TAG).append(">");
		return buf.toString();
	}

	/**
	 * This method returns the free text.
	 * 
	 * @return String which contains the free text in question.
	 */
	public String getFreeText() {
		return freeText;
	}

	/**
	 * This method sets the free text.
	 * 
	 * @param freeText The free text to set to.
	 */
	public void setFreeText(String freeText) {
		this.freeText = freeText;
	}

	/**
	 * This method returns the free text ID.  The ID is the XMPP-Username-
	 * Service combination, which is unique in itself for a given user in
	 * question.
	 * 
	 * @return String which contains the ID of the free text.
	 */
	public String getId() {
		return id;
	}

	/**
	 * This method updates the current ID that represents this free text.
	 * 
	 * @param id The ID to set to.
	 */
	public void setId(String id) {
		this.id = id;
	}
}
