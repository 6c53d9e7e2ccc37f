/*
 * Builds and posts the app's custom-layout notifications for screen recording and screenshots.
 * send picks the API 24+ or the older variant by SDK level, and both post one persistent control
 * notification under NOTICE_ID_SCREEN. Its buttons fire PendingIntents at ScreenService,
 * TransparentActivity, ScreenShotActivity, MainActivity and the exit broadcast.
 * sendRecordEndNotification posts a result notification under NOTICE_ID_RECORD through sendEndHV
 * or sendEndLV, then reposts it 500 ms later with isStartRecord false. For recordings, thumbnails
 * are read from or written to the thumbnail directory and the LRU cache on a pool thread. They are
 * passed on through static bitmap fields and bound to the views on the UI thread.
 */
package master.app.screenrecorder.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import master.app.screenrecorder.AppApplication;
import master.app.screenrecorder.R;
import master.app.screenrecorder.manager.MediaProjectionManager;
import master.app.screenrecorder.manager.PreferencesManager;
import master.app.screenrecorder.serenegiant.service.ScreenRecorderService;
import master.app.screenrecorder.service.ScreenService;
import master.app.screenrecorder.service.ShareService;
import master.app.screenrecorder.thread.ThreadPool;
import master.app.screenrecorder.ui.DeleteTransparentActivity;
import master.app.screenrecorder.ui.MainActivity;
import master.app.screenrecorder.ui.ScreenShotActivity;
import master.app.screenrecorder.ui.TransparentActivity;
import master.app.screenrecorder.utils.Constants;
import master.app.screenrecorder.utils.ImageLruCache;
import master.app.screenrecorder.utils.Logger;
import master.app.screenrecorder.utils.UiUtils;

public class NotificationUtil {
    private static final String TAG = "NotificationUtil";
    public static final int NOTICE_ID_TEMP = 10086;
    /**
     * Notification id used by send, sendHighVerision, sendLowVersion and the showHV methods when
     * they post. Because they share it, each new control notification replaces the one already
     * shown instead of adding a second entry.
     */
    public static final int NOTICE_ID_SCREEN = 10087;
    /**
     * Notification id for the notifications shown after a recording or screenshot ends. The 500 ms
     * repost in sendRecordEndNotification uses the same id, so the second post replaces the first
     * rather than stacking beside it.
     */
    public static final int NOTICE_ID_RECORD = 10088;
    public static final int BEFORERECORD = 100; //通知栏状态分为录制前、录制时和暂停时
    public static final int RECORDING = 101;
    public static final int PAUSE = 102;
    /**
     * RECORD has two roles here. For send it is the "ready to record" status, which shows the
     * record button. For the end-notification methods and the "type" extra passed to MainActivity
     * and DeleteTransparentActivity, it means a finished video.
     */
    public static final int RECORD = 103;
    /**
     * Type value for a finished screenshot. sendEndHV and sendEndLV route it to the screenshot
     * branch, and it is also put as the "type" extra on the MainActivity and
     * DeleteTransparentActivity intents.
     */
    public static final int SCREEN_SHOT = 104;
    public static final String DELETEACTION = "master.app.screenrecorder.delete";
    public static final String SHAREACTION = "master.app.screenrecorder.share";
    /**
     * Action of an implicit broadcast sent by every exit button in this class. Whatever receiver
     * registers for this action string handles it; nothing here listens for it.
     */
    public static final String EXITACTION = "master.app.exit_24";
    /**
     * Memory cache of the large thumbnails, keyed by the video base name plus ".jpg". This matches
     * the file name saveMyBitmap writes. The small thumbnails never enter it.
     */
    private static ImageLruCache imageLruCache = ImageLruCache.getsInstance();
    /**
     * mBigBitmap and msmallBitmap are written by the pool-thread part of a record-end call and
     * read back by the UI runnable it then posts. A later call overwrites them, so a runnable
     * reads whatever the most recent pool task stored.
     */
    private static Bitmap mBigBitmap;
    private static Bitmap msmallBitmap;
    /**
     * Target size of the large recording thumbnail, set by initImageMetrics before the pool task
     * reads it.
     */
    private static int mImageWidth;
    private static int mImageHeight;
    private static Bitmap smallBitmap;

    /**
     * 初始化图片的Width 和 Height
     * @param context 上下文
     */
    private static void initImageMetrics(Context context) {
        // Width is the full screen width in pixels and height is 196 dp converted to pixels. Both
        // sendRecordEnd methods call this before starting their pool task, so the fields are
        // filled before extractThumbnail uses them.
        mImageWidth = UiUtils.getScreenWidthPixels();
        mImageHeight = UiUtils.dipToPx(196);
    }

