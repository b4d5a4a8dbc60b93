package com.belrito.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApplicationVersion {

    /** The app's version name from its manifest, or "" when the package manager does not know it. */
    public static String getApplicationVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName is null when the manifest sets none. Callers always get a string.
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
