/*
 * Records the screen to an MP4 file and takes single screenshots, using one shared MediaProjection
 * held by a lazily created singleton. initMediaProjection or setMediaProjection must run first to
 * supply the projection and a MediaRecorder. startRecord then sizes, prepares and starts the
 * recorder behind a virtual display, and stopRecord or exist tear all of it down. A screenshot
 * goes through a second virtual display into an ImageReader, and startCapture hands the frame to
 * SaveTask, which writes a PNG and opens the preview screen. Settings and the resulting file names
 * travel through PreferencesManager.
 */
package master.app.screenrecorder.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import master.app.screenrecorder.AppApplication;
import master.app.screenrecorder.R;
import master.app.screenrecorder.floatWindow.FloatWindowManager;
import master.app.screenrecorder.notification.NotificationUtil;
import master.app.screenrecorder.ui.ScreenShotActivity;
import master.app.screenrecorder.utils.Constants;
import master.app.screenrecorder.utils.FileUtils;
import master.app.screenrecorder.utils.ShakeUtils;
import master.app.screenrecorder.utils.UiUtils;

/**
 * Description: 录屏管理类
 */

public class MediaProjectionManager {

    private static String   TAG       = "MediaProjectionManager";
    private static MediaProjectionManager sInstance;

    /**
     * Filled in by initMediaProjection; the projection is obtained through it.
     */
    private android.media.projection.MediaProjectionManager manager;

    /**
     * Null means no capture permission is held: startRecord and startScreenShot refuse to run, and
     * stopRecord and exist set it back to null.
     */
    public MediaProjection  mMediaProjection;
    /**
     * Renders the screen into the recorder's input surface; released by stopRecord and exist.
     */
    public VirtualDisplay   mVirtualDisplay;
    private VirtualDisplay  mShotDisplay;   // the screenshot's own display, apart from the recording's
    /**
     * Density for the recording display, taken from UiUtils, while the screenshot display uses
     * mScreenDensity.
     */
    private int             mDpi;
    /**
     * Created together with a projection and released on stop, so every new recording needs
     * initMediaProjection or setMediaProjection to run again first.
     */
    public MediaRecorder    mediaRecorder;
    /**
     * The width, height and rotation are chosen by startRecord from the screen-direction
     * preference before initRecorder reads them.
     */
    private int             mScreenWidth;
    private int             mScreenHeight;
    private int             mRotation;
    /**
     * True from the start of startRecord until stopRecord, exist or a failed prepare; it guards
     * against starting twice or stopping when idle.
     */
    private boolean         mRunning;
    private Context         mContext;

    /**
     * The screenshot display writes its frames here; startCapture reads one frame from it at a
     * time.
     */
    public ImageReader      mImageReader;
    private int             mScreenDensity; // 屏幕像素密度
    private boolean         mResume;        // 是否暂停
    public  Handler         mHandler;
    /**
     * True while idle, false after a recording has started.
     */
    private boolean mIsFirstNotify = true;
    private MediaActionSound mCameraSound;
    private int mCounter;
    private boolean mIsExit;

    /**
     * Must be set before startRecord, which calls it without a null check.
     */
    public NotificationNotify mNotify;

    /**
     * 发送通知监听
     */
    public interface NotificationNotify {
        /**
         * Called with true once recording has started.
         */
        void notifyNotification(boolean isRecording);
    }

    private MediaProjectionManager(Context context) {
        // The application context is kept, so the singleton does not hold on to an Activity.
        this.mContext = context.getApplicationContext();
    }

    private void createImageReader() {
        // maxImages is 1, so the reader holds a single frame that must be closed before another
        // can be acquired; SaveTask does the closing.
        mImageReader = ImageReader.newInstance(mScreenWidth, mScreenHeight, PixelFormat.RGBA_8888, 1);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createVirtualDisplay() {
        // The recorder's surface only exists after prepare(), so this must run after initRecorder
        // succeeds; the display matches the recording size and uses mDpi.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("MainScreen", mScreenWidth, mScreenHeight,
                mDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                this.mediaRecorder.getSurface(), null, null);

    }

