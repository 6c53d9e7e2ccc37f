/*
 * Builds an ACTION_SEND intent for the file named by the share_file extra and launches it through
 * a chooser. The type is video/mp4 when share_type is "video" and image/png for any other value.
 * The file is passed as a FileProvider content Uri with read permission granted.
 */
package master.app.screenrecorder.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.os.IBinder;

import java.io.File;

import master.app.screenrecorder.notification.NotificationUtil;
import master.app.screenrecorder.utils.Constants;

/**
 * Opens a share chooser for a file path passed in the intent, then dismisses notification NOTICE_ID_RECORD.
 */
public class ShareService extends Service {
    public ShareService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service can only be started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            android.content.Intent share = new android.content.Intent(
                    android.content.Intent.ACTION_SEND);
            String shareFile = intent.getStringExtra("share_file");
            String type = intent.getStringExtra("share_type");
            // share_type must be present, because a missing extra is null and equals would throw.
            if (type.equals("video")) {
                share.setType("video/mp4");
            } else {
                share.setType("image/png");
            }
            // A content Uri that the chosen app may read; a file Uri throws when it leaves the app.
            share.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, Constants.FILE_PROVIDER_AUTHORITY, new File(shareFile)));
            // The read grant covers the Uri in EXTRA_STREAM. getUriForFile throws unless the path
            // lies under a root configured for that authority.
            share.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(android.content.Intent.EXTRA_SUBJECT, "分享视频");
            android.content.Intent chooser = android.content.Intent.createChooser(share, "Share");
            // A service is not an activity context, so the chooser needs FLAG_ACTIVITY_NEW_TASK to
            // be started from here.
            chooser.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chooser);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancelled as soon as the chooser is launched, without waiting for the user to pick
            // an app.
            manager.cancel(NotificationUtil.NOTICE_ID_RECORD);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
