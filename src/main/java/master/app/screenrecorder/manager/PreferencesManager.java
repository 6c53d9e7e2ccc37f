/*
 * Keeps the app's settings and the latest file paths in a private SharedPreferences file and
 * exposes it through a process-wide singleton. initializeInstance or getInstance(Context) must run
 * before the no-argument getInstance, which throws until then. Each getter returns a fixed default
 * when its key is missing. The setLastTime, setFirstStartTime, setLastCleanedTime and
 * setLastLockscreenFullADTime setters and remove() write asynchronously with apply(), and every
 * other setter writes synchronously with commit().
 */
package master.app.screenrecorder.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Description: 本地存储管理类
 */

public class PreferencesManager {

    /**
     * The name of the preferences file; every key below lives in it.
     */
    private static final String PREF_NAME = "global_config";
    private static PreferencesManager sInstance;
    private final SharedPreferences mPref;

    private PreferencesManager(Context context) {
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Must call this method before {@link #getInstance()}
     *
     */
    public static synchronized void initializeInstance(Context context) {
        // Only the first context is used, and later calls do nothing.
        if (sInstance == null) {
            sInstance = new PreferencesManager(context);
        }
    }

    /**
     * Get singleton instance of PreferencesManager, creating it if needed.
     *
     */
    public static synchronized PreferencesManager getInstance(Context context) {
        // Creates the instance if it is missing, so it can be used without calling
        // initializeInstance first.
        if (sInstance == null) {
            sInstance = new PreferencesManager(context);
        }

        return sInstance;
    }

    /**
     * Get singleton instance of PreferencesManager. Make sure {@link #initializeInstance(Context)}
     * is called before using this method.
     *
     */
    public static synchronized PreferencesManager getInstance() {
        // Throws IllegalStateException until one of the context-taking methods has run.
        if (sInstance == null) {
            throw new IllegalStateException(PreferencesManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return sInstance;
    }

    public void remove(final String key) {
        mPref.edit().remove(key).apply();
    }

    public boolean clear() {
       // Returns whether the synchronous commit wrote the change.
       return mPref.edit().clear().commit();
    }


    public long getLastTime() {
        return mPref.getLong("last_time", 0);
    }

    public void setLastTime(long time) {
        mPref.edit().putLong("last_time", time).apply();
    }

    public long getFirstStartTime() {
        return mPref.getLong("first_start_time", 0);
    }

    public void setFirstStartTime(long time) {
        mPref.edit().putLong("first_start_time", time).apply();
    }

    public long getLastCleanedTime() {
        return mPref.getLong("last_cleaned_time", 0);
    }

    public void setLastCleanedTime(long time) {
        mPref.edit().putLong("last_cleaned_time", time).apply();
    }

    public long getLastLockscreenFullADTime() {
        return mPref.getLong("last_lockscreen_full_ad_time", 0);
    }

    public void setLastLockscreenFullADTime(long time) {
        mPref.edit().putLong("last_lockscreen_full_ad_time", time).apply();
    }

    //设置选中视频质量
    public void setVideoQuality(String quality) {
        mPref.edit().putString("video_quality",quality).commit();
    }

    //获取选中视频质量
    public String getVideoQuality() {
        // The recorder reads a value such as "8Mps" as 8 megabits; the default "Auto" has no "Mps"
        // and falls back to 5.
        return mPref.getString("video_quality", "Auto");
    }

    //设置选中视频分辨率
    public void setVideoResolution(String resolution) {
        mPref.edit().putString("video_resolution",resolution).commit();
    }

    //获取选中视频分辨率
    public String getVideoResolution() {
        return mPref.getString("video_resolution", "1080p");
    }

    //设置选中视频帧数
    public void setVideoFPS(String fps) {
        mPref.edit().putString("video_fps",fps).commit();
    }

    //获取选中视频帧数
    public String getVideoFPS() {
        // The recorder reads a value such as "60FPS" as 60; the default "Auto" falls back to 30.
        return mPref.getString("video_fps", "Auto");
    }

    //设置倒计时
    public void setCountdown(String countdown) {
        mPref.edit().putString("video_countdown",countdown).commit();
    }

    //获取倒计时
    public String getCountdown() {
        return mPref.getString("video_countdown", "3s");
    }

    //设置是否录制声音
    public void setCheckBoxStatus(boolean status) {
        mPref.edit().putBoolean("video_check",status).commit();
    }

    //获取是否录制声音
    public boolean getCheckBoxStatus() {
        // false by default, so video is recorded without the microphone unless this is turned on.
        return mPref.getBoolean("video_check", false);
    }

    /**
     * 视频存储路径
     *
     * @param url
     */
    public void setVideoUrl(String url) {
        mPref.edit().putString("video_url",url).commit();
    }

    public String getVideoUrl() {
        // null until a recording has been prepared.
        return mPref.getString("video_url", null);
    }
    /**
     * 图片存储路径
     *
     * @param url
     */
    public void setPhotoUrl(String url) {
        mPref.edit().putString("photo_url",url).commit();
    }

    public String getPhotoUrl() {
        // null until a screenshot has been saved.
        return mPref.getString("photo_url", null);
    }

    public void setPhotoName(String url) {
        mPref.edit().putString("photo_name",url).commit();
    }

    public String getPhotoName() {
        return mPref.getString("photo_name", null);
    }

    /**
     * 视频存储名称
     *
     * @param name
     */
    public void setVideoName(String name) {
        mPref.edit().putString("video_name",name).commit();
    }

    public String getVideoName() {
        return mPref.getString("video_name", null);
    }

    //是否在屏幕展示
    public void setVideoPop(boolean isPop) {
        mPref.edit().putBoolean("video_pop",isPop).commit();
    }

    public boolean isVideoPopShow() {
        return mPref.getBoolean("video_pop", false);
    }

    //是否摇一摇停止录屏
    public boolean isShakeOpened() {
        return mPref.getBoolean("shake_to_stop_record", true);
    }

    public void setIsShakeOpened(boolean isShakeOpened) {
        mPref.edit().putBoolean("shake_to_stop_record", isShakeOpened).commit();
    }

    public void setIsShowFloatWindow(boolean isPop) {
        mPref.edit().putBoolean("show_floatWindow",isPop).commit();
    }

    //是否显示悬浮窗
    public boolean getIsShowFloatWindow() {
        // true by default, so the floating window is recreated on start and stop unless it is
        // turned off.
        return mPref.getBoolean("show_floatWindow", true);
    }

    //设置录屏屏幕方向
    public void setScreenDirection(String shot) {
        mPref.edit().putString("screen_direction",shot).commit();
    }

    //获取录屏屏幕方向
    public String getScreenDirection() {
        // Only "Vertical screen" and "Horizontal screen" change the recording size.
        return mPref.getString("screen_direction", "Vertical screen");
    }

    //记录暂停的时间
    public void setPauseTime(long pauseTime) {
        mPref.edit().putLong("pauseTime", pauseTime).commit();
    }

    //获取暂停的时间
    public long getPauseTime() {
        return mPref.getLong("pauseTime", 0);
    }

    //记录恢复的时间
    public void setResumeTime(long resumeTime) {
        mPref.edit().putLong("resumeTime", resumeTime).commit();
    }

    //获取恢复的时间
    public long getResumtTime() {
        // Reads the same "resumeTime" key that setResumeTime writes.
        return mPref.getLong("resumeTime", 0);
    }

    //记录总的暂停时长
    public void setPausedTotalTime(long totalTime) {
        mPref.edit().putLong("pausedTotalTime", totalTime).commit();
    }

    //获取总的暂停时长
    public long getPausedTotalTime() {
        return mPref.getLong("pausedTotalTime", 0);
    }

    public void setShowShakeDialogTime(long showShakeDialogTime) {
        mPref.edit().putLong("showShakeDialogTime", showShakeDialogTime).commit();
    }

    public long getShowShakeDialogTime() {
        // A stored 0, the default, makes stopRecord show the shake dialog.
        return mPref.getLong("showShakeDialogTime", 0);
    }

    //视频是否有更改
    public boolean isVideoChanged() {
        return mPref.getBoolean("video_changed", false);
    }

    public void setVideoChanged(boolean isChanged) {
        // Set to true by stopRecord after each recording ends.
        mPref.edit().putBoolean("video_changed", isChanged).commit();
    }

    //图片是否更改
    public boolean isPictureChanged() {
        return mPref.getBoolean("picture_changed", false);
    }

    public void setPictureChanged(boolean isChanged) {
        mPref.edit().putBoolean("picture_changed", isChanged).commit();
    }


}
