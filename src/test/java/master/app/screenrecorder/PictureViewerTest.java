/*
 * Tests ShowPictureActivity, which shows one screenshot with top and bottom bars and share, info
 * and delete buttons. The picture comes from the picture_path extra, read from the screenshot
 * folder. With no extra, it is the bitmap just captured, paired with the photo name stored in
 * PreferencesManager. Setup reuses PhotoTabTest's storage helpers and writes NAME as a 40×60 PNG.
 * The delete test also runs the MainActivity photo tab to see the deletion reach it.
 */
package master.app.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import master.app.screenrecorder.manager.PreferencesManager;
import master.app.screenrecorder.service.ShareService;
import master.app.screenrecorder.ui.MainActivity;
import master.app.screenrecorder.ui.ShowPictureActivity;
import master.app.screenrecorder.utils.Constants;
import master.app.screenrecorder.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureViewerTest {

    private static final String NAME = "Screenshot_2024-05-01-10-00-00.png";
    private static final String OTHER = "Screenshot_2024-05-02-10-00-00.png";

    @Before
    public void setUp() throws Exception {
        PhotoTabTest.emptyStorage();
        // FileUtils.deletePhoto is static and outlives a single test, so it is cleared here.
        FileUtils.deletePhoto = null;
        PhotoTabTest.writePng(NAME);
    }

    /**
     * With a null name, no picture_path extra is put on the intent.
     */
    private ShowPictureActivity open(String name) {
        Intent intent = new Intent();
        if (name != null) {
            intent.putExtra("picture_path", name);
        }
        return Robolectric.buildActivity(ShowPictureActivity.class, intent).setup().get();
    }

    /**
     * Sends a down and an up at the view's centre, 50 ms apart. The main looper is then advanced
     * 500 ms, so work posted with a delay up to then has run.
     */
    private static void tapPhoto(View photo) {
        long t = SystemClock.uptimeMillis();
        float x = photo.getWidth() / 2f;
        float y = photo.getHeight() / 2f;
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void showsPictureAndTapTogglesBars() {
        ShowPictureActivity activity = open(NAME);
        ImageView photo = activity.findViewById(R.id.show_picture_layout_image);
        // 40×60 are the sizes writePng draws, so the file on disk was decoded.
        assertEquals(40, photo.getDrawable().getIntrinsicWidth());
        assertEquals(60, photo.getDrawable().getIntrinsicHeight());
        View top = activity.findViewById(R.id.show_picture_layout_top_bg);
        View bottom = activity.findViewById(R.id.show_picture_layout_bottom_bg);
        // The first tap hides both bars and the second brings them back.
        tapPhoto(photo);
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());
        tapPhoto(photo);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
    }

    @Test
    public void showsFrameJustCapturedAndSharesItsFile() {
        Bitmap frame = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        AppApplication.getInstance().setmScreenCaptureBitmap(frame);
        PreferencesManager.getInstance().setPhotoName(NAME);
        ShowPictureActivity activity = open(null);
        ImageView photo = activity.findViewById(R.id.show_picture_layout_image);
        // With no extra, the captured frame is shown as the same Bitmap object. Share still uses
        // the file path built from the stored photo name.
        assertSame(frame, ((BitmapDrawable) photo.getDrawable()).getBitmap());
        activity.findViewById(R.id.show_picture_layout_share).performClick();
        Intent share = shadowOf(activity).getNextStartedService();
        assertEquals(ShareService.class.getName(), share.getComponent().getClassName());
        assertEquals(Constants.SHOT_SCREEN_PICTURE_PATH + NAME, share.getStringExtra("share_file"));
        assertEquals("image", share.getStringExtra("share_type"));
    }

    @Test
    public void infoShowsSizePathAndResolution() {
        ShowPictureActivity activity = open(NAME);
        activity.findViewById(R.id.show_picture_layout_info).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        File file = new File(Constants.SHOT_SCREEN_PICTURE_PATH + NAME);
        // Size is shown as raw bytes with a B suffix, and resolution as width × height with the
        // multiplication sign.
        assertEquals(file.length() + "B", text(dialog, R.id.info_dialog_layout_size_content));
        assertEquals(file.getPath(), text(dialog, R.id.info_dialog_layout_path_content));
        assertEquals("40 × 60", text(dialog, R.id.info_dialog_layout_resolution_content));
        dialog.findViewById(R.id.info_dialog_layout_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deleteAsksRemovesPictureAndThumbnailAndUpdatesPhotoTab() throws Exception {
        // A second picture keeps the photo tab populated after NAME is deleted.
        PhotoTabTest.writePng(OTHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("type", 104)).setup().get();
        ListView list = main.findViewById(R.id.screen_shot_fragment_listview);
        // Both day rows must show, and NAME's thumbnail must exist, before the viewer deletes.
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        File thumb = new File(Constants.SHOT_PICTURE_THUMB_PATH + NAME);
        assertTrue(thumb.exists());

        ShowPictureActivity activity = open(NAME);
        activity.findViewById(R.id.show_picture_layout_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel keeps the file and leaves the viewer open.
        dialog.findViewById(R.id.delete_dialog_layout_cancel).performClick();
        assertTrue(new File(Constants.SHOT_SCREEN_PICTURE_PATH + NAME).exists());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.show_picture_layout_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_dialog_layout_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(Constants.SHOT_SCREEN_PICTURE_PATH + NAME).exists());
        assertFalse(thumb.exists());
        assertTrue(activity.isFinishing());
        // The photo tab refreshes by itself after the delete; only the 05-02 row remains.
        TestSupport.waitFor(() -> ((ListView) main.findViewById(R.id.screen_shot_fragment_listview)).getChildCount() == 1);
        ListView shown = main.findViewById(R.id.screen_shot_fragment_listview);
        assertEquals("2024-05-02", text(shown.getChildAt(0), R.id.screen_shot_listview_item_date));
    }

    /**
     * Two overloads of text: one reads a TextView from a dialog, the other from a view.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
