/*
 * Computes pay over an inclusive range of YYYYMMDD dates, using UTC calendars for all date
 * arithmetic. compute() first collects the scheduled days (those not marked as days off), then
 * walks every day: it takes each scheduled day's share of the pay step in force, splits hours into
 * regular and overtime, and records absences, leave and short days. Days after today contribute
 * only to the projected total. net covers days through today; projectedNet adds the whole monthly
 * base.
 */
package eg.shifti.local;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/** Pure salary calculation logic without Android dependencies. */
public final class SalaryEngine {
    /**
     * In MONTHLY mode the step amount is the total for the range, split across its scheduled days.
     */
    public static final int MONTHLY = 0;
    /** Pay amount is per regular hour worked. */
    public static final int HOURLY = 1;

    /** One dated payment segment. from is YYYYMMDD. */
    public static final class Step {
        public final int from;
        public final long amount;
        public Step(int from, long amount) { this.from = from; this.amount = amount; }
    }

    /** Pay rules used by compute. */
    public static final class Settings {
        public int mode = MONTHLY;
        public List<Step> pay = new ArrayList<>();
        /**
         * Must lie in (0, 24]; otherwise compute() throws.
         */
        public double targetHours = 8;
        /** Day of week values follow Java Calendar constants: Sunday=1 … Saturday=7. */
        public boolean[] dayOff = new boolean[8];
        /**
         * Multiplies the overtime rate on days off, where every worked hour counts as overtime.
         */
        public double dayOffMultiplier = 2.0;
        /**
         * YYYYMMDD dates; consulted only in MONTHLY mode, on scheduled days with no hours
         * recorded.
         */
        public Set<Integer> paidLeave = new HashSet<>();
        public boolean overtime = true;
        /** Fixed overtime hourly rate; 0 means derive it from the pay rate. */
        public long overtimeRate = 0;
        /**
         * Applied only when overtimeRate is 0, to the hourly rate.
         */
        public double overtimeMultiplier = 1.0;
        public boolean absenceDeduction = true;
        public boolean shortDeduction = false;
        public Settings() { dayOff[Calendar.FRIDAY] = true; }
    }

    public static final class Result {
        public long base;
        public long overtimePay;
        public long absenceDeduction;
        public long shortDeduction;
        public long manual;
        public long net;
        public long projectedNet;
        public double regularHours;
        public double overtimeHours;
        public List<Integer> leaveDays = new ArrayList<>();
        public List<Integer> absentDays = new ArrayList<>();
        public List<Integer> incompleteDays = new ArrayList<>();
        public List<Integer> shortDays = new ArrayList<>();
        public int scheduledDays;
        public int scheduledSoFar;
        public boolean partial;
    }

    private SalaryEngine() { }

