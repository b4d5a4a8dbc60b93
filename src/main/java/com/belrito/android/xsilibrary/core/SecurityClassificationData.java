package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * Contains the security classification data.
 * 
 */
public class SecurityClassificationData {
    
    /**
     * Null until setOverrideLevel is called; nothing here checks it against the allowed levels.
     */
    private String overrideLevel;

    private ArrayList<String> allowedLevels;
    
    /**
     * Returns the override classification level.
     * 
     * @return the overrideLevel the override classification level
     */
    public String getOverrideLevel() {
        return overrideLevel;
    }

    /**
     * Sets the override classification level.
     * 
     * @param overrideLevel the override level to set
     */
    public void setOverrideLevel(String overrideLevel) {
        this.overrideLevel = overrideLevel;
    }

    /**
     * Returns all the allowed classification levels.
     * 
     * @return the allowedLevels all the allowed levels
     */
    public ArrayList<String> getAllowedLevels() {
        // Returns the stored list itself, so a caller's changes show up here. Null until
        // setAllowedLevels is called.
        return allowedLevels;
    }

    /**
     * Sets all the allowed classification levels.
     * 
     * @param allowedLevels the allowed levels to set
     */
    public void setAllowedLevels(ArrayList<String> allowedLevels) {
        this.allowedLevels = allowedLevels;
    }
}
