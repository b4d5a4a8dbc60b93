/*
 * Decides which entries of the in-call "Calls" menu are shown. A fixed map from menu position to
 * function id is filtered by a list of the ids visible right now, and that list is rebuilt on each
 * call-state change. getInstance creates the single instance on first use, and its constructor
 * fills the fixed map and a default visible list based on the XSI conference and transfer flags in
 * UCConfiguration. Callers report call state through updateVisibleFunctions and then read
 * getVisibleVoiceFunctions, which returns whatever the last update computed.
 */
package com.belrito.android.common.module;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.utils.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.belrito.common.application.ClientCommonApplication;

/**
 * @description Call functions management.
 * Determines the list of possible functions in "Calls" menu in call screen,
 * and the functions visible at the current time.
 *
 */
public class XsiCallFunctionManager implements ICallFunctionManager {

	private static final String TAG = Log.getTagClient(XsiCallFunctionManager.class);
    private static XsiCallFunctionManager instance;

    /**
     * Function ids to show right now, in insertion order only; the menu order comes from
     * possibleFunctionsMap when the visible map is rebuilt.
     */
    private ArrayList<Integer> visibleFunctions = new ArrayList<Integer>();
    private TreeMap<Integer, Integer> possibleFunctionsMap = new TreeMap<Integer, Integer>();
    private TreeMap<Integer, Integer> visibleFunctionsMap = new TreeMap<Integer, Integer>();

    public static final int MAX_VISIBLE_VOICE_FUNCTIONS_COUNT = 6;


    private XsiCallFunctionManager() {
    	Log.started(TAG, "CallFunctionManager()#");
        initDefault();
    }

    private void initDefault(){
        // keys are menu positions, values are function ids
        possibleFunctionsMap.put(0, 1);
        possibleFunctionsMap.put(1, 6);
        possibleFunctionsMap.put(2, 7);
        possibleFunctionsMap.put(3, 10);
        possibleFunctionsMap.put(4, 9);
        possibleFunctionsMap.put(5, 8);

        initDefaultVisibleFunctions();
        updateVisibleFunctionsMap();
    }

    /**
     * Default set, used when there is no conference and no other held call: id 1 always, plus 10
     * and 9 when the matching config flags are on. With both flags on, the visible map becomes
     * {0=1, 3=10, 4=9}.
     */
    private void initDefaultVisibleFunctions() {
        visibleFunctions.clear();
        visibleFunctions.add(1);

        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        if (config.isXsiConferenceCallEnabled()) {
            visibleFunctions.add(10);
        }
        if (config.isXsiTransferCallEnabled()) {
            visibleFunctions.add(9);
        }
    }

    /**
     * Returns singleton instance of Call Functions manager
     */
    public static XsiCallFunctionManager getInstance(){
        if(instance == null){
            instance = new XsiCallFunctionManager();
        }
        return instance;
    }

    /**
     * Will update visible functions map based on current call activity
     */
    public void updateVisibleFunctions(boolean conferencePresent,
            boolean anyOtherHeldCalls, boolean isCurrentCallInProgress) {

        // The list is rebuilt from scratch, so ids from the previous state never linger. Example:
        // conference present, other held calls, current call not in progress, transfer enabled
        // gives ids [9, 8], which map to positions {4=9, 5=8}.
        visibleFunctions.clear();
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        if(conferencePresent){
            if(isCurrentCallInProgress) {
                visibleFunctions.add(1);
            }

            if (anyOtherHeldCalls && config.isXsiTransferCallEnabled()) {
                visibleFunctions.add(9);
            }
        visibleFunctions.add(8);
        }
        else if(anyOtherHeldCalls) {
            if(isCurrentCallInProgress) {
                visibleFunctions.add(1);
                visibleFunctions.add(6);
            }

            if (config.isXsiConferenceCallEnabled()) {
                visibleFunctions.add(7);
            }
            if (config.isXsiTransferCallEnabled()) {
                visibleFunctions.add(9);
             }
        }
        else {
            initDefaultVisibleFunctions();
        }

        updateVisibleFunctionsMap();
    }

    /**
     * Keeps only the positions whose function id is in visibleFunctions. Iterating the TreeMap in
     * key order keeps the menu ordered by position, whatever order the ids were added in.
     */
    private void updateVisibleFunctionsMap(){
        visibleFunctionsMap.clear();
        for (Map.Entry<Integer, Integer> entry : possibleFunctionsMap.entrySet()) {
            if(visibleFunctions.contains(entry.getValue())){
                visibleFunctionsMap.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public TreeMap<Integer, Integer> getVoiceFunctions() {
        return possibleFunctionsMap;
    }

    /**
     * Returns the functions of the "Calls" menu in call screen that are
     * visible at the current time.
     *
     * @return TreeMap object with functions, properly ordered.
     */
    @Override
    public TreeMap<Integer, Integer> getVisibleVoiceFunctions() {
        return visibleFunctionsMap;
    }

}
