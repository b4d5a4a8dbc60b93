// Stand-in for the Plantronics headset SDK's PlantronicsXEventMessage, which can't be had here: one vendor-specific
// headset event (+XEVENT) by name with its properties, and the BluetoothHandler action it stands for.
package com.belrito.android.common.bluetooth;

import java.util.LinkedHashMap;
import java.util.Map;

class PlantronicsXEventMessage
{
    static final String AUDIO_EVENT = "AUDIO";
    static final String VOCALYST_EVENT = "VOCALYST";
    static final String A2DP_EVENT = "A2DP";
    static final String SENSOR_STATUS_EVENT = "SENSORSTATUS";
    static final String USER_AGENT_EVENT = "USER-AGENT";
    static final String LANG_EVENT = "LANG";
    static final String BATTERY_EVENT = "BATTERY";
    static final String CONNECTED_EVENT = "CONNECTED";
    static final String BUTTON_EVENT = "BUTTON";
    static final String DON_EVENT = "DON";
    static final String DOFF_EVENT = "DOFF";

    private final String eventName;
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    PlantronicsXEventMessage(String eventName)
    {
        this.eventName = eventName;
    }

    void addProperty(String name, Object value)
    {
        properties.put(name, value);
    }

    int toActionCode()
    {
        if (CONNECTED_EVENT.equals(eventName))
        {
            return BluetoothHandler.ACTION_HEADSET_CONNECTED;
        }
        if (BUTTON_EVENT.equals(eventName))
        {
            Object buttonId = properties.get("buttonId");
            if (Integer.valueOf(PlantronicsReceiver.VOLUME_UP).equals(buttonId))
            {
                return BluetoothHandler.ACTION_BUTTON_VOLUME_UP;
            }
            if (Integer.valueOf(PlantronicsReceiver.VOLUME_DOWN).equals(buttonId))
            {
                return BluetoothHandler.ACTION_BUTTON_VOLUME_DOWN;
            }
            if (Integer.valueOf(PlantronicsReceiver.TALK).equals(buttonId)
                    || Integer.valueOf(PlantronicsReceiver.HOOK).equals(buttonId))
            {
                // press type 2 is a long press
                return Integer.valueOf(2).equals(properties.get("pressType"))
                        ? BluetoothHandler.ACTION_BUTTON_CALL_LONG_PRESS
                        : BluetoothHandler.ACTION_BUTTON_CALL_PRESS;
            }
        }
        return BluetoothHandler.ACTION_UNKNOWN;
    }

    @Override
    public String toString()
    {
        return eventName + properties;
    }
}
