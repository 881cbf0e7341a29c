package gartetec.jdbc.sqlserverbase;

/**
 * A value that knows its type and gives itself as text.
 */
public abstract class AbstractValue {
    public abstract String asString();

    public abstract int getType();
}
