/*
 * Drives recording through MainActivity, TransparentActivity and ScreenService, using the
 * notification bar, the float button and a shake sensor as controls. startApp launches
 * MainActivity and starts the service it asks for. record sets no countdown, grants capture
 * through TransparentActivity and forwards the resulting intent to the service, after which the
 * recorder manager singleton reports running. Tests read the shadow MediaRecorder for the settings
 * used, and notifications 10087 and 10088 for the bar and the end notice. Window and sensor
 * shadows cover the small window and shake handling. setUp fakes free space through ShadowStatFs.
 */
package master.app.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import master.app.screenrecorder.floatWindow.SmallFloatWindow;
import master.app.screenrecorder.manager.MediaProjectionManager;
import master.app.screenrecorder.manager.PreferencesManager;
import master.app.screenrecorder.service.ScreenService;
import master.app.screenrecorder.service.ShareService;
import master.app.screenrecorder.ui.DeleteTransparentActivity;
import master.app.screenrecorder.ui.MainActivity;
import master.app.screenrecorder.ui.TransparentActivity;
import master.app.screenrecorder.utils.Constants;
import master.app.screenrecorder.utils.UiUtils;

/** Start, record, stop, shake to stop and exit. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {

    private Application app;
    private PreferencesManager prefs;
    private MainActivity main;
    /**
     * Controller for the service that startApp starts. Later steps send further intents to this
     * same instance through withIntent.
     */
    private ServiceController<ScreenService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferencesManager.getInstance();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Ample free space, so recording is not refused for lack of room unless a test lowers it.
        freeBlocks(100000);
    }

    @After
    public void tearDown() {
        // Clears the running flag on the shared manager, so a recording left on does not affect
        // what runs after.
        recorderManager().setIsRunning(false);
    }

    @Test
    public void startShowsTabsReadyNotificationPermissionsAndSmallWindow() {
        // Overlay permission is granted, so the small float window can be added.
        ShadowSettings.setCanDrawOverlays(true);
        startApp();
        TabLayout tabs = main.findViewById(R.id.main_page_tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertNotNull(tabs.getTabAt(0).getCustomView().findViewById(R.id.video_tab_text));
        // The service runs in the foreground with notification 10087, which bar() inflates. Before
        // any recording, its text is the ready string.
        assertEquals(10087, shadowOf(service.get()).getLastForegroundNotificationId());
        TextView state = bar().findViewById(R.id.low_version_notification_collapsed_description);
        assertEquals(app.getString(R.string.readytorecord), state.getText().toString());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Request code 100, with RECORD_AUDIO among the requested permissions.
        assertEquals(100, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        assertTrue(smallWindowShown());
        // While idle, the bar's record button opens TransparentActivity.
        bar().findViewById(R.id.low_version_notification_collapsed_record).performClick();
        assertEquals(TransparentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordFromMainButtonCountsDownAndRecordsWithTheSettings() throws Exception {
        // Each setting is matched by an assertion below: 8Mps gives the bit rate, 60FPS the frame
        // rate, the check box the microphone source, and Horizontal screen the swapped sides and
        // rotation.
        prefs.setVideoQuality("8Mps");
        prefs.setVideoFPS("60FPS");
        prefs.setCheckBoxStatus(true);
        prefs.setScreenDirection("Horizontal screen");
        startApp();
        main.findViewById(R.id.main_page_float_button).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        TransparentActivity transparent = Robolectric.buildActivity(TransparentActivity.class, open).setup().get();
        // Capture is granted before the result arrives. The result answers the activity that
        // TransparentActivity started for result.
        TestSupport.grant();
        shadowOf(transparent).receiveResult(shadowOf(transparent).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        ImageView count = transparent.findViewById(R.id.count_down);
        // Polls up to 100 times, 10 ms apart, until the countdown image appears; its first image
        // is count_3.
        for (int i = 0; i < 100 && count.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(R.mipmap.count_3, resId(count));
        // Advancing 3.2 s takes the clock past the countdown. The activity then finishes and asks
        // the service to record.
        ShadowLooper.idleMainLooper(3200, TimeUnit.MILLISECONDS);
        assertTrue(transparent.isFinishing());
        Intent record = shadowOf(app).getNextStartedService();
        assertEquals(ScreenService.RECORDACTION, record.getAction());
        // Start ids rise with each command to the same service: 1 at start, 2 for recording.
        service.withIntent(record).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowMediaRecorder recorder = shadowOf(recorderManager().mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // 8Mps becomes 8 × 1024 × 1024 = 8388608 bit/s.
        assertEquals(8 * 1024 * 1024, recorder.getVideoEncodingBitRate());
        assertEquals(60, recorder.getVideoFrameRate());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        // Horizontal screen swaps the sides, so video width is the screen height and video height
        // the screen width. Rotation 90 is read from the private mRotation field.
        assertEquals(UiUtils.getScreenHeightPixels(), recorder.getVideoWidth());
        assertEquals(UiUtils.getScreenWidthPixels(), recorder.getVideoHeight());
        assertEquals(90, (int) ReflectionHelpers.getField(recorderManager(), "mRotation"));
        assertEquals(Constants.RECORD_SCREEN_VIDEO_PATH + prefs.getVideoName(), recorder.getOutputPath());
        Chronometer time = bar().findViewById(R.id.low_version_notification_collapsed_time);
        assertEquals(View.VISIBLE, time.getVisibility());
        // The chronometer has been started, as read from its private mStarted field.
        assertTrue((Boolean) ReflectionHelpers.getField(time, "mStarted"));
        assertEquals(R.mipmap.main_page_float_button_stop, resId(main.findViewById(R.id.main_page_float_button)));
    }

    @Test
    public void autoSettingsRecordFiveMbpsThirtyFpsSilentPortrait() {
        startApp();
        record();
        ShadowMediaRecorder recorder = shadowOf(recorderManager().mediaRecorder);
        // With defaults the bit rate is 5 × 1024 × 1024 = 5242880 at 30 frames, with no microphone
        // and the screen's own width and height.
        assertEquals(5 * 1024 * 1024, recorder.getVideoEncodingBitRate());
        assertEquals(30, recorder.getVideoFrameRate());
        assertFalse(recorder.getAudioSource() == MediaRecorder.AudioSource.MIC);
        assertEquals(UiUtils.getScreenWidthPixels(), recorder.getVideoWidth());
        assertEquals(UiUtils.getScreenHeightPixels(), recorder.getVideoHeight());
    }

    @Test
    public void underHundredMegabytesShowsLowMemoryDialogAndAsksNoCapture() {
        // 104857600 is 100 × 1024 × 1024 bytes. One block fewer than that many blocks leaves free
        // space just under it, so the low memory dialog shows and no capture is requested.
        freeBlocks(104857600 / ShadowStatFs.BLOCK_SIZE - 1);
        TransparentActivity low = Robolectric.buildActivity(TransparentActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(low).getNextStartedActivityForResult());
        dialog.findViewById(R.id.low_memory_dialog_button).performClick();
        assertTrue(low.isFinishing());

        // Exactly the quotient in blocks is enough, so capture is requested.
        freeBlocks(104857600 / ShadowStatFs.BLOCK_SIZE);
        TransparentActivity enough = Robolectric.buildActivity(TransparentActivity.class).setup().get();
        assertNotNull(shadowOf(enough).getNextStartedActivityForResult());
    }

    @Test
    public void stopFromMainButtonPostsRecordEndNotificationReloadsListAndShowsShakeHint() throws Exception {
        startApp();
        record();
        String url = prefs.getVideoUrl();
        // Gives the recorded path 64 bytes, 320×470 metadata and a frame, so the end notification
        // has something to read.
        try (FileOutputStream out = new FileOutputStream(url)) {
            out.write(new byte[64]);
        }
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "470");
        ShadowMediaMetadataRetriever.addFrame(url, 0, Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        ShadowMediaRecorder recorder = shadowOf(recorderManager().mediaRecorder);
        // Tapping the float button while recording stops it and releases the recorder at once.
        main.findViewById(R.id.main_page_float_button).performClick();
        assertFalse(recorderManager().isRunning());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        Notification end = await(10088);
        View big = end.bigContentView.apply(app, null);
        ImageView thumb = big.findViewById(R.id.high_version_record_end_notification_expanded_imageview);
        assertNotNull(thumb.getDrawable());
        ImageView small = end.contentView.apply(app, null).findViewById(R.id.record_end_notification_collapsed_imageview);
        assertNotNull(small.getDrawable());
        big.findViewById(R.id.record_end_notification_expanded_share_button).performClick();
        Intent share = shadowOf(app).getNextStartedService();
        assertEquals(ShareService.class.getName(), share.getComponent().getClassName());
        assertEquals(url, share.getStringExtra("share_file"));
        big.findViewById(R.id.record_end_notification_expanded_delete_button).performClick();
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(DeleteTransparentActivity.class.getName(), delete.getComponent().getClassName());
        // The delete intent carries type 103.
        assertEquals(103, delete.getIntExtra("type", 0));

        ListView list = main.findViewById(R.id.list_view);
        // The video list reloads after the stop; polls up to 100 times, 50 ms apart, for a
        // non-empty adapter.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The new video is the list's first row.
        assertEquals(prefs.getVideoName(), list.getAdapter().getItem(0));
        // With no stored count, the stop shows the shake hint dialog.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertNotNull(hint.findViewById(R.id.shake_to_stop_dialog_layout_I_Know));
    }

    @Test
    public void stopAfterAScreenshotReleasesTheRecordingDisplay() {
        startApp();
        record();
        // A screenshot is taken mid-recording and the recording is then stopped. No display named
        // MainScreen may remain afterwards.
        service.withIntent(new Intent(app, ScreenService.class).setAction(ScreenService.SHOTACTION)).startCommand(0, 3);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        service.withIntent(new Intent(app, ScreenService.class).setAction(ScreenService.STOPRECORDACTION)).startCommand(0, 4);
        assertTrue(Arrays.stream(app.getSystemService(DisplayManager.class).getDisplays())
                .noneMatch(d -> d.getName().equals("MainScreen")));
    }

    @Test
    public void notificationStopEndsRecordingWithoutShakeHintAfterTheFirstTime() {
        // A stored count of 1 makes the stop skip the shake hint.
        prefs.setShowShakeDialogTime(1);
        startApp();
        record();
        // While recording, the bar's record button sends STOPRECORDACTION.
        bar().findViewById(R.id.low_version_notification_collapsed_record).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ScreenService.STOPRECORDACTION, stop.getAction());
        service.withIntent(stop).startCommand(0, 3);
        assertFalse(recorderManager().isRunning());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void shakeWhileRecordingStopsAndVibrates() {
        Sensor accelerometer = addAccelerometer();
        startApp();
        record();
        // With x at 0 and z at 9.8, y at 19.5 stops the recording; the stop comes with a 1000 ms
        // vibration.
        shake(accelerometer, 19.5f);
        assertFalse(recorderManager().isRunning());
        assertEquals(1000, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void shakeStopsNothingWhenIdleOrNotOverNineteen() {
        Sensor accelerometer = addAccelerometer();
        startApp();
        // A shake while idle does nothing, and while recording y at 19 is not enough to stop.
        shake(accelerometer, 30f);
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        record();
        shake(accelerometer, 19f);
        assertTrue(recorderManager().isRunning());
    }

    @Test
    public void shakeSettingOffListensToNoSensor() {
        addAccelerometer();
        prefs.setIsShakeOpened(false);
        startApp();
        // With shake turned off, no sensor listener is registered at all, even though an
        // accelerometer exists.
        assertTrue(shadowOf(app.getSystemService(SensorManager.class)).getListeners().isEmpty());
    }

    @Test
    public void exitFromNotificationStopsRecordingRemovesWindowsAndFinishesScreens() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        startApp();
        record();
        ShadowMediaRecorder recorder = shadowOf(recorderManager().mediaRecorder);
        // Waits up to 200 × 10 ms for notification 10087 to be replaced by a newer post before
        // clicking its bar.
        Notification blink = notification(10087);
        for (int i = 0; i < 200 && notification(10087) == blink; i++) {
            Thread.sleep(10);
        }
        // Exit stops and releases the recorder, removes the small window and leaves the
        // foreground. It also cancels notification 10087 and finishes MainActivity.
        bar().findViewById(R.id.low_version_notification_collapsed_exit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recorderManager().isRunning());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertFalse(smallWindowShown());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNull(notification(10087));
        assertTrue(main.isFinishing());
    }

    private void startApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service intent is the one MainActivity started; it runs with start id 1.
        service = Robolectric.buildService(ScreenService.class, shadowOf(main).getNextStartedService()).create()
                .startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void record() {
        prefs.setCountdown("No countdown");
        TransparentActivity transparent = Robolectric.buildActivity(TransparentActivity.class).setup().get();
        TestSupport.grant();
        shadowOf(transparent).receiveResult(shadowOf(transparent).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        // 200 ms of main looper time lets TransparentActivity send its record request, which the
        // next line forwards to the service with start id 2.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(recorderManager().isRunning());
    }

    private MediaProjectionManager recorderManager() {
        return MediaProjectionManager.getsInstance(app);
    }

    private void freeBlocks(int blocks) {
        // The data directory gets blocks as total, free and available, while external storage gets
        // none. The tests therefore depend only on the data directory's figure.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 0, 0, 0);
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /**
     * Each call inflates a new view from the current notification 10087, so clicks go to its
     * latest content.
     */
    private View bar() {
        return notification(10087).contentView.apply(app, null);
    }

    /**
     * Polls up to 100 times, 50 ms apart, idling the main looper; returns null if nothing was
     * posted.
     */
    private Notification await(int id) throws InterruptedException {
        for (int i = 0; i < 100 && notification(id) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return notification(id);
    }

    private static int resId(ImageView view) {
        // The resource id the drawable was created from, as recorded by its shadow.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * True when any view added to the window manager is a SmallFloatWindow.
     */
    private boolean smallWindowShown() {
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view instanceof SmallFloatWindow) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests add it before startApp, so the sensor is present when listeners register.
     */
    private Sensor addAccelerometer() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
        return sensor;
    }

    /**
     * Sends values (0, value, 9.8) to every registered listener.
     */
    private void shake(Sensor sensor, float value) {
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{0f, value, 9.8f}).build());
    }
}
