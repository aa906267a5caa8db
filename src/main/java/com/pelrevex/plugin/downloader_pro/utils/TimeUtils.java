package com.pelrevex.plugin.downloader_pro.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * A completion time in milliseconds as a readable date and time, e.g. "2024-05-01 12:30:00".
     */
    public static String parseTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
    }
}
