/*
 * Expanded floating panel that fans four buttons out from the screen edge the small bubble sat on,
 * then folds back into the small window. The constructor picks a layout by side and runs the
 * fan-out animations. It publishes the panel size in static fields for FloatWindowManager's window
 * params and syncs the record button and chronometer with the recording state. A background thread
 * waits four seconds and posts a message carrying the side, and the handler then collapses the
 * panel unless a click has cleared mCanHide. Each tap starts an activity, the service or a
 * broadcast, then swaps or removes windows through FloatWindowManager.
 */
package master.app.screenrecorder.floatWindow;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import master.app.screenrecorder.R;
import master.app.screenrecorder.manager.PreferencesManager;
import master.app.screenrecorder.notification.NotificationUtil;
import master.app.screenrecorder.service.ScreenService;
import master.app.screenrecorder.ui.MainActivity;
import master.app.screenrecorder.ui.ScreenShotActivity;
import master.app.screenrecorder.ui.TransparentActivity;
import master.app.screenrecorder.utils.UiUtils;

public class BigFloatWindow extends LinearLayout implements View.OnClickListener {

    /**
     * Side codes LEFT=1, RIGHT=2 and BOTTOM=3 select the layout and animation offsets, and they
     * travel as Message.what to the collapse handler.
     */
    public static final int RIGHT = 2;
    private static final int MSG_WINDOW_HIDE = 4;
    public static final int LEFT = 1;
    public static final int BOTTOM = 3;
    /**
     * Side of the most recently constructed panel; it is static, so every instance shares it.
     */
    public static int mOrientation;
    private static final String TAG = "BigFloatWindow";
    private static final int RECORD_REQUEST_CODE = 1;
    /**
     * Delay in milliseconds before the auto-collapse thread checks mCanHide and posts the hide
     * message.
     */
    private static final int WAIT_TIME = 4000;
    /**
     * Panel size copied from the inflated root's layout params in the constructor; static so
     * FloatWindowManager can read it once construction finishes and before it adds the view.
     */
    public static int mViewWidth;
    public static int mViewHeight;
    public static int mX;
    public static int mY;
    private Context mContext;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private float xInView;
    private float yInView;
    private float yDownInScreen;
    private float xInScreen;
    private float yInScreen;
    /**
     * Set true at construction and cleared by any click, so the pending auto-collapse thread does
     * not post its message.
     */
    public boolean mCanHide;
    private long mOPenTime;
    /**
     * Bound to the looper of the thread that builds the panel; set to null after the first
     * collapse so a late timer message is not sent.
     */
    private Handler mHandler;
    private MediaProjectionManager projectionManager;
    /** 整个大悬浮窗View **/
    private View mView;
    /** 大悬浮窗收起按钮 **/
    private ImageView mFloatButton;
    /** 大悬浮窗录制按钮 **/
    private ImageView mRecordButton;
    /** 大悬浮窗截图按钮 **/
    private ImageView mShotButton;
    /** 大悬浮窗画廊按钮 **/
    private ImageView mGalleryButton;
    /** 大悬浮窗退出按钮 **/
    private ImageView mExitButton;
    /** 含有录制计时View的按钮 **/
    private RelativeLayout mCountTimeLayout;
    private Chronometer mChronometer;
    /** 构造方法 **/
    public BigFloatWindow(Context context, int orientation) {
        super(context);
        //保存Context

        mContext = context;
        //初始状态为可以隐藏
        mCanHide = true;
        //记录悬浮窗方向
        mOrientation = orientation;
        //获取WindowManager
        mWindowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        mOPenTime = System.currentTimeMillis();
        //根据orientation类型布局不同悬浮窗
        switch (orientation) {
            // Left edge: the buttons fan to the right of the bubble, e.g. the record button moves
            // 11 dp right and 62 dp up, and the exit button 11 dp right and 62 dp down.
            case LEFT: {
                LayoutInflater.from(mContext)
                        .inflate(R.layout.big_float_window_left, this);
                mView = findViewById(R.id.big_float_window_left);
                mFloatButton = (ImageView) findViewById(R.id.big_float_button_left);
                mRecordButton = (ImageView) findViewById(R.id.big_float_recorder_left);
                mShotButton = (ImageView) findViewById(R.id.big_float_shot_left);
                mGalleryButton = (ImageView) findViewById(R.id.big_float_gallery_left);
                mExitButton = (ImageView) findViewById(R.id.big_float_exit_left);
                mCountTimeLayout = (RelativeLayout) findViewById(R.id.big_float_count_time_layout_left);
                mChronometer = (Chronometer) findViewById(R.id.big_float_count_time_left);

                mFloatButton.setOnClickListener(this);
                mCountTimeLayout.setOnClickListener(this);
                mRecordButton.setOnClickListener(this);
                mShotButton.setOnClickListener(this);
                mGalleryButton.setOnClickListener(this);
                mExitButton.setOnClickListener(this);

                startTranslationAnimation(mRecordButton, UiUtils.dipToPx(11), UiUtils.dipToPx(-62));
                startTranslationAnimation(mExitButton, UiUtils.dipToPx(11), UiUtils.dipToPx(62));
                // Gallery and shot go further out (60 dp) at half the vertical offset (±31 dp),
                // forming an arc with the record and exit buttons.
                startTranslationAnimation(mGalleryButton,UiUtils.dipToPx(60), UiUtils.dipToPx(-31));
                startTranslationAnimation(mShotButton,UiUtils.dipToPx(60), UiUtils.dipToPx(31));

                // The size is taken from the root view's layout params as set by the inflated
                // layout, before the view is attached to any window.
                mViewHeight = mView.getLayoutParams().height;
                mViewWidth = mView.getLayoutParams().width;
            }
            break;
            // Right edge mirrors the left case: the offsets are the same with x negated, so the
            // buttons fan leftward.
            case RIGHT: {
                LayoutInflater.from(mContext)
                        .inflate(R.layout.big_float_window_right, this);
                mView = findViewById(R.id.big_float_window_right);
                mFloatButton = (ImageView) findViewById(R.id.big_float_button_right);
                mRecordButton = (ImageView) findViewById(R.id.big_float_recorder_right);
                mShotButton = (ImageView) findViewById(R.id.big_float_shot_right);
                mGalleryButton = (ImageView) findViewById(R.id.big_float_gallery_right);
                mExitButton = (ImageView) findViewById(R.id.big_float_exit_right);
                mCountTimeLayout = (RelativeLayout) findViewById(R.id.big_float_count_time_layout_right);
                mChronometer = (Chronometer) findViewById(R.id.big_float_count_time_right);

                mFloatButton.setOnClickListener(this);
                mCountTimeLayout.setOnClickListener(this);
                mRecordButton.setOnClickListener(this);
                mShotButton.setOnClickListener(this);
                mGalleryButton.setOnClickListener(this);
                mExitButton.setOnClickListener(this);

                startTranslationAnimation(mRecordButton, UiUtils.dipToPx(-11),
                        UiUtils.dipToPx(-62));
                startTranslationAnimation(mExitButton, UiUtils.dipToPx(-11),
                        UiUtils.dipToPx(62));
                startTranslationAnimation(mGalleryButton,UiUtils.dipToPx(-60), UiUtils.dipToPx(-31));
                startTranslationAnimation(mShotButton,UiUtils.dipToPx(-60), UiUtils.dipToPx(31));

                mViewHeight = mView.getLayoutParams().height;
                mViewWidth = mView.getLayoutParams().width;
            }
            break;
            // Bottom swaps the axes: the buttons fan upward (negative y), with record and gallery
            // to the right and exit and shot to the left.
            case BOTTOM: {
                LayoutInflater.from(mContext)
                        .inflate(R.layout.big_float_window_bottom, this);
                mView = findViewById(R.id.big_float_window_bottom);
                mFloatButton = (ImageView) findViewById(R.id.big_float_button_bottom);
                mRecordButton = (ImageView) findViewById(R.id.big_float_recorder_bottom);
                mShotButton = (ImageView) findViewById(R.id.big_float_shot_bottom);
                mGalleryButton = (ImageView) findViewById(R.id.big_float_gallery_bottom);
                mExitButton = (ImageView) findViewById(R.id.big_float_exit_bottom);
                mCountTimeLayout = (RelativeLayout) findViewById(R.id.big_float_count_time_layout_bottom);
                mChronometer = (Chronometer) findViewById(R.id.big_float_count_time_bottom);

                mFloatButton.setOnClickListener(this);
                mCountTimeLayout.setOnClickListener(this);
                mRecordButton.setOnClickListener(this);
                mShotButton.setOnClickListener(this);
                mGalleryButton.setOnClickListener(this);
                mExitButton.setOnClickListener(this);

                startTranslationAnimation(mRecordButton, UiUtils.dipToPx(62), UiUtils.dipToPx(-11));
                startTranslationAnimation(mExitButton, UiUtils.dipToPx(-62), UiUtils.dipToPx(-11));
                startTranslationAnimation(mGalleryButton,UiUtils.dipToPx(31), UiUtils.dipToPx(-60));
                startTranslationAnimation(mShotButton,UiUtils.dipToPx(-31), UiUtils.dipToPx(-60));

                mViewHeight = mView.getLayoutParams().height;
                mViewWidth = mView.getLayoutParams().width;
            }
            break;
            // Callers must pass LEFT, RIGHT or BOTTOM; any other value inflates nothing and leaves
            // every view field null.
            default:
                break;
        }
        //根据录屏状态，初始化录屏按钮UI
        if (master.app.screenrecorder.manager.MediaProjectionManager.getsInstance(mContext).isRunning()) {
            mRecordButton.setImageResource(R.mipmap.big_float_stop);
            mShotButton.setImageResource(R.mipmap.big_float_shot);
            mGalleryButton.setImageResource(R.mipmap.big_float_gallery);
            mCountTimeLayout.setVisibility(VISIBLE);
            mFloatButton.setVisibility(GONE);

            long elapsedRealtime = SystemClock.elapsedRealtime();
            // time is the span since the stored last time, and the base is set back by that span,
            // so the base equals the stored value; e.g. stored 10000 and now 25000 give time 15000
            // and base 10000, and the chronometer shows 00:15.
            long time = elapsedRealtime - PreferencesManager.getInstance().getLastTime();
            mChronometer.setBase(elapsedRealtime - time);
            // setStarted(true) is looked up by name at runtime. If it is missing or throws, the
            // error is printed and the public start() runs the chronometer instead.
            Class<Chronometer> chronometerClass = (Class<Chronometer>) mChronometer.getClass();
            Class[] argTypes = new Class[1];
            argTypes[0] = boolean.class;
            try {
                Method setStarted = chronometerClass.getMethod("setStarted", argTypes);
                setStarted.invoke(mChronometer, true);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                mChronometer.start();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                mChronometer.start();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                mChronometer.start();
            }
        }
        //接收延时消息使悬浮窗收起
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                // No collapse once the projection manager reports exit.
                if(master.app.screenrecorder.manager.MediaProjectionManager.getsInstance(context).isExit()) return;
                collapsed(msg.what);
            }
        };

        // The timer thread starts only while mCanHide is true, which it is at this point because
        // it was set just above.
        waitToHideWindow(mOrientation);

    }

    /**
     * Dispatches on the side code, then drops the handler so this instance's timer cannot trigger
     * a second collapse.
     */
    private void collapsed(int orientation) {

        switch (orientation){
            case LEFT:
                collapsedLeft();
                break;
            case RIGHT:
                collapsedRight();
                break;
            case BOTTOM:
                collapsedBottom();
                break;
            default:
                break;
        }
        mHandler = null;
    }

    /**
     * Starts the fan-in moves, each the negation of the matching fan-out offset, then at once
     * replaces the big window with the small bubble; removeBigWindow also removes the transparent
     * dim view.
     */
    private void collapsedBottom() {
        startTranslationAnimation(mRecordButton, UiUtils.dipToPx(-62), UiUtils.dipToPx(11));
        startTranslationAnimation(mExitButton, UiUtils.dipToPx(62), UiUtils.dipToPx(11));
        startTranslationAnimation(mGalleryButton,UiUtils.dipToPx(-31), UiUtils.dipToPx(60));
        startTranslationAnimation(mShotButton,UiUtils.dipToPx(31), UiUtils.dipToPx(60));

        FloatWindowManager.removeBigWindow(mContext);
        FloatWindowManager.createSmallWindow(mContext);
    }

    /**
     * Left-side fold: the negated left fan-out offsets, followed by the same window swap.
     */
    private void collapsedLeft() {
        startTranslationAnimation(mRecordButton, UiUtils.dipToPx(-11),
                UiUtils.dipToPx(62));
        startTranslationAnimation(mExitButton, UiUtils.dipToPx(-11),
                UiUtils.dipToPx(-62));
        startTranslationAnimation(mGalleryButton,UiUtils.dipToPx(-60), UiUtils.dipToPx(31));
        startTranslationAnimation(mShotButton,UiUtils.dipToPx(-60), UiUtils.dipToPx(-31));

        FloatWindowManager.removeBigWindow(mContext);
        FloatWindowManager.createSmallWindow(mContext);
    }

    /**
     * Right-side fold: the negated right fan-out offsets, followed by the same window swap.
     */
    private void collapsedRight() {
        startTranslationAnimation(mRecordButton, UiUtils.dipToPx(11), UiUtils.dipToPx(62));
        startTranslationAnimation(mExitButton, UiUtils.dipToPx(11), UiUtils.dipToPx(-62));
        startTranslationAnimation(mGalleryButton,UiUtils.dipToPx(60), UiUtils.dipToPx(31));
        startTranslationAnimation(mShotButton,UiUtils.dipToPx(60), UiUtils.dipToPx(-31));

        FloatWindowManager.removeBigWindow(mContext);
        FloatWindowManager.createSmallWindow(mContext);
    }

    /**
     * Animates translationX and translationY together over 100 ms, from the view's current values
     * to x and y pixels. The targets are absolute translations, not deltas, so repeating a call
     * with the same values leaves the view where it is.
     */
    private void startTranslationAnimation(View view, int x, int y) {
        AnimatorSet animatorSetRecord;
        ObjectAnimator objectAnimatorXRecord = ObjectAnimator.ofFloat(view,
                "translationX", x);
        objectAnimatorXRecord.setDuration(100);

        ObjectAnimator objectAnimatorYRecord = ObjectAnimator.ofFloat(view,
                "translationY", y);
        objectAnimatorYRecord.setDuration(100);
        animatorSetRecord = new AnimatorSet();
        animatorSetRecord.play(objectAnimatorXRecord).with(objectAnimatorYRecord);
        animatorSetRecord.start();
    }
    /** 待一段时间后收起悬浮窗 **/
    private void waitToHideWindow(final int MODE) {
        if(mCanHide)
            new Thread()
            {
                @Override
                public void run() {
                    try {
                        Thread.sleep(WAIT_TIME);
                        //确定canHide当前值，若不可以隐藏则不进行隐藏
                        if(mCanHide)
                        {
                            //发送消息隐藏悬浮窗
                            Message msg = new Message();
                            msg.what = MODE;
                            msg.obj = MSG_WINDOW_HIDE;
                            if(mHandler!=null)
                                mHandler.sendMessage(msg);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
    }

    @Override
    public void onClick(View v) {
        //点击时让悬浮窗不可以收起，转化为小window
        mCanHide=false;
        switch (v.getId())
        {
            // The collapse button and the timer area act alike: each folds the panel toward its
            // own side.
            case R.id.big_float_button_bottom:
            case R.id.big_float_count_time_layout_bottom:
                collapsedBottom();
                break;
            case R.id.big_float_button_left:
            case R.id.big_float_count_time_layout_left:
                collapsedLeft();
                break;
            case R.id.big_float_button_right:
            case R.id.big_float_count_time_layout_right:
                collapsedRight();
                break;
            // Record toggles: with no recording it opens TransparentActivity, otherwise it sends
            // STOPRECORDACTION to ScreenService. FLAG_ACTIVITY_NEW_TASK is set because the context
            // here need not be an Activity.
            case R.id.big_float_recorder_left:
            case R.id.big_float_recorder_right:
            case R.id.big_float_recorder_bottom:
                //未在录制时打开TransparentActivity
                if(!master.app.screenrecorder.manager.MediaProjectionManager.getsInstance(mContext)
                        .isRunning())
                {
                    Intent requestMediaProjection = new Intent(mContext,
                            TransparentActivity.class);
                    requestMediaProjection.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(requestMediaProjection);
                }
                //正在录制时通知服务停止录制
                else
                {
                    if(master.app.screenrecorder.manager.MediaProjectionManager.getsInstance(mContext)
                            .isRunning()) {
                        Intent intent = new Intent(mContext, ScreenService.class);
                        intent.setAction(ScreenService.STOPRECORDACTION);
                        mContext.startService(intent);
                    }
                }
                // Both record branches end by swapping back to the small bubble.
                FloatWindowManager.removeBigWindow(mContext);
                FloatWindowManager.createSmallWindow(mContext);
                break;
            case R.id.big_float_gallery_left:
            case R.id.big_float_gallery_right:
            case R.id.big_float_gallery_bottom:
                // Opens MainActivity in a new task, then folds back to the small bubble.
                Intent intent = new Intent(mContext,MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                FloatWindowManager.removeBigWindow(mContext);
                FloatWindowManager.createSmallWindow(mContext);
                break;
            case R.id.big_float_shot_left:
            case R.id.big_float_shot_right:
            case R.id.big_float_shot_bottom:
                // Opens ScreenShotActivity in a new task, then folds back to the small bubble.
                Intent shotIntent = new Intent(mContext,ScreenShotActivity.class);
                shotIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(shotIntent);
                FloatWindowManager.removeBigWindow(mContext);
                FloatWindowManager.createSmallWindow(mContext);
                break;
            case R.id.big_float_exit_left:
            case R.id.big_float_exit_right:
            case R.id.big_float_exit_bottom:
                // Exit broadcasts EXITACTION and removes both the big and the small window, so no
                // bubble stays on screen.
                Intent exitIntent = new Intent(NotificationUtil.EXITACTION);
                mContext.sendBroadcast(exitIntent);
                FloatWindowManager.removeBigWindow(mContext);
                FloatWindowManager.removeSmallWindow(mContext);
            default:
                break;
        }
    }

    /**
     * FloatWindowManager passes the same params object it adds the view with; this must be set
     * before updateViewPosition is used.
     */
    public void setmParams(WindowManager.LayoutParams mParams) {
        this.mParams = mParams;
    }

    /**
     * Writes the new position into the shared params and relays out the window; the view must
     * already be attached to the window manager.
     */
    public void updateViewPosition(int x, int y) {
        mParams.x = x;
        mParams.y = y;
        // 更新悬浮窗的位置
        mWindowManager.updateViewLayout(this, mParams);
    }
}
