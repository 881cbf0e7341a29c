package gartetec.sqlserverutil;

/**
 * An error of the driver, known by its number and the arguments that fill its message.
 */
public class DriverException extends Exception {
	private final int number;
	private final String[] arguments;

	public DriverException(int number) {
		this(number, new String[0]);
	}

	public DriverException(int number, String argument) {
		this(number, new String[] { argument });
	}

	public DriverException(int number, String[] arguments) {
		super("[" + number + "] " + String.join(", ", arguments));
		this.number = number;
		this.arguments = arguments;
	}

	public int getNumber() {
		return number;
	}

	public String[] getArguments() {
		return arguments;
	}
}
