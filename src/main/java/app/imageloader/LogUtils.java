/*
 * Sends image loader messages to Logcat under ImageLoader.TAG at the given priority. A volatile
 * loggingEnabled flag gates every call, and debugEnabled gates only logDebug.
 */
package app.imageloader;

import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class LogUtils {

    private static volatile boolean loggingEnabled = true;
    private static volatile boolean debugEnabled = false;

    public static void logInfo(String message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    public static void logWarning(String message, Object... args) {
        log(Log.WARN, null, message, args);
    }

    public static void logError(String message, Object... args) {
        log(Log.ERROR, null, message, args);
    }

    public static void logError(Throwable ex) {
        log(Log.ERROR, ex, null);
    }

    public static void logDebug(String message, Object... args) {
        if (debugEnabled) {
            log(Log.DEBUG, null, message, args);
        }
    }

    private static void log(int priority, Throwable exception, String message, Object... args) {
        if (!loggingEnabled) return;

        // Formatting happens only when arguments are given, so a message that contains % but has
        // no arguments is logged as is.
        if (args.length > 0) message = String.format(message, args);

        if (exception != null) {
            // logError(Throwable) passes a null message, so the exception's own message is used,
            // with the stack trace appended on a new line.
            if (message == null) {
                message = exception.getMessage();
            }
            message = String.format("%1$s\n%2$s", message, Log.getStackTraceString(exception));
        }
        Log.println(priority, ImageLoader.TAG, message);
    }

    /** Sets whether debug logs will be written to LogCat. Has no effect on error or warning logs. */
    public static void setDebugEnabled(boolean loggingEnabled) {
        LogUtils.debugEnabled = loggingEnabled;
    }
}
