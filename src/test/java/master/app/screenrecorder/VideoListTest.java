/*
 * Robolectric tests of MainActivity's video list. Helpers write 2048-byte dummy files with chosen
 * modification times and register width, height and duration for each with the shadow retriever,
 * then launch the activity and wait for the list adapter. The tests check newest-first ordering
 * across the recorded and edited folders, with an "ad" item at position 1, and how duration, size
 * and age are formatted. They also cover the order in which thumbnails are looked up, the share,
 * trim, delete and rename actions, rescans triggered by broadcast, and the empty state. The
 * h1600dp qualifier makes the screen tall enough that every row is laid out, so getChildAt(i)
 * reaches row i. Native graphics mode gives real pixels for the thumbnail color checks.
 */
package master.app.screenrecorder;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import master.app.screenrecorder.service.ShareService;
import master.app.screenrecorder.ui.MainActivity;
import master.app.screenrecorder.ui.TrimActivity;
import master.app.screenrecorder.utils.Constants;
import master.app.screenrecorder.utils.ImageLruCache;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoListTest {

    /**
     * One minute in milliseconds; file ages are built as multiples of it.
     */
    private static final long MIN = 60_000L;
    /**
     * Captured once per test so every file age is relative to the same moment.
     */
    private long now;
    /**
     * These folder constants are joined to file names with plain string concatenation, so each
     * must end with a separator for files to land inside the folder.
     */
    private static final String REC = Constants.RECORD_SCREEN_VIDEO_PATH;
    private static final String EDIT = Constants.EDITED_VIDEO_PATH;
    private static final String THUMB = Constants.RECORD_SCREEN_THUMB_PATH;

    /**
     * Set by start(), and used by helpers that read popups or started intents from the running
     * activity.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        now = System.currentTimeMillis();
        clearFolders();
    }

    /**
     * Resets singletons and empties the recorded, edited and thumbnail folders, so files from
     * earlier tests never show up in a list.
     */
    static void clearFolders() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.emptyFolders(REC, EDIT, THUMB);
    }

    /**
     * The file holds 2048 zero bytes, which the list shows as "2.0KB". It is not a real MP4, so
     * every width, height and duration the app reads for it comes from the registration below,
     * keyed by path. The duration is passed as a millisecond string.
     */
    static File video(String dir, String name, long modified, String durationMs) throws Exception {
        File f = new File(dir + name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[2048]);
        }
        f.setLastModified(modified);
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_VIDEO_HEIGHT, "1280");
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_DURATION, durationMs);
        return f;
    }

    /**
     * The adapter is attached asynchronously, so callers must wait here before reading any row.
     */
    static ListView list(MainActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.list_view);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private ListView start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Consumes the service MainActivity starts on launch, so a later getNextStartedService
        // sees only the service the test itself triggers.
        shadowOf(activity).getNextStartedService();
        return list(activity);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String name(View row) {
        return text(row, R.id.screen_recorder_fragment_listview_item_time);
    }

    @Test
    public void listShowsVideosNewestFirstWithAdRowAndPlays() throws Exception {
        // 5 min 20 s old, which floors to "5 minutes ago"; 125000 ms is 125 s, which shows as
        // "02:05".
        File older = video(REC, "older.mp4", now - 5 * MIN - 20_000, "125000");
        // 3700000 ms is 3700 s, or 61 min 40 s, shown as "61:40": minutes keep counting past 60
        // rather than rolling into hours.
        File edited = video(EDIT, "edited.mp4", now - 2 * MIN, "3700000");
        // An empty file with no registered metadata; the scan must delete it and leave it out of
        // the count.
        File bad = new File(REC + "broken.mp4");
        new FileOutputStream(bad).close();
        ListView list = start();

        // Two videos plus the ad item at index 1, so the newer video is at row 0 and the older one
        // at row 2.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("ad", list.getAdapter().getItem(1));
        View first = list.getChildAt(0);
        assertEquals("edited.mp4", name(first));
        assertEquals("61:40", text(first, R.id.screen_recorder_fragment_listview_item_duration));
        View second = list.getChildAt(2);
        assertEquals("older.mp4", name(second));
        assertEquals("02:05", text(second, R.id.screen_recorder_fragment_listview_item_duration));
        assertEquals("720 × 1280 | 2.0KB", text(second, R.id.screen_recorder_fragment_listview_item_infodescription));
        assertEquals("5 minutes ago", text(second, R.id.screen_recorder_fragment_listview_item_detailtime));
        assertFalse(bad.exists());

        // Registers a handler for the view intent so the play click has something to resolve to.
        TestSupport.installPlayer();
        second.findViewById(R.id.screen_recorder_fragment_listview_item_play_button).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        // Played files are exposed through the content URI prefix, with the RecordVideo folder as
        // a path segment.
        assertEquals(TestSupport.PROVIDED + "RecordVideo/older.mp4", play.getData().toString());
        assertTrue(edited.exists());
    }

    @Test
    public void ageTextFollowsTheFileAge() throws Exception {
        // A date far enough in the past that the age text switches from "ago" wording to a day and
        // month.
        Calendar jan3 = Calendar.getInstance();
        jan3.set(2020, Calendar.JANUARY, 3, 12, 0);
        // 3 h 1 min old gives "3 hours ago" at row 0, and 2 days 1 h old gives "2 days ago" at row
        // 2; the dated file comes last, at row 3, after the ad at row 1.
        video(REC, "a.mp4", now - 3 * 60 * MIN - MIN, "1000");
        video(REC, "b.mp4", now - 2 * 24 * 60 * MIN - 60 * MIN, "1000");
        video(REC, "c.mp4", jan3.getTimeInMillis(), "1000");
        ListView list = start();

        assertEquals("3 hours ago", text(list.getChildAt(0), R.id.screen_recorder_fragment_listview_item_detailtime));
        assertEquals("2 days ago", text(list.getChildAt(2), R.id.screen_recorder_fragment_listview_item_detailtime));
        assertEquals("on 3 Jan", text(list.getChildAt(3), R.id.screen_recorder_fragment_listview_item_detailtime));
    }

    @Test
    public void scanInsertsEachVideoByTimeIncludingEqualTimes() throws Exception {
        // The ages are created out of order, so the order in the list has to come from comparing
        // modification times, not from the order files were written.
        long[] minutes = {30, 10, 20, 15, 25};
        for (int i = 0; i < minutes.length; i++) {
            video(REC, "m" + minutes[i] + ".mp4", now - minutes[i] * MIN, "1000");
        }
        // Shares m20's timestamp but sits in the other folder, so both must be listed; their
        // relative order isn't fixed, which is why those two slots are "?" and are checked
        // separately below.
        video(EDIT, "same20.mp4", now - 20 * MIN, "1000");
        ListView list = start();

        // Six videos plus the ad item.
        assertEquals(7, list.getAdapter().getCount());
        String[] expected = {"m10.mp4", "ad", "m15.mp4", "?", "?", "m25.mp4", "m30.mp4"};
        for (int i = 0; i < expected.length; i++) {
            if (!expected[i].equals("?")) {
                assertEquals(expected[i], list.getAdapter().getItem(i));
            }
        }
        assertTrue(list.getAdapter().getItem(3).toString().contains("20")
                && list.getAdapter().getItem(4).toString().contains("20"));
    }

    @Test
    public void thumbnailComesFromCacheThenThumbFolderThenVideo() throws Exception {
        // Mounted external storage lets the thumbnail folder be read and written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One video per thumbnail source, newest first: cached.mp4 at row 0, stored.mp4 at row 2
        // and fresh.mp4 at row 3.
        video(REC, "cached.mp4", now - MIN, "1000");
        video(REC, "stored.mp4", now - 2 * MIN, "1000");
        File fromVideo = video(REC, "fresh.mp4", now - 3 * MIN, "1000");
        Bitmap cached = solid(Color.RED);
        // The cache is keyed by the video name with a .jpg ending; assertSame below proves this
        // exact bitmap object is shown, not a re-decoded copy.
        ImageLruCache.getsInstance().addBitmapToCache("cached.jpg", cached);
        try (FileOutputStream out = new FileOutputStream(THUMB + "stored.jpg")) {
            solid(Color.GREEN).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Only the freshest video gets a frame, so it is the only row that has to fall back to
        // decoding from the video itself.
        ShadowMediaMetadataRetriever.addFrame(fromVideo.getPath(), 0, solid(Color.BLUE));
        ListView list = start();

        ImageView[] thumbs = new ImageView[3];
        int[] rows = {0, 2, 3};
        for (int i = 0; i < 3; i++) {
            thumbs[i] = list.getChildAt(rows[i]).findViewById(R.id.screen_recorder_fragment_listview_item_image);
        }
        // Waits for the video-decoded thumbnail, the last of the three to arrive.
        TestSupport.waitFor(() -> thumbs[2].getDrawable() != null);
        assertSame(cached, ((RoundedDrawable) thumbs[0].getDrawable()).getSourceBitmap());
        assertEquals(Color.GREEN, dominant(thumbs[1]));
        assertEquals(Color.BLUE, dominant(thumbs[2]));
        // The frame decoded from the video must also be written into the thumbnail folder as
        // fresh.jpg.
        assertTrue(new File(THUMB + "fresh.jpg").length() > 0);
    }

    @Test
    public void thumbnailsDecodedTogetherEachReachTheirOwnRow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Two videos whose frames decode together, with different colors, so a thumbnail shown in
        // the wrong row would show up as swapped colors.
        ShadowMediaMetadataRetriever.addFrame(video(REC, "red.mp4", now - MIN, "1000").getPath(), 0, solid(Color.RED));
        ShadowMediaMetadataRetriever.addFrame(video(REC, "blue.mp4", now - 2 * MIN, "1000").getPath(), 0, solid(Color.BLUE));
        ListView list = start();

        // Waits on the background pool until both JPEGs are written, then idles the main looper so
        // the results are posted to their views.
        TestSupport.waitForPool(() -> new File(THUMB + "red.jpg").exists() && new File(THUMB + "blue.jpg").exists());
        ShadowLooper.idleMainLooper();
        assertEquals(Color.RED, dominant(list.getChildAt(0).findViewById(R.id.screen_recorder_fragment_listview_item_image)));
        assertEquals(Color.BLUE, dominant(list.getChildAt(2).findViewById(R.id.screen_recorder_fragment_listview_item_image)));
    }

    @Test
    public void unreadableVideoKeepsTheDefaultsInsteadOfCrashing() throws Exception {
        File clip = video(REC, "clip.mp4", now - MIN, "1000");
        ListView list = start();

        // The list is already on screen when the retriever is made to throw for this path;
        // rebinding then has to catch the error and keep the default "00:00".
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(clip.getPath()), new IllegalArgumentException());
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        ShadowLooper.idleMainLooper();
        assertEquals("00:00", text(list.getChildAt(0), R.id.screen_recorder_fragment_listview_item_duration));
    }

    /**
     * A 64×64 bitmap filled with one color.
     */
    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Samples pixel (10,10) and maps it to pure red, green or blue when that channel is above 200
     * and the others below 50, which tolerates JPEG shifts. Any other pixel is returned raw, so a
     * failed assertion shows the actual value.
     */
    private static int dominant(ImageView view) {
        int p = ((RoundedDrawable) view.getDrawable()).getSourceBitmap().getPixel(10, 10);
        int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
        return r > 200 && g < 50 && b < 50 ? Color.RED : g > 200 && r < 50 && b < 50 ? Color.GREEN
                : b > 200 && r < 50 && g < 50 ? Color.BLUE : p;
    }

    /**
     * The more button opens a popup menu, which is fetched as the application's latest popup
     * window.
     */
    private PopupWindow more(View row) {
        row.findViewById(R.id.screen_recorder_fragment_listview_item_more).performClick();
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void shareAndTrimStartTheirScreens() throws Exception {
        File clip = video(REC, "clip.mp4", now - MIN, "1000");
        ListView list = start();
        View row = list.getChildAt(0);

        row.findViewById(R.id.screen_recorder_fragment_listview_item_share).performClick();
        // Sharing goes through ShareService, with the file path in share_file and "video" in
        // share_type.
        Intent share = shadowOf(activity).getNextStartedService();
        assertEquals(ShareService.class.getName(), share.getComponent().getClassName());
        assertEquals(clip.getPath(), share.getStringExtra("share_file"));
        assertEquals("video", share.getStringExtra("share_type"));

        more(row).getContentView().findViewById(R.id.screen_recorder_listview_item_trim).performClick();
        Intent trim = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrimActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals(clip.getPath(), trim.getStringExtra("video_url"));
    }

    @Test
    public void deleteAsksThenRemovesVideoAndThumbnail() throws Exception {
        // keep is older, so before the delete it is at row 2 and the deleted gone.mp4 is at row 0.
        File keep = video(REC, "keep.mp4", now - 2 * MIN, "1000");
        File gone = video(REC, "gone.mp4", now - MIN, "1000");
        File thumb = new File(THUMB + "gone.jpg");
        // An empty thumbnail whose removal is checked along with the video.
        thumb.createNewFile();
        ListView list = start();

        list.getChildAt(0).findViewById(R.id.screen_recorder_fragment_listview_item_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog has to be on screen while the file still exists, so nothing is deleted before
        // confirmation.
        assertTrue(dialog.isShowing() && gone.exists());
        dialog.findViewById(R.id.delete_dialog_layout_delete).performClick();
        // Idles the looper so the list refresh after the delete takes effect.
        ShadowLooper.idleMainLooper();

        assertFalse(gone.exists() || thumb.exists());
        assertTrue(keep.exists());
        // One video plus the ad item, so the ad stays even when only one video is left.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("keep.mp4", name(list.getChildAt(0)));
    }

    @Test
    public void renameAddsMp4AndRenamesTheThumbnail() throws Exception {
        video(REC, "old.mp4", now - MIN, "1000");
        new File(THUMB + "old.jpg").createNewFile();
        ListView list = start();

        more(list.getChildAt(0)).getContentView().findViewById(R.id.screen_recorder_listview_item_rename).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit)).setText("holiday");
        dialog.findViewById(R.id.dialog_rename).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(new File(REC + "holiday.mp4").exists() && new File(THUMB + "holiday.jpg").exists());
        assertFalse(new File(REC + "old.mp4").exists());
        assertEquals("holiday.mp4", name(list.getChildAt(0)));
    }

    @Test
    public void rescansLeaveTheShownListAloneUntilTheLastIsShown() throws Exception {
        File a = video(REC, "a.mp4", now - 2 * MIN, "1000");
        ListView list = start();
        // Keeps the adapter on screen before the rescans, to check that its contents stay the same
        // afterward.
        ListAdapter shown = list.getAdapter();
        a.delete();
        video(REC, "b.mp4", now - MIN, "1000");
        // Two rescan requests in a row. The adapter already shown must still report a.mp4 and a
        // count of 2, and the new contents must arrive in a different adapter object.
        activity.sendBroadcast(new Intent(Constants.NOTIFY_VIDEO_PAGE));
        activity.sendBroadcast(new Intent(Constants.NOTIFY_VIDEO_PAGE));
        ShadowLooper.idleMainLooper();

        assertEquals(2, shown.getCount());
        assertEquals("a.mp4", shown.getItem(0));
        TestSupport.waitFor(() -> list.getAdapter() != shown);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("b.mp4", list.getAdapter().getItem(0));
    }

    @Test
    public void noVideosShowsTheEmptyState() throws Exception {
        // Nothing exists in the folders after setUp, so this is the empty case.
        ListView list = start();

        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_shot_empty_video_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_video_description).getVisibility());
    }
}
