package gartetec.jdbc.sqlserver;

import java.io.ByteArrayInputStream;
import java.util.HexFormat;

import gartetec.jdbc.sqlserver.tds.TdsConnection;
import gartetec.jdbc.sqlserver.tds.TdsWriterContext;

/**
 * A TdsWriterContext over the bytes of a reply, written in hex, on a connection without a server.
 */
final class Replies {
    static final TdsConnection TDS = new TdsConnection(null);

    static TdsWriterContext reply(String hex) {
        byte[] bytes = HexFormat.ofDelimiter(" ").parseHex(hex);
        return new TdsWriterContext(new TdsReader(new ByteArrayInputStream(bytes), TDS.converter), TDS, null);
    }
}
