/*
 * Stores a sixteen-byte GUID read from the TDS stream and hands it out as raw bytes or as a
 * 36-character hex string. readData and readVariantData copy the bytes into the inherited array
 * and set length and isNull. getBytes, copyBytes, getString, getValue and getObject all read that
 * array afterwards. The string form is built by formatGuid in a char array that is kept on the
 * object and reused on every call. A zero length byte on the wire marks null, and the getters that
 * check isNull then return null.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.ErrorFactory;
import gartetec.jdbc.sqlserverbase.RequestBuffer;
import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.sqlserverutil.CharacterConverter;
import gartetec.sqlserverutil.DriverException;

public class GuidData extends RequestBuffer implements TdsWritable {

    /**
     * Maps a four-bit value from 0 to 15 to its upper-case hex digit.
     */
    static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Scratch array for formatGuid, allocated on first use and overwritten by each later call.
     */
    char[] chars;

    public GuidData(BaseConnection connection) {
      // Passes type code 151 and a size of 16 to the superclass.
      super(connection, 151, 16);
    }

    public void readData(TdsWriterContext context) throws SQLException {
        try {
            final TdsReader input = context.reader;

            // A zero length byte marks null; otherwise that many bytes are copied into the start
            // of the array.
            final short valueLength = input.readUnsignedByte();
            if (0 != valueLength) {
                input.readBytes(super.bytes, 0, valueLength);
                super.length = valueLength;
                isNull = false;
            }
            else {
                isNull = true;
            }
        }
        catch (final DriverException e) {
            throw connection.getErrorFactory().toSQLException(e);
        }
    }

    public void skipData(TdsWriterContext context) throws SQLException {
        try {
            final TdsReader input = context.reader;

            final short valueLength = input.readUnsignedByte();
            if (0 != valueLength) {
                input.skip(valueLength);
            }
        }
        catch (final DriverException e) {
            throw connection.getErrorFactory().toSQLException(e);
        }
    }

    /**
     * The caller gives the byte count because variant data has no length prefix here, and the
     * value is always non-null afterwards.
     */
    public void readVariantData(TdsWriterContext context, int valueLength) throws SQLException {
        try {
            final TdsReader input = context.reader;
            input.readBytes(super.bytes, 0, valueLength);
            super.length = valueLength;
            isNull = false;
        }
        catch (final DriverException e) {
            throw connection.getErrorFactory().toSQLException(e);
        }
    }

    @Override
    public byte[] copyBytes() throws SQLException {
        // Returns a new array of exactly length bytes, so later reads into the inherited array do
        // not change it.
        byte[] result = new byte[length];
        System.arraycopy(super.bytes, 0, result, 0, length);
        return result;
    }

    @Override
    public byte[] getBytes(int maxTypeSize, CharacterConverter collation, ErrorFactory ef) throws SQLException {
        if (isNull)
            return null;

        try {
            int copyLength = length;
            // A maxTypeSize of -1 means no limit; otherwise the copy is cut short, so a limit of 4
            // returns only the first four bytes.
            if ((-1 != maxTypeSize) && (copyLength > maxTypeSize)) {
                copyLength = maxTypeSize;
            }
            byte[] newBuffer = new byte[copyLength];
            System.arraycopy(super.bytes, 0, newBuffer, 0, copyLength);
            return newBuffer;
        }
        catch (Exception e) {
            // An SQLException passes through unchanged; any other failure becomes error 6024 from
            // the supplied factory.
            if (e instanceof SQLException)
                throw (SQLException) e;
            else
                throw ef.createException(6024);
        }
    }

    @Override
    public String getStringLimited(int maxTypeSize, ErrorFactory ef) throws SQLException {
        if (isNull)
            return null;

        try {
            String retValue = formatGuid();
            // The limit counts characters of the formatted string, dashes included, so a limit of
            // 8 returns only the first group.
            if ((-1 != maxTypeSize) && (retValue.length() > maxTypeSize))
                retValue = retValue.substring(0, maxTypeSize);
            return retValue;
        }
        catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;
            else
                throw ef.createException(6024);
        }
    }

    @Override
    public String getValue() throws SQLException {
        return isNull ? null : formatGuid();
    }

    @Override
    public Object getObject() throws SQLException {
        // Null comes back as null; otherwise the result is the formatted string.
        return isNull ? null : formatGuid();
    }

    private final String formatGuid() {
        final byte[] data = super.bytes;

        if (null == chars)
            chars = new char[36];

        // The first group takes bytes 3, 2, 1 and 0 in that order, high nibble before low, so
        // stored bytes 01 02 03 04 print as 04030201.
        chars[0] = HEX_DIGITS[(data[3] >> 4) & 0xF];
        chars[1] = HEX_DIGITS[data[3] & 0xF];
        chars[2] = HEX_DIGITS[(data[2] >> 4) & 0xF];
        chars[3] = HEX_DIGITS[data[2] & 0xF];
        chars[4] = HEX_DIGITS[(data[1] >> 4) & 0xF];
        chars[5] = HEX_DIGITS[data[1] & 0xF];
        chars[6] = HEX_DIGITS[(data[0] >> 4) & 0xF];
        chars[7] = HEX_DIGITS[data[0] & 0xF];

        chars[8] = '-';

        // The second and third groups are also byte-reversed: byte 5 then 4, and byte 7 then 6.
        chars[9] = HEX_DIGITS[(data[5] >> 4) & 0xF];
        chars[10] = HEX_DIGITS[data[5] & 0xF];
        chars[11] = HEX_DIGITS[(data[4] >> 4) & 0xF];
        chars[12] = HEX_DIGITS[data[4] & 0xF];

        chars[13] = '-';

        chars[14] = HEX_DIGITS[(data[7] >> 4) & 0xF];
        chars[15] = HEX_DIGITS[data[7] & 0xF];
        chars[16] = HEX_DIGITS[(data[6] >> 4) & 0xF];
        chars[17] = HEX_DIGITS[data[6] & 0xF];

        chars[18] = '-';

        // From byte 8 on, bytes print in stored order, two in the fourth group and six in the
        // last.
        chars[19] = HEX_DIGITS[(data[8] >> 4) & 0xF];
        chars[20] = HEX_DIGITS[data[8] & 0xF];
        chars[21] = HEX_DIGITS[(data[9] >> 4) & 0xF];
        chars[22] = HEX_DIGITS[data[9] & 0xF];

        chars[23] = '-';

        chars[24] = HEX_DIGITS[(data[10] >> 4) & 0xF];
        chars[25] = HEX_DIGITS[data[10] & 0xF];
        chars[26] = HEX_DIGITS[(data[11] >> 4) & 0xF];
        chars[27] = HEX_DIGITS[data[11] & 0xF];
        chars[28] = HEX_DIGITS[(data[12] >> 4) & 0xF];
        chars[29] = HEX_DIGITS[data[12] & 0xF];
        chars[30] = HEX_DIGITS[(data[13] >> 4) & 0xF];
        chars[31] = HEX_DIGITS[data[13] & 0xF];
        chars[32] = HEX_DIGITS[(data[14] >> 4) & 0xF];
        chars[33] = HEX_DIGITS[data[14] & 0xF];
        chars[34] = HEX_DIGITS[(data[15] >> 4) & 0xF];
        chars[35] = HEX_DIGITS[data[15] & 0xF];

        // A new String is built from the reused array, so the returned text does not change when
        // the array is overwritten later.
        return new String(chars);
    }
}
