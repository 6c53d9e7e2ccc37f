/*
 * A transparent, animation-free activity that shows one dialog and closes when it goes away. The
 * int extra "type" picks a delete confirmation for the last saved video or screenshot, whose file
 * and thumbnail paths are read from PreferencesManager; failing that, a shake-to-stop tip is
 * shown. Confirming a delete removes both files, broadcasts Constants.NOTIFYDATA_ACTION and
 * finishes; cancelling, tapping the button or backing out also finishes.
 */
package master.app.screenrecorder.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import master.app.screenrecorder.AppApplication;
import master.app.screenrecorder.R;
import master.app.screenrecorder.manager.PreferencesManager;
import master.app.screenrecorder.notification.NotificationUtil;
import master.app.screenrecorder.utils.Constants;
import master.app.screenrecorder.utils.FileUtils;
import master.app.screenrecorder.utils.UiUtils;

public class DeleteTransparentActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeleteTransparentActivity";
    private AlertDialog mAlertDialog;
    private String mFileUrl;
    private String mThumbnailUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21, so older versions keep the default status
        // bar.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.colorTransparent));
        }
        setContentView(R.layout.activity_delete_transparent);
        // Together with the same call in finish, suppresses the open and close animations so the
        // screen seems to be just the dialog.
        overridePendingTransition(0, 0);
        AppApplication.getInstance().addActivity(this);
        // Type RECORD is a video and SCREEN_SHOT a photo. Otherwise a dialog appears only when the
        // "showShakeDialog" extra equals "showShakeDialog".
        if (getIntent().getIntExtra("type", 0) == NotificationUtil.RECORD) {
            mFileUrl = PreferencesManager.getInstance().getVideoUrl();
            String name = PreferencesManager.getInstance().getVideoName();
            // The video name must contain a dot, or indexOf gives -1 and substring throws;
            // "clip.mp4" becomes "clip", so the thumbnail is RECORD_SCREEN_THUMB_PATH +
            // "clip.jpg".
            name = name.substring(0, name.indexOf("."));
            mThumbnailUrl =  Constants.RECORD_SCREEN_THUMB_PATH + name +".jpg";
            showDeleteDialog(NotificationUtil.RECORD);
        } else if (getIntent().getIntExtra("type", 0) == NotificationUtil.SCREEN_SHOT) {
            mFileUrl = PreferencesManager.getInstance().getPhotoUrl();
            // Unlike videos, the screenshot thumbnail keeps the photo's full file name.
            mThumbnailUrl = Constants.SHOT_PICTURE_THUMB_PATH + PreferencesManager.getInstance().getPhotoName();
            showDeleteDialog(NotificationUtil.SCREEN_SHOT);
        } else {
            String type = getIntent().getStringExtra("showShakeDialog");
            if ("showShakeDialog".equals(type)) {
                showShakeDialog();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Shows the delete confirmation as a custom view 280 dp wide, placed 191 dp down from the top,
     * and afterwards cancels the NOTICE_ID_RECORD notification for both types.
     */
    private void showDeleteDialog(int type) {
        // Stays null for any type other than RECORD or SCREEN_SHOT.
        String title = null;
        switch (type) {
            case NotificationUtil.RECORD:
                title = getResources().getString(R.string.delete_video_tip);
                break;
            case NotificationUtil.SCREEN_SHOT:
                title = getString(R.string.delete_picture_tip);
                break;
        }
        // The dialog is created before its view is set, and its window attributes must be edited
        // before show for the size and position to apply.
        mAlertDialog = new AlertDialog.Builder(this).create();
        View view = LayoutInflater.from(this).inflate(R.layout.delete_dialog_layout, null, false);
        TextView delete = (TextView) view.findViewById(R.id.delete_dialog_layout_delete);
        TextView cancel = (TextView) view.findViewById(R.id.delete_dialog_layout_cancel);
        TextView dialogTitle = (TextView) view.findViewById(R.id.delete_dialog_layout_title);
        dialogTitle.setText(title);
        delete.setOnClickListener(this);
        cancel.setOnClickListener(this);
        mAlertDialog.setView(view);
        Window dialogWindow = mAlertDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = UiUtils.dipToPx(280);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.y = UiUtils.dipToPx(191);
        dialogWindow.setType(WindowManager.LayoutParams.TYPE_TOAST);
        dialogWindow.setAttributes(lp);
        // Back or an outside tap cancels the dialog, and the activity must then finish or the
        // transparent screen stays on top.
        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DeleteTransparentActivity.this.finish();
            }
        });
        mAlertDialog.show();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationUtil.NOTICE_ID_RECORD);
    }

    private void showShakeDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // The tip has no title; its single button both dismisses and finishes.
        View view = LayoutInflater.from(AppApplication.getInstance()).inflate(R.layout.shake_to_stop_dialog_layout,null,false);
        TextView iKnow = (TextView) view.findViewById(R.id.shake_to_stop_dialog_layout_I_Know);
        iKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                DeleteTransparentActivity.this.finish();
            }
        });
        alertDialog.setView(view);

        Window dialogWindow = alertDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = UiUtils.dipToPx(280);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.y = UiUtils.dipToPx(191);
        dialogWindow.setAttributes(lp);
        alertDialog.show();
        // Records when the tip was last shown, in epoch milliseconds.
        PreferencesManager.getInstance().setShowShakeDialogTime(System.currentTimeMillis());
        // Set after show but still in effect, since cancel events arrive only later.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DeleteTransparentActivity.this.finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // dismiss does not fire the OnCancelListener, so each branch calls finish itself.
        switch (v.getId()) {
            case R.id.delete_dialog_layout_delete:
                // Uses the paths chosen in onCreate, so this works for screenshots as well as
                // videos.
                FileUtils.deleteVideoFile(mFileUrl,mThumbnailUrl);
                mAlertDialog.dismiss();
                // Sent after deleting so receivers of this action see the file already gone.
                sendBroadcast(new Intent(Constants.NOTIFYDATA_ACTION));
                finish();
                break;
            case R.id.delete_dialog_layout_cancel:
                mAlertDialog.dismiss();
                finish();
                break;
        }
    }
}
