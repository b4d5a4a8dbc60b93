/*
 * Keeps the app's settings as key/value pairs in the application context's default
 * SharedPreferences. Each getter supplies a default when its key is absent, and each setter
 * commits its single value at once. The server URL and XSI actions path come first from string
 * resources: a non-empty resource overrides the stored value. The restore group is written by
 * storeRestoreInfo and storeCallSettings, read by getStoredUCConfig, getStoredCallSettings,
 * restoreInfo and restoreUserSettings, and removed by clearRestoreInfo. Its secret values pass
 * through CryptoUtils keyed by the user name kept under restore_user, so that name must be written
 * before them and read back with them. The video-control settings take an explicit Context instead
 * of the application instance.
 */
package com.belrito.android.common.configuration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.common.utils.CryptoUtils;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.welmelin.android.common.ui.setting.CallSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The app's stored preferences, kept in the application's default SharedPreferences. The restore information
 * (the session's configuration, call settings, password and the user's call choices, with which a session
 * is restored without signing in again) is stored encrypted under the signed-in user's name.
 */
public class UCSharedPreference {

    private static final String TAG = Log.getTagClient(UCSharedPreference.class);

    private static final String XSI_URL = "xsi_url";
    private static final String XSI_ACTIONS_PATH = "xsi_actions_path";
    private static final String LAST_USER = "last_logged_in_user";
    private static final String LAST_PASSWORD = "last_logged_in_password";
    private static final String REMEMBER_PASSWORD = "remember_password";
    private static final String SIGN_IN_AUTOMATICALLY = "sign_in_automatically";
    private static final String LANGUAGE = "language";
    private static final String LOGGING = "logging_enabled";
    private static final String LOG_WRITING = "log_writing_enabled";
    private static final String CRASH_REPORTING = "crash_reporting_enabled";
    private static final String CALL_QUALITY_INFO = "call_quality_info_enabled";
    private static final String VOIP_MODE_ACTIVE = "voip_mode_active";
    private static final String VOIP_OVER_CELLULAR = "voip_over_cellular_enabled";
    private static final String SHOW_CONFIRMATION_DIALOG = "show_confirmation_dialog";
    private static final String SHOW_EMERGENCY_LOCATION_DIALOG = "show_emergency_location_dialog";
    private static final String SHOW_WELCOME_DIALOG = "show_welcome_dialog";
    private static final String SHOW_ANYWHERE_REMINDER = "show_anywhere_reminder";
    private static final String LAST_DIALED_NUMBER = "last_dialed_number";
    private static final String REGISTRATION_ID = "registration_id";
    private static final String TOKEN = "token";
    private static final String UMS_REGISTRATION_ID = "ums_registration_id";
    private static final String UMS_TOKEN = "ums_token";
    private static final String UMS_MESSAGE_TIMESTAMP = "ums_message_timestamp";

    /**
     * Keys of the restore information. clearRestoreInfo removes all seven of them, so any new
     * restore key has to be removed there too.
     */
    private static final String RESTORE_USER = "restore_user";
    private static final String RESTORE_CONFIG = "restore_config";
    private static final String RESTORE_CALL_SETTINGS = "restore_call_settings";
    private static final String RESTORE_PASSWORD = "restore_password";
    private static final String RESTORE_PN_FAC = "restore_pn_fac";
    private static final String RESTORE_OUTGOING_CALL_OPTION = "restore_outgoing_call_option";
    private static final String RESTORE_OWN_NUMBER = "restore_own_number";

    private static final String CONFIG_ARS = "config_ars";
    private static final String CONFIG_SYNC = "config_sync";
    private static final String CONFIG_ROTATION = "config_rotation";
    private static final String CONFIG_BITRATE = "config_bitrate";
    private static final String CONFIG_FRAMES_PER_SECOND = "config_frames_per_second";
    private static final String CONFIG_RESOLUTION = "config_resolution";
    private static final String CONFIG_ENABLED_AUDIO_CODECS = "config_enabled_audio_codecs";
    private static final String CONFIG_ENABLED_VIDEO_CODECS = "config_enabled_video_codecs";
    /**
     * Fixed, ';'-separated lists returned as they are by getConfigAudioCodecs and
     * getConfigVideoCodecs, never read from the preferences.
     */
    private static final String AUDIO_CODECS = "G722;G729;PCMU;PCMA;AMR;AMR-WB";
    private static final String VIDEO_CODECS = "H264;H263;H263+";

