/*
 * Holds the app's storage paths, each nested under one folder at the root of external storage,
 * plus the action strings for data refresh, long clicks and starting or stopping recording.
 */
package master.app.screenrecorder.utils;

import android.os.Environment;

import java.io.File;

/*
 * File Paths
 */
public class Constants {
    //文件夹
    public static String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ScreenRecordMaster" + File.separator;
    /**
     * Every path ends with a separator so names can be appended directly, e.g.
     * RECORD_SCREEN_VIDEO_PATH + "a.mp4" gives the external storage root, then
     * ScreenRecordMaster/RecordVideo/a.mp4.
     */
    public static String RECORD_SCREEN_VIDEO_PATH = FILE_PATH + "RecordVideo" + File.separator;
    public static String EDITED_VIDEO_PATH = FILE_PATH + "EditedVideo" + File.separator ;
    /**
     * Derived paths are computed once when the class loads, so reassigning FILE_PATH later does
     * not move them.
     */
    public static String RECORD_SCREEN_THUMB_PATH = RECORD_SCREEN_VIDEO_PATH + ".thumb" + File.separator;
    public static String SHOT_SCREEN_PICTURE_PATH = FILE_PATH + "Screenshots" + File.separator;
    public static String SHOT_PICTURE_THUMB_PATH = SHOT_SCREEN_PICTURE_PATH + ".thumb" + File.separator;
    /**
     * The manifest's FileProvider, which hands the files under FILE_PATH to other apps as content Uris.
     */
    public static String FILE_PROVIDER_AUTHORITY = "master.app.screenrecorder.fileprovider";

    //action
    public static String NOTIFYDATA_ACTION = "master.app.screenrecorder.notifyData";
    public static String NOTIFY_VIDEO_PAGE = "master.app.screenrecorder.notifyvideo";
    public static String NOTIFY_PHOTO_PAGE = "master.app.screenrecorder.notifyphoto";
    public static String LONGCLICK_ACTION = "master.app.screenrecorder.longclick";

    //录屏
    public static String RECORDACTION = "master.app.screenrecorder.startrecord";
    public static String RECORDENDACTION = "master.app.screenrecorder.stoprecord";
}
