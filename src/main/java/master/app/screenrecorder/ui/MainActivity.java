/*
 * Runs the app's main screen: a pager with a recordings page and a screenshots page, kept in step
 * with a two-tab strip, under an action bar that switches between a normal mode and a selection
 * mode. Selection mode is entered when a LONGCLICK_ACTION broadcast reaches the inner receiver.
 * The screenshot fragment then reports its chosen file names through notifyseletedItems, and the
 * delete dialog removes those files and calls the fragment back through CallBack. The floating
 * button either stops a running recording through the recorder's manager singleton or opens
 * TransparentActivity. onCreate must look up the action bar views before initUi, and initFragments
 * must run before initViewPager, because the pager adapter reads mFragments.
 */
package master.app.screenrecorder.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import kr.co.namee.permissiongen.PermissionGen;

import master.app.screenrecorder.AppApplication;
import master.app.screenrecorder.R;
import master.app.screenrecorder.adapter.ScreenShotPictureAdapter;
import master.app.screenrecorder.floatWindow.FloatWindowManager;
import master.app.screenrecorder.manager.PreferencesManager;
import master.app.screenrecorder.notification.NotificationUtil;
import master.app.screenrecorder.service.ScreenService;
import master.app.screenrecorder.utils.Constants;
import master.app.screenrecorder.utils.UiUtils;

