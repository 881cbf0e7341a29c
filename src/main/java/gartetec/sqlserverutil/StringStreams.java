package gartetec.sqlserverutil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Streams over strings.
 */
public class StringStreams {
	public static InputStream toAsciiStream(String value) {
		return new ByteArrayInputStream(value.getBytes(StandardCharsets.US_ASCII));
	}
}
