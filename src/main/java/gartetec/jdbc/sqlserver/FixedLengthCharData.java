/*
 * Reads a fixed-width character column from the TDS input and pads it with spaces to the declared
 * maxLength. Normal values carry an unsigned two-byte byte count. readVariantData instead receives
 * its length from the caller and has no null marker. Both read paths set the reader's encoding
 * from the connection, decode into the inherited chars array, then set charCount and clear
 * isNull. skipData consumes the same prefix and payload without decoding.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.jdbc.sqlserverbase.BaseCharData;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.sqlserverutil.DriverException;

public class FixedLengthCharData extends BaseCharData implements TdsWritable {

    final int maxLength;

    public FixedLengthCharData(BaseConnection connection, int maxLength) {
        super(connection, 70, maxLength);
        this.maxLength = maxLength;
    }

    public void readData(TdsWriterContext writerContext) throws SQLException {
        try {
            TdsReader reader = writerContext.reader;
            // Read as unsigned, so 65535 stays separate from real byte counts up to 65534.
            int unpaddedLength = reader.readUnsignedShort();
            // 65535 marks a null value
            if (unpaddedLength == 65535) {
                this.isNull = true;
            } else {
                reader.converter = writerContext.tdsConnection.converter;
                // The byte count and the char count are kept apart: padding starts from the number
                // of chars readChars reports it stored, not from unpaddedLength.
                int actualLength = reader.readChars(unpaddedLength, this.chars);
                // pad with spaces up to the fixed length
                while(actualLength < this.maxLength) {
                    // Example: with maxLength 10 and 6 decoded chars, chars 6 through 9 become 32
                    // and charCount ends at 10; if the decoded chars already reach maxLength,
                    // nothing is added.
                    this.chars[actualLength++] = ' ';
                }

                this.charCount = actualLength;
                this.isNull = false;
            }

        } catch (DriverException e) {
            throw this.connection.getErrorFactory().toSQLException(e);
        }
    }

    public void skipData(TdsWriterContext writerContext) throws SQLException {
        try {
            TdsReader reader = writerContext.reader;
            int length = reader.readUnsignedShort();
            // The null marker has no payload, so only the two prefix bytes are consumed for it.
            if (length != 65535) {
                reader.skip(length);
            }
        } catch (DriverException e) {
            throw this.connection.getErrorFactory().toSQLException(e);
        }
    }

    public void readVariantData(TdsWriterContext writerContext, int length) throws SQLException {
        try {
            TdsReader reader = writerContext.reader;
            reader.converter = writerContext.tdsConnection.converter;
            // Uses the same decode and padding as readData, but the byte count comes from the
            // caller and the result is never null.
            int actualLength = reader.readChars(length, this.chars);
            while(actualLength < this.maxLength) {
                this.chars[actualLength++] = ' ';
            }

            this.charCount = actualLength;
            this.isNull = false;
        } catch (DriverException e) {
            throw this.connection.getErrorFactory().toSQLException(e);
        }

    }
}
