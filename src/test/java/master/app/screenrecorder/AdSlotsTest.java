/*
 * Checks under Robolectric that the ad slots stay empty when the ad SDK serves nothing, and that
 * the screens around them still work. One test builds MainActivity twice: first with no videos,
 * for the empty state, then again after writing one video, for the list. The other test calls
 * preLoadAD directly and expects the failure to reach its listener.
 */
package master.app.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarelix.nativesdk.Campaign;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import master.app.screenrecorder.ui.MainActivity;
import master.app.screenrecorder.utils.ADUtils;
import master.app.screenrecorder.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class AdSlotsTest {

    @Before
    public void setUp() throws Exception {
        // The first test expects the empty state before it writes any video, so every test must
        // start with cleared folders.
        VideoListTest.clearFolders();
    }

    @Test
    public void listAndEmptyStateShowWithoutAnAdWhenNoneIsServed() throws Exception {
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Goes through the same list helper used below before the empty-state checks; the returned
        // list is not needed here.
        VideoListTest.list(empty);
        assertEquals(0, ((ViewGroup) empty.findViewById(R.id.empty_video_ad_container)).getChildCount());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_video_description).getVisibility());

        VideoListTest.video(Constants.RECORD_SCREEN_VIDEO_PATH, "only.mp4", System.currentTimeMillis(), "1000");
        // A fresh activity is built after the video is written, so its list includes that video.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = VideoListTest.list(activity);
        // One video gives two rows: the video at position 0 and the ad-container row at 1. The ad
        // row exists even when no ad arrives, and it has no children.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("only.mp4", ((TextView) list.getChildAt(0)
                .findViewById(R.id.screen_recorder_fragment_listview_item_time)).getText().toString());
        ViewGroup adRow = (ViewGroup) list.getChildAt(1);
        assertEquals(R.id.video_list_ad_container, adRow.getId());
        assertEquals(0, adRow.getChildCount());
    }

    @Test
    public void preLoadAsksTheSdkAndReportsItsFailure() {
        FrameLayout slot = new FrameLayout(AppApplication.getInstance());
        // A one-element array lets the anonymous listener pass the message back, because locals it
        // captures must be effectively final.
        String[] failure = new String[1];
        ADUtils.getsInstance(AppApplication.getInstance()).preLoadAD(AppApplication.getInstance(), slot,
                new ADUtils.ADListener() {
                    @Override
                    public void onAdLoaded(RelativeLayout adLayout, Campaign camp) {
                        fail("no ad is served");
                    }

                    @Override
                    public void onAdLoadFailed(String msg) {
                        failure[0] = msg;
                    }
                });
        // Checked right after preLoadAD returns, with no looper idling, so the failure has to be
        // reported before the call returns.
        assertNotNull(failure[0]);
        // On failure, the slot passed in gains no views.
        assertEquals(0, slot.getChildCount());
    }
}
