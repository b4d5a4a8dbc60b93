/*
 * Plain holder of the settings handed to the Call911 constructor: session request URL, user agent,
 * credentials, expiration timeout and an SSL error flag. Each field keeps its Java default (null,
 * 0 or false) until its setter runs, and no setter checks its input.
 */
package com.belrito.call911;

public class Call911Configuration
{
	private String	m_sessionRequestURL;
	private String	m_userAgent;
	private String	m_username;
	private String	m_password;
	private int		m_expirationTimeout;
	/**
	 * Stays false unless setIgnoreSslErrors(true) is called.
	 */
	private boolean m_ignoreSslErrors;

	public String getSessionRequestURL()
	{
		return m_sessionRequestURL;
	}
	public String getUserAgent()
	{
		return m_userAgent;
	}
	public String getUsername()
	{
		return m_username;
	}
	public String getPassword()
	{
		return m_password;
	}
	public int getExpirationTimeout()
	{
		return m_expirationTimeout;
	}
	public boolean getIgnoreSslErrors()
	{
		return m_ignoreSslErrors;
	}
	
	public void setSessionRequestURL(String sessionRequestURL)
	{
		m_sessionRequestURL = sessionRequestURL;
	}
	public void setUsername(String username)
	{
		m_username = username;
	}
	public void setPassword(String password)
	{
		m_password = password;
	}
	public void setUserAgent(String userAgent)
	{
		m_userAgent = userAgent;
	}
	public void setIgnoreSslErrors(boolean ignoreSslErrors)
	{
		m_ignoreSslErrors = ignoreSslErrors;
	}
	public void setExpirationTimeout(int expirationTimeout)
	{
		m_expirationTimeout = expirationTimeout;
	}
}
