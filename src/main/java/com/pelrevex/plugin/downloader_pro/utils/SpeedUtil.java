package com.pelrevex.plugin.downloader_pro.utils;

import java.util.Locale;

public final class SpeedUtil {
    private static final String[] UNITS = {"B/s", "KB/s", "MB/s", "GB/s"};

    private SpeedUtil() {
    }

    /**
     * A speed in bytes a second as readable text, e.g. 1572864 gives "1.5MB/s".
     */
    public static String parseSpeedDesc(long speed) {
        double value = Math.max(speed, 0);
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.CHINA, "%.1f%s", value, UNITS[unit]);
    }
}