    /**
     * 获取MediaProjectionManager
     * MediaProjectionManager主要用于授权屏幕录制、捕获权限
     */
    private android.media.projection.MediaProjectionManager getMediaProjectionManager() {
        return (android.media.projection.MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    public static MediaProjectionManager getsInstance(Context context) {
        // Only the first context is used; later arguments are ignored.
        if (sInstance == null) {
            sInstance = new MediaProjectionManager(context);
        }
        return sInstance;
    }

    /**
     *  初始化MediaRecorder
     */
    private boolean initRecorder() {
        // MediaRecorder needs this order: sources, then output format, then size, encoders, rate
        // and file, and prepare() last.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        // The microphone is added only when the audio preference is on; the audio encoder below
        // follows the same check, and both must agree.
        if (PreferencesManager.getInstance().getCheckBoxStatus()) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        // The name is the current date as yyyyMMdd, followed by the epoch milliseconds and ".mp4";
        // it is stored together with the full path.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String videoName = dateFormat
                .format(new Date()) + System.currentTimeMillis()+".mp4";
        String videoUrl = getsaveDirectory() + videoName;
        PreferencesManager.getInstance().setVideoName(videoName);
        PreferencesManager.getInstance().setVideoUrl(videoUrl);
        mediaRecorder.setVideoSize(mScreenWidth, mScreenHeight);

        // A setting such as "8Mps" is cut at its first "M" to give 8, so the bitrate is
        // 1024*1024*8 = 8388608; any value without "Mps", such as the default "Auto", keeps 5.
        int quality = 5;
        String videoQuality = PreferencesManager.getInstance().getVideoQuality();
        if (videoQuality.contains("Mps")) {
            quality = Integer.parseInt(videoQuality.substring(0, videoQuality.indexOf("M")));
        }
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (PreferencesManager.getInstance().getCheckBoxStatus()) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }
        mediaRecorder.setOrientationHint(mRotation); // 录制视频时，在播放时旋转矫正角度
        mediaRecorder.setVideoEncodingBitRate(1024 * 1024 * quality);
        String videoFPS = PreferencesManager.getInstance().getVideoFPS();
        // "60FPS" is cut at its first "F" to give 60; values without "FPS", such as "Auto", keep
        // 30.
        int fps = 30;
        if (videoFPS.contains("FPS")) {
            fps = Integer.parseInt(videoFPS.substring(0, videoFPS.indexOf("F")));
        }
        mediaRecorder.setVideoFrameRate(fps);
        mediaRecorder.setOutputFile(videoUrl);
        try {
            // A failed prepare returns false, and startRecord then resets the recorder and clears
            // mRunning.
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void setUpMediaProjection() {

    }

    /**
     * 录屏结束
     *
     * @return true 停止录制成功 false 停止录制失败
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean stopRecord() {
        // Returns false and changes nothing when no recording is running.
        if (!mRunning) {
            return false;
        }
        // The recorder is stopped, reset and released, then the display and the projection; the
        // released recorder cannot be used again.
        mediaRecorder.stop();
        mediaRecorder.reset();
        mediaRecorder.release();
        mVirtualDisplay.release();
        mMediaProjection.stop();
        // With the projection null, the next initMediaProjection fetches a new projection and
        // creates a new recorder.
        mMediaProjection = null;
        mRunning = false;
        // 发送通知
        mIsFirstNotify = true;
        // Sends the end notification, broadcasts the end action and marks the video list as
        // changed.
        NotificationUtil.sendRecordEndNotification(AppApplication.getInstance(),
                NotificationUtil.RECORD, true);
        Intent intent = new Intent(Constants.RECORDENDACTION);
        AppApplication.getInstance().sendBroadcast(intent);
        PreferencesManager.getInstance().setVideoChanged(true);
        if (PreferencesManager.getInstance().getIsShowFloatWindow()) {
            FloatWindowManager.removeSmallWindow(AppApplication.getInstance());
            FloatWindowManager.createSmallWindow(AppApplication.getInstance());
        }
        long shakeDialogShowTime = PreferencesManager.getInstance().getShowShakeDialogTime();
        // The shake dialog is shown only while the stored time is still its default 0.
        if (shakeDialogShowTime == 0) {
            ShakeUtils.getsInstance().showShakeDialog();
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void exist() {
        // Does the same teardown as stopRecord but sends no notification or broadcast and returns
        // nothing.
        if (!mRunning) {
            return;
        }
        mediaRecorder.stop();
        mediaRecorder.reset();
        mediaRecorder.release();
        mVirtualDisplay.release();
        mMediaProjection.stop();
        mMediaProjection = null;
        mIsFirstNotify = true;
        mRunning = false;
    }


    /**
     * 保存的视频文件夹
     *
     * @return 文件夹
     */
    public String getsaveDirectory() {
        // Returns null when external storage is not mounted or the video folder cannot be created;
        // the thumbnail folder is also created here, and that result is not checked.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String rootDir = Constants.RECORD_SCREEN_VIDEO_PATH;
            File file = new File(rootDir);
            File thumbDir = new File(Constants.RECORD_SCREEN_THUMB_PATH);
            if (!thumbDir.exists()) {
                thumbDir.mkdirs();
            }
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    return null;
                }
            }
            return rootDir;
        } else {
            return null;
        }
    }

