package gartetec.sqlserverutil;

/**
 * The version of the running Java.
 */
public class JavaVersion {
	/**
	 * The first two numbers of java.version: 1.8 for "1.8.0_x", 17.0 for "17.0.x" or "17".
	 */
	public static float version() {
		String[] parts = System.getProperty("java.version").split("[^0-9]+");
		return Float.parseFloat(parts[0] + "." + (parts.length > 1 ? parts[1] : "0"));
	}
}
