/*
 * Exercises the screenshot tab of MainActivity with real PNGs written to the screenshot folder.
 * Pictures are grouped into one list row per day, newest day first, and each row holds a grid of
 * cells. Tests tap cells to open ShowPictureActivity, long-press to enter selection mode, toggle
 * choices and delete through the action-bar dialog. They then check files, thumbnails, counts and
 * the empty state. One test drives the two adapters directly to check cell reuse, and another
 * checks that repeated refresh broadcasts leave one receiver. emptyStorage and writePng are also
 * used by PictureViewerTest.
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
import android.os.Environment;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import master.app.screenrecorder.adapter.ScreenShotListViewAdapter;
import master.app.screenrecorder.adapter.ScreenShotPictureAdapter;
import master.app.screenrecorder.ui.MainActivity;
import master.app.screenrecorder.ui.ShowPictureActivity;
import master.app.screenrecorder.utils.Constants;
import master.app.screenrecorder.utils.ImageLruCache;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTabTest {

    /**
     * The tab groups by the date in these names: A1 and A2 share 2024-05-01, each of the others
     * has its own day, and C1 is the oldest.
     */
    private static final String A1 = "Screenshot_2024-05-01-10-00-00.png";
    private static final String A2 = "Screenshot_2024-05-01-11-00-00.png";
    private static final String B1 = "Screenshot_2024-05-03-09-00-00.png";
    private static final String C1 = "Screenshot_2024-04-28-09-00-00.png";
    private static final String D1 = "Screenshot_2024-05-02-09-00-00.png";

    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        emptyStorage();
    }

    /**
     * Static so that PictureViewerTest can start from the same empty, mounted storage.
     */
    static void emptyStorage() throws Exception {
        TestSupport.resetSingletons();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.emptyFolders(Constants.SHOT_PICTURE_THUMB_PATH, Constants.SHOT_SCREEN_PICTURE_PATH);
    }

    /**
     * Writes a 40×60 solid red PNG, creating the folder if needed. PictureViewerTest relies on
     * those dimensions.
     */
    static void writePng(String name) throws Exception {
        new File(Constants.SHOT_SCREEN_PICTURE_PATH).mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(Constants.SHOT_SCREEN_PICTURE_PATH + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Launches MainActivity with type 104 after writing the pictures. It waits until the
     * screenshot list has an adapter, then idles the main looper once more before rows are read.
     */
    private void openPhotoTab(String... names) throws Exception {
        for (String name : names) {
            writePng(name);
        }
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("type", 104)).setup().get();
        list = activity.findViewById(R.id.screen_shot_fragment_listview);
        // The adapter is set after setup returns, so it has to be awaited.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        ShadowLooper.idleMainLooper();
    }

    private GridView grid(int row) {
        return list.getChildAt(row).findViewById(R.id.screen_shot_listview_item_grid);
    }

    private String date(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.screen_shot_listview_item_date)).getText().toString();
    }

    private String selected() {
        return ((TextView) activity.findViewById(R.id.main_page_action_bar_selected)).getText().toString();
    }

    /**
     * A cell counts as checked only when its check view is both visible and holding an image;
     * either one alone is not enough.
     */
    private boolean checked(int row, int cell) {
        ImageView check = grid(row).getChildAt(cell).findViewById(R.id.grid_view_check_box);
        return check.getVisibility() == View.VISIBLE && check.getDrawable() != null;
    }

    private void tap(int row, int cell) {
        grid(row).getChildAt(cell).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void groupsByDayNewestFirstAndTapOpensPicture() throws Exception {
        // Files are written out of order, but rows come out newest first: 05-03, 05-02, 05-01,
        // 04-28. Row 2 (05-01) holds A1 and A2, and every other row holds one picture.
        openPhotoTab(A1, B1, A2, C1, D1);
        String[] days = {"2024-05-03", "2024-05-02", "2024-05-01", "2024-04-28"};
        assertEquals(days.length, list.getAdapter().getCount());
        for (int i = 0; i < days.length; i++) {
            assertEquals(days[i], list.getAdapter().getItem(i));
        }
        assertEquals("2024-05-01", date(2));
        assertEquals(2, grid(2).getChildCount());
        assertEquals(1, grid(1).getChildCount());
        // Outside selection mode a tap opens the viewer, and picture_path starts with the file
        // name rather than a folder.
        tap(2, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowPictureActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("picture_path").startsWith("Screenshot_2024-05-01"));
    }

    @Test
    public void longPressSelectsTapsToggleAndDeleteRemovesChosen() throws Exception {
        // Row 0 is B1's day (05-03); row 1 holds A1 and A2 (05-01).
        openPhotoTab(A1, A2, B1);
        // A long press enters selection mode with this cell as the only choice, so "1 selected"
        // shows.
        grid(1).getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_page_action_bar_selected).getVisibility());
        assertEquals("1 selected", selected());
        assertTrue(checked(1, 0));
        // In selection mode a tap toggles instead of opening. Row 0 adds B1 (2 selected), and two
        // taps on row 1, cell 0 turn it off and back on. A third tap then turns it off before cell
        // 1 is added, leaving B1 and row 1, cell 1.
        tap(0, 0);
        assertEquals("2 selected", selected());
        tap(1, 0);
        assertEquals("1 selected", selected());
        assertFalse(checked(1, 0));
        tap(1, 0);
        assertEquals("2 selected", selected());
        assertTrue(checked(1, 0));
        tap(1, 0);
        tap(1, 1);
        assertEquals("2 selected", selected());
        assertTrue(checked(0, 0) && checked(1, 1) && !checked(1, 0));
        // Row 1, cell 0 is unchecked, so its file must survive the delete.
        String kept = (String) grid(1).getAdapter().getItem(0);
        // The thumbnail is shown to exist here, so its absence later proves that delete removed
        // it.
        assertTrue(new File(Constants.SHOT_PICTURE_THUMB_PATH + B1).exists());
        activity.findViewById(R.id.main_page_action_bar_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.delete_dialog_layout_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(Constants.SHOT_SCREEN_PICTURE_PATH + B1).exists());
        assertFalse(new File(Constants.SHOT_PICTURE_THUMB_PATH + B1).exists());
        assertTrue(new File(Constants.SHOT_SCREEN_PICTURE_PATH + kept).exists());
        // Only the 05-01 row remains, with one cell, and selection mode has closed.
        assertEquals(1, list.getChildCount());
        assertEquals(1, grid(0).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.main_page_action_bar_selected).getVisibility());
    }

    @Test
    public void cancelLeavesSelectionMode() throws Exception {
        openPhotoTab(A1, A2);
        grid(0).getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.main_page_action_bar_cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.main_page_action_bar_selected).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_page_action_bar_screen_recorder).getVisibility());
        assertFalse(checked(0, 0));
        // After cancel, a tap opens the picture again instead of selecting it.
        tap(0, 1);
        assertEquals(ShowPictureActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Cancel deleted nothing.
        assertTrue(new File(Constants.SHOT_SCREEN_PICTURE_PATH + A1).exists());
    }

    @Test
    public void reusedCellShowsOnlyItsOwnPictureAndCheckMark() throws Exception {
        // Only A1 is on disk; A2's bitmap exists only in the cache.
        writePng(A1);
        ArrayList<String> names = new ArrayList<>(Arrays.asList(A1, A2));
        // One day covering both names, with cell 0 of row 0 marked checked through mStatus, keyed
        // by row and then by cell.
        ScreenShotListViewAdapter day = new ScreenShotListViewAdapter(AppApplication.getInstance(), null, names,
                new ArrayList<>(Arrays.asList("2024-05-01")), () -> { });
        day.mStatus.get(0).put(0, true);
        ScreenShotPictureAdapter cells = new ScreenShotPictureAdapter(AppApplication.getInstance(), names,
                Constants.SHOT_SCREEN_PICTURE_PATH, day, true, 0);
        cells.setCallBack(checkedItems -> { }, null);
        Bitmap second = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ImageLruCache.getsInstance().addBitmapToCache(A2, second);
        GridView grid = new GridView(AppApplication.getInstance());

        // Waits until A1's bitmap is cached, so its pool load has finished before the cell is
        // reused for position 1.
        View cell = cells.getView(0, null, grid);
        TestSupport.waitForPool(() -> ImageLruCache.getsInstance().getBitmapFromCache(A1) != null);
        // The same view comes back as convertView for position 1. It must drop position 0's check
        // mark and show A2's cached bitmap, the very same object.
        cells.getView(1, cell, grid);
        ShadowLooper.idleMainLooper();
        ImageView check = cell.findViewById(R.id.grid_view_check_box);
        assertFalse(check.getVisibility() == View.VISIBLE && check.getDrawable() != null);
        assertSame(second, ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.grid_view_image)).getDrawable()).getBitmap());
        // Three taps on the unchecked cell go on, off, on, leaving the check visible.
        for (int tap = 0; tap < 3; tap++) {
            cell.performClick();
        }
        assertEquals(View.VISIBLE, check.getVisibility());
    }

    @Test
    public void rebuiltPageKeepsOneReceiverAndRescansLeaveTheShownListAlone() throws Exception {
        openPhotoTab(A1);
        // The page is rebuilt by this broadcast, so the list is looked up again afterwards.
        activity.sendBroadcast(new Intent(Constants.NOTIFYDATA_ACTION));
        ShadowLooper.idleMainLooper();
        list = activity.findViewById(R.id.screen_shot_fragment_listview);
        // Keeps hold of the adapter shown before the rescans.
        ListAdapter shown = list.getAdapter();
        new File(Constants.SHOT_SCREEN_PICTURE_PATH + A1).delete();
        writePng(B1);
        // Two refresh broadcasts after the folder changed from A1 to B1.
        activity.sendBroadcast(new Intent(Constants.NOTIFY_PHOTO_PAGE));
        activity.sendBroadcast(new Intent(Constants.NOTIFY_PHOTO_PAGE));
        ShadowLooper.idleMainLooper();

        // The old adapter still reports A1's day, so a rescan installs a new adapter instead of
        // changing the shown one.
        assertEquals(1, shown.getCount());
        assertEquals("2024-05-01", shown.getItem(0));
        // The new adapter arrives asynchronously; it shows only B1's day.
        TestSupport.waitFor(() -> list.getAdapter() != shown);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("2024-05-03", list.getAdapter().getItem(0));
        // Exactly one receiver for NOTIFY_PHOTO_PAGE stays registered on the application after the
        // rebuild.
        assertEquals(1, shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(Constants.NOTIFY_PHOTO_PAGE)).count());
    }

    @Test
    public void otherFilesInTheFolderAreSkipped() throws Exception {
        // A non-PNG file beside the picture produces no row.
        new File(Constants.SHOT_SCREEN_PICTURE_PATH + "notes.txt").createNewFile();
        openPhotoTab(A1);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void deletingTheLastShowsEmptyState() throws Exception {
        openPhotoTab(B1);
        View empty = activity.findViewById(R.id.screen_shot_empty_photo_layout);
        // The empty layout is hidden while a picture is shown; deleting the only picture empties
        // the list and shows it.
        assertEquals(View.GONE, empty.getVisibility());
        grid(0).getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.main_page_action_bar_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_dialog_layout_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(Constants.SHOT_SCREEN_PICTURE_PATH + B1).exists());
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_image_description).getVisibility());
    }
}
