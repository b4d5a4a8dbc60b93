/*
 * Callback with no arguments that signals a change in call information; it carries no data, so
 * updated values must be read elsewhere.
 */
package com.belrito.android.common.listener;

public interface CallInfoUpdateListener {

    void onCallInfoUpdated();
}
