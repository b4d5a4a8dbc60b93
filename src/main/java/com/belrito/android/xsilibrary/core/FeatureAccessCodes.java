/*
 * Indexes feature access codes by their code name, so the client can look up the few codes it uses
 * by a fixed name and test whether each is present. The map is filled once in the constructor, and
 * no method of this class changes it afterwards.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class FeatureAccessCodes {	

	private static final String FAC_CALL_PARK = "Call Park";
	private static final String FAC_CALL_PARK_RETRIEVE = "Call Park Retrieve";
	private static final String FAC_CALL_PULL = "Call Retrieve";
	private static final String FAC_CALL_RETURN = "Call Return";
	private static final String FAC_PN_RETRIEVAL ="Push Notification Retrieval";

	private HashMap<String, FeatureAccessCode> facMap;
	
	/**
	 * A null list gives an empty map, so every getter returns null and every has-check returns
	 * false. When two codes share a name, the later one in the list replaces the earlier one.
	 */
	public FeatureAccessCodes(ArrayList<FeatureAccessCode> facList) {
		super();
		
		facMap = new HashMap<String, FeatureAccessCode>();
		
		if (facList != null) {
			for (FeatureAccessCode fac : facList) {
				facMap.put(fac.getCodeName(), fac);
			}
		}
	}
	
	public FeatureAccessCode getCallPullFAC() {
		return facMap.get(FAC_CALL_PULL);
	}

	public FeatureAccessCode getCallParkFAC() {
		return facMap.get(FAC_CALL_PARK);
	}

	public FeatureAccessCode getCallParkRetrieveFAC() {
		return facMap.get(FAC_CALL_PARK_RETRIEVE);
	}
	
	public FeatureAccessCode getCallReturnFAC() {
		return facMap.get(FAC_CALL_RETURN);
	}
	
	public FeatureAccessCode getPNFAC() {
		return facMap.get(FAC_PN_RETRIEVAL);
	}
	
	public boolean hasCallPullFAC() {
		return getCallPullFAC() != null;
	}
	
	/**
	 * Returns true only when both the park code and the park-retrieve code exist.
	 */
	public boolean hasCallParkFACs() {
		return getCallParkFAC() != null && getCallParkRetrieveFAC() != null;
	}
	
	public boolean hasCallReturnFAC() {
		return getCallReturnFAC() != null;
	}

	public boolean hasPNFAC() {
		return getPNFAC() != null;
	}

	/**
	 * Returns the map's live values view, which has no defined order.
	 */
	public Collection<FeatureAccessCode> getFACs() {
		return facMap.values();
	}

};
