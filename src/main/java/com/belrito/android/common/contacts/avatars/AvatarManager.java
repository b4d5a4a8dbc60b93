/*
 * Displays avatar bitmaps in ImageViews using an in-memory LRU cache and a single background
 * loader thread. displayImage serves cache hits at once. On a miss it shows the default avatar and
 * pushes a request onto a stack, which the loader drains newest first. For each request the loader
 * calls the subclass's getBitmap, caches the result and posts it to the UI thread. Subclasses only
 * decide where the bitmap for a key comes from.
 */
package com.belrito.android.common.contacts.avatars;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.util.Stack;

public abstract class AvatarManager
{

    /**
     * Runs on the UI thread. A null bitmap means nothing was found, so the default avatar is
     * shown.
     */
    private static class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ImageView badge;

        public BitmapDisplayer(Bitmap b, ImageView i)
        {
            bitmap = b;
            badge = i;
        }

        public void run()
        {
            if (bitmap != null)
                badge.setImageBitmap(bitmap);
            else
                badge.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        }
    }

    private static class ImageQueue
    {
        private Stack<ContactImage> contactImages;

        // Constructor.
        public ImageQueue()
        {
            contactImages = new Stack<ContactImage>();
        }

        // Clean stock.
        public void clean(ImageView view)
        {
            while (contactImages.contains(view))
            {
                contactImages.remove(view);
            }
        }
    }

    private static class ContactImage
    {
        public String key;
        public ImageView badge;

        // Constructor.
        public ContactImage(String tn, ImageView badge)
        {
            this.key = tn;
            this.badge = badge;
        }
    }

    /**
     * Heap limit in kilobytes, of which the cache gets one sixteenth. For example, a 256 MB heap
     * gives 262144 / 16 = 16384 KB.
     */
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSize = maxMemory / 16;

    private LruCache<String, Bitmap> imageMap = new LruCache<String, Bitmap>(cacheSize)
    {
        @Override
        protected int sizeOf(String key, Bitmap bitmap)
        {
            // The cache size will be measured in kilobytes rather than
            // number of items. Assuming 4 bytes per pixel.
            return bitmap.getHeight() * bitmap.getWidth() * 4 / 1024;
        }
    };

    private ImageQueue imageQueue = new ImageQueue();
    private ImageQueueManager queueManager = new ImageQueueManager();
    private Thread imageLoaderThread = new Thread(queueManager, "imageLoaderThread");

    /**
     * The ImageQueueManager loads the queued ContactImages, most recently queued first.
     *
     * @see Runnable
     */
    private class ImageQueueManager implements Runnable
    {
        @Override
        public void run()
        {
            // The loop ends once the stack is empty, which lets the thread terminate. queueImage
            // then creates a new thread for the next request.
            while (imageQueue.contactImages.size() != 0)
            {
                ContactImage imageToLoad;

                synchronized (imageQueue.contactImages)
                {
                    // pop takes the most recently queued request, so the views asked for last are
                    // loaded first.
                    imageToLoad = imageQueue.contactImages.pop();
                }

                Bitmap bmp = getBitmap(imageToLoad.key);

                if (bmp != null)
                {
                    imageMap.put(imageToLoad.key, bmp);
                }

                Object tag = imageToLoad.badge.getTag();
                // The bitmap is shown only if the view's tag is a String equal to the key. If the
                // view has been rebound to another key in the meantime, the loaded bitmap is only
                // cached. The view's context must be an Activity for the cast below.
                if (tag != null && ((String) tag).equals(imageToLoad.key))
                {
                    BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, imageToLoad.badge);
                    Activity a = (Activity) imageToLoad.badge.getContext();
                    a.runOnUiThread(bmpDisplayer);
                }
            }
        }
    }

    /**
     * Called on the loader thread. It may return null when no avatar exists, in which case nothing
     * is cached and the default image is shown.
     */
    protected abstract Bitmap getBitmap(String key);

    public void displayImage(String key, ImageView imageView)
    {
        // On a hit the cached bitmap is shown right away and nothing is queued.
        if (imageMap.get(key) != null)
        {
            imageView.setImageBitmap(imageMap.get(key));
        }
        else
        {
            queueImage(key, imageView);
            // Placeholder that stays until the loader posts the real bitmap, if one is found.
            imageView.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        }
    }

    public void removeAvatar(String key)
    {
        // Evicting the entry forces the next displayImage for this key to reload through
        // getBitmap.
        imageMap.remove(key);
    }

    private void queueImage(String tn, ImageView imageView)
    {
        imageQueue.clean(imageView);
        ContactImage p = new ContactImage(tn, imageView);

        synchronized (imageQueue.contactImages)
        {
            imageQueue.contactImages.push(p);
            imageQueue.contactImages.notifyAll();
        }

        // Start thread if it's not started yet
        if (imageLoaderThread == null || imageLoaderThread.getState() == Thread.State.TERMINATED)
        {
            imageLoaderThread = new Thread(queueManager, "imageLoaderThread");
            imageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
        }

        if (imageLoaderThread.getState() == Thread.State.NEW)
        {
            imageLoaderThread.start();
        }
    }

}
