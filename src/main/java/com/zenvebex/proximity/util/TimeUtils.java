package com.zenvebex.proximity.util;

import java.util.TimeZone;

public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Current offset of the default time zone from UTC in milliseconds, daylight saving included.
     */
    public static int timezoneMillis() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }
}
