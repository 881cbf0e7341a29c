package gartetec.jdbc.sqlserver;

import static gartetec.jdbc.sqlserver.Replies.TDS;
import static gartetec.jdbc.sqlserver.Replies.reply;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.sql.Time;
import java.util.HexFormat;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.jdbc.sqlserverbase.CalendarDateTime;
import gartetec.jdbc.sqlserverbase.DateTimeOffsetData;
import gartetec.jdbc.sqlserverbase.ErrorFactory;

class DateTimeValuesTest {
    static final ErrorFactory ERRORS = TDS.connection.getErrorFactory();

    @Test
    void dateTimeValueDecodesItsScale() throws SQLException {
        DateTimeValue value = new DateTimeValue(TDS.connection, 7, 8);
        TdsWriterContext ctx = reply("08 00 87 0F 41 52 73 8F 46 0B 00 00");
        value.readData(ctx);
        BaseDataAssert.dateTime(value.copy().getObject(), 2024, 2, 15, 13, 45, 30, 123456700);
        assertEquals("2024-03-15 13:45:30.1234567", value.getStringLimited(-1, ERRORS));
        assertEquals("2024-03-15", value.getStringLimited(10, ERRORS));
        value.readData(ctx);
        assertNull(value.getStringLimited(-1, ERRORS));
    }

    @Test
    void dateTimeData2AddsTheOffsetOrGivesTheCalendarValue() throws SQLException {
        DateTimeData2 text = new DateTimeData2(TDS.connection, 43, 7, 10);
        TdsWriterContext twoValues = reply("0A 00 87 0F 41 52 73 8F 46 0B 3C 00 0A 00 87 0F 41 52 73 8F 46 0B C4 FF");
        text.readData(twoValues);
        assertEquals("2024-03-15 14:45:30.1234567 +01:00", text.getObject());
        text.readData(twoValues);
        assertEquals("2024-03-15 12:45:30.1234567 -01:00", text.getString());

        DateTimeData2 calendar = new DateTimeData2(TDS.connection, 167, 7, 10);
        calendar.readVariantData(reply("87 0F 41 52 73 8F 46 0B 3C 00"), 10);
        BaseDataAssert.dateTime(calendar.copy().getObject(), 2024, 2, 15, 13, 45, 30, 123456700);
        assertEquals("2024-03-15 13", calendar.getStringLimited(13, ERRORS));
    }

    @Test
    void offsetValuesIgnoreTheDefaultZone() throws SQLException {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            String hex = "40 54 89 00 46 42 0B 3C 00";
            byte[] bytes = HexFormat.ofDelimiter(" ").parseHex(hex);
            DateTimeOffsetData value = new DateTimeOffsetData();
            value.setBytes(bytes, 9, 3, false, 115);
            assertEquals("2021-03-14 03:30:00.000 +01:00", value.getString());
            value.setBytes(bytes, 9, 3, true, 115);
            BaseDataAssert.dateTime(value.getObject(), 2021, 2, 14, 2, 30, 0, 0);

            DateTimeData2 text = new DateTimeData2(TDS.connection, 43, 3, 9);
            text.readVariantData(reply(hex), 9);
            assertEquals("2021-03-14 03:30:00.000 +01:00", text.getString());
            DateTimeData2 calendar = new DateTimeData2(TDS.connection, 167, 3, 9);
            calendar.readVariantData(reply(hex), 9);
            BaseDataAssert.dateTime(calendar.getObject(), 2021, 2, 14, 2, 30, 0, 0);
        }
        finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void dateTimeDataGivesTimeOfDay() throws SQLException {
        DateTimeData time = new DateTimeData(TDS.connection, 161, 7, 5);
        time.readData(reply("05 87 0F 41 52 73"));
        assertEquals(Time.valueOf("13:45:30"), time.copy().getObject());
        assertEquals("1970-01-01 13:45:30.1234567", time.getString());
        TdsWriterContext ctx = reply("05 87 0F 41 52 73 00");
        time.skipData(ctx);
        time.readData(ctx);
        assertNull(time.getObject());
    }
}
