/*
 * Lets the user cut a recorded video down inside a K4LVideoTrimmer view and hands the trimmed file
 * to ShowTrimActivity. onCreate reads the source from the "video_url" extra, configures the
 * trimmer and registers the activity as both of its listeners. The save icon asks the trimmer to
 * cut, and the trimmer reports the output Uri through getResult, which opens the preview screen
 * and flags the change in PreferencesManager. onSeek shows or hides the save icon, and the back
 * icon opens a confirmation dialog before leaving.
 */
package master.app.screenrecorder.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

import master.app.screenrecorder.R;
import master.app.screenrecorder.manager.PreferencesManager;
import master.app.screenrecorder.utils.Constants;
import master.app.screenrecorder.utils.UiUtils;

public class TrimActivity extends BaseActivity implements OnK4LVideoListener, OnTrimVideoListener {

    private static final String TAG = "TrimActivity";
    private ImageView mBack;
    private ImageView mTrimSave;
    private K4LVideoTrimmer mVideoTrimer;
    private String mTrimVideoUrl;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_left_enter, R.anim.activity_right_exit);
    }

    /**
     * Asks whether to leave without saving: confirm dismisses the dialog and finishes the
     * activity, while cancel only dismisses it, so the trim in progress is kept.
     */
    private void showSaveTrimDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(TrimActivity.this).create();
        View layout = LayoutInflater.from(TrimActivity.this).inflate(R.layout.save_trim_dialog_layout, null, false);
        TextView ok = (TextView) layout.findViewById(R.id.save_trim_dialog_layout_ok);
        TextView cancel = (TextView) layout.findViewById(R.id.save_trim_dialog_layout_cancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setView(layout);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = UiUtils.dipToPx(280);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With TOP gravity, y is an offset from the top edge, so the dialog sits 191dp down and is
        // centred horizontally.
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.y = UiUtils.dipToPx(191);
        // The attributes are applied before show() so the dialog first appears at this position.
        // show() builds the dialog's frame, which resets the size to wrap content, so the width is
        // set again after it.
        window.setAttributes(lp);
        dialog.show();
        window.setLayout(UiUtils.dipToPx(280), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorStatusBarColor));
        }
        setContentView(R.layout.activity_trim);
        mBack = (ImageView) findViewById(R.id.trim_back);
        mTrimSave = (ImageView) findViewById(R.id.trim_save);
        mTrimSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the cut; the result arrives later through getResult because this activity
                // is registered as the trim listener below.
                mVideoTrimer.onSaveClicked();
            }
        });
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back never leaves directly; leaving happens only through the dialog's confirm
                // button.
                showSaveTrimDialog() ;
            }
        });
        mVideoTrimer = (K4LVideoTrimmer) findViewById(R.id.trim_video);
        Intent intent = getIntent();
        if (intent != null) {
            String videoUrl = intent.getStringExtra("video_url");
            // All setup is skipped if the layout has no trimmer view, leaving the screen without a
            // video.
            if (mVideoTrimer != null) {
                mVideoTrimer.setMaxDuration(10000);

                mVideoTrimer.setVideoURI(Uri.parse(videoUrl));

                mVideoTrimer.setOnTrimVideoListener(this);
                mVideoTrimer.setOnK4LVideoListener(this);
                mVideoTrimer.setVideoInformationVisibility(true);
                // Trimmed output is written under the edited-video folder from Constants.
                mVideoTrimer.setDestinationPath(Constants.EDITED_VIDEO_PATH);
            }
        }
    }

    @Override
    public void onTrimStarted() {
        Log.d(TAG, "onTrimStarted");
    }

    @Override
    public void getResult(Uri trimVideoUrl) {
        // String concatenation turns the Uri into its text form, and a null Uri into the text
        // "null".
        mTrimVideoUrl = trimVideoUrl + "";
        Intent intent = new Intent(TrimActivity.this, ShowTrimActivity.class);
        intent.putExtra("trim_video_url", mTrimVideoUrl);
        // The activity is not finished here, so backing out of the preview returns to the trimmer.
        startActivity(intent);
        PreferencesManager.getInstance().setVideoChanged(true);
    }

    /**
     * Cancelling, preparation and errors reported by the trimmer cause no change on this screen.
     */
    @Override
    public void cancelAction() {
    }

    @Override
    public void onVideoPrepared() {
    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void onSeek(boolean show) {
        // Save is offered only while the trimmer passes true; GONE also frees the icon's space in
        // the layout.
        if (show) {
            mTrimSave.setVisibility(View.VISIBLE);
        } else {
            mTrimSave.setVisibility(View.GONE);
        }
    }
}
