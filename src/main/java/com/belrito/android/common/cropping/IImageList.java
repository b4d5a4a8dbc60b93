/*
 * Declares a parcelable, indexed collection of images that can be looked up by URI or position,
 * opened against a ContentResolver and closed, with per-index thumbnail checks that can fail with
 * IOException.
 */
package com.belrito.android.common.cropping;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

public interface IImageList extends Parcelable {
    boolean isEmpty ();

    public HashMap<String, String> getBucketIds ();

    IImage getImageForUri (Uri uri);

    /**
     * @param image
     * @return -1 => not found
     */
    int getImageIndex (IImage image);

    IImage getImageAt (int i);

    boolean removeImageAt (int i);

    boolean removeImage (IImage image);

    int getCount ();

    void open (ContentResolver cr);

    void close ();

    void checkThumbnail (int i) throws IOException;

    void deactivate ();
}
