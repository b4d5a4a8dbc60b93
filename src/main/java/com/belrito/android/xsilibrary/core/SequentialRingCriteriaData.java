package com.belrito.android.xsilibrary.core;

/**
 * Contains one Sequential Ring call criteria strategy.
 * 
 */
public class SequentialRingCriteriaData {

    private String criteriaName;
    /**
     * Defaults to false. SequentialRingData.isEnabled reports the service as enabled only when at
     * least one criteria has this set.
     */
    private boolean isActive;

    /**
     * Returns the Sequential Ring criteria name.
     * 
     * @return the criteria name.
     */
    public String getCriteriaName() {
        return criteriaName;
    }

    /**
     * Sets the criteria name.
     * 
     * @param criteriaName the criteria name to set.
     */
    public void setCriteriaName(String criteriaName) {
        this.criteriaName = criteriaName;
    }

    /**
     * Returns the criteria state.
     * 
     * @return the isActive criteria state.
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * Sets the criteria state.
     * 
     * @param isActive the criteria state to set.
     */
    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }
}
