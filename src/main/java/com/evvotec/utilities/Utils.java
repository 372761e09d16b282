package com.evvotec.utilities;

import android.os.Build;

public class Utils {

    /**
     * A dialled or address book number in the international digits the SIP URI and the address
     * book cache use: a leading "+" or "00" is dropped, e.g. "+4420" and "004420" give "4420".
     */
    public static String adjustNumber(String number) {
        if (number.startsWith("+"))
            return number.substring(1);
        if (number.startsWith("00"))
            return number.substring(2);
        return number;
    }

    /**
     * Rounds half up to the given number of decimal places, e.g. 12.345 to 2 places gives 12.35.
     */
    public static double round(double value, int places) {
        // Going through String.valueOf keeps the shortest decimal form. 12.345 rounds as written,
        // not as its binary value just below it, which would give 12.34.
        return new java.math.BigDecimal(String.valueOf(value))
                .setScale(places, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * True when the device runs the given API level or a later one.
     */
    public static boolean isCompatible(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
