/*
 * Shows the result of a trim. While a two-second progress animation plays, a worker thread waits
 * the same two seconds, reads the trimmed file's duration and size, and grabs its first frame as a
 * thumbnail. It then hands the bitmap to a main-thread Handler, which swaps the loading layout for
 * the finished one. The path from the "trim_video_url" extra is used by every action. OK confirms
 * with a NOTIFY_VIDEO_PAGE broadcast, play opens an external player through FileProvider, delete
 * asks first, and cancel removes the file at once.
 */
package master.app.screenrecorder.ui;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;

import master.app.screenrecorder.R;
import master.app.screenrecorder.utils.Constants;
import master.app.screenrecorder.utils.Logger;
import master.app.screenrecorder.utils.StringUtils;
import master.app.screenrecorder.utils.UiUtils;

public class ShowTrimActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "ShowTrimActivity";
    private Handler mHandler;
    private String mTrimVideoUrl;
    private Bitmap mBitmap;
    /**
     * Thumbnail target size: full screen width in pixels by 144dp. initImageMetrics fills these
     * before initUi starts the worker thread that reads them.
     */
    private int mImageWidth;
    private int mImageHeight;
    private TextView mVideoInfo;
    private TextView mLoadingSize;
    private K4LVideoTrimmer mVideoTrimer;
    private ViewGroup mAdContainer;

    /**
     * Turns a millisecond duration given as a decimal string into zero-padded minutes and seconds.
     * For example, "125000" gives minute 2 and second (125000 - 120000) / 1000 = 5, shown as "02"
     * and "05". Minutes are not capped at 59, so 3723000 gives 62 and 03. Null gives "00:00". A
     * non-numeric string throws NumberFormatException, which the caller's catch absorbs.
     */
    private String getDuration(String duration) {
        Logger.d(TAG,"duration:"+duration);
        if (null != duration) {
            long durationMs = Long.parseLong(duration);
            int minute = (int) (durationMs / (60 * 1000));
            int second = (int) (durationMs - minute * 1000 * 60) / 1000;
            return String.format(getResources().getString(R.string.video_duration),String.format("%02d", minute),String.format("%02d", second));
        }else {
            return "00:00";
        }
    }

    private void initImageMetrics(){
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        mImageWidth = outMetrics.widthPixels;
        mImageHeight = UiUtils.dipToPx(144);
    }
    private void initUi(){

        Intent intent = getIntent();
        if (intent != null){
            mTrimVideoUrl = intent.getStringExtra("trim_video_url");
        }
        ImageView backImg = findViewById(R.id.show_trim_back);
        mAdContainer = (ViewGroup) findViewById(R.id.trim_ad_container);
        final RoundedImageView trimImg = findViewById(R.id.show_trim_image);
        mVideoInfo = findViewById(R.id.show_trim_infodescription);
        TextView mOkBtn = findViewById(R.id.show_trim_ok_button);
        TextView mDeleteBtn = findViewById(R.id.show_trim_delete_button);
        TextView mCancelBtn = findViewById(R.id.show_trim_cancel_button);
        final TextView mTextTitle = findViewById(R.id.show_trim_title);
        final ImageView mPlayBtn = findViewById(R.id.show_trim_play_button);
        final ProgressBar mLoading = findViewById(R.id.show_trim_loading_progress);
        mLoadingSize = findViewById(R.id.show_trim_loading_size);

        mPlayBtn.setOnClickListener(this);
        mOkBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);

        final RelativeLayout videoInfo = findViewById(R.id.show_trim_video_info);
        final RelativeLayout loaded = findViewById(R.id.show_trim_loaded_layout);
        final RelativeLayout loading = findViewById(R.id.show_trim_loading_layout);

        // The back arrow opens MainActivity without finishing this screen or broadcasting, unlike
        // the back key in onKeyDown.
        backImg.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ShowTrimActivity.this,MainActivity.class);
                startActivity(intent);
            }
        });

        // The Handler is created on the main thread during onCreate, so handleMessage runs there
        // and may touch views. It must exist before showTrimImage starts the worker that posts to
        // it.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Every message is taken as the finished thumbnail. msg.obj is shown as is, the
                // loading widgets are hidden, and the play button and saved title appear.
                trimImg.setBackground(getResources().getDrawable(R.drawable.video_card_image_shape));
                trimImg.setImageBitmap((Bitmap) msg.obj);
                videoInfo.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                loaded.setVisibility(View.VISIBLE);
                mLoading.setVisibility(View.GONE);
                mLoadingSize.setVisibility(View.GONE);
                mPlayBtn.setVisibility(View.VISIBLE);
                mTextTitle.setText(getString(R.string.saved));
            }
        };
        showTrimImage();
    }

    private void showAd(){
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_left_enter,R.anim.activity_right_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorStatusBarColor));
        }

        setContentView(R.layout.activity_show_trim);
        // Must run before initUi, because initUi starts the thread that reads the thumbnail size.
        initImageMetrics();
        initUi();
        showAd();
    }

    private void showTrimImage(){

        // Counts from 0 to 100 over 2000 ms, the same time the worker sleeps, so 100% is reached
        // about when the real work begins. The percentage follows elapsed time, not the progress
        // of any task.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0,100);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The formatted string is parsed as HTML, so markup in the video_compressing
                // resource is rendered.
                String compressingValue = String.format(getString(R.string.video_compressing),animation.getAnimatedValue()+"%");
                mLoadingSize.setText(Html.fromHtml(compressingValue));
            }
        });
        valueAnimator.setDuration(2000);
        valueAnimator.start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the thread is interrupted, the wait is cut short and the thumbnail work
                    // still runs.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mBitmap = getVideoThumbnail(mTrimVideoUrl,mImageWidth,mImageHeight);
                Message msg = new Message();
                msg.obj = mBitmap;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Runs on the worker thread, in two separate steps. An exception while reading duration or
     * size is swallowed, leaving the info text unchanged, and the frame is still requested from
     * the same retriever.
     */
    public Bitmap getVideoThumbnail(String videoPath, int width, int height) {
        Bitmap bitmap = null;

        File tempFile = new File(videoPath);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            String duration = getDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            FileInputStream fis = new FileInputStream(tempFile);
            // The size comes from available() on a fresh stream of the file.
            int  size = fis .available();
            fis.close();
            String sizeinfo = StringUtils.formatBytes(size);
            final String info = String.format(getString(R.string.show_trim_video_info),duration,sizeinfo);
            // This runs on the worker thread, so the text is set on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mVideoInfo.setText(info);
                }
            });
        } catch (Exception e) {
        }
        // OPTION_NEXT_SYNC asks for the first sync frame at or after time 0, which is the opening
        // keyframe.
        bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
        try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
        // Scales and centre-crops the frame to width by height. OPTIONS_RECYCLE_INPUT frees the
        // full-size frame once the thumbnail is made.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean falg = false;
        if (keyCode == KeyEvent.KEYCODE_BACK){
            Intent i = new Intent(ShowTrimActivity.this,MainActivity.class);
            startActivity(i);
            Intent vo = new Intent(Constants.NOTIFY_VIDEO_PAGE);
            sendBroadcast(vo);
            falg = false;
        }else {
            falg = super.onKeyDown(keyCode, event);
        }
        return falg;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_trim_ok_button:
                Intent vo = new Intent(Constants.NOTIFY_VIDEO_PAGE);
                sendBroadcast(vo);
                finish();
                break;
            case R.id.show_trim_play_button:
                playVIdeo();
                break;
            case R.id.show_trim_delete_button:
                showDeleteTrimVideoDialog();
                break;
            case R.id.show_trim_cancel_button:
                // Cancel deletes the trimmed file without asking, and closes without the
                // NOTIFY_VIDEO_PAGE broadcast that OK sends.
                File mOldFile = new File(mTrimVideoUrl);
                if (mOldFile.exists()){
                    mOldFile.delete();
                }
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Any app that handles "video/mp4" may be chosen, and with none the tap does nothing; the
     * transition comes from the startActivity override. The player gets a content Uri that it may
     * read.
     */
    private void playVIdeo(){
        // getUriForFile throws IllegalArgumentException when the authority matches no declared
        // provider or the file lies outside its configured paths.
        Uri uri = FileProvider.getUriForFile(this, Constants.FILE_PROVIDER_AUTHORITY, new File(mTrimVideoUrl));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/mp4");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }


    private void showDeleteTrimVideoDialog(){

        // The buttons are wired here rather than through onClick. Delete removes the file and
        // finishes with no broadcast. Cancel only dismisses and broadcasts NOTIFY_VIDEO_PAGE.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        View v = LayoutInflater.from(this).inflate(R.layout.delete_dialog_layout, null, false);
        TextView mDeleteBtn = v.findViewById(R.id.delete_dialog_layout_delete);
        TextView mCancelBtn = v.findViewById(R.id.delete_dialog_layout_cancel);

        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteVideo(mTrimVideoUrl);
                alertDialog.dismiss();
                finish();
            }
        });

        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                Intent i = new Intent(Constants.NOTIFY_VIDEO_PAGE);
                sendBroadcast(i);
            }
        });

        alertDialog.setView(v);
        // Applied before show(): 280dp wide, content height, centred horizontally and 191dp from
        // the top.
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = UiUtils.dipToPx(280);
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        wl.y = UiUtils.dipToPx(191);
        window.setAttributes(wl);
        alertDialog.show();
    }

    private void deleteVideo(String path){

        // A missing file is skipped, and the result of delete() is not checked.
        File file = new File(path);
        if (file.exists()){
            file.delete();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // The transition follows each launch made by this class: the back arrow, the back key and
        // the video player.
        super.startActivity(intent);
        overridePendingTransition(R.anim.activity_left_enter,R.anim.activity_right_exit);
    }

}
