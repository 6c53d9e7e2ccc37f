package master.app.screenrecorder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Binder;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import master.app.screenrecorder.manager.MediaProjectionManager;
import master.app.screenrecorder.manager.PreferencesManager;
import master.app.screenrecorder.thread.ThreadPool;
import master.app.screenrecorder.utils.Constants;

/**
 * Test helpers. Nothing grants screen capture on the host, so a test builds a MediaProjection over a proxy of
 * IMediaProjection and grant() hands it to the app, as the system's grant would.
 */
public final class TestSupport {

    /**
     * What the app's FileProvider makes of the folder Constants.FILE_PATH.
     */
    public static final String PROVIDED = "content://master.app.screenrecorder.fileprovider/files/";

    private TestSupport() {
    }

    /**
     * Robolectric keeps static fields between tests that share a sandbox: the app's singletons are dropped before
     * each test so that they bind to that test's application.
     */
    public static void resetSingletons() throws Exception {
        String[][] fields = {
                {"master.app.screenrecorder.manager.PreferencesManager", "sInstance"},
                {"master.app.screenrecorder.manager.MediaProjectionManager", "sInstance"},
                {"master.app.screenrecorder.utils.ShakeUtils", "sInstance"},
                {"master.app.screenrecorder.utils.ADUtils", "sInstance"},
                {"master.app.screenrecorder.utils.ImageLruCache", "sInstance"},
                {"master.app.screenrecorder.floatWindow.FloatWindowManager", "mBigFloatWindow"},
                {"master.app.screenrecorder.floatWindow.FloatWindowManager", "mSmallFloatWindow"},
                {"master.app.screenrecorder.floatWindow.FloatWindowManager", "mParamsSmallWindow"},
                {"master.app.screenrecorder.floatWindow.FloatWindowManager", "mParamsBigWindow"},
                {"master.app.screenrecorder.floatWindow.FloatWindowManager", "mWindowManager"},
                {"master.app.screenrecorder.floatWindow.FloatWindowManager", "mTransparentView"},
                {"master.app.screenrecorder.floatWindow.FloatWindowManager", "mParamsTransparentView"},
        };
        for (String[] f : fields) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        PreferencesManager.initializeInstance(AppApplication.getInstance());
        // Constants keeps the external folder of the sandbox's first test; the platform's is pointed at it too, as
        // on a phone, where the two are the same.
        ShadowEnvironment.setExternalStorageDirectory(new File(Constants.FILE_PATH).getParentFile().toPath());
    }

    /**
     * Idles the main looper until the condition holds (background loads post back to it), failing after 5 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 200 && !met; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /**
     * Waits without running the main looper until the condition holds and the app's pool is idle, so background
     * loads have posted their results to the main looper but none of those has run yet.
     */
    public static void waitForPool(BooleanSupplier condition) throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadPool.getPoolExecutor();
        boolean met = false;
        for (int i = 0; i < 200 && !met; i++) {
            Thread.sleep(25);
            met = condition.getAsBoolean() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        }
        assertTrue(met);
    }

    /**
     * Installs a video player: an activity that views "video/mp4".
     */
    public static void installPlayer() throws Exception {
        ComponentName player = new ComponentName("player", "player.Play");
        ShadowPackageManager packageManager = shadowOf(AppApplication.getInstance().getPackageManager());
        packageManager.addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/mp4");
        packageManager.addIntentFilterForActivity(player, filter);
    }

    /**
     * Creates each folder and deletes the files in it.
     */
    public static void emptyFolders(String... paths) {
        for (String path : paths) {
            File dir = new File(path);
            dir.mkdirs();
            for (File f : dir.listFiles()) {
                f.delete();
            }
        }
    }

    public static MediaProjection grant() {
        IMediaProjection binder = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) {
                        return new Binder();
                    } else if (type == boolean.class) {
                        return true;
                    } else if (type == int.class) {
                        return method.getName().equals("applyVirtualDisplayFlags") ? args[0] : 0;
                    }
                    return null;
                });
        MediaProjection projection = new MediaProjection(AppApplication.getInstance(), binder);
        projection.registerCallback(new MediaProjection.Callback() {
        }, null);
        MediaProjectionManager.getsInstance(AppApplication.getInstance()).setMediaProjection(projection);
        return projection;
    }
}
