package com.belrito.android.common.view.listener;

/**
 * Interface to get a message when filter value is changed.
 */
public interface OnFilterChangeEventListener {

    /**
     * Called when the filter has changed.
     * 
     * @param category the category
     * @param filterKey the filter key
     */
    void onFilterChanged(int category, int filterKey);

}
