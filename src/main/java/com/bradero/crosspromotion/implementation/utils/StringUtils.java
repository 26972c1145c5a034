package com.bradero.crosspromotion.implementation.utils;

public class StringUtils {
    /**
     * The formatted message, or the message itself when it does not format with these arguments.
     */
    public static String tryFormatString(String format, Object... args) {
        // Missing arguments or bad specifiers give back format unchanged, and a null format gives
        // null.
        try {
            return String.format(format, args);
        } catch (Exception e) {
            return format;
        }
    }
}
