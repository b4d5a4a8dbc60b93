/*
 * Turns a vendor-specific headset event intent into a PlantronicsXEventMessage.
 * generateMessageFromEvent reads the argument array from the intent extras and takes element 0 as
 * the event name. It builds a message with that name, then picks a branch by name that decodes the
 * remaining arguments into named properties. The static lookup tables, built once when the class
 * loads and wrapped unmodifiable, turn numeric codes into strings. An event name that matches no
 * branch gives null instead of a message.
 */
package com.belrito.android.common.bluetooth;

import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class PlantronicsReceiver
{
    /**
     * Maps numeric language codes sent with the language event to locale strings; a code not
     * listed here gives a null language property.
     */
    private static Map<Integer, String> LANGUAGE_CODE_LOOKUP =
            Collections.unmodifiableMap(new HashMap<Integer, String>()
                    {
                        {
                            put(1033, "en_US");
                            put(2057, "en_GB");
                            put(1041, "ja_JP");
                            put(1046, "pt_BR");
                            put(2070, "pt_PT");
                            put(1036, "fr_FR");
                            put(2058, "es_MX");
                        }
                    });
    
    /**
     * Single-bit profile flags, tested against the mask that follows each device name in the
     * connected event.
     */
    private static int A2DP = 0x10;
    private static int AVRCP = 0x20;
    private static int HFP = 0x40;
    private static int HSP = 0x80;
    private static int NEO = 0x100;
    private static int CASIRA = 0x200;
    private static int TURBO_BASE = 0x400;
    private static int DONGLE = 0x800;

    /**
     * The order here fixes the numbering of deviceProfile-N properties, because flags are tested
     * from the lowest bit upward.
     */
    private static int[] PROFILE_ARRAY = new int[] { A2DP, AVRCP, HFP, HSP, NEO, CASIRA, TURBO_BASE, DONGLE };
    
    private static Map<Integer, String> PROFILE_LOOKUP =
            Collections.unmodifiableMap(new HashMap<Integer, String>()
                    {
                        {
                            put(A2DP, "A2DP");
                            put(AVRCP, "AVRCP");
                            put(HFP, "HFP");
                            put(HSP, "HSP");
                            put(NEO, "NEO");
                            put(CASIRA, "CASIRA");
                            put(TURBO_BASE, "TURBO_BASE");
                            put(DONGLE, "DONGLE");
                        }
                    });

    
    /**
     * Codec numbers decoded from the highest digits of the audio status value; an unlisted number
     * gives a null codec property.
     */
    private static Map<Integer, String> CODEC_LOOKUP =
            Collections.unmodifiableMap(new HashMap<Integer, String>()
                    {
                        {
                            put(1, "CVSD");
                            put(2, "G.726");
                            put(3, "G.722");
                            put(4, "mSBC");
                            put(5, "A2DP");
                        }
                    });
    
    /**
     * Button ids carried in the button event; BUTTON_LOOKUP gives each a readable name.
     */
    public static final int POWER       = 1;
    public static final int HOOK        = 2;
    public static final int TALK        = 3;
    public static final int VOLUME_UP   = 4;
    public static final int VOLUME_DOWN = 5;
    public static final int MUTE        = 6;
    public static final int PLAY        = 7;
    public static final int PAUSE       = 8;
    public static final int FORWARD     = 9;
    public static final int REWIND      = 10;
    public static final int NEXT        = 11;
    public static final int PREVIOUS    = 12;
    public static final int STOP        = 13;
    
    private static Map<Integer, String> BUTTON_LOOKUP =
            Collections.unmodifiableMap(new HashMap<Integer, String>()
                    {
                        {
                            put(POWER, "power");
                            put(HOOK, "hook");
                            put(TALK, "talk");
                            put(VOLUME_UP, "volume up");
                            put(VOLUME_DOWN, "volume down");
                            put(MUTE, "mute");
                            put(PLAY, "play");
                            put(PAUSE, "pause");
                            put(FORWARD, "forward");
                            put(REWIND, "rewind");
                            put(NEXT, "next");
                            put(PREVIOUS, "previous");
                            put(STOP, "stop");
                        }
                    });

    PlantronicsXEventMessage generateMessageFromEvent(Intent intent)
    {
        Bundle extras = intent.getExtras();

        // Element 0 of this array is the event name; later elements are the event's arguments,
        // whose count and types depend on the event.
        Object[] plantronicsEventAndArgs = (Object[]) extras.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
        
        String eventName = (String) plantronicsEventAndArgs[0];
        
        PlantronicsXEventMessage m = new PlantronicsXEventMessage(eventName);
        
        if(PlantronicsXEventMessage.AUDIO_EVENT.equals(eventName))
        {
            // audioStatus packs fields in decimal: the lowest two digits are microphone gain, the
            // next two speaker gain, the next digit direction, and everything above that the
            // codec. For 305070, microphone gain is 70, speaker gain is ((305070 - 70) / 100) %
            // 100 = 50, direction is ((305070 - 5070) / 10000) % 10 = 0, and codec is 305070 /
            // 100000 = 3, looked up as G.722.
            Integer audioStatus = (Integer) plantronicsEventAndArgs[1];

            int microphoneGain = audioStatus % 100;
            
            // A zero gain is reported as the string muted instead of a number, so the property's
            // type varies with the value.
            m.addProperty("microphoneGain", microphoneGain > 0 ? microphoneGain : "muted");

            int speakerGain = 0;
            
            // Below 100 there is no speaker digit pair, so speaker gain stays 0 and is reported as
            // muted.
            if (audioStatus > 100)
            {
                speakerGain = ((audioStatus - microphoneGain) / 100) % 100;
            }
            m.addProperty("speakerGain", speakerGain > 0 ? speakerGain : "muted");
            
            // Direction and codec are only present once the value reaches five digits; 0 in the
            // ten-thousands digit means the host device.
            if (audioStatus >= 10000)
            {
                int direction = ((audioStatus - (speakerGain * 100 + microphoneGain)) / (100 * 100)) % 10;
                m.addProperty("direction", direction == 0 ? "hostDevice" : "otherDevice");
            
                int codec = audioStatus / (1000 * 100);
                m.addProperty("codec", CODEC_LOOKUP.get(codec));
            }
        }
        else if(PlantronicsXEventMessage.VOCALYST_EVENT.equals(eventName))
        {
            m.addProperty("dialString", plantronicsEventAndArgs[1]);
        }
        else if(PlantronicsXEventMessage.A2DP_EVENT.equals(eventName))
        {
            // Zero means off; any other value means on.
            m.addProperty("A2DP",((Integer)plantronicsEventAndArgs[1]) == 0 ? "off" : "on");
        }
        else if(PlantronicsXEventMessage.SENSOR_STATUS_EVENT.equals(eventName))
        {
            for (int i = 1; i < plantronicsEventAndArgs.length; i++)
            {
                String nameValuePair = (String) plantronicsEventAndArgs[i];
                // Only pairs that split into exactly two tokens are kept: a=b=c gives three and is
                // skipped, and a= gives one because split drops trailing empty strings.
                String[] tokens = nameValuePair.split("=");
                if (tokens != null && tokens.length == 2)
                {
                    m.addProperty(tokens[0], tokens[1]);
                }
            }
        }
        else if(PlantronicsXEventMessage.USER_AGENT_EVENT.equals(eventName))
        {
            // Arguments 1 through 5 are copied as they arrive, without conversion.
            m.addProperty("manufacturerID", plantronicsEventAndArgs[1]);
            m.addProperty("productID", plantronicsEventAndArgs[2]);
            m.addProperty("usbPID", plantronicsEventAndArgs[3]);
            m.addProperty("firmwareID", plantronicsEventAndArgs[4]);
            m.addProperty("serialNumber", plantronicsEventAndArgs[5]);
        }
        else if(PlantronicsXEventMessage.LANG_EVENT.equals(eventName))
        {
            // The raw argument is the lookup key, so only an Integer code listed in the table
            // yields a locale; anything else yields null.
            m.addProperty("language", LANGUAGE_CODE_LOOKUP.get(plantronicsEventAndArgs[1]));
        }
        else if(PlantronicsXEventMessage.BATTERY_EVENT.equals(eventName))
        {
            Integer chargeLevel = (Integer) plantronicsEventAndArgs[1];
            Integer numberOfLevels = (Integer) plantronicsEventAndArgs[2];
            Integer minutesOfTalkTime = (Integer) plantronicsEventAndArgs[3];
            Integer isCharging = (Integer) plantronicsEventAndArgs[4];
            
            m.addProperty("level", chargeLevel);
            // Only exactly 1 counts as charging; any other value gives false.
            m.addProperty("charging", isCharging == 1 ? "true" : "false");
            m.addProperty("minutesOfTalkTime", minutesOfTalkTime);
            m.addProperty("numLevels", numberOfLevels);
        }
        else if(PlantronicsXEventMessage.CONNECTED_EVENT.equals(eventName))
        {
            // Arguments come in pairs: device name followed by its profile bit mask
            for (int i = 1; i < plantronicsEventAndArgs.length; i++)
            {
                String deviceName = (String) plantronicsEventAndArgs[i];
                
                m.addProperty("connectedDeviceName", deviceName);
                
                // The pre-increment consumes the mask that belongs to the name just read, so each
                // pass reads two arguments and the arguments after the event name must come in
                // name and mask pairs.
                Integer profileAndA2dpOnAndCommOff = (Integer) plantronicsEventAndArgs[++i];
                
                // Numbering restarts at 1 for each device; a mask of 0x50 sets A2DP and HFP,
                // giving deviceProfile-1 A2DP and deviceProfile-2 HFP.
                int counter = 1;
                
                for (int profileFlag : PROFILE_ARRAY)
                {
                    if ((profileFlag & profileAndA2dpOnAndCommOff) != 0)
                    {
                        m.addProperty("deviceProfile-" + counter++, PROFILE_LOOKUP.get(profileFlag));
                    }
                }
            }
        }
        else if (PlantronicsXEventMessage.BUTTON_EVENT.equals(eventName))
        {
            Integer buttonId = (Integer) plantronicsEventAndArgs[1];
            Integer pressType = (Integer) plantronicsEventAndArgs[2];
            
            m.addProperty("buttonId", buttonId);
            // An id missing from BUTTON_LOOKUP still records buttonId, but the button name is
            // null.
            m.addProperty("buttonName", BUTTON_LOOKUP.get(buttonId));
            m.addProperty("pressType", pressType);
        }
        else if(PlantronicsXEventMessage.DON_EVENT.equals(eventName) ||
                PlantronicsXEventMessage.DOFF_EVENT.equals(eventName))
        {
            // Nothing more to add to message to send to client
        }
        else
        {
            // unrecognized event - ignore
            m = null;
        }
        
        // Callers get null when the event name matched no branch.
        return m;
    }
}
