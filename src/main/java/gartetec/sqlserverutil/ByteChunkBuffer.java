package gartetec.sqlserverutil;

import java.util.Arrays;

import gartetec.jdbc.sqlserver.TdsReader;

/**
 * A growing store of bytes that chunks read from a TdsReader are written into.
 */
public class ByteChunkBuffer {
	/**
	 * Whether the buffer may be reset and filled again for the next value.
	 */
	public boolean reusable = true;
	private byte[] bytes;
	private int size;

	public ByteChunkBuffer(int capacity) {
		bytes = new byte[capacity];
	}

	/**
	 * Empties the buffer for the next value.
	 */
	public void reset(int mode) {
		size = 0;
	}

	/**
	 * Reads count bytes from input into the buffer at position and returns the amount written.
	 */
	public int write(long position, TdsReader input, int count) throws DriverException {
		int end = (int) position + count;
		if (end > bytes.length)
			bytes = Arrays.copyOf(bytes, Math.max(end, bytes.length * 2));
		input.readBytes(bytes, (int) position, count);
		size = Math.max(size, end);
		return count;
	}

	public byte[] getBytes() {
		return Arrays.copyOf(bytes, size);
	}
}
