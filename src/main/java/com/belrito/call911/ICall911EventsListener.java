/*
 * Callbacks for verification outcomes, plus the result codes that onVerificationFailed and
 * Call911.stopVerifyLocation use; no code is defined for 4.
 */
package com.belrito.call911;

public interface ICall911EventsListener
{
	//PUBLIC_BEGIN
	public int ERROR_SUCCESS = 0;
	public int ERROR_FAILTURE = 1;
	public int ERROR_PENDING = 2;
	public int ERROR_TIMEOUTEXCEEDED = 3;
	public int ERROR_USERCANCEL = 5;
	public int ERROR_TOKENEXPIRED = 30;
	
	void onVerificationSuccessful();
	void onVerificationFailed(int result);
	void onWaitingForStatus();
	void onRedirectUrl(String URL);
	//PUBLIC_END
}
