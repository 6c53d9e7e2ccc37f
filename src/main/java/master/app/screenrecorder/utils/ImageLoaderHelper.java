package master.app.screenrecorder.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import master.app.screenrecorder.thread.ThreadPool;

/**
 * Loads images from URLs (the ad icons and pictures) off the main thread and sets them on views.
 */
public class ImageLoaderHelper {

    private static final String TAG = "ImageLoaderHelper";
    private static final int TIMEOUT_MILLIS = 15000;
    private static ImageLoaderHelper sInstance;

    /**
     * The context is not needed to load; every call returns the same instance.
     */
    public static synchronized ImageLoaderHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageLoaderHelper();
        }
        return sInstance;
    }

    /**
     * Downloads the image on the pool and sets it on the view on the main thread. An empty URL,
     * or one that gives no image, leaves the view as it is.
     */
    public void displayImage(final String url, final ImageView imageView) {
        if (TextUtils.isEmpty(url) || imageView == null) {
            return;
        }
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                if (bitmap != null) {
                    ThreadPool.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
    }

    private Bitmap download(String url) {
        URLConnection connection = null;
        try {
            connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.w(TAG, "cannot load " + url, e);
            return null;
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
