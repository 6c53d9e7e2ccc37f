package master.app.screenrecorder.utils;

import android.util.DisplayMetrics;

import master.app.screenrecorder.AppApplication;

/**
 * Screen sizes and unit conversion, read from the application's display metrics.
 */
public class UiUtils {

    private static DisplayMetrics getDisplayMetrics() {
        return AppApplication.getInstance().getResources().getDisplayMetrics();
    }

    /**
     * Rounds to the nearest pixel, negative values included; 71dp at density 3 gives 213.
     */
    public static int dipToPx(int dip) {
        return Math.round(dip * getDisplayMetrics().density);
    }

    public static int getScreenWidthPixels() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeightPixels() {
        return getDisplayMetrics().heightPixels;
    }

    public static int getDensityDpi() {
        return getDisplayMetrics().densityDpi;
    }
}
