package gartetec.jdbc.sqlserver;

import static gartetec.jdbc.sqlserver.Replies.TDS;
import static gartetec.jdbc.sqlserver.Replies.reply;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.sqlserverutil.CharacterConverter;

class LongValuesTest {
    static final String POINTER = "10 " + "11 ".repeat(16) + "22 ".repeat(8);
    static final String TEXT = POINTER + "03 00 00 00 61 62 63";
    static final String CHUNKED = "06 00 00 00 00 00 00 00 04 00 00 00 61 62 63 64 02 00 00 00 65 66 00 00 00 00";
    static final String CHUNKED_NULL = "FF FF FF FF FF FF FF FF";
    static final String NEXT = " 07";

    static void assertNextByte(TdsWriterContext ctx) throws Exception {
        assertEquals(7, ctx.reader.readUnsignedByte());
    }

    @Test
    void textAndImageValuesReadNullAndSkip() throws Exception {
        LongBinaryData text = new LongBinaryData(TDS.connection);
        TdsWriterContext ctx = reply(TEXT + " " + POINTER + "01 00 00 00 78 00" + NEXT);
        text.readData(ctx);
        assertEquals("abc", text.getString());
        text.readData(ctx);
        assertEquals("x", text.getString());
        text.readData(ctx);
        assertTrue(text.isNull());
        assertNextByte(ctx);

        LongBinaryData.BinaryData image = new LongBinaryData.BinaryData(TDS.connection);
        ctx = reply(TEXT + " " + TEXT + " 00" + NEXT);
        image.readData(ctx);
        assertArrayEquals("abc".getBytes(), image.getBytes());
        image.skipData(ctx);
        image.skipData(ctx);
        assertNextByte(ctx);
        text.skipData(reply(TEXT));
    }

    @Test
    void textAndImageValuesReadIntoFreshValues() throws Exception {
        LongBinaryData text = new LongBinaryData(TDS.connection);
        assertSame(text, text.readValue(reply(TEXT), 20));
        Reader chars = (Reader) text.readValue(reply(TEXT), 12).getObject();
        assertEquals("abc", new String(new char[] { (char) chars.read(), (char) chars.read(), (char) chars.read() }));
        assertTrue(text.readValue(reply("00"), 12).isNull());

        LongBinaryData.BinaryData image = new LongBinaryData.BinaryData(TDS.connection);
        InputStream bytes = (InputStream) image.readValue(reply(TEXT), -4).getObject();
        assertArrayEquals("abc".getBytes(), bytes.readAllBytes());
        assertSame(image, image.readValue(reply(TEXT), 19));
    }

    @Test
    void chunkedCharValuesReuseTheirBuffer() throws Exception {
        CharacterConverter latin = new CharacterConverter("ISO-8859-1");
        TdsWritable[] values = { new PlpCharLobValue(TDS.connection, latin), new PlpCharLobValue(TDS.connection, new CharacterConverter("UTF-8")),
            new LongStreamData(TDS.connection, 35) };
        for (TdsWritable value : values) {
            TdsWriterContext ctx = reply(CHUNKED + " 02 00 00 00 00 00 00 00 02 00 00 00 78 79 00 00 00 00 " + CHUNKED_NULL + NEXT);
            value.readData(ctx);
            assertEquals("abcdef", ((gartetec.jdbc.sqlserverbase.BaseData) value).getString());
            value.readData(ctx);
            assertEquals("xy", ((gartetec.jdbc.sqlserverbase.BaseData) value).getString());
            value.readData(ctx);
            assertTrue(((gartetec.jdbc.sqlserverbase.BaseData) value).isNull());
            assertNextByte(ctx);
        }
        PlpCharLobValue lob = new PlpCharLobValue(TDS.connection, latin);
        assertTrue(lob.isLob());
        assertEquals("abcdef", lob.readValue(reply(CHUNKED), 1).getObject());
        assertTrue(new LongStreamData(TDS.connection, 35).readValue(reply(CHUNKED_NULL), 1).isNull());
        TdsWriterContext ctx = reply(CHUNKED + " " + CHUNKED_NULL + NEXT);
        lob.skipData(ctx);
        new LongStreamData(TDS.connection, 35).skipData(ctx);
        assertNextByte(ctx);
    }

    @Test
    void chunkedBinaryValuesReuseTheirBuffer() throws Exception {
        PlpBinaryStreamValue value = new PlpBinaryStreamValue(TDS.connection, 35);
        TdsWriterContext ctx = reply(CHUNKED + " 01 00 00 00 00 00 00 00 01 00 00 00 7A 00 00 00 00 " + CHUNKED_NULL);
        value.readData(ctx);
        assertArrayEquals("abcdef".getBytes(), value.getBytes());
        value.readData(ctx);
        assertArrayEquals("z".getBytes(), value.getBytes());
        value.readData(ctx);
        assertNull(value.getBytes());
        assertArrayEquals("abcdef".getBytes(), ((InputStream) value.readValue(reply(CHUNKED), 1).getObject()).readAllBytes());
        ctx = reply(CHUNKED + NEXT);
        value.skipData(ctx);
        assertNextByte(ctx);
    }

    @Test
    void collatedCharValuesReadDirectlyOrThroughAReader() throws Exception {
        String utf16 = POINTER + "06 00 00 00 61 00 62 00 63 00";
        PlpCollatedCharValue direct = new PlpCollatedCharValue(TDS.connection, new CharacterConverter("UTF-16LE"));
        TdsWriterContext ctx = reply(utf16 + " 00 " + utf16 + NEXT);
        direct.readData(ctx);
        assertEquals("abc", direct.getString());
        direct.readData(ctx);
        assertTrue(direct.isNull());
        direct.skipData(ctx);
        assertNextByte(ctx);

        PlpCollatedCharValue reader = new PlpCollatedCharValue(TDS.connection, new CharacterConverter("UTF-8"));
        reader.readData(reply(TEXT));
        assertEquals("abc", reader.getString());
        assertEquals("abc", reader.readValue(reply(TEXT), 1).getObject());
        SQLException e = assertThrows(SQLException.class, () -> reader.readVariantData(reply(TEXT), 3));
        assertEquals("HY000", e.getSQLState());
    }

    @Test
    void surrogatePairsSplitBetweenBlocksStayWhole() throws Exception {
        String sent = "x".repeat(8191) + "\uD83D\uDE00end";
        byte[] bytes = sent.getBytes(StandardCharsets.UTF_16LE);
        byte[] data = ByteBuffer.allocate(4 + bytes.length).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).put(bytes).array();
        PlpCollatedCharValue value = new PlpCollatedCharValue(TDS.connection, new CharacterConverter("UTF-16LE"));
        value.readData(reply(POINTER + HexFormat.ofDelimiter(" ").formatHex(data)));
        assertEquals("x\uD83D\uDE00end", value.getString().substring(8190));
    }
}
