/*
 * Formats an exception as its simple class name and message, e.g. "IOException: null" when there
 * is no message.
 */
package com.renvalor.util;

public class ExceptionUtil {

    public static String getBriefDetails(Exception e) {
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }
}
