/*
 * Static registry for three overlay windows: the small bubble, the expanded BigFloatWindow and a
 * full-screen transparent dim view. Every window is added through one WindowManager cached from
 * the first context seen. Each create method does nothing when its window already exists, so
 * repeated calls are no-ops. Creating the big window first adds the transparent view and picks the
 * side from the touch x, and removing it also removes the transparent view. The small window's
 * params are built once and reused, while the big window's are rebuilt on each creation.
 */
package master.app.screenrecorder.floatWindow;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import master.app.screenrecorder.utils.UiUtils;

public class FloatWindowManager {
    private static final String TAG = "FloatWindowManager";
    /**
     * Cached on the first getWindowManager call; the create methods call getWindowManager before
     * they use this field directly.
     */
    private static WindowManager mWindowManager;
    /** 大悬浮窗对象 **/
    public static BigFloatWindow mBigFloatWindow;
    /** 小悬浮窗参数对象 **/
    public static WindowManager.LayoutParams mParamsSmallWindow;
    /** 大悬浮窗参数对象 **/
    public static WindowManager.LayoutParams mParamsBigWindow;
    /** 透明View **/
    private static TransparentView mTransparentView;
    /** 小悬浮窗对象（私有，不被外界访问） **/
    private static SmallFloatWindow mSmallFloatWindow;
    /** 透明View的参数 **/
    private static WindowManager.LayoutParams mParamsTransparentView;

    /** 创建小悬浮窗 **/
    public static void createSmallWindow(Context context) {
        //得到WindowManager
        WindowManager windowManager = getWindowManager(context);
        //根据屏方向幕设置x，y
        int x = 0, y = 0;
        // Both orientations place the bubble at the right edge, half the screen height down; e.g.
        // 1080x1920 gives x 1080 and y 960. Any other orientation value keeps 0,0.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横向
            y = windowManager.getDefaultDisplay().getHeight() / 2;
            x = windowManager.getDefaultDisplay().getWidth();
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //纵向
            x = windowManager.getDefaultDisplay().getWidth();
            y = windowManager.getDefaultDisplay().getHeight() / 2;
        }

