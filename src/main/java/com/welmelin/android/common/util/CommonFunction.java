/*
 * Builds identity strings that the client sends or displays: an XMPP resource ID, a product ID, a
 * user agent, a version label, a registration ID and a UDID derived from it, plus a character
 * check for input strings. The resource ID and the user agent share one prefix, built from the app
 * name, the app version and the tablet or mobile form factor; the resource ID also adds a random
 * number. The UDID is the registration ID with '.' and '@' replaced.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.ApplicationVersion;
import com.belrito.call911.R;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.common.application.ClientCommonApplication;

public class CommonFunction {

    /**
     * Returns true for null or empty input. Otherwise the whole string must be an optional leading
     * '+' followed only by letters, digits and . _ @ + ~ ! * -, so "user.one@host" passes and "a
     * b" fails on the space.
     */
    public static boolean matcherCharacters(String strParam) {
        boolean valid = true;
        if (!TextUtils.isEmpty(strParam)) {
            String regx = "\\+?[a-zA-Z0-9._@+~!*-]*";
            Pattern pattern = Pattern.compile(regx);
            Matcher matcher = pattern.matcher(strParam);
            valid = matcher.matches();
        }
        return valid;
    }

    /** @return generated XMPP resourceID */
    public static String generateXmppResourceId(Context context) {

        StringBuilder xmppResourceId = new StringBuilder();
        xmppResourceId.append("bc-uc - ").append(context.getResources().getString(R.string.app_name));
        // Example result: "bc-uc - <app name> (<version>  Android Mobile) 123456789". The space
        // appended here plus the leading space of the form-factor text gives two spaces.
        xmppResourceId.append(" (").append(ApplicationVersion.getApplicationVersion(context)).append(" ");

        if(ClientCommonApplication.getInstance().isTablet()) {
            xmppResourceId.append(" Android Tablet");
        } else {
            xmppResourceId.append(" Android Mobile");
        }
        xmppResourceId.append(")");

        final long RANGE_MIN = 100000000;
        final long RANGE_MAX = 999999999;

        Random random = new Random();
    	/* nextDouble() returns values between 0.0 and 1.0.
    	 * The multiplication scales it to the width of the range,
    	 * adding RANGE_MIN moves it between RANGE_MIN and RANGE_MAX. */
        double interval = (RANGE_MAX - RANGE_MIN) * random.nextDouble();
        // The cast truncates, and nextDouble stays below 1.0. So the suffix runs from 100000000 up
        // to at most 999999999 and always has nine digits.
        long xmppIdTelepathy = RANGE_MIN + ((long)interval);
        xmppResourceId.append(" ").append(xmppIdTelepathy);

        return xmppResourceId.toString();
    }

    /** @return generated ProdID */
    public static String generateProdID(Context context) {
        StringBuilder prodIdBuilder = new StringBuilder();
        prodIdBuilder.append(context.getResources().getString(R.string.app_name));
        if(ClientCommonApplication.getInstance().isTablet()){
            prodIdBuilder.append(" Android Tablet ");
        } else {
            prodIdBuilder.append(" Android Mobile ");
        }
        // Example: "<app name> Android Tablet <version> Android (<API level>)", where the API
        // level is the device's integer SDK version.
        prodIdBuilder.append(ApplicationVersion.getApplicationVersion(context));
        prodIdBuilder.append(" Android (");
        prodIdBuilder.append(Build.VERSION.SDK_INT);
        prodIdBuilder.append(")");

        return prodIdBuilder.toString();
    }

    /** @return generated UserAgent */
    public static String generateUserAgent(Context context) {
        StringBuilder userAgentBuilder = new StringBuilder();
        userAgentBuilder.append("bc-uc - ").append(context.getResources().getString(R.string.app_name));
        userAgentBuilder.append(" (").append(ApplicationVersion.getApplicationVersion(context)).append(" ");
        if(ClientCommonApplication.getInstance().isTablet()) {
            userAgentBuilder.append(" Android Tablet");
        } else {
            userAgentBuilder.append(" Android Mobile");
        }
        userAgentBuilder.append(")");

        return userAgentBuilder.toString();
    }

    public static CharSequence getFormattedVersionString(Context con) {
        String versionText = con.getString(org.belrito.android.R.string.app_copyright_version) + " " + ApplicationVersion.getApplicationVersion(con);
        String clientBrandableVersion = con.getString(org.belrito.android.R.string.customer_code);
        if (!TextUtils.isEmpty(clientBrandableVersion)) {
            versionText = versionText + "-" + clientBrandableVersion;
        }

        return versionText;
    }

    /** @return generated Registrationid */
    public static String generateRegistrationId() {

        String androidId = Settings.Secure.getString(ClientCommonApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        String packageName = ClientCommonApplication.getInstance().getPackageName();
        String loginUserName = UCSharedPreference.getLastLoggedInUser();

        // No separator goes between the Android ID and the package name. The user part is whatever
        // name preferences hold as the last logged-in user, so the result depends on that stored
        // value.
        String registrationId = androidId + packageName + "-Android-" + loginUserName;
        return registrationId;
    }

    /**
     * generates UDID as required by UMS: the registration id with '.' and '@' replaced by '-'
     */
    public static String generateUmsUdid() {
        String registrationId = generateRegistrationId();
        return registrationId.replace(".","-").replace("@","-");
    }

}
