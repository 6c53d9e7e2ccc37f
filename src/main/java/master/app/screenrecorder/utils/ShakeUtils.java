/*
 * Detects a shake through the accelerometer and uses it to stop an active screen recording,
 * vibrating as feedback. A single instance built from the application context holds the
 * SensorManager. onResume registers it for accelerometer events, and onPause or exitShake
 * unregister it, so readings arrive only between those calls. Each reading is checked against a
 * fixed per-axis threshold, and MediaProjectionManager is asked to stop only while it reports
 * running. showShakeDialog separately shows a system-alert dialog about the gesture and saves the
 * time it was shown in PreferencesManager.
 */
package master.app.screenrecorder.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import master.app.screenrecorder.AppApplication;
import master.app.screenrecorder.R;
import master.app.screenrecorder.manager.MediaProjectionManager;
import master.app.screenrecorder.manager.PreferencesManager;

public class ShakeUtils implements SensorEventListener {

    /**
     * Compared against each accelerometer axis in m/s². Gravity alone is about 9.8, so a device at
     * rest stays below it.
     */
    private static final int SENSOR_VALUE = 19;
    private static ShakeUtils sInstance = null;
    private SensorManager mSensorManager = null;
    private OnShakeListener mOnShakeListener = null;

    public interface OnShakeListener {
        public void onShake();
    }

    private ShakeUtils(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static ShakeUtils getsInstance() {
        if (sInstance == null) {
            sInstance = new ShakeUtils(AppApplication.getInstance());
        }
        return sInstance;
    }

    private void vibrate() {
        Vibrator mVibrator = (Vibrator) AppApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 1000 ms. The Vibrator is looked up on every call rather than kept in a
        // field.
        mVibrator.vibrate(1000);
    }

    public void exitShake() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onPause() {
        mSensorManager.unregisterListener(this);
    }

    public void onResume() {
        // Stays in effect until onPause or exitShake unregisters this listener.
        mSensorManager.registerListener(this, mSensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        float[] values = event.values;
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // Any one axis beyond ±19 triggers this. For example, (3, 20.5, 9) passes because
            // |20.5| > 19, while (15, 15, 15) does not, even though its overall magnitude is about
            // 26.
            if ((Math.abs(values[0]) > SENSOR_VALUE
                    || Math.abs(values[1]) > SENSOR_VALUE || Math.abs(values[2]) > SENSOR_VALUE)) {
                System.out.println("sensor value ==  " + values[0] + " "
                        + values[1] + " " + values[2]);
                // Checking isRunning first means a shake while idle neither calls stopRecord nor
                // vibrates.
                if (MediaProjectionManager.getsInstance(AppApplication.getInstance()).isRunning()) {
                    MediaProjectionManager.getsInstance(AppApplication.getInstance()).stopRecord();
                    vibrate();
                }

            }
        }
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mOnShakeListener = listener;
    }

    public void showShakeDialog() {
        // The dialog is built on the application context rather than an activity, so the window
        // type is set to TYPE_SYSTEM_ALERT below to let it appear above other windows.
        final AlertDialog dialog = new AlertDialog.Builder(AppApplication.getInstance()).create();
        View view = LayoutInflater.from(AppApplication.getInstance()).inflate(R.layout.shake_to_stop_dialog_layout, null, false);
        TextView iKnow = (TextView) view.findViewById(R.id.shake_to_stop_dialog_layout_I_Know);
        iKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setView(view);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = UiUtils.dipToPx(280);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.TOP | Gravity.CENTER);
        // With TOP gravity, y shifts the dialog 191dp down from the top edge. Its width is fixed
        // at 280dp, converted to pixels.
        params.y = UiUtils.dipToPx(191);
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        window.setAttributes(params);
        dialog.show();
        // Saved right after show(), so the stored time marks when the dialog appeared.
        PreferencesManager.getInstance().setShowShakeDialogTime(System.currentTimeMillis());
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

}
