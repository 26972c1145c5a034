/*
 * Filters log messages and prints them to the Android log under the tag "CP/" plus the current
 * thread name, for example "CP/main". Each public call maps to a LogLevel. A message passes only
 * if that level is enabled by the static logLevel; it is then formatted through
 * StringUtils.tryFormatString and printed at the level's Android priority. The exception helpers
 * also print a stack trace when Error is enabled.
 */
package com.bradero.crosspromotion.implementation.utils;

public class Log {
    private static final String TAG = "CP";
    /**
     * Info by default, so Debug messages are dropped until setLogLevel raises it.
     */
    private static LogLevel logLevel = LogLevel.Info;

    public enum LogLevel {
        /**
         * Declaration order matters: filtering compares ordinals, from None at 0 to Debug at 5.
         * The numbers are Android priorities, with Crit and Error both printed at ERROR.
         */
        None(-1),
        Crit(6),
        Error(6),
        Warn(5),
        Info(4),
        Debug(3);
        
        private int androidLogPriority;

        LogLevel(int androidLogPriority) {
            this.androidLogPriority = androidLogPriority;
        }

        public int getAndroidLogPriority() {
            return this.androidLogPriority;
        }
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
        // Always printed at INFO priority regardless of the current level.
        log(android.util.Log.INFO, "PlacePlay log level: %s", level.toString());
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    private static void log(int level, String message, Object... args) {
        String msg = StringUtils.tryFormatString(message, args);
        StringBuilder sb = new StringBuilder();
        sb.append(TAG);
        sb.append("/");
        sb.append(Thread.currentThread().getName());
        String tag = sb.toString();
        android.util.Log.println(level, tag, msg);
    }

    private static boolean shouldLogLevel(LogLevel level) {
        // A message passes when its ordinal is at or below the current one; with logLevel Warn
        // (3), Error (2) passes and Info (4) is dropped, and None (0) blocks every other level.
        return level.ordinal() <= logLevel.ordinal();
    }

    public static void i(String message, Object... args) {
        i(true, message, args);
    }

    public static void i(boolean _condition, String message, Object... args) {
        log(_condition, LogLevel.Info, message, args);
    }

    public static void w(String message, Object... args) {
        w(true, message, args);
    }

    public static void w(boolean _condition, String message, Object... args) {
        log(_condition, LogLevel.Warn, message, args);
    }

    public static void d(String message, Object... args) {
        d(true, message, args);
    }

    public static void d(boolean _condition, String message, Object... args) {
        log(_condition, LogLevel.Debug, message, args);
    }

    public static void logCrit(String message, Object... args) {
        log(true, LogLevel.Crit, message, args);
    }

    public static void e(String message, Object... args) {
        e(true, message, args);
    }

    public static void e(boolean _condition, String message, Object... args) {
        log(_condition, LogLevel.Error, message, args);
    }

    private static void log(boolean _condition, LogLevel level, String message, Object... args) {
        if (_condition && shouldLogLevel(level)) {
            if (message != null) {
                log(level.getAndroidLogPriority(), message, args);
            } else {
                // A null message prints the literal text null instead of being formatted.
                log(level.getAndroidLogPriority(), "null");
            }
        }
    }

    public static void logException(Throwable throwable) {
        if (throwable != null) {
            logException(throwable, "%s is thrown: %s", throwable.getClass().getName(), throwable.getMessage());
        } else {
            e("Exception is thrown");
        }
    }

    public static void logException(Throwable throwable, String message, Object... args) {
        e(message, args);
        // The message goes through e, so it is filtered at Error as well, and the stack trace is
        // printed only under the same condition.
        if (shouldLogLevel(LogLevel.Error) && throwable != null) {
            throwable.printStackTrace();
        }
    }

    public static void logAssertion(String message, Object... args) {
        logCrit(message, args);
    }

    /**
     * Joins the current thread's stack frames with newlines, adding no trailing newline, and
     * returns null if reading them throws.
     */
    public static String getStackTrace() {
        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            if (elements != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < elements.length; i++) {
                    sb.append(elements[i]);
                    if (i < elements.length - 1) {
                        sb.append("\n");
                    }
                }
                return sb.toString();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
