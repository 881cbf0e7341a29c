/*
 * Keeps a raw byte value together with its type, encoding, collation and charset descriptors, and
 * turns the bytes into text through the TdsConnection taken from the given connection. asString
 * decodes rawValue when it is set and otherwise falls back to the connection's own raw bytes.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserverbase.BaseConnection;

/**
 * Holds a raw value with its type information; the value is decoded to a
 * string through the connection.
 */
public final class DataValue extends gartetec.jdbc.sqlserverbase.AbstractValue {

    private static String footprint = "$Revision: #1 $";  
    
    public byte typeCode;
  public int length, precision;
  public String name;
  public byte[] rawValue;
  
  public gartetec.jdbc.sqlserverbase.BaseData type;
  public TdsWritable encoding;
  public StreamableValue collation;
  /**
   * Charset information for the value.
   */
  public gartetec.sqlserverutil.CharacterConverter charset;
  
  public boolean isNull;
  private gartetec.jdbc.sqlserver.tds.TdsConnection connection;
  
  /**
   * The connection's impl must be a SQLServerImplConnection, or the cast throws
   * ClassCastException.
   */
  public DataValue(BaseConnection connection){
    this.connection = ((SQLServerImplConnection) connection.impl).tdsConnection;
  }

  @Override
  public String asString() {
    // Returns null when neither byte source exists or when decoding throws SQLException.
    String databaseValue = null;
    try {
        if(rawValue != null)
            databaseValue = connection.decode(rawValue);
        else if(connection.getRawBytes() != null)
            databaseValue = connection.decode(connection.getRawBytes());
    } catch(SQLException e) {
        // give up, just return null value
        databaseValue = null;
    }
    return databaseValue;
  }
  
  @Override
  public int getType() {
      // The type code is an unsigned byte, so codes above 127 such as 167 come back as they are.
      return typeCode & 0xFF;
  }
}
