package com.belrito.android.xsilibrary.http;

import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.PatchedCommand;
import com.belrito.android.xsilibrary.core.PatchedCommandVersion;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;

/**
 * Class to hold the BroadWorks HTTP request versions of supported services and
 * directories.
 *
 */
public class BroadWorksProtocolVersion {
    /**
     * Requests with no feature-specific version use this value, as does the group directory.
     */
    private static final String SUPPORTED_BW_SERVER_VERSION = "20.0";
    private static final String SUPPORTED_BW_SERVER_VERSION_FOR_MOBILITY_BELOW_20 = "19.0";
    private static final String SUPPORTED_BW_SERVER_VERSION_FOR_MOBILITY_ABOVE_20 = "20.0";
    private static final String SUPPORTED_BW_SERVER_VERSION_FOR_ADVANCVED_DIRECTORY_COMMANDS = "21.2";
    private static final String SUPPORTED_BW_SERVER_VERSION_FOR_UVS = "21.0";

    private boolean useAdvancedEnterpriseDirectoryVersion = false;
    private boolean useAdvancedGroupsVersion = false;

    public String getSupportedServerVersion() {
        return SUPPORTED_BW_SERVER_VERSION;
    }

    public String getVersionForUVS() {
        return SUPPORTED_BW_SERVER_VERSION_FOR_UVS;
    }

    /**
     * true returns "20.0" and false returns "19.0"; no other values are possible.
     */
    public String getVersionForMobility(boolean sp20sCommands) {
        return sp20sCommands ? SUPPORTED_BW_SERVER_VERSION_FOR_MOBILITY_ABOVE_20
                : SUPPORTED_BW_SERVER_VERSION_FOR_MOBILITY_BELOW_20;
    }

    /**
     * Only ENTERPRISE can get "21.2", and only after reconfigure has set the flag. Every other
     * type, including null, gets "20.0".
     */
    public String getDirectoryVersion(final SubDirectoryTypes type) {
        // Return advanced search version if requested and available for the
        // requested type
        if (useAdvancedEnterpriseDirectoryVersion && SubDirectoryTypes.ENTERPRISE == type) {
            return SUPPORTED_BW_SERVER_VERSION_FOR_ADVANCVED_DIRECTORY_COMMANDS;
        }
        // Fall back to the main supported version. Note that the group directory
        // always uses this version.
        return SUPPORTED_BW_SERVER_VERSION;
    }

    /**
     * Reconfigure the objects internal configuration of config versions of
     * supported commands. This should be called after reading the data from
     * the server's capabilities.
     *
     * @param bwVersion The BroadWorks version as read from the capabilities
     */
    public void reconfigure(final BroadWorksVersion bwVersion) {
        // Locals start false on every call, so a later reconfigure clears flags set by an earlier
        // one. The fields are written only at the end, so an exception while walking the patched
        // commands leaves the previous state untouched.
        boolean useAdvancedEnterpriseDirectoryVersion = false;
        boolean useAdvancedGroupsVersion = false;

        // Check BWare or beyond (21.1 and below)
        if (bwVersion.getMajorVersion() <= 21
                && (bwVersion.getMajorVersion() != 21 || bwVersion.getMinorVersion() <= 1)) {
            // Check for patched commands related to this client
            for (final PatchedCommand patchedCommand : bwVersion.getPatchedCommands()) {
                // Reached only for 21.1 and lower. For example, 20.5 and 21.1 come here, while
                // 21.2 and 22.0 take the else branch. The URI and the version value must match
                // exactly, including case.
                if (patchedCommand.getUri().equals("/v2.0/user/%userid%/directories/enterprise")) {
                    for (final PatchedCommandVersion patchedCommandVersion : patchedCommand
                            .getCommandVersions()) {
                        if (patchedCommandVersion.getValue().equals("21.2")) {
                            useAdvancedEnterpriseDirectoryVersion = true;
                        }
                    }
                }
                else if (patchedCommand.getUri().equals("/v2.0/user/%userid%/directories/group")) {
                    for (final PatchedCommandVersion patchedCommandVersion : patchedCommand
                            .getCommandVersions()) {
                        if (patchedCommandVersion.getValue().equals("21.2")) {
                            useAdvancedGroupsVersion = true;
                        }
                    }
                }
            }
        }
        else {
            // Support advanced search methods by default on newer servers
            useAdvancedEnterpriseDirectoryVersion = true;
            useAdvancedGroupsVersion = true;
        }

        // Save the configured state
        this.useAdvancedEnterpriseDirectoryVersion = useAdvancedEnterpriseDirectoryVersion;
        this.useAdvancedGroupsVersion = useAdvancedGroupsVersion;
    }
}
