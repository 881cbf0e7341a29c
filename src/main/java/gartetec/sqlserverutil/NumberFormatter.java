package gartetec.sqlserverutil;

/**
 * Formats numbers into char arrays.
 */
public class NumberFormatter {
	/**
	 * Appends value as count digits with leading zeros at index and returns the index after them.
	 */
	public static int appendDigits(char[] buffer, int index, int value, int count) {
		return DigitWriter.writeDigits(buffer, index, value, count);
	}
}
