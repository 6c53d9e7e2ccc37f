/*
 * Gets screen capture consent and runs an optional countdown before recording starts, on a
 * transparent screen that leaves with no animation. onCreate reads the countdown setting into
 * counter and checks free storage. Below the limit, only the low-storage dialog appears; otherwise
 * the system consent screen opens. On consent, onActivityResult shows one countdown image per
 * second from a Timer and closes after counter seconds. Then, 200 ms later, it starts
 * ScreenService with RECORDACTION unless the app's projection manager reports exit.
 */
package master.app.screenrecorder.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

import master.app.screenrecorder.AppApplication;
import master.app.screenrecorder.R;
import master.app.screenrecorder.manager.PreferencesManager;
import master.app.screenrecorder.service.ScreenService;
import master.app.screenrecorder.thread.ThreadPool;
import master.app.screenrecorder.utils.FileUtils;
import master.app.screenrecorder.utils.UiUtils;

public class TransparentActivity extends BaseActivity{
    private static final String TAG = "TransparentActivity";
    /**
     * The platform projection service, used here only for createScreenCaptureIntent. The app's
     * class with the same simple name is written fully qualified below.
     */
    private MediaProjectionManager mProjectionManager;
    private static final int RECORD_REQUEST_CODE = 101;
    private ImageView counterText;
    private View mBackgroud;
    /**
     * Seconds left in the countdown, shared by the timer task and both delayed runnables. onCreate
     * replaces the default 3 with the stored setting.
     */
    private int counter = 3;
    private MediaProjection mediaProjection;
    Timer timer = new Timer();
    /**
     * Each tick moves to the UI thread, shows the mipmap named count_ plus the current counter,
     * then decrements it. A 3-second countdown shows count_3, count_2, count_1.
     */
    TimerTask timerTask = new TimerTask() {
        int startCounter = counter;
        @Override
        public void run(){
            runOnUiThread(new Runnable() {
                public void run(){
                    int id = getResources().getIdentifier("count_" + counter, "mipmap", getPackageName());
                    counterText.setImageResource(id);
                    counter--;
                }
            });
        }
    };

    /**
     * The only way on is to leave. The button and a cancel both finish the screen, so consent is
     * never requested. The window is 312 by 160 dp, centred and 191dp from the top.
     */
    private void showLowMemoryDialog(){
        final AlertDialog mLowMemoryDialog = new AlertDialog.Builder(this).create();
        View v = LayoutInflater.from(this).inflate(R.layout.low_memory_dialog_layout, null, false);
        Button mLowBtn = v.findViewById(R.id.low_memory_dialog_button);

        mLowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLowMemoryDialog.dismiss();
                finish();
            }
        });
        mLowMemoryDialog.setView(v);
        Window window = mLowMemoryDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = UiUtils.dipToPx(312);
        wl.height = UiUtils.dipToPx(160);
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        wl.y = UiUtils.dipToPx(191);
        window.setAttributes(wl);
        mLowMemoryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mLowMemoryDialog.show();
    }

    /**
     * No animation, so the transparent screen leaves without a visible transition. The countdown
     * timer's thread is ended too, whether or not the countdown ran.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
        timer.cancel();
    }


    @TargetApi(21)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or refused consent, just closes the screen.
        if (requestCode == RECORD_REQUEST_CODE && resultCode == RESULT_OK) {

            counterText.setVisibility(View.VISIBLE);
            // The fully qualified name selects the app's manager, which builds the MediaProjection
            // from the result code and data.
            mediaProjection = master.app.screenrecorder.manager.MediaProjectionManager.getsInstance(this).initMediaProjection(resultCode,data);
            mBackgroud.setBackgroundColor(getResources().getColor(R.color.colorLowVersionNotificationWhen));
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorLowVersionNotificationWhen));
            // First tick at once, then every 1000 ms.
            timer.schedule(timerTask, 0, 1000);

            // counter is read here before any tick changes it, because the ticks post their work
            // back to this UI thread, which is still busy in this method. With counter 3, the
            // screen closes at 3000 ms and the service starts at 3200 ms.
            ThreadPool.postOnUiDelayed(new Runnable() {
                @Override
                public void run() {
                    timer.cancel();
                    counterText.setVisibility(View.GONE);
                    finish();
                }
            },counter * 1000);

            ThreadPool.postOnUiDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the app's manager reports exit by now, recording is not started.
                    if (master.app.screenrecorder.manager.MediaProjectionManager.getsInstance(TransparentActivity.this).isExit()){
                        return;
                    }
                    Intent i = new Intent(TransparentActivity.this,ScreenService.class);
                    i.setAction(ScreenService.RECORDACTION);
                    startService(i);
                    master.app.screenrecorder.manager.MediaProjectionManager.getsInstance(TransparentActivity.this).setIsResume(false);
                }
            },counter * 1000 + 200);

        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorTransparent));
        }
        mProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        setContentView(R.layout.activity_transparent);
        overridePendingTransition(0, 0);
        AppApplication.getInstance().addActivity(this);
        counterText = findViewById(R.id.count_down);
        mBackgroud = findViewById(R.id.transparent_activity_bg);

        //get timer seconds
        String timerSecond = PreferencesManager.getInstance().getCountdown();
        // The setting is a number followed by one unit character, so "5s" parses to 5. "No
        // countdown" becomes "0s" and parses to 0. Any other form makes parseInt throw.
        if (timerSecond.equals("No countdown")){
            timerSecond = "0s";
        }
        counter = Integer.parseInt(timerSecond.substring(0,timerSecond.length()-1));

        // check free storage (100 MB minimum)
        long totalMemory = FileUtils.getAvailableInternalMemorySize() + FileUtils.getAvailableExternalMemorySize();
        if (totalMemory < 104857600L){
            showLowMemoryDialog();
            return;
        }

        // Opens the system consent screen. The answer returns to onActivityResult under
        // RECORD_REQUEST_CODE.
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(),RECORD_REQUEST_CODE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean flag = false;
        // Back is reported as unhandled without calling super. Other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            flag = false;
        }else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
