package eg.shifti.local;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import static org.junit.Assert.*;

/** Rules of RecordCore the attendance jobs rest on: stamps, day spellings, metrics, periods, Excel. */
public class RecordRulesTest {
    /** The text with ASCII digits spelt from zero (U+0660 Arabic-Indic, U+06F0 Persian). */
    static String digits(String s, char zero) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append(c >= '0' && c <= '9' ? (char) (zero + c - '0') : c);
        return b.toString();
    }
    static String ar(String s) { return digits(s, '\u0660'); }
    static long at(int y, int m, int d, int h, int min, int s) { Calendar c = Calendar.getInstance(); c.clear(); c.set(y, m - 1, d, h, min, s); return c.getTimeInMillis(); }
    /** A day with check-in at 08:00 and, when hours > 0, check-out that many hours later. */
    static void day(Map<String, Object> map, String day, int hours) {
        map.put(day + "check_in", day + " 08:00");
        if (hours > 0) map.put(day + "check_out", day + " " + (8 + hours) + ":00:00");
    }

    @Test public void stampsParseInEveryDigitSetAndGarbageNeverThrows() {
        long plain = at(2024, 3, 5, 8, 30, 0);
        assertEquals(plain, RecordCore.parseStamp("05/03/2024 08:30"));
        assertEquals(plain + 15000, RecordCore.parseStamp("05/03/2024 08:30:15"));
        assertEquals(plain, RecordCore.parseStamp(ar("05/03/2024 08:30")));
        assertEquals(plain + 15000, RecordCore.parseStamp(digits("5/3/2024 8:30:15", '\u06F0')));
        for (Object bad : new Object[] {null, "", "abc", "05/03/2024", "31/02/2024 10:00", "05/13/2024 10:00",
                "05/03/2024 25:00", "05/03/2024 10:61", "05/03/0000 10:00", ar("05/03/2024 ") + "xx", new Object()})
            assertTrue(String.valueOf(bad), RecordCore.parseStamp(bad) <= 0);
    }

    @Test public void daysKeepStoredSpellingNewestFirstAndHoursNeedBothSides() {
        Map<String, Object> map = new HashMap<>();
        map.put(ar("05/03/2024") + "check_in", ar("05/03/2024 08:00"));
        map.put("1/2/2024check_in", "1/2/2024 09:00");
        map.put("15/03/2024check_in", "15/03/2024 08:00"); map.put("15/03/2024check_out", "15/03/2024 16:30");
        map.put("05/03/2024original_check_in", "05/03/2024 07:00"); map.put("07/03/2024check_in", " ");
        map.put("09/03/2024check_out", "09/03/2024 16:00"); map.put("01/02/2024check_out", "garbage");
        assertEquals(Arrays.asList("15/03/2024", ar("05/03/2024"), "1/2/2024"), RecordCore.days(map));
        assertEquals(ar("05/03/2024"), RecordCore.storedDay(map, "05/03/2024"));
        assertEquals("06/03/2024", RecordCore.storedDay(map, "06/03/2024"));
        assertEquals(8.5, RecordCore.hours(map, "15/03/2024"), 1e-9);
        assertTrue(RecordCore.hours(map, ar("05/03/2024")) < 0);   // no check-out
        assertTrue(RecordCore.hours(map, "09/03/2024") < 0);       // no check-in
        assertTrue(RecordCore.hours(map, "1/2/2024") < 0);         // check-out of another spelling, garbage
        map.put("05/03/2024check_in", "05/03/2024 08:00");
        try { RecordCore.storedDay(map, "05/03/2024"); fail("two spellings of today"); } catch (IllegalStateException expected) { }
    }

    @Test public void metricsCountWeekMonthTotalDaysAndAverage() {
        Map<String, Object> map = new HashMap<>();
        day(map, "15/03/2024", 8); day(map, "14/03/2024", 0);
        day(map, ar("09/03/2024"), 5); day(map, "09/03/2024", 7); // one day, two spellings: counted once, largest
        day(map, "08/03/2024", 6); day(map, "28/02/2024", 4); day(map, "16/03/2024", 3); // 16th: after now
        long now = at(2024, 3, 15, 18, 0, 0);
        assertEquals(15, RecordCore.metric(map, "week", now), 1e-9);   // 15th and 9th; 8th is the 7th day before
        assertEquals(24, RecordCore.metric(map, "month", now), 1e-9);
        assertEquals(28, RecordCore.metric(map, "total", now), 1e-9);   // the 14th has no hours
        assertEquals(6, RecordCore.metric(map, "days", now), 1e-9);
        assertEquals(28 / 5.0, RecordCore.metric(map, "average", now), 1e-9);
        map.put("01/01/2024check_in", "01/01/2024 10:00"); map.put("01/01/2024check_out", "01/01/2024 09:00"); // out before in
        for (String k : new String[] {"week", "month", "total", "days", "average"}) {
            double v = RecordCore.metric(map, k, now);
            assertTrue(k + "=" + v, v >= 0 && !Double.isNaN(v) && !Double.isInfinite(v));
            assertEquals(0, RecordCore.metric(new HashMap<>(), k, now), 0);
        }
        assertEquals(28, RecordCore.metric(map, "total", now), 1e-9);
    }

    @Test public void periodsClampToShortMonthsAndStartOnTheirDay() {
        assertEquals("29/02/2024", RecordCore.day(RecordCore.boundary("2024-02", 31).getTime()));
        assertEquals("28/02/2023", RecordCore.day(RecordCore.boundary("2023-02", 31).getTime()));
        assertEquals("30/04/2024", RecordCore.day(RecordCore.boundary("2024-04", 31).getTime()));
        assertEquals("2024-02", RecordCore.periodForDay("14/03/2024", 15));
        assertEquals("2024-03", RecordCore.periodForDay("15/03/2024", 15));
        assertEquals("2023-12", RecordCore.periodForDay(ar("10/01/2024"), 15));
        assertEquals("2024-02", RecordCore.periodForDay("29/02/2024", 31));
        assertEquals("2024-01", RecordCore.periodForDay("28/02/2024", 31));
        Map<String, Object> map = new HashMap<>();
        day(map, ar("10/01/2024"), 8); day(map, "15/02/2024", 8); day(map, "14/03/2024", 8); day(map, "15/03/2024", 8);
        map.put("15/02/2024edited_at", "16/02/2024 10:00"); map.put("reminder", "\"20:00\"");
        assertEquals(Arrays.asList("2024-04", "2024-03", "2024-02", "2023-12"), RecordCore.periods(map, at(2024, 4, 20, 12, 0, 0), 15));
        assertEquals(Arrays.asList("2024-03", "2024-02", "2023-12"), RecordCore.periods(map, at(2024, 3, 20, 12, 0, 0), 15));
        Map<String, Object> feb = RecordCore.inPeriod(map, "2024-02", 15);
        assertEquals(5, feb.size());
        assertTrue(feb.containsKey("15/02/2024edited_at") && feb.containsKey("14/03/2024check_out") && !feb.containsKey("15/03/2024check_in"));
    }

    @Test public void xlsxIsAZipWithAWellFormedRowPerDay() throws Exception {
        Map<String, Object> map = new HashMap<>();
        day(map, "15/03/2024", 8); day(map, ar("14/03/2024"), 0); map.put("13/03/2024check_in", "<x & \"y\">\u0001");
        byte[] xlsx = RecordCore.xlsx(map, true);
        String sheet = null; int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(xlsx))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; entries++)
                if (e.getName().equals("xl/worksheets/sheet1.xml")) sheet = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(5, entries);
        assertNotNull(sheet);
        assertEquals(4, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(sheet.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("row").getLength());
        assertTrue(sheet.contains("<v>8.00</v>") && sheet.contains("14/03/2024") && sheet.contains("Not recorded"));
    }
}
