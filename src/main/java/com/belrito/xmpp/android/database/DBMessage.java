package com.belrito.xmpp.android.database;

/**
 * One stored chat message. deliveryStatus is meant to hold one of the status constants below.
 */
public class DBMessage {
  /**
   * The setter does not check that a value is one of these three.
   */
  public static final int UNDELIVERED_STATUS = 0;
  public static final int DELIVERED_STATUS = 1;
  public static final int READ_STATUS = 2;

  private String userId;
  private String message;
  private boolean received;
  private long archivedTime;
  private int deliveryStatus;
  private boolean system;
  
  private String msgId;
  
  public String getUserId() {
    return userId;
  }
  public void setUserId(String userId) {
    this.userId = userId;
  }
  public String getMessage() {
    return message;
  }
  public void setMessage(String message) {
    this.message = message;
  }
  public void setReceived(boolean received) {
    this.received = received;
  }
  public boolean isReceived() {
    return received;
  }
  public void setArchivedTime(long archivedTime) {
    this.archivedTime = archivedTime;
  }
  public long getArchivedTime() {
    return archivedTime;
  }
  public void setDeliveryStatus(int deliveryStatus) {
    this.deliveryStatus = deliveryStatus;
  }
  public int getDeliveryStatus() {
    return deliveryStatus;
  }
  public boolean isSystem() {
    return system;
  }
  
  /**
   * Sets if the message is system or not. System messages contain informational texts mainly.
   * E.g notifying of file transfers, own message being read etc.  
   * @param system If the message is a system message
   */
  public void setSystem(boolean system) {
    this.system = system;
  }
  public String getMsgId() {
    return msgId;
  }
  public void setMsgId(String msgId) {
    this.msgId = msgId;
  }
}
