package gartetec.jdbc.sqlserverbase;

import java.util.Properties;

import gartetec.sqlserverutil.CharacterConverter;

/**
 * The description of one result column, and the value that holds it in the current row.
 */
public class ColumnMetaData {
    public int length;
    public CharacterConverter converter;
    public BaseData value;

    public ColumnMetaData(int length, CharacterConverter converter) {
        this.length = length;
        this.converter = converter;
    }

    public int getLength() {
        return length;
    }

    public CharacterConverter getConverter(CharacterConverter defaultConverter) {
        return (converter != null) ? converter : defaultConverter;
    }

    public CharacterConverter getCharset(Properties settings) {
        return converter;
    }
}