    /**
     * 以JPEG格式保存Bitmap并添加指定的名字
     * @param name  Bitmap文件名
     * @param bitmap Bitmap文件
     */
    public static void saveMyBitmap(String name,Bitmap bitmap){
        // A null bitmap is a no-op: nothing is cached and no file is written. The name must be
        // non-null, because contains is called on it.
        if(null != bitmap){
            // Names containing "small" (the 36–40 dp thumbnails) are written to disk only. Other
            // names are cached under the same "<name>.jpg" key as the file, which lets a later
            // lookup by file name hit the cache.
            if(!name.contains("small")){
                imageLruCache.addBitmapToCache(name + ".jpg",bitmap);
            }
            // The directory is created on demand and the mkdirs result is not checked. The path
            // constant is joined directly to the name, so the file lands inside the directory only
            // if the constant ends with a path separator.
            File f = new File(Constants.RECORD_SCREEN_THUMB_PATH);
            if(!f.exists()){
                f.mkdirs();
            }
            File bitmapFile = new File(Constants.RECORD_SCREEN_THUMB_PATH+name+".jpg");
            try {
                // A failure here is swallowed. If the file already exists, createNewFile does
                // nothing and the FileOutputStream below truncates it, so saving the same name
                // again overwrites the earlier thumbnail.
                bitmapFile.createNewFile();
            } catch (Exception e) {
            }
            FileOutputStream out = null;
            try {
                // If the stream cannot be opened, the method returns after the cache step has
                // already run. In that case the memory cache can hold a bitmap that has no file on
                // disk.
                out = new FileOutputStream(bitmapFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            // Quality 100 gives the largest JPEG output. The boolean result of compress is
            // ignored, so a failed encode still goes on to flush and close.
            bitmap.compress(Bitmap.CompressFormat.JPEG,100,out);
            try {
                // Flush and close sit in separate try blocks, so an IOException from flush is
                // logged and close still runs.
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 录屏、截屏、通知栏相关的Notification
     * @param context 上下文
     * @param notificationId 通知ID
     * @param status 录屏状态
     * @param isFirst 是否第一次发送通知
     * @param notificationAsicon 通知小图标
     * @return 通知
     */
    public static Notification send(Context context, int notificationId, int status , boolean isFirst, int notificationAsicon) {
        // Splits at API 24. Both variants post the result under NOTICE_ID_SCREEN, whatever
        // notificationId is passed, and return the built Notification.
        if (Build.VERSION.SDK_INT >= 24) { //判断是否为 Android 7.0 以上系统
            return sendHighVerision(context, notificationId, status, isFirst, notificationAsicon);
        } else {
            return sendLowVersion(context, notificationId,status, isFirst, notificationAsicon);
        }
    }

    /**
     * Dispatches an end notification by type for API 24+. Any type other than RECORD or
     * SCREEN_SHOT posts nothing.
     */
    @TargetApi(24)
    private static void sendEndHV(Context context, int type, boolean isStartRecord) {
        switch (type) {
            case RECORD: //录制视频
                sendRecordEndHV(context, isStartRecord);
                break;
            case SCREEN_SHOT: //截屏
                sendShotEndHV(context, isStartRecord);
                break;
            default: break;
        }
    }

    /**
     * Same dispatch as sendEndHV but to the pre-24 builders. Types other than RECORD and
     * SCREEN_SHOT post nothing.
     */
    private static void sendEndLV(Context context, int type, boolean isStartRecord) {
        switch (type) {
            case RECORD:
                sendRecordEndLV(context, isStartRecord);
                break;
            case SCREEN_SHOT:
                sendShotEndLV(context, isStartRecord);
                break;
            default: break;
        }
    }



    /**
     * 录屏、截屏、通知栏相关的Notification (7.0以上)
     * @param context 上下文
     * @param notificationId 通知ID
     * @param status 录屏状态
     * @param isFirst 是否第一次发送通知
     * @param notificationAsicon 系统状态栏图标
     * @return 通知
     */
    public static Notification sendHighVerision(Context context, int notificationId, int status, boolean isFirst, int notificationAsicon) {
        /* 定义通知栏展现的内容信息 */
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The collapsed view uses the same low_version collapsed layout as sendLowVersion. Only
        // the expanded layout, with its high_version view ids, differs between the two variants.
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.low_version_before_start_notification_collapsed_layout);
        RemoteViews contentViewBig = new RemoteViews(context.getPackageName(),R.layout.high_version_notification_expanded_layout);

        long timeAgo = PreferencesManager.getInstance().getResumtTime() - PreferencesManager.getInstance().getPauseTime();
        // RECORDING shows a chronometer with a stop button, and RECORD shows the title with a
        // record button. Any other status leaves both layouts at their inflated defaults and only
        // binds the capture, exit and body-tap intents below.
        switch (status) {
            case RECORDING: //录屏中
                // The chronometer base must use the elapsedRealtime clock. A recording start time
                // is stored only while the projection reports running and this is its first
                // notify, so later calls keep the original start.
                long currentTime = SystemClock.elapsedRealtime();
                if (MediaProjectionManager.getsInstance(context).isRunning() &&
                        MediaProjectionManager.getsInstance(context).isFirstNotify()) {
                    PreferencesManager.getInstance().setLastTime(currentTime);
                }

                long lastTime = PreferencesManager.getInstance().getLastTime();
                long pausedTime = 0;
                // With isFirst, pausedTime is currentTime minus lastTime, so the base becomes
                // lastTime. For example, lastTime 100000 and currentTime 160000 give base 100000,
                // which shows 01:00. Without isFirst the base is currentTime, which shows 00:00.
                if (isFirst) {
                    pausedTime = currentTime - lastTime;
                }

                contentView.setViewVisibility(R.id.low_version_notification_collapsed_title,View.GONE);
                contentView.setViewVisibility(R.id.low_version_notification_collapsed_time,View.VISIBLE);
                // The last argument starts ticking only when isFirst is true; otherwise the
                // chronometer stays frozen at the value computed from the base.
                contentView.setChronometer(R.id.low_version_notification_collapsed_time, currentTime - pausedTime, null, isFirst);

                contentViewBig.setViewVisibility(R.id.high_version_notification_expanded_title,View.GONE);
                contentViewBig.setViewVisibility(R.id.high_version_notification_expanded_time,View.VISIBLE);
                contentViewBig.setChronometer(R.id.high_version_notification_expanded_time, currentTime - pausedTime,null,isFirst);
                contentView.setTextViewText(R.id.low_version_notification_collapsed_description,context.getString(R.string.screenrecording));
                contentViewBig.setTextViewText(R.id.high_version_notification_expanded_description,context.getString(R.string.screenrecording));

                contentView.setImageViewResource(R.id.low_version_notification_collapsed_record,R.mipmap.stop_24);
                contentViewBig.setImageViewResource(R.id.high_version_notification_expanded_record_image,R.mipmap.stop_30);
                /**
                 * 停止录屏点击事件
                 */
                Intent stopRecordIntent = new Intent(context,ScreenService.class);
                // The stop button sends STOPRECORDACTION to ScreenService through a service
                // PendingIntent. The same PendingIntent is bound to both the collapsed and the
                // expanded record buttons.
                stopRecordIntent.setAction(ScreenService.STOPRECORDACTION);
                PendingIntent stopRecordPendingIntent = PendingIntent.getService(context,0,stopRecordIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                contentViewBig.setOnClickPendingIntent(R.id.high_version_notification_expanded_record_image,stopRecordPendingIntent);
                contentView.setOnClickPendingIntent(R.id.low_version_notification_collapsed_record,stopRecordPendingIntent);
                /**
                 * 暂停录屏的意图
                 */
                Intent pauseServiceIntent = new Intent(context,ScreenRecorderService.class);
                pauseServiceIntent.setAction("com.serenegiant.service.ScreenRecorderService.ACTION_PAUSE");
                PendingIntent pauseServicePendingIntent = PendingIntent.getService(context,0,pauseServiceIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                Intent destroyIntent = new Intent(context,TransparentActivity.class);
                break;
            case RECORD: //准备录屏
                // Resets the stored paused total to zero before a new recording. showHVPaused
                // subtracts this total when it computes the displayed time.
                PreferencesManager.getInstance().setPausedTotalTime(0);
                contentView.setTextViewText(R.id.low_version_notification_collapsed_description,context.getString(R.string.readytorecord));
                contentViewBig.setTextViewText(R.id.high_version_notification_expanded_description,context.getString(R.string.taptoviewthegallery));

                contentView.setViewVisibility(R.id.low_version_notification_collapsed_title,View.VISIBLE);
                contentView.setViewVisibility(R.id.low_version_notification_collapsed_time,View.GONE);

                contentViewBig.setViewVisibility(R.id.high_version_notification_expanded_title,View.VISIBLE);
                contentViewBig.setViewVisibility(R.id.high_version_notification_expanded_time,View.GONE);

                contentView.setImageViewResource(R.id.low_version_notification_collapsed_record,R.mipmap.record_24);
                contentViewBig.setImageViewResource(R.id.high_version_notification_expanded_record_image,R.mipmap.record_30);

                //点击开始录屏的意图
                Intent startRecordIntent = new Intent(context,TransparentActivity.class);
                // An activity PendingIntent opens TransparentActivity carrying a
                // ScreenRecorderService action string. The activity therefore receives the start
                // request, not the service.
                startRecordIntent.setAction("com.serenegiant.service.ScreenRecorderService.ACTION_START");
                PendingIntent startRecordPendingIntent = PendingIntent.getActivity(context,0,startRecordIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                contentViewBig.setOnClickPendingIntent(R.id.high_version_notification_expanded_record_image,startRecordPendingIntent);
                contentView.setOnClickPendingIntent(R.id.low_version_notification_collapsed_record,startRecordPendingIntent);
                break;
            default:
                break;
        }
        //点击截屏Button的意图
        Intent captureScreenIntent = new Intent(context,ScreenShotActivity.class);
        PendingIntent captureScreenPendingIntent = PendingIntent.getActivity(context,0,captureScreenIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        contentViewBig.setOnClickPendingIntent(R.id.high_version_notification_expanded_shot_image,captureScreenPendingIntent);
        contentView.setOnClickPendingIntent(R.id.low_version_notification_collapsed_shot,captureScreenPendingIntent);
        //点击退出Button的意图
        Intent exitActionIntent = new Intent(EXITACTION);
        // Request code 0 with FLAG_UPDATE_CURRENT: PendingIntents whose Intents are equal apart
        // from extras share one token. Rebuilding them on each call updates that token instead of
        // creating a new one.
        PendingIntent exitActionPendingIntent = PendingIntent.getBroadcast(context,0,exitActionIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        contentViewBig.setOnClickPendingIntent(R.id.high_version_notification_expanded_exit_image,exitActionPendingIntent);
        contentView.setOnClickPendingIntent(R.id.low_version_notification_collapsed_exit,exitActionPendingIntent);
        //进入程序Intent
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        /* 创建 Notification 构建对象 */
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContent(contentView);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(notificationAsicon);
        // Ongoing means the user cannot swipe the notification away, and autoCancel false keeps it
        // after a body tap. It stays until it is replaced under NOTICE_ID_SCREEN or cancelled.
        builder.setOngoing(true);
        builder.setAutoCancel(false);

        long time = System.currentTimeMillis();
        Date currentDate = new Date(time);
        // "hh:mm" is a 12-hour clock without an AM/PM marker, using the default locale and time
        // zone. For example, 14:05 is shown as "02:05".
        SimpleDateFormat format = new SimpleDateFormat("hh:mm");
        String timestamp = format.format(currentDate);
        // Only the collapsed view gets this timestamp; the expanded layout is not given one.
        contentView.setTextViewText(R.id.low_version_notification_collapsed_when,timestamp);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        Notification notification = builder.build();
        // The expanded layout is set on the built Notification rather than through the builder,
        // and it has to be assigned before notify for the posted copy to include it.
        notification.bigContentView = contentViewBig;
        manager.notify(NOTICE_ID_SCREEN, notification);
        return notification;
    }

    /**
     * 录屏、截屏、通知栏相关的Notification (7.0以下)
     * @param context 上下文
     * @param notificationId 通知ID
     * @param status 录屏状态
     * @param isFirst 是否第一次发送通知
     * @param notificationAsicon 系统状态栏图标
     * @return 通知
     */
    public static Notification sendLowVersion(Context context, int notificationId, int status, boolean isFirst, int notificationAsicon) {
        /* 定义通知栏展现的内容信息 */
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.low_version_before_start_notification_collapsed_layout);
        // Same flow as sendHighVerision, except that the expanded view comes from the pre-24
        // layout and every expanded-view call targets low_version_notification_expanded ids.
        RemoteViews contentViewBigLowVersionBefore = new RemoteViews(context.getPackageName(),R.layout.low_version_before_notification_expanded_layout);

        long timeAgo = PreferencesManager.getInstance().getResumtTime() - PreferencesManager.getInstance().getPauseTime();
        // The chronometer arithmetic in the RECORDING case matches sendHighVerision: with isFirst
        // the base equals the stored lastTime, without it the base is now and the chronometer does
        // not tick.
        switch (status) {
            case RECORDING: //录屏中
                long currentTime = SystemClock.elapsedRealtime();
                if (MediaProjectionManager.getsInstance(context).isRunning() &&
                        MediaProjectionManager.getsInstance(context).isFirstNotify()) {
                    PreferencesManager.getInstance().setLastTime(currentTime);
                }

                long lastTime = PreferencesManager.getInstance().getLastTime();
                long pausedTime = 0;
                if (isFirst) {
                    pausedTime = currentTime - lastTime;
                }

                contentView.setViewVisibility(R.id.low_version_notification_collapsed_title,View.GONE);
                contentView.setViewVisibility(R.id.low_version_notification_collapsed_time,View.VISIBLE);
                // Both chronometers get the same base and started flag, so the collapsed and
                // expanded views show the same elapsed time.
                contentView.setChronometer(R.id.low_version_notification_collapsed_time, currentTime - pausedTime, null, isFirst);

                contentViewBigLowVersionBefore.setViewVisibility(R.id.low_version_notification_expanded_title,View.GONE);
                contentViewBigLowVersionBefore.setViewVisibility(R.id.low_version_notification_expanded_time,View.VISIBLE);
                contentViewBigLowVersionBefore.setChronometer(R.id.low_version_notification_expanded_time, currentTime - pausedTime,null,isFirst);
                contentView.setTextViewText(R.id.low_version_notification_collapsed_description,context.getString(R.string.screenrecording));
                contentViewBigLowVersionBefore.setTextViewText(R.id.low_version_notification_expanded_description,context.getString(R.string.screenrecording));

                contentView.setImageViewResource(R.id.low_version_notification_collapsed_record,R.mipmap.stop_24);
                contentViewBigLowVersionBefore.setImageViewResource(R.id.low_version_notification_expanded_record_image,R.mipmap.stop_30);
                /**
                 * 停止录屏点击事件
                 */
                Intent stopRecordIntent = new Intent(context,ScreenService.class);
                stopRecordIntent.setAction(ScreenService.STOPRECORDACTION);
                PendingIntent stopRecordPendingIntent = PendingIntent.getService(context,0,stopRecordIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                contentViewBigLowVersionBefore.setOnClickPendingIntent(R.id.low_version_notification_expanded_record_image,stopRecordPendingIntent);
                contentView.setOnClickPendingIntent(R.id.low_version_notification_collapsed_record,stopRecordPendingIntent);
                /**
                 * 暂停录屏的意图
                 */
                Intent pauseServiceIntent = new Intent(context,ScreenRecorderService.class);
                pauseServiceIntent.setAction("com.serenegiant.service.ScreenRecorderService.ACTION_PAUSE");
                PendingIntent pauseServicePendingIntent = PendingIntent.getService(context,0,pauseServiceIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                Intent destroyIntent = new Intent(context,TransparentActivity.class);
                break;
            case RECORD: //准备录屏
                // As in the high-version path, entering the ready state clears the stored paused
                // total before the next recording starts.
                PreferencesManager.getInstance().setPausedTotalTime(0);

                contentView.setTextViewText(R.id.low_version_notification_collapsed_description,context.getString(R.string.readytorecord));
                contentViewBigLowVersionBefore.setTextViewText(R.id.low_version_notification_expanded_description,context.getString(R.string.taptoviewthegallery));

                contentView.setViewVisibility(R.id.low_version_notification_collapsed_title,View.VISIBLE);
                contentView.setViewVisibility(R.id.low_version_notification_collapsed_time,View.GONE);

                contentViewBigLowVersionBefore.setViewVisibility(R.id.low_version_notification_expanded_title,View.VISIBLE);
                contentViewBigLowVersionBefore.setViewVisibility(R.id.low_version_notification_expanded_time,View.GONE);

                contentView.setImageViewResource(R.id.low_version_notification_collapsed_record,R.mipmap.record_24);
                contentViewBigLowVersionBefore.setImageViewResource(R.id.low_version_notification_expanded_record_image,R.mipmap.record_30);

                //点击开始录屏的意图
                Intent startRecordIntent = new Intent(context,TransparentActivity.class);
                startRecordIntent.setAction("com.serenegiant.service.ScreenRecorderService.ACTION_START");
                PendingIntent startRecordPendingIntent = PendingIntent.getActivity(context,0,startRecordIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                contentViewBigLowVersionBefore.setOnClickPendingIntent(R.id.low_version_notification_expanded_record_image,startRecordPendingIntent);
                contentView.setOnClickPendingIntent(R.id.low_version_notification_collapsed_record,startRecordPendingIntent);
                break;
            default:
                break;
        }
        //点击截屏Button的意图
        Intent captureScreenIntent = new Intent(context,ScreenShotActivity.class);
        PendingIntent captureScreenPendingIntent = PendingIntent.getActivity(context,0,captureScreenIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        contentViewBigLowVersionBefore.setOnClickPendingIntent(R.id.low_version_notification_expanded_shot_image,captureScreenPendingIntent);
        contentView.setOnClickPendingIntent(R.id.low_version_notification_collapsed_shot,captureScreenPendingIntent);
        //点击退出Button的意图
        Intent exitActionIntent = new Intent(EXITACTION);
        PendingIntent exitActionPendingIntent = PendingIntent.getBroadcast(context,0,exitActionIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        contentViewBigLowVersionBefore.setOnClickPendingIntent(R.id.low_version_notification_expanded_exit_image,exitActionPendingIntent);
        contentView.setOnClickPendingIntent(R.id.low_version_notification_collapsed_exit,exitActionPendingIntent);
        //进入程序Intent
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        /* 创建 Notification 构建对象 */
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContent(contentView);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(notificationAsicon);
        builder.setOngoing(true);
        builder.setAutoCancel(false);

        long time = System.currentTimeMillis();
        Date currentDate = new Date(time);
        SimpleDateFormat format = new SimpleDateFormat("hh:mm");
        String timestamp = format.format(currentDate);
        contentView.setTextViewText(R.id.low_version_notification_collapsed_when,timestamp);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        Notification notification = builder.build();
        // The returned instance is the one just posted under NOTICE_ID_SCREEN, with the pre-24
        // expanded layout attached.
        notification.bigContentView = contentViewBigLowVersionBefore;
        manager.notify(NOTICE_ID_SCREEN, notification);
        return notification;
    }

    /**
     * 录屏结束后录屏相关的Notification (7.0以上)
     * @param context 上下文
     * @param isStartRecord true -> 开始录屏 false->录屏时通知栏没打开点击通知
     */
    @TargetApi(24)
    private static void sendRecordEndHV(final Context context, final boolean isStartRecord) {
        // The views are final so that the pool and UI runnables below can capture them. They are
        // filled in across two threads before the notification is posted.
        final RemoteViews collapsedViews = new RemoteViews(context.getPackageName(), R.layout.high_version_record_end_notification_collapsed_layout);
        final RemoteViews expandedViews = new RemoteViews(context.getPackageName(), R.layout.high_version_record_end_notification_expanded_layout);
        //设置点击录屏提示语和点击查看录屏
        collapsedViews.setTextViewText(R.id.simple_notification_layout_start_state_tip,context.getString(R.string.taptoviewthescreenrecord));
        expandedViews.setTextViewText(R.id.simple_notification_layout_start_state_tip,context.getString(R.string.taptoviewthescreenrecord));
        // Must run before the pool task, which reads mImageWidth and mImageHeight when it crops
        // the large thumbnail.
        initImageMetrics(context);
        // Decoding files and extracting a video frame run off the UI thread. Building the
        // notification follows on the UI thread, posted from the end of this task.
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                Bitmap bigBitmap = null;
                Bitmap smallBitmap = null;
                //视频Name
                String videoName = PreferencesManager.getInstance().getVideoName();
                // Strips the extension, so "a.mp4" becomes "a". The stored name must contain a
                // dot; otherwise lastIndexOf returns -1 and substring throws.
                videoName = videoName.substring(0,videoName.lastIndexOf("."));
                //从文件中读取缩略图
                try {
                    File bigBitmapFile = new File(Constants.RECORD_SCREEN_THUMB_PATH+videoName+".jpg");
                    File smallBitmapFile = new File(Constants.RECORD_SCREEN_THUMB_PATH+videoName+"small"+".jpg");
                    // Both thumbnails are decoded only when both files exist. If either is
                    // missing, both locals stay null and the frame is regenerated below.
                    if(bigBitmapFile.exists() && smallBitmapFile.exists()) {
                        bigBitmap = BitmapFactory.decodeFile(Constants.RECORD_SCREEN_THUMB_PATH+videoName+".jpg");
                        smallBitmap = BitmapFactory.decodeFile(Constants.RECORD_SCREEN_THUMB_PATH+videoName+"small"+".jpg");
                    }else{
                        bigBitmap = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Regenerates when either bitmap is null, which covers a missing file and a file
                // that failed to decode.
                if(null == bigBitmap || null == smallBitmap) { //文件中没有,则重新生成一张
                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                    try {
                        // A failure to set the source is only logged, and execution carries on to
                        // frame extraction regardless.
                        media.setDataSource(PreferencesManager.getInstance().getVideoUrl());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // The single-argument getFrameAtTime asks for the sync frame closest to 0 µs,
                    // that is, the start of the video.
                    Bitmap b = media.getFrameAtTime(0);
                    try { media.release(); } catch (IOException e) { e.printStackTrace(); }
                    // extractThumbnail scales and centre-crops. The collapsed thumbnail here is 40
                    // by 36 dp; the pre-24 path uses 36 by 36 dp.
                    msmallBitmap = ThumbnailUtils.extractThumbnail( b,  UiUtils.dipToPx(40) ,  UiUtils.dipToPx(36) );
                    mBigBitmap = ThumbnailUtils.extractThumbnail(b, mImageWidth, mImageHeight);
                    //存到Cache和SD中
                    saveMyBitmap(videoName,mBigBitmap);
                    saveMyBitmap(videoName + "small",msmallBitmap);
                } else { //文件中有则直接赋值
                    mBigBitmap = bigBitmap;
                    msmallBitmap = smallBitmap;
                }
                // Runs after the static bitmaps are assigned, so this runnable reads the values
                // just stored unless another record-end task has overwritten them in between.
                ThreadPool.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        collapsedViews.setImageViewBitmap(R.id.record_end_notification_collapsed_imageview, msmallBitmap);
                        expandedViews.setImageViewBitmap(R.id.high_version_record_end_notification_expanded_imageview, mBigBitmap);
                        // Hides the view with the collapsed image id inside the expanded layout,
                        // so the expanded notification shows only the large thumbnail.
                        expandedViews.setViewVisibility(R.id.record_end_notification_collapsed_imageview, View.GONE);
                        //点击通知进入MainActivity
                        Intent intent = new Intent(context, MainActivity.class);
                        // Intent extras are not part of PendingIntent matching. With request code
                        // 0 and FLAG_UPDATE_CURRENT, this updates the extras on the shared
                        // MainActivity PendingIntent token that the other MainActivity intents in
                        // this class also use.
                        intent.putExtra("type", RECORD);
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        //添加Share事件-分享
                        final String sharePathUri = PreferencesManager.getInstance().getVideoUrl();
                        Intent intentShare = new Intent(context, ShareService.class);
                        // ShareService receives the file path from PreferencesManager and the kind
                        // "video". The screenshot paths send the photo path with kind "image".
                        intentShare.putExtra("share_file", sharePathUri);
                        intentShare.putExtra("share_type", "video");
                        PendingIntent pendingIntentShare = PendingIntent.getService(context, 0, intentShare, PendingIntent.FLAG_UPDATE_CURRENT);
                        expandedViews.setOnClickPendingIntent(R.id.record_end_notification_expanded_share_button, pendingIntentShare);
                        //添加Delete事件-删除
                        Intent intentDelete = new Intent(context, DeleteTransparentActivity.class);
                        // The "type" extra tells DeleteTransparentActivity that the file to delete
                        // is a recording.
                        intentDelete.putExtra("type", RECORD);
                        PendingIntent pendingIntentDelete = PendingIntent.getActivity(context, 0, intentDelete, PendingIntent.FLAG_UPDATE_CURRENT);
                        expandedViews.setOnClickPendingIntent(R.id.record_end_notification_expanded_delete_button, pendingIntentDelete);
                        //设置构建Notification

                        Notification.Builder builder = new Notification.Builder(context);
                        builder.setContent(collapsedViews);
                        builder.setSmallIcon(R.mipmap.notic_icon);
                        builder.setPriority(Notification.PRIORITY_MAX);
                        // On the first post, a full-screen intent with highPriority true shows the
                        // result prominently. The 500 ms repost passes false, so the notification
                        // that remains has an ordinary content intent instead.
                        if (isStartRecord) {
                            builder.setFullScreenIntent(pendingIntent,true);
                        } else {
                            builder.setContentIntent(pendingIntent);
                        }
                        // Auto-cancel removes this result notification once the user taps it.
                        builder.setAutoCancel(true);
                        Notification notification = builder.build();
                        notification.bigContentView = expandedViews;
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(NOTICE_ID_RECORD, notification);
                        // 发送广播通知录屏页面
                        if (isStartRecord) {
                            Intent intentVideo = new Intent(Constants.NOTIFY_VIDEO_PAGE);
                            context.sendBroadcast(intentVideo);
                        }
                    }
                });

            }
        });
    }

    /**
     * 录屏结束后录屏相关的Notification (7.0以下)
     * @param context 上下文
     * @param isStartRecord true -> 开始录屏 false->录屏时通知栏没打开点击通知
     */
    private static void sendRecordEndLV(final Context context, final boolean isStartRecord) {
        // Same flow as sendRecordEndHV, using the pre-24 record-end layouts, a NotificationCompat
        // builder and slightly different view ids.
        final RemoteViews collapsedViews = new RemoteViews(context.getPackageName(), R.layout.low_version_record_end_notification_collapsed_layout);
        final RemoteViews expandedViews = new RemoteViews(context.getPackageName(), R.layout.low_version_record_end_notification_expanded_layout);
        //设置点击录屏提示语和点击查看录屏
        collapsedViews.setTextViewText(R.id.simple_notification_layout_start_state_tip,context.getString(R.string.taptoviewthescreenrecord));
        expandedViews.setTextViewText(R.id.simple_notification_layout_start_state_tip,context.getString(R.string.taptoviewthescreenrecord));
        initImageMetrics(context);
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                Bitmap bigBitmap = null;
                Bitmap smallBitmap = null;
                //视频Name
                String videoName = PreferencesManager.getInstance().getVideoName();
                // As in the high-version path, the stored video name must contain a dot, or
                // substring throws on the index -1.
                videoName = videoName.substring(0,videoName.lastIndexOf("."));
                //从文件中读取缩略图
                File bigBitmapFile = new File(Constants.RECORD_SCREEN_THUMB_PATH+videoName+".jpg");
                File smallBitmapFile = new File(Constants.RECORD_SCREEN_THUMB_PATH+videoName+"small"+".jpg");
                // These file reads are not wrapped in a try block, unlike the high-version path,
                // so an exception here ends the pool task.
                if(bigBitmapFile.exists() && smallBitmapFile.exists()) {
                    bigBitmap = BitmapFactory.decodeFile(Constants.RECORD_SCREEN_THUMB_PATH+videoName+".jpg");
                    smallBitmap = BitmapFactory.decodeFile(Constants.RECORD_SCREEN_THUMB_PATH+videoName+"small"+".jpg");
                }else{
                    bigBitmap = null;
                }
                // Only bigBitmap is tested. Since both files are decoded only when both exist, a
                // missing file still triggers regeneration, but a small file that fails to decode
                // leaves msmallBitmap null.
                if(bigBitmap == null) { //文件中没有,则重新生成一张
                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                    try {
                        media.setDataSource(PreferencesManager.getInstance().getVideoUrl());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    Bitmap b = media.getFrameAtTime(0);
                    try { media.release(); } catch (IOException e) { e.printStackTrace(); }
                    // The collapsed thumbnail is a 36 by 36 dp centre crop here, against 40 by 36
                    // dp in sendRecordEndHV.
                    msmallBitmap = ThumbnailUtils.extractThumbnail( b,  UiUtils.dipToPx(36) ,  UiUtils.dipToPx(36) );
                    mBigBitmap = ThumbnailUtils.extractThumbnail(b, mImageWidth, mImageHeight);
                    //存到Cache和SD中
                    saveMyBitmap(videoName,mBigBitmap);
                    saveMyBitmap(videoName + "small",msmallBitmap);
                } else { //文件中有则直接赋值
                    mBigBitmap = bigBitmap;
                    msmallBitmap = smallBitmap;
                }
                ThreadPool.runOnUi(new Runnable() {
                    @Override
                    public void run() {

                        collapsedViews.setImageViewBitmap(R.id.record_end_notification_collapsed_imageview, msmallBitmap);
                        expandedViews.setImageViewBitmap(R.id.record_end_notification_expanded_imageview, mBigBitmap);
                        expandedViews.setViewVisibility(R.id.record_end_notification_collapsed_imageview, View.GONE);

                        //添加Share事件
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("type", RECORD); //点击通知进入MainActivity跳转到录屏页面
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        final String sharePathUri = PreferencesManager.getInstance().getVideoUrl();
                        Intent intentShare = new Intent(context, ShareService.class);
                        Logger.d(TAG, "shareIntent");
                        intentShare.putExtra("share_file", sharePathUri);
                        intentShare.putExtra("share_type", "video");
                        PendingIntent pendingIntentShare = PendingIntent.getService(context, 0, intentShare, PendingIntent.FLAG_UPDATE_CURRENT);
                        // In this layout the share PendingIntent is bound to the share_image id,
                        // not the share_button id that the high-version layout uses.
                        expandedViews.setOnClickPendingIntent(R.id.record_end_notification_expanded_share_image, pendingIntentShare);

                        //添加Delete事件
                        Intent intentDelete = new Intent(context, DeleteTransparentActivity.class);
                        intentDelete.putExtra("type", RECORD);
                        PendingIntent pendingIntentDelete = PendingIntent.getActivity(context, 0, intentDelete, PendingIntent.FLAG_UPDATE_CURRENT);
                        expandedViews.setOnClickPendingIntent(R.id.record_end_notification_expanded_delete_image, pendingIntentDelete);
                        //设置构建Notification
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        builder.setContent(collapsedViews);
                        builder.setSmallIcon(R.mipmap.notic_icon);
                        // Tints the notification with the action-bar colour resource, which the
                        // high-version record-end path does not set.
                        builder.setColor(context.getResources().getColor(R.color.colorActionBarColor));
                        builder.setPriority(NotificationCompat.PRIORITY_MAX);
                        if (isStartRecord) {
                            // Full-screen intent on the first post only; the delayed repost with
                            // isStartRecord false swaps it for a normal content intent.
                            builder.setFullScreenIntent(pendingIntent, true);

                        } else {
                            builder.setContentIntent(pendingIntent);
                        }
                        builder.setAutoCancel(true);
                        Notification notification = builder.build();
                        notification.bigContentView = expandedViews;
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(NOTICE_ID_RECORD, notification);
                        // 发送广播通知录屏页面
                        if (isStartRecord) {
                            Intent intentVideo = new Intent(Constants.NOTIFY_VIDEO_PAGE);
                            context.sendBroadcast(intentVideo);
                        }

                    }
                });

            }
        });
    }

    /**
     * 录屏结束后,录屏相关的通知(7.0以下)
     * @param context
     * @param type  录屏结束/截屏结束
     * @param isStartRecord 是否在Notification栏开启
     */
    private static void sendRecordEndLVNotification(final Context context, final int type, final boolean isStartRecord) {
        // Inflates the pre-24 record-end layouts and sets the tap-hint text according to type. For
        // RECORD it extracts a frame on a pool thread, saves it under the video name, and posts a
        // notification under NOTICE_ID_RECORD from the UI thread.
        final RemoteViews collapsedViews = new RemoteViews(context.getPackageName(),
                R.layout.low_version_record_end_notification_collapsed_layout);
        final RemoteViews expandedViews = new RemoteViews(context.getPackageName(),
                R.layout.low_version_record_end_notification_expanded_layout);
        if(type == RECORD){
            collapsedViews.setTextViewText(R.id.simple_notification_layout_start_state_tip,context.getString(R.string.taptoviewthescreenrecord));
            expandedViews.setTextViewText(R.id.simple_notification_layout_start_state_tip,context.getString(R.string.taptoviewthescreenrecord));
        }else if(type == SCREEN_SHOT){
            collapsedViews.setTextViewText(R.id.simple_notification_layout_start_state_tip,context.getString(R.string.taptoviewthesscreenshot));
            expandedViews.setTextViewText(R.id.simple_notification_layout_start_state_tip,context.getString(R.string.taptoviewthesscreenshot));
        }
        if(type == SCREEN_SHOT) {
            // The screenshot thumbnail is the app-held capture bitmap, centre-cropped to the
            // screen width minus 28 dp by 106 dp. The same bitmap goes into both the collapsed and
            // the expanded image views.
            Bitmap bitmap = ThumbnailUtils.extractThumbnail(AppApplication.getInstance().getmScreenCaptureBitmap(), UiUtils.getScreenWidthPixels()-UiUtils.dipToPx(28),  UiUtils.dipToPx(106));
            collapsedViews.setImageViewBitmap(R.id.record_end_notification_collapsed_imageview, bitmap);
            expandedViews.setImageViewBitmap(R.id.record_end_notification_expanded_imageview, bitmap);
        }else if(type == RECORD){
            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                    // setDataSource is not guarded here, so an exception from it propagates out of
                    // this pool runnable and nothing is posted.
                    media.setDataSource(PreferencesManager.getInstance().getVideoUrl());
                    // Takes the sync frame closest to 1 µs and crops it to the screen width minus
                    // 28 dp by 106 dp. OPTIONS_RECYCLE_INPUT recycles the source frame after
                    // cropping.
                    final Bitmap b = ThumbnailUtils.extractThumbnail(media.getFrameAtTime(1), UiUtils.getScreenWidthPixels()-UiUtils.dipToPx(28), UiUtils.dipToPx(106), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    String videoName = PreferencesManager.getInstance().getVideoName();
                    videoName = videoName.substring(0,videoName.lastIndexOf("."));
                    // Saves under the plain video name, so this crop replaces the cache entry and
                    // file that the other record-end paths use for the large thumbnail.
                    saveMyBitmap(videoName,b);
                    ThreadPool.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            collapsedViews.setImageViewBitmap(R.id.record_end_notification_collapsed_imageview, b);
                            expandedViews.setImageViewBitmap(R.id.record_end_notification_expanded_imageview, b);
                            //添加Share事件
                            Intent intent = new Intent(context, MainActivity.class);
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            String shareFilePath = null;
                            // This runnable exists only in the RECORD branch, so type is RECORD
                            // here and the shared path is the video URL.
                            if(type == RECORD){
                                shareFilePath = PreferencesManager.getInstance().getVideoUrl();
                            }else if(type == SCREEN_SHOT){
                                shareFilePath = PreferencesManager.getInstance().getPhotoUrl();
                            }

                            // An ACTION_SEND intent with a file Uri stream and a fixed subject,
                            // wrapped in a chooser and launched through an activity PendingIntent,
                            // unlike the ShareService route used elsewhere.
                            Intent intentShare = new Intent(Intent.ACTION_SEND);
                            intentShare.setType("text/plain");
                            intentShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(shareFilePath)));
                            intentShare.putExtra(Intent.EXTRA_SUBJECT,"分享视频");
                            intentShare = Intent.createChooser(intentShare, "Share");
                            PendingIntent pendingIntentShare = PendingIntent.getActivity(context, 0, intentShare, PendingIntent.FLAG_UPDATE_CURRENT);
                            expandedViews.setOnClickPendingIntent(R.id.record_end_notification_expanded_share_button, pendingIntentShare);
                            //添加Delete事件
                            Intent intentDelete = new Intent(context, DeleteTransparentActivity.class);
                            // type is RECORD in this branch, so the delete screen is told that a
                            // recording should be removed.
                            if(type == RECORD){
                                intentDelete.putExtra("type", RECORD);
                            }else if(type == SCREEN_SHOT){
                                intentDelete.putExtra("type", SCREEN_SHOT);
                            }
                            PendingIntent pendingIntentDelete = PendingIntent.getActivity(context, 0, intentDelete, PendingIntent.FLAG_UPDATE_CURRENT);
                            expandedViews.setOnClickPendingIntent(R.id.record_end_notification_expanded_delete_button, pendingIntentDelete);
                            //设置构建Notification
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                            builder.setContent(collapsedViews);
                            builder.setSmallIcon(R.mipmap.notic_icon);
                            builder.setColor(context.getResources().getColor(R.color.colorActionBarColor));
                            builder.setPriority(NotificationCompat.PRIORITY_MAX);
                            if (isStartRecord) {
                                builder.setFullScreenIntent(pendingIntent, true);
                            } else {
                                builder.setContentIntent(pendingIntent);
                            }
                            builder.setAutoCancel(true);
                            Notification notification = builder.build();
                            notification.bigContentView = expandedViews;
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(NOTICE_ID_RECORD, notification);

                        }
                    });
                }
            });
        }
    }

    /**
     * 录屏结束时发送通知
     * @param context 上下文
     * @param type RECORD(录屏) / SCREEN_SHOT(截屏)
     * @param isStartRecord true -> 开始录屏 false->录屏时通知栏没打开点击通知
     */
    public static void sendRecordEndNotification(final Context context, final int type, final boolean isStartRecord) {
        //先发一次通知,500ms后再发一次
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Posts the end notification immediately, then posts it again 500 ms later under the
            // same id with isStartRecord false. The second post replaces the first and skips the
            // page broadcast. For a recording, the second pass decodes the thumbnails from disk if
            // the first pass has saved both files by then.
            sendEndHV(context, type, isStartRecord);
            ThreadPool.postOnUiDelayed(new Runnable() {
                @Override
                public void run() {
                    sendEndHV(context, type, false);
                }
            },500);
        } else {
            // Same two-step posting for pre-24 devices, through sendEndLV.
            sendEndLV(context, type, isStartRecord);
            ThreadPool.postOnUiDelayed(new Runnable() {
                @Override
                public void run() {
                    sendEndLV(context, type, false);
                }
            },500);
        }
    }

