/*
 * Sends Tinker's log calls to android.util.Log under the same tags. Info, warning and error lines
 * always go out; verbose and debug lines go out only while TinkerHelper.isDebugEnabled() is true.
 */
package com.lormevio.accounting.tinker.util;

import android.util.Log;

import com.tencent.tinker.lib.util.TinkerLog;

/**
 * Tinker's log output, sent to the Android log. Verbose and debug lines are written only while
 * TinkerHelper's debug switch is on.
 */
public class TinkerLogImpl implements TinkerLog.TinkerLogImp {

    private static String format(String format, Object... params) {
        // With no arguments the text is passed on as it is; e.g. "50% done" is logged unchanged,
        // where String.format would throw on the bare %.
        return (params == null || params.length == 0) ? format : String.format(format, params);
    }

    @Override
    public void v(String tag, String format, Object... params) {
        if (TinkerHelper.isDebugEnabled()) {
            Log.v(tag, format(format, params));
        }
    }

    @Override
    public void i(String tag, String format, Object... params) {
        Log.i(tag, format(format, params));
    }

    @Override
    public void w(String tag, String format, Object... params) {
        Log.w(tag, format(format, params));
    }

    @Override
    public void d(String tag, String format, Object... params) {
        if (TinkerHelper.isDebugEnabled()) {
            Log.d(tag, format(format, params));
        }
    }

    @Override
    public void e(String tag, String format, Object... params) {
        Log.e(tag, format(format, params));
    }

    @Override
    public void printErrStackTrace(String tag, Throwable tr, String format, Object... params) {
        // Passing the throwable to Log.e prints its stack trace after the message.
        Log.e(tag, format(format, params), tr);
    }
}
