/*
 * Builds the plain-text attendance history from a flat map whose keys are a date string plus a
 * field suffix. For each date returned by RecordCore.days(), it writes the date, arrival,
 * departure and work hours, an edit note when present, and a separator line, with labels in
 * English or Arabic depending on the flag.
 */
package eg.shifti.local;

import java.util.Map;

/** Text arrangement for attendance reports. */
public final class ReportDisplay {
    private ReportDisplay() { }
    /** Formats a stored timestamp with the chosen language's numerals. */
    public static String stamp(Object raw, boolean english) {
        return DisplayTime.numerals(DisplayTime.stamp(raw, english), english);
    }
    public static String history(Map<String, Object> data, boolean english) {
        StringBuilder sb = new StringBuilder();
        for (String date : RecordCore.days(data)) {
            sb.append(DisplayTime.numerals(date, english)).append(english ? "\nArrival\n" : "\nحضور\n").append(stamp(data.get(date + "check_in"), english));
            sb.append(english ? "\nDeparture\n" : "\nانصراف\n");
            // A missing check-out is shown as not recorded instead of being passed to stamp().
            sb.append(RecordCore.present(data.get(date + "check_out")) ? stamp(data.get(date + "check_out"), english) : (english ? "Not recorded" : "لم يسجل"));
            sb.append(english ? "\nWork hours\n" : "\nساعات العمل\n");
            double h = RecordCore.hours(data, date);
            // RecordCore.hours() signals missing data with a negative value, which is shown as
            // unavailable rather than formatted.
            sb.append(h < 0 ? (english ? "Unavailable" : "غير متاحة") : HourDisplay.value(h, english));
            if (RecordCore.present(data.get(date + "edited_at"))) sb.append(english ? "\nEdited. See edit history." : "\nتم تعديله، راجع سجل التعديلات");
            sb.append("\n\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n");
        }
        // The builder stays empty only when no days are returned, in which case a placeholder
        // message is shown.
        return sb.length() == 0 ? (english ? "No records yet" : "لا توجد سجلات بعد") : sb.toString();
    }
}
