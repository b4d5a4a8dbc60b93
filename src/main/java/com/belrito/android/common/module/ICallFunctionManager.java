package com.belrito.android.common.module;

import java.util.TreeMap;

/**
 * The Interface ICallFunctionManager.
 * 
 * Interface for call functions manager Handles all calling functionalities
 * 
 */
public interface ICallFunctionManager {

	/**
	 * Should return list of Voice/VIdeo functions which are ready to be used
	 * 
	 * @return TreeMap of the rank and the function icon
	 */
	public abstract TreeMap<Integer, Integer> getVoiceFunctions();

	/**
	 * Should return list of Voice/VIdeo functions which are ready to be used
	 * 
	 * @return TreeMap of the rank and the function icon
	 */
	public abstract TreeMap<Integer, Integer> getVisibleVoiceFunctions();

}
