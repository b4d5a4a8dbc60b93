/*
 * Supplies avatars to the shared loader by fetching the image bytes the XMPP manager holds for a
 * key and downscaling them. It runs on the loader thread.
 */
package com.belrito.android.common.contacts.avatars;

import android.graphics.Bitmap;

import com.belrito.xmpp.android.core.util.ImageScaleUtils;

import org.belrito.common.application.ClientCommonApplication;

public class XmppAvatarManager extends AvatarManager
{
    public Bitmap getBitmap(String key)
    {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        byte[] avatar = app.getXmppManager().getAvatar(key);
        return ImageScaleUtils.getDownscaledAvatarBitmap(avatar);
    }
}
