package gartetec.jdbc.sqlserverbase;

/**
 * A request whose value is held in a byte array of fixed size, of which length bytes are used.
 */
public class RequestBuffer extends BaseRequest {
    public byte[] bytes;
    public int length;

    public RequestBuffer(BaseConnection connection, int type, int size) {
        super(connection, type);
        bytes = new byte[size];
    }
}
