package com.belrito.android.common.view.listener;

/**
 * Interface to handle the actions during switch toggling.
 */
public interface SwitchToggleListener {

    /**
     * Called when the switch is toggled.
     * 
     * @param switchId the switch id
     */
    void toggleSwitch(int switchId);
}
