package master.app.screenrecorder.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import master.app.screenrecorder.notification.NotificationUtil;

/**
 * Shows a frame just captured over the whole window, shrinks and fades it away, then posts the
 * screenshot notification and closes the activity it ran on.
 */
public class GlobalScreenShot {

    private static final long SHOT_ANIMATION_DURATION = 500;
    private static final float SHOT_END_SCALE = 0.5f;

    private Context mContext;

    public interface onScreenShotListener {
        void onStartShot();

        void onFinishShot(boolean success);
    }

    public GlobalScreenShot(Context context) {
        this.mContext = context;
    }

    /**
     * context must be the Activity to show the frame on; it is finished at the end. The frame is
     * the whole screen as captured, so it covers the window whether or not the status bar and
     * navigation bar were visible; the two flags change nothing here.
     */
    public void takeScreenshot(Context context, Bitmap bitmap, final onScreenShotListener listener,
                               boolean statusBarVisible, boolean navBarVisible) {
        final Activity activity = (Activity) context;
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ImageView shotView = new ImageView(activity);
        shotView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        shotView.setImageBitmap(bitmap);
        decorView.addView(shotView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(shotView, "scaleX", 1f, SHOT_END_SCALE),
                ObjectAnimator.ofFloat(shotView, "scaleY", 1f, SHOT_END_SCALE),
                ObjectAnimator.ofFloat(shotView, "alpha", 1f, 0f));
        animatorSet.setDuration(SHOT_ANIMATION_DURATION);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                decorView.removeView(shotView);
                if (listener != null) {
                    listener.onFinishShot(true);
                }
                // Posts the screenshot notification; its first post also tells the photo tab to
                // reload (NOTIFY_PHOTO_PAGE).
                NotificationUtil.sendRecordEndNotification(mContext.getApplicationContext(),
                        NotificationUtil.SCREEN_SHOT, true);
                activity.finish();
            }
        });
        if (listener != null) {
            listener.onStartShot();
        }
        animatorSet.start();
    }
}
