package com.belrito.android.common.webrtc;

/**
 * The automatic gain control configuration of the audio engine: target level,
 * digital compression gain and the limiter switch (the boolean value).
 */
public class GainControlConfig extends WebRtcFunction {

    /**
     * Both start at 0 until set. No range is checked here.
     */
    private int level;
    private int gain;

    public GainControlConfig(String name, int id) {
        super(name, id, null, true);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getGain() {
        return gain;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
}
