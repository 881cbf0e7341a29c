package gartetec.jdbc.sqlserver.tds;

/**
 * A statement parameter: the server's type name for it and, for (max) types, its precision.
 */
public class TdsParam {
    public String typeName;
    public int precision;
}
