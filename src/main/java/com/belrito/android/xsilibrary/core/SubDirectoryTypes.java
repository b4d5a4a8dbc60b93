package com.belrito.android.xsilibrary.core;

/**
 * Types of directories as they are specified in the XSI specification.
 *
 */
public enum SubDirectoryTypes {
	/**
	 * The Enterprise directory.
	 */
	ENTERPRISE("Enterprise", "Enterprise", "directoryDetails"),
	/**
	 * The subdirectory "Personal" in the "Enterprise" directory.
	 */
	PERSONAL("Personal", "Personal", "entry"),
	/**
	 * The subdirectory "Group Common" in the "Enterprise" directory.
	 */
	GROUP_COMMON("GroupCommon", "GroupCommon", "commonPhoneEntry"),
	/**
	 * The subdirectory "Enterprise Common" in the "Enterprise" directory.
	 */
	ENTERPRISE_COMMON("EnterpriseCommon", "EnterpriseCommon", "commonPhoneEntry");

	private final String urlPath;

	private final String mainTag;

	private final String entryTag;

	/**
	 * In every constant urlPath and mainTag are equal. GROUP_COMMON and ENTERPRISE_COMMON share
	 * the entryTag, so entryTag alone can't tell the two types apart.
	 */
	SubDirectoryTypes(String urlPath, String mainTag, String entryTag) {
		this.urlPath = urlPath;
		this.mainTag = mainTag;
		this.entryTag = entryTag;
	}
	/**
	 * Returns the URL path string for the SubDirectoryTypes value.
	 *
	 * @return the URL path string.
	 */
	public String getUrlPath() {
		return urlPath;
	}

	/**
	 * Returns the XML tag for more details about the SubDirectoryTypes  value.
	 *
	 * @return the XML tag.
	 */
	public String getMainTag() {
		return mainTag;
	}

	/**
	 * Returns the XML tag for the entry in the SubDirectoryTypes value.
	 *
	 * @return the XML tag.
	 */
	public String getEntryTag() {
		return entryTag;
	}
}
