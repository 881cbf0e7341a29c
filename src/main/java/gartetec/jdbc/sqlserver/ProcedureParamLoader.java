/*
 * Finds each procedure call in a SQL text with a token-driven state machine, asks the server for
 * that procedure's parameter metadata, and copies type names from the returned rows into the
 * matching entries of the parameter list. parseExec drives everything: it builds the procedure
 * name from tokens and calls queryProcedureParams once the name ends. It then fetches one metadata
 * row per parameter marker it counts, in token order, through readParamType or
 * readParamTypeWithLength, chosen by the connection version. The open query lives in a field
 * shared by these methods, so a query must be submitted before any fetch, and parseExec closes it
 * when a new call starts or scanning ends.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserverbase.ErrorFactory;
import gartetec.jdbc.sqlserverbase.SqlTokenizer;
import gartetec.jdbc.sqlserverbase.SqlToken;

/**
 * Holds the inputs of one parse together with the metadata query currently being read.
 */
public class ProcedureParamLoader
{
    private static String footprint = "$Revision: #2 $";    
    
    /**
     * An ErrorFactory for creating error messages.
     */
    public ErrorFactory errors;
    
    /**
     * The SQL text to analyze.
     */
    private String sql;
    
    /**
     * The parameters whose type names get filled in.
     */
    gartetec.sqlserverutil.ParamList params;
    
    /**
     * If set, parameter types are not read back; the query is just finished.
     */
    boolean skipParams;
    
    /**
     * The TdsConnection used to query procedure parameters.
     */
    gartetec.jdbc.sqlserver.tds.TdsConnection tdsConnection;
    
    // Passed on to each TdsQuery
    TdsReader context;
    
    TdsTransport transport;
    
