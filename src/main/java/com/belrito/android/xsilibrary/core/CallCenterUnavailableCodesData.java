/*
 * Keeps two group-level flags plus the active codes, stored twice: as a list in the order they
 * were added and as a map from code to description. addUnavailableCode writes both together, which
 * keeps them paired.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The agent unavailable codes of the user's group, with their descriptions.
 * 
 */
public class CallCenterUnavailableCodesData {

	private boolean enableAgentUnavailableCodes;

	private boolean forceUseOfAgentUnavailableCodes;

	/**
	 * Keeps insertion order and accepts duplicates, while the map holds one description per code.
	 */
	private ArrayList<String> unavailableCodes = new ArrayList<String>();

	private HashMap<String, String> unavailableCodesToDescriptionMap = new HashMap<String, String>();

	public boolean isEnableAgentUnavailableCodes() {
		return enableAgentUnavailableCodes;
	}

	public void setEnableAgentUnavailableCodes(boolean enableAgentUnavailableCodes) {
		this.enableAgentUnavailableCodes = enableAgentUnavailableCodes;
	}

	public boolean isForceUseOfAgentUnavailableCodes() {
		return forceUseOfAgentUnavailableCodes;
	}

	public void setForceUseOfAgentUnavailableCodes(boolean forceUseOfAgentUnavailableCodes) {
		this.forceUseOfAgentUnavailableCodes = forceUseOfAgentUnavailableCodes;
	}

	/**
	 * Adds an active unavailable code.
	 * 
	 * @param code the code.
	 * @param description its description.
	 */
	public void addUnavailableCode(String code, String description) {
		// Adding "A" twice gives the list ["A", "A"], and the map keeps only the second
		// description. Both getters return these live collections, so a caller that edits one
		// without the other breaks the pairing this method keeps.
		unavailableCodes.add(code);
		unavailableCodesToDescriptionMap.put(code, description);
	}

	public ArrayList<String> getUnavailableCodes() {
		return unavailableCodes;
	}

	public HashMap<String, String> getUnavailableCodesToDescriptionMap() {
		return unavailableCodesToDescriptionMap;
	}
}
