/*
 * Dial-string symbols: pound, star, pause and wait separators, plus.
 */
package com.belrito.android.utils;

public interface NumberSigns {
	
	String POUND = "#";
	String STAR = "*";
	String PAUSE_SEPARATOR = ",";
	String WAIT_SEPARATOR = ";";
	String PLUS = "+";
}
