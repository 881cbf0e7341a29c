package gartetec.jdbc.sqlserverbase;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.sql.Time;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class BaseDateTimeValuesTest {
    static final ErrorFactory ERRORS = new ErrorFactory();
    static final byte[] DATETIME = HexFormat.ofDelimiter(" ").parseHex("34 B1 00 00 1D BB E2 00");
    static final byte[] OFFSET = HexFormat.ofDelimiter(" ").parseHex("87 0F 41 52 73 8F 46 0B 3C 00");

    static <T extends BaseData> T roundTrip(BaseData value, T target) throws SQLException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        value.writeTo(new ValueWriter(out));
        target.readFrom(new ValueReader(new ByteArrayInputStream(out.toByteArray())));
        return target;
    }

    @Test
    void dateTimeDecodesDaysAndTicks() throws Exception {
        DateTimeData value = new DateTimeData();
        value.setBytes(DATETIME, 103);
        assertEquals("2024-03-15 13:45:30.123", value.getString());
        assertEquals(java.sql.Date.valueOf("2024-03-15"), value.getDate(0, ERRORS));
        assertEquals(Time.valueOf("13:45:30"), value.getTime(0, ERRORS));
        assertEquals("2024-03", value.getStringLimited(7, ERRORS));
        assertEquals(3, value.getBytesLimited(3, null, ERRORS).length);
        assertEquals(2, value.getBinaryStream(2, null, ERRORS).readAllBytes().length);
        assertArrayEquals(DATETIME, roundTrip(value, new DateTimeData()).getBytes());

        DateTimeData copy = new DateTimeData();
        copy.populate(value);
        assertEquals("2024-03-15 13:45:30.123", copy.getObject().toString());
        value.setObject(103, null);
        assertTrue(roundTrip(value, copy).isNull);
        assertNull(copy.getStringLimited(-1, ERRORS));
        assertNull(copy.getString());
        assertNull(copy.getSqlDateTime());
        assertNull(copy.getBytes());
    }

    @Test
    void setNullValueRefusesAnInvalidType() throws Exception {
        DateTimeData value = new DateTimeData();
        value.setBytes(DATETIME, 103);
        SQLException e = assertThrows(SQLException.class, () -> value.setNullValue(42));
        assertEquals("HY000", e.getSQLState());
        assertArrayEquals(DATETIME, value.getBytes());
        value.setNullValue(103);
        assertNull(value.getDate(0, ERRORS));
    }

    @Test
    void dateTimeOffsetGivesTextObjectAndStreams() throws Exception {
        DateTimeOffsetData value = new DateTimeOffsetData();
        value.setBytes(OFFSET, 10, 7, false, 115);
        assertEquals("2024-03-15 14:45:30.1234567 +01:00", value.getObject());
        assertEquals("2024-03-15 14:45", value.getStringLimited(16, ERRORS));
        assertEquals("2024-03-15", new String(value.getAsciiStream(10, null, ERRORS).readAllBytes()));
        Reader chars = value.getCharacterStream(8, null, ERRORS);
        char[] read = new char[10];
        assertEquals(4, chars.read(read));

        DateTimeOffsetData back = roundTrip(value, new DateTimeOffsetData());
        assertEquals("2024-03-15 14:45:30.1234567 +01:00", back.getString());
        back.setBytes(OFFSET, 10, 7, true, 115);
        CalendarDateTime cdt = (CalendarDateTime) roundTrip(back, new DateTimeOffsetData()).getObject();
        assertEquals("2024-03-15 13:45:30.1234567", cdt.toString());
        assertEquals(Time.valueOf("13:45:30"), back.copy().getTime(0, ERRORS));
        back.setBytes(java.util.Arrays.copyOf(OFFSET, 12), 10, 7, true, 115);
        assertArrayEquals(OFFSET, back.getBinaryStream(-1, null, ERRORS).readAllBytes());
        assertArrayEquals(OFFSET, back.getBytesLimited(-1, null, ERRORS));
        assertArrayEquals(OFFSET, back.getBytes());
        DateTimeOffsetData set = new DateTimeOffsetData();
        set.setObject(115, OFFSET);
        assertArrayEquals(OFFSET, set.getBytes());
        set.setObject(115, null);
        roundTrip(set, back);
        assertNull(back.getString());
        assertNull(back.getSqlDateTime());
        assertNull(back.getBytes());
    }

    @Test
    void decodingFailuresBecomeError6024() {
        DateTimeOffsetData value = new DateTimeOffsetData();
        value.setBytes(OFFSET, 10, 12, false, 115);
        SQLException e = assertThrows(SQLException.class, () -> value.getStringLimited(-1, ERRORS));
        assertEquals(6024, e.getErrorCode());
    }
}
