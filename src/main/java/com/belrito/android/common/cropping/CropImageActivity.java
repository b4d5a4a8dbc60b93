package com.belrito.android.common.cropping;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belrito.android.utils.Log;

import java.io.IOException;
import java.io.InputStream;

import org.belrito.android.R;

/**
 * Crops the picture given as the intent's data to the square an avatar needs: the
 * largest square in the middle of the picture, at most {@link #OUTPUT_SIZE} pixels a
 * side. OK returns it as the "cropped_bitmap" extra; a picture that can't be read
 * returns {@link #RESULT_CROP_FAILED}.
 */
public class CropImageActivity extends Activity {

    private static final String TAG = Log.getTagUI(CropImageActivity.class);

    public static final String EXTRA_CROPPED_BITMAP = "cropped_bitmap";
    /**
     * Distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a failed read
     * apart from a discard.
     */
    public static final int RESULT_CROP_FAILED = -7;
    /**
     * The result travels as an Intent extra. At 4 bytes a pixel, 256 × 256 is 262,144 bytes.
     */
    public static final int OUTPUT_SIZE = 256;
    /** Pictures are read scaled down to this side length before cropping. */
    private static final int MAX_INPUT_SIZE = 1024;

    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_activity);

        Uri uri = getIntent().getData();
        // A missing Uri and an unreadable picture both end in RESULT_CROP_FAILED.
        Bitmap picture = uri == null ? null : new UriImage(getContentResolver(), uri).fullSizeBitmap(MAX_INPUT_SIZE);
        if (picture == null) {
            setResult(RESULT_CROP_FAILED);
            finish();
            return;
        }
        // Kept in a field because the save listener returns this same bitmap.
        cropped = cropCenterSquare(picture, OUTPUT_SIZE);
        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(cropped);

        findViewById(R.id.crop_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra(EXTRA_CROPPED_BITMAP, cropped);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        findViewById(R.id.crop_discard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /** The largest square in the middle of the picture, scaled down to maxSize if larger. */
    static Bitmap cropCenterSquare(Bitmap picture, int maxSize) {
        int side = Math.min(picture.getWidth(), picture.getHeight());
        // For example, 1024×768 gives side 768 and offsets (128, 0). The result is then scaled to
        // 256×256.
        Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2,
                (picture.getHeight() - side) / 2, side, side);
        // A picture smaller than maxSize is never scaled up.
        return side > maxSize ? Bitmap.createScaledBitmap(square, maxSize, maxSize, true) : square;
    }

    /** A picture behind a content or file Uri. */
    static class UriImage implements IImage {
        private final ContentResolver resolver;
        private final Uri uri;

        UriImage(ContentResolver resolver, Uri uri) {
            this.resolver = resolver;
            this.uri = uri;
        }

        @Override
        public Uri fullSizeImageUri() {
            return uri;
        }

        @Override
        public Bitmap fullSizeBitmap(int maxSideLength) {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The first pass reads only the size, without allocating any pixels.
                bounds.inJustDecodeBounds = true;
                // Each decode opens its own stream, because a stream that has been read once can't
                // be decoded again.
                decode(bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // inSampleSize stays a power of two. For example, 4000×3000 with a limit of 1024
                // stops at 4, which gives about 1000×750.
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maxSideLength) {
                    options.inSampleSize *= 2;
                }
                return decode(options);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "can't read " + uri, e);
                return null;
            }
        }

        private Bitmap decode(BitmapFactory.Options options) throws IOException {
            InputStream in = resolver.openInputStream(uri);
            if (in == null) {
                // A resolver that gives no stream is handled as an unreadable picture.
                return null;
            }
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        }
    }
}
