/*
 * Checks the screenshot path under Robolectric, from the capture request in ScreenShotActivity to
 * the saved PNG, its preview, the notification and the broadcast. On approval the activity
 * finishes and starts ScreenService with SHOTACTION. The service reads a frame drawn onto the
 * projection's ImageReader surface, saves it under Constants.SHOT_SCREEN_PICTURE_PATH and reopens
 * ScreenShotActivity with a "screen" extra to show it. The second test shows that a refused
 * request or a missing projection produces nothing.
 */
package master.app.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import master.app.screenrecorder.manager.MediaProjectionManager;
import master.app.screenrecorder.manager.PreferencesManager;
import master.app.screenrecorder.service.ScreenService;
import master.app.screenrecorder.ui.ScreenShotActivity;
import master.app.screenrecorder.utils.Constants;

/**
 * Native graphics mode draws and decodes real pixels, so the green drawn onto the reader's surface
 * can be read back from the saved file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenShotJobTest {

    @Before
    public void setUp() throws Exception {
        // Static singletons survive between tests in one sandbox, so MediaProjectionManager would
        // otherwise keep an earlier test's projection.
        TestSupport.resetSingletons();
    }

    @Test
    public void screenshotIsSavedShownAndNotified() throws Exception {
        Application app = AppApplication.getInstance();
        // The service needs a projection before it starts; without one it starts no activity, as
        // the second test shows.
        TestSupport.grant();
        Activity asking = Robolectric.buildActivity(ScreenShotActivity.class).setup().get();
        Intent request = shadowOf(asking).getNextStartedActivityForResult().intent;
        // Answering the permission request with RESULT_OK should finish the asking activity and
        // start the shot service.
        shadowOf(asking).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertTrue(asking.isFinishing());

        Intent shot = shadowOf(app).getNextStartedService();
        assertEquals(ScreenService.SHOTACTION, shot.getAction());
        // Idling after startCommand lets the service create its virtual display and ImageReader
        // before the test draws a frame.
        Robolectric.buildService(ScreenService.class, shot).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        Surface surface = MediaProjectionManager.getsInstance(app).mImageReader.getSurface();
        // Drawing a solid colour to the reader's surface stands for the captured screen content.
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(Color.GREEN);
        surface.unlockCanvasAndPost(canvas);
        ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);

        Intent show = null;
        // Saving happens off the main thread, so this polls up to 100 times with 50 ms sleeps. Any
        // started activity without a "screen" extra is discarded.
        for (int i = 0; i < 100 && show == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            show = shadowOf(app).getNextStartedActivity();
            if (show != null && show.getStringExtra("screen") == null) {
                show = null;
            }
        }
        assertNotNull(show);
        assertEquals("screen_shot", show.getStringExtra("screen"));
        // Only the default display should remain, which means the capture's virtual display has
        // been released after the shot.
        assertEquals(1, app.getSystemService(DisplayManager.class).getDisplays().length);
        String path = PreferencesManager.getInstance().getPhotoUrl();
        // The name must be "Screenshot_", four digits, five dash-separated two-digit fields and
        // ".png".
        assertTrue(path, new File(path).getName().matches("Screenshot_\\d{4}(-\\d\\d){5}\\.png"));
        // The expected path ends with a separator, so one is appended to the parent folder before
        // comparing.
        assertEquals(Constants.SHOT_SCREEN_PICTURE_PATH, new File(path).getParent() + File.separator);
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(Color.GREEN, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));

        ActivityController<ScreenShotActivity> controller = Robolectric.buildActivity(ScreenShotActivity.class, show);
        Activity shown = controller.create().get();
        ViewGroup decor = (ViewGroup) shown.getWindow().getDecorView();
        // The preview ImageView is the decor view's last child. A width equal to the bitmap's
        // shows that the saved file is what is displayed.
        ImageView frame = (ImageView) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(saved.getWidth(), frame.getDrawable().getIntrinsicWidth());
        assertFalse(shown.isFinishing());
        controller.start().resume();
        // Once resumed, the preview finishes by itself within 600 ms of main-looper time.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(shown.isFinishing());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(10088));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> Constants.NOTIFY_PHOTO_PAGE.equals(i.getAction())));
    }

    @Test
    public void refusedCaptureOrMissingProjectionTakesNoScreenshot() {
        Activity asking = Robolectric.buildActivity(ScreenShotActivity.class).setup().get();
        Intent request = shadowOf(asking).getNextStartedActivityForResult().intent;
        shadowOf(asking).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(asking.isFinishing());
        // A cancelled request must not start the shot service.
        assertNull(shadowOf(AppApplication.getInstance()).getNextStartedService());

        // Clearing earlier starts means the final check sees only activities that the service
        // started.
        shadowOf(AppApplication.getInstance()).clearNextStartedActivities();
        Intent shot = new Intent(AppApplication.getInstance(), ScreenService.class).setAction(ScreenService.SHOTACTION);
        Robolectric.buildService(ScreenService.class, shot).create().startCommand(0, 1);
        // setUp dropped any projection, so the service finds none and must start no preview
        // activity.
        ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(AppApplication.getInstance()).getNextStartedActivity());
    }
}
