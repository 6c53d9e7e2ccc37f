/*
 * Drives the share and delete buttons of the expanded record-end notification end to end, with
 * native graphics so bitmaps are real. Each test writes an empty media file and stores its name
 * and path in PreferencesManager. It then posts the notification through NotificationUtil,
 * inflates the big content view, clicks a button and follows the intent that the click starts.
 * ShareService wraps a send intent in a chooser. DeleteTransparentActivity shows a dialog whose
 * buttons decide whether the file and its thumbnail are removed. Singletons are reset before each
 * test so stored names don't carry over.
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
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

import master.app.screenrecorder.manager.PreferencesManager;
import master.app.screenrecorder.notification.NotificationUtil;
import master.app.screenrecorder.service.ShareService;
import master.app.screenrecorder.ui.DeleteTransparentActivity;
import master.app.screenrecorder.utils.Constants;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationActionsTest {

    private Application mApp;
    /**
     * tap and openDeleteDialog read the posted notifications from this manager through its shadow.
     */
    private NotificationManager mManager;

    @Before
    public void setUp() throws Exception {
        // Runs before the instances below are fetched, so they come from the reset state.
        TestSupport.resetSingletons();
        mApp = AppApplication.getInstance();
        mManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Creates an empty name.mp4 in the record folder and records it as the current video. It gives
     * the shadow retriever a 64×64 frame for that path, posts the record-end notification and
     * returns the file.
     */
    private File videoWithRecordEndNotification(String name) throws Exception {
        File video = file(Constants.RECORD_SCREEN_VIDEO_PATH + name + ".mp4");
        PreferencesManager.getInstance().setVideoName(video.getName());
        PreferencesManager.getInstance().setVideoUrl(video.getPath());
        // The file holds no video data, so a frame must be registered on the shadow for this path
        // before a thumbnail can be made from it.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        NotificationUtil.sendRecordEndNotification(mApp, NotificationUtil.RECORD, true);
        // Posting may finish later, so this polls up to 100 times, 20 ms apart, idling the main
        // looper each round (about 2 s at most). If nothing appears it still returns, and the
        // caller's asserts fail.
        for (int i = 0; i < 100 && mManager.getActiveNotifications().length == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return video;
    }

    /**
     * Parent folders are made first. An existing file is truncated to zero bytes, because
     * FileOutputStream opens without append.
     */
    private static File file(String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    /**
     * Inflates the big view of notification 10088 and clicks the view with the given id. After
     * idling, it returns the service the click started or, if there is none, the activity.
     */
    private Intent tap(int id) {
        Notification notification = shadowOf(mManager).getNotification(10088);
        notification.bigContentView.apply(mApp, null).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(mApp).getNextStartedService();
        // Each getNext call consumes the intent it returns, so two calls to tap yield the two
        // clicks' intents in order.
        return started != null ? started : shadowOf(mApp).getNextStartedActivity();
    }

    /**
     * Opening the activity must already have cancelled notification 10088. The latest alert dialog
     * is the one that the activity showed.
     */
    private AlertDialog openDeleteDialog(Intent intent) {
        Robolectric.buildActivity(DeleteTransparentActivity.class, intent).setup();
        assertNull(shadowOf(mManager).getNotification(10088));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void shareOpensChooserAndDeleteRemovesVideoWithThumbnail() throws Exception {
        File video = videoWithRecordEndNotification("202405011714561");
        // A video's thumbnail takes the video's name with a .jpg extension, and it must exist once
        // the notification is up.
        File thumb = new File(Constants.RECORD_SCREEN_THUMB_PATH + "202405011714561.jpg");
        assertTrue(thumb.exists());

        Intent share = tap(R.id.record_end_notification_expanded_share_button);
        assertEquals(ShareService.class.getName(), share.getComponent().getClassName());
        // Both intents come from the same posted notification and are captured before either one
        // runs.
        Intent delete = tap(R.id.record_end_notification_expanded_delete_button);
        assertEquals(DeleteTransparentActivity.class.getName(), delete.getComponent().getClassName());

        Robolectric.buildService(ShareService.class, share).create().startCommand(0, 1);
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        // The stream is a content URI made of the PROVIDED prefix, RecordVideo/ and the file name,
        // not a file path.
        assertEquals(Uri.parse(TestSupport.PROVIDED + "RecordVideo/202405011714561.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The chooser's target must be granted read access to that URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Sharing also removes the notification.
        assertNull(shadowOf(mManager).getNotification(10088));

        // Posted again because sharing removed it; openDeleteDialog then asserts that opening the
        // dialog removes it once more.
        videoWithRecordEndNotification("202405011714561");
        AlertDialog dialog = openDeleteDialog(delete);
        dialog.findViewById(R.id.delete_dialog_layout_delete).performClick();
        // Delete removes both the video and its .jpg thumbnail, then dismisses the dialog.
        assertFalse(video.exists());
        assertFalse(thumb.exists());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pictureNotificationSharesImageAndDeletesPictureWithThumbnail() throws Exception {
        File picture = file(Constants.SHOT_SCREEN_PICTURE_PATH + "Screenshot_2024-05-01-17-14-56.png");
        // Picture thumbnails keep the picture's own file name, unlike video thumbnails.
        File thumb = file(Constants.SHOT_PICTURE_THUMB_PATH + picture.getName());
        PreferencesManager.getInstance().setPhotoUrl(picture.getPath());
        PreferencesManager.getInstance().setPhotoName(picture.getName());
        // A captured bitmap is set on AppApplication before the screenshot notification is posted.
        AppApplication.getInstance().setmScreenCaptureBitmap(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        NotificationUtil.sendRecordEndNotification(mApp, NotificationUtil.SCREEN_SHOT, true);

        Intent share = tap(R.id.record_end_notification_expanded_share_button);
        Robolectric.buildService(ShareService.class, share).create().startCommand(0, 1);
        Intent send = shadowOf(mApp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals(Uri.parse(TestSupport.PROVIDED + "Screenshots/" + picture.getName()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Posted again because sharing cleared it; the delete intent must carry the SCREEN_SHOT
        // type under "type".
        NotificationUtil.sendRecordEndNotification(mApp, NotificationUtil.SCREEN_SHOT, false);
        Intent delete = tap(R.id.record_end_notification_expanded_delete_button);
        assertEquals(NotificationUtil.SCREEN_SHOT, delete.getIntExtra("type", 0));
        openDeleteDialog(delete).findViewById(R.id.delete_dialog_layout_delete).performClick();
        assertFalse(picture.exists());
        assertFalse(thumb.exists());
    }

    @Test
    public void unwritableThumbnailFolderStillPostsTheNotification() throws Exception {
        // Replaces the thumbnail folder with a plain file of the same name, so no thumbnail can be
        // written there, yet the notification must still be posted.
        File thumbs = new File(Constants.RECORD_SCREEN_THUMB_PATH);
        TestSupport.emptyFolders(thumbs.getPath());
        thumbs.delete();
        thumbs.createNewFile();
        try {
            videoWithRecordEndNotification("202405011714563");
            assertNotNull(shadowOf(mManager).getNotification(10088));
        } finally {
            // Removes the blocking file even when an assertion fails, so later tests can create
            // the folder again.
            thumbs.delete();
        }
    }

    @Test
    public void cancelDeletesNothing() throws Exception {
        File video = videoWithRecordEndNotification("202405011714562");
        Intent delete = tap(R.id.record_end_notification_expanded_delete_button);
        // Cancel must keep the video and finish the transparent activity.
        Activity activity = Robolectric.buildActivity(DeleteTransparentActivity.class, delete).setup().get();
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.delete_dialog_layout_cancel).performClick();
        assertTrue(video.exists());
        assertTrue(activity.isFinishing());
    }
}
