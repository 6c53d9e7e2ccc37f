/*
 * Drives the main screen's more popup through Robolectric. Each pick clicks the action bar's more
 * button, clicks one item in the newest popup, and returns the activity that click started. The
 * About intent obtained this way then starts AboutActivity, and its name and version views are
 * checked.
 */
package master.app.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import master.app.screenrecorder.ui.AboutActivity;
import master.app.screenrecorder.ui.MainActivity;
import master.app.screenrecorder.ui.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutJobTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void morePopupOpensSettingsAndAbout() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the activities started during setup, so that getNextStartedActivity in pick
        // returns only the one the click started.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        assertEquals(SettingsActivity.class.getName(), pick(main, R.id.more_pop_window_settings).getComponent().getClassName());
        Intent about = pick(main, R.id.more_pop_window_about);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        Activity shown = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals(main.getString(R.string.app_name),
                ((TextView) shown.findViewById(R.id.about_app_name)).getText().toString());
        // The version view shows the package's versionName, expected here to be 1.0.
        assertEquals("1.0", ((TextView) shown.findViewById(R.id.about_version)).getText().toString());
    }

    private static Intent pick(Activity main, int item) {
        main.findViewById(R.id.main_page_action_bar_more).performClick();
        // The popup is looked up on the application's shadow, which records the latest popup
        // window shown.
        PopupWindow popup = shadowOf(AppApplication.getInstance()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(item).performClick();
        // Clicking an item must also dismiss the popup.
        assertFalse(popup.isShowing());
        return shadowOf(main).getNextStartedActivity();
    }
}
