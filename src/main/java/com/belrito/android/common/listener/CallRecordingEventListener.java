/*
 * Five callbacks with no arguments report call recording state; the single failure signal does not
 * say which action failed.
 */
package com.belrito.android.common.listener;

/**
 * Call Recording Event listener interface.
 */
public interface CallRecordingEventListener {

    void onRecordingEnabled();

    void onRecordingStarted();

    void onRecordingActionFail();

    void onRecordingPaused();

    void onRecordingStopped();

}
