/*
 * Keeps bitmaps in one process-wide LRU map keyed by string, capped at a quarter of the VM's
 * maximum heap. Callers get the lazily created singleton, store bitmaps with addBitmapToCache and
 * read them back with getBitmapFromCache, which returns null on a miss.
 */
package master.app.screenrecorder.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class ImageLruCache {

    private static ImageLruCache sInstance;
    private LruCache<String, Bitmap> mLruCache;
    private static final String TAG = "ListViewAdapter";


    private ImageLruCache() {

        // The capacity is in bytes, matching sizeOf. For example, a 100x100 ARGB_8888 bitmap has
        // 400 row bytes and so counts as 40,000.
        final int maxMemery = (int) (Runtime.getRuntime().maxMemory() / 4);

        mLruCache = new LruCache<String, Bitmap>(maxMemery) {
            // Size of an entry in bytes
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
            }
        };
    }

    public static ImageLruCache getsInstance() {
        if (sInstance == null) {
            sInstance = new ImageLruCache();
        }
        return sInstance;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        // Null keys or bitmaps are ignored here, because LruCache.put throws on either.
        if (key != null && bitmap != null) {
            mLruCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromCache(String key) {
        return mLruCache.get(key);
    }
}
