/*
 * Shows a small draggable overlay that docks to the right, left or bottom edge, opens the big
 * floating window when tapped, and after WAIT_TIME of stillness slides partly past its edge at
 * half alpha. The constructor takes the dock side from BigFloatWindow, shows a recording timer
 * when a projection is running, and starts the first wait. Touches flow through onTouchEvent: down
 * undoes a tuck and cancels the wait, move drags the window through WindowManager, and up snaps it
 * to an edge and starts a new wait. Each wait runs on its own thread and posts MSG_WINDOW_MOVE to
 * mHandler, which tucks only if mCanMove is true and the wait is the latest. setmParams must
 * supply the window's layout params before any drag or release.
 */
package master.app.screenrecorder.floatWindow;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import master.app.screenrecorder.R;
import master.app.screenrecorder.manager.MediaProjectionManager;
import master.app.screenrecorder.manager.PreferencesManager;
import master.app.screenrecorder.thread.ThreadPool;
import master.app.screenrecorder.utils.UiUtils;

public class SmallFloatWindow extends LinearLayout{
    /**
     * 记录小悬浮窗的宽度
     */
    public static int mViewWidth;

    /**
     * 记录小悬浮窗的高度
     */
    public static int mViewHeight;

    /**
     * 记录系统状态栏的高度
     */
    private int mStatusBarHeight;

    /**
     * 用于更新小悬浮窗的位置
     */
    private WindowManager mWindowManager;

    /**
     * 小悬浮窗的参数
     */
    public WindowManager.LayoutParams mParams;

    /**
     * 记录当前手指位置在屏幕上的横坐标值
     */
    private float xInScreen;

    /**
     * 记录当前手指位置在屏幕上的纵坐标值
     */
    private float yInScreen;

    /**
     * 记录手指按下时在屏幕上的横坐标的值
     */
    private float xDownInScreen;

    /**
     * 记录手指按下时在屏幕上的纵坐标的值
     */
    private float yDownInScreen;

    /**
     * 记录手指按下时在小悬浮窗的View上的横坐标的值
     */
    private float xInView;

    /**
     * 记录手指按下时在小悬浮窗的View上的纵坐标的值
     */
    private float yInView;

    /**
     * 悬浮窗的主View
     */
    private View mSmallFloatWindow;

    /**
     * 悬浮窗是否已经被展开了
     */
    private boolean mIsExpanded = false;

    /**
     * 悬浮窗是否正在移动中
     */
    private boolean mMoved;

    /**
     * 移动过程中的动画是否在进行中
     */
    private boolean animationStarted;

