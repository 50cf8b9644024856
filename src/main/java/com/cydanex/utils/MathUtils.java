package com.cydanex.utils;

public final class MathUtils {

    private MathUtils(){}

    /**
     * Floored remainder: the result lies in [0, m) for a positive m, so -90 modulo 360 is 270.
     */
    public static double remainder(double a, double m){
        // % keeps the sign of a, so a negative remainder is moved up by m.
        double r = a % m;
        return r<0 ? r+m : r;
    }
}
