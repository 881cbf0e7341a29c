package gartetec.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gartetec.jdbc.sqlserverbase.CalendarDateTime;

final class BaseDataAssert {
    static void dateTime(Object value, int year, int month, int day, int hour, int minute, int second, int nanos) {
        CalendarDateTime cdt = (CalendarDateTime) value;
        assertEquals(java.util.List.of(year, month, day, hour, minute, second, nanos),
            java.util.List.of(cdt.getYear(), cdt.getMonth(), cdt.getDay(), cdt.getHour(), cdt.getMinute(), cdt.getSecond(), cdt.getNanos()));
    }
}