    public void initConfig() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager =
                (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // mDpi feeds the recording display and mScreenDensity the screenshot display.
        mDpi = UiUtils.getDensityDpi();
        mScreenDensity = metrics.densityDpi;

    }

    /**
     * 初始化MediaProjection相关
     *
     * @param resultCode
     * @param data
     */
    public MediaProjection initMediaProjection(int resultCode, Intent data) {
        initConfig();

        manager = (android.media.projection.MediaProjectionManager) mContext.getSystemService(Context.
                MEDIA_PROJECTION_SERVICE);
        // An existing projection is kept, so resultCode and data are ignored then, and no new
        // recorder is made.
        if (mMediaProjection == null)
        {
            mMediaProjection = manager.getMediaProjection(resultCode, data);
            mediaRecorder = new MediaRecorder();
        }

        return mMediaProjection;
    }

    // 开始录屏
    public boolean startRecord() {
        // Refuses when there is no projection or a recording is already running; mRunning is set
        // at once, so a second call returns false.
        if (mMediaProjection == null || mRunning) {
            return false;
        }
        mRunning = true;

        // Landscape swaps the sizes: on a 1080x2340 screen it records 2340 wide by 1080 high with
        // a 90 degree hint. Any other stored value leaves the previous sizes and rotation.
        if (PreferencesManager.getInstance().getScreenDirection().equals("Vertical screen")) {
            mScreenWidth = UiUtils.getScreenWidthPixels();
            mScreenHeight = UiUtils.getScreenHeightPixels();
            mRotation = 0;
        } else if (PreferencesManager.getInstance().getScreenDirection().equals("Horizontal screen")) {
            mScreenWidth = UiUtils.getScreenHeightPixels();
            mScreenHeight = UiUtils.getScreenWidthPixels();
            mRotation = 90;
        }

        // A failed prepare() leaves nothing to record: the recorder is reset for the next try.
        if (!initRecorder()) {
            mediaRecorder.reset();
            mRunning = false;
            return false;
        }
        // The display is created after prepare and before start, so the recorder's surface exists
        // and receives frames from the first one.
        createVirtualDisplay();
        mediaRecorder.start();
        NotificationUtil.send(mContext, NotificationUtil.NOTICE_ID_SCREEN, NotificationUtil.RECORDING, true, R.mipmap.notic_icon);
        Intent intent = new Intent(Constants.RECORDACTION);
        mContext.sendBroadcast(intent);
        // 发送通知
        mNotify.notifyNotification(true);
        mIsFirstNotify = false;
        // When the floating window is enabled, it is removed and created again.
        if (PreferencesManager.getInstance().getIsShowFloatWindow()) {
            FloatWindowManager.removeSmallWindow(AppApplication.getInstance());
            FloatWindowManager.createSmallWindow(AppApplication.getInstance());
        }
        return true;
    }

    /**
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one.
     * The display is set up after 5 ms and a frame is read after 30 ms.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void startScreenShot() {
        // Without a projection there is nothing to capture.
        if (mMediaProjection == null) {
            return;
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                // start virtual
                startVirtual();
            }
        }, 5);

        handler.postDelayed(new Runnable() {
            public void run() {

                // capture the screen
                startCapture();
            }
        }, 30);
    }

    public void startVirtual() {
        if (mMediaProjection != null) {
            virtualDisplay();
        } else {
            getMediaProjection();
            virtualDisplay();
        }
    }

    /**
     * Captures the full screen at mScreenDensity into mImageReader, which must already exist.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void virtualDisplay() {
        // A retry keeps the display it already made.
        if (mShotDisplay == null) {
            // A retry keeps the display it has, so repeated tries do not stack up displays.
            mShotDisplay = mMediaProjection.createVirtualDisplay("screen-mirror",
                    UiUtils.getScreenWidthPixels(), UiUtils.getScreenHeightPixels(), mScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    mImageReader.getSurface(), null, null);
        }
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void startCapture() {
        // The shutter sound is loaded once and reused.
        if (mCameraSound == null) {
            mCameraSound = new MediaActionSound();
            mCameraSound.load(MediaActionSound.SHUTTER_CLICK);
        }
        // acquireNextImage returns null when no frame has arrived yet; startScreenShot then posts
        // both steps again, and this repeats until a frame comes.
        Image image = mImageReader.acquireNextImage();
        if (image == null) {
            startScreenShot();
        } else {
            // The frame is taken, so the screenshot display is released.
            mShotDisplay.release();
            mShotDisplay = null;
            mCameraSound.play(MediaActionSound.SHUTTER_CLICK);
            // The image is passed on unclosed, and SaveTask closes it; the thread-pool executor
            // lets more than one save run at a time.
            new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image);
        }
    }

    /**
     * 判断录屏状态
     *
     * @return false 录屏已经结束 true 正在录屏
     */
    public boolean isRunning() {
        return mRunning;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        // Unlike initMediaProjection, this always replaces the projection and always creates a new
        // recorder.
        this.mMediaProjection = mediaProjection;
        mediaRecorder = new MediaRecorder();
    }

