/*
 * Holds the app's shared execution resources as static singletons: a general dynamic pool, a
 * critical-task pool, a one-thread scheduler, a main-thread Handler and a Handler on a dedicated
 * worker thread. startup must run once, on the UI thread, before any other method, because every
 * field except the scheduler stays null until then. In debug builds most run and post methods wrap
 * each task in ShowExceptionRunnable before handing it on; runOnUi and postOnUiDelayed never wrap.
 */
package master.app.screenrecorder.thread;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import master.app.screenrecorder.config.AppConfig;
import master.app.screenrecorder.utils.DevicesUtils;
import master.app.screenrecorder.utils.ThreadUtils;

public class ThreadPool {

    private static DynamicThreadPool sDynamicPool = null;

    private static DynamicThreadPool sDynamicCriticalPool = null;

    /**
     * A single core thread, so scheduled tasks run one at a time; it is created at class load, so
     * schedule works even before startup.
     */
    private static ScheduledThreadPoolExecutor scheduledPool = new ScheduledThreadPoolExecutor(1);

    private static Handler sUiHandler = null;

    private static HandlerThread sHandlerThread = null;

    private static Handler sWorkerHandler = null;


    /**
     * 获取线程池
     */
    public static Executor getPoolExecutor() {
        return sDynamicPool;
    }

    /**
     * 获取Handler
     */
    public static Handler getWorkerHandler() {
        return sWorkerHandler;
    }

    /**
     * Valid only after startup; the HandlerThread has been started by then, so getLooper returns
     * without waiting.
     */
    public static Looper getWorkerLooper() {
        return sHandlerThread.getLooper();
    }

    public static void postOnUiDelayed(Runnable r, int delayMillis) {
        if (AppConfig.DEBUG) {
            sUiHandler.postDelayed(r, delayMillis);
        } else {
            sUiHandler.postDelayed(r, delayMillis);
        }
    }

    public static void postOnWorkerDelayed(Runnable r, int delayMillis) {
        if (AppConfig.DEBUG) {
            sWorkerHandler.postDelayed(new ShowExceptionRunnable(r), delayMillis);
        } else {
            sWorkerHandler.postDelayed(r, delayMillis);
        }
    }


    /**
     * 执行一次性的、在各种系统状态都很重要的核心功能、要求尽早执行完成的任务
     *
     * @param r execute task
     */
    public static void runCriticalTask(Runnable r) {
        if (AppConfig.DEBUG) {
            sDynamicCriticalPool.execute(new ShowExceptionRunnable(r));
        } else {
            sDynamicCriticalPool.execute(r);
        }
    }

    /**
     * 在普通线程池中执行任务
     *
     * @param r execute task
     */
    public static void runOnPool(Runnable r) {
        if (AppConfig.DEBUG) {
            sDynamicPool.execute(new ShowExceptionRunnable(r));
        } else {
            sDynamicPool.execute(r);
        }
    }

    /**
     * 通过handler执行任务
     *
     * @param r runnable
     */
    public static void runOnUi(Runnable r) {
        sUiHandler.post(r);
    }

    public static void runOnWorker(Runnable r) {
        if (AppConfig.DEBUG) {
            sWorkerHandler.post(new ShowExceptionRunnable(r));
        } else {
            sWorkerHandler.post(r);
        }
    }

    /**
     * 按固定周期执行
     *
     * @param command      runnable
     * @param initialDelay 延迟
     * @param period       发送周期
     * @param unit         时间单位，为空时按秒
     */
    public static ScheduledFuture<?> schedule(Runnable command, long initialDelay, long period, TimeUnit unit) {
        // A null unit means seconds, so schedule(r, 1, 5, null) runs r after 1 s and then every 5
        // s. At a fixed rate, a run that overruns the period delays the next start instead of
        // overlapping it.
        TimeUnit timeUnit = unit != null ? unit : TimeUnit.SECONDS;
        if (AppConfig.DEBUG) {
            return scheduledPool.scheduleAtFixedRate(new ShowExceptionRunnable(command), initialDelay, period, timeUnit);
        } else {
            return scheduledPool.scheduleAtFixedRate(command, initialDelay, period, timeUnit);
        }

    }


    public static void shutdown() {
        // Only the worker looper is quit, and tasks posted to sWorkerHandler afterwards are not
        // run; the two pools and the scheduler keep running.
        sHandlerThread.quit();
    }

    public static void startup(Context context) {
        ThreadUtils.ensureUiThread();

        // With CPU_CORES = 4 the general pool gets core 4 and max 4*4+2 = 18; with 1 core it gets
        // core 2 and max 6.
        int normalThreadCount = Math.max(2, AppConfig.CPU_CORES);
        int maxThreadCount = AppConfig.CPU_CORES * 4 + 2;
        sDynamicPool = new DynamicThreadPool(new LinkedBlockingQueue<Runnable>(), normalThreadCount, maxThreadCount, 0,
                2);

        // AsyncTask.execute without an explicit executor now runs on the general pool.
        AsyncTask.setDefaultExecutor(sDynamicPool);


        // 初始化更多关键功能的线程池
        int criticalATask = Math.max(2, AppConfig.CPU_CORES);
        // With 4 cores the critical pool gets core 4 and max 5 on low-memory devices, otherwise 8.
        int criticalMaxTask = DevicesUtils.lowPhysicalMemoryDevices(context) ? AppConfig.CPU_CORES + 1
                : AppConfig.CPU_CORES * 2;
        sDynamicCriticalPool = new DynamicThreadPool(new LinkedBlockingQueue<Runnable>(), criticalATask, criticalMaxTask, 0,
                4);


        // ui handler
        sUiHandler = new Handler();

        // worker handler
        sHandlerThread = new HandlerThread("internal");
        // Java thread priority 4, one below Thread.NORM_PRIORITY.
        sHandlerThread.setPriority(4);
        sHandlerThread.start();

        // Must come after start, since the looper exists only once the thread is running.
        sWorkerHandler = new Handler(sHandlerThread.getLooper());

    }
}
