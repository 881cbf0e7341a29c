package gartetec.sqlserverutil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Turns the bytes of one Java charset into characters.
 */
public class CharacterConverter {
	private final Charset charset;

	public CharacterConverter(String charsetName) {
		charset = Charset.forName(charsetName);
	}

	/**
	 * 1 for a single-byte charset, whose chunks decode alone; 2 otherwise.
	 */
	public int getEncodingType() {
		return charset.newEncoder().maxBytesPerChar() == 1.0f ? 1 : 2;
	}

	/**
	 * True where every character takes two bytes, so a whole value decodes in one step.
	 */
	public boolean canDecodeDirectly() {
		return charset.equals(StandardCharsets.UTF_16LE);
	}

	public String decode(byte[] bytes, int offset, int length) {
		if (!canDecodeDirectly())
			return new String(bytes, offset, length, charset);
		// two bytes to a char, unchecked, so a surrogate pair split between two blocks stays whole
		return ByteBuffer.wrap(bytes, offset, length).order(ByteOrder.LITTLE_ENDIAN).asCharBuffer().toString();
	}

	public Reader getReader(InputStream in) {
		return new InputStreamReader(in, charset);
	}
}
