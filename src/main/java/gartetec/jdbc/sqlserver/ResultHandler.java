package gartetec.jdbc.sqlserver;

/**
 * Receives the results of a query as they arrive; a query without one is read row by row.
 */
public interface ResultHandler {
}
