package gartetec.sqlserverutil;

/**
 * Writes decimal digits into a char array.
 */
public class DigitWriter {
	/**
	 * Writes value as count digits with leading zeros at index p and returns the index after them.
	 */
	public static int writeDigits(char[] buffer, int p, int value, int count) {
		for (int i = p + count - 1; i >= p; i--) {
			buffer[i] = (char) ('0' + value % 10);
			value /= 10;
		}
		return p + count;
	}
}