    /**
     * Uses the application singleton, so the static helpers need no Context from the caller but
     * only work once the application object exists.
     */
    private static Context context() {
        return ClientCommonApplication.getInstance();
    }

    private static SharedPreferences preferences(Context context) {
        // Going through the application context means any Context, an activity included, reaches
        // the same default preferences file. The Context-taking methods therefore read the same
        // store as the rest.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    private static SharedPreferences preferences() {
        return preferences(context());
    }

    private static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    private static void putString(String key, String value) {
        // commit writes synchronously on the calling thread. Every setter commits separately, so
        // changing two settings means two writes.
        preferences().edit().putString(key, value).commit();
    }

    private static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).commit();
    }

    // Server and user

    public static String getServerUrl() {
        String loginUrl = context().getString(R.string.login_url);
        // A non-empty login_url resource wins. Otherwise the stored XSI URL is used, which is ""
        // when it was never set.
        return TextUtils.isEmpty(loginUrl) ? getXsiURL() : loginUrl;
    }

    public static String getXsiURL() {
        return getString(XSI_URL, "");
    }

    public static void setXsiURL(String url) {
        putString(XSI_URL, url);
    }

    public static boolean hasHardcodedXsiActionsPath() {
        // An empty xsi_actions_path resource counts as not hardcoded, and getXsiActionsPath then
        // falls back to the stored value.
        return !TextUtils.isEmpty(context().getString(R.string.xsi_actions_path));
    }

    public static String getXsiActionsPath() {
        return hasHardcodedXsiActionsPath() ? context().getString(R.string.xsi_actions_path)
                : getXsiActionsPathFromSharedPreferences();
    }

    public static String getXsiActionsPathFromSharedPreferences() {
        return getString(XSI_ACTIONS_PATH, "");
    }

    public static void setXsiActionsPath(String path) {
        putString(XSI_ACTIONS_PATH, path);
    }

    public static String getLastLoggedInUser() {
        return getString(LAST_USER, "");
    }

    public static void setLastLoggedInUser(String user) {
        putString(LAST_USER, user);
    }

    public static String getLastLoggedInPassword() {
        return getString(LAST_PASSWORD, "");
    }

    public static void setLastLoggedInPassword(String password) {
        putString(LAST_PASSWORD, password);
    }

    public static boolean shouldRememberPassword() {
        return getBoolean(REMEMBER_PASSWORD, false);
    }

    public static void setRememberPassword(boolean remember) {
        putBoolean(REMEMBER_PASSWORD, remember);
    }

    public static boolean shouldSignInAutomatically() {
        return getBoolean(SIGN_IN_AUTOMATICALLY, false);
    }

    public static void setSignInAutomatically(boolean signIn) {
        putBoolean(SIGN_IN_AUTOMATICALLY, signIn);
    }

    /** Keeps the user's password encrypted in the app's account when it is to be remembered, else clears it. */
    public static void handleStorePassword(AccountManager accountManager, boolean rememberPassword, String userName,
            String password) {
        Context context = context();
        String accountType = context.getString(R.string.account_type);
        // When the password is not to be remembered this is null, so an account created below
        // carries no password.
        String storedPassword = rememberPassword ? CryptoUtils.encrypt(context, userName, password) : null;
        Account account = null;
        // The loop does not stop at the first match, so if several accounts of this type share the
        // name, the last one is used.
        for (Account existing : accountManager.getAccountsByType(accountType)) {
            if (existing.name.equals(userName)) {
                account = existing;
            }
        }
        if (account == null) {
            // An account is created whether or not the password is remembered, so a later call
            // finds it and takes one of the branches below.
            accountManager.addAccountExplicitly(new Account(userName, accountType), storedPassword, null);
        } else if (rememberPassword) {
            accountManager.setPassword(account, storedPassword);
        } else {
            accountManager.clearPassword(account);
        }
    }

    public static String getHelpUrl() {
        // Tablets get a different help link resource than phones.
        return context().getString(ClientCommonApplication.getInstance().isTablet() ? R.string.helplinktablet
                : R.string.helplink);
    }

    public static String getLanguage() {
        // Until a value is stored, this follows the device locale's language code, for example
        // "en".
        return getString(LANGUAGE, Locale.getDefault().getLanguage());
    }

    // Logging

    public static boolean isLoggingEnabled() {
        // Logging defaults to on, while log writing, crash reporting and call quality info default
        // to off.
        return getBoolean(LOGGING, true);
    }

    public static boolean isLogWritingEnabled() {
        return getBoolean(LOG_WRITING, false);
    }

    public static void setLogWritingEnabled(boolean enabled) {
        putBoolean(LOG_WRITING, enabled);
    }

    public static boolean isCrashReportingEnabled() {
        return getBoolean(CRASH_REPORTING, false);
    }

    public static void setCrashReportingEnabled(boolean enabled) {
        putBoolean(CRASH_REPORTING, enabled);
    }

    public static boolean isCallQualityInfoEnabled() {
        return getBoolean(CALL_QUALITY_INFO, false);
    }

    // Calls

    public static boolean isVoipModeActive() {
        return getBoolean(VOIP_MODE_ACTIVE, false);
    }

    public static void setVoipModeActive(boolean active) {
        putBoolean(VOIP_MODE_ACTIVE, active);
    }

    public static boolean isVoipOverCeluarEnabled() {
        // VoIP over cellular defaults to enabled until the user turns it off.
        return getBoolean(VOIP_OVER_CELLULAR, true);
    }

    public static void setVoipOverCeluarEnabled(boolean enabled) {
        putBoolean(VOIP_OVER_CELLULAR, enabled);
    }

    public static String getLastDialedNumber() {
        return getString(LAST_DIALED_NUMBER, "");
    }

    public static void setLastDialedNumber(String number) {
        putString(LAST_DIALED_NUMBER, number);
    }

    // Dialogs

    public static boolean shouldShowConfirmationDialog() {
        return getBoolean(SHOW_CONFIRMATION_DIALOG, true);
    }

    public static void setShowConfirmationDialog(boolean show) {
        putBoolean(SHOW_CONFIRMATION_DIALOG, show);
    }

    public static boolean shouldShowEmergencyLocationDialog() {
        return getBoolean(SHOW_EMERGENCY_LOCATION_DIALOG, true);
    }

    public static void setShowEmergencyLocationDialog(boolean show) {
        putBoolean(SHOW_EMERGENCY_LOCATION_DIALOG, show);
    }

    /** The user accepted the emergency dialogs: those the configuration shows only once are not shown again. */
    public static void acceptOneTimeEmergencyDialog() {
        // The application's configuration must already be loaded, because its values decide which
        // dialogs stop.
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        // The confirmation dialog is turned off only when the configuration says it does not
        // recur.
        if (!config.isConfirmationDialogRecurring()) {
            setShowConfirmationDialog(false);
        }
        // Only the exact value "one-time" turns the location dialog off. Any other value, null
        // included, keeps it showing, and the literal-first equals cannot throw on null.
        if ("one-time".equals(config.getUpdateEmergencyLocationRecurring())) {
            setShowEmergencyLocationDialog(false);
        }
    }

    public static boolean shouldShowWelcomeDialog() {
        return getBoolean(SHOW_WELCOME_DIALOG, true);
    }

    public static void setShowWelcomeDialog(boolean show) {
        putBoolean(SHOW_WELCOME_DIALOG, show);
    }

    public static boolean shouldShowAnywhereReminder() {
        return getBoolean(SHOW_ANYWHERE_REMINDER, true);
    }

    public static void setShowAnywhereReminder(boolean show) {
        putBoolean(SHOW_ANYWHERE_REMINDER, show);
    }

    // Push notifications

    public static String getRegistrationId() {
        // The push registration values default to null rather than "", so a value that was never
        // stored reads as null.
        return getString(REGISTRATION_ID, null);
    }

    public static void setRegistrationId(String registrationId) {
        putString(REGISTRATION_ID, registrationId);
    }

    public static String getToken() {
        return getString(TOKEN, null);
    }

    public static void setToken(String token) {
        putString(TOKEN, token);
    }

    public static String getUmsRegistrationId() {
        return getString(UMS_REGISTRATION_ID, null);
    }

    public static void setUmsRegistrationId(String registrationId) {
        putString(UMS_REGISTRATION_ID, registrationId);
    }

    public static String getUmsToken() {
        return getString(UMS_TOKEN, null);
    }

    public static void setUmsToken(String token) {
        putString(UMS_TOKEN, token);
    }

    public static long getUmsMessageTimestamp() {
        // The timestamp is 0 when none was stored.
        return preferences().getLong(UMS_MESSAGE_TIMESTAMP, 0L);
    }

    public static void setUmsMessageTimestamp(long timestamp) {
        preferences().edit().putLong(UMS_MESSAGE_TIMESTAMP, timestamp).commit();
    }

    // Restore information

    public static boolean hasRestoreInfo() {
        // Only the configuration key is tested. It is committed together with the user and
        // password, but the call settings are written separately and may be absent.
        return preferences().contains(RESTORE_CONFIG);
    }

    /** Stores, encrypted under the signed-in user's name, what a later start needs to restore this session. */
    public static void storeRestoreInfo(String configurationXml, CallSettingsData callSettingsData) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // This user name is both stored as restore_user and used as the encryption key for the
        // values below.
        String user = getLastLoggedInUser();
        CallSettings callSettings = CallSettings.getInstance();
        FeatureAccessCodes featureAccessCodes = app.getFeatureAccessCodes();
        // A single commit writes all of these together. The password comes from the application
        // object, not from the last_logged_in_password preference. The PN FAC code is stored
        // unencrypted, and putString with null removes the key, so a missing code later reads as
        // null.
        preferences().edit()
                .putString(RESTORE_USER, user)
                .putString(RESTORE_CONFIG, CryptoUtils.encrypt(app, user, configurationXml))
                .putString(RESTORE_PASSWORD, CryptoUtils.encrypt(app, user, app.getLastLoggedInPassword()))
                .putString(RESTORE_PN_FAC, featureAccessCodes != null && featureAccessCodes.hasPNFAC()
                        ? featureAccessCodes.getPNFAC().getCode() : null)
                .putInt(RESTORE_OUTGOING_CALL_OPTION, callSettings.getOutgoingCallOption())
                .putString(RESTORE_OWN_NUMBER, CryptoUtils.encrypt(app, user, callSettings.getOwnPhoneNumber(app)))
                .commit();
        // This runs after the commit, so getRestoreUser inside storeCallSettings finds the user
        // just written and encrypts under the same name.
        storeCallSettings(callSettingsData);
    }

    public static void storeCallSettings(CallSettingsData callSettingsData) {
        // A null argument leaves any call settings stored earlier untouched.
        if (callSettingsData == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Java serialization is used here. close flushes the stream's buffered data before
            // toByteArray reads it. NO_WRAP Base64 keeps the result on one line for the string
            // preference.
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(callSettingsData);
            out.close();
            String serialized = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            // getRestoreUser falls back to the last signed-in user when no restore_user was stored
            // yet.
            putString(RESTORE_CALL_SETTINGS, CryptoUtils.encrypt(context(), getRestoreUser(), serialized));
        } catch (IOException e) {
            Log.e(TAG, "call settings not stored", e);
        }
    }

    public static CallSettingsData getStoredCallSettings() {
        // The stored value may be absent. An empty decrypted result is treated as nothing stored.
        String serialized = CryptoUtils.decrypt(context(), getRestoreUser(), getString(RESTORE_CALL_SETTINGS, null));
        if (serialized.length() == 0) {
            return null;
        }
        try {
            // This reverses storeCallSettings: Base64-decode, then deserialize.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(serialized, Base64.NO_WRAP)));
            try {
                return (CallSettingsData) in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException | ClassCastException | IllegalArgumentException e) {
            Log.e(TAG, "stored call settings not readable", e);
            return null;
        }
    }

    /** The stored configuration file, or null when there is none. */
    public static String getStoredUCConfig() {
        // The same rule applies as for call settings: an empty decrypted result means no stored
        // configuration.
        String config = CryptoUtils.decrypt(context(), getRestoreUser(), getString(RESTORE_CONFIG, null));
        return config.length() == 0 ? null : config;
    }

    public static String getStoredPNFAC() {
        // This is kept unencrypted by storeRestoreInfo, so it is returned as stored.
        return getString(RESTORE_PN_FAC, null);
    }

    /** Makes the stored session's user and password the ones sign-in uses. */
    public static void restoreInfo() {
        // The restore user becomes the last signed-in user in the preferences. The password is
        // decrypted under the same name and handed to the application object, not written to the
        // preferences.
        String user = getRestoreUser();
        setLastLoggedInUser(user);
        ClientCommonApplication.getInstance().setLastLoggedInPassword(
                CryptoUtils.decrypt(context(), user, getString(RESTORE_PASSWORD, null)));
    }

    /** Gives the call settings back the user's choices stored with the session. */
    public static void restoreUserSettings() {
        SharedPreferences preferences = preferences();
        CallSettings callSettings = CallSettings.getInstance();
        // The check is needed because the getInt default of 0 would otherwise overwrite the
        // current option when nothing was stored.
        if (preferences.contains(RESTORE_OUTGOING_CALL_OPTION)) {
            callSettings.setOutgoingCallOption(preferences.getInt(RESTORE_OUTGOING_CALL_OPTION, 0));
        }
        String ownNumber = CryptoUtils.decrypt(context(), getRestoreUser(), preferences.getString(RESTORE_OWN_NUMBER, null));
        // An empty number, which is what absent or unreadable data yields, leaves the current own
        // number in place.
        if (ownNumber.length() > 0) {
            callSettings.setOwnPhoneNumber(ownNumber);
        }
    }

    public static void clearRestoreInfo() {
        // All seven restore keys are removed in one commit. Other preferences, such as the last
        // signed-in user, stay.
        preferences().edit()
                .remove(RESTORE_USER)
                .remove(RESTORE_CONFIG)
                .remove(RESTORE_CALL_SETTINGS)
                .remove(RESTORE_PASSWORD)
                .remove(RESTORE_PN_FAC)
                .remove(RESTORE_OUTGOING_CALL_OPTION)
                .remove(RESTORE_OWN_NUMBER)
                .commit();
    }

    private static String getRestoreUser() {
        // Without a stored restore user, the last signed-in user is the key. This is how
        // storeCallSettings can run before any storeRestoreInfo.
        return getString(RESTORE_USER, getLastLoggedInUser());
    }

    // Video and codec settings of the video-control screen

    public static boolean getConfigArs(Context context) {
        // The ARS, sync and rotation switches default to on. Bitrate, frame rate and resolution
        // are kept as strings with defaults "512", "15" and "VGA".
        return preferences(context).getBoolean(CONFIG_ARS, true);
    }

    public static void setConfigArs(Context context, boolean value) {
        preferences(context).edit().putBoolean(CONFIG_ARS, value).commit();
    }

    public static boolean getConfigSync(Context context) {
        return preferences(context).getBoolean(CONFIG_SYNC, true);
    }

    public static void setConfigSync(Context context, boolean value) {
        preferences(context).edit().putBoolean(CONFIG_SYNC, value).commit();
    }

    public static boolean getConfigRotation(Context context) {
        return preferences(context).getBoolean(CONFIG_ROTATION, true);
    }

    public static void setConfigRotation(Context context, boolean value) {
        preferences(context).edit().putBoolean(CONFIG_ROTATION, value).commit();
    }

    public static String getConfigBitrate(Context context) {
        return preferences(context).getString(CONFIG_BITRATE, "512");
    }

    public static void setConfigBitrate(Context context, String value) {
        preferences(context).edit().putString(CONFIG_BITRATE, value).commit();
    }

    public static String getConfigFramesPerSecond(Context context) {
        return preferences(context).getString(CONFIG_FRAMES_PER_SECOND, "15");
    }

    public static void setConfigFramesPerSecond(Context context, String value) {
        preferences(context).edit().putString(CONFIG_FRAMES_PER_SECOND, value).commit();
    }

    public static String getConfigResolution(Context context) {
        return preferences(context).getString(CONFIG_RESOLUTION, "VGA");
    }

    public static void setConfigResolution(Context context, String value) {
        preferences(context).edit().putString(CONFIG_RESOLUTION, value).commit();
    }

    /** The audio codecs the media engine offers, separated by ';'. */
    public static String getConfigAudioCodecs(Context context) {
        return AUDIO_CODECS;
    }

    /** The video codecs the media engine offers, separated by ';'. */
    public static String getConfigVideoCodecs(Context context) {
        return VIDEO_CODECS;
    }

    public static String getConfigEnabledAudioCodecs(Context context) {
        // "all" is returned until a selection of enabled codecs has been stored.
        return preferences(context).getString(CONFIG_ENABLED_AUDIO_CODECS, "all");
    }

    public static void setConfigEnabledAudioCodecs(Context context, String value) {
        preferences(context).edit().putString(CONFIG_ENABLED_AUDIO_CODECS, value).commit();
    }

    public static String getConfigEnabledVideoCodecs(Context context) {
        return preferences(context).getString(CONFIG_ENABLED_VIDEO_CODECS, "all");
    }

    public static void setConfigEnabledVideoCodecs(Context context, String value) {
        preferences(context).edit().putString(CONFIG_ENABLED_VIDEO_CODECS, value).commit();
    }
}
