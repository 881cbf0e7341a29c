/*
 * Request packet built on AbstractTdsRequest that writes its byte buffer through the context's
 * writer, pads by eight, and reports that no response is expected. Each write turns a
 * DriverException into an SQLException through the connection's error factory, so callers only
 * ever see SQLException.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseRequest;
import gartetec.jdbc.sqlserverbase.RequestBuffer;
import gartetec.sqlserverutil.DriverException;

public class TdsRequestPacket extends AbstractTdsRequest implements TdsWritable {

	
	public TdsRequestPacket(BaseConnection connection) {
		// Every instance passes the same constant 0x43 to the superclass, along with the
		// connection.
		super(connection, 0x43);
	}

	public void writeBuffer(TdsWriterContext ctx) throws SQLException {
		try {
			// Always sends exactly the first 8 bytes of the array, whatever length holds.
			ctx.writer.write(bytes, 0, 8);
		} catch (DriverException e) {
			throw connection.getErrorFactory().toSQLException(e);
		}
	}

	public void writePadding(TdsWriterContext ctx) throws SQLException {
		try {
			// Uses the same count of 8 that writeBuffer sends.
			ctx.writer.pad(8);
		} catch (DriverException e) {
			throw connection.getErrorFactory().toSQLException(e);
		}
	}

	/**
	 * The packet has a fixed size of 8 bytes, so the given length is ignored.
	 */
	public void writeBuffer(TdsWriterContext ctx, int sendMessageLength)
			throws SQLException {
		writeBuffer(ctx);
	}

	@Override
	public boolean expectsResponse() {
		return false;
	}

	@Override
    public BaseRequest copy() throws SQLException {
		RequestBuffer copy = new TdsRequestPacket(connection);
		copy.length = length;
		// Only the first length bytes are copied into the array the new packet's constructor set
		// up, so that array must hold at least length bytes or arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(bytes, 0, copy.bytes, 0, length);
		return copy;
	}


}
