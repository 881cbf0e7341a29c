package gartetec.sqlserverutil;

/**
 * A receiver of binary values that a caller hands to the limited byte getters.
 */
public interface BinarySink {
}
