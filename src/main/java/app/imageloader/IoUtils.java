package app.imageloader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class IoUtils {

    private static final int DEFAULT_BUFFER_SIZE = 32 * 1024; // 32 KB
    private static final int DEFAULT_IMAGE_TOTAL_SIZE = 500 * 1024; // 500 KB
    private static final int CONTINUE_LOADING_PERCENTAGE = 75;

    /**
     * Copies stream, fires progress events by listener, can be interrupted by listener.
     *
     * @param is       Input stream
     * @param os       Output stream
     * @param listener null-ok; Listener of copying progress and controller of copying interrupting
     * @param bufferSize Buffer size for copying, also represents a step for firing progress listener callback, i.e.
     *                   progress event will be fired after every copied <b>bufferSize</b> bytes
     * @return <b>true</b> - if stream copied successfully; <b>false</b> - if copying was interrupted by listener
     * @throws java.io.IOException
     */
    public static boolean copyStream(InputStream is, OutputStream os, CopyListener listener, int bufferSize) throws IOException {
        int current = 0;
        // available() is only an estimate. When it is 0 or less, 500 KB is assumed so the
        // percentage always has a non-zero divisor.
        int total = is.available();
        if (total <= 0) {
            total = DEFAULT_IMAGE_TOTAL_SIZE;
        }

        final byte[] bytes = new byte[bufferSize];
        int count;
        // Checked once before reading, so the listener can cancel before any byte is copied.
        if (shouldContinueCopy(listener, current, total)) return false;
        while ((count = is.read(bytes, 0, bufferSize)) != -1) {
            os.write(bytes, 0, count);
            current += count;
            if (shouldContinueCopy(listener, current, total)) return false;
        }
        // Reached only on a full copy; an interrupted copy returns without flushing.
        os.flush();
        return true;
    }

    private static boolean shouldContinueCopy(CopyListener listener, int current, int total) {
        // True means stop. Stopping needs a listener that says no while under 75% is loaded.
        // Example: 400 of 500 KB is 80%, so the copy finishes anyway.
        return listener != null && !listener.shouldContinue(current, total) && current * 100 / total < CONTINUE_LOADING_PERCENTAGE;
    }

    /**
     * Reads all data from stream and close it silently
     *
     * @param is Input stream
     */
    public static void readAndDiscard(InputStream is) {
        // Read errors end the draining silently, and the stream is closed in every case.
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        try {
            while (is.read(buffer, 0, buffer.length) != -1) {
            }
        } catch (IOException ignored) {
        } finally {
            closeSilently(is);
        }
    }

    /**
     * Close {@link Closeable} silently (inner {@link Exception} will be caught and muted)
     *
     * @param closeable {@linkplain Closeable}
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Allows to control copying of stream.
     * {@link #shouldContinue(int, int)} method invokes after every <b>bufferSize</b> bytes are copied
     *
     * @see IoUtils#copyStream(InputStream, OutputStream, IoUtils.CopyListener, int)
     */
    public interface CopyListener {
        /**
         * @param current Loaded bytes
         * @param total   Total bytes for loading
         * @return <b>true</b> - if copying should be continued; <b>false</b> - if copying should be interrupted
         */
        boolean shouldContinue(int current, int total);
    }
}