    /**
     * 截屏相关（高版本7.0以上）
     * @param context 上下文
     * @param isStartRecord true -> 开始录屏 false->录屏时通知栏没打开点击通知
     */
    @TargetApi(24)
    private static void sendShotEndHV(final Context context, final boolean isStartRecord) {
        //定义通知栏展现的内容信息
        final RemoteViews collapsedViews = new RemoteViews(context.getPackageName(), R.layout.high_version_record_end_notification_collapsed_layout);
        // Runs synchronously on the caller's thread, since the screenshot bitmap is already held
        // in memory by the application object.
        final RemoteViews expandedViews = new RemoteViews(context.getPackageName(), R.layout.high_version_record_end_notification_expanded_layout);
        collapsedViews.setTextViewText(R.id.simple_notification_layout_start_state_tip,context.getString(R.string.taptoviewthesscreenshot));
        expandedViews.setTextViewText(R.id.simple_notification_layout_start_state_tip,context.getString(R.string.taptoviewthesscreenshot));
        // The app-held capture bitmap is cropped twice: screen width minus 28 dp by 106 dp for the
        // expanded view, and 36 by 36 dp for the collapsed view.
        Bitmap screenShot = AppApplication.getInstance().getmScreenCaptureBitmap();
        Bitmap bigBitmap = ThumbnailUtils.extractThumbnail(screenShot, UiUtils.getScreenWidthPixels()-UiUtils.dipToPx(28),  UiUtils.dipToPx(106));
        collapsedViews.setImageViewBitmap(R.id.record_end_notification_collapsed_imageview, ThumbnailUtils.extractThumbnail(screenShot, UiUtils.dipToPx(36),  UiUtils.dipToPx(36)));
        expandedViews.setImageViewBitmap(R.id.high_version_record_end_notification_expanded_imageview,bigBitmap);
        // As in the record-end path, the collapsed image id is hidden in the expanded layout so
        // only the large crop shows there.
        expandedViews.setViewVisibility(R.id.record_end_notification_collapsed_imageview,View.GONE);
        //点击通知进入MainActivity
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("type", SCREEN_SHOT);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //添加Share事件-分享
        final String sharePathUri = PreferencesManager.getInstance().getPhotoUrl();
        Intent intentShare = new Intent(context, ShareService.class);
        intentShare.putExtra("share_file",sharePathUri);
        // ShareService is given the photo path with kind "image".
        intentShare.putExtra("share_type", "image");
        PendingIntent pendingIntentShare = PendingIntent.getService(context, 0, intentShare, PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.record_end_notification_expanded_share_button,pendingIntentShare);
        //添加Delete事件-删除
        Intent intentDelete = new Intent(context, DeleteTransparentActivity.class);
        intentDelete.putExtra("type", SCREEN_SHOT);
        PendingIntent pendingIntentDelete = PendingIntent.getActivity(context,0,intentDelete,PendingIntent.FLAG_UPDATE_CURRENT);
        expandedViews.setOnClickPendingIntent(R.id.record_end_notification_expanded_delete_button,pendingIntentDelete);
        //设置构建Notification
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContent(collapsedViews);
        builder.setSmallIcon(R.mipmap.notic_icon);
        builder.setPriority(Notification.PRIORITY_MAX);
        // Full-screen intent on the first post; the delayed repost from sendRecordEndNotification
        // passes false and swaps it for a content intent.
        if(isStartRecord){
            builder.setFullScreenIntent(pendingIntent,true);
        }else{
            builder.setContentIntent(pendingIntent);
        }
        builder.setAutoCancel(true);
        Notification notification =  builder.build();
        notification.bigContentView = expandedViews;
        NotificationManager notificationManager =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTICE_ID_RECORD,notification);