    /**
     * The metadata query currently open: set by queryProcedureParams, read row by row by
     * finishQuery and the readParamType methods, and closed and set to null by parseExec.
     */
    gartetec.jdbc.sqlserver.tds.TdsQuery query;
    
    
    /**
     * Only stores references; nothing is sent to the server until parseExec runs.
     */
    public ProcedureParamLoader(ErrorFactory errors,
                                gartetec.jdbc.sqlserver.tds.TdsConnection tdsConnection,
                                TdsReader context,
                                TdsTransport transport,
                                String sql,
                                gartetec.sqlserverutil.ParamList params,
                                boolean skipParams)
    {
        this.errors = errors;

        this.tdsConnection = tdsConnection;
        this.context = context;
        this.transport = transport;
        this.sql = sql;
        this.params = params;
        this.skipParams = skipParams;
    }

    
    /**
     * Walks the tokens of the SQL text and, for each procedure call found,
     * queries the procedure's parameter metadata and fills in the type
     * names of its parameters.
     */
    protected void parseExec()
        throws SQLException
    {
        // Declared outside the try so the catch can name the procedure being described when an
        // SQLException arose; it is still empty if the failure came before any name token.
        String procName = "";
        
        try
        {
            SqlTokenizer tokens = new SqlTokenizer();
            
            // state selects how the next token is judged, and action is the step taken for that
            // token after the transition; states 11 and 12 end the loop.
            int state = 1;
            int action = 10;
            // pidx counts parameter markers (type-8 tokens) across the whole text and is 1-based
            // when used, so the first marker fills params entry 0; leadingMarker records that the
            // current call had a marker before its name.
            int pidx = 0;
            boolean leadingMarker = false;
            tokens.reset(sql, '\'', '"');
            
            // Loops until a transition, or action 7, sets state 11 or 12.
            while (state != 12 && state != 11)
            {
                SqlToken token = tokens.next();
                // Type-17 tokens are dropped before the state switch, so they never change state
                // or advance the count.
                if (token.type == 17)
                    continue;

                switch (state)
                {
                    // State 1 scans for exec, execute or dd_exec, and ends at the end of the text;
                    // type-8 tokens seen before that still advance pidx (action 5) so that marker
                    // numbering stays aligned with params.
                    case 1:
                        if (token.type == 9 &&
                            (token.text.equalsIgnoreCase("execute") ||
                             token.text.equalsIgnoreCase("exec")))
                        {
                            action = 1;
                            state = 2;
                        }
                        else if (token.type == 9 &&
                                 token.text.equalsIgnoreCase("dd_exec"))
                        {
                            // dd_exec is treated as exec
                            token.text = "exec";
                            action = 1;
                            state = 2;
                        }
                        else if (token.type == 8)
                        {
                            action = 5;
                            state = 1;
                        }
                        else if (token.type == 6)
                        {
                            // the text ends without a procedure call
                            action = 10;
                            state = 12;
                        }
                        else
                        {
                            action = 10;
                            state = 1;
                        }
                        break;

                    // State 2 follows the exec keyword: a type-9 or type-4 token begins the name,
                    // while a type-8 token is a marker in front of the name that must be followed
                    // by a type-7 token (state 3) and then the name (state 4); anything else stops
                    // parsing.
                    case 2:
                        if (token.type == 9 || token.type == 4)
                        {
                            action = 8;
                            state = 5;
                        }
                        else if (token.type == 8)
                        {
                            // Action 6 sets leadingMarker so the first metadata row is later read
                            // for this leading marker.
                            action = 6;
                            state = 3;
                        }
                        else
                        {
                            action = 10;
                            state = 11;
                        }
                        break;

                    case 3:
                        if (token.type == 7)
                        {
                            action = 10;
                            state = 4;
                        }
                        else
                        {
                            action = 10;
                            state = 11;
                        }
                        break;

                    case 4:
                        if (token.type == 9 || token.type == 4)
                        {
                            action = 8;
                            state = 5;
                        }
                        else
                        {
                            action = 10;
                            state = 11;
                        }
                        break;

                    // State 5 is inside the name: type 5 joins name parts (state 6) and type 15
                    // leads to a numeric suffix (state 7). The token that ends the name decides
                    // the rest: type 6 ends the text, type 8 is the first argument marker, type 14
                    // or 16 reads and then finishes the query, and exec starts a new call.
                    // Anything else reads the leading marker's row and moves to state 10.
                    case 5:
                        if (token.type == 6)
                        {
                            action = 3;
                            state = 12;
                        }
                        else if (token.type == 9 &&
                                 (token.text.equalsIgnoreCase("execute") ||
                                  token.text.equalsIgnoreCase("exec")))
                        {
                            action = 2;
                            state = 2;
                        }
                        else if (token.type == 5)
                        {
                            action = 8;
                            state = 6;
                        }
                        else if (token.type == 15)
                        {
                            action = 8;
                            state = 7;
                        }
                        else if (token.type == 8)
                        {
                            action = 4;
                            state = 9;
                        }
                        else if (token.type == 14 || token.type == 16)
                        {
                            action = 11;
                            state = 10;
                        }
                        else
                        {
                            action = 3;
                            state = 10;
                        }
                        break;

                    case 6:
                        if (token.type == 9 || token.type == 4)
                        {
                            action = 8;
                            state = 5;
                        }
                        else if (token.type == 5)
                        {
                            action = 8;
                            state = 6;
                        }
                        else
                        {
                            action = 10;
                            state = 11;
                        }
                        break;

                    // State 7 accepts only a type-16 token after the type-15 one; action 7 then
                    // checks that its text is an integer.
                    case 7:
                        if (token.type == 16)
                        {
                            action = 7;
                            state = 8;
                        }
                        else
                        {
                            action = 10;
                            state = 11;
                        }
                        break;

                    // State 8 follows the numeric suffix and ends the name like state 5, but a
                    // further type-5 or type-15 token is no longer part of the name.
                    case 8:
                        if (token.type == 6)
                        {
                            action = 3;
                            state = 12;
                        }
                        else if (token.type == 9 &&
                                 (token.text.equalsIgnoreCase("execute") ||
                                  token.text.equalsIgnoreCase("exec")))
                        {
                            action = 2;
                            state = 2;
                        }
                        else if (token.type == 8)
                        {
                            action = 4;
                            state = 9;
                        }
                        else
                        {
                            action = 3;
                            state = 10;
                        }
                        break;

                    // State 9 follows an argument marker; any token other than type 6 or exec
                    // moves to state 10 with no action.
                    case 9:
                        if (token.type == 6)
                        {
                            action = 10;
                            state = 12;
                        }
                        else if (token.type == 9 &&
                                 (token.text.equalsIgnoreCase("execute") ||
                                  token.text.equalsIgnoreCase("exec")))
                        {
                            action = 1;
                            state = 2;
                        }
                        else
                        {
                            action = 10;
                            state = 10;
                        }
                        break;

                    // State 10 scans the argument list: each type-8 token takes the next metadata
                    // row (action 9), and a type-14 or type-16 token calls finishQuery (action
                    // 12).
                    case 10:
                        if (token.type == 6)
                        {
                            action = 10;
                            state = 12;
                        }
                        else if (token.type == 9 &&
                                 (token.text.equalsIgnoreCase("execute") ||
                                  token.text.equalsIgnoreCase("exec")))
                        {
                            action = 1;
                            state = 2;
                        }
                        else if (token.type == 8)
                        {
                            action = 9;
                            state = 9;
                        }
                        else if (token.type == 14 || token.type == 16)
                        {
                            action = 12;
                            state = 10;
                        }
                        else
                        {
                            action = 10;
                            state = 10;
                        }
                        break;
                }

                // Actions run after the transition, against the token just judged; action 10 does
                // nothing.
                switch (action)
                {
                    // Start of a new procedure call.
                    case 1:
                        // A new call resets the name and marker flag and closes any query left
                        // from the previous call, so rows are never read for the wrong procedure.
                        leadingMarker = false;
                        procName = "";
                        if (query != null)
                        {
                            query.close();
                            query = null;
                        }
                        break;
                    case 2:
                        // exec right after a name: describe the named procedure, read the leading
                        // marker's row if there was one, then close the query before state 2 reads
                        // the next name.
                        queryProcedureParams(procName);
                        if (skipParams || !leadingMarker)
                            finishQuery();
                        else if (tdsConnection.getVersion() < 3)
                            readParamType(pidx);
                        else
                            readParamTypeWithLength(pidx);
                        procName = "";
                        if (query != null)
                        {
                            query.close();
                            query = null;
                        }
                        break;

                    case 3:
                        // Name ended by some other token: read only the leading marker's row and
                        // leave the query open, so state 10 can fetch rows for later markers.
                        queryProcedureParams(procName);
                        if (skipParams || !leadingMarker)
                            finishQuery();
                        else if (tdsConnection.getVersion() < 3)
                            readParamType(pidx);
                        else
                            readParamTypeWithLength(pidx);
                        break;

                    case 4:
                        // Name ended by a marker: after handling the leading marker, pidx advances
                        // and the next row is read for this marker; e.g. with no earlier markers
                        // pidx goes from 0 to 1 and the row fills params entry 0.
                        queryProcedureParams(procName);
                        if (skipParams || !leadingMarker)
                            finishQuery();
                        else if (tdsConnection.getVersion() < 3)
                            readParamType(pidx);
                        else
                            readParamTypeWithLength(pidx);
                        pidx += 1;
                        if (tdsConnection.getVersion() < 3)
                            readParamType(pidx);
                        else
                            readParamTypeWithLength(pidx);
                        break;

                    case 5:
                        pidx += 1;
                        break;

                    case 6:
                        // With skipParams the leading marker is not counted, so later markers keep
                        // their indexes; leadingMarker is still set, but skipParams bypasses the row
                        // read anyway.
                        if (!skipParams)
                            pidx += 1;
                        leadingMarker = true;
                        break;

                    case 7:
                        try
                        {
                            // only checks that the token is a number
                            Integer.parseInt(token.text);
                            procName += token.text;
                        }
                        catch (Exception ignored)
                        {
                            // A non-numeric suffix sets state 11 here, after the transition, so
                            // the loop ends without querying the procedure.
                            state = 11;
                        }
                        break;

                    case 8:
                        procName += token.text;
                        break;

                    case 9:
                        // Each further marker advances pidx and takes the next row of the open
                        // query, so rows and markers pair up in order.
                        pidx += 1;
                        if (tdsConnection.getVersion() < 3)
                            readParamType(pidx);
                        else
                            readParamTypeWithLength(pidx);
                        break;

                    case 11:
                        // Name ended by a type-14 or type-16 token: read the leading marker's row
                        // if any, then call finishQuery.
                        queryProcedureParams(procName);
                        if (skipParams || !leadingMarker)
                            finishQuery();
                        else if (tdsConnection.getVersion() < 3)
                            readParamType(pidx);
                        else
                            readParamTypeWithLength(pidx);
                        finishQuery();
                        break;

                    case 12:
                        finishQuery();
                        break;
                }
            }
            
            // Closes a query still open when scanning stops, as after action 3 or 9.
            if (query != null)
            {
                query.close();
                query = null;
            }
        }
        catch (SQLException ex)
        {
            String[] parms = { procName };
            // Any SQLException from tokenizing or querying is rethrown as error 7021, built from
            // the original exception with the procedure name as its argument.
            throw errors.createError(ex, 0, 7021, parms);
        }
    }
    
    
    /*
     * Runs the system procedure that describes the procedure's parameters.
     */
    final private void queryProcedureParams(String procedureName)
        throws SQLException
    {
        // Creates a fresh query on every call and replaces the field; parseExec closes the
        // previous one.
        query = new gartetec.jdbc.sqlserver.tds.TdsQuery(tdsConnection, context, transport);
        if (tdsConnection.getVersion() < 3)
        {
            // The name goes inside a quoted literal, so each single quote is doubled; e.g. o'p is
            // sent as 'o''p'.
            query.submit("sp_sproc_columns @procedure_name = '" + procedureName.replace("'", "''") + "'");
        }
        else
        {
            // Newer versions pass an optional schema separately. With no dot, or when the last dot
            // directly follows the first as in db..p, the schema is empty and only the text after
            // the last dot is sent, here p.
            int dot = procedureName.lastIndexOf('.');
            int dot1 = procedureName.indexOf('.');
            // Check whether procedureName has a schema embedded
            if (dot == -1 || dot == (dot1 + 1)) // no schema
                query.submit("sys.sp_procedure_params_managed @procedure_name = '" +
                             procedureName.substring(dot + 1).replace("'", "''") + "'");
            else
            {
                if(dot == dot1)
                {
                    dot1 = -1; // single dot: schema starts at the beginning
                }
                // The schema is the text between the first and last dot: db.dbo.p has dot1 2 and
                // dot 6, giving substring(3, 6), that is dbo; for dbo.p dot1 was set to -1, giving
                // substring(0, 3). Both parts have their single quotes doubled.
                query.submit("sys.sp_procedure_params_managed @procedure_name = '" +
                             procedureName.substring(dot + 1).replace("'", "''") +
                             "',@procedure_schema = '" + procedureName.substring((dot1 + 1),
                                                                                 dot).replace("'", "''") + "'");
            }
        }
        // No result handler is set; rows are read later through fetch by the methods below.
        query.setHandler(null);
        query.execute(1, null);
    }
    
    
    /**
     * Fetches once without reading any column; used where no type name is wanted from the current
     * result.
     */
    final private void finishQuery()
        throws SQLException
    {
        query.fetch(null);
    }
    
    
    /**
     * Reads the next row of the older metadata layout: when column 5 holds 5 or 2, column 7
     * becomes the type name of params entry pidx - 1. If no row is left, nothing changes.
     */
    final private void readParamType(int pidx)
        throws SQLException
    {
        if (query.fetch(null))
        {
            query.seek(7, 10);
            int type = query.getColumn(5).value.getInt();
            
            if (type == 5 || type == 2)
                ((gartetec.jdbc.sqlserver.tds.TdsParam) params.get(pidx - 1)).typeName =
                    query.getColumn(7).value.getString();
        }
    }
    
    
    /**
     * Same as readParamType for the newer layout, where the value compared against 5 and 2 is in
     * column 6, the type name in column 16 and the length in column 12.
     */
    final private void readParamTypeWithLength(int pidx)
        throws SQLException
    {
        if (query.fetch(null))
        {
            gartetec.jdbc.sqlserver.tds.TdsParam param;
            
            query.seek(16, 10);
            int type = query.getColumn(6).value.getInt();
            int length = query.getColumn(12).value.getInt();
            if (type == 5 || type == 2)
            {
                param = (gartetec.jdbc.sqlserver.tds.TdsParam)params.get(pidx - 1);
                param.typeName = query.getColumn(16).value.getString();
                // a length of -1 marks a (max) type
                if (length == -1)
                {
                    // Only varchar, nvarchar and varbinary get the (max) suffix and precision
                    // 65535, e.g. nvarchar becomes nvarchar(max); other types with length -1 keep
                    // their name unchanged.
                    if (param.typeName.equalsIgnoreCase("varchar"))
                    {
                        param.typeName += "(max)";
                        param.precision = 65535;
                    }
                    else if (param.typeName.equalsIgnoreCase("nvarchar"))
                    {
                        param.typeName += "(max)";
                        param.precision = 65535;
                    }
                    else if (param.typeName.equalsIgnoreCase("varbinary"))
                    {
                        param.typeName += "(max)";
                        param.precision = 65535;
                    }
                }
            }
        }
    }
}
