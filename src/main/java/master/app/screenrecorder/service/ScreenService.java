/*
 * Relays screen actions to the MediaProjectionManager singleton and keeps the screen notification
 * in step with recording. onCreate reads the display size, registers the service as the
 * singleton's notifier and gives it an ImageReader of that size. It then registers the exit
 * receiver and starts shake detection when that preference is on. onStartCommand with no action
 * puts the service in the foreground and shows the small float window; intents that carry an
 * action start or stop recording or take a screenshot. notifyNotification watches the running flag
 * on a pool thread and restores the idle notification on the UI thread once recording ends.
 */
package master.app.screenrecorder.service;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import master.app.screenrecorder.AppApplication;
import master.app.screenrecorder.R;
import master.app.screenrecorder.floatWindow.FloatWindowManager;
import master.app.screenrecorder.manager.MediaProjectionManager;
import master.app.screenrecorder.manager.PreferencesManager;
import master.app.screenrecorder.notification.NotificationUtil;
import master.app.screenrecorder.thread.ThreadPool;
import master.app.screenrecorder.utils.ShakeUtils;

/**
 * Foreground service that owns notification NOTICE_ID_SCREEN, forwards the record, screenshot and stop
 * actions to MediaProjectionManager, and handles the app-wide exit broadcast.
 */
public class ScreenService extends Service implements MediaProjectionManager.NotificationNotify {

    /**
     * Intent actions that onStartCommand compares with equals; an intent with any other non-null
     * action does nothing.
     */
    public static final String SHOTACTION = "screenShot";
    public static final String RECORDACTION = "screen_record";
    public static final String STOPRECORDACTION = "stop_record";

    private static final String TAG = "ScreenService";
    private int mScreenWidth;           //屏幕宽
    private int mScreenHeight;          //屏幕高
    private int mDpi;
    private int mScreenDensity;
    private android.media.projection.MediaProjectionManager mediaProjectionManager;
    private MediaProjection mediaProjection;

    private BroadcastReceiver mReceiver;

    private boolean mIsExit;

    private ShakeUtils mShakeUtils;



    /**
     * Takes the ShakeUtils singleton; onCreate calls this only when the shake preference is on, so
     * otherwise mShakeUtils stays null, which onDestroy checks.
     */
    private void initShakeUtils() {
        mShakeUtils = ShakeUtils.getsInstance();
    }