        // Only the first post broadcasts NOTIFY_PHOTO_PAGE; the repost with false does not.
        if(isStartRecord == true) {
            Intent intentPhoto = new Intent(Constants.NOTIFY_PHOTO_PAGE);
            context.sendBroadcast(intentPhoto);
        }
    }

    /**
     * 截屏相关（低版本7.0以下）
     * @param context 上下文
     * @param isStartRecord true -> 开始录屏 false：录屏时通知栏没打开点击通知
     */
    private static void sendShotEndLV(final Context context, final boolean isStartRecord) {
        //定义通知栏展现的内容信息
        final RemoteViews collapsedViews = new RemoteViews(context.getPackageName(), R.layout.low_version_record_end_notification_collapsed_layout);
        final RemoteViews expandedViews = new RemoteViews(context.getPackageName(), R.layout.low_version_record_end_notification_expanded_layout);
        collapsedViews.setTextViewText(R.id.simple_notification_layout_start_state_tip,context.getString(R.string.taptoviewthesscreenshot));
        expandedViews.setTextViewText(R.id.simple_notification_layout_start_state_tip,context.getString(R.string.taptoviewthesscreenshot));
        Bitmap screenShot = AppApplication.getInstance().getmScreenCaptureBitmap();
        // Same crops as sendShotEndHV: screen width minus 28 dp by 106 dp for the expanded view
        // and 36 by 36 dp for the collapsed view.
        Bitmap bigBitmap = ThumbnailUtils.extractThumbnail(screenShot, UiUtils.getScreenWidthPixels()-UiUtils.dipToPx(28),  UiUtils.dipToPx(106));
        collapsedViews.setImageViewBitmap(R.id.record_end_notification_collapsed_imageview, ThumbnailUtils.extractThumbnail(screenShot, UiUtils.dipToPx(36),  UiUtils.dipToPx(36)));
        expandedViews.setImageViewBitmap(R.id.record_end_notification_expanded_imageview,bigBitmap);
        expandedViews.setViewVisibility(R.id.record_end_notification_collapsed_imageview,View.GONE);
        //点击通知进入MainActivity
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("type", SCREEN_SHOT);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //添加Share事件-分享
        final String sharePathUri = PreferencesManager.getInstance().getPhotoUrl();
        Intent intentShare = new Intent(context, ShareService.class);
        intentShare.putExtra("share_file",sharePathUri);
        intentShare.putExtra("share_type", "image");
        PendingIntent pendingIntentService = PendingIntent.getService(context, 0, intentShare, PendingIntent.FLAG_UPDATE_CURRENT);
        // The same share PendingIntent is bound to both the share_button and the share_image ids
        // of the pre-24 expanded layout.
        expandedViews.setOnClickPendingIntent(R.id.record_end_notification_expanded_share_button,pendingIntentService);
        expandedViews.setOnClickPendingIntent(R.id.record_end_notification_expanded_share_image,pendingIntentService);
        //添加Delete事件-删除
        Intent intentDelete = new Intent(context, DeleteTransparentActivity.class);
        intentDelete.putExtra("type", SCREEN_SHOT);
        PendingIntent pendingIntentDelete = PendingIntent.getActivity(context,0,intentDelete,PendingIntent.FLAG_UPDATE_CURRENT);
        // Likewise, the delete PendingIntent is bound to both the delete_button and the
        // delete_image ids.
        expandedViews.setOnClickPendingIntent(R.id.record_end_notification_expanded_delete_button,pendingIntentDelete);
        expandedViews.setOnClickPendingIntent(R.id.record_end_notification_expanded_delete_image,pendingIntentDelete);
        //设置构建Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContent(collapsedViews);
        builder.setSmallIcon(R.mipmap.notic_icon);
        // Tints with the action-bar colour, as the pre-24 record-end notification does.
        builder.setColor(context.getResources().getColor(R.color.colorActionBarColor));
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        if(isStartRecord){
            builder.setFullScreenIntent(pendingIntent, true);
        }else{
            builder.setContentIntent(pendingIntent);
        }
        builder.setAutoCancel(true);
        Notification notification =  builder.build();
        notification.bigContentView = expandedViews;
        NotificationManager notificationManager =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTICE_ID_RECORD,notification);
        if(isStartRecord == true) {
            Intent intentPhoto = new Intent(Constants.NOTIFY_PHOTO_PAGE);
            context.sendBroadcast(intentPhoto);
        }
    }

    /**
     * 录屏和截屏前的通知栏(高版本)
     * @param context
     * @return notification
     */
    @TargetApi(24)
    private static Notification showHVBeforeRecord(Context context) {
        Notification notification;
        // Builds the pre-recording control notification for API 24+. Record, capture and exit are
        // platform Notification.Action entries with icon 0, while the custom layouts show only the
        // content.
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.simple_notification_collapsed_layout_before_start);
        RemoteViews contentViewBig = new RemoteViews(context.getPackageName(),R.layout.simple_notification_expanded_before_start_layout);
        //前往录屏
        final Intent recordIntent = new Intent(context, TransparentActivity.class);
        // Opens TransparentActivity with no action string, unlike the RECORD branch of send, which
        // sets the start action.
        final PendingIntent recorePendingIntent = PendingIntent.getActivity(context,0,recordIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        //前往截图
        final Intent captureIntent = new Intent(context, ScreenShotActivity.class);
        final PendingIntent capturePendingIntent = PendingIntent.getActivity(context,0,captureIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        //退出
        final Intent diasableServiceIntent = new Intent(EXITACTION);
        final PendingIntent diasableServicePendingIntent = PendingIntent.getBroadcast(context,0,diasableServiceIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context);
        // 点击该条Notification时，启动MainActivity
        Intent launchIntent = new Intent(context, MainActivity.class);
        builder.setContentIntent(PendingIntent.getActivity(context,0,launchIntent,PendingIntent.FLAG_UPDATE_CURRENT));
        // Not ongoing, and auto-cancel is on, so this notification can be swiped away and is
        // removed by a body tap.
        builder.setOngoing(false);
        builder.setSmallIcon(R.mipmap.notic_icon);
        builder.setAutoCancel(true);
        builder.setContent(contentView);
        // Local-only keeps the notification from being bridged to connected devices such as
        // wearables.
        builder.setLocalOnly(true);
        builder.setColor(context.getColor(R.color.colorActionBarColor));
        // The decorated style wraps the custom content in the system header and action row, which
        // is where the three actions appear.
        builder.setStyle(new Notification.DecoratedCustomViewStyle());
        Notification.Action recordAction = new Notification.Action(0, context.getString(R.string.RECORD), recorePendingIntent);
        Notification.Action captureAction = new Notification.Action(0, context.getString(R.string.CAPTURE), capturePendingIntent);
        Notification.Action exitAction = new Notification.Action(0, context.getString(R.string.EXIT), diasableServicePendingIntent);
        builder.addAction(recordAction);
        builder.addAction(captureAction);
        builder.addAction(exitAction);
        notification = builder.build();
        notification.bigContentView = contentViewBig;
        // The large icon is decoded from the app icon resource on every call and assigned after
        // build, next to bigContentView.
        notification.largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_icon);

        NotificationManager notificationManager;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTICE_ID_SCREEN, notification);
        return notification;
    }

    /**
     * 录屏暂停时的通知栏(Paused) （高版本）
     * @param context 上下文
     * @return notification
     */
    @TargetApi(24)
    private static Notification showHVPaused(Context context,boolean isFirst) {
        Notification notification;
        // Builds the paused control notification for API 24+ under NOTICE_ID_SCREEN, with resume,
        // stop and capture actions and a stopped chronometer.
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.simple_notification_collapsed_layout_paused);
        RemoteViews contentViewBig = new RemoteViews(context.getPackageName(),R.layout.simple_notification_expanded_pause_layout);
        //前往截屏
        final Intent capureIntent = new Intent(context, ScreenShotActivity.class);
        final PendingIntent captureImagePendingIntent = PendingIntent.getActivity(context,0,capureIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        /* 设置显示时间 */
        final long currentTime = SystemClock.elapsedRealtime();
        final long time = PreferencesManager.getInstance().getPausedTotalTime();
        // pausedTime is currentTime minus lastTime minus the paused total, so the base becomes
        // lastTime plus the paused total. For example, lastTime 100000 and a paused total of 20000
        // give base 120000; at currentTime 160000 the chronometer reads 40 s.
        long pausedTime = currentTime - PreferencesManager.getInstance().getLastTime() - time;
        // started is false, so the chronometer shows the computed value without ticking while
        // recording is paused.
        contentView.setChronometer(R.id.simple_notification_layout_record_state_time, currentTime - pausedTime, null, false);
        contentViewBig.setChronometer(R.id.simple_notification_layout_record_state_time, currentTime - pausedTime, null, false);
        Notification.Builder builder = new Notification.Builder(context);
        // 点击该条Notification时，启动MainActivity
        Intent launchIntent = new Intent(context, MainActivity.class);
        builder.setContentIntent(PendingIntent.getActivity(context,0,launchIntent,PendingIntent.FLAG_UPDATE_CURRENT));
        // Swipeable, but auto-cancel is off, so tapping the body opens MainActivity without
        // removing the notification.
        builder.setOngoing(false);
        builder.setSmallIcon(R.mipmap.notic_icon);
        builder.setColor(context.getColor(R.color.colorActionBarColor));
        builder.setAutoCancel(false);
        builder.setContent(contentView);
        builder.setStyle(new Notification.DecoratedCustomViewStyle());
        final Intent resumeIntent = new Intent(context,ScreenRecorderService.class);
        // Resume goes to ScreenRecorderService through a service PendingIntent carrying its resume
        // action.
        resumeIntent.setAction("com.serenegiant.service.ScreenRecorderService.ACTION_RESUME");
        final PendingIntent resumePendingIntent = PendingIntent.getService(context,0,resumeIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Action resumeAction = new Notification.Action(0, context.getString(R.string.RESUME), resumePendingIntent);
        final Intent stopIntent = new Intent(context,ScreenRecorderService.class);
        stopIntent.setAction("com.serenegiant.service.ScreenRecorderService.ACTION_STOP");
        final PendingIntent stopPendingIntent = PendingIntent.getActivity(context,0,stopIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Action stopAction = new Notification.Action(0, context.getString(R.string.STOP), stopPendingIntent);
        Notification.Action captureAction = new Notification.Action(0, context.getString(R.string.CAPTURE), captureImagePendingIntent);
        // The actions appear in the order they are added: resume, stop, capture.
        builder.addAction(resumeAction);
        builder.addAction(stopAction);
        builder.addAction(captureAction);
        notification = builder.build();
        notification.bigContentView = contentViewBig;
        notification.largeIcon = BitmapFactory.decodeResource(context.getResources(),R.mipmap.app_icon);
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTICE_ID_SCREEN,notification);
        return notification;
    }

    /**
     * 录屏中的通知栏(Recording) （高版本）
     * @param context 上下文
     * @return notification
     */
    @TargetApi(24)
    private static Notification showHVRecording(Context context, boolean isFirst) {
        Notification notification;
        // Builds the recording control notification for API 24+ under NOTICE_ID_SCREEN, with a
        // ticking chronometer and stop, capture and exit actions.
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.simple_notification_collapsed_layout_recording);
        RemoteViews contentViewBig = new RemoteViews(context.getPackageName(),R.layout.simple_notification_expanded_recording_layout);
        //前往截屏
        final Intent capureIntent = new Intent(context, ScreenShotActivity.class);
        final PendingIntent captureImagePendingIntent = PendingIntent.getActivity(context,0,capureIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        /* 设置显示时间 */
        final long currentTime = SystemClock.elapsedRealtime();
        // Unlike send, this stores currentTime as lastTime whenever the projection is running,
        // without the first-notify check.
        if(MediaProjectionManager.getsInstance(context).isRunning()) {
            PreferencesManager.getInstance().setLastTime(currentTime);
        }
        final long lastTime = PreferencesManager.getInstance().getLastTime();
        long pausedTime = 0;
        // When running and isFirst, lastTime was just set to currentTime, so pausedTime is 0 and
        // the chronometer starts from 00:00. When not running, the base falls back to the stored
        // lastTime.
        if(isFirst) {
            pausedTime = currentTime - lastTime;
        }
        // started is true here whatever isFirst is, so the chronometer always ticks in this
        // notification.
        contentView.setChronometer(R.id.simple_notification_layout_record_state_time, currentTime - pausedTime, null, true);
        contentViewBig.setChronometer(R.id.simple_notification_layout_record_state_time, currentTime - pausedTime, null, true);
        Notification.Builder builder = new Notification.Builder(context);
        // 点击该条Notification时，启动MainActivity
        Intent launchIntent = new Intent(context, MainActivity.class);
        builder.setContentIntent(PendingIntent.getActivity(context,0,launchIntent,PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setOngoing(false);
        builder.setSmallIcon(R.mipmap.notic_icon);
        builder.setAutoCancel(false);
        builder.setColor(context.getResources().getColor(R.color.colorActionBarColor));
        builder.setStyle(new Notification.DecoratedCustomViewStyle());
        builder.setContent(contentView);
        final Intent pauseIntent = new Intent(context,ScreenRecorderService.class);
        pauseIntent.setAction("com.serenegiant.service.ScreenRecorderService.ACTION_PAUSE");
        final PendingIntent pausePendingIntent = PendingIntent.getService(context,0,pauseIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        final Notification.Action pauseAction = new Notification.Action(0, context.getString(R.string.PAUSE), pausePendingIntent);
        final Intent stopIntent = new Intent(context,ScreenService.class);
        stopIntent.setAction(ScreenService.STOPRECORDACTION);
        // Stop goes to ScreenService with the same STOPRECORDACTION used by send.
        final PendingIntent stopPendingIntent = PendingIntent.getService(context,0,stopIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        final Intent exitIntent = new Intent(EXITACTION);
        final PendingIntent exitPendingIntent = PendingIntent.getBroadcast(context,0,exitIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Action stopAction = new Notification.Action(0, context.getString(R.string.STOP), stopPendingIntent);
        Notification.Action captureAction = new Notification.Action(0, context.getString(R.string.CAPTURE), captureImagePendingIntent);
        Notification.Action exitAction = new Notification.Action(0, context.getString(R.string.EXIT), exitPendingIntent);
        // Only stop, capture and exit are added as actions, in that order.
        builder.addAction(stopAction);
        builder.addAction(captureAction);
        builder.addAction(exitAction);
        notification = builder.build();
        notification.bigContentView = contentViewBig;
        notification.largeIcon = BitmapFactory.decodeResource(context.getResources(),R.mipmap.app_icon);
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTICE_ID_SCREEN,notification);
        return notification;
    }

}
