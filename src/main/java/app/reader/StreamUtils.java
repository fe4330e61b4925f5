package app.reader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class StreamUtils {
	
	public static final String LINE_SEPARATOR;
	public static final char FILE_SEPARATOR = File.separatorChar;
	
	/**
	 * The line separator string of the operating system.
	 */
	static {
		// Takes whatever PrintWriter.println writes, which is the system line separator.
		final StringWriter buf = new StringWriter(4);
		final PrintWriter out = new PrintWriter(buf);
		out.println();
		LINE_SEPARATOR = buf.toString();
	}
	
	/**
	 * Copy bytes from an <code>InputStream</code> to an
	 * <code>OutputStream</code>.
	 * This method buffers the input internally, so there is no need to use
	 * a <code>BufferedInputStream</code>.
	 * <p/>
	 * Large streams (over 2GB) will return a bytes copied value of
	 * <code>-1</code> after the copy has completed since the correct
	 * number of bytes cannot be returned as an int. For large streams
	 * use the <code>copyLarge(InputStream, OutputStream)</code> method.
	 *
	 * @param input  the <code>InputStream</code> to read from
	 * @param output the <code>OutputStream</code> to write to
	 * @return the number of bytes copied
	 * @throws NullPointerException if the input or output is null
	 * @throws java.io.IOException         if an I/O error occurs
	 */
	public static int copy(final InputStream input, final OutputStream output) throws IOException {
		final long count = copyLarge(input, output);
		// Sizes above 0x7FFFFFFF give -1 rather than a wrapped int; all bytes are still copied.
		return count > 0x7FFFFFFF ? -1 : (int) count;
	}
	
	/**
	 * Copies bytes from an <code>InputStream</code> to an
	 * <code>OutputStream</code>.
	 * <p/>
	 * This method buffers the input internally, so there is no need to use
	 * a <code>BufferedInputStream</code>.
	 *
	 * @param input  the <code>InputStream</code> to read from
	 * @param output the <code>OutputStream</code> to write to
	 * @return the number of bytes copied
	 * @throws NullPointerException if the input or output is null
	 * @throws java.io.IOException         if an I/O error occurs
	 */
	public static long copyLarge(final InputStream input, final OutputStream output) throws IOException {
		// The streams are neither flushed nor closed here; the caller owns both.
		final byte[] buffer = new byte[4096];
		long count = 0;
		int n;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}
}
