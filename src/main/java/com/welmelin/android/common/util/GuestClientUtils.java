/*
 * Acts on a room's guest link; the only handled action copies the link to the clipboard.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.text.ClipboardManager;

import com.belrito.android.utils.BackgroundToast;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class GuestClientUtils {

    public static final int GUEST_CLIENT_ACTION_COPY = 0;

    public static void handleLink(Context con, String roomSubject, String hostName, String link, int action) {

        ClipboardManager clipboard = (ClipboardManager)ClientCommonApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        // Only GUEST_CLIENT_ACTION_COPY does anything: it copies the link and shows a confirmation
        // toast. Any other action value is ignored without feedback.
        switch (action) {
            case GUEST_CLIENT_ACTION_COPY:
                clipboard.setText(link);
                BackgroundToast.show(con, con.getString(R.string.copied_guest_link_to_clipboard));
                break;
        }
    }
}
