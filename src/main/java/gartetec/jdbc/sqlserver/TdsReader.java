package gartetec.jdbc.sqlserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import gartetec.sqlserverutil.CharacterConverter;
import gartetec.sqlserverutil.DriverException;

/**
 * Reads the little-endian values of a TDS reply from a stream; text is decoded by the current
 * converter. A chunked value is a series of chunks, each after its four-byte size, that ends at a
 * chunk of size zero.
 */
public class TdsReader {
    public CharacterConverter converter;
    private final InputStream in;

    public TdsReader(InputStream in, CharacterConverter converter) {
        this.in = in;
        this.converter = converter;
    }

    public void readBytes(byte[] bytes, int offset, int length) throws DriverException {
        try {
            if (in.readNBytes(bytes, offset, length) != length)
                throw new DriverException(1000, "unexpected end of the server's reply");
        } catch (IOException e) {
            throw new DriverException(1000, e.getMessage());
        }
    }

    public void skip(long length) throws DriverException {
        try {
            in.skipNBytes(length);
        } catch (IOException e) {
            throw new DriverException(1000, e.getMessage());
        }
    }

    private long readLittleEndian(int size) throws DriverException {
        byte[] bytes = new byte[size];
        readBytes(bytes, 0, size);
        long value = 0;
        for (int i = size - 1; i >= 0; i--)
            value = (value << 8) | (bytes[i] & 0xFF);
        return value;
    }

    public short readUnsignedByte() throws DriverException {
        return (short) readLittleEndian(1);
    }

    public short readShort() throws DriverException {
        return (short) readLittleEndian(2);
    }

    public int readUnsignedShort() throws DriverException {
        return (int) readLittleEndian(2);
    }

    public int readInt() throws DriverException {
        return (int) readLittleEndian(4);
    }

    public long readLong() throws DriverException {
        return readLittleEndian(8);
    }

    /**
     * Decodes length bytes into chars and returns the number of chars stored.
     */
    public int readChars(int length, char[] chars) throws DriverException {
        String text = readText(length, false);
        text.getChars(0, text.length(), chars, 0);
        return text.length();
    }

    public String readText(int length, boolean chunked) throws DriverException {
        byte[] bytes = readValue(length, chunked);
        return converter.decode(bytes, 0, bytes.length);
    }

    private byte[] readValue(int length, boolean chunked) throws DriverException {
        if (!chunked) {
            byte[] bytes = new byte[length];
            readBytes(bytes, 0, length);
            return bytes;
        }
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (int size = readInt(); size != 0; size = readInt())
            value.writeBytes(readValue(size, false));
        return value.toByteArray();
    }

    /**
     * The bytes of the value, read now.
     */
    public InputStream getInputStream(int length, boolean chunked) throws DriverException {
        return new ByteArrayInputStream(readValue(length, chunked));
    }

    public InputStream readStream(int length, boolean chunked) throws DriverException {
        return getInputStream(length, chunked);
    }

    /**
     * The characters of the value, decoded by the current converter.
     */
    public Reader getStream(int length, boolean chunked) throws DriverException {
        return converter.getReader(getInputStream(length, chunked));
    }
}
