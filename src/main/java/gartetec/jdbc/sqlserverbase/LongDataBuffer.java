package gartetec.jdbc.sqlserverbase;

import java.io.Reader;

import gartetec.jdbc.sqlserver.TdsReader;
import gartetec.sqlserverutil.CharacterConverter;
import gartetec.sqlserverutil.DriverException;

/**
 * The character store of a long value, filled in one load.
 */
public class LongDataBuffer extends PlpBuffer {

    public LongDataBuffer(int size, ErrorFactory errorFactory) {
        super(size, errorFactory);
    }

    public void reset() {
        clear();
    }

    public void load(TdsReader input, CharacterConverter converter, int size, byte[] scratch) throws DriverException {
        addChunk(input, converter, size, scratch);
    }

    public void loadReader(Reader reader) throws DriverException {
        addReader(reader);
    }
}
