package gartetec.jdbc.sqlserverbase;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A reader that ends after limit characters.
 */
public class LengthLimitedReader extends FilterReader {
    public int limit;

    public LengthLimitedReader(Reader in, int length, BaseConnection connection, ErrorFactory errorFactory) {
        super(in);
        limit = length;
    }

    @Override
    public int read() throws IOException {
        if (limit <= 0)
            return -1;
        limit--;
        return in.read();
    }

    @Override
    public int read(char[] b, int off, int len) throws IOException {
        if (limit <= 0)
            return -1;
        int n = in.read(b, off, Math.min(len, limit));
        if (n > 0)
            limit -= n;
        return n;
    }
}