    /**
     * clear() zeroes the time fields so every date is midnight UTC. The calendar is lenient, so an
     * impossible date rolls over; for example, 20240231 becomes March 2.
     */
    static Calendar cal(int yyyymmdd) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(yyyymmdd / 10000, (yyyymmdd / 100 % 100) - 1, yyyymmdd % 100);
        return c;
    }
    static int num(Calendar c) { return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE); }
    /**
     * Uses the lenient rollover as a check: 20230229 rebuilds as 20230301 and fails, while
     * 20240229 round-trips and passes.
     */
    static boolean valid(int n) {
        int y = n / 10000, m = n / 100 % 100, d = n % 100;
        return y >= 1970 && y <= 2200 && m >= 1 && m <= 12 && d >= 1 && num(cal(n)) == n;
    }
    /**
     * Crosses month and year boundaries, e.g. addDays(20241231, 1) gives 20250101.
     */
    public static int addDays(int n, int diff) { Calendar c = cal(n); c.add(Calendar.DATE, diff); return num(c); }

    /**
     * Picks the step with the latest from that is not after date, regardless of list order. With
     * steps 20240101→5000 and 20240615→6000, date 20240701 gives 6000. With no applicable step it
     * returns 0. For duplicate from values, the first one in the list wins.
     */
    public static long amountOn(List<Step> steps, int date) {
        int bestDate = -1; long bestAmount = 0;
        for (Step s : steps) if (s.from <= date && s.from > bestDate) { bestDate = s.from; bestAmount = s.amount; }
        return bestAmount;
    }

    /**
     * hoursWorked maps YYYYMMDD dates to worked hours. targetHours is the normal
     * shift duration. Dates in anomalies have an incomplete record and are not
     * counted as absences. Days after today are only included in the projection.
     */
    public static Result compute(Settings s, int start, int end, int today,
                                 Map<Integer, Double> hoursWorked, Set<Integer> anomalies, long manual) {
        if (!valid(start) || !valid(end) || end < start || !valid(today)) throw new IllegalArgumentException("dates");
        if (!(s.targetHours > 0) || !(s.targetHours <= 24)) throw new IllegalArgumentException("target");
        Result r = new Result(); r.manual = manual;
        List<Integer> scheduled = new ArrayList<>();
        // First pass: the count of scheduled days is the divisor for the monthly split and the
        // derived hourly rate.
        for (int d = start; d <= end; d = addDays(d, 1)) if (!s.dayOff[cal(d).get(Calendar.DAY_OF_WEEK)]) scheduled.add(d);
        r.scheduledDays = scheduled.size();
        int scheduledIndex = 0; long worked = 0, absence = 0, monthlyWholeBase = 0, shortPaid = 0, overtime = 0;
        for (int d = start; d <= end; d = addDays(d, 1)) {
            boolean required = !s.dayOff[cal(d).get(Calendar.DAY_OF_WEEK)];
            // Days after today count only toward the projected total.
            boolean finalized = d <= today;
            long amount = amountOn(s.pay, d);
            // Null, NaN or negative hours count as 0, and values above 24 are capped at 24.
            Double h = hoursWorked.get(d); double hours = h == null || h.isNaN() || h < 0 ? 0 : Math.min(h, 24);
            boolean anomaly = anomalies != null && anomalies.contains(d);
            if (anomaly && finalized) r.incompleteDays.add(d);

            long completedDayPay = 0;
            if (s.mode == MONTHLY) {
                int n = scheduled.size();
                if (required && n > 0) {
                    scheduledIndex++;
                    // The difference of rounded cumulative shares makes the shares sum exactly to
                    // amount when it is constant: for 1000 over 3 days the shares are 333, 334 and
                    // 333.
                    completedDayPay = Math.round(scheduledIndex * (double) amount / n)
                            - Math.round((double) amount * (scheduledIndex - 1) / n);
                }
                // From here on, amount is the hourly rate derived from the monthly pay.
                amount = n == 0 ? 0 : Math.round(amount / (double) n / s.targetHours);
                // monthlyWholeBase collects every scheduled day's share for the projection; worked
                // collects only the shares up to today.
                if (required) { monthlyWholeBase += completedDayPay; if (finalized) worked += completedDayPay; }
            }
            if (!finalized) continue;
            double regular = required ? Math.min(hours, s.targetHours) : 0;
            // On a scheduled day, hours beyond the target are overtime; on a day off, all hours
            // are.
            double over = required ? Math.max(0, hours - s.targetHours) : hours;
            // With overtime disabled, the extra hours are dropped entirely and are not added to
            // the regular hours either.
            if (!s.overtime) over = 0;
            r.regularHours += regular; r.overtimeHours += over;
            // In HOURLY mode only regular hours earn base pay, at the step amount.
            if (s.mode == HOURLY) worked += Math.round(regular * amount);
            if (over > 0) {
                // Example: a rate of 30 with multiplier 1.5 gives 45; on a day off with a
                // multiplier of 2 this becomes 90, so 2 hours pay 180.
                long rate = s.overtimeRate > 0 ? s.overtimeRate
                        : Math.round(amount * s.overtimeMultiplier);
                if (!required) rate = Math.round(rate * s.dayOffMultiplier);
                overtime += Math.round(over * rate);
            }
            if (s.mode == MONTHLY && required) {
                // A day with zero hours that is flagged as an anomaly is neither absent nor leave.
                // Leave days are listed but not deducted, and an absence deducts that day's own
                // share.
                if (hours <= 0 && !anomaly) {
                    if (s.paidLeave.contains(d)) r.leaveDays.add(d);
                    else { if (s.absenceDeduction) absence += completedDayPay; r.absentDays.add(d); }
                } else if (hours > 0 && hours < s.targetHours) {
                    r.shortDays.add(d);
                    // Example: target 8, 6 hours worked and a rate of 30 deduct 60.
                    if (s.shortDeduction) shortPaid += Math.round((s.targetHours - hours) * amount);
                }
            }
        }
        r.base = worked; r.overtimePay = overtime; r.absenceDeduction = absence;
        r.shortDeduction = shortPaid;
        r.scheduledSoFar = 0;
        for (int d : scheduled) if (d <= today) r.scheduledSoFar++;
        // partial is true while the range still has days after today.
        r.partial = today < end;
        r.net = worked + overtime - absence - shortPaid + manual;
        // HOURLY mode has no projection, so projectedNet equals net.
        r.projectedNet = s.mode == MONTHLY ? monthlyWholeBase + overtime - absence - shortPaid + manual : r.net;
        return r;
    }
}
