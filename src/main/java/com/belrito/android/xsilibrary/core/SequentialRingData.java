package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * Contains the Sequential Ring parameters set by the User.
 * 
 */
public class SequentialRingData {

    /**
     * Null until set. getLocationsCount counts null as zero, but getSeqRingLocations returns the
     * null as is.
     */
    private ArrayList<SequentialRingLocationData> seqRingLocations;

    private ArrayList<SequentialRingCriteriaData> seqRingCriterias;

    private boolean toRingBaseLocationFirst;

    /**
     * Defaults to 0 and is stored as given, with no range check.
     */
    private int baseLocationNumberOfRings;

    private boolean toContinueIfBaseLocationIsBusy;

    private boolean mayCallerStopSearch;

    /**
     * Returns the number of locations in the Sequential Ring.
     * 
     * @return the number of locations in the Sequential Ring.
     */
    public int getLocationsCount() {
        // A null list counts as 0 locations, so callers can use the count without a null check.
        return seqRingLocations == null ? 0 : seqRingLocations.size();
    }

    /**
     * Returns whether the Sequential Ring is enabled.
     * 
     * @return whether the Sequential Ring is enabled.
     */
    public boolean isEnabled() {
        // the Sequential Ring is enabled if any of the criterias are active
        if (seqRingCriterias != null) {
            // There is no separate enabled flag. The service counts as enabled as soon as one
            // criteria is active, and the loop stops at the first one found. Every element must be
            // non-null, or isActive throws.
            for (int i = 0; i < seqRingCriterias.size(); i++) {
                if (seqRingCriterias.get(i).isActive()) {
                    return true;
                }
            }
            // The list is empty or every criteria is inactive.
            return false;
        } else {
            // No criteria have been set, which is treated the same as all inactive.
            return false;
        }
    }

    /**
     * Returns all the locations contained in the Sequential Ring list.
     * 
     * @return the list of locations in the Sequential Ring list.
     */
    public ArrayList<SequentialRingLocationData> getSeqRingLocations() {
        // May return null even though getLocationsCount reports 0 for that case.
        return seqRingLocations;
    }

    /**
     * Sets all of the locations in the Sequential Ring list.
     * 
     * @param seqRingLocations the list of locations to set.
     */
    public void setSeqRingLocations(ArrayList<SequentialRingLocationData> seqRingLocations) {
        // Stores the reference, not a copy, so later changes by the caller change this object too.
        this.seqRingLocations = seqRingLocations;
    }

    /**
     * Returns all of the criterias of the Sequential Ring.
     * 
     * @return the list of criterias.
     */
    public ArrayList<SequentialRingCriteriaData> getSeqRingCriterias() {
        return seqRingCriterias;
    }

    /**
     * Sets all of the criterias of the Sequential Ring.
     * 
     * @param seqRingCriterias the list of criterias.
     */
    public void setSeqRingCriterias(ArrayList<SequentialRingCriteriaData> seqRingCriterias) {
        this.seqRingCriterias = seqRingCriterias;
    }

    /**
     * Returns whether to ring the base location before
     * ringing other locations in the Sequential Ring list.
     * 
     * @return the toRingBaseLocationFirst value.
     */
    public boolean toRingBaseLocationFirst() {
        return toRingBaseLocationFirst;
    }

    /**
     * Sets whether to ring the base location before
     * ringing other locations in the Sequential Ring list.
     * 
     * @param toRingBaseLocationFirst the value to set.
     */
    public void setToRingBaseLocationFirst(boolean toRingBaseLocationFirst) {
        this.toRingBaseLocationFirst = toRingBaseLocationFirst;
    }

    /**
     * Returns the number of times the base location should ring
     * before each location in the Sequential Ring list rings.
     * 
     * @return the baseLocationNumberOfRings value.
     */
    public int getBaseLocationNumberOfRings() {
        return baseLocationNumberOfRings;
    }

    /**
     * Sets the number of times the base location should ring
     * before each location in the Sequential Ring list rings.
     * 
     * @param baseLocationNumberOfRings the value to set.
     */
    public void setBaseLocationNumberOfRings(int baseLocationNumberOfRings) {
        this.baseLocationNumberOfRings = baseLocationNumberOfRings;
    }

    /**
     * Returns whether to continue ringing the next
     * location in the list if the base location is busy.
     * 
     * @return the toContinueIfBaseLocationIsBusy value.
     */
    public boolean toContinueIfBaseLocationIsBusy() {
        return toContinueIfBaseLocationIsBusy;
    }

    /**
     * Sets whether to continue ringing the next
     * location in the list if the base location is busy.
     * 
     * @param toContinueIfBaseLocationIsBusy the value to set.
     */
    public void setToContinueIfBaseLocationIsBusy(boolean toContinueIfBaseLocationIsBusy) {
        this.toContinueIfBaseLocationIsBusy = toContinueIfBaseLocationIsBusy;
    }

    /**
     * Returns whether to allow the caller to stop
     * the search for the persons he is trying to call.
     * 
     * @return the mayCallerStopSearch value.
     */
    public boolean mayCallerStopSearch() {
        return mayCallerStopSearch;
    }

    /**
     * Sets whether to allow the caller to stop
     * the search for the persons he is trying to call.
     * 
     * @param mayCallerStopSearch the value to set.
     */
    public void setMayCallerStopSearch(boolean mayCallerStopSearch) {
        this.mayCallerStopSearch = mayCallerStopSearch;
    }

}
