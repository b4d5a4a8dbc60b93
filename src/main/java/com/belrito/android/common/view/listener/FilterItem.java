package com.belrito.android.common.view.listener;

import android.view.LayoutInflater;
import android.view.View;

/**
 * Not so generic interface that declares the method for the items (filters)
 * that appear in the filter drop down list. 
 */
public interface FilterItem {

	/**
	 * Returns the filter item view.
	 * 
	 * @param layoutInflater the layout inflater
	 * @return the filter item view.
	 */
	View getView(LayoutInflater layoutInflater);
	
	/**
	 * Returns the item view type.
	 * 
	 * @return the item view type
	 */
	int getViewType();
}
