package com.cydanex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Times are epoch milliseconds; text forms are UTC as "yyyy-MM-dd HH:mm:ss.SSS".
 */
public final class TimeUtils {

    private TimeUtils(){}

    /**
     * Far future sentinel, "from t onward".
     */
    public static final long futureTime = Long.MAX_VALUE;

    /**
     * SimpleDateFormat is not thread-safe, so every use holds the lock on it.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    static{
        // UTC, so the text does not depend on the default time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static long getUTCTime(){
        return System.currentTimeMillis();
    }

    public static String formatDate(long millis){
        synchronized(dateFormat){
            return dateFormat.format(new Date(millis));
        }
    }

    /**
     * The inverse of formatDate.
     * @throws IllegalArgumentException when the text is not a date.
     */
    public static Date parseDate(String text){
        synchronized(dateFormat){
            try{
                return dateFormat.parse(text);
            } catch(ParseException ex){
                throw new IllegalArgumentException("Not a date: " + text, ex);
            }
        }
    }
}
