package com.telvovia.commonlib.utils;

//==================================================================================================
// Application Logger utility class that rules the way of logging information by using the standard
// android.util.Log class. This class adds parameter that controls the global way of logging
// verbose information (VERBOSE, DEBUG, INFO). Warnings, errors and asserts are always logged.
//==================================================================================================
public class Log {
    /**
     * The default 'tag' of the Logger
     */
    public static final String TAG = "freeconfcall";

    /**
     * Static Verbose logging flag. The value is set to true by default, so BE CAREFUL
     */
    private static boolean sIsVerboseLoggingEnabled = true;

    // ============================================================================================
    // Static Verbose logging configuration methods and getter
    // ============================================================================================

    /**
     * @param isVerboseLoggingEnabled
     *            Set to true or false in order to enable or disable verbose logging
     *            (VERBOSE, DEBUG, INFO)
     */
    public static void setVerboseLoggingEnabled(boolean isVerboseLoggingEnabled) {
        // The flag is read on every call, so a change affects all later calls, including every
        // Logger instance, which routes through these static methods.
        Log.sIsVerboseLoggingEnabled = isVerboseLoggingEnabled;
    }


    /**
     * @return Current verbose logging state
     */
    public static boolean isVerboseLoggingEnabled() {
        return Log.sIsVerboseLoggingEnabled;
    }

    // ============================================================================================
    // Logging helpers
    // ============================================================================================

    /**
     * @param type
     *            Logger type to check, one of the values from android.util.Log
     * @return Returns true in case logger with the specified type is enabled or false otherwise
     */
    public static boolean isLoggingEnabled(int type) {
        // Warnings, errors and asserts pass whatever the flag says. Any other type value, VERBOSE,
        // DEBUG, INFO or an unknown number, passes only while verbose logging is on.
        return (Log.sIsVerboseLoggingEnabled || (type == android.util.Log.ASSERT)
                || (type == android.util.Log.ERROR) || (type == android.util.Log.WARN));
    }

    /**
     * Performs the logging procedure in case logger with the specified type is enabled
     *
     * @param type
     *            Logger type, one of the values from android.util.Log
     * @param tag
     *            Tag which identifies the source of logging information
     * @param msg
     *            Message to be logged
     * @param tr
     *            Exception to be logged
     */
    private static void doLog(int type, String tag, String msg, Throwable tr) {
        // The gate comes before the switch, so a disabled type writes nothing at all, not even the
        // "Invalid log type" line below.
        if (isLoggingEnabled(type)) {
            switch (type) {
                // In each branch a null throwable selects the overload without a throwable, so no
                // stack trace is printed.
                case android.util.Log.DEBUG:
                    // Debug information
                    if (tr != null) {
                        android.util.Log.d(tag, msg, tr);
                    } else {
                        android.util.Log.d(tag, msg);
                    }
                    break;

                case android.util.Log.ERROR:
                    // Error information
                    if (tr != null) {
                        android.util.Log.e(tag, msg, tr);
                    } else {
                        android.util.Log.e(tag, msg);
                    }
                    break;

                case android.util.Log.INFO:
                    // General information
                    if (tr != null) {
                        android.util.Log.i(tag, msg, tr);
                    } else {
                        android.util.Log.i(tag, msg);
                    }
                    break;

                case android.util.Log.VERBOSE:
                    // Verbose information
                    if (tr != null) {
                        android.util.Log.v(tag, msg, tr);
                    } else {
                        android.util.Log.v(tag, msg);
                    }
                    break;

                case android.util.Log.WARN:
                    // Warning information
                    if (tr != null) {
                        android.util.Log.w(tag, msg, tr);
                    } else {
                        android.util.Log.w(tag, msg);
                    }
                    break;

                // Fall through
                case android.util.Log.ASSERT:

                // ASSERT shares this branch and is written at error level. Any unrecognised type
                // also lands here. Such types get this far only while verbose logging is on,
                // because of the gate above.
                default:
                    // Error information
                    if (type != android.util.Log.ASSERT) {
                        // An unknown type produces two error lines: this notice, then the message
                        // itself.
                        android.util.Log.e(tag, "Invalid log type: " + type);
                    }
                    if (tr != null) {
                        android.util.Log.e(tag, msg, tr);
                    } else {
                        android.util.Log.e(tag, msg);
                    }
                    break;
            }
        }
    }

    // ============================================================================================
    // Verbose-like logging methods
    // ============================================================================================

    /**
     * @param msg
     *            Message to be logged
     */
    public static void v(String msg) {
        // Passes a null throwable, which the branches in doLog turn into the overload without a
        // throwable.
        v(msg, null);
    }


