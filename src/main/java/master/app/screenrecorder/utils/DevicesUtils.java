package master.app.screenrecorder.utils;

import android.app.ActivityManager;
import android.content.Context;

public class DevicesUtils {

    /**
     * Devices with less physical memory than this count as low on memory.
     */
    private static final long LOW_MEMORY_BYTES = 1024L * 1024 * 1024;

    /**
     * True when the system marks the device as low on RAM, or its total memory is under 1 GB.
     */
    public static boolean lowPhysicalMemoryDevices(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager.isLowRamDevice()) {
            return true;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem < LOW_MEMORY_BYTES;
    }
}
