/*
 * Robolectric tests that drive the trim flow from start to finish. TrimActivity cuts a bundled
 * twelve-second MP4 and starts ShowTrimActivity with the output path, and the test checks that
 * path and the clip's length. ShowTrimActivity then shows duration and size, and the tests use its
 * OK, delete, cancel and play buttons, plus the back dialog of the trim screen. Each test copies
 * the fixture clip to where the screen expects it and waits for background work by polling the
 * title until it reads "Saved". Clip lengths are measured with mp4parser from the track durations,
 * since Robolectric's retriever only reports metadata a test registers.
 */
package master.app.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import master.app.screenrecorder.ui.MainActivity;
import master.app.screenrecorder.ui.ShowTrimActivity;
import master.app.screenrecorder.ui.TrimActivity;
import master.app.screenrecorder.utils.Constants;
import master.app.screenrecorder.utils.StringUtils;

@RunWith(RobolectricTestRunner.class)
public class TrimJobTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from the singleton state
        // TestSupport.resetSingletons sets up rather than whatever an earlier test left behind.
        TestSupport.resetSingletons();
    }

    @Test
    public void trimSavesAShorterVideoShowsItAndOkReloadsTheList() throws Exception {
        File source = copySource(new File(AppApplication.getInstance().getCacheDir(), "source.mp4"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Started-activity intents are queued for the whole application, so this drains whatever
        // MainActivity launched during setup; otherwise the poll below could pick up a leftover
        // intent instead of the one the trim screen starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        Activity trim = Robolectric.buildActivity(TrimActivity.class,
                new Intent().putExtra("video_url", source.getPath())).setup().get();
        // Saving runs in the background, so the started activity has to be polled for rather than
        // read straight after the click.
        trim.findViewById(R.id.trim_save).performClick();
        // A one-element array lets the lambda store the intent it found for the assertions that
        // follow.
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(trim).getNextStartedActivity()) != null);

        assertEquals(ShowTrimActivity.class.getName(), started[0].getComponent().getClassName());
        File trimmed = new File(started[0].getStringExtra("trim_video_url"));
        // EDITED_VIDEO_PATH ends with a separator, so the parent folder needs one appended before
        // the two can match.
        assertEquals(Constants.EDITED_VIDEO_PATH, trimmed.getParent() + File.separator);
        long length = lengthOf(trimmed);
        // Lengths are in milliseconds: the fixture is about 12000 ms, and the trimmed clip must
        // land in 9001..10000 and also be shorter than the source.
        assertTrue("length " + length, length > 9000 && length <= 10000 && length < lengthOf(source));

        String path = trimmed.getPath();
        // The trimmed file is only visible to the shadow retriever through what is registered
        // here; the measured length becomes the reported duration, and the info text below expects
        // "00:10" for any length the window above accepts.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + length);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "24");
        // A 32×24 frame at time 0 gives the screen a thumbnail to show, which is what makes the
        // image drawable non-null.
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        // Reusing the started intent hands ShowTrimActivity the same trim_video_url extra the trim
        // screen produced.
        Activity show = Robolectric.buildActivity(ShowTrimActivity.class, started[0]).setup().get();
        waitForSaved(show);
        assertEquals("Duration: 00:10 | Size: " + StringUtils.formatBytes(trimmed.length()),
                ((TextView) show.findViewById(R.id.show_trim_infodescription)).getText().toString());
        assertNotNull(((ImageView) show.findViewById(R.id.show_trim_image)).getDrawable());
        assertEquals(View.VISIBLE, show.findViewById(R.id.show_trim_loaded_layout).getVisibility());

        // OK must finish the screen and keep the file, and the main list must then reload with the
        // trimmed clip as its first item.
        show.findViewById(R.id.show_trim_ok_button).performClick();
        assertTrue(show.isFinishing());
        assertTrue(trimmed.exists());
        ListView list = main.findViewById(R.id.list_view);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && trimmed.getName().equals(list.getAdapter().getItem(0)));
    }

    @Test
    public void deleteAsksFirstAndCancelDiscards() throws Exception {
        // Two separate copies, because one screen deletes its file and the other cancels, and each
        // outcome is checked on its own file.
        File kept = copySource(new File(Constants.EDITED_VIDEO_PATH, "a.mp4"));
        File dropped = copySource(new File(Constants.EDITED_VIDEO_PATH, "b.mp4"));
        Activity deleting = showTrim(kept);
        Activity cancelling = showTrim(dropped);
        // Both screens must finish loading before any button is used.
        waitForSaved(deleting);
        waitForSaved(cancelling);

        deleting.findViewById(R.id.show_trim_delete_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel in the delete dialog must leave both the file and the screen alone.
        dialog.findViewById(R.id.delete_dialog_layout_cancel).performClick();
        assertTrue(kept.exists());
        assertFalse(deleting.isFinishing());
        // A second click opens a fresh dialog, so it is fetched again before pressing delete.
        deleting.findViewById(R.id.show_trim_delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.delete_dialog_layout_delete).performClick();
        assertFalse(kept.exists());
        assertTrue(deleting.isFinishing());

        // Cancel on the screen itself discards the trimmed file and closes without asking.
        cancelling.findViewById(R.id.show_trim_cancel_button).performClick();
        assertFalse(dropped.exists());
        assertTrue(cancelling.isFinishing());
    }

    @Test
    public void infoIsSetOnTheMainThreadAndPlayNeedsAPlayer() throws Exception {
        File video = copySource(new File(Constants.EDITED_VIDEO_PATH, "p.mp4"));
        Activity show = showTrim(video);
        // A one-element array lets the watcher report from inside its callback; each text change
        // overwrites it, so the value left is the one for the last change.
        boolean[] onMain = new boolean[1];
        ((TextView) show.findViewById(R.id.show_trim_infodescription)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                onMain[0] = Looper.myLooper() == Looper.getMainLooper();
            }
        });
        waitForSaved(show);
        assertTrue(onMain[0]);

        // With activity checks on, starting an intent that no activity resolves fails instead of
        // being recorded, so before a player is installed play must start nothing.
        shadowOf(show.getApplication()).checkActivities(true);
        show.findViewById(R.id.show_trim_play_button).performClick();
        assertNull(shadowOf(show).getNextStartedActivity());
        TestSupport.installPlayer();
        // filterEquals compares action, data, type, class and categories but not extras, so this
        // checks the provider URI for EditedVideo/p.mp4 and the video/mp4 type.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse(TestSupport.PROVIDED + "EditedVideo/p.mp4"), "video/mp4");
        show.findViewById(R.id.show_trim_play_button).performClick();
        assertTrue(view.filterEquals(shadowOf(show).getNextStartedActivity()));
    }

    @Test
    public void backFromTrimAsksBeforeClosing() throws Exception {
        File source = copySource(new File(AppApplication.getInstance().getCacheDir(), "source.mp4"));
        Activity trim = Robolectric.buildActivity(TrimActivity.class,
                new Intent().putExtra("video_url", source.getPath())).setup().get();
        trim.findViewById(R.id.trim_back).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Cancel only dismisses the dialog; the trim screen stays open.
        dialog.findViewById(R.id.save_trim_dialog_layout_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(trim.isFinishing());
        trim.findViewById(R.id.trim_back).performClick();
        // OK in the back dialog is what finally closes the trim screen.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.save_trim_dialog_layout_ok).performClick();
        assertTrue(trim.isFinishing());
    }

    private static Activity showTrim(File video) {
        return Robolectric.buildActivity(ShowTrimActivity.class,
                new Intent().putExtra("trim_video_url", video.getPath())).setup().get();
    }

    /**
     * The title switching to "Saved" is the signal that the screen's background loading has
     * finished.
     */
    private static void waitForSaved(Activity show) throws InterruptedException {
        TextView title = show.findViewById(R.id.show_trim_title);
        TestSupport.waitFor(() -> "Saved".equals(title.getText().toString()));
    }

    /**
     * Creates missing parent folders, then copies twelve_seconds.mp4 from the test class's package
     * on the classpath, overwriting any copy an earlier test left.
     */
    private File copySource(File to) throws Exception {
        to.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("twelve_seconds.mp4")) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return to;
    }

    /**
     * Returns the longest track length in milliseconds. Each track duration is in timescale units
     * and is multiplied by 1000 before the division, because integer division truncates. For
     * example, 359999 units at timescale 30000 give 11999 ms this way, but only 11000 ms if
     * divided first. An empty track list returns 0.
     */
    private static long lengthOf(File video) throws Exception {
        Movie movie = MovieCreator.build(video.getPath());
        long length = 0;
        for (Track track : movie.getTracks()) {
            length = Math.max(length, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
        }
        return length;
    }
}
