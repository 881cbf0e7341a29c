package gartetec.jdbc.sqlserverbase;

/**
 * One token of an SQL text: its type and its text.
 */
public class SqlToken {
    public int type;
    public String text;
}
