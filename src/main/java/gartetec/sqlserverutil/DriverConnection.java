package gartetec.sqlserverutil;

/**
 * A connection to the server whose messages are SQL batches: transform sends one and returns the
 * reply, reset logs in again.
 */
public abstract class DriverConnection extends ChannelTransform {

	public DriverConnection(String server) throws DriverException {
		super(server);
	}
}
