/*
 * Static helpers for avatars. The default and directory images are loaded lazily once and returned
 * as the same instance on later calls, and a converter turns a bitmap into Base64 text.
 */
package com.belrito.android.common.contacts.avatars;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.util.StringUtils;

public class AvatarUtils
{
	private static Drawable defaultAvatarImage;
	private static Bitmap defaultAvatarBitmap;
    private static Drawable directoryAvatarImage;
	
	/**
	 * Gets default avatar image.
	 * @return default avatar image.
	 */
	public static Drawable getDefaultAvatarImage()
	{
		// Loaded on first use from the application context. Every caller afterwards receives this
		// same Drawable object.
		if(defaultAvatarImage== null)
		{
            defaultAvatarImage = ContextCompat.getDrawable(ClientCommonApplication.getInstance(), R.drawable.avatar_user);
		}
		
		return defaultAvatarImage;
	}
	
	/**
	 * Gets default avatar bitmap object.
	 * @return default avatar bitmap object.
	 */
	public static Bitmap getDefaultAvatarBitmap()
	{
		if (defaultAvatarBitmap == null)
		{
			defaultAvatarBitmap = BitmapFactory.decodeResource(ClientCommonApplication.getInstance().getResources(), R.drawable.avatar_user);
		}
		
		return defaultAvatarBitmap;
	}

    public static Drawable getDirectoryAvatarImage()
    {
        if(directoryAvatarImage== null)
        {
            directoryAvatarImage = ContextCompat.getDrawable(ClientCommonApplication.getInstance(), R.drawable.globe);
        }

        return directoryAvatarImage;
    }

    /**
	 * Converts bitmap to string.
	 *
	 * @param src
	 *            bitmap
	 * @return string
	 */
	public static String convertBitmapToString(Bitmap src)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG at quality 100, so any transparency is lost and the output is larger than at lower
		// quality settings.
		src.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		byte[] b = baos.toByteArray();

		try {
			baos.close();
		}
		catch (IOException e)
		{
		}

		// Base64 of the JPEG bytes. OwnAvatarManager passes this string to the XMPP layer.
		String temp = StringUtils.encodeBase64(b);
		return temp;
	}

}
