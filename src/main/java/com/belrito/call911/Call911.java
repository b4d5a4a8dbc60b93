/*
 * Java side of a native location verification session from the Call911 library. The constructor
 * asks native code to set up from a configuration and throws if that fails; then listeners are
 * added, verification is started or stopped, and release is called.
 */
package com.belrito.call911;

public class Call911
{
	private long m_handle = 0;
	public Call911(Call911Configuration call911Configuration) 
			throws Exception
	{
		if (!initInstance(call911Configuration))
		{
			throw new Exception("Can't initilize the Call911");
		}
	}
	public native boolean startVerifyLocation();
	/**
	 * 
	 * @param result ICall911EventsListener::ERROR_*
	 */
	public native void stopVerifyLocation(int result);
	public static void debugHelper() {}

	public native void addEventsListener(ICall911EventsListener listener);
	public native void removeEventsListener(ICall911EventsListener listener);
	public native void release();

	private native boolean initInstance(Call911Configuration call911Configuration);

	static {
		System.loadLibrary("Call911");
	}
}