        //如果小悬浮窗不存在
        if (mSmallFloatWindow == null) {
            mSmallFloatWindow = new SmallFloatWindow(context);
            //设置窗口参数
            if (mParamsSmallWindow == null) {
                mParamsSmallWindow = new WindowManager.LayoutParams();
                mParamsSmallWindow.type = WindowManager.LayoutParams.TYPE_PHONE;
                // NOT_TOUCH_MODAL lets touches outside the bubble reach the windows below, and
                // NOT_FOCUSABLE leaves key input with the app behind.
                mParamsSmallWindow.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                mParamsSmallWindow.format = PixelFormat.RGBA_8888;
                mParamsSmallWindow.gravity = Gravity.LEFT | Gravity.TOP;
                // Read after the SmallFloatWindow above has been constructed.
                mParamsSmallWindow.height = SmallFloatWindow.mViewHeight;
                mParamsSmallWindow.width = SmallFloatWindow.mViewWidth;
                mParamsSmallWindow.x =x;
                mParamsSmallWindow.y = y;
            }
            //设置Param
            mSmallFloatWindow.setmParams(mParamsSmallWindow);
            //加入WindowManager中
            mWindowManager.addView(mSmallFloatWindow, mParamsSmallWindow);
        }
    }

    /** 创建大悬浮窗 **/
    public static void createBigWindow(Context context, int x, int y) {
        //创建全屏透明View
        createTransparentView(context);
        //判断x，y是否到边缘，确定方向
        Display defaultDisplay = getWindowManager(context)
                .getDefaultDisplay();
        int width = defaultDisplay.getWidth();
        int direction;
        // LEFT only at exactly x 0, RIGHT only at exactly the display width, BOTTOM otherwise;
        // e.g. with width 1080, x 0 gives LEFT, 1080 gives RIGHT and 540 gives BOTTOM.
        if(x==0)
            direction = BigFloatWindow.LEFT;
        else if(x==width)
            direction = BigFloatWindow.RIGHT;
        else
            direction = BigFloatWindow.BOTTOM;
        //如果大悬浮窗不存在
        if (mBigFloatWindow == null) {
            // Constructed before the params are filled, so BigFloatWindow.mViewWidth and
            // mViewHeight already hold this side's layout size.
            mBigFloatWindow = new BigFloatWindow(context,direction);
            //设置窗口参数
            if (mParamsBigWindow == null) {
                //设置type，焦点和触摸
                mParamsBigWindow = new WindowManager.LayoutParams();
                mParamsBigWindow.type = WindowManager.LayoutParams.TYPE_PHONE;
                // WATCH_OUTSIDE_TOUCH reports taps outside the window to the view; DIM_BEHIND with
                // dimAmount 0.6 darkens whatever lies behind it.
                mParamsBigWindow.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                mParamsBigWindow.format = PixelFormat.RGBA_8888;
                mParamsBigWindow.gravity = Gravity.LEFT | Gravity.TOP;
                mParamsBigWindow.dimAmount = 0.6f;
                //设置宽高
                mParamsBigWindow.height = BigFloatWindow.mViewHeight;
                mParamsBigWindow.width = BigFloatWindow.mViewWidth;
            }
            // Side panels shift up 62 dp so the ±62 dp fan centers on y; e.g. y 800 at 2 px per dp
            // becomes 676. Bottom panels shift left by the same amount instead.
            if(direction==BigFloatWindow.RIGHT||direction==BigFloatWindow.LEFT)
            {
                mParamsBigWindow.x = x;
                mParamsBigWindow.y = y-UiUtils.dipToPx(62);
            }
            else {
                //底部弹出时向左偏移62dp
                mParamsBigWindow.x = x-UiUtils.dipToPx(62);
                mParamsBigWindow.y = y;
            }
            //设置Param
            mBigFloatWindow.setmParams(mParamsBigWindow);
            //加入WindowManager中
            mWindowManager.addView(mBigFloatWindow, mParamsBigWindow);
            // Cleared after the add, so the next creation rebuilds params with that panel's size;
            // the window keeps its own reference through setmParams.
            mParamsBigWindow = null;
        }
    }

    /** 创建透明全屏View **/
    public static void createTransparentView(Context context) {
        //获取屏幕的宽高
        Display defaultDisplay = getWindowManager(context).getDefaultDisplay();
        int width = defaultDisplay.getWidth();
        int height = defaultDisplay.getHeight();
        //如果透明View对象不存在，创建
        if (mTransparentView == null) {
            mTransparentView = new TransparentView(context);
            //设置参数，宽度完全充满，设置type触摸焦点属性
            if (mParamsBigWindow == null) {
                mParamsTransparentView = new WindowManager.LayoutParams();
                mParamsTransparentView.type = WindowManager.LayoutParams.TYPE_PHONE;
                mParamsTransparentView.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                mParamsTransparentView.format = PixelFormat.RGBA_8888;
                mParamsTransparentView.gravity = Gravity.LEFT | Gravity.TOP;
                // Sized to the full display width and height read above.
                mParamsTransparentView.height = height;
                mParamsTransparentView.width = width;
            }
            //加入WindowManager中
            mWindowManager.addView(mTransparentView, mParamsTransparentView);
        }
    }

    /** 移除小悬浮窗 **/
    public static void removeSmallWindow(Context context) {
        // The null check makes a repeated removal a no-op, and clearing the field lets
        // createSmallWindow build a fresh bubble next time.
        if (mSmallFloatWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(mSmallFloatWindow);
            mSmallFloatWindow = null;
        }
    }

    /** 移除大悬浮窗 **/
    public static void removeBigWindow(Context context) {
        // The transparent view is removed first, so it goes even when no big window exists.
        removeTransparentWindow(context);
        if (mBigFloatWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(mBigFloatWindow);
            mBigFloatWindow = null;
        }
    }
    /** 移除Transparent窗口 **/
    public static void removeTransparentWindow(Context context) {
        if (mTransparentView != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(mTransparentView);
            mTransparentView = null;
        }
    }

    /** 返回是否存在悬浮窗 **/
    public static boolean isWindowShowing() {
        // Only the bubble and the panel count; the transparent view is not checked.
        return mSmallFloatWindow != null || mBigFloatWindow != null;
    }

    /** 获取WindowManager **/
    public static WindowManager getWindowManager(Context context) {
        // Only the first context's WindowManager is kept; contexts passed in later are ignored.
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

}
