/*
 * Wraps android.util.Log so every message goes out under the one tag "Logger", with the caller's
 * tag moved into a bracketed prefix of the text. The overloads that take a Throwable append the
 * full stack trace after " Exception: ".
 */
package master.app.screenrecorder.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {

    public static final String TAG = "Logger";

    public static void d(String tag, String msg) {
        Log.d(TAG, getLogMsg(tag, msg));
    }

    public static void e(String tag, String msg) {
        Log.e(TAG, getLogMsg(tag, msg));
    }

    public static void e(String tag, String msg, Throwable throwable) {
        String s = getLogMsg(tag, msg) + " Exception: " + getExceptionMsg(throwable);
        Log.e(TAG, s);
    }

    private static String getExceptionMsg(Throwable throwable) {
        // The stack trace is printed into an in-memory buffer so it can be joined into a single
        // log line. The buffer starts at 1024 chars and grows as needed.
        StringWriter stringWriter = new StringWriter(1024);
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        // Closing flushes the PrintWriter into the StringWriter before toString reads it.
        printWriter.close();
        return stringWriter.toString();
    }

    private static String getLogMsg(String tag, String msg) {
        // For example, tag "Main" and msg "start" give "[Main] start".
        return "[" + tag + "] " + msg;
    }

    public static void i(String tag, String msg) {
        Log.i(TAG, getLogMsg(tag, msg));
    }

    public static void v(String tag, String msg) {
        Log.v(TAG, getLogMsg(tag, msg));
    }

    public static void w(String tag, String msg) {
        Log.w(TAG, getLogMsg(tag, msg));
    }

    public static void w(String tag, String msg, Throwable throwable) {
        String s = getLogMsg(tag, msg) + " Exception: " + getExceptionMsg(throwable);
        Log.w(TAG, s);
    }

}
