package com.belrito.android.xsilibrary.core;

/**
 * One feature access code of the user, e.g. "Call Park" with its code "*68".
 * 
 */
public class FeatureAccessCode {

	/**
	 * Immutable once built; both values are stored as given.
	 */
	private final String codeName;

	private final String code;

	public FeatureAccessCode(String codeName, String code) {
		this.codeName = codeName;
		this.code = code;
	}

	public String getCodeName() {
		return codeName;
	}

	public String getCode() {
		return code;
	}
}
