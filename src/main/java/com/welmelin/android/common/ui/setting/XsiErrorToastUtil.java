/*
 * Turns an XSI exception into a user-facing message and shows it as a long toast. showToast picks
 * the message by exception type. Only for request errors does it call getLocalizedErrorMessage,
 * which maps a fixed set of error codes to localized strings and otherwise falls back to the text
 * carried in the XSI error.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Context;

import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import org.belrito.android.R;

public class XsiErrorToastUtil {

    /**
     * Get error description from exception, then show the description as a toast notification.
     *
     * @param ctx
     * @param e
     */
    public static void showToast(Context ctx, XsiException e) {
        // The branches are tested in order and the first matching type wins. Any exception type
        // not listed here, including a plain XsiException, gets only the generic error string.
        if (e instanceof MissingCredentialsException) {
            BackgroundToast.showLong(ctx, ctx.getString(R.string.missing_xsi_settings));
        } else if (e instanceof NetworkProblemException) {
            BackgroundToast.showLong(ctx, ctx.getString(R.string.networkerror));
        } else if (e instanceof XsiRequestException) {
            // The detail text is appended directly after the generic error string with no
            // separator added here, so any spacing between them has to come from the string
            // resources themselves.
            BackgroundToast.showLong(ctx, ctx.getString(R.string.error) + getLocalizedErrorMessage(ctx, (XsiRequestException) e));
        } else if (e instanceof UnauthorizedXsiException) { // Wrong username or password
            BackgroundToast.showLong(ctx, ctx.getString(R.string.unauthorized_please_check_your_credentials));
        } else if (e instanceof MissingNumberException) {
            BackgroundToast.showLong(ctx, ctx.getString(R.string.nophonenumber));
        } else {
            BackgroundToast.showLong(ctx, ctx.getString(R.string.error));
        }
    }

    /**
     * Return localized error message for known error codes, otherwise the error message
     * carried by the XSI error.
     *
     * @param context
     * @param xsiRequestException
     * @return
     */
    private static String getLocalizedErrorMessage(Context context, XsiRequestException xsiRequestException) {
        String errorMessage;
        // The XsiError is dereferenced without a null check, so any request exception passed in
        // must carry one.
        XsiError xsiError = xsiRequestException.getXsiError();
        int errorCode = xsiError.getErrorCode();
        // Each listed code has its own bw_error_<code> string resource; for example, code 5700
        // resolves to R.string.bw_error_5700.
        switch (errorCode) {
            case 6004:
                errorMessage = context.getString(R.string.bw_error_6004);
                break;
            case 4807:
                errorMessage = context.getString(R.string.bw_error_4807);
                break;
            case 1113:
                errorMessage = context.getString(R.string.bw_error_1113);
                break;
            case 1116:
                errorMessage = context.getString(R.string.bw_error_1116);
                break;
            case 111020:
                errorMessage = context.getString(R.string.bw_error_111020);
                break;
            case 111021:
                errorMessage = context.getString(R.string.bw_error_111021);
                break;
            case 111022:
                errorMessage = context.getString(R.string.bw_error_111022);
                break;
            case 111023:
                errorMessage = context.getString(R.string.bw_error_111023);
                break;
            case 111024:
                errorMessage = context.getString(R.string.bw_error_111024);
                break;
            case 111025:
                errorMessage = context.getString(R.string.bw_error_111025);
                break;
            case 5700:
                errorMessage = context.getString(R.string.bw_error_5700);
                break;
            default:
                // A code without a case falls back to the message supplied with the error as is,
                // so that text is not localized here.
                errorMessage = xsiError.getErrorMessage();
        }

        return errorMessage;
    }

}
