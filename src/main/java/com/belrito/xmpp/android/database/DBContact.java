/*
 * Plain holder of one roster contact's database row: user id, name, presence status and type, plus
 * the SIP URI, room id and call id taken from the contact's vCard. Every field starts null and is
 * set and read only through its own accessor pair, with no checks on the values.
 */
package com.belrito.xmpp.android.database;

/**
 * A roster contact as stored in the chat database, with the vCard values kept beside it.
 */
public class DBContact {
  private String userId;
  private String userName;
  private String status;
  private String type;
  private String sipUri;
  private String roomId;
  private String callId;

  public String getUserId() {
    return userId;
  }
  public void setUserId(String userId) {
    this.userId = userId;
  }
  public String getUserName() {
    return userName;
  }
  public void setUserName(String userName) {
    this.userName = userName;
  }
  public String getStatus() {
    return status;
  }
  public void setStatus(String status) {
    this.status = status;
  }
  public String getType() {
    return type;
  }
  public void setType(String type) {
    this.type = type;
  }
  public String getSipUri() {
    return sipUri;
  }
  public void setSipUri(String sipUri) {
    this.sipUri = sipUri;
  }
  public String getRoomId() {
    return roomId;
  }
  public void setRoomId(String roomId) {
    this.roomId = roomId;
  }
  public String getCallId() {
    return callId;
  }
  public void setCallId(String callId) {
    this.callId = callId;
  }
}
