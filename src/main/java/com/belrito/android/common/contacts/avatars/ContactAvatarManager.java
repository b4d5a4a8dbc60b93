/*
 * Loads avatars from the device's contacts provider, treating the cache key as a phone number.
 * getBitmap looks the number up, builds the matching contact's URI from the first row and decodes
 * its photo scaled down. Any failure is logged and yields null, which the base class shows as the
 * default avatar.
 */
package com.belrito.android.common.contacts.avatars;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.ImageScaleUtils;

import java.io.InputStream;

public class ContactAvatarManager extends AvatarManager
{
	private Context ctx;
	private static final String TAG = Log.getTagClient(ContactAvatarManager.class);

	public ContactAvatarManager(Context ctx)
	{
		this.ctx = ctx;
	}

	@Override
	protected Bitmap getBitmap(String key)
	{
		Bitmap bitmap = null;

		// The key is URI-encoded so characters such as '+' or '#' survive the filter lookup.
		Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(key));
		Uri photoUri = null;

		Cursor contact = null;
		ContentResolver cr = ctx.getContentResolver();

		if (cr != null)
		{
			try
			{
				contact = cr.query(phoneUri, new String[]{ContactsContract.Contacts.Photo._ID, ContactsContract.Contacts.DISPLAY_NAME},
						null, null, null);
			}
			catch (Exception e)
			{
				Log.e(TAG, "DB exception - not fatal - avatar will be missing", e);
			}
		}

		// When several contacts share the number, only the first matching one is used.
		if (contact != null && contact.moveToFirst())
		{
			long userId = contact.getLong(contact.getColumnIndex(ContactsContract.Contacts.Photo._ID));
			photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, userId);
		}

		if (photoUri != null)
		{
			InputStream fis;

			try
			{
				// The photo stream is read twice. The first pass measures the scale factor and
				// consumes the stream, and the second decodes with that factor.
				fis = ContactsContract.Contacts.openContactPhotoInputStream(cr, photoUri);

				int factor = ImageScaleUtils.getScaleFactor(fis);
				fis.close();

				InputStream bis = ContactsContract.Contacts.openContactPhotoInputStream(cr, photoUri);
				bitmap = ImageScaleUtils.getAvatarBitmap(factor, bis);
				bis.close();

			}
			catch (Exception e)
			{
				Log.e(TAG, "IS exception - not fatal - avatar will be missing", e);
			}
		}

		// Closed on every path, including when the photo could not be read.
		if (contact != null)
			contact.close();

		return bitmap;
	}

}
