package gartetec.sqlserverutil;

import java.util.ArrayList;

/**
 * The parameters of a statement, one entry per parameter marker in order.
 */
public class ParamList extends ArrayList<Object> {
}