    /**
     * Handler，收到MSG_WINDOW_MOVE后执行动画
     */
    private Handler mHandler = new Handler(){
        // Runs on the thread that built the handler. The arg1 check drops stale waits: after two
        // releases mWaitCount is 2, so a message carrying 1 is ignored.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WINDOW_MOVE:
                    if (mCanMove && msg.arg1 == mWaitCount) {
                        mMoved = true;
                        mSmallFloatWindow.setFocusableInTouchMode(false);
                        // Returning true here consumes touches before onTouchEvent, so the 100 ms
                        // tuck animation cannot be interrupted.
                        SmallFloatWindow.this.setOnTouchListener(new OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                        return true;
                        }
                        });
                        startAnimationMoveIn(mSmallFloatWindow, mOrientation);
                        // After 110 ms, just past the animation's 100 ms, a listener returning
                        // false hands touches back to onTouchEvent.
                        ThreadPool.postOnUiDelayed(new Runnable() {
                        @Override
                        public void run() {

                        SmallFloatWindow.this.setOnTouchListener(new OnTouchListener() {

                        @Override
                        public boolean onTouch(View v,
                        MotionEvent event) {
                        return false;
                        }
                        });
                        }
                        }, 110);
                    }

                    break;

                default:
                    break;
            }
        }
    };
    private static final String TAG = "SmallFloatWindow";
    /**
     * Milliseconds the window must stay untouched after a release before it tucks.
     */
    private static final int WAIT_TIME = 1000;
    private static final int MSG_WINDOW_MOVE = 5;
    /**
     * Cleared by any touch and set again on release. A pending tuck only runs while this is still
     * true, and only if it was started by the latest release (mWaitCount).
     */
    private volatile boolean mCanMove = true;
    /**
     * Incremented by each waitToMove and carried in the message as a token, so only the latest
     * wait can tuck.
     */
    private int mWaitCount;
    // 悬浮窗停靠的位置：1 左，2 右，3 下
    private int mOrientation;
    private Context mContext;

    public SmallFloatWindow(Context context) {
        super(context);
        mContext = context;
        // Zero is read as unset, in which case the window starts on the right edge.
        if (BigFloatWindow.mOrientation != 0) {
            mOrientation = BigFloatWindow.mOrientation;
        } else {
            mOrientation = BigFloatWindow.RIGHT;
        }
        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.small_float_window, this);
        mSmallFloatWindow = findViewById(R.id.small_float_window);
        ImageView smallFloatImage = (ImageView)findViewById(R.id.small_float_window_image);
        RelativeLayout smallFloatTimeLayout = (RelativeLayout)findViewById(R.id.small_float_count_time_layout);
        Chronometer smallFloatTime = (Chronometer)findViewById(R.id.small_float_count_time);
        if (MediaProjectionManager.getsInstance(mContext).isRunning()) {
            smallFloatTimeLayout.setVisibility(View.VISIBLE);
            smallFloatImage.setVisibility(View.GONE);
            long elapsedTime = SystemClock.elapsedRealtime();
            // The two steps reduce to base = getLastTime(); with a last time of 5000 and now
            // 65000, the interval is 60000, the base is 5000, and the timer shows one minute.
            long interval = elapsedTime - PreferencesManager.getInstance().getLastTime();
            smallFloatTime.setBase(elapsedTime - interval);
            // setStarted is looked up by name at runtime. If the lookup or the call fails, the
            // error is printed, the public start() runs the timer instead, and construction goes
            // on.
            try {
                Class chronometerCls = smallFloatTime.getClass();
                Method setStarted = chronometerCls.getMethod("setStarted", boolean.class);
                setStarted.invoke(smallFloatTime, true);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                smallFloatTime.start();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                smallFloatTime.start();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                smallFloatTime.start();
            }
        }
        // Static, so it is overwritten by every new small window and holds the last one's layout
        // size.
        mViewHeight = mSmallFloatWindow.getLayoutParams().height;
        mViewWidth  = mSmallFloatWindow.getLayoutParams().width;
        // Starts the first tuck countdown for the initial dock side.
        waitToMove(mOrientation);
    }

    /**
     * 读取状态栏的高度
     * @return
     */
    private int getmStatusBarHeight(){
        // Zero means not read yet. If the lookup fails it stays 0, is retried on the next call,
        // and y values are then left unshifted.
        if (mStatusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(o);
                mStatusBarHeight = getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mStatusBarHeight;
    }

    /**
     * 打开悬浮窗
     * @param x
     * @param y
     */
    private void openBigFloatWindow(int x, int y) {
        // The big window opens at the small window's current x and y before this window is taken
        // off the screen.
        FloatWindowManager.createBigWindow(getContext(), x, y);
        FloatWindowManager.removeSmallWindow(getContext());
    }

    /**
     * 悬浮窗的移动动画离开
     * @param view
     * @param orientation
     */
    private void startAnimationMoveFrom(final View view, int orientation) {
        // The view returns to no offset and full alpha in 10 ms, undoing startAnimationMoveIn.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.5f, 1.0f);
        // The 10 ms restore is much shorter than the tuck, so a touch brings the window back
        // almost at once.
        alphaAnimator.setDuration(10);
        AnimatorSet animatorSet = new AnimatorSet();
        switch (orientation) {
            case BigFloatWindow.RIGHT:
                ObjectAnimator moveFromAnimator = ObjectAnimator.ofFloat(view,
                        "translationX", UiUtils.dipToPx(0));
                moveFromAnimator.setDuration(10);
                animatorSet.play(moveFromAnimator).with(alphaAnimator);
                break;
            case BigFloatWindow.LEFT:
                moveFromAnimator = ObjectAnimator.ofFloat(view,
                        "translationX", UiUtils.dipToPx(0));
                moveFromAnimator.setDuration(10);
                animatorSet.play(moveFromAnimator).with(alphaAnimator);
                break;
            case BigFloatWindow.BOTTOM:
                moveFromAnimator = ObjectAnimator.ofFloat(view,
                        "translationY", UiUtils.dipToPx(0));
                moveFromAnimator.setDuration(10);
                animatorSet.play(moveFromAnimator).with(alphaAnimator);
                break;
            // An unknown side adds no animator, so the set runs empty and nothing changes.
            default:
                break;
        }
        // animationStarted is true from start to end; onTouchEvent ignores touches while it is
        // set.
        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

                animationStarted = true;

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                animationStarted = false;

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });


        animatorSet.start();
    }

    /**
     * 让悬浮窗进入到一个地方
     * @param view
     * @param orientation
     */
    private void startAnimationMoveIn(final View view, int orientation) {
        // Pushes the view 8 dp past its docked edge and dims it to half alpha over 100 ms.
        // LEFT moves left, RIGHT moves right and BOTTOM moves down.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.5f);
        alphaAnimator.setDuration(100);
        AnimatorSet animatorSet = new AnimatorSet();

        // Only the chosen side's translation is played together with the alpha change; the alpha
        // animator is never played alone.
        switch (orientation) {
            case BigFloatWindow.RIGHT:
                ObjectAnimator moveInAnimator = ObjectAnimator.ofFloat(view,
                        "translationX", UiUtils.dipToPx(8));
                moveInAnimator.setDuration(100);
                animatorSet.play(moveInAnimator).with(alphaAnimator);
                break;
            case BigFloatWindow.LEFT:
                ObjectAnimator moveFromAnimator = ObjectAnimator.ofFloat(view,
                        "translationX", UiUtils.dipToPx(-8));
                moveFromAnimator.setDuration(100);
                animatorSet.play(moveFromAnimator).with(alphaAnimator);
                break;
            case BigFloatWindow.BOTTOM:
                moveFromAnimator = ObjectAnimator.ofFloat(view,
                        "translationY", UiUtils.dipToPx(8));
                moveFromAnimator.setDuration(100);

                animatorSet.play(moveFromAnimator).with(alphaAnimator);
                break;
            default:
                break;
        }
        // Same flag as the restore animation, so a drag cannot start while the tuck is running.
        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                animationStarted = true;

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animationStarted = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        animatorSet.start();
    }

    private void updateViewPosition() {
        // Subtracting the finger's offset inside the view keeps the grabbed point under the
        // finger: raw x 500 with an in-view x of 20 puts the window at 480.
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - yInView);
        mWindowManager.updateViewLayout(this, mParams);
    }

    /**
     * 发送手指静止消息
     */
    private void waitToMove(final int orientation){
        // Nothing starts while a touch is in progress, because down and move set mCanMove to
        // false.
        if (mCanMove) {
            final int waitCount = ++mWaitCount;
            new Thread(){
                @Override
                public void run() {
                    try {
                        // An interrupt is only printed, and the wait then goes on to the check
                        // below.
                        Thread.sleep(WAIT_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Checked again after the sleep because a touch during the wait clears
                    // mCanMove; the handler checks it once more on its own thread.
                    if (mCanMove == true) {
                        Message msg = new Message();
                        msg.what = MSG_WINDOW_MOVE;
                        msg.arg1 = waitCount;
                        msg.obj = orientation;
                        mHandler.sendMessage(msg);
                    }
                }
            }.start();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed without effect while an animation runs.
        if (animationStarted) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                /**
                 * 悬浮窗被按下，获取坐标值，并且取消用户移动计时器
                 */
                xInView = event.getX();
                yInView = event.getY();
                xDownInScreen = event.getRawX();
                // Every screen y here has the status bar height removed, so the positions later
                // stored in mParams.y are measured below it.
                yDownInScreen = event.getRawY() - getmStatusBarHeight();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getmStatusBarHeight();
                // Alpha below 1 means the window is tucked, so it is restored and touches are
                // blocked for 20 ms, long enough for the 10 ms restore.
                if (mSmallFloatWindow.getAlpha() < 1.0f) {
                    mSmallFloatWindow.setFocusableInTouchMode(false);
                    SmallFloatWindow.this.setOnTouchListener(new OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                    startAnimationMoveFrom(mSmallFloatWindow, mOrientation);
                    ThreadPool.postOnUiDelayed(new Runnable() {
                        @Override
                        public void run() {

                            SmallFloatWindow.this.setOnTouchListener(new OnTouchListener() {

                                @Override
                                public boolean onTouch(View v,
                                        MotionEvent event) {
                                    return false;
                                }
                            });
                        }
                    }, 20);
                }
                // Clearing this cancels any pending tuck; the release sets it again.
                mCanMove = false;

                break;
            case MotionEvent.ACTION_MOVE:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getmStatusBarHeight();
                // 手指移动的时候更新小悬浮窗的位置
                mCanMove = false;

                // A drag leaves the tucked state, so mMoved is cleared.
                mMoved = false;
                updateViewPosition();

                break;
            case MotionEvent.ACTION_UP:
                WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                int mScreenWidth = display.getWidth();
                int mScreenHeight = display.getHeight();
                // 手指离开屏幕时，把悬浮窗贴靠到距离最近的边（右、左、下）
                if (mParams != null) {
                    int positionX = mParams.x;
                    int positionY = mParams.y;
                    // Distances are measured from the window's top-left corner. On a 1080 by 1920
                    // screen with x 900 and y 600 they are right 180, left 900 and bottom 1320, so
                    // the window docks right with x set to 1080.
                    int distanceRight = Math.abs(positionX - mScreenWidth);
                    int distanceLeft = Math.abs(positionX);
                    int distanceBottom = Math.abs(positionY - mScreenHeight);
                    // When all three distances are equal, the window docks right.
                    if (distanceRight < distanceLeft && distanceRight < distanceBottom || distanceRight == distanceLeft && distanceRight == distanceBottom) {
                        mParams.x = mScreenWidth;
                        mParams.y = positionY;
                        mOrientation = BigFloatWindow.RIGHT;
                    } else if (distanceLeft < distanceRight && distanceLeft < distanceBottom) {
                        mParams.x = 0;
                        mParams.y = positionY;
                        mOrientation = BigFloatWindow.LEFT;
                    } else if (distanceBottom < distanceRight && distanceBottom < distanceRight) {
                        mParams.x = positionX;
                        mParams.y = mScreenHeight;
                        mOrientation = BigFloatWindow.BOTTOM;
                    }
                }

                // A release within 3 dp of the press point on both axes counts as a tap and opens
                // the big window at the snapped position.
                if (xInScreen >= (xDownInScreen - UiUtils.dipToPx(3)) && xInScreen <= (xDownInScreen + UiUtils.dipToPx(3))
                        && yInScreen >= (yDownInScreen - UiUtils.dipToPx(3)) && yInScreen <= (yDownInScreen + UiUtils.dipToPx(3))) {
                    // mIsExpanded stops a second tap on this window from opening another big
                    // window.
                    if (!mIsExpanded) {
                        openBigFloatWindow(mParams.x, mParams.y);
                        mIsExpanded = true;
                        mCanMove = false;
                    }
                }

                // Applies the snapped position; without this the window stays where the drag left
                // it.
                mWindowManager.updateViewLayout(this, mParams);
                mCanMove = true;
                mMoved = false;
                // Starts a new tuck countdown toward the side chosen above.
                waitToMove(mOrientation);
                // Shares the final y with BigFloatWindow.
                BigFloatWindow.mY = mParams.y;
                break;

            default:
                break;

        }

        // The superclass handling runs for every action, including drags.
        return super.onTouchEvent(event);
    }



    /**
     * Must receive the params this view was added to the window manager with, since moves and
     * snaps change and reapply that same object.
     */
    public void setmParams(WindowManager.LayoutParams params) {
        mParams = params;
    }
}
