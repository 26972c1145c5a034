/*
 * Argument checks that throw IllegalArgumentException naming the parameter, e.g. "id cannot be
 * null".
 */
package com.evsavio.android.util;

public class ArgumentUtils {

    public static void assertNotNull(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " cannot be null");
        }
    }

    public static void assertNotEmpty(String name, String value) {
        // The empty string fails the same as null.
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException(name + " cannot be null or empty");
        }
    }
}
