package com.belrito.android.xsilibrary;

/**
 *Interface for notifying the UI about different events that occur when registering and communicating with UC.
 */
public interface XsiListener
{
	/**
	 * This method gets called when authentication for the different UC services used fails.
	 */
	public void onAuthenticationFailed();
}
