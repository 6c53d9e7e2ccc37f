package master.app.screenrecorder.utils;

import android.os.Looper;

public class ThreadUtils {

    /**
     * Throws IllegalStateException unless called on the main thread.
     */
    public static void ensureUiThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the UI thread, not " + Thread.currentThread().getName());
        }
    }
}