    /**
     * @param msg
     *            Message to be logged
     * @param tr
     *            Exception to be logged
     */
    public static void v(String msg, Throwable tr) {
        // Every static method logs under the single TAG. Sources are told apart only by the
        // message text, for example the prefix a Logger adds.
        doLog(android.util.Log.VERBOSE, TAG, msg, tr);
    }


    /**
     * @param msg
     *            Message to be logged
     */
    public static void d(String msg) {
        d(msg, null);
    }


    /**
     * @param msg
     *            Message to be logged
     * @param tr
     *            Exception to be logged
     */
    public static void d(String msg, Throwable tr) {
        doLog(android.util.Log.DEBUG, TAG, msg, tr);
    }


    /**
     * @param msg
     *            Message to be logged
     */
    public static void i(String msg) {
        i(msg, null);
    }


    /**
     * @param msg
     *            Message to be logged
     * @param tr
     *            Exception to be logged
     */
    public static void i(String msg, Throwable tr) {
        doLog(android.util.Log.INFO, TAG, msg, tr);
    }


    /**
     * @param msg
     *            Message to be logged
     */
    public static void w(String msg) {
        w(msg, null);
    }


    /**
     * @param msg
     *            Message to be logged
     * @param tr
     *            Exception to be logged
     */
    public static void w(String msg, Throwable tr) {
        doLog(android.util.Log.WARN, TAG, msg, tr);
    }


    /**
     * @param msg
     *            Message to be logged
     */
    public static void e(String msg) {
        e(msg, null);
    }


    /**
     * @param msg
     *            Message to be logged
     * @param tr
     *            Exception to be logged
     */
    public static void e(String msg, Throwable tr) {
        doLog(android.util.Log.ERROR, TAG, msg, tr);
    }

    // ============================================================================================
    // Inner Logger class
    // ============================================================================================

    /**
     * Extended Logger class that provides to opportunity to set the prefix, that should be used in
     * all logged information via the instance of this class
     */
    public static class Logger {
        /**
         * Used unchanged in every prefix. It is fixed at construction.
         */
        private final String mClassName;
        // ========================================================================================
        // Constructor
        // ========================================================================================

        /**
         * Instantiates logger with class name which is taken from the specified class simple name
         *
         * @param clazz
         *            The instance of the class of which simple name will be used as prefix in
         *            logged information
         */
        public Logger(Class<?> clazz) {
            // getSimpleName returns an empty string for anonymous classes, so their prefix becomes
            // "[]: ".
            this(clazz.getSimpleName());
        }


        /**
         * Instantiates logger
         *
         * @param className
         *            Tag that should be used as prefix in logged information
         */
        public Logger(String className) {
            mClassName = className;
        }

        private String getPrefix() {
            // For example, new Logger(NetworkUtils.class) gives "[NetworkUtils]: ". The prefix is
            // concatenated before the level check in doLog, so the string is built even when that
            // level is disabled.
            return "[" + mClassName + "]: ";
        }

        // ========================================================================================
        // Verbose-like logging methods
        // ========================================================================================

        /**
         * @param msg
         *            Message to be logged
         */
        public void v(String msg) {
            // Adds the prefix and delegates to the static method, which applies the verbose flag
            // and the fixed TAG.
            Log.v(getPrefix() + msg);
        }


        /**
         * @param msg
         *            Message to be logged
         * @param tr
         *            Exception to be logged
         */
        public void v(String msg, Throwable tr) {
            Log.v(getPrefix() + msg, tr);
        }


        /**
         * @param msg
         *            Message to be logged
         */
        public void d(String msg) {
            Log.d(getPrefix() + msg);
        }


        /**
         * @param msg
         *            Message to be logged
         * @param tr
         *            Exception to be logged
         */
        public void d(String msg, Throwable tr) {
            Log.d(getPrefix() + msg, tr);
        }


        /**
         * @param msg
         *            Message to be logged
         */
        public void i(String msg) {
            Log.i(getPrefix() + msg);
        }


        /**
         * @param msg
         *            Message to be logged
         * @param tr
         *            Exception to be logged
         */
        public void i(String msg, Throwable tr) {
            Log.i(getPrefix() + msg, tr);
        }


        /**
         * @param msg
         *            Message to be logged
         */
        public void w(String msg) {
            Log.w(getPrefix() + msg);
        }


        /**
         * @param msg
         *            Message to be logged
         * @param tr
         *            Exception to be logged
         */
        public void w(String msg, Throwable tr) {
            Log.w(getPrefix() + msg, tr);
        }


        /**
         * @param msg
         *            Message to be logged
         */
        public void e(String msg) {
            Log.e(getPrefix() + msg);
        }


        /**
         * @param msg
         *            Message to be logged
         * @param tr
         *            Exception to be logged
         */
        public void e(String msg, Throwable tr) {
            Log.e(getPrefix() + msg, tr);
        }
    }
}
