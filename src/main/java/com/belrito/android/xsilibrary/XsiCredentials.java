package com.belrito.android.xsilibrary;

/**
 *Wrapper class for storing user credentials and XSI specific information.
 * 
 */
public class XsiCredentials
{
	/** The username of the user. */
	private String username;

	/** The password of the user. */
	private String password;

	/** The domain of the user. */
	private String domain;

	/** The path to the XSI Actions Service. */
	private String xsiActionsPath;

	/** Boolean variable specifying if all HTTPS certificates are allowed. */
	private boolean allowAllHttpsCertificates;

	/**
	 * This is the constructor of the class.
	 * 
	 * @param username The username of the user.
	 * @param password The password of the user.
	 * @param domain The domain of the user.
	 * @param xsiActionsPath The path to the XSI Actions Service.
	 * @param allowAllHttpsCertificates Specifies if all HTTPS certificates are allowed.
	 */
	public XsiCredentials(String username, String password, String domain, String xsiActionsPath, boolean allowAllHttpsCertificates)
	{
		// No argument is checked, so any field may be null. There are no setters, so values are
		// fixed for the object's lifetime, password included.
		this.username = username;
		this.password = password;
		this.domain = domain;
		this.xsiActionsPath = xsiActionsPath;
		this.allowAllHttpsCertificates = allowAllHttpsCertificates;
	}

	/**
	 * Gets the username.
	 * 
	 * @return The username.
	 */
	public String getUsername()
	{
		return username;
	}

	/**
	 * Gets the password.
	 * 
	 * @return The password.
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * Gets the domain.
	 * 
	 * @return The domain.
	 */
	public String getDomain()
	{
		return domain;
	}

	/**
	 * Gets the XSI Actions path.
	 * 
	 * @return The XSI Actions path.
	 */
	public String getXsiActionsPath()
	{
		return xsiActionsPath;
	}

	/**
	 * Gets boolean specifying if all HTTPS certificates are allowed.
	 * 
	 * @return Boolean indicating if all HTTPS certificates are allowed.
	 */
	public boolean areAllHttpsCertificatesAllowed()
	{
		return allowAllHttpsCertificates;
	}
}
