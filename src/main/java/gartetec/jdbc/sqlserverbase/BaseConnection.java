package gartetec.jdbc.sqlserverbase;

import java.util.Properties;

import gartetec.sqlserverutil.CharacterConverter;

/**
 * The driver-independent side of a connection: its errors, settings, default converter and the
 * fresh values that the value classes hand out.
 */
public class BaseConnection {
    /**
     * The implementation behind this connection.
     */
    public Object impl;

    /**
     * Creates fresh values; the connection does this itself.
     */
    public final BaseConnection dataFactory = this;

    private final ErrorFactory errorFactory = new ErrorFactory();
    private final Properties settings = new Properties();
    private CharacterConverter defaultConverter;

    public BaseConnection(CharacterConverter defaultConverter) {
        this.defaultConverter = defaultConverter;
    }

    public ErrorFactory getErrorFactory() {
        return errorFactory;
    }

    public Properties getSettings() {
        return settings;
    }

    public CharacterConverter getDefaultConverter() {
        return defaultConverter;
    }

    public BaseData createData() {
        return new BaseData(this, 0);
    }

    public BaseData createCharData() {
        return createData();
    }

    public BaseData createBinaryData() {
        return createData();
    }
}
