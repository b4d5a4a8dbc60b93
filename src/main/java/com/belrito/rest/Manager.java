/*
 * Wraps a native REST client. The static block loads the "REST" library, and the constructor hands
 * a Settings object to the native initInstance. sendRequest flattens a header map into parallel
 * name and value arrays, then passes them with the request, body, media type, request type and an
 * IResultCallback to the native sendRequest. Loading the library and initializing the Variant
 * class both happen once, before any instance exists.
 */
package com.belrito.rest;

import java.util.Map;

public class Manager {

    static {
        // This must run before the Variant is constructed, because Variant's static initializer
        // calls the native nativeInit, which cannot link until this library is loaded.
        System.loadLibrary("REST"); // load the shared object

        // Ensures initialization of the Variant class.
        new Variant();
    }

    // Request types
    public final static int OPTIONS = 0;
    public final static int GET = 1;
    public final static int HEAD = 2;
    public final static int POST = 3;
    public final static int PUT = 4;
    public final static int DELETE = 5;
    public final static int TRACE = 6;
    public final static int CONNECT = 7;

    private long m_handle;

    public Manager(Settings settings) throws Exception {

        // A false result from the native side becomes an exception, so a constructed Manager
        // always passed initialization.
        if (!initInstance(settings)) {
            throw new Exception("Can't initilize the Manager");
        }
    }

    /**
     * type is meant to be one of the request-type constants above, such as GET or POST, but the
     * value is passed on unchecked.
     */
    public boolean sendRequest(String request, Map<String, String> headers,
            String body, String mediaType, int type,
            IResultCallback callback) {

        // A null or empty map leaves both arrays null, and that null is what the native
        // sendRequest receives.
        int headersCount = ((headers == null) ? (0) : (headers.size()));
        String[] headerNames = null;
        String[] headerValues = null;

        if (headersCount > 0) {
            int cntr = 0;
    
            headerNames = new String[headersCount];
            headerValues = new String[headersCount];
    
            // One shared counter fills both arrays, so headerNames[i] and headerValues[i] always
            // come from the same map entry.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                headerNames[cntr] = entry.getKey();
                headerValues[cntr] = entry.getValue();
                ++cntr;
            }
        }

        return sendRequest(request, headerNames, headerValues, body,
                mediaType, type, callback);
    }

    public native void release();

    public native void networkAvailable();

    public native void networkUnavailable();

    private native boolean initInstance(Settings settings);

    private native boolean sendRequest(String request,
            String[] headerNames,
            String[] headerValues,
            String body,
            String mediaType,
            int type,
            IResultCallback callback);

    public static void debugHelper() {
    }
}
