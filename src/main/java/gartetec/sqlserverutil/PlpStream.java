package gartetec.sqlserverutil;

import gartetec.jdbc.sqlserver.TdsReader;

/**
 * The bytes of a long binary value, finished once its data has been appended.
 */
public class PlpStream extends ByteChunkBuffer {
	public boolean finished;

	public PlpStream(int capacity) {
		super(capacity);
	}

	@Override
	public void reset(int mode) {
		super.reset(mode);
		finished = false;
	}

	public void append(long position, TdsReader input, int count) throws DriverException {
		write(position, input, count);
		finished = true;
	}
}
