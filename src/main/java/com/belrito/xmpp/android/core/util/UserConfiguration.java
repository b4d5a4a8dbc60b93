/*
 * Holds one user's connection settings and feature flags as plain mutable fields, read and written
 * through getters and setters that do no validation. isComplete checks that the fields needed to
 * connect are filled in. getOwnJid and getHTMLEscapedOwnJid join user and service into an address.
 * Fields not given a value keep Java defaults (null, 0, false) until a setter runs.
 */
package com.belrito.xmpp.android.core.util;

import android.text.TextUtils;

public class UserConfiguration {
  private String host;
  private boolean srvEnabled;
  private String service;
  /**
   * isComplete treats -1 as the "not set" value for the port; no other port value is rejected.
   */
  private int port;

  private boolean saslEnabled;
  private boolean sslEnabled;

  private String user;
  private String resource;
  private String password;

  private int timeout;

  /**
   * Starts as an empty string rather than null, so getLatestFreeText returns "" until a value is
   * set. The setter does accept null, though.
   */
  private String latestFreeText = "";
  private int roomHistorySize;
  /**
   * All five flags start as false and are changed only through their own setters.
   */
  private boolean isTablet,isGroupChatEnabled,isUVSEnabled,isCPREnabled,isBGModeEnabled;
  private String prodID;
  private long vCardInterval;
  private boolean selfSignedCertificateEnabled;
  private boolean useDomainForSSLValidation;

  public boolean isSelfSignedCertificateEnabled() {
    return selfSignedCertificateEnabled;
  }

  public void setSelfSignedCertificateEnabled(boolean selfSignedCertificateEnabled) {
    this.selfSignedCertificateEnabled = selfSignedCertificateEnabled;
  }

  public boolean isUseDomainForSSLValidation() {
    return useDomainForSSLValidation;
  }

  public void setUseDomainForSSLValidation(boolean useDomainForSSLValidation) {
    this.useDomainForSSLValidation = useDomainForSSLValidation;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getHost() {
    return host;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getUser() {
    return user;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getPassword() {
    return password;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public int getPort() {
    return port;
  }

  public void setService(String service) {
    this.service = service;
  }

  public String getService() {
    return service;
  }

  /**
   * Returns true only when host, service, user and password are each non-null and non-empty
   * (TextUtils.isEmpty covers both) and the port is not -1. Resource, timeout and the SASL/SSL/SRV
   * flags are not checked. For example, host "h", port 5222, service "s", user "u" and password ""
   * gives false because the password is empty.
   */
  public boolean isComplete() {
    return !TextUtils.isEmpty(host) && port != -1 && !TextUtils.isEmpty(service)
        && !TextUtils.isEmpty(user) && !TextUtils.isEmpty(password);
  }

  public boolean isSaslEnabled() {
    return saslEnabled;
  }

  public void setSaslEnabled(boolean saslEnabled) {
    this.saslEnabled = saslEnabled;
  }

  public boolean isSslEnabled() {
    return sslEnabled;
  }

  public void setSslEnabled(boolean sslEnabled) {
    this.sslEnabled = sslEnabled;
  }

  public String getResource() {
    return resource;
  }

  public void setResource(String resource) {
    this.resource = resource;
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public void setLatestFreeText(String freeText) {
    this.latestFreeText = freeText;
  }

  public String getLatestFreeText() {
    return latestFreeText;
  }
  
  /** Returns the user's jid
   * @return The user's jid
   */
  public String getOwnJid() {
    // Plain concatenation with no null checks, so user "u" and service "s" give "u@s", while an
    // unset user gives "null@s".
    return user + "@" + service;
  }
  
  /** Returns the user's jid escaped for use in HTML documents.
   * @return The user's escaped jid
   */
  public String getHTMLEscapedOwnJid() {
    // "%40" is the percent-encoded form of '@', so user "u" and service "s" give "u%40s".
    return user + "%40" + service;
  }
  
  /**
   * Declared here rather than with the other fields, but like them it defaults to false.
   */
  private boolean myRoomEnabled;

  public boolean isMyRoomEnabled() {
    return myRoomEnabled;
  }

  public void setMyRoomEnabled(boolean myRoomEnabled) {
    this.myRoomEnabled = myRoomEnabled;
  }

  public void setSrvEnabled(boolean srvEnabled) {
    this.srvEnabled = srvEnabled;
  }

  public boolean isSrvEnabled() {
    return srvEnabled;
  }

  public int getRoomHistorySize() {
    return roomHistorySize;
  }

  public void setRoomHistorySize(int roomHistorySize) {
    this.roomHistorySize = roomHistorySize;
  }

  public boolean isGroupChatEnabled() {
    return isGroupChatEnabled;
  }

  public void setGroupChatEnabled(boolean isGroupChatEnabled) {
    this.isGroupChatEnabled = isGroupChatEnabled;
  }

  public boolean isTablet() {
    return isTablet;
  }

  public void setTablet(boolean isTablet) {
    this.isTablet = isTablet;
  }

  public boolean isUVSEnabled() {
    return isUVSEnabled;
  }

  public void setUVSEnabled(boolean isUVSEnabled) {
    this.isUVSEnabled = isUVSEnabled;
  }

  public boolean isCPREnabled() {
    return isCPREnabled;
  }

  public void setCPREnabled(boolean isCPREnabled) {
    this.isCPREnabled = isCPREnabled;
  }

  public String getProdID() {
    return prodID;
  }

  public void setProdID(String prodID) {
    this.prodID = prodID;
  }

  public void setBGModeEnabled(boolean isBGModeEnabled) {
    this.isBGModeEnabled = isBGModeEnabled;
  }

  public boolean isBGModeEnabled() {
    return isBGModeEnabled;
  }

  public long getvCardInterval() {
    return vCardInterval;
  }

  public void setvCardInterval(long vCardInterval) {
    this.vCardInterval = vCardInterval;
  }
}
