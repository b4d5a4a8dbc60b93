package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The BroadWorks server version, as read from the XSI versions document,
 * with the commands that are patched to newer versions on this server.
 * 
 */
public class BroadWorksVersion {

	private final String version;

	private int majorVersion;

	private int minorVersion;

	private final ArrayList<PatchedCommand> patchedCommands;

	/**
	 * @param version the server version, e.g. "21.sp1" or "20.0".
	 * @param patchedCommands the patched commands, may be null.
	 */
	public BroadWorksVersion(String version, ArrayList<PatchedCommand> patchedCommands) {
		this.version = version;
		// A null list becomes an empty one, so getPatchedCommands never returns null.
		this.patchedCommands = patchedCommands != null ? patchedCommands : new ArrayList<PatchedCommand>();
		if (version != null) {
			// "21.sp1" -> 21.1, "20.0" -> 20.0
			String[] parts = version.trim().toLowerCase().split("\\.");
			majorVersion = parseNumber(parts[0]);
			if (parts.length > 1) {
				// Dropping "sp" turns the service pack into the minor number, so "sp1" gives 1.
				// Without a second part the minor version stays 0.
				minorVersion = parseNumber(parts[1].replace("sp", ""));
			}
		}
	}

	/**
	 * Reads only the leading digits. "1a" gives 1, and an empty part or one starting with a
	 * non-digit gives 0 instead of throwing.
	 */
	private static int parseNumber(String s) {
		int end = 0;
		while (end < s.length() && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Integer.parseInt(s.substring(0, end));
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public ArrayList<PatchedCommand> getPatchedCommands() {
		return patchedCommands;
	}

	@Override
	public String toString() {
		return version;
	}
}
