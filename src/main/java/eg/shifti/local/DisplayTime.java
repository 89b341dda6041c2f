/*
 * Formats numbers, clock times and timestamps for display, first normalizing digits through
 * RecordCore.asciiDigits and, for non-English output, remapping them.
 */
package eg.shifti.local;

import java.util.Calendar;
import java.util.Locale;

/** تنسيق الأرقام والأوقات للعرض بأرقام عربية أو إنجليزية. */
public final class DisplayTime {

    private DisplayTime() {}

    public static String numerals(String text, boolean english) {
        String s = RecordCore.asciiDigits(text);
        if (english) return s;
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Each ASCII digit d becomes code point 0x0660 + d; '.' becomes 0x066B.
            if (c >= '0' && c <= '9') out.append((char) (0x0660 + (c - '0')));
            else if (c == '.') out.append((char) 0x066B);
            else out.append(c);
        }
        return out.toString();
    }

    public static String clock(long millis, boolean english) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        String suffix = english
                ? (h < 12 ? "AM" : "PM")
                : (h < 12 ? "\u0635" : "\u0645");
        int h12 = h % 12;
        // 12-hour conversion: hour 0 and hour 12 both show as 12, and 13:05 becomes "1:05".
        if (h12 == 0) h12 = 12;
        // Locale.US keeps the formatted digits ASCII.
        return String.format(Locale.US, "%d:%02d %s", h12, m, suffix);
    }

    public static String stamp(Object value, boolean english) {
        if (value == null) return "";
        long millis = RecordCore.parseStamp(value);
        // A missing or non-positive parsed time falls back to the raw text with ASCII digits.
        if (millis <= 0L) return RecordCore.asciiDigits(value.toString());
        String date = RecordCore.day(millis);
        return date + "  " + clock(millis, english);
    }
}
