package com.belrito.android.common.utils;

import android.os.Build;

import java.io.File;

public class RootingUtils {

    private static final String[] SU_PATHS = {
        "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
        "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"
    };

    /** Whether the phone runs a test-keys build or has a su binary or Superuser app installed. */
    public static boolean isPhoneRooted() {
        String tags = Build.TAGS;
        // Build.TAGS may be null. A "test-keys" build is signed with test keys, not release keys.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        // One existing path is enough. Only existence is checked, not whether the file can run.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
