/*
 * Formats the current time as a digit stamp and converts millisecond durations to whole-minute or
 * whole-second strings.
 */
package com.uc.videomaker.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

    public static String formatCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(new Date());
    }

    public static String toMinutesString(long millis){
        // Integer division truncates, so 119999 ms gives "1".
        long minutes = millis/60/1000;
        return String.valueOf(minutes);
    }

    public static String toSecondsString(long millis){
        return String.valueOf(millis / 1000);
    }
}
