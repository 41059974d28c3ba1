/*
 * Formats a millisecond duration as zero-padded HH:mm:ss text.
 */
package com.peldebex.cust.sanitation.utils;

public class TimeUtils {

    /**
     * Whole days are split off and not printed, so 90,000,000 ms (one day and one hour) gives
     * 01:00:00.
     */
    public static String millisecondToString(long milliSecond) {
        int ss = 1000;
        int mi = ss * 60;
        int hh = mi * 60;
        int dd = hh * 24;
        long day = milliSecond / dd;
        long hour = (milliSecond - day * dd) / hh;
        long minute = (milliSecond - day * dd - hour * hh) / mi;
        long second = (milliSecond - day * dd - hour * hh - minute * mi) / ss;

        String strHour = (hour < 10) ? "0" + hour : "" + hour;
        String strMinute = (minute < 10) ? "0" + minute : "" + minute;
        String strSecond = (second < 10) ? "0" + second : "" + second;

        return strHour + ":" + strMinute + ":" + strSecond;
    }
}
