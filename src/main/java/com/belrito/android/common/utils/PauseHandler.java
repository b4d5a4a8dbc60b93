package com.belrito.android.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * A Handler for a screen's work: while the screen is paused, the messages that storeMessage accepts are held
 * (the others are dropped) and on resume they are processed in the order they came.
 */
public abstract class PauseHandler extends Handler {

    private final ArrayList<Message> heldMessages = new ArrayList<Message>();
    private boolean paused;

    public PauseHandler() {
        // Bound to the main looper, so messages are processed on the UI thread. The paused flag
        // and the held list are used from that thread only.
        super(Looper.getMainLooper());
    }

    /** Whether a message that comes while paused is to be kept until resume. */
    protected abstract boolean storeMessage(Message message);

    /** Does the message's work; called only while the screen is not paused. */
    protected abstract void processMessage(Message message);

    public final void resume() {
        paused = false;
        for (Message message : heldMessages) {
            // Held messages go to the back of the queue, behind whatever was already queued, and
            // keep their order among themselves.
            sendMessage(message);
        }
        heldMessages.clear();
    }

    public final void pause() {
        paused = true;
    }

    @Override
    public final void handleMessage(Message message) {
        if (paused) {
            if (storeMessage(message)) {
                // A copy is held because the handler recycles the original once handleMessage
                // returns.
                heldMessages.add(Message.obtain(message));
            }
        } else {
            processMessage(message);
        }
    }
}
