/*
 * Shows one screenshot full screen with zoom and offers share, delete and info actions on it. The
 * picture comes either from a file named by the "picture_path" extra under
 * SHOT_SCREEN_PICTURE_PATH, or from the capture bitmap held by AppApplication, with its name taken
 * from PreferencesManager. In both cases mImagePath ends up as the bare file name, and every later
 * action prefixes it with that folder. One click listener serves the screen's buttons and the
 * buttons of both dialogs.
 */
package master.app.screenrecorder.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;

import master.app.screenrecorder.AppApplication;
import master.app.screenrecorder.R;
import master.app.screenrecorder.adapter.ScreenShotListViewAdapter;
import master.app.screenrecorder.manager.PreferencesManager;
import master.app.screenrecorder.utils.Constants;
import master.app.screenrecorder.utils.FileUtils;
import master.app.screenrecorder.utils.Logger;
import master.app.screenrecorder.utils.StringUtils;
import master.app.screenrecorder.utils.UiUtils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ShowPictureActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "ShowPictureActivity";
    private PhotoView mPhotoView;
    private PhotoViewAttacher mAttacher;
    private RelativeLayout mTopbg;
    private RelativeLayout mBottombg;
    /**
     * File name only, without a folder. Share, delete and info each rebuild the full path from it,
     * and delete also uses it under SHOT_PICTURE_THUMB_PATH for the thumbnail.
     */
    private String mImagePath;
    /**
     * Shared by the delete and info dialogs. Each show method replaces it, so the dismiss calls in
     * onClick act on the dialog created most recently.
     */
    private AlertDialog mAlertDialog;
    private ScreenShotListViewAdapter mAdapter;

    private void initUI(){
        mPhotoView = (PhotoView) findViewById(R.id.show_picture_layout_image);
        // The attacher gives the PhotoView its zoom and pan, and reports taps on the picture to
        // the listener set below.
        mAttacher = new PhotoViewAttacher(mPhotoView);

        // With the extra present, the picture is loaded from its file. Without it, the picture
        // just taken is shown from memory, while share, delete and info still go to the file under
        // the stored name.
        if (getIntent().getStringExtra("picture_path") != null){
            mImagePath = getIntent().getStringExtra("picture_path");
            mPhotoView.setImageURI(Uri.parse(Constants.SHOT_SCREEN_PICTURE_PATH + mImagePath));
        }else {
            mPhotoView.setImageBitmap(AppApplication.getInstance().getmScreenCaptureBitmap());
            mImagePath = PreferencesManager.getInstance().getPhotoName();
        }
        mPhotoView.setOnClickListener(this);
        // The listener reads mTopbg and mBottombg only when a tap arrives, after this method has
        // assigned them further down. A visibility other than VISIBLE or GONE, such as INVISIBLE,
        // leaves both bars unchanged.
        mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // tapping the photo toggles the top and bottom bars
                if (mTopbg.getVisibility() == View.VISIBLE){
                    mTopbg.setVisibility(View.GONE);
                    mBottombg.setVisibility(View.GONE);
                }else if(mTopbg.getVisibility() == View.GONE){
                    mTopbg.setVisibility(View.VISIBLE);
                    mBottombg.setVisibility(View.VISIBLE);
                }
            }
        });
        mAttacher.update();

        mTopbg = findViewById(R.id.show_picture_layout_top_bg);
        mBottombg = findViewById(R.id.show_picture_layout_bottom_bg);

        ImageView backImage = findViewById(R.id.show_picture_layout_back);
        ImageView shareImage = findViewById(R.id.show_picture_layout_share);
        ImageView deleteImage = findViewById(R.id.show_picture_layout_delete);
        ImageView infoImage = findViewById(R.id.show_picture_layout_info);
        backImage.setOnClickListener(this);
        shareImage.setOnClickListener(this);
        deleteImage.setOnClickListener(this);
        infoImage.setOnClickListener(this);
    }

    private void showDeleteDialog(){

        // The delete and cancel buttons of this view go to this activity's onClick, where their
        // ids select the delete or dismiss branch.
        mAlertDialog = new AlertDialog.Builder(this).create();
        View v = LayoutInflater.from(this).inflate(R.layout.delete_dialog_layout, null, false);
        Button mDeleteBtn = v.findViewById(R.id.delete_dialog_layout_delete);
        Button mCancelBtn = v.findViewById(R.id.delete_dialog_layout_cancel);

        TextView mDeleteTitle = v.findViewById(R.id.delete_dialog_layout_title);
        mDeleteTitle.setText(getString(R.string.delete_picture_tip));

        mDeleteBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
        mAlertDialog.setView(v);
        // Window settings are applied before show(). The dialog is 280dp wide, as tall as its
        // content, centred horizontally and 191dp below the top edge.
        Window window = mAlertDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = UiUtils.dipToPx(280);
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        wl.y = UiUtils.dipToPx(191);
        window.setAttributes(wl);
        mAlertDialog.show();

    }

    private void showInfoDialog(){

        mAlertDialog = new AlertDialog.Builder(this).create();
        View v = LayoutInflater.from(this).inflate(R.layout.info_dialog_layout, null, false);

        TextView sizeText = v.findViewById(R.id.info_dialog_layout_size_content);
        TextView pathText = v.findViewById(R.id.info_dialog_layout_path_content);
        TextView resolutionText = v.findViewById(R.id.info_dialog_layout_resolution_content);
        Button mOkBtn = v.findViewById(R.id.info_dialog_layout_ok);

        // Size and resolution come from the saved file, not the in-memory bitmap. When the file is
        // missing, the size text keeps its layout value, and a read error is only printed.
        File imageFile = new File(Constants.SHOT_SCREEN_PICTURE_PATH + mImagePath);
        if (imageFile.exists()){
            try {
                FileInputStream fis = new FileInputStream(imageFile);
                // The byte count is taken from available() on a freshly opened stream, which is
                // closed before formatting.
                int  size = fis .available();
                fis.close();
                sizeText.setText(StringUtils.formatBytes(size));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so the dimensions are read without loading pixels. They are
        // shown without checking that decoding succeeded.
        options.inJustDecodeBounds=true;

        BitmapFactory.decodeFile(Constants.SHOT_SCREEN_PICTURE_PATH + mImagePath, options);
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;

        resolutionText.setText(String.format(getString(R.string.resolution), outWidth+"", outHeight+""));

        mOkBtn.setOnClickListener(this);
        Logger.d(TAG, "imagePath:" + Constants.SHOT_SCREEN_PICTURE_PATH + mImagePath);
        pathText.setText(Constants.SHOT_SCREEN_PICTURE_PATH + mImagePath);
        mAlertDialog.setView(v);
        Window window = mAlertDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = UiUtils.dipToPx(280);
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        wl.y = UiUtils.dipToPx(191);
        window.setAttributes(wl);
        mAlertDialog.show();
    }

    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(R.anim.activity_left_enter, R.anim.activity_right_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag is set before the content view is attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_show_picture);
        AppApplication.getInstance().addActivity(this);
        initUI();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.show_picture_layout_back:
                finish();
                break;
            case R.id.show_picture_layout_share:
                FileUtils.shareFile(this, Constants.SHOT_SCREEN_PICTURE_PATH
                        + mImagePath, "image");
                break;
            case R.id.show_picture_layout_delete:
                showDeleteDialog();
                break;
            case R.id.show_picture_layout_info:
                showInfoDialog();
                break;

            case R.id.delete_dialog_layout_delete:
                // Removes the picture and its same-named thumbnail, then records the name in
                // FileUtils.deletePhoto. NOTIFYDATA_ACTION is broadcast before this screen closes,
                // so receivers can refresh.
                FileUtils.deleteVideoFile(Constants.SHOT_SCREEN_PICTURE_PATH + mImagePath, Constants.SHOT_PICTURE_THUMB_PATH + mImagePath);
                FileUtils.deletePhoto = mImagePath;
                mAlertDialog.dismiss();
                Intent i = new Intent(Constants.NOTIFYDATA_ACTION);
                sendBroadcast(i);
                finish();
                break;

            case R.id.delete_dialog_layout_cancel:
                mAlertDialog.dismiss();
                break;

            case R.id.info_dialog_layout_ok:
                mAlertDialog.dismiss();
                break;

            default:
                break;
        }
    }

}
