/*
 * Sends debug text to logcat, tagged with this class's canonical name and prefixed with "-----> ".
 * It logs only while the constant debugEnable is true. l logs at error level and i at info level.
 */
package com.galtevex.aircosmos.utils;

import android.util.Log;

public class Logger {

    private static final String tagValue = Logger.class.getCanonicalName();
    private final static Boolean debugEnable = true;

    /**
     * Print a message
     * @param mess
     */
    public static void l(String mess){
        if(debugEnable){
            Log.e(tagValue, "-----> " + mess);
        }
    }

    /**
     * Print a message
     * @param mess
     */
    public static void i(String mess){
        if(debugEnable){
            Log.i(tagValue, "-----> " + mess);
        }
    }

    /**
     * Print a message
     * @param value
     */
    public static void showValue(Object value){
        // The try block swallows the exception from a null value, so nothing is logged for it.
        try {

            if(debugEnable){
                Log.e(tagValue, "-----> " + value.toString());
            }
        }
        catch (Exception e){}
    }
}
