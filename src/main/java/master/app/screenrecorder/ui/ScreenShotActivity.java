/*
 * Short-lived screen-capture entry point that opens and closes without transitions. Started with
 * the string extra screen set to screen_shot, it passes the bitmap already held by AppApplication
 * to GlobalScreenShot for display. Started any other way, it asks for screen-capture permission;
 * on a granted result it hands the result to the app's MediaProjectionManager and starts
 * ScreenService with SHOTACTION. It finishes after any activity result.
 */
package master.app.screenrecorder.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import master.app.screenrecorder.AppApplication;
import master.app.screenrecorder.R;
import master.app.screenrecorder.manager.MediaProjectionManager;
import master.app.screenrecorder.service.ScreenService;
import master.app.screenrecorder.utils.GlobalScreenShot;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ScreenShotActivity extends BaseActivity implements GlobalScreenShot.onScreenShotListener{

    private PhotoView mPhotoView;
    private PhotoViewAttacher mAttacher;
    /**
     * Request code matched in onActivityResult to recognise the capture-permission reply.
     */
    public static final int REQUEST_MEDIA_PROJECTION = 18;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Status bar colour is set only on Lollipop and later, where setStatusBarColor exists.
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorTransparent));
        }
        setContentView(R.layout.activity_screen_shot);
        overridePendingTransition(0, 0);

        AppApplication.getInstance().addActivity(this);
        String from = getIntent().getStringExtra("screen");
        if (from != null && from.equals("screen_shot")) {
            initUI();
        } else {
            requestCapturePermission();
        }

    }


    private void initUI() {
        Bitmap bitmap = AppApplication.getInstance().getmScreenCaptureBitmap();
        GlobalScreenShot globalScreenShot = new GlobalScreenShot(this);
        // Without a held bitmap nothing is shown.
        if (bitmap != null) {
            globalScreenShot.takeScreenshot(this, bitmap, this, true, true);
        }
    }

    @Override
    public void onStartShot() {

    }

    @Override
    public void onFinishShot(boolean success) {

    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that leaving also has no animation.
        overridePendingTransition(0, 0);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_MEDIA_PROJECTION:
                // Only a granted result with data starts the capture, and the projection is set up
                // before the service is started.
                if (resultCode == RESULT_OK && data != null) {
                    MediaProjectionManager mMediaProjectionManager = MediaProjectionManager.getsInstance(this);
                    mMediaProjectionManager.initMediaProjection(resultCode, data);
                    Intent intent = new Intent(this, ScreenService.class);
                    intent.setAction(ScreenService.SHOTACTION);
                    startService(intent);
                }
                break;
            default:
                break;
        }
        // Finishes for any request code or result, so the activity lives only as long as the
        // permission prompt.
        finish();
    }

    public void requestCapturePermission() {
        // Screen capture needs Lollipop; below it no prompt is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.media.projection.MediaProjectionManager mediaProjectionManager =
                    (android.media.projection.MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(
                    mediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        }
    }

}
