package com.belrito.android.common.cropping;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One image that can be cropped: where it is and its pixels.
 */
public interface IImage {

    /**
     * Where the image is read from; UriImage returns the Uri it was created with.
     */
    Uri fullSizeImageUri();

    /**
     * @param maxSideLength the longest side the returned bitmap may have
     * @return the image, scaled down to fit maxSideLength, or null if it can't be read
     */
    Bitmap fullSizeBitmap(int maxSideLength);
}
