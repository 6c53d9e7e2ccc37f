package master.app.screenrecorder.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import master.app.screenrecorder.service.ShareService;

/**
 * File helpers for the video and screenshot folders.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Name of the picture the viewer deleted last; ScreenShotFragment removes it from its list and
     * clears it.
     */
    public static String deletePhoto;

    /**
     * Deletes the file and its thumbnail. A path that does not exist is skipped.
     */
    public static void deleteVideoFile(String file, String thumbnail) {
        deleteFile(file);
        deleteFile(thumbnail);
    }

    private static void deleteFile(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            Logger.w(TAG, "cannot delete " + path);
        }
    }

    /**
     * Free bytes on the internal data partition.
     */
    public static long getAvailableInternalMemorySize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return statFs.getAvailableBytes();
    }

    /**
     * Free bytes on external storage, 0 when it is not mounted.
     */
    public static long getAvailableExternalMemorySize() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBytes();
    }

    /**
     * 截屏文件夹, created if missing. Ends with File.separator, like every path in Constants.
     */
    public static String getScreenShots(Context context) {
        File dir = new File(Constants.SHOT_SCREEN_PICTURE_PATH);
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.w(TAG, "cannot create " + Constants.SHOT_SCREEN_PICTURE_PATH);
        }
        return Constants.SHOT_SCREEN_PICTURE_PATH;
    }

    /**
     * A new PNG path in the screenshot folder, such as ".../Screenshot_2024-05-01-13-45-07.png".
     * Characters 11 to 20 of the name are the date (ScreenShotFragment groups by them).
     */
    public static String getScreenShotsName(Context context) {
        String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
        return getScreenShots(context) + "Screenshot_" + time + ".png";
    }

    /**
     * Shares the file through ShareService; type "video" shares it as video, any other as image.
     */
    public static void shareFile(Context context, String path, String type) {
        Intent intent = new Intent(context, ShareService.class);
        intent.putExtra("share_file", path);
        intent.putExtra("share_type", type);
        context.startService(intent);
    }
}
