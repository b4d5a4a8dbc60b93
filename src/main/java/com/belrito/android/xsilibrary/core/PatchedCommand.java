/*
 * Pairs a command URI with its list of versions. The list kept is the one passed to the
 * constructor, so changes the caller makes show through getCommandVersions, and a null argument
 * stays null.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class PatchedCommand {
	
	private String uri;
	private ArrayList<PatchedCommandVersion> commandVersions;
	
	public PatchedCommand(final String uri, final ArrayList<PatchedCommandVersion> commandVersions) {
		this.commandVersions = new ArrayList<PatchedCommandVersion>();
		this.uri = uri;
		this.commandVersions = commandVersions;
	}
	
	public String getUri() {
		return uri;
	}
	
	public ArrayList<PatchedCommandVersion> getCommandVersions() {
		return commandVersions;
	}

}
