package com.bradero.crosspromotion.implementation.utils;

/**
 * A failed assertion is logged with the current stack and not thrown, so the caller goes on.
 */
public class Debug {
    public static void assertion(boolean condition) {
        if (!condition) {
            fail("Assertion failed");
        }
    }

    /**
     * name only labels the message and the value is not printed. A null name reads as "null".
     */
    public static void assertNull(Object value, String name) {
        if (value != null) {
            fail("Assertion failed: '" + name + "' is not null");
        }
    }

    public static void assertNotNull(Object value, String name) {
        if (value == null) {
            fail("Assertion failed: '" + name + "' is null");
        }
    }

    private static void fail(String message) {
        Log.logAssertion("%s\n%s", message, Log.getStackTrace());
    }
}