    /**
     * Needs API 24; mResume starts false, so the first call pauses.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public void pauseRecord() {
        // Pauses a running recording, or resumes a paused one; mResume tells which it is.
        if (mResume) {
            mediaRecorder.resume();
        } else {
            mediaRecorder.pause();
        }
        mResume = !mResume;
    }

    public boolean isFirstNotify() {
        return mIsFirstNotify;
    }

    public void setIsFirstNotify(boolean isFirstNotify) {
        this.mIsFirstNotify = isFirstNotify;
    }

    public boolean isExit() {
        return mIsExit;
    }

    public void setIsExit(boolean isExit) {
        this.mIsExit = isExit;
    }

    public boolean isResume() {
        return mResume;
    }

    public void setIsResume(boolean isResume) {
        this.mResume = isResume;
    }

    public void setIsRunning(boolean isRunning) {
        this.mRunning = isRunning;
    }

    public MediaProjection getMediaProjection() {
        return mMediaProjection;
    }

    public class SaveTask extends AsyncTask<Image, Void, Bitmap> {

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        protected Bitmap doInBackground(Image... params) {
            // Returns null, so nothing is shown, when no image was passed.
            if (params == null || params.length < 1 || params[0] == null) {
                return null;
            }
            Image image = params[0];
            int width = image.getWidth();
            int height = image.getHeight();
            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            //每个像素的间距
            int pixelStride = planes[0].getPixelStride();
            //总的间距
            int rowStride = planes[0].getRowStride();
            // Rows may be wider than the image: with width 1080, pixelStride 4 and rowStride 4352,
            // rowPadding is 32 bytes, so the bitmap is 1088 pixels wide until the crop below.
            int rowPadding = rowStride - pixelStride * width;
            Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            // Crops the padding columns off to give exactly width by height.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            // Closing the image frees the reader's single slot for the next screenshot.
            image.close();
            File fileImage = null;
            if (bitmap != null) {
                try {
                    // The stored photo name is the full path with the screenshot folder prefix
                    // removed.
                    fileImage = new File(FileUtils.getScreenShotsName(mContext.
                            getApplicationContext()));
                    PreferencesManager.getInstance().setPhotoUrl(fileImage.getPath());
                    String photoName = fileImage.getPath().replace(FileUtils.getScreenShots(mContext), "");
                    PreferencesManager.getInstance().setPhotoName(photoName);
                    if (!fileImage.exists()) {
                        fileImage.createNewFile();
                    }
                    // The stream is closed by try-with-resources; the scan broadcast makes the new
                    // PNG visible to media apps.
                    try (FileOutputStream out = new FileOutputStream(fileImage)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(Uri.fromFile(fileImage));
                        mContext.sendBroadcast(mediaScanIntent);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // Any write failure nulls the file, so null is returned and onPostExecute does
                    // nothing.
                    fileImage = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    fileImage = null;
                }
            }

            if (fileImage == null) {
                return null;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Runs on the main thread; the bitmap is handed over through the application object,
            // and NEW_TASK is needed because the activity is started from the application context.
            if (bitmap != null) {
                AppApplication.getInstance().setmScreenCaptureBitmap(bitmap);
                Intent intent = new Intent(mContext, ScreenShotActivity.class);
                intent.putExtra("screen", "screen_shot");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppApplication.getInstance().startActivity(intent);
                return;

            }
        }
    }
}
