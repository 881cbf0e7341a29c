package gartetec.sqlserverutil;

/**
 * Base class for transforms applied to the messages of a connection.
 */

public abstract class ChannelTransform {
	private static String footprint = "$Revision: #3 $";
	protected String address;
	/** instantiate based on address
	*/
	public ChannelTransform(String client)
	 throws DriverException {
		super();
		address = client;
	}
	/**
	 * Transforms one message.
	 */
	public abstract byte[] transform(byte[] message)
	 throws DriverException;
	/**
	 * Resets the transform.
	 */
	public abstract void reset() throws DriverException;
	
}
