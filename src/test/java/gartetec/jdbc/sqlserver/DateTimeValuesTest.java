package gartetec.jdbc.sqlserver;

import static gartetec.jdbc.sqlserver.Replies.TDS;
import static gartetec.jdbc.sqlserver.Replies.reply;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.sql.Time;
import java.util.HexFormat;
import java.util.Locale;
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
        assertNull(value.getString());
    }

    @Test
    void dateTimeData2AddsTheOffsetOrGivesTheCalendarValue() throws SQLException {
        DateTimeData2 text = new DateTimeData2(TDS.connection, 43, 7, 10);
        TdsWriterContext twoValues = reply("0A 00 87 0F 41 52 73 8F 46 0B 3C 00 0A 00 87 0F 41 52 73 8F 46 0B C4 FF");
        text.readData(twoValues);
        assertEquals("2024-03-15 14:45:30.1234567 +01:00", text.getObject());
        text.readData(twoValues);
        assertEquals("2024-03-15 12:45:30.1234567 -01:00", text.getString());
        text.readData(reply("00 00"));
        assertNull(text.getString());

        DateTimeData2 calendar = new DateTimeData2(TDS.connection, 167, 7, 10);
        calendar.readVariantData(reply("87 0F 41 52 73 8F 46 0B 3C 00"), 10);
        BaseDataAssert.dateTime(calendar.copy().getObject(), 2024, 2, 15, 13, 45, 30, 123456700);
        assertEquals("2024-03-15 13", calendar.getStringLimited(13, ERRORS));
    }

    @Test
    void valuesIgnoreTheDefaultZoneAndCalendar() throws SQLException {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Locale.setDefault(Locale.forLanguageTag("ja-JP-u-ca-japanese"));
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
            String leapDay = "C0 E4 0A 05 CB 40 0B 3C 00";
            value.setBytes(HexFormat.ofDelimiter(" ").parseHex(leapDay), 9, 3, false, 115);
            assertEquals("2020-03-01 00:30:00.000 +01:00", value.getString());
            text.readVariantData(reply(leapDay), 9);
            assertEquals("2020-03-01 00:30:00.000 +01:00", text.getString());
            DateTimeValue local = new DateTimeValue(TDS.connection, 3, 7);
            local.readData(reply("07 00 40 54 89 00 46 42 0B"));
            assertEquals("2021-03-14 02:30:00.0", local.getString());
        }
        finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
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
