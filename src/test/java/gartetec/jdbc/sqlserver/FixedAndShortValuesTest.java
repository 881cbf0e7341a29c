package gartetec.jdbc.sqlserver;

import static gartetec.jdbc.sqlserver.Replies.TDS;
import static gartetec.jdbc.sqlserver.Replies.reply;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.sqlserverutil.CharacterConverter;

class FixedAndShortValuesTest {

    @Test
    void guidReadsAsTextLimitedAndNull() throws SQLException {
        GuidData guid = new GuidData(TDS.connection);
        guid.readData(reply("10 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10"));
        assertEquals("04030201-0605-0807-090A-0B0C0D0E0F10", guid.getObject());
        assertEquals("04030201", guid.getStringLimited(8, TDS.connection.getErrorFactory()));
        assertEquals(16, guid.copyBytes().length);
        guid.readData(reply("00"));
        assertNull(guid.getObject());
        assertNull(guid.getValue());
    }

    @Test
    void numericDecodesSignAndRejectsTooLargeValues() throws SQLException {
        NumericData numeric = new NumericData(TDS.connection, 17, 5, 2);
        numeric.readData(reply("03 00 01 39 30"));
        assertEquals(new BigDecimal("123.45"), numeric.getObject());
        assertEquals("123.45", numeric.getString());
        numeric.readData(reply("03 00 00 39 30"));
        assertEquals(new BigDecimal("-123.45"), numeric.getObject());
        assertEquals("-123.45", numeric.copy().getString());
        numeric.setDecimal(null);
        assertNull(numeric.copy().getString());
        numeric.setDecimal(new BigDecimal("0.05"));
        assertEquals("0.05", numeric.getString());
        SQLException e = assertThrows(SQLException.class, () -> numeric.setDecimal(new BigDecimal("1" + "0".repeat(40))));
        assertEquals(7013, e.getErrorCode());
    }

    @Test
    void shortValuesReadNullRefuseLongLengthsAndSkip() throws SQLException {
        TdsBinaryData[] values = { new ShortNullableData(TDS.connection), new ShortCharData(TDS.connection), new ShortBinaryData(TDS.connection) };
        for (TdsBinaryData value : values) {
            TdsWritable readable = (TdsWritable) value;
            readable.readData(reply("03 00 41 42 43"));
            assertArrayEquals(new byte[] { 0x41, 0x42, 0x43 }, value.copy().getBytes());
            readable.readData(reply("00 00"));
            assertNull(value.getBytes());
            SQLException e = assertThrows(SQLException.class, () -> readable.readData(reply("FF 7F")));
            assertEquals("HY000", e.getSQLState());
            TdsWriterContext twoValues = reply("02 00 41 42 00 00");
            readable.skipData(twoValues);
            readable.readData(twoValues);
            assertTrue(value.isNull());
        }
    }

    @Test
    void fixedFourByteValuesReadFourBytes() throws SQLException {
        FixedFourByteData fixed = new FixedFourByteData(TDS.connection);
        TdsWriterContext ctx = reply("2A 00 00 00 07 00 00 00");
        fixed.skipData(ctx);
        fixed.readData(ctx);
        assertEquals(7, fixed.copy().getInt());
        FixedFourByteNullableData nullable = new FixedFourByteNullableData(TDS.connection);
        nullable.readVariantData(reply("FF FF FF FF"), 9);
        assertFalse(nullable.isNull());
        assertEquals(-1, nullable.getInt());
    }

    @Test
    void nullableFourByteValuesKeepTheirBytes() throws SQLException {
        FixedFourByteNullableData nullable = new FixedFourByteNullableData(TDS.connection);
        nullable.readData(reply("78 56 34 12"));
        assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 }, nullable.getBytes());
        assertEquals(305419896, nullable.copy().getInt());
    }

    @Test
    void fixedCharValuesArePaddedToTheirLength() throws SQLException {
        FixedLengthCharData data = new FixedLengthCharData(TDS.connection, 10);
        data.readData(reply("03 00 61 62 63"));
        assertEquals("abc       ", data.getString());
        data.readData(reply("FF FF"));
        assertNull(data.getString());

        TdsWriterContext ctx = reply("03 00 61 62 63 FF FF");
        ctx.column = new gartetec.jdbc.sqlserverbase.ColumnMetaData(10, TDS.converter);
        FixedCharValue value = new FixedCharValue(TDS.connection, 10, new CharacterConverter("US-ASCII"));
        value.readData(ctx);
        assertEquals("abc       ", value.getString());
        value.readData(ctx);
        assertNull(value.getString());
    }

    @Test
    void collatedValueRestoresTheConnectionConverter() throws SQLException {
        VarBinaryCollatedValue value = new VarBinaryCollatedValue(TDS.connection, 10, new CharacterConverter("UTF-16LE"));
        TdsWriterContext ctx = reply("04 00 61 00 62 00 FF FF");
        value.readData(ctx);
        assertEquals("ab", value.getString());
        assertSame(TDS.converter, ctx.reader.converter);
        value.readData(ctx);
        assertNull(value.getString());
    }

    @Test
    void dataValueDecodesThroughTheConnection() {
        DataValue value = new DataValue(TDS.connection);
        value.rawValue = new byte[] { 0x61, (byte) 0xE9 };
        assertEquals("a\u00e9", value.asString());
        value.typeCode = (byte) 167;
        assertEquals(167, value.getType());
    }

    @Test
    void requestPacketWritesEightBytesAndPadding() throws Exception {
        try (java.net.ServerSocket server = new java.net.ServerSocket(0)) {
            TdsTransport transport = new TdsTransport("localhost", server.getLocalPort());
            TdsRequestPacket packet = new TdsRequestPacket(TDS.connection);
            packet.bytes[0] = 0x43;
            packet.length = 1;
            TdsWriterContext ctx = new TdsWriterContext(null, TDS, transport);
            ((TdsRequestPacket) packet.copy()).writeBuffer(ctx, 99);
            packet.writePadding(ctx);
            transport.send(0x0E);
            byte[] sent = server.accept().getInputStream().readNBytes(24);
            assertEquals(24, sent[3]);
            assertEquals(0x43, sent[8]);
            transport.close();
        }
    }
}
