/*
 * Works out hour figures from a record map through RecordCore: hours left against a target, totals
 * for this and the previous seven days, and a per-day series ending on the day of nowMillis. Days
 * are matched by their RecordCore.asciiDigits form.
 */
package eg.shifti.local;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class HomeMetrics {
    private HomeMetrics() {}
    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Rejects NaN, infinite, negative recorded and non-positive calculated hours. The result is
     * clamped at zero, so calculated 10 and recorded 12 give 0.
     */
    public static double remaining(double recorded, double calculated) {
        if (!finite(recorded) || !finite(calculated) || recorded < 0
                || calculated <= 0) throw new IllegalArgumentException("hours");
        return Math.max(0, calculated - recorded);
    }

    /**
     * The current window runs from midnight six days back up to nowMillis, covering seven calendar
     * days; days after now are left out. The previous window is the seven days before that.
     * Negative or non-finite hours are skipped, and two spellings with the same key throw.
     */
    public static double[] weeks(Map<String, Object> record, long nowMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(nowMillis);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, -6); long startMs = c.getTimeInMillis();
        c.add(Calendar.DATE, -7); long prevMs = c.getTimeInMillis();
        double cur = 0, prev = 0; Set<String> seenKeys = new HashSet<>();
        for (String day : RecordCore.days(record)) {
            if (!seenKeys.add(RecordCore.asciiDigits(day)))
                throw new IllegalArgumentException("duplicate day spellings");
            long ms = RecordCore.parseDay(day).getTime();
            double h = RecordCore.hours(record, day);
            if (h < 0 || !finite(h)) continue;
            if (ms >= startMs && ms <= nowMillis) cur += h;
            else if (ms >= prevMs && ms < startMs) prev += h;
        }
        return new double[]{cur, prev};
    }

    /**
     * n must be 1..60. A later spelling with the same key replaces an earlier one. Slot k holds
     * the day n−1−k days back, so for n 3, out[0] is two days ago and out[2] is today. Failed or
     * non-positive values stay 0.
     */
    public static double[] daily(Map<String, Object> record, long nowMillis, int n) {
        if (n < 1 || n > 60) throw new IllegalArgumentException("n");
        Map<String, String> latestByKey = new HashMap<>();
        for (String day : RecordCore.days(record))
            latestByKey.put(RecordCore.asciiDigits(day), day);
        double[] out = new double[n];
        Calendar c = Calendar.getInstance();
        for (int k = 0; k < n; k++) {
            c.setTimeInMillis(nowMillis); c.add(Calendar.DATE, -(n - 1 - k));
            String day = latestByKey.get(RecordCore.asciiDigits(RecordCore.day(
                    c.getTimeInMillis())));
            if (day == null) continue;
            try { double value = RecordCore.hours(record, day);
                out[k] = value > 0 && finite(value) ? value : 0; }
            catch (Exception ignored) { }
        }
        return out;
    }
}
