/*
 * Receives log lines, each tagged with a module name, from the client.
 */
package com.belrito.uss;

public interface IUssLoggingCallbackListener {
    public void onLog(String module, String message);
}