    @Override
    public void notifyNotification(final boolean lineOn) {
        // Runs on a pool thread because the loop below keeps checking isRunning until recording
        // stops.
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                long during = 0;
                // Blink the notification icon once per second while recording
                while (MediaProjectionManager.getsInstance(ScreenService.this).isRunning()) {
                    if (MediaProjectionManager.getsInstance(ScreenService.this).isRunning()) {
                        // The first pass always sends, since during starts at 0; after that a send
                        // happens at most once per 1000 ms. The parity of the whole second picks
                        // the icon: 4500 ms gives 4, even, so notic_icon; 5600 ms gives 5, odd, so
                        // notice_shape.
                        if (System.currentTimeMillis() - during >= 1000) {
                            during = System.currentTimeMillis();
                            if (during / 1000 % 2 == 0) {
                                NotificationUtil.send(ScreenService.this, NotificationUtil.NOTICE_ID_SCREEN, NotificationUtil.RECORDING, true, R.mipmap.notic_icon);
                            } else {
                                NotificationUtil.send(ScreenService.this, NotificationUtil.NOTICE_ID_SCREEN, NotificationUtil.RECORDING, true, R.mipmap.notice_shape);
                            }
                        }
                    }

                }
                // Posted to the UI thread after the loop ends. The idle RECORD notification is
                // sent only if no exit was marked and recording has not started again, so an exit
                // does not bring back the notification it cancelled.
                ThreadPool.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (!MediaProjectionManager.getsInstance(AppApplication.getInstance()).isExit() && !MediaProjectionManager.getsInstance(ScreenService.this).isRunning()) {
                            NotificationUtil.send(ScreenService.this, NotificationUtil.NOTICE_ID_SCREEN, NotificationUtil.RECORD, false, R.mipmap.notic_icon);
                        }
                    }
                });


            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can be started but not bound.
        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the small float window on a configuration change such as rotation: it is
        // removed, its shared static params are cleared, and it is created again. Skipped when the
        // float window preference is off or an exit has been marked.
        if (PreferencesManager.getInstance().getIsShowFloatWindow()) {
            if (!MediaProjectionManager.getsInstance(this).isExit()) {
                FloatWindowManager.removeSmallWindow(getApplicationContext());
                FloatWindowManager.mParamsSmallWindow = null;
                FloatWindowManager.createSmallWindow(getApplicationContext());
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onCreate() {
        super.onCreate();

        // Metrics are read only here, and onConfigurationChanged does not read them again, so
        // width and height keep the orientation the service was created in.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
        mDpi = metrics.densityDpi;
        mScreenDensity = metrics.densityDpi;
        // The ImageReader uses RGBA_8888 pixels, holds at most one image and is sized to the full
        // display in pixels.
        MediaProjectionManager.getsInstance(this).mNotify = this;
        MediaProjectionManager.getsInstance(this).mImageReader = ImageReader.newInstance(mScreenWidth,
                mScreenHeight, PixelFormat.RGBA_8888, 1);

        // Exit handler. It stops any running recording, drops the foreground state, removes the
        // float windows, marks the exit, then cancels notification NOTICE_ID_SCREEN.
        mReceiver = new BroadcastReceiver() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceive(Context context, Intent intent) {
                if (MediaProjectionManager.getsInstance(AppApplication.getInstance()).isRunning()) {
                    MediaProjectionManager.getsInstance(AppApplication.getInstance()).exist();
                    stopForeground(true);
                } else {
                    stopForeground(true);
                }
                if (PreferencesManager.getInstance().getIsShowFloatWindow()) {
                    FloatWindowManager.removeBigWindow(AppApplication.getInstance());
                    FloatWindowManager.removeSmallWindow(AppApplication.getInstance());
                }
                stopForeground(true);
                // The exit flag is set before the cancel, so the blink thread's UI callback sees
                // it and does not send the idle notification again.
                MediaProjectionManager.getsInstance(AppApplication.getInstance()).setIsExit(true);
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.cancel(NotificationUtil.NOTICE_ID_SCREEN);
            }
        };
        IntentFilter filter = new IntentFilter(NotificationUtil.EXITACTION);
        // Registered once per service instance and unregistered in onDestroy.
        registerReceiver(mReceiver, filter);

        if (PreferencesManager.getInstance().isShakeOpened()) {
            initShakeUtils();
            mShakeUtils.onResume();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the onCreate registration; the null check covers the case where shake detection
        // was off at creation.
        unregisterReceiver(mReceiver);
        if (mShakeUtils != null) {
            mShakeUtils.onPause();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. The base implementation returns START_STICKY, so a service
        // restarted after being killed can receive one.
        if (intent != null) {
            String action = intent.getAction();
            mediaProjection = MediaProjectionManager.getsInstance(this).getMediaProjection();
            if (action != null) {
                if (action.equals(RECORDACTION)) {
                    MediaProjectionManager.getsInstance(this).startRecord();

                } else if (action.equals(SHOTACTION)) {
                    MediaProjectionManager.getsInstance(this).startScreenShot();
                } else if (action.equals(STOPRECORDACTION)) {
                    MediaProjectionManager.getsInstance(this).stopRecord();
                }
            } else {
                // An intent with no action makes the service foreground, using the idle RECORD
                // notification that NotificationUtil.send returns.
                startForeground(NotificationUtil.NOTICE_ID_SCREEN, NotificationUtil.send(ScreenService.this, NotificationUtil.NOTICE_ID_SCREEN, NotificationUtil.RECORD, false, R.mipmap.notic_icon));
                // From API 23 the overlay permission must be granted first; below API 23 the small
                // window is not created here at all.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (Settings.canDrawOverlays(this)) {
                        FloatWindowManager.createSmallWindow(getApplicationContext());
                    }
                }
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }


}
