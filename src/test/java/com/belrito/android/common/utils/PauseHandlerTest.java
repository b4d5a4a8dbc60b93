/*
 * Tests PauseHandler through a subclass that records what it processes. While the handler is
 * paused, messages the subclass chooses to store are held and the others never reach
 * processMessage. On resume the held messages are delivered in the order they were sent. The main
 * looper is idled after each step so queued messages are handled before the asserts.
 */
package com.belrito.android.common.utils;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PauseHandlerTest {

    /**
     * processed records each message's what code in delivery order, and arguments records only the
     * non-null obj values.
     */
    private final List<Integer> processed = new ArrayList<Integer>();
    private final List<Object> arguments = new ArrayList<Object>();

    /** Keeps the even messages while paused, as a screen keeps the work it must still do. */
    private final PauseHandler handler = new PauseHandler() {
        @Override
        protected boolean storeMessage(Message message) {
            // Even what codes are stored while paused. The odd one, 3, is therefore missing after
            // resume.
            return message.what % 2 == 0;
        }

        @Override
        protected void processMessage(Message message) {
            processed.add(message.what);
            // Empty messages carry a null obj, so only the message sent with an argument adds to
            // arguments.
            if (message.obj != null) {
                arguments.add(message.obj);
            }
        }
    };

    @Test
    public void holdsMessagesWhilePausedAndDeliversThemInOrderOnResume() {
        handler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1), processed);

        handler.pause();
        // obtainMessage sets what to 2 and obj to the string, which must come back unchanged after
        // resume.
        Message withArgument = handler.obtainMessage(2, "chat");
        handler.sendMessage(withArgument);
        handler.sendEmptyMessage(3);
        handler.sendEmptyMessage(4);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is processed while paused, even though the looper was idled.
        assertEquals(Arrays.asList(1), processed);

        handler.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // the odd message was not to be kept; the kept ones come in the order they were sent
        assertEquals(Arrays.asList(1, 2, 4), processed);
        assertEquals(Arrays.asList("chat"), arguments);

        // After resume, new messages are processed straight away again.
        handler.sendEmptyMessage(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 2, 4, 5), processed);
    }
}
