package master.app.screenrecorder.utils;

import java.util.Locale;

public class StringUtils {

    private static final String[] UNITS = {"KB", "MB", "GB", "TB"};

    /**
     * Short size text: under 1024 bytes the byte count ("512B"), above it one decimal in the
     * largest unit that keeps the number at 1 or more ("1.5KB", "2.3MB").
     */
    public static String formatBytes(long size) {
        if (size < 1024) {
            return size + "B";
        }
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, UNITS[unit]);
    }
}
