/*
 * Reads fixed-length character values from a TdsReader into a character buffer and pads them with
 * blanks to the declared length. Each value is decoded with its own charset, which is put on the
 * shared reader only for the read. readData reads a length prefix that can mark null;
 * readVariantData is handed the length by its caller, and skipData consumes a value without decoding
 * it.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.CharBufferValue;
import gartetec.jdbc.sqlserverbase.ColumnMetaData;

/**
 * A character value whose buffer is blank padded to the declared length.
 */
public class FixedCharValue
    extends CharBufferValue
    implements TdsWritable
{
    // Charset used to decode the value.
    gartetec.sqlserverutil.CharacterConverter charset;
    
    // The buffer is blank padded to this length.
    final int length;


    /**
     * Takes both the declared length and the charset from the column metadata, the charset
     * resolved with the connection's settings.
     */
    FixedCharValue(BaseConnection connection, ColumnMetaData column)
    {
        super(connection, 54, column.getLength());
	charset = column.getCharset(connection.getSettings());
	length = column.getLength();
    }

    public FixedCharValue(BaseConnection connection,
			  int length,
			  gartetec.sqlserverutil.CharacterConverter charset)
    {
        super(connection, 53, length);

	this.charset = charset;
	this.length = length;
    }

    public void readData(gartetec.jdbc.sqlserver.tds.TdsWriterContext context)
        throws SQLException
    {
        try
        {
            TdsReader reader = context.reader;
            
            // decode the value directly into the buffer. 
        
            int valueLength = reader.readUnsignedShort();
	    // A length prefix of 0xFFFF marks null, and nothing more is read for the value.
	    if (valueLength == 0xFFFF)
	    {
	        isNull = true;
	    }
	    else
	    {
	        reader.converter = charset; // Set the encoding charset
		int count = reader.readChars(valueLength, buffer);
		// Afterwards the reader holds the column's charset rather than whatever it held before, so
		// later reads on the same reader use the column charset.
		reader.converter = context.column.converter;
		
		// pad the value to the declared length
		while (count < length)
		    buffer[count++] = ' ';

		// super.length is the used part of the buffer, while the length field here is the declared
		// size. E.g. declared 10 with 3 characters read: positions 3 to 9 become blanks and
		// super.length is 10; if 10 or more are read, nothing is padded.
		super.length = count;
		isNull = false;
	    }
        }
        catch (gartetec.sqlserverutil.DriverException de)
        {
            throw connection.getErrorFactory().toSQLException(de);
        }
    }
    
    /**
     * Consumes the value's bytes without decoding so the reader stays aligned on the next value;
     * after a null marker there is nothing to skip.
     */
    public void skipData(gartetec.jdbc.sqlserver.tds.TdsWriterContext context)
        throws SQLException
    {
        try
        {
            TdsReader reader = context.reader;
	    int valueLength = reader.readUnsignedShort();
	    if (valueLength != 0xFFFF)
	        reader.skip(valueLength);
	}
	catch (gartetec.sqlserverutil.DriverException de)
	{
	    throw connection.getErrorFactory().toSQLException(de);
	}
    }
    
    /**
     * Used when the caller already knows the length; there is no null marker here, so the value is
     * always marked non-null.
     */
    public void readVariantData(gartetec.jdbc.sqlserver.tds.TdsWriterContext context, int currentLength)
        throws SQLException
    {
        try
        {
            TdsReader reader = context.reader;
	    reader.converter = charset; // Set the encoding charset
	    int count = reader.readChars(currentLength, buffer);
	    reader.converter = context.column.converter;
	    
	    // pad the value to the declared length
	    while (count < length)
		buffer[count++] = ' ';

	    super.length = count;
	    isNull = false;
	}
	catch (gartetec.sqlserverutil.DriverException de)
	{
	    throw connection.getErrorFactory().toSQLException(de);
	}
    }
}
