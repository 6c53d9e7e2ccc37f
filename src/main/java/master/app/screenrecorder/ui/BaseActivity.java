/*
 * Gives every subclassed screen a shared exit path: while the activity exists it listens for the
 * NotificationUtil.EXITACTION broadcast, and on receipt removes both floating windows when the
 * float-window preference is on, then finishes itself.
 */
package master.app.screenrecorder.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import master.app.screenrecorder.AppApplication;
import master.app.screenrecorder.R;
import master.app.screenrecorder.floatWindow.FloatWindowManager;
import master.app.screenrecorder.manager.PreferencesManager;
import master.app.screenrecorder.notification.NotificationUtil;

public class BaseActivity extends AppCompatActivity {
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (PreferencesManager.getInstance().getIsShowFloatWindow()) {
                    FloatWindowManager.removeBigWindow(AppApplication.getInstance());
                    FloatWindowManager.removeSmallWindow(AppApplication.getInstance());
                }
                BaseActivity.this.finish();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NotificationUtil.EXITACTION);
        // Registered in onCreate and unregistered in onDestroy; the two must stay paired, or the
        // receiver leaks or unregisterReceiver throws.
        registerReceiver(mReceiver, intentFilter);
        // Subclasses that call setContentView after super.onCreate replace this layout.
        setContentView(R.layout.activity_base);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }
}
