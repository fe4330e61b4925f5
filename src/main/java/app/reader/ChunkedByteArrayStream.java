/*
 * Collects written bytes in memory as a list of chunks rather than one array that is copied on
 * growth, and toByteArray joins them into one new array. count is the total written and
 * filledBytes is the capacity of all chunks before the current one, so count minus filledBytes is
 * the write position in currentBuffer.
 */
package app.reader;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ChunkedByteArrayStream extends OutputStream {
	private static final byte[] EMPTY_BYTES = {};
	private int count;
	private int filledBytes;
	private byte[] currentBuffer;
	private int currentBufferIndex;
	private List buffers = new ArrayList();

	public ChunkedByteArrayStream() {
		this(1024);
	}

	/**
	 * An initial size of 0 is allowed: the first chunk is empty, and the first write adds a chunk
	 * of max(0, newCount) bytes.
	 */
	public ChunkedByteArrayStream(int initialSize) {
		if (initialSize < 0)
			throw new IllegalArgumentException("Negative initial size: "+ initialSize);
			needNewBuffer(initialSize);
	}

	private byte[] getBuffer(int index) {
		return (byte[]) buffers.get(index);
	}

	private void needNewBuffer(int newCount) {
		if (currentBufferIndex < buffers.size() - 1) { // Recycling old buffer
			filledBytes += currentBuffer.length;
			currentBufferIndex++;
			currentBuffer = getBuffer(currentBufferIndex);

		} else { // Creating new buffer
			int newBufferSize;

			if (currentBuffer == null) {
				newBufferSize = newCount;
				filledBytes = 0;
			} else {
				// A new chunk either doubles the last one or holds the whole pending write: with
				// the default 1024, writing 3000 bytes fills the first chunk and then adds one of
				// max(2048, 3000) = 3000.
				newBufferSize = Math.max(currentBuffer.length << 1, newCount - filledBytes);
				filledBytes += currentBuffer.length;
			}

			currentBufferIndex++;
			currentBuffer = new byte[newBufferSize];
			buffers.add(currentBuffer);
		}
	}

	public synchronized byte[] toByteArray() {
		int remaining = count;

		if (remaining == 0)
			return EMPTY_BYTES;

		byte newBuffer[] = new byte[remaining];
		int pos = 0;

		for (int i = 0; i < buffers.size(); i++) {
			byte[] buf = getBuffer(i);
			// Every chunk but the last is full, so copying min(length, remaining) takes only bytes
			// that were written.
			int c = Math.min(buf.length, remaining);
			System.arraycopy(buf, 0, newBuffer, pos, c);
			pos += c;
			remaining -= c;

			if (remaining == 0)
				break;
		}

		return newBuffer;
	}

	@Override public String toString() {
		return new String(toByteArray());
	}
	
	@Override public void close() {}

	@Override public void write(byte[] buffer, int offset, int len) {
		// The offset + len < 0 test catches int overflow of the sum.
		if (offset < 0 || offset > buffer.length || len < 0 || offset + len > buffer.length || offset + len < 0)
			throw new IndexOutOfBoundsException();

		if (len == 0)
			return;

		synchronized (this) {
			int newCount = count + len;
			int remaining = len;
			int inBufferPos = count - filledBytes;

			while (remaining > 0) {
				int part = Math.min(remaining, currentBuffer.length - inBufferPos);
				System.arraycopy(buffer, offset + len - remaining, currentBuffer, inBufferPos, part);
				remaining -= part;

				if (remaining > 0) {
					needNewBuffer(newCount);
					inBufferPos = 0;
				}
			}
			count = newCount;
		}
	}

	@Override public synchronized void write(int oneByte) {
		int newcount = count + 1;
		int inBufferPos = count - filledBytes;
		// if the buffer is full, get a new one
		if (inBufferPos == currentBuffer.length) {
			needNewBuffer(newcount);
			inBufferPos = 0;
		}
		currentBuffer[inBufferPos] = (byte) oneByte;
		count = newcount;
	}
}
