/*
 * Counts timer ticks as elapsed seconds. On each run it formats the count as a clock string and
 * passes it to the listener, and resetCurrentCount lets a caller move the count.
 */
package com.belrito.android.common.task;

import java.util.TimerTask;

public class CallTimerTask extends TimerTask {

    private int currentCount = 0;
    private CallTimerListener listener;

    /**
     * Call timer listener
     * @param listener 
     */
    public CallTimerTask(CallTimerListener listener) {
        super();
        if (listener != null) {
            this.listener = listener;
        }
    }

    @Override
    public void run() {
        // The count is incremented before formatting. The first run therefore reports "00:01", and
        // after resetCurrentCount(60) the next run shows "01:01".
        currentCount++;
        final String clockTimeText = getClockTimeText(currentCount);
        listener.onTimeChanged(clockTimeText);
    }

    /**
     * Implement resetting current counter
     * @param resetTime 
     */
    public void resetCurrentCount(int resetTime) {
        currentCount = resetTime;
    }

    private String getClockTimeText(int timerCount) {
        final int hours = timerCount / (60 * 60);
        final int minutes = (timerCount - (hours * 60 * 60)) / 60;
        // Example: 3725 gives hours 1, minutes (3725 - 3600) / 60 = 2 and seconds 5, so
        // "01:02:05". Under an hour the hours part is dropped, so 65 gives "01:05".
        final int seconds = timerCount - hours * (60 * 60) - minutes * 60;
        if (hours > 0) {
            return String.format("%s:%s:%s", getNumStr(hours), getNumStr(minutes), getNumStr(seconds));
        } else {
            return String.format("%s:%s", getNumStr(minutes), getNumStr(seconds));
        }
    }

    private String getNumStr(int num) {
        // Values 0 to 9 are padded to two digits; 10 and up, and negatives, are printed as they
        // are.
        if (num == 0) {
            return "00";
        } else if (num > 0 && num < 10) {
            return "0" + num;
        }
        return "" + num;
    }
}
