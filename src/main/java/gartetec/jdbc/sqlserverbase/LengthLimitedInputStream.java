package gartetec.jdbc.sqlserverbase;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that ends after limit bytes.
 */
public class LengthLimitedInputStream extends FilterInputStream {
    public int limit;

    public LengthLimitedInputStream(InputStream in, int length, BaseConnection connection, ErrorFactory errorFactory) {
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
    public int read(byte[] b, int off, int len) throws IOException {
        if (limit <= 0)
            return -1;
        int n = in.read(b, off, Math.min(len, limit));
        if (n > 0)
            limit -= n;
        return n;
    }
}
