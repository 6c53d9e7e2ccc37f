package master.app.screenrecorder.utils;

import android.graphics.Bitmap;
import android.support.v4.e.g;

public class ImageLruCache {

    private static ImageLruCache sInstance;
    private g<String, Bitmap> mLruCache;
    private static final String TAG = "ListViewAdapter";


    private ImageLruCache() {

        // Capacity is a quarter of the heap limit, in bytes; a 256 MB limit gives 64 MB.
        final int maxMemery = (int) (Runtime.getRuntime().maxMemory() / 4);

        mLruCache = new g<String, Bitmap>(maxMemery) {
            // Size of an entry in bytes
            @Override
            protected int b(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }

            @Override
            protected void a(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                super.a(evicted, key, oldValue, newValue);
            }
        };
    }

    /**
     * Created on first call; every later call returns the same cache.
     */
    public static ImageLruCache getsInstance() {
        if (sInstance == null) {
            sInstance = new ImageLruCache();
        }
        return sInstance;
    }

    /**
     * A null key or bitmap is dropped and nothing is stored.
     */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            mLruCache.a(key, bitmap);
        }
    }

    public Bitmap getBitmapFromCache(String key) {
        return mLruCache.a(key);
    }
}
