/*
 * Shows the app's recording settings and saves each change the user makes. initUI fills every row
 * from PreferencesManager, and one onClick handler sends each tap either to a pick-list dialog or
 * to a checkbox toggle. The pick-list dialogs preselect the entry equal to the stored string.
 * Their OK button writes the flagged entry to the preferences and to the row's label. The toggles
 * for audio, the floating window and shake-to-stop keep three things in step: the checkbox, the
 * stored flag and a side effect through FloatWindowManager or ShakeUtils. onCreate must inflate
 * the layout and assign mPreferenceManager before initUI runs, because initUI both finds views and
 * reads preferences.
 */
package master.app.screenrecorder.ui;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import master.app.screenrecorder.AppApplication;
import master.app.screenrecorder.R;
import master.app.screenrecorder.adapter.SettingsDialogLVAdapter;
import master.app.screenrecorder.floatWindow.FloatWindowManager;
import master.app.screenrecorder.manager.PreferencesManager;
import master.app.screenrecorder.utils.ShakeUtils;
import master.app.screenrecorder.utils.UiUtils;

/**
 * Implements View.OnClickListener so that one onClick serves the back image, every settings row,
 * the three checkboxes and the cancel button of the dialog built by showDialog.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "SettingsActivity";
    private RelativeLayout mResolution;
    private RelativeLayout mQuality;
    private RelativeLayout mFPS;
    private RelativeLayout mRecordAudio;
    private RelativeLayout mFloatWindow;
    private RelativeLayout mCountdown;
    private RelativeLayout mScreenDirection;
    private RelativeLayout mShakePhone;
    private ImageView mBackImage;
    private TextView mVideoResolution;
    private TextView mVideoQuality;
    private TextView mVideoFPS;
    private TextView mVideoCountdown;
    private TextView mVideoScreenDirection;
    private CheckBox mRecordAudioCheckbox;
    private CheckBox mFloatWindowCheckBox;
    private CheckBox mShakePhoneCheckBox;
    private TextView mFloatDescription;
    /**
     * Holds the dialog from the latest showDialog call. It is a field because that dialog's cancel
     * button is routed through this activity's onClick, which can reach it only here. Each new
     * showDialog call replaces it.
     */
    private AlertDialog mAlertDialog;
    private PreferencesManager mPreferenceManager;
    private ViewGroup mAdContainer;
    /**
     * Option strings for the dialog last opened by showDialog. The OK listener reads this field
     * rather than a local copy, so it sees whatever the most recent showDialog call stored.
     */
    private String[] mResources;
    /**
     * Type keys passed to showDialog; the switches there compare them by string equality.
     */
    private static final String RESOLUTION = "resolution";
    private static final String QUALITY = "quality";
    private static final String FPS = "FPS";

    /**
     * Needs setContentView to have run and mPreferenceManager to be assigned first, since each
     * row's view is looked up in the inflated layout and its shown value comes from the stored
     * preferences.
     */
    private void initUI() {
        mAdContainer = (ViewGroup) findViewById(R.id.settings_ad_container);
        mBackImage = (ImageView) findViewById(R.id.settings_back);
        mBackImage.setOnClickListener(this);
        mResolution = (RelativeLayout) findViewById(R.id.video_resolution_layout);
        mResolution.setOnClickListener(this);
        mVideoResolution = (TextView) findViewById(R.id.video_resolution);
        mVideoResolution.setText(mPreferenceManager.getVideoResolution());
        mQuality = (RelativeLayout) findViewById(R.id.video_quality_layout);
        mQuality.setOnClickListener(this);
        mVideoQuality = (TextView) findViewById(R.id.video_quality);
        mVideoQuality.setText(mPreferenceManager.getVideoQuality());
        mFPS = (RelativeLayout) findViewById(R.id.video_FPS_layout);
        mFPS.setOnClickListener(this);
        mVideoFPS = (TextView) findViewById(R.id.video_FPS);
        mVideoFPS.setText(mPreferenceManager.getVideoFPS());
        mCountdown = (RelativeLayout) findViewById(R.id.video_countdown_layout);
        mVideoCountdown = (TextView) findViewById(R.id.video_countdown);
        mCountdown.setOnClickListener(this);
        mVideoCountdown.setText(mPreferenceManager.getCountdown());
        // Both the row and its checkbox get this listener. Tapping the row leaves the box
        // unchanged, so onClick flips it by hand. Tapping the box toggles it before onClick runs,
        // so onClick treats the two ids differently. The same holds for the floating-window and
        // shake rows below.
        mRecordAudio = (RelativeLayout) findViewById(R.id.video_recordaudio);
        mRecordAudio.setOnClickListener(this);
        mRecordAudioCheckbox = (CheckBox) findViewById(R.id.video_recordaudio_checkbox);
        mRecordAudioCheckbox.setChecked(mPreferenceManager.getCheckBoxStatus());
        mRecordAudioCheckbox.setOnClickListener(this);
        mScreenDirection = (RelativeLayout) findViewById(R.id.settings_screen_direction_layout);
        mVideoScreenDirection = (TextView) findViewById(R.id.settings_screen_direction);
        mVideoScreenDirection.setText(mPreferenceManager.getScreenDirection());
        mScreenDirection.setOnClickListener(this);
        mFloatWindow = (RelativeLayout) findViewById(R.id.settings_floatWindow_layout);
        mFloatWindowCheckBox = (CheckBox) findViewById(R.id.settings_floatWindow_checkbox);
        mFloatDescription = (TextView) findViewById(R.id.settings_floatwindow_description);
        mFloatWindowCheckBox.setChecked(mPreferenceManager.getIsShowFloatWindow());
        mFloatWindow.setOnClickListener(this);
        mFloatWindowCheckBox.setOnClickListener(this);
        mShakePhone = (RelativeLayout) findViewById(R.id.shake_to_stop_record_layout);
        mShakePhoneCheckBox = (CheckBox) findViewById(R.id.shake_to_stop_record_checkBox);
        mShakePhoneCheckBox.setChecked(mPreferenceManager.isShakeOpened());
        mShakePhone.setOnClickListener(this);
        mShakePhoneCheckBox.setOnClickListener(this);

    }

    private void showAd() {
    }

    /**
     * Opens a countdown picker with its own layout and a local dialog, so its cancel button
     * dismisses that dialog directly instead of going through onClick.
     */
    private void showCountdownDialog() {
        //Set the title of countdown to the Dialog
        View dialogView = LayoutInflater.from(this).inflate(R.layout.settings_countdown_dialog_layout, null, false);
        ((TextView) dialogView.findViewById(R.id.settings_dialog_title)).setText(getString(R.string.video_countdown));
        //Set the resources of array to the adapter
        final String[] stringArray = getResources().getStringArray(R.array.settings_countdown);
        // Create a dialog
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        final ListView listView = (ListView) dialogView.findViewById(R.id.settings_dialog_lv);
        //After choosing the item, click on the "OK" button to dismiss the dialog.
        Button okButton = (Button) dialogView.findViewById(R.id.settings_dialog_layout_ok);
        Button cancelButton = (Button) dialogView.findViewById(R.id.settings_dialog_layout_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Get the countdown which the user chose
        int chooseItem = 0;
        // Preselects the first entry equal to the stored countdown string. If the stored value is
        // the third entry, chooseItem becomes 2; if nothing matches, it stays 0 and the first
        // entry is preselected.
        for (int i = 0; i < stringArray.length; i++) {
            if (stringArray[i].equals(mPreferenceManager.getCountdown())) {
                chooseItem = i;
                break;
            }
        }
        // The adapter starts from chooseItem. Its mStatus list holds one boolean per position, and
        // the OK handler reads it to find the chosen entry.
        final SettingsDialogLVAdapter adapter = new SettingsDialogLVAdapter(this, stringArray, chooseItem);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves and shows every position whose mStatus flag is true. When no flag is set,
                // the preference is left unchanged and the dialog stays open.
                for (int position = 0; position < stringArray.length; position++) {
                    if (adapter.mStatus.get(position)) {
                        mPreferenceManager.setCountdown(stringArray[position]);
                        mVideoCountdown.setText(stringArray[position]);
                        dialog.dismiss();
                    }
                }
            }
        });
        listView.setAdapter(adapter);
        // Sizes the window to 280 by 330 dp, converted to pixels, and pins it to the top centre
        // 144 dp down. The attributes are applied before setView and show.
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = UiUtils.dipToPx(280);
        lp.height = UiUtils.dipToPx(330);
        dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.y = UiUtils.dipToPx(144);
        dialogWindow.setAttributes(lp);
        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * Builds one picker for the resolution, quality and FPS settings. type chooses the string
     * array and the title, then the same type selects the preference that is read for preselection
     * and written on OK.
     */
    private void showDialog(final String type) {
        //Set the title of the setting to the Dialog
        View dialogView = LayoutInflater.from(this).inflate(R.layout.settings_dialog_layout, null, false);
        TextView title = (TextView) dialogView.findViewById(R.id.settings_dialog_title);
        switch (type) {
            case RESOLUTION:
                mResources = getResources().getStringArray(R.array.settings_resolution);
                title.setText(getResources().getString(R.string.video_resolution));
                break;
            case QUALITY:
                mResources = getResources().getStringArray(R.array.settings_quality);
                title.setText(getString(R.string.video_quality));
                break;
            case FPS:
                mResources = getResources().getStringArray(R.array.settings_FPS);
                title.setText(getString(R.string.video_FPS));
                break;
            default:
                break;
        }

        // Create a dialog
        mAlertDialog = new AlertDialog.Builder(this).create();
        final ListView listView = (ListView) dialogView.findViewById(R.id.settings_dialog_lv);
        //After choosing the item, click on the "OK" button to dismiss the dialog.
        Button okButton = (Button) dialogView.findViewById(R.id.settings_dialog_layout_ok);
        Button cancelButton = (Button) dialogView.findViewById(R.id.settings_dialog_layout_cancel);
        final View topBorder = dialogView.findViewById(R.id.settings_dialog_layout_top_border);
        final View bottomBorder = dialogView.findViewById(R.id.settings_dialog_layout_bottom_border);
        // Goes to this activity's onClick, whose settings_dialog_layout_cancel case dismisses the
        // dialog stored in mAlertDialog.
        cancelButton.setOnClickListener(this);
        // Get the value which the user chose
        int chooseItem = 0;
        // Finds the preselected index by the same rule as the countdown picker: the first exact
        // match with the stored value for this type, or 0 when none matches.
        switch (type) {
            case RESOLUTION:
                for (int i = 0; i < mResources.length; i++) {
                    if (mResources[i].equals(mPreferenceManager.getVideoResolution())) {
                        chooseItem = i;
                        break;
                    }
                }
                break;
            case QUALITY:
                for (int i = 0; i < mResources.length; i++) {
                    if (mResources[i].equals(mPreferenceManager.getVideoQuality())) {
                        chooseItem = i;
                        break;
                    }
                }
                break;
            case FPS:
                for (int i = 0; i < mResources.length; i++) {
                    if (mResources[i].equals(mPreferenceManager.getVideoFPS())) {
                        chooseItem = i;
                        break;
                    }
                }
                break;
            default:
                break;
        }
        final SettingsDialogLVAdapter adapter = new SettingsDialogLVAdapter(this, mResources, chooseItem);
        // Unlike the countdown and screen-direction pickers, each loop stops at the first flagged
        // position. The dialog is dismissed after the switch whether or not any position was
        // flagged.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type) {
                    case RESOLUTION:
                        for (int position = 0; position < mResources.length; position++) {
                            if (adapter.mStatus.get(position)) {
                                mPreferenceManager.setVideoResolution(mResources[position]);
                                mVideoResolution.setText(mResources[position]);
                                break;
                            }
                        }
                        break;
                    case QUALITY:
                        for (int position = 0; position < mResources.length; position++) {
                            if (adapter.mStatus.get(position)) {
                                mPreferenceManager.setVideoQuality(mResources[position]);
                                mVideoQuality.setText(mResources[position]);
                                break;
                            }
                        }
                        break;
                    case FPS:
                        for (int position = 0; position < mResources.length; position++) {
                            if (adapter.mStatus.get(position)) {
                                mPreferenceManager.setVideoFPS(mResources[position]);
                                mVideoFPS.setText(mResources[position]);
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                mAlertDialog.dismiss();
            }
        });
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Show the top border once the list is scrolled to its end, the bottom border otherwise
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    bottomBorder.setVisibility(View.GONE);
                    topBorder.setVisibility(View.VISIBLE);
                } else {
                    bottomBorder.setVisibility(View.VISIBLE);
                    topBorder.setVisibility(View.GONE);
                }
            }
        });
        // Uses the same placement as the countdown picker but is 337 dp tall.
        Window dialogWindow = mAlertDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = UiUtils.dipToPx(280);
        lp.height = UiUtils.dipToPx(337);
        dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.y = UiUtils.dipToPx(144);
        dialogWindow.setAttributes(lp);
        mAlertDialog.setView(dialogView);
        mAlertDialog.show();
    }

    /**
     * Opens a screen-direction picker that follows the countdown picker's pattern: a local dialog,
     * a direct cancel, a preselected stored value, and OK saving each flagged entry.
     */
    private void showScreenDirectionDialog() {
        //Set the title of screen direction to the Dialog
        View dialogView = LayoutInflater.from(this).inflate(R.layout.settings_screen_direction_dialog_layout, null, false);
        ((TextView) dialogView.findViewById(R.id.settings_dialog_title)).setText(getString(R.string.screen_direction));
        //Set the resources of array to the adapter
        final String[] stringArray = getResources().getStringArray(R.array.settings_screen_direction);
        // Create a dialog
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        final ListView listView = (ListView) dialogView.findViewById(R.id.settings_dialog_lv);
        //After choosing the item, click on the "OK" button to dismiss the dialog.
        Button okButton = (Button) dialogView.findViewById(R.id.settings_dialog_layout_ok);
        Button cancelButton = (Button) dialogView.findViewById(R.id.settings_dialog_layout_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Get the screen direction which the user chose
        int chooseItem = 0;
        // Uses the first exact match with the stored direction, or 0 when nothing matches.
        for (int i = 0; i < stringArray.length; i++) {
            if (stringArray[i].equals(mPreferenceManager.getScreenDirection())) {
                chooseItem = i;
                break;
            }
        }
        final SettingsDialogLVAdapter adapter = new SettingsDialogLVAdapter(this, stringArray, chooseItem);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int position = 0; position < stringArray.length; position++) {
                    if (adapter.mStatus.get(position)) {
                        mPreferenceManager.setScreenDirection(stringArray[position]);
                        mVideoScreenDirection.setText(stringArray[position]);
                        dialog.dismiss();
                    }
                }
            }
        });
        listView.setAdapter(adapter);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = UiUtils.dipToPx(280);
        // The window is shorter here, 232 dp, while the width and top offset match the other
        // pickers.
        lp.height = UiUtils.dipToPx(232);
        dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.y = UiUtils.dipToPx(144);
        dialogWindow.setAttributes(lp);
        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * Shows a one-button hint about shaking to stop recording. Its button only dismisses the
     * dialog.
     */
    private void showShakeDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // Inflates with the application instance as context instead of this activity.
        View dialogShake = LayoutInflater.from(AppApplication.getInstance()).inflate(R.layout.shake_to_stop_dialog_layout, null, false);
        TextView iKnow = (TextView) dialogShake.findViewById(R.id.shake_to_stop_dialog_layout_I_Know);
        iKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setView(dialogShake);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = UiUtils.dipToPx(280);
        // The width is fixed at 280 dp, the height follows the content, and the window sits 191 dp
        // below the top.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.y = UiUtils.dipToPx(191);
        dialogWindow.setAttributes(lp);
        dialog.show();
        // Stores the time the hint was shown in milliseconds. Because currentTimeMillis is
        // non-zero, later getShowShakeDialogTime() == 0 checks in onClick fail.
        PreferencesManager.getInstance().setShowShakeDialogTime(System.currentTimeMillis());
    }

    /**
     * Plays the left-enter and right-exit animation whenever the screen closes, whether through
     * the back image or another finish call. overridePendingTransition has to run right after
     * super.finish to affect that transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_left_enter, R.anim.activity_right_exit);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped view. The row and checkbox cases for the same setting
        // must leave it in the same final state.
        switch (v.getId()) {
            case R.id.settings_back:
                finish();
                break;
            case R.id.video_resolution_layout:
                showDialog(RESOLUTION);
                break;
            case R.id.video_quality_layout:
                showDialog(QUALITY);
                break;
            case R.id.video_FPS_layout:
                showDialog(FPS);
                break;
            case R.id.video_countdown_layout:
                showCountdownDialog();
                break;
            case R.id.settings_screen_direction_layout:
                showScreenDirectionDialog();
                break;
            case R.id.shake_to_stop_record_layout:
                // A row tap inverts the current check state, stores it, and calls ShakeUtils
                // exitShake when turning it off or onResume when turning it on.
                if (mShakePhoneCheckBox.isChecked()) {
                    mShakePhoneCheckBox.setChecked(false);
                    mPreferenceManager.setIsShakeOpened(false);
                    ShakeUtils.getsInstance().exitShake();
                } else {
                    mShakePhoneCheckBox.setChecked(true);
                    mPreferenceManager.setIsShakeOpened(true);
                    ShakeUtils.getsInstance().onResume();
                }
                // The shake hint is only shown the first time
                if (PreferencesManager.getInstance().getShowShakeDialogTime() == 0) {
                    showShakeDialog();
                }
                break;
            case R.id.shake_to_stop_record_checkBox:
                // The CheckBox has already toggled itself, so isChecked is the new state and is
                // stored as is.
                mPreferenceManager.setIsShakeOpened(mShakePhoneCheckBox.isChecked());
                if (mShakePhoneCheckBox.isChecked()) {
                    ShakeUtils.getsInstance().onResume();
                } else {
                    ShakeUtils.getsInstance().exitShake();
                }
                if (PreferencesManager.getInstance().getShowShakeDialogTime() == 0) {
                    showShakeDialog();
                }
                break;
            case R.id.settings_floatWindow_layout:
                // Turning the floating window off removes both the big and the small window.
                // Turning it on creates only the small one.
                if (mFloatWindowCheckBox.isChecked()) {
                    mPreferenceManager.setIsShowFloatWindow(false);
                    mFloatWindowCheckBox.setChecked(false);
                    FloatWindowManager.removeBigWindow(getApplicationContext());
                    FloatWindowManager.removeSmallWindow(getApplicationContext());
                } else {
                    mPreferenceManager.setIsShowFloatWindow(true);
                    mFloatWindowCheckBox.setChecked(true);
                    FloatWindowManager.createSmallWindow(getApplicationContext());
                }
                break;
            case R.id.settings_floatWindow_checkbox:
                // As with the shake checkbox, the box already shows the new state. Removal takes
                // down the small window first and then the big one, the reverse of the row branch.
                mPreferenceManager.setIsShowFloatWindow(mFloatWindowCheckBox.isChecked());
                if (mFloatWindowCheckBox.isChecked()) {
                    FloatWindowManager.createSmallWindow(getApplicationContext());
                } else {
                    FloatWindowManager.removeSmallWindow(getApplicationContext());
                    FloatWindowManager.removeBigWindow(getApplicationContext());
                }
                break;
            case R.id.video_recordaudio:
                // Only flips and stores the audio flag; no other component is told here.
                if (mRecordAudioCheckbox.isChecked()) {
                    mPreferenceManager.setCheckBoxStatus(false);
                    mRecordAudioCheckbox.setChecked(false);
                } else {
                    mPreferenceManager.setCheckBoxStatus(true);
                    mRecordAudioCheckbox.setChecked(true);
                }
                break;
            case R.id.video_recordaudio_checkbox:
                mPreferenceManager.setCheckBoxStatus(mRecordAudioCheckbox.isChecked());
                break;
            case R.id.settings_dialog_layout_cancel:
                // Reached only from the cancel button wired in showDialog; the other pickers
                // dismiss their own local dialogs.
                mAlertDialog.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.colorStatusBarColor));
        }
        setContentView(R.layout.activity_settings);
        // Registers this screen with AppApplication through addActivity before any views are
        // initialised.
        AppApplication.getInstance().addActivity(this);
        // Must come before initUI, which reads every shown value through this manager.
        mPreferenceManager = PreferencesManager.getInstance();
        initUI();
        showAd();
    }

}
