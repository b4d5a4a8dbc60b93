package com.belrito.xmpp.android.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belrito.android.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class scales images as per the requirements of the Android client.
 */
public class ImageScaleUtils {
	/** The tag. **/
	private static final String TAG = Log.getTagClient(ImageScaleUtils.class);
	/** The maximum resolution for a image in android client. **/
	private static final int MAX_RESOLUTION = 96;

	/** Downscales the avatar after decoding it to a bitmap
	 *  @param avatarbytes  byte[]
	 *  @return byte[]
	 */
	public static byte[] getDownscaledAvatarByteArray(byte[] avatarbytes) {
		if (avatarbytes == null) {
			return null;
		}
		// Stays the original bytes when decoding fails, so callers never get null for non-null
		// input.
		byte[] byteArrray = avatarbytes;

		Bitmap bitmap = getDownscaledAvatarBitmap(avatarbytes);

		if (bitmap != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byteArrray = baos.toByteArray();
			try {
				baos.close();
			} catch (IOException e) {
				Log.e(TAG, "", e);
			}
		}

		return byteArrray;
	}

	/**
	 * Downscales the avatar bytes to a bitmap.
	 */
	public static Bitmap getDownscaledAvatarBitmap(byte[] avatarbytes) {
		if (avatarbytes == null) {
			return null;
		}

		Bitmap bitmap = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(avatarbytes);
			// The bounds pass consumes the stream, so a fresh stream over the same bytes is needed
			// for the real decode.
			int scaleFactor = ImageScaleUtils.getScaleFactor(bis);
			bis.close();

			bis = new ByteArrayInputStream(avatarbytes);

			bitmap = ImageScaleUtils.getAvatarBitmap(scaleFactor, bis);
			bis.close();

			// Only when both sides exceed 96, and the result is forced to 96x96 whatever the
			// aspect ratio. A 400x400 image decodes at sample 4 to 100x100, then becomes 96x96. A
			// 200x150 image decodes at sample 2 to 100x75 and is kept.
			if (bitmap.getHeight() > MAX_RESOLUTION && bitmap.getWidth() > MAX_RESOLUTION) {
				bitmap = Bitmap.createScaledBitmap(bitmap, MAX_RESOLUTION, MAX_RESOLUTION, false);
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return bitmap;

	}

	/**
	 * Gets the avatar bitmap based on the avatar inputstream.
	 * 
	 * @param resizeFactor
	 *            the sample size used when decoding the image
	 * @param inputStream
	 *            the image data
	 */
	public static Bitmap getAvatarBitmap(int resizeFactor, InputStream inputStream) throws Exception {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = resizeFactor;

		Bitmap result = BitmapFactory.decodeStream(inputStream, null, options);

		return result;
	}

	/**
	 * Gets the scale factor.
	 * 
	 * @param fis
	 *            the fis
	 * 
	 * @return the scale factor
	 * @throws Exception
	 *             the exception
	 */
	public static int getScaleFactor(InputStream fis) throws Exception {
		// Default bounds are 192, twice MAX_RESOLUTION.
		return getScaleFactor(fis, 192, 192);
	}
	
	/**
	 * Gets the power-of-two sample size that brings the larger side of the image within the given bounds.
	 */
	public static int getScaleFactor(InputStream fis, int maxHeight, int maxWidth) throws Exception {

		BitmapFactory.Options opt = new BitmapFactory.Options();

		//user original image dimensions to scale the image
		opt.inJustDecodeBounds = true;
		// Only fills outHeight and outWidth and returns no bitmap. On failure they are -1, so the
		// loops never run and the factor stays 1.
		BitmapFactory.decodeStream(fis, null, opt);
		int h = opt.outHeight;
		int w = opt.outWidth;
		int inSampleSize = 1;

		// Only the larger side is checked. For example, 1000x300 halves 1000 to 500, 250 and 125,
		// giving 8.
		if (h > w) {
			while (h > maxHeight) {
				h /= 2;
				inSampleSize *= 2;
			}
		} else {
			while (w > maxWidth) {
				w /= 2;
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
