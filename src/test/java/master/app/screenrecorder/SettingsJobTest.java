/*
 * Drives SettingsActivity through its rows and dialogs and checks each stored preference against
 * the view. Every choice dialog opens with the stored value checked. Cancel keeps that value and
 * OK stores and displays the newly picked one. The toggle rows and their checkboxes flip the same
 * flag. The float-window flag adds or removes a SmallFloatWindow in the window manager. The shake
 * flag registers ShakeUtils as a sensor listener, after a hint dialog that appears only on the
 * first attempt.
 */
package master.app.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.SensorManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import master.app.screenrecorder.floatWindow.SmallFloatWindow;
import master.app.screenrecorder.manager.PreferencesManager;
import master.app.screenrecorder.ui.SettingsActivity;
import master.app.screenrecorder.utils.ShakeUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    private PreferencesManager mPrefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mPrefs = PreferencesManager.getInstance();
    }

    @Test
    public void eachChoiceDialogShowsTheStoredValueOkStoresItAndCancelKeepsTheOld() {
        // Each row holds the clickable layout, the TextView showing the value and the string array
        // of choices. Its index matches the setters and getters lists below.
        int[][] rows = {
                {R.id.video_resolution_layout, R.id.video_resolution, R.array.settings_resolution},
                {R.id.video_quality_layout, R.id.video_quality, R.array.settings_quality},
                {R.id.video_FPS_layout, R.id.video_FPS, R.array.settings_FPS},
                {R.id.video_countdown_layout, R.id.video_countdown, R.array.settings_countdown},
                {R.id.settings_screen_direction_layout, R.id.settings_screen_direction, R.array.settings_screen_direction},
        };
        List<Consumer<String>> setters = Arrays.asList(mPrefs::setVideoResolution, mPrefs::setVideoQuality,
                mPrefs::setVideoFPS, mPrefs::setCountdown, mPrefs::setScreenDirection);
        List<Supplier<String>> getters = Arrays.asList(mPrefs::getVideoResolution, mPrefs::getVideoQuality,
                mPrefs::getVideoFPS, mPrefs::getCountdown, mPrefs::getScreenDirection);
        Context app = AppApplication.getInstance();
        for (int r = 0; r < rows.length; r++) {
            String[] entries = app.getResources().getStringArray(rows[r][2]);
            // Stores entry 2, or the last entry when the array has fewer than three (two entries
            // give index 1). Because this is not entry 0, picking row 0 later is a real change. It
            // is stored before the activity is built, so the activity must read it on creation.
            setters.get(r).accept(entries[Math.min(2, entries.length - 1)]);
        }
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        for (int r = 0; r < rows.length; r++) {
            String[] entries = app.getResources().getStringArray(rows[r][2]);
            int stored = Math.min(2, entries.length - 1);
            TextView shown = settings.findViewById(rows[r][1]);
            assertEquals(entries[stored], shown.getText().toString());

            ListView list = openDialog(settings, rows[r][0]);
            // The dialog's radio for the stored entry starts checked, and row 0's does not.
            assertTrue(entries[stored], radioAt(list, stored).isChecked());
            assertFalse(radioAt(list, 0).isChecked());
            // Clicking a row only selects it inside the dialog. Cancel must then leave both the
            // preference and the label unchanged.
            list.getChildAt(0).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.findViewById(R.id.settings_dialog_layout_cancel).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(entries[stored], getters.get(r).get());
            assertEquals(entries[stored], shown.getText().toString());

            list = openDialog(settings, rows[r][0]);
            list.getChildAt(0).performClick();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            // OK commits the selection, so both the preference and the label become entry 0.
            dialog.findViewById(R.id.settings_dialog_layout_ok).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(entries[0], getters.get(r).get());
            assertEquals(entries[0], shown.getText().toString());
        }
    }

    @Test
    public void togglesStoreTheirFlagFromRowAndCheckboxAndTheShakeHintShowsOnce() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox audio = settings.findViewById(R.id.video_recordaudio_checkbox);
        // A click on the audio row turns the flag on and checks the box; a click on the box itself
        // turns it off again.
        settings.findViewById(R.id.video_recordaudio).performClick();
        assertTrue(mPrefs.getCheckBoxStatus());
        assertTrue(audio.isChecked());
        audio.performClick();
        assertFalse(mPrefs.getCheckBoxStatus());

        View floatRow = settings.findViewById(R.id.settings_floatWindow_layout);
        CheckBox floatBox = settings.findViewById(R.id.settings_floatWindow_checkbox);
        // The float window flag starts on, so the first row click turns it off.
        assertTrue(floatBox.isChecked());
        floatRow.performClick();
        assertFalse(mPrefs.getIsShowFloatWindow());
        floatRow.performClick();
        assertTrue(mPrefs.getIsShowFloatWindow());
        // Turning the flag on adds one SmallFloatWindow to the window manager, and turning it off
        // removes it, whether the row or the box was clicked.
        assertEquals(1, floatWindows());
        floatBox.performClick();
        assertFalse(mPrefs.getIsShowFloatWindow());
        assertEquals(0, floatWindows());
        floatBox.performClick();
        assertTrue(mPrefs.getIsShowFloatWindow());
        assertEquals(1, floatWindows());
        floatRow.performClick();
        assertEquals(0, floatWindows());

        SensorManager sensors = (SensorManager) settings.getSystemService(Context.SENSOR_SERVICE);
        View shakeRow = settings.findViewById(R.id.shake_to_stop_record_layout);
        CheckBox shakeBox = settings.findViewById(R.id.shake_to_stop_record_checkBox);
        // The first attempt leaves the shake flag off and the box unchecked, and shows the hint
        // dialog instead.
        shakeRow.performClick();
        assertFalse(mPrefs.isShakeOpened());
        assertFalse(shakeBox.isChecked());
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hint.isShowing());
        hint.findViewById(R.id.shake_to_stop_dialog_layout_I_Know).performClick();
        assertFalse(hint.isShowing());
        // After the hint, the box turns shaking on and registers ShakeUtils with the sensor
        // manager.
        shakeBox.performClick();
        assertTrue(mPrefs.isShakeOpened());
        assertTrue(shadowOf(sensors).hasListener(ShakeUtils.getsInstance()));
        // This row click turns shaking off and unregisters the listener. The latest dialog is
        // still the old, dismissed hint, so it is shown only once.
        shakeRow.performClick();
        assertFalse(shadowOf(sensors).hasListener(ShakeUtils.getsInstance()));
        assertSame(hint, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(hint.isShowing());
    }

    /**
     * Idling lets the dialog show before its list is looked up in the latest AlertDialog.
     */
    private static ListView openDialog(Activity settings, int row) {
        settings.findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.settings_dialog_lv);
    }

    /**
     * Idling first lets the ListView lay out its rows, so getChildAt finds the row before its
     * radio button is read.
     */
    private static RadioButton radioAt(ListView list, int position) {
        ShadowLooper.idleMainLooper();
        return list.getChildAt(position).findViewById(R.id.settings_dialog_layout_radiobutton);
    }

    /**
     * Counts only SmallFloatWindow instances among the views the shadow window manager holds,
     * ignoring other windows such as dialogs.
     */
    private static int floatWindows() {
        WindowManager wm = (WindowManager) AppApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        int count = 0;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            count += view instanceof SmallFloatWindow ? 1 : 0;
        }
        return count;
    }
}
