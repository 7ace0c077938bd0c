/*
 * Two date helpers: one re-renders a date string from one SimpleDateFormat pattern to another, and
 * the other turns the time elapsed since a Date into a short count with a unit letter.
 */
package jp.valnovel.android.hsb.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtil {
    
    public static final String StringPattern(String date, String oldPattern, String newPattern) {
        
        // A null argument, or a parse failure below, yields an empty string instead of an
        // exception. For example, "1305" with pattern HHmm and new pattern HH:mm gives "13:05".
        if (date == null || oldPattern == null || newPattern == null) {
            return "";
        }
        
        SimpleDateFormat sdf1 = new SimpleDateFormat(oldPattern);
        SimpleDateFormat sdf2 = new SimpleDateFormat(newPattern);
        Date d = null;
        try {
            d = sdf1.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return sdf2.format(d);
    }

    public static String GetShortTimeFromNow(Date targetDate) {
        Date nowDate = new Date();
        // Whole seconds elapsed, and every later division truncates; a month is 30 days and a year
        // is 360. For example, 90000 s gives 1500 m, 25 h and 1 d, so the result is "1d".
        long time = (nowDate.getTime() - targetDate.getTime()) / 1000;
        long minuteTime = time / 60;
        long hourTime = minuteTime / 60;
        long dayTime = hourTime / 24;
        long monthTime = dayTime / 30;
        long yearTime = monthTime / 12;
        
        String shortTime = "";

        // The first unit whose count is still below its rollover wins. A target in the future
        // gives a negative count and lands here, such as "-120s".
        if (time < 60) {
            shortTime = time + "s";
        } else if (minuteTime < 60) {
            shortTime = minuteTime + "m";
        } else if (hourTime < 24) {
            shortTime = hourTime + "h";
        } else if (dayTime < 30) {
            shortTime = dayTime + "d";
        } else if (monthTime < 12) {
            shortTime = monthTime + "M";
        } else {
            shortTime = yearTime + "y";
        }
        
        return shortTime;
    }
}
