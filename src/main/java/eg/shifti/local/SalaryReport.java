/*
 * Builds salary statement rows from an already computed SalaryEngine.Result, in English or Arabic.
 * The rows run from the header, period and mode, through base and overtime pay with their hours,
 * the monthly-only deductions with the dates behind them, and each manual adjustment dated in the
 * period. After those come days left out for a missing check-out, the net, an optional projection
 * and a closing disclaimer.
 */
package eg.shifti.local;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Salary statement rows, in English or Arabic. */
public final class SalaryReport {

  private SalaryReport() {
  }

  /**
   * Splits a YYYYMMDD integer into day, month and year and prints them day first with Locale.US
   * digits, so 20240315 becomes 15/03/2024.
   */
  static String d(int day) {
    return String.format(Locale.US, "%02d/%02d/%04d", day % 100, (day / 100) % 100, day / 10000);
  }

  /**
   * Joins dates with commas and prints at most 31 of them; a 32nd date ends the text with ", ..."
   * instead.
   */
  static String dates(List<Integer> days) {
    StringBuilder out = new StringBuilder();
    int shown = 0;
    for (int day : days) {
      // The post-increment makes shown count the current date, so only the first date gets no
      // separator; at the 32nd the comma is already appended before the ellipsis.
      if (shown++ > 0) out.append(", ");
      if (shown > 31) {
        out.append("...");
        break;
      }
      out.append(d(day));
    }
    return out.toString();
  }

  /** Rows as [label, amount, note]. */
  public static List<String[]> rows(Context context, SalaryEngine.Result result,
      SalaryEngine.Settings settings, String period, int from, int to, boolean english) {
    List<String[]> out = new ArrayList<>();
    // Mode 0 is the monthly salary, 1 is hourly pay.
    boolean monthly = settings.mode == SalaryEngine.MONTHLY;
    out.add(new String[] {english ? "Shifti salary statement" : "شِفتي، كشف المرتب", "", ""});
    out.add(new String[] {english ? "Work period" : "فترة العمل", period, ""});
    out.add(new String[] {english ? "Mode" : "النوع",
        monthly ? (english ? "Monthly salary" : "مرتب شهري") : (english ? "Hourly" : "بالساعة"), ""});
    out.add(new String[] {english ? "Base pay" : "الأساسي", Money.pretty(result.base),
        (english ? "Regular hours: " : "ساعات عادية: ") + String.format(Locale.US, "%.2f", result.regularHours)});
    out.add(new String[] {english ? "Overtime" : "الإضافي", Money.pretty(result.overtimePay),
        (english ? "Overtime hours: " : "ساعات إضافية: ") + String.format(Locale.US, "%.2f", result.overtimeHours)});
    // Absence and short-hours rows exist only in monthly mode, each noting the dates that caused
    // it.
    if (monthly) {
      out.add(new String[] {english ? "Absence deduction" : "خصم الغياب",
          "- " + Money.pretty(result.absenceDeduction), dates(result.absentDays)});
      out.add(new String[] {english ? "Short hours deduction" : "خصم الساعات الناقصة",
          "- " + Money.pretty(result.shortDeduction), dates(result.shortDays)});
    }
    // Adjustments are kept only when their date lies within from and to, both ends included.
    for (SalaryStore.Manual adjust : SalaryStore.manual(context)) {
      if (adjust.date < from || adjust.date > to) continue;
      // The sign picks both label and prefix while the amount prints as its absolute value, so
      // -1500 cents shows as "- " plus Money.pretty(1500).
      String label = (adjust.cents > 0 ? (english ? "Bonus" : "مكافأة")
          : (english ? "Deduction" : "خصم")) + " " + d(adjust.date);
      out.add(new String[] {label,
          (adjust.cents > 0 ? "+ " : "- ") + Money.pretty(Math.abs(adjust.cents)), adjust.note});
    }
    if (!result.incompleteDays.isEmpty()) {
      out.add(new String[] {english ? "Days to fix (no check-out, not counted)"
              : "أيام محتاجة تصحيح (من غير انصراف، مش محسوبة)",
          "", dates(result.incompleteDays)});
    }
    out.add(new String[] {english ? "Net so far" : "الصافي لحد دلوقتي", Money.pretty(result.net), ""});
    // The full-period projection appears only for monthly pay while the result is partial.
    if (monthly && result.partial) {
      out.add(new String[] {english ? "Expected for the full period" : "المتوقع للفترة كاملة",
          Money.pretty(result.projectedNet), ""});
    }
    out.add(new String[] {english ? "Estimate from your own records, may differ from the payslip."
        : "تقدير من سجلاتك، ممكن يختلف عن مفرد المرتب.", "", ""});
    return out;
  }
}
