/*
 * Defines build-time settings read from the application's resources when the interface is first
 * initialised, parsing boolean flags from their string values. Each constant calls
 * ClientCommonApplication.getInstance(), so the application instance must exist before any field
 * here is first touched. Once read, the values never change for the life of the process.
 */
package com.belrito.android.common.configuration;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public interface UCBuildTimeProperties {

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so "TRUE" becomes true
     * while "yes", "1" or null become false; the same rule applies to every boolean flag below.
     */
    public static final boolean ARE_ALL_HTTP_CERTIFICATES_ALLOWED = Boolean.parseBoolean(ClientCommonApplication
                                                                          .getInstance()
                                                                          .getString(R.id.allow_all_https_certificates));

    public static final boolean SAVE_CRASHES_LOCALLY = Boolean.parseBoolean(ClientCommonApplication
                                                             .getInstance()
                                                             .getString(R.id.save_crashes_locally));

    /**
     * Like the other flags, this is fixed for the whole process once the interface is initialised,
     * so changing the resource needs a rebuild to take effect.
     */
    public static final boolean SHOULD_PREVENT_RUNNING_ON_ROOTED_DEVICE = Boolean
        .parseBoolean(ClientCommonApplication
            .getInstance()
            .getString(R.id.should_prevent_running_on_rooted_device));

    public static final boolean SHOULD_SHOW_WIFI_POLICY_DIALOG = Boolean
        .parseBoolean(ClientCommonApplication
            .getInstance()
            .getString(R.id.show_wifi_warning_dialog));

    /**
     * A flag read from a string resource, parsed with the same case-insensitive "true" rule as the
     * flags above.
     */
    public static final boolean DEVICE_LOCK                    = Boolean
            .parseBoolean(ClientCommonApplication.getInstance().getString(R.string.device_lock));

    public static final boolean REMEMBER_PASSWORD              = Boolean
            .parseBoolean(ClientCommonApplication.getInstance().getString(R.string.enable_remember_password_option));

    /**
     * String settings are taken exactly as the resource returns them, with no trimming or
     * validation.
     */
    public static final String  DEFAULT_LANGUAGE_VALUE         = ClientCommonApplication
                                                                       .getInstance()
                                                                       .getString(R.id.defaultlanguagevalue);

    /**
     * The only constant here that is a literal; it is fixed in code rather than read from
     * resources.
     */
    public static final String  DEFAULT_LICENSE                = "broadtouch business communicator mobile - video";

    public static final String  DEFAULT_CONTACT_DOMAIN         = ClientCommonApplication
                                                                       .getInstance()
                                                                       .getString(R.id.defaultcontactdomain);

    public static final String  FORM_FACTOR                    = ClientCommonApplication
                                                                       .getInstance()
                                                                       .getString(R.string.form_factor);

    /**
     * The login URL is used as stored, so any scheme or trailing slash must already be present in
     * the resource.
     */
    public static final String  LOGIN_URL                      = ClientCommonApplication
                                                                       .getInstance()
                                                                       .getString(R.string.login_url);

    public static final String  XSI_ACTIONS_PATH               = ClientCommonApplication
                                                                       .getInstance()
                                                                       .getString(R.string.xsi_actions_path);

    public static final String  DEVICE_TYPE_MOBILE             = ClientCommonApplication
                                                                       .getInstance()
                                                                       .getString(R.string.device_type_mobile);

    public static final String  DEVICE_TYPE_TABLET             = ClientCommonApplication
                                                                       .getInstance()
                                                                       .getString(R.string.device_type_tablet);

    public static final String  HELPLINK_URL                   = ClientCommonApplication
                                                                       .getInstance()
                                                                       .getString(R.string.helplink);

    public static final String  HELPLINKTABLET_URL             = ClientCommonApplication
                                                                       .getInstance()
                                                                       .getString(R.string.helplinktablet);

    /**
     * Like the other string values, this is read once at interface initialisation and never
     * re-read.
     */
    public static final String  TROUBLESHOOTING_EMAIL          = ClientCommonApplication
                                                                       .getInstance()
                                                                       .getString(R.string.troubleshooting_email);
    /**
     * Uses the same parsing rule as the other flags, so a missing or misspelled value turns the
     * dialog setting off.
     */
    public static final boolean SHOW_IGNORE_BATTERY_OPTIMIZATIONS_DIALOG = Boolean.parseBoolean(ClientCommonApplication
                                                                             .getInstance()
                                                                             .getString(R.id.show_ignore_battery_optimizations_dialog));

}
