/*
 * Keeps per-user contact-storage timestamps in the default SharedPreferences and reports whether a
 * given timestamp differs from the stored one. Download and upload values live under separate
 * keys, each a fixed prefix plus the username, and both checks share one comparison.
 * generateTimestamp makes a timestamp for the current time in GMT, tagged with the product id from
 * the XMPPConnector config.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.xmpp.android.core.XMPPConnector;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ContactStoreTimestampUtils {
    private static final String ISO8601_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final TimeZone GMT_TIMEZONE = TimeZone.getTimeZone("GMT");
    public static final String EPOCH_TIMESTAMP = "1970-01-01T00:00:00";
    public static final String PRIVATE_STORAGE_TIMESTAMP = "private_storage_timestamp";
    public static final String LAST_UPLOAD_TIMESTAMP = "last_upload_timestamp";

    /**
     * True when the timestamp differs from the stored download timestamp for this user. Only
     * inequality is tested, not which value is later.
     */
    public static boolean isNewerDownload(Context ctx, String newTimestampString,
                                          String username) {
        return shouldDownload(ctx, newTimestampString, getDownloadKey(username));
    }

    public static boolean isNewerUpload(Context ctx, String newTimestampString,
                                        String username) {
        return shouldDownload(ctx, newTimestampString, getUploadKey(username));
    }

    /**
     * Formats the current time in GMT and appends "Z " and the product id, giving text shaped like
     * yyyy-MM-ddTHH:mm:ssZ followed by the id.
     */
    public static String generateTimestamp(Context ctx) {
        DateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        iso8601Format.setTimeZone(GMT_TIMEZONE);
        String timestamp = iso8601Format.format(new Date());
        String prodID = XMPPConnector.getInstance(ctx).getConfig().getProdID();
        timestamp = new StringBuilder().append(timestamp).append("Z ").append(prodID).toString();
        return timestamp;
    }

    public static void setTimestampPreference(Context ctx, String timestampString,
                                              String username) {
        // commit writes synchronously, so a following isNewerDownload sees the new value.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String key = getDownloadKey(username);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, timestampString);
        editor.commit();
    }

    public static void setUploadPreference(Context ctx, String timestampString,
                                           String username) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getUploadKey(username), timestampString);
        editor.commit();
    }

    /**
     * For username "user1" the key is "private_storage_timestamp_user1". The prefixes match the
     * public key constants.
     */
    private static String getDownloadKey(String username) {
        return new StringBuilder().append("private_storage_timestamp_").append(username).toString();
    }

    private static String getUploadKey(String username) {
        return new StringBuilder().append("last_upload_timestamp_").append(username).toString();
    }

    /**
     * A null or empty timestamp never triggers. Otherwise it is compared, ignoring case, with the
     * stored value, or with EPOCH_TIMESTAMP when nothing is stored. For example, with nothing
     * stored "X" gives true, and after storing "X" a check of "x" gives false.
     */
    private static boolean shouldDownload(Context ctx, String newTimestampString,
                                          String preference) {
        boolean download = false;
        if (TextUtils.isEmpty(newTimestampString)) {
            download = false;
        } else {
            String currentTimestampString = PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getString(preference, EPOCH_TIMESTAMP);
            download = currentTimestampString.equalsIgnoreCase(newTimestampString) == false;
        }
        return download;
    }
}
