package gartetec.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.Reader;

import gartetec.jdbc.sqlserver.TdsReader;
import gartetec.sqlserverutil.CharacterConverter;
import gartetec.sqlserverutil.DriverException;

/**
 * A growing store of the characters of a large value, read back as text.
 */
public class PlpBuffer {
    private final StringBuilder chars;

    public PlpBuffer(int size, ErrorFactory errorFactory) {
        chars = new StringBuilder(size);
    }

    public void clear() {
        chars.setLength(0);
    }

    /**
     * Reads size bytes from input through the scratch array and adds them decoded by converter.
     */
    public void addChunk(TdsReader input, CharacterConverter converter, int size, byte[] scratch) throws DriverException {
        while (size > 0) {
            int n = Math.min(size, scratch.length);
            input.readBytes(scratch, 0, n);
            chars.append(converter.decode(scratch, 0, n));
            size -= n;
        }
    }

    /**
     * Adds every character the reader gives.
     */
    public void addReader(Reader reader) throws DriverException {
        try {
            char[] block = new char[2048];
            for (int n = reader.read(block); n != -1; n = reader.read(block))
                chars.append(block, 0, n);
        } catch (IOException e) {
            throw new DriverException(1000, e.getMessage());
        }
    }

    @Override
    public String toString() {
        return chars.toString();
    }
}
