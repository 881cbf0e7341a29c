package gartetec.sqlserverutil;

/**
 * Byte array helpers.
 */
public class ByteUtil {
	/**
	 * Reverses the order of the bytes in place.
	 */
	public static void reverse(byte[] bytes) {
		for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
			byte b = bytes[i];
			bytes[i] = bytes[j];
			bytes[j] = b;
		}
	}
}
