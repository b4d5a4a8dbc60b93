/*
 * Mutable holder of connection options that Manager's constructor passes to the native
 * initInstance. Each value is stored and returned as-is through plain accessors, with no
 * validation. Fields start as null, zero or false, except the request timeout, which starts at
 * 30000.
 */
package com.belrito.rest;

public class Settings {

    /**
     * These are the values for serviceDiscoveryType, and that field's default of 0 equals
     * RESOLVE_BY_NAME.
     */
    public final static int RESOLVE_BY_NAME = 0;
    public final static int RESOLVE_BY_SRV = 1;
    public final static int RESOLVE_BY_NAPTR = 2;

    private String  m_domain;
    private String  m_services;
    private int     m_serviceDiscoveryType;
    private boolean m_sslEnabled;
    private String  m_sslVerificationName;
    private String  m_userName;
    /**
     * Kept as a plain String and returned unchanged by getPassword.
     */
    private String  m_password;
    private String  m_userAgent;
    /**
     * setRequestTimeout replaces this default with any int, including zero or a negative value.
     */
    private int     m_requestTimeout = 30000;
    private boolean m_ignoreSslErrors = false;
    private boolean m_ipv6Only = false;

    public Settings() {}

    // Getters

    public String getDomain(){
        return m_domain;
    }

    public String getServices(){
        return m_services;
    }

    public int getServiceDiscoveryType() {
        return m_serviceDiscoveryType;
    }

    public boolean getSslEnabled() {
        return m_sslEnabled;
    }

    public String getSslVerificationName() {
        return m_sslVerificationName;
    }

    public String getUserName() {
        return m_userName;
    }

    public String getPassword() {
        return m_password;
    }

    public String getUserAgent() {
    	return m_userAgent;
    }

    public int getRequestTimeout() {
        return m_requestTimeout;
    }

    public boolean getIgnoreSslErrors() {
    	return m_ignoreSslErrors;
    }

    public boolean getIPv6Only() {
        return m_ipv6Only;
    }

    // Setters

    public void setDomain(String domain) {
        m_domain = domain;
    }

    public void setServices(String services) {
        m_services = services;
    }

    /**
     * Values outside the RESOLVE_ constants are stored without complaint.
     */
    public void setServiceDiscoveryType(int type) {
        m_serviceDiscoveryType = type;
    }

    public void setSslEnabled(boolean enabled) {
        m_sslEnabled = enabled;
    }

    public void setSslVerificationName(String name) {
        m_sslVerificationName = name;
    }

    public void setUserName(String userName) {
        m_userName = userName;
    }

    public void setPassword(String password) {
        m_password = password;
    }

    public void setUserAgent(String userAgent) {
        m_userAgent = userAgent;
    }

    public void setRequestTimeout(int timeout) {
        m_requestTimeout = timeout;
    }

    public void setIgnoreSslErrors(boolean enabled){
    	m_ignoreSslErrors = enabled;
    }
}
