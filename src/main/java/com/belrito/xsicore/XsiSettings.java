/*
 * Holds the connection parameters passed to the XsiManager constructor, with defaults for the
 * actions and events paths, the two timeouts and SSL error handling; only setXsiDomain alters its
 * input.
 */
package com.belrito.xsicore;

public class XsiSettings {

    private static final String HTTPS   = "https";
    private static final String PREFIX  = "://";


    private String              m_xsiDomain;
    /**
     * The default paths keep their leading and trailing slashes, and the setters store
     * replacements exactly as given.
     */
    private String              m_xsiActionsPath = "/com.belrito.xsi-actions/";
    private String              m_xsiEventsPath = "/com.belrito.xsi-events/"; 
    private String              m_userName;
    private String              m_password;
    private String              m_userAgent;
    /**
     * Defaults of 30000 and 7000 apply unless overwritten; the setters store any int, including
     * zero or negatives, without checks.
     */
    private int                 m_requestTimeout    = 30000;
    private int                 m_heartbeatTimeout  = 7000;
    private boolean             m_ignoreSslErrors   = false;

    public String getXsiDomain() {
        return m_xsiDomain;
    }
    
    public String getXsiActionsPath() {
        return m_xsiActionsPath;
    }
    
    public String getXsiEventsPath() {
        return m_xsiEventsPath;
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
    
    public int getHeartbeatTimeout() {
        return m_heartbeatTimeout;
    }
    
    public boolean getIgnoreSslErrors() {
        return m_ignoreSslErrors;
    }

    // A domain without a protocol prefix defaults to https (example: https://xsp.example).
    public void setXsiDomain(String val) {
        m_xsiDomain = val;
        if( val.contains(PREFIX) == false)
        {
            m_xsiDomain = HTTPS + PREFIX + val;
        }
    }
    public void setXsiActionsPath(String val) {
        m_xsiActionsPath = val;
    }
    public void setXsiEventsPath(String val) {
        m_xsiEventsPath = val;
    }
    public void setUserName(String val) {
        m_userName = val;
    }
    public void setPassword(String val) {
        m_password = val;
    }
    public void setUserAgent(String val) {
        m_userAgent = val;
    }
    public void setRequestTimeout(int val) {
        m_requestTimeout = val;
    }
    public void setHeartbeatTimeout(int val) {
        m_heartbeatTimeout = val;
    }
    public void setIgnoreSslErrors(boolean val) {
        m_ignoreSslErrors = val;
    }
}
