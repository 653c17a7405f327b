/*
 * Wraps android.util.Log with a fixed tag. d and debug both write at debug level, log and info at
 * info level, warn at warning level and error at error level. Overloads taking arguments format
 * the message first.
 */
package com.lormevio.accounting.util;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * A log with a tag, written through android.util.Log. A message with arguments is a
 * String.format pattern.
 */
public class Logger {

    /**
     * The tag used by the no-argument constructor.
     */
    private static final String DEFAULT_TAG = "jz";

    private final String tag;

    public Logger() {
        this(DEFAULT_TAG);
    }

    public Logger(String tag) {
        this.tag = tag;
    }

    public void d(String msg) {
        Log.d(tag, msg);
    }

    /**
     * A call with a message and a Throwable picks this fixed-arity overload over the varargs one,
     * so the stack trace is logged.
     */
    public void d(String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    public void d(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public void debug(String msg) {
        Log.d(tag, msg);
    }

    public void debug(String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    public void debug(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public void log(String msg) {
        Log.i(tag, msg);
    }

    public void log(String msg, Throwable t) {
        Log.i(tag, msg, t);
    }

    public void log(String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public void info(String msg) {
        Log.i(tag, msg);
    }

    public void info(String msg, Throwable t) {
        Log.i(tag, msg, t);
    }

    public void info(String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public void warn(String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }

    public void error(String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public void error(String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    /**
     * A pattern that doesn't fit its arguments is logged as it stands, followed by the arguments.
     */
    private static String format(String format, Object... args) {
        // With no arguments the pattern is returned untouched, so a literal % in a plain message
        // stays as it is.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // For example, "%d items" with "x" throws IllegalFormatConversionException and logs
            // "%d items [x]".
            return format + " " + Arrays.toString(args);
        }
    }
}