/**
 * Acts as its own click listener for the floating button and as the screenshot adapter's
 * DataChangeCallback, which delivers the current selection.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, ScreenShotPictureAdapter.DataChangeCallback {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code for the overlay settings screen opened in onCreate; onActivityResult handles
     * only this code.
     */
    private static final int OVERLAY_PERMISSION_REQ_CODE = 100;
    private MediaProjectionManager mProjectionManager;
    private static final int STORAGE_REQUEST_CODE = 99;
    private static final int AUDIO_REQUEST_CODE = 98;

    private ViewPager mViewPager;

    private FloatingActionButton mFloatButton;

    private FragmentListPagerAdapter mViewPagerAdapter;

    /**
     * Page order matters: index 0 is the recordings fragment and index 1 the screenshots fragment,
     * matching tab positions 0 and 1.
     */
    private ArrayList<Fragment> mFragments;

    private MediaProjection mediaProjection;

    private TabLayout mTabLayout;

    private ScreenShotFragment mScreenShotFragment;

    private RelativeLayout mContentView;

    private TextView mScreenRecorder;

    private ImageView mMore;

    private ActionBroadcastReceiver mReceiver;

    private ImageView mCancel;

    private TextView mSelected;

    private ImageView mDelete;

    /**
     * Holds the list object the fragment last passed in, not a copy; it stays null until
     * notifyseletedItems has run at least once.
     */
    private ArrayList<String> mSelectedItems;

    /**
     * Points at the same object as mScreenShotFragment from initFragments on, and is how the
     * activity tells that fragment to leave selection mode or drop deleted files.
     */
    private CallBack mCallBack;

    /**
     * True only while the selection bar is shown: the receiver sets it on LONGCLICK_ACTION and
     * initActionBar clears it.
     */
    private boolean mLongClicked;

    /**
     * Public and never assigned in this class; onNewIntent calls it only when it is non-null.
     */
    public PopupWindowCallback mPopupWindowCallback;

    /**
     * Re-bound to the new popup's views each time the more button is clicked.
     */
    private TextView mSettings, mAbout;

    /**
     * 删除文件
     */
    private void deleteFile(ArrayList<String> fileList) {

        // Iterates mSelectedItems, not the argument; each name is appended to both directory
        // prefixes, so a name like "a.png" removes the thumbnail and the full picture together,
        // and a file that does not exist is just skipped.
        for (int i = 0; i < mSelectedItems.size(); i++) {
            File thumbFile = new File(Constants.SHOT_PICTURE_THUMB_PATH + mSelectedItems.get(i));
            if (thumbFile.exists()) {
                thumbFile.delete();
            }
            File screenPicture = new File(Constants.SHOT_SCREEN_PICTURE_PATH + mSelectedItems.get(i));
            if (screenPicture.exists()) {
                screenPicture.delete();
            }
        }

        // The bar is reset first, then the fragment gets dataChange true plus the deleted names so
        // it can refresh and leave its selection state.
        initActionBar();
        mCallBack.notifyFragment(true, mSelectedItems);

    }

    /**
     * Normal action bar: selection mode is left, title and more button shown, selection controls
     * hidden. The popup is built anew on each click.
     */
    private void initActionBar() {

        mLongClicked = false;
        mScreenRecorder.setVisibility(View.VISIBLE);
        mMore.setVisibility(View.VISIBLE);

        mCancel.setVisibility(View.GONE);
        mSelected.setVisibility(View.GONE);
        mDelete.setVisibility(View.GONE);

        // Setting rather than adding the listener means repeated initActionBar calls replace it
        // instead of stacking handlers.
        mMore.setOnClickListener(new View.OnClickListener() {
            // getDrawable(int) and setElevation need API 21; the annotation only silences the lint
            // check and adds no runtime guard.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {

                View contentView = LayoutInflater.from(MainActivity.this).inflate(R.layout.more_pop_window_layout, null,
                        false);

                final PopupWindow popupWindow = new PopupWindow(MainActivity.this);

                popupWindow.setContentView(contentView);
                popupWindow.setWidth(UiUtils.dipToPx(120));
                popupWindow.setHeight(UiUtils.dipToPx(104));
                popupWindow.setBackgroundDrawable(MainActivity.this.getDrawable(R.drawable.pop_window_shape));

                popupWindow.setElevation(UiUtils.dipToPx(8));
                // Focusable plus outside-touchable with a background set lets a tap outside the
                // popup or the back key close it.
                popupWindow.setFocusable(true);
                popupWindow.setTouchable(true);
                popupWindow.setOutsideTouchable(true);

                mSettings = (TextView) contentView.findViewById(R.id.more_pop_window_settings);
                mAbout = (TextView) contentView.findViewById(R.id.more_pop_window_about);

                mSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        startActivity(intent);
                        popupWindow.dismiss();
                    }
                });

                mAbout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                        startActivity(intent);
                        popupWindow.dismiss();
                    }
                });

                // With TOP|LEFT gravity, x is screen width minus 128 dp, so the 120 dp wide popup
                // ends 8 dp short of the right edge; it sits 40 dp below the top.
                popupWindow.showAtLocation(mContentView, Gravity.TOP | Gravity.LEFT,
                        UiUtils.getScreenWidthPixels() - UiUtils.dipToPx(128), UiUtils.dipToPx(40));

            }
        });

    }

    /**
     * Shows the selection controls only; the receiver sets mLongClicked right after calling this.
     */
    private void initSelectionActionBar() {

        mScreenRecorder.setVisibility(View.GONE);
        mMore.setVisibility(View.GONE);

        mCancel.setVisibility(View.VISIBLE);
        mSelected.setVisibility(View.VISIBLE);
        mDelete.setVisibility(View.VISIBLE);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initActionBar();
                // Passing null instead of a list tells the fragment to leave selection mode
                // without reporting any deleted files.
                mCallBack.notifyFragment(true, null);
            }
        });

        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on notifyseletedItems having set mSelectedItems before the delete icon is
                // tapped.
                showDeleteDialog(mSelectedItems);
            }
        });

    }

    /**
     * Must run before initViewPager, since the adapter's getItem and getCount read mFragments.
     */
    private void initFragments() {
        mFragments = new ArrayList<>();
        Fragment fragment = new ScreenRecordFragment();
        mFragments.add(fragment);
        mScreenShotFragment = new ScreenShotFragment();
        mFragments.add(mScreenShotFragment);
        mCallBack = mScreenShotFragment;
    }

    /**
     * The built-in indicator is hidden by setting its height to 0; each tab's custom layout
     * carries its own text and indicator view, which the listener recolours and toggles.
     */
    private void initTabLayout() {

        TabLayout.Tab videoTab = mTabLayout.newTab();
        videoTab.setCustomView(R.layout.video_tab_layout);
        TabLayout.Tab photoTab = mTabLayout.newTab();
        photoTab.setCustomView(R.layout.photo_tab_layout);

        mTabLayout.addTab(videoTab);
        mTabLayout.addTab(photoTab);

        mTabLayout.setSelectedTabIndicatorHeight(0);

        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Positions other than 0 and 1 fall through untouched.
                int index = tab.getPosition();
                View contentView = tab.getCustomView();
                if (index == 0) {
                    TextView videoTabText = (TextView) contentView.findViewById(R.id.video_tab_text);
                    View videoTabIndicator = contentView.findViewById(R.id.video_tab_indicator);
                    videoTabText.setTextColor(getResources().getColor(R.color.colorMainTabUnselectedColor));
                    videoTabIndicator.setVisibility(View.INVISIBLE);
                } else if (index == 1) {
                    TextView photoTabText = (TextView) contentView.findViewById(R.id.photo_tab_text);
                    View photoTabIndicator = contentView.findViewById(R.id.photo_tab_indicator);
                    photoTabText.setTextColor(getResources().getColor(R.color.colorMainTabUnselectedColor));
                    photoTabIndicator.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int index = tab.getPosition();
                View contentView = tab.getCustomView();
                if (index == 0) {
                    TextView videoTabText = (TextView) contentView.findViewById(R.id.video_tab_text);
                    View videoTabIndicator = contentView.findViewById(R.id.video_tab_indicator);
                    videoTabText.setTextColor(getResources().getColor(R.color.colorTabIndicatorColor));
                    videoTabIndicator.setVisibility(View.VISIBLE);
                } else if (index == 1) {
                    TextView photoTabText = (TextView) contentView.findViewById(R.id.photo_tab_text);
                    View photoTabIndicator = contentView.findViewById(R.id.photo_tab_indicator);
                    photoTabText.setTextColor(getResources().getColor(R.color.colorTabIndicatorColor));
                    photoTabIndicator.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * value is the intent's "type" extra. initActionBar runs first and needs the action bar views
     * that onCreate looks up before calling this.
     */
    private void initUi(int value) {

        initActionBar();
        mTabLayout = (TabLayout) this.findViewById(R.id.main_page_tabLayout);
        mViewPager = (ViewPager) this.findViewById(R.id.main_page_viewPager);
        mFloatButton = (FloatingActionButton) this.findViewById(R.id.main_page_float_button);

        // 处于录屏状态变换 button 图标
        if (master.app.screenrecorder.manager.MediaProjectionManager.getsInstance(this).isRunning()) {
            // When the activity is created while a recording is still running, the button opens in
            // its stop state.
            mFloatButton.setImageResource(R.mipmap.main_page_float_button_stop);
        }
        mFloatButton.setOnClickListener(this);

        initFragments();
        initTabLayout();
        initViewPager(value);

        // Links both ways: picking a tab pages the pager, and swiping the pager selects the
        // matching tab.
        mTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

    }

    /**
     * This runs again from onNewIntent and the receiver, and each call sets a fresh adapter. Type
     * 0 keeps the tab already selected, SCREEN_SHOT opens page 1, and any other value falls back to page
     * 0.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void initViewPager(int value) {

        mViewPagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);

        // Read before any reselection. Example: with the photos tab (1) selected, a
        // NOTIFYDATA_ACTION broadcast calls initViewPager(0), so currentItem is 1 and position
        // stays 1; SCREEN_SHOT gives 1; any other value leaves 0.
        int currentItem = mTabLayout.getSelectedTabPosition();
        int position = 0;
        switch (value) {
            case 0:
                // 保持当前选中的标签页
                if (value == 0 && currentItem != 0) {
                    position = currentItem;
                }
                break;
            case NotificationUtil.SCREEN_SHOT:
                position = 1;
                break;
        }

        // Both the tab and the pager are set explicitly, because the pager has just been given a
        // new adapter.
        mTabLayout.getTabAt(position).select();
        mViewPager.setCurrentItem(position);

        // Set rather than added, so each call replaces the previous page listener, while the
        // tab-sync listener added in initUi stays registered.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int
                    positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // 当切换页面跳转至录屏页面 && 处于选择状态退出时实现判断选择图标目标
                if (position == 0 && mLongClicked) {
                    // Swiping back to the recordings page while in selection mode drops the
                    // selection, the same way the cancel button does.
                    initActionBar();
                    mCallBack.notifyFragment(true, null);
                }
            }
        });

    }

    private void showDeleteDialog(final ArrayList<String> selectedItems) {

        // Built with the builder but filled with a custom layout, so its title, delete and cancel
        // views come from delete_dialog_layout.
        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
        final View contentView = LayoutInflater.from(MainActivity.this).inflate(R.layout.delete_dialog_layout, null, false);

        TextView title = (TextView) contentView.findViewById(R.id.delete_dialog_layout_title);
        title.setText(getString(R.string.delete_picture_tip));
        TextView delete = (TextView) contentView.findViewById(R.id.delete_dialog_layout_delete);
        TextView cancel = (TextView) contentView.findViewById(R.id.delete_dialog_layout_cancel);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Files are deleted before the dialog closes; deleteFile also resets the action
                // bar and notifies the fragment.
                deleteFile(mSelectedItems);
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setView(contentView);
        Window dialogWindow = dialog.getWindow();
        // The layout params are changed and written back before show(): 280 dp wide, height
        // wrapping content, centred horizontally at the top.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        lp.width = UiUtils.dipToPx(280);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // With TOP gravity, y is an offset from the top edge, so the dialog sits 191 dp down.
        lp.y = UiUtils.dipToPx(191);
        dialogWindow.setAttributes(lp);
        dialog.show();

    }

    @Override
    public void notifyseletedItems(ArrayList<String> selectedItems) {
        mSelectedItems = selectedItems;
        // Expects a non-null list; three items show as "3 " followed by the selected string
        // resource.
        mSelected.setText(selectedItems.size() + " " + getResources().getString(R.string.selected));
    }

    // Activity回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the overlay request is handled, and only on API 23 and up, because canDrawOverlays
        // exists from that level.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, getString(R.string.floatPermissionFailed), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.floatPermissionSuccess), Toast.LENGTH_SHORT).show();
                    if (PreferencesManager.getInstance().getIsShowFloatWindow()) {
                        // The small window is created with the application context, and only when
                        // the preference asks for it.
                        FloatWindowManager.createSmallWindow(getApplicationContext());
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // floatButton 功能
            case R.id.main_page_float_button: {
                // When a recording is running this stops it; the receiver's RECORDENDACTION branch
                // is what restores the normal icon.
                if (master.app.screenrecorder.manager.MediaProjectionManager.getsInstance(this).isRunning()) {
                    mFloatButton.setImageResource(R.mipmap.main_page_float_button_stop);
                    master.app.screenrecorder.manager.MediaProjectionManager.getsInstance(this).stopRecord();
                } else {
                    // When idle, TransparentActivity is opened and the recording is started from
                    // there.
                    startActivity(new Intent(this, TransparentActivity.class));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //5.0以上设置状态栏背景色
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorStatusBarColor));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Uses code 100, the same value as the overlay code, but these results come back
            // through onRequestPermissionsResult, not onActivityResult. SYSTEM_ALERT_WINDOW is not
            // granted through the runtime dialog, which is why the overlay settings screen is
            // opened separately below.
            PermissionGen.with(this).addRequestCode(100)
            .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
               Manifest.permission.READ_EXTERNAL_STORAGE,
               Manifest.permission.RECORD_AUDIO,
               Manifest.permission.CAMERA,
               Manifest.permission.SYSTEM_ALERT_WINDOW).request();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // If no activity handles the overlay settings action, the exception is printed and
                // startup carries on without the overlay request.
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Started on every creation of this activity.
        startService(new Intent(this, ScreenService.class));

        // Clears the exit flag on the manager singleton, reached through the application instance
        // rather than this activity.
        master.app.screenrecorder.manager.MediaProjectionManager.getsInstance(AppApplication.getInstance()).setIsExit(false);

        // These lookups must happen before initUi, because initActionBar changes their visibility
        // straight away.
        mContentView = (RelativeLayout) findViewById(R.id.main_page_content_view);
        mScreenRecorder = (TextView) findViewById(R.id.main_page_action_bar_screen_recorder);
        mMore = (ImageView) findViewById(R.id.main_page_action_bar_more);

        mCancel = (ImageView) findViewById(R.id.main_page_action_bar_cancel);
        mSelected = (TextView) findViewById(R.id.main_page_action_bar_selected);
        mDelete = (ImageView) findViewById(R.id.main_page_action_bar_delete);

        // Resets the stored paused duration to 0 each time the main screen is created.
        PreferencesManager.getInstance().setPausedTotalTime(0);
        Intent intent = getIntent();
        // A missing extra or null intent leaves 0, which keeps the current tab.
        int value = 0;
        if (null != intent) {
            value = intent.getIntExtra("type", 0);
        }

        initUi(value);

        NotificationUtil.send(MainActivity.this, NotificationUtil.NOTICE_ID_SCREEN,
             NotificationUtil.RECORD, false, R.mipmap.notic_icon);

        // 注册广播
        mReceiver = new ActionBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(Constants.NOTIFYDATA_ACTION);
        intentFilter.addAction(Constants.LONGCLICK_ACTION);
        intentFilter.addAction(Constants.RECORDACTION);
        intentFilter.addAction(Constants.RECORDENDACTION);
        // Registered for four actions here and unregistered in onDestroy, so the receiver lives
        // exactly as long as this activity.
        registerReceiver(mReceiver,intentFilter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(mReceiver);
    }

    @Override
    protected void onNewIntent(Intent onNewintent) {
        super.onNewIntent(onNewintent);
        int value = 0;
        if (null != onNewintent) {
            value = onNewintent.getIntExtra("type", 0);
        }
        initActionBar();
        if (mPopupWindowCallback != null) {
            mPopupWindowCallback.dismissPopupWindow();
        }
        initViewPager(value);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Forwards the results so PermissionGen can dispatch them to its handlers for request code
        // 100.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.activity_right_enter, R.anim.activity_left_exit);
    }

    /**
     * Returns the same fragment instances stored in mFragments rather than creating new ones for
     * each position.
     */
    class FragmentListPagerAdapter extends FragmentPagerAdapter {

        public FragmentListPagerAdapter(FragmentManager manager) {
            super(manager);
        }
        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            // A null or empty list reports zero pages, so the adapter can be attached before any
            // pages exist.
            if (mFragments == null || mFragments.size() == 0) {
                return 0;
            } else {
                return mFragments.size();
            }
        }

    }

    /**
     * Each action is checked with its own if, so one intent could run several branches; all of
     * them change the UI of this activity.
     */
    class ActionBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Constants.NOTIFYDATA_ACTION)) {
                initViewPager(0);
            }
            if (intent.getAction().equals(Constants.LONGCLICK_ACTION)) {
                initSelectionActionBar();
                mLongClicked = true;
            }
            if (intent.getAction().equals(Constants.RECORDACTION)) {
                mFloatButton.setImageResource(R.mipmap.main_page_float_button_stop);
            }
            if (intent.getAction().equals(Constants.RECORDENDACTION)) {
                mFloatButton.setImageResource(R.mipmap.float_button_icon);
            }

        }

    }

    /**
     * dataChange with a list reports the deleted names; a null list only asks the fragment to
     * leave selection mode.
     */
    public interface CallBack {
        void notifyFragment(boolean dataChange, ArrayList<String> selectedItems);
    }

    /**
     * Lets whoever shows a popup have onNewIntent close it.
     */
    public interface PopupWindowCallback {
        public void dismissPopupWindow();
    }

}
