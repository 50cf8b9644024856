package com.cydanex.utils;

import java.util.Locale;

public final class StringUtils {

    private StringUtils(){}

    /**
     * Joins the string form of each item with the separator.
     */
    public static String merge(Iterable<?> items, String separator){
        StringBuilder sb = new StringBuilder();
        for(Object item : items){
            if(sb.length()>0) sb.append(separator);
            // A null item is appended as the text null.
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Pads with spaces up to width; a longer string is not cut.
     */
    public static String rightPad(String s, int width){
        StringBuilder sb = new StringBuilder(s);
        while(sb.length()<width) sb.append(' ');
        return sb.toString();
    }

    public static String double8decimals(double d){
        // Locale.ROOT keeps a dot as the decimal point whatever the default locale; 0.5 gives
        // 0.50000000.
        return String.format(Locale.ROOT, "%.8f", d);
    }
}
