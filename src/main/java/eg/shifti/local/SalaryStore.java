/*
 * Keeps all salary settings as one JSON object string under key "s" in the private
 * SharedPreferences file named by PREFS. Each setter reads that object through raw, validates its
 * input, changes one key and saves the whole object through write. load turns the JSON into
 * SalaryEngine.Settings, swapping out-of-range values for defaults. run then collects per-day
 * worked hours from clock records and passes them with the settings, the base amount and the
 * manual adjustment total to SalaryEngine.compute. Pay steps are stored separately for each mode,
 * under "payM" and "payH".
 */
package eg.shifti.local;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** On-device salary settings, pay rate steps, and manual adjustments. */
public final class SalaryStore {

  static final String PREFS = "shifti_salary_v1";

  private SalaryStore() {
  }

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * A missing value parses as "{}" and an unparseable one falls back to an empty object, so
   * readers then see only defaults.
   */
  static JSONObject raw(Context c) {
    try {
      return new JSONObject(prefs(c).getString("s", "{}"));
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  /**
   * Reads at most the first 100 entries, keeps those with a valid start date and a positive
   * amount, and returns them in ascending start-date order.
   */
  static List<SalaryEngine.Step> steps(JSONObject root, String key) {
    List<SalaryEngine.Step> out = new ArrayList<>();
    JSONArray array = root.optJSONArray(key);
    if (array == null) return out;
    for (int i = 0; i < array.length() && i < 100; i++) {
      JSONObject item = array.optJSONObject(i);
      if (item == null) continue;
      int from = item.optInt("f", 0);
      long amount = item.optLong("a", 0);
      if (valid(from) && amount > 0) out.add(new SalaryEngine.Step(from, amount));
    }
    Collections.sort(out, new Comparator<SalaryEngine.Step>() {
      @Override
      public int compare(SalaryEngine.Step a, SalaryEngine.Step b) {
        // Subtraction cannot overflow because valid limits both dates to 19700101 through
        // 22001231.
        return a.from - b.from;
      }
    });
    return out;
  }

  // Manual one-off adjustments: positive cents = bonus, negative = deduction.
  public static final class Manual {
    public String id;
    public int date;
    public long cents;
    public String note;
  }

  /**
   * Reads at most 500 entries and keeps those with a non-empty id, a valid date and non-zero
   * cents; optString gives "" for a missing id, so such entries drop out.
   */
  public static List<Manual> manual(Context c) {
    List<Manual> out = new ArrayList<>();
    JSONArray array = raw(c).optJSONArray("man");
    if (array == null) return out;
    for (int i = 0; i < array.length() && i < 500; i++) {
      JSONObject item = array.optJSONObject(i);
      if (item == null) continue;
      Manual m = new Manual();
      m.id = item.optString("id");
      m.date = item.optInt("d");
      m.cents = item.optLong("c");
      m.note = item.optString("n");
      if (m.id.length() > 0 && valid(m.date) && m.cents != 0) out.add(m);
    }
    Collections.sort(out, new Comparator<Manual>() {
      @Override
      public int compare(Manual a, Manual b) {
        // Ordered by date, then by id, so entries on the same day keep a stable order.
        return a.date != b.date ? (a.date < b.date ? -1 : 1) : a.id.compareTo(b.id);
      }
    });
    return out;
  }

  public static void addManual(Context c, int date, boolean bonus, String amountText,
      String note) throws Exception {
    if (!valid(date)) throw new IllegalArgumentException("date");
    // The sign is applied afterwards from the bonus flag, so a deduction is stored as negative
    // cents.
    long cents = Money.parse(amountText);
    String clean = note == null ? "" : note.trim();
    if (clean.length() > 60) throw new IllegalArgumentException("note");
    JSONObject root = raw(c);
    JSONArray old = root.optJSONArray("man");
    if (old == null) old = new JSONArray();
    // The 500 cap matches the read limit in manual, so no stored entry lies beyond what manual
    // reads.
    if (old.length() >= 500) throw new IllegalArgumentException("limit");
    old.put(new JSONObject()
        .put("id", UUID.randomUUID().toString().substring(0, 12))
        .put("d", date)
        .put("c", bonus ? cents : -cents)
        .put("n", clean));
    write(c, root.put("man", old));
  }

  public static void removeManual(Context c, String id) throws Exception {
    JSONObject root = raw(c);
    JSONArray old = root.optJSONArray("man");
    JSONArray next = new JSONArray();
    if (old != null) {
      for (int i = 0; i < old.length(); i++) {
        JSONObject item = old.optJSONObject(i);
        // Every entry with the given id is dropped, along with any non-object entries.
        if (item != null && !id.equals(item.optString("id"))) next.put(item);
      }
    }
    write(c, root.put("man", next));
  }

  /**
   * Sums manual cents dated from through to inclusive, so bonuses add and deductions subtract.
   */
  public static long manualSum(Context c, int from, int to) {
    long sum = 0;
    for (Manual m : manual(c)) if (m.date >= from && m.date <= to) sum += m.cents;
    return sum;
  }

  static boolean valid(int yyyymmdd) {
    // A number passes only if it lies in this range and SalaryEngine.addDays with zero days
    // returns it unchanged without throwing.
    if (yyyymmdd < 19700101 || yyyymmdd > 22001231) return false;
    try {
      return SalaryEngine.addDays(yyyymmdd, 0) == yyyymmdd;
    } catch (Exception e) {
      return false;
    }
  }

  // 0 = monthly salary, 1 = hourly pay.
  public static int mode(Context c) {
    // Any stored mode other than 1 reads as 0, monthly.
    return raw(c).optInt("mode", 0) == 1 ? 1 : 0;
  }

  public static SalaryEngine.Settings load(Context c) {
    JSONObject root = raw(c);
    SalaryEngine.Settings s = new SalaryEngine.Settings();
    s.mode = mode(c);
    double target = root.optDouble("target", 8.0);
    // A target outside (0, 24] leaves the Settings default in place.
    if (target > 0 && target <= 24) s.targetHours = target;
    JSONArray off = root.optJSONArray("off");
    // Weekday flags are read only from an array of exactly seven; they fill slots 1 to 7 and slot
    // 0 stays unused, matching the 1 to 7 weekdays setDayOff takes.
    if (off != null && off.length() == 7) {
      s.dayOff = new boolean[8];
      for (int i = 0; i < 7; i++) s.dayOff[i + 1] = off.optBoolean(i, false);
    }
    s.overtime = root.optBoolean("ot", true);
    long rate = root.optLong("otRate", 0);
    // Zero means no separate overtime rate; non-positive values and values above Money.LIMIT also
    // become zero.
    s.overtimeRate = rate > 0 && rate <= Money.LIMIT ? rate : 0;
    double overtimeMultiplier = root.optDouble("otMult", 1.0);
    // Multipliers outside 1 to 5 revert to 1 for overtime and 2 for days off, the same defaults
    // used when the key is missing.
    s.overtimeMultiplier = overtimeMultiplier >= 1 && overtimeMultiplier <= 5
            ? overtimeMultiplier : 1;
    double dayOffMultiplier = root.optDouble("offMult", 2.0);
    s.dayOffMultiplier = dayOffMultiplier >= 1 && dayOffMultiplier <= 5
            ? dayOffMultiplier : 2;
    JSONObject decisions = root.optJSONObject("dec");
    if (decisions != null) {
      for (Iterator<String> i = decisions.keys(); i.hasNext(); ) {
        String key = i.next();
        // Only "leave" decisions reach Settings, as paid-leave dates; keys that are not integers
        // are skipped.
        if ("leave".equals(decisions.optString(key))) {
          try { s.paidLeave.add(Integer.parseInt(key)); } catch (Exception ignored) {}
        }
      }
    }
    s.absenceDeduction = root.optBoolean("abs", true);
    s.shortDeduction = root.optBoolean("short", false);
    // Only the steps of the current mode are loaded.
    s.pay = steps(root, s.mode == SalaryEngine.MONTHLY ? "payM" : "payH");
    if (s.mode == SalaryEngine.HOURLY && s.pay.isEmpty()) {
      // Hourly mode without steps falls back to the stored hourly rate.
      long hourly = Money.rate(c);
      // The fallback step starts at 20000101, so that rate covers any period after it.
      if (hourly > 0) s.pay.add(new SalaryEngine.Step(20000101, hourly));
    }
    return s;
  }

  private static void write(Context c, JSONObject root) throws Exception {
    // commit saves synchronously and returns false on failure; throwing here keeps callers from
    // treating an unsaved change as stored.
    if (!prefs(c).edit().putString("s", root.toString()).commit()) {
      throw new IllegalStateException("save");
    }
  }

  public static void setMode(Context c, int value) throws Exception {
    write(c, raw(c).put("mode", value == 1 ? 1 : 0));
  }

  public static void setTarget(Context c, String text) throws Exception {
    double hours;
    try {
      // Digits are converted with RecordCore.asciiDigits, and both the Arabic decimal separator
      // and a comma become a dot, so "7,5" parses as 7.5.
      hours = Double.parseDouble(RecordCore.asciiDigits(text.trim())
          .replace('\u066b', '.').replace(',', '.'));
    } catch (Exception bad) {
      throw new IllegalArgumentException("target");
    }
    // Written as negated comparisons so NaN also fails.
    if (!(hours > 0) || !(hours <= 24)) throw new IllegalArgumentException("target");
    write(c, raw(c).put("target", hours));
  }

  public static void setDayOff(Context c, int weekday, boolean off) throws Exception {
    if (weekday < 1 || weekday > 7) throw new IllegalArgumentException("day");
    JSONObject root = raw(c);
    // The current flags come through load, so all seven are written back and the array keeps the
    // exact length load accepts.
    boolean[] current = load(c).dayOff;
    JSONArray next = new JSONArray();
    for (int i = 1; i <= 7; i++) next.put(i == weekday ? off : current[i]);
    write(c, root.put("off", next));
  }

  public static void setOvertime(Context c, boolean on) throws Exception {
    write(c, raw(c).put("ot", on));
  }

  public static void setOvertimeRate(Context c, String text) throws Exception {
    // Blank input stores 0, which clears the separate rate; load still discards amounts above
    // Money.LIMIT.
    long cents = text == null || text.trim().isEmpty() ? 0 : Money.parse(text);
    write(c, raw(c).put("otRate", cents));
  }

  public static void setOvertimeMultiplier(Context c, String text) throws Exception {
    double value;
    try {
      value = Double.parseDouble(RecordCore.asciiDigits(text.trim())
              .replace('\u066b', '.').replace(',', '.'));
    } catch (Exception bad) {
      throw new IllegalArgumentException("mult");
    }
    // Day-off and overtime multipliers share the same 1 to 5 range that load enforces.
    if (!(value >= 1) || !(value <= 5)) throw new IllegalArgumentException("mult");
    write(c, raw(c).put("otMult", value));
  }

  public static void setDayOffMultiplier(Context c, String text) throws Exception {
    double value;
    try {
      value = Double.parseDouble(RecordCore.asciiDigits(text.trim())
              .replace('\u066b', '.').replace(',', '.'));
    } catch (Exception bad) {
      throw new IllegalArgumentException("mult");
    }
    if (!(value >= 1) || !(value <= 5)) throw new IllegalArgumentException("mult");
    write(c, raw(c).put("offMult", value));
  }

  public static String dayDecision(Context c, int date) {
    JSONObject decisions = raw(c).optJSONObject("dec");
    return decisions == null ? "" : decisions.optString(String.valueOf(date), "");
  }

  public static void setDayDecision(Context c, int date, String value) throws Exception {
    if (!valid(date)) throw new IllegalArgumentException("day");
    JSONObject root = raw(c);
    JSONObject decisions = root.optJSONObject("dec");
    if (decisions == null) decisions = new JSONObject();
    // Null or empty clears the day's decision; only "leave" and "absent" may be stored.
    if (value == null || value.length() == 0) decisions.remove(String.valueOf(date));
    else if ("leave".equals(value) || "absent".equals(value)) {
      decisions.put(String.valueOf(date), value);
    } else throw new IllegalArgumentException("what");
    // Keys are eight-digit dates, so string order equals date order and the earliest date is
    // dropped; since each call adds at most one key, removing one keeps the map at 800.
    if (decisions.length() > 800) {
      String oldest = null;
      for (Iterator<String> i = decisions.keys(); i.hasNext(); ) {
        String key = i.next();
        if (oldest == null || key.compareTo(oldest) < 0) oldest = key;
      }
      if (oldest != null) decisions.remove(oldest);
    }
    write(c, root.put("dec", decisions));
  }

  public static void setAbsence(Context c, boolean on) throws Exception {
    write(c, raw(c).put("abs", on));
  }

  public static void setShort(Context c, boolean on) throws Exception {
    write(c, raw(c).put("short", on));
  }

  public static void addStep(Context c, int date, String rateText) throws Exception {
    if (!valid(date)) throw new IllegalArgumentException("date");
    long cents = Money.parse(rateText);
    JSONObject root = raw(c);
    String key = mode(c) == SalaryEngine.MONTHLY ? "payM" : "payH";
    List<SalaryEngine.Step> old = steps(root, key);
    JSONArray next = new JSONArray();
    // A step on the same date is replaced, not duplicated, and the cap is checked after that
    // removal, so replacing one within a full list of 100 still succeeds.
    for (SalaryEngine.Step s : old) if (s.from != date) {
      next.put(new JSONObject().put("f", s.from).put("a", s.amount));
    }
    if (next.length() >= 100) throw new IllegalArgumentException("limit");
    next.put(new JSONObject().put("f", date).put("a", cents));
    write(c, root.put(key, next));
  }

  public static void removeStep(Context c, int date) throws Exception {
    JSONObject root = raw(c);
    String key = mode(c) == SalaryEngine.MONTHLY ? "payM" : "payH";
    JSONArray next = new JSONArray();
    for (SalaryEngine.Step s : steps(root, key)) if (s.from != date) {
      next.put(new JSONObject().put("f", s.from).put("a", s.amount));
    }
    write(c, root.put(key, next));
  }

  /** Date as YYYYMMDD in the device calendar. */
  static int dateNum(Date moment) {
    // Uses the device's default time zone, so 15 March 2024 gives 20240315.
    Calendar cal = Calendar.getInstance();
    cal.setTime(moment);
    return cal.get(Calendar.YEAR) * 10000
        + (cal.get(Calendar.MONTH) + 1) * 100
        + cal.get(Calendar.DATE);
  }

  public static int today(long epochMs) {
    return dateNum(new Date(epochMs));
  }

  /** Runs the engine over the clock records dated between from and to. */
  public static SalaryEngine.Result run(Context c, Map<String, Object> clock,
      int from, int to, int todayNum, long baseCents) {
    SalaryEngine.Settings s = load(c);
    Map<Integer, Double> hours = new HashMap<>();
    Set<Integer> suspect = new HashSet<>();
    // Each clock day stamp is mapped to a date number and kept only if it falls within from and
    // to.
    for (String stamp : RecordCore.days(clock)) {
      Date instant = RecordCore.parseDay(stamp);
      if (instant == null) continue;
      int day = dateNum(instant);
      if (day < from || day > to) continue;
      double worked;
      try {
        worked = RecordCore.hours(clock, stamp);
      } catch (Exception broken) {
        // A day whose hours cannot be read is marked suspect rather than counted.
        worked = -1;
      }
      if (worked < 0 || Double.isNaN(worked) || Double.isInfinite(worked)) suspect.add(day);
      else hours.put(day, hours.containsKey(day) ? Math.max(hours.get(day), worked) : worked);
    }
    // The base amount and the manual adjustments in the period are combined into one adjustment
    // passed to the engine.
    long adjust = baseCents + manualSum(c, from, to);
    return SalaryEngine.compute(s, from, to, todayNum, hours, suspect, adjust);
  }
}
