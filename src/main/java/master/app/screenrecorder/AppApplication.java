package master.app.screenrecorder;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import master.app.screenrecorder.manager.PreferencesManager;
import master.app.screenrecorder.thread.ThreadPool;

/**
 * The application named in the manifest. onCreate sets up the instance, PreferencesManager and
 * ThreadPool before any screen or service runs, so the rest of the app uses them without a
 * context.
 */
public class AppApplication extends Application {

    private static volatile AppApplication sInstance;

    private final List<Activity> mActivities = new ArrayList<Activity>();

    /**
     * 最近一次截屏得到的图片
     */
    private volatile Bitmap mScreenCaptureBitmap;

    public static AppApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        PreferencesManager.initializeInstance(this);
        // Must run on the UI thread, which onCreate does.
        ThreadPool.startup(this);
    }

    /**
     * Keeps the screen in the list. Screens already destroyed are dropped at the same time, so
     * the list holds no finished activity.
     */
    public void addActivity(Activity activity) {
        synchronized (mActivities) {
            Iterator<Activity> iterator = mActivities.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().isDestroyed()) {
                    iterator.remove();
                }
            }
            if (!mActivities.contains(activity)) {
                mActivities.add(activity);
            }
        }
    }

    public Bitmap getmScreenCaptureBitmap() {
        return mScreenCaptureBitmap;
    }

    public void setmScreenCaptureBitmap(Bitmap bitmap) {
        this.mScreenCaptureBitmap = bitmap;
    }
}
