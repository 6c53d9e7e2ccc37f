/*
 * Robolectric tests of the floating controls that ScreenService adds. The small window docks to a
 * screen edge, and a tap replaces it with a big menu window laid out for that side. setUp grants
 * overlay permission, starts the service and records the display size. The helpers find windows
 * through the shadow window manager, dispatch touches and advance the main looper 50 ms after each
 * one, and press menu buttons. After each button press they assert the menu has closed and return
 * whichever service or activity was started. Tests cover docking left, right and bottom, the
 * record, shot, gallery and exit buttons, and the menu folding back on its own.
 */
package master.app.screenrecorder.floatWindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

import master.app.screenrecorder.AppApplication;
import master.app.screenrecorder.R;
import master.app.screenrecorder.TestSupport;
import master.app.screenrecorder.manager.MediaProjectionManager;
import master.app.screenrecorder.service.ScreenService;
import master.app.screenrecorder.ui.MainActivity;
import master.app.screenrecorder.ui.ScreenShotActivity;
import master.app.screenrecorder.ui.TransparentActivity;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    private Application mApp;
    private WindowManager mWindowManager;
    private int mWidth;
    private int mHeight;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // mOrientation is static, so it is put back to 0 before each test.
        BigFloatWindow.mOrientation = 0;
        mApp = AppApplication.getInstance();
        mWindowManager = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
        // The display size in pixels serves as the right and bottom docking edges in the position
        // checks.
        mWidth = mWindowManager.getDefaultDisplay().getWidth();
        mHeight = mWindowManager.getDefaultDisplay().getHeight();
        // Overlay permission must be granted for the service to add its windows.
        ShadowSettings.setCanDrawOverlays(true);
        // Starting the service with start id 1 adds the small window that every test begins from.
        Robolectric.buildService(ScreenService.class, new Intent()).create().startCommand(0, 1);
    }

    /**
     * Every view currently added through the window manager.
     */
    private List<View> views() {
        return ((ShadowWindowManagerImpl) shadowOf(mWindowManager)).getViews();
    }

    /**
     * Returns the first attached SmallFloatWindow, or null when none is attached, as while the
     * menu is open.
     */
    private SmallFloatWindow small() {
        for (View view : views()) {
            if (view instanceof SmallFloatWindow) {
                return (SmallFloatWindow) view;
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Advances the main looper 50 ms so delayed handlers posted by the touch have run before
        // the next event.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /**
     * Down at (0,0), a move to (x,y) and up at the same point: a drag that ends where the docking
     * decision is made.
     */
    private SmallFloatWindow dragTo(float x, float y) {
        SmallFloatWindow window = small();
        touch(window, MotionEvent.ACTION_DOWN, 0, 0);
        touch(window, MotionEvent.ACTION_MOVE, x, y);
        touch(window, MotionEvent.ACTION_UP, x, y);
        return window;
    }

    /**
     * Down and up at the same point count as a tap. The small window must disappear, and the big
     * menu that replaced it is returned.
     */
    private BigFloatWindow tap() {
        SmallFloatWindow window = small();
        touch(window, MotionEvent.ACTION_DOWN, 5, 5);
        touch(window, MotionEvent.ACTION_UP, 5, 5);
        assertNull(small());
        return FloatWindowManager.mBigFloatWindow;
    }

    /**
     * Every menu button must close the menu. A started service is checked first, and when there is
     * none the started activity is returned.
     */
    private Intent click(int id) {
        FloatWindowManager.mBigFloatWindow.findViewById(id).performClick();
        assertNull(FloatWindowManager.mBigFloatWindow);
        Intent started = shadowOf(mApp).getNextStartedService();
        return started != null ? started : shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void releasedWindowDocksLeftAndTapOpensLeftMenuWhoseGalleryOpensMain() {
        // The small window starts docked at the right edge; released at x=40 it snaps to x=0.
        assertEquals(mWidth, small().mParams.x);
        assertEquals(0, dragTo(40, 200).mParams.x);

        BigFloatWindow big = tap();
        assertNotNull(big.findViewById(R.id.big_float_window_left));
        assertTrue(views().contains(big));

        Intent gallery = click(R.id.big_float_gallery_left);
        assertEquals(MainActivity.class.getName(), gallery.getComponent().getClassName());
        assertNotNull(small());
    }

    @Test
    public void docksRightOrBottomAndOpensMenuOnThatSide() {
        // Released 40 px from the right edge, it snaps to x = width.
        SmallFloatWindow right = dragTo(mWidth - 40, 200);
        assertEquals(mWidth, right.mParams.x);
        assertNotNull(tap().findViewById(R.id.big_float_window_right));
        click(R.id.big_float_button_right);

        // Released 20 px above the bottom at mid width, it snaps to y = height and keeps x at
        // width/2, so it docks to the nearest edge.
        SmallFloatWindow bottom = dragTo(mWidth / 2, mHeight - 20);
        assertEquals(mHeight, bottom.mParams.y);
        assertEquals(mWidth / 2, bottom.mParams.x);
        assertNotNull(tap().findViewById(R.id.big_float_window_bottom));
        click(R.id.big_float_button_bottom);
        assertNotNull(small());
    }

    @Test
    public void recordButtonStartsOrStopsRecording() {
        tap();
        Intent record = click(R.id.big_float_recorder_right);
        assertEquals(TransparentActivity.class.getName(), record.getComponent().getClassName());

        // With recording marked as running, the same button sends STOPRECORDACTION to the service
        // instead of opening TransparentActivity.
        MediaProjectionManager.getsInstance(mApp).setIsRunning(true);
        tap();
        Intent stop = click(R.id.big_float_recorder_right);
        assertEquals(ScreenService.STOPRECORDACTION, stop.getAction());
    }

    @Test
    public void shotOpensScreenShotActivityAndExitBroadcastsAndRemovesWindows() {
        tap();
        Intent shot = click(R.id.big_float_shot_right);
        assertEquals(ScreenShotActivity.class.getName(), shot.getComponent().getClassName());

        tap();
        // Exit must remove every window and send the "master.app.exit_24" broadcast.
        click(R.id.big_float_exit_right);
        assertTrue(views().isEmpty());
        assertTrue(shadowOf(mApp).getBroadcastIntents().stream()
                .anyMatch(i -> "master.app.exit_24".equals(i.getAction())));
    }

    @Test
    public void untouchedMenuFoldsBackAfterFourSeconds() throws Exception {
        tap();
        // Real sleeps are used here instead of advancing the looper clock. After 3 s the menu must
        // still be open, and the loop then checks every 100 ms, for up to 4 s more, until it folds
        // back.
        Thread.sleep(3000);
        ShadowLooper.idleMainLooper();
        assertNotNull(FloatWindowManager.mBigFloatWindow);
        for (int i = 0; i < 40 && FloatWindowManager.mBigFloatWindow != null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertNull(FloatWindowManager.mBigFloatWindow);
        assertNotNull(small());
    }
}
