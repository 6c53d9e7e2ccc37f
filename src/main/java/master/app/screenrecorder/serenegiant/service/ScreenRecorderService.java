package master.app.screenrecorder.serenegiant.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service NotificationUtil addresses its pause, resume, start and stop intents to. No path of
 * the app hands those intents on, so it only does what a declared service must.
 */
public class ScreenRecorderService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
