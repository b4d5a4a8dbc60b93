package com.belrito.android.common.permission;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.belrito.android.common.module.LicenseManager;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Class used for checking permissions.
 */
public class PermissionManager {

    /**
     * Request code in order to get multiple permissions.
     */
    public static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 101;
    
    /**
     * Request code for access to external storage.
     */
    public static final int REQUEST_CODE_PERMISSION_STORAGE = 102;

    /**
     * Checks if the application has voip permissions.
     * 
     * @return true if the permissions are given, false otherwise.
     */
    public boolean hasVoipCallPermissions() {
        // Checks against the application context. On releases without runtime permissions, a
        // permission declared in the manifest counts as granted.
        boolean result = ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        return result;
    }

    /**
     * Checks if the application has video permissions.
     * 
     * @return true if the permissions are given, false otherwise.
     */
    public boolean hasVideoCallPermissions() {
        // Video calls need both the camera and the microphone. Either one missing makes this
        // false.
        boolean result = ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(),
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        return result;
    }

    /**
     * Checks if the application has mobile call permissions.
     * 
     * @return true if the permissions are given, false otherwise.
     */
    public boolean hasMobileCallPermissions() {
        // All three phone permissions must be granted. Any single one missing makes the result
        // false.
        boolean result = ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(),
                Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(),
                        Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(),
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

        return result;
    }

    /**
     * Checks if the application has contacts permissions.
     * 
     * @return true if the permissions are given, false otherwise.
     */
    public boolean hasContactsPermissions() {
        // Both contacts reading and account access must be granted.
        boolean result = ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(),
                        Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;

        return result;
    }

    /**
     * Checks if the application has camera permissions.
     * 
     * @return true if the permissions are given, false otherwise.
     */
    public boolean hasCameraPermissions() {
        // The camera check here also requires write access to external storage.
        boolean result = ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        return result;
    }

    /**
     * Check if the application has all permissions granted.
     *
     * @return true if all permissions are given, false otherwise
     */
    public boolean hasAllPermissions() {
        // Contacts and mobile call permissions are always required. Audio and video call
        // permissions count only when the matching license is present, so with no video license a
        // missing camera permission does not matter. Evaluation short-circuits, so license lookups
        // happen only once the earlier checks pass.
        return hasContactsPermissions()
                && hasMobileCallPermissions()
                && (!LicenseManager.getInstance().isAudioLicensed() || hasVoipCallPermissions())
                && (!LicenseManager.getInstance().hasVideoLicense() || hasVideoCallPermissions());
    }
}
