/*
 * Builds the Workspace's other pages as new view trees on every call: money, appointments, habits
 * and moods, salary settings, the end-of-day check and the private vault, and hands each one to
 * Frame.show. Every page method also redraws itself: a change goes through attempt, toggle,
 * setting or vaultDo, which call the store and on success run the page method again and set the
 * status. On failure the store's short message code becomes a sentence through problem() and the
 * page stays. Only a little state lives across redraws: the chosen appointment time, the vault
 * item being edited, the secrets the user chose to show, and the busy flag that lets one slow PIN
 * job run at a time on a background thread.
 */
package eg.shifti.local;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pages of the Workspace: money, appointments, habits and moods, salary settings, the end-of-day
 * check, the private vault. Each page calls only what its class offers; a thrown error shows as the
 * Workspace status and the stored data stays as it was. Views are tagged "wp:page:name" for tests.
 */
final class WorkspacePages {
  /** What the Workspace hands its pages (implemented by Workspace). */
  interface Frame {
    /** Shows this page in the Workspace under its title; the Workspace's back button returns to its menu/home. */
    void show(String title, View page);
    /** Shows a short message to the user (the Workspace's status line). */
    void status(String text);
    /** True only while CloudBridge.premiumDeadline() is ahead of now. */
    boolean premium();
    /** Offers the premium page (CloudBridge.openPremium()). */
    void offerPremium();
    /** The decoded attendance records (Workspace.Storage.records()). */
    java.util.Map<String, Object> records();
    /** A themed card (vertical LinearLayout with SharedTheme.card background and padding) to put rows in. */
    LinearLayout card();
    /** A themed text line. */
    TextView text(String value, float sizeSp, boolean bold);
    /** A themed action button running the action on tap. */
    Button button(String label, Runnable action);
    /** A themed single-line input with a hint and an android.text.InputType. */
    EditText field(String hint, int inputType);
  }
  /**
   * Job, Flag, Setter and Slow let lambdas throw checked exceptions, which attempt, toggle,
   * setting and slow catch and turn into messages. Done carries a slow job's result and error back
   * to the main thread.
   */
  private interface Job { void run() throws Exception; }
  private interface Flag { void set(boolean on) throws Exception; }
  private interface Setter { void set(String text) throws Exception; }
  private interface Slow { boolean run() throws Exception; }
  private interface Done { void run(boolean ok, Exception error); }

  /**
   * Input types for the fields: plain text, decimal numbers, dates and hidden numeric PINs.
   */
  static final int TEXT = InputType.TYPE_CLASS_TEXT, AMOUNT = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
      DATE = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE,
      PIN = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
  /**
   * Index 0 is empty so indexes 1 to 7 give Sunday to Saturday, matching the 1-to-7 loop over
   * dayOff in salary().
   */
  private static final String[] DAYS_EN = {"", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
  private static final String[] DAYS_AR = {"", "الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت"};

  /**
   * frame is the Workspace; every view and status message goes through it.
   */
  private final Activity activity; private final Frame frame;
  /** The vault's PIN key provider; it holds the unlocked session for this Workspace. */
  private final Vault.Pin pin;
  /** Chosen appointment time (0: tomorrow 09:00), the vault item being edited, secrets shown, a PIN job running. */
  private long apptAt; private Vault.Item editing; private final Set<String> revealed = new HashSet<>(); private boolean busy;

  /**
   * One Vault.Pin is made per WorkspacePages, so the vault stays unlocked across page changes
   * until pin.lock() or erase.
   */
  WorkspacePages(Activity activity, Frame frame) { this.activity = activity; this.frame = frame; pin = new Vault.Pin(activity); }

  // ---- helpers ----
  private boolean en() { return LegacyText.english(activity); }
  private String tr(String english, String arabic) { return en() ? english : arabic; }
  private String num(String text) { return DisplayTime.numerals(text, en()); }
  /**
   * The word for "done", passed through LegacyText.ui for the current language.
   */
  private String done() { return LegacyText.ui(activity, "تم"); }
  /**
   * The same density conversion as the Workspace: 14 dp at density 2.75 gives 39 px.
   */
  private int dp(int v) { return (int) (v * activity.getResources().getDisplayMetrics().density + .5f); }
  /**
   * Marks views with "wp:" + id, so they stay apart from the Workspace's "ws:" tags.
   */
  private static <V extends View> V tag(V view, String id) { view.setTag("wp:" + id); return view; }
  private LinearLayout page() { LinearLayout p = new LinearLayout(activity); p.setOrientation(LinearLayout.VERTICAL); return p; }
  /**
   * Adds the card to the page at once, so the order of section() calls is the order on screen.
   */
  private LinearLayout section(LinearLayout page, String heading) { LinearLayout c = frame.card(); c.addView(frame.text(heading, 17, true)); page.addView(c); return c; }
  private TextView text(String value) { return frame.text(value, 14, false); }
  private Button btn(String id, String label, Runnable action) { return tag(frame.button(label, action), id); }
  /**
   * Fills the field when it is made, so a redraw shows the stored value again.
   */
  private EditText input(String id, String hint, int type, String value) { EditText e = tag(frame.field(hint, type), id); e.setText(value); return e; }
  private String read(EditText e) { return e.getText().toString(); }
  /** Views side by side, sharing the width. */
  private LinearLayout row(View... views) {
    // Every view gets width 0 and weight 1, so n views share the row equally, each with a 4 dp end
    // margin.
    LinearLayout r = new LinearLayout(activity); r.setGravity(Gravity.CENTER_VERTICAL);
    for (View v : views) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); lp.setMarginEnd(dp(4)); r.addView(v, lp); }
    return r;
  }
  /** A text taking the width with small buttons after it. */
  private LinearLayout line(String value, Button... actions) {
    // The text takes the width left over, and the buttons keep their natural size after it.
    LinearLayout r = new LinearLayout(activity); r.setGravity(Gravity.CENTER_VERTICAL);
    r.addView(text(value), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    for (Button b : actions) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp.setMarginStart(dp(6)); r.addView(b, lp); }
    return r;
  }
  /** Runs a change; on success rebuilds the page and says done, on failure says why and leaves the page (and data) as it was. */
  private void attempt(Job job, Runnable page, String message) {
    // On failure it returns before redrawing, so the user's typed input stays on screen to
    // correct.
    try { job.run(); } catch (Exception e) { frame.status(problem(e)); return; }
    // The status is set after the redraw, so the new page shows this message.
    page.run(); frame.status(message);
  }
  /** A switch saving at once; a refused change rebuilds the page so it shows the stored value again. */
  private Switch toggle(String id, String label, boolean on, Flag flag, Runnable page) {
    // setChecked runs before the listener is attached, so showing the stored value does not
    // trigger a save.
    Switch s = tag(new Switch(SharedTheme.context(activity)), id); s.setText(label); s.setTextSize(15); s.setChecked(on);
    s.setTextColor(SharedTheme.text(activity)); s.setPadding(0, dp(8), 0, dp(8));
    // A refused change redraws the page, putting the switch back to the stored value, and then
    // shows why.
    s.setOnCheckedChangeListener((v, checked) -> { try { flag.set(checked); frame.status(done()); } catch (Exception e) { page.run(); frame.status(problem(e)); } });
    return s;
  }
  /** A labelled field with its own save button. */
  private void setting(LinearLayout to, String id, String label, String value, int type, Setter setter, Runnable page) {
    // The field's hint is its label.
    to.addView(text(label)); final EditText f = input(id, label, type, value);
    // The save button's tag is the field id plus "_save". The field is read at tap time.
    to.addView(row(f, btn(id + "_save", LegacyText.ui(activity, "حفظ"), () -> attempt(() -> setter.set(read(f)), page, done()))));
  }
  /** The user-facing reason for an error thrown by the stores (their messages are short codes). */
  private String problem(Exception e) {
    // A null message becomes "null" through String.valueOf and falls to the general "Could not
    // save."
    String why;
    switch (String.valueOf(e.getMessage())) {
      case "amount": why = tr("Enter a valid amount above zero.", "اكتب مبلغ صحيح أكبر من صفر."); break;
      case "limit": case "full": why = tr("The limit is reached.", "وصلت للحد الأقصى."); break;
      case "time": why = tr("That time has passed. Choose a later time.", "الوقت ده عدى. اختار وقت بعده."); break;
      case "date": case "day": why = tr("Enter a valid date as dd/mm/yyyy.", "اكتب تاريخ صحيح بالشكل يوم/شهر/سنة."); break;
      case "target": why = tr("Target hours must be above 0 and at most 24.", "ساعات اليوم لازم أكبر من 0 ولحد 24."); break;
      case "mult": why = tr("The multiplier must be from 1 to 5.", "المضاعف لازم من 1 لـ 5."); break;
      case "title": case "name": case "text": case "note": case "size":
        why = tr("Check the text: it is empty or too long.", "راجع النص: فاضي أو طويل زيادة."); break;
      default: why = tr("Could not save.", "تعذر الحفظ.");
    }
    // Every reason ends with "Nothing changed", matching attempt, which redraws only on success.
    return why + tr(" Nothing changed.", " مفيش حاجة اتغيرت.");
  }
  /** A dd/mm/yyyy field as YYYYMMDD. */
  private static int ymd(String text) {
    // A text that does not parse throws with the code "date", which problem() turns into the
    // dd/mm/yyyy hint.
    Date d = RecordCore.parseDay(text);
    if (d == null) throw new IllegalArgumentException("date");
    return SalaryStore.dateNum(d);
  }
  /**
   * Formats a YYYYMMDD number through SalaryReport.d, with numerals for the current language.
   */
  private String date(int ymd) { return num(SalaryReport.d(ymd)); }
  /**
   * Amounts are kept as whole cents and formatted by Money.pretty.
   */
  private String money(long cents) { return num(Money.pretty(cents)); }
  /**
   * Drops trailing zeros without scientific notation: 8.0 gives "8", 1.50 gives "1.5", and 10.0
   * gives "10" instead of "1E+1".
   */
  private static String plain(double v) { return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString(); }

  // ---- money ----
  void money() {
    // now is read once, so the totals and earnings on this page use the same moment.
    long now = System.currentTimeMillis(); LinearLayout p = page();
    LinearLayout add = section(p, tr("Add income or expense", "إضافة دخل أو مصروف"));
    final EditText amount = input("money:amount", tr("Amount", "المبلغ"), AMOUNT, ""),
        category = input("money:category", tr("Category (optional)", "الفئة (اختياري)"), TEXT, ""),
        note = input("money:note", tr("Note (optional)", "ملاحظة (اختياري)"), TEXT, "");
    add.addView(amount); add.addView(category); add.addView(note);
    // Both buttons read the three fields and the clock at tap time; only the income flag differs.
    add.addView(row(btn("money:expense", tr("Add expense", "إضافة مصروف"), () -> attempt(() -> Money.add(activity, false,
            read(amount), read(category), read(note), System.currentTimeMillis()), this::money, done())),
        btn("money:income", tr("Add income", "إضافة دخل"), () -> attempt(() -> Money.add(activity, true,
            read(amount), read(category), read(note), System.currentTimeMillis()), this::money, done()))));

    // From the labels, month[0] is income and month[1] expenses; the balance is their difference.
    long[] month = Money.month(activity, now);
    LinearLayout totals = section(p, tr("This month", "الشهر ده"));
    totals.addView(tag(text(tr("Income: ", "الدخل: ") + money(month[0]) + "\n" + tr("Expenses: ", "المصروف: ") + money(month[1])
        + "\n" + tr("Balance: ", "الباقي: ") + money(month[0] - month[1])), "money:totals"));

    LinearLayout rate = section(p, tr("Hourly rate", "أجر الساعة"));
    // The rate is a long shown with money(), the same unit as the other amounts. Zero or less
    // means no rate is set.
    long r = Money.rate(activity); String earned;
    try {
      // The month's hours can throw, for example when records share a date. The catch shows a
      // message instead of dropping the whole page.
      double hours = RecordCore.metric(frame.records(), "month", now);
      earned = r <= 0 ? tr("Set an hourly rate to see what your recorded hours earn.", "حدد أجر الساعة عشان تشوف ساعاتك المسجلة تساوي كام.")
          : tr("Hours this month: ", "ساعات الشهر ده: ") + HourDisplay.value(hours, en()) + "\n" + tr("Earnings: ", "الأتعاب: ") + money(Money.earnings(r, hours));
    } catch (Exception e) { earned = LegacyText.ui(activity, "تعذر حساب الإحصائيات. لم تتغير البيانات."); }
    rate.addView(tag(text(earned), "money:earnings"));
    // The field starts empty when no rate is set; saving an empty text turns the rate off.
    setting(rate, "money:rate", tr("Rate per hour (empty turns it off)", "أجر الساعة (فاضي يلغيه)"), r > 0 ? Money.format(r) : "", AMOUNT,
        t -> Money.setRate(activity, t), this::money);

    // All entries are loaded, but only the first 100 in this list's order get rows.
    List<Money.Entry> all = Money.all(activity);
    LinearLayout list = section(p, tr("Entries", "العمليات"));
    if (all.isEmpty()) list.addView(text(tr("No entries yet.", "لسه مفيش عمليات.")));
    int shown = 0;
    for (final Money.Entry e : all) {
      // shown reaches 100 after the hundredth row, so the next entry adds the notice and stops the
      // loop. Example: with 130 entries, 100 rows appear, then "Showing the latest 100 of 130".
      if (shown++ >= 100) { list.addView(text(tr("Showing the latest 100 of ", "معروض آخر 100 من ") + num(String.valueOf(all.size())))); break; }
      // Expenses use a minus sign; the category, note and extra lines appear only when not empty.
      list.addView(line((e.income ? "+ " : "− ") + money(e.cents) + (e.category.isEmpty() ? "" : " · " + e.category) + " · " + num(RecordCore.day(e.at))
          + (e.note.isEmpty() ? "" : "\n" + e.note), btn("money:remove", tr("Remove", "حذف"), () -> attempt(() -> Money.remove(activity, e.id), this::money, done()))));
    }
    // Frame.show clears the Workspace's current page, so refresh() does not redraw this page.
    frame.show(tr("Money", "الفلوس"), p);
  }

  // ---- appointments ----
  private String when(long at) { return num(RecordCore.day(at) + "  " + DisplayTime.clock(at, en())); }
  /**
   * Called for the first visit, after each change, and when the time is picked.
   */
  void appointments() {
    // apptAt at 0 means no time is chosen yet; it is set to tomorrow at 09:00:00.000 local time.
    if (apptAt == 0) {
      Calendar c = Calendar.getInstance(); c.add(Calendar.DATE, 1); c.set(Calendar.HOUR_OF_DAY, 9);
      c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0); apptAt = c.getTimeInMillis();
    }
    LinearLayout p = page(); LinearLayout add = section(p, tr("New appointment", "موعد جديد"));
    final EditText title = input("appt:title", tr("Title", "العنوان"), TEXT, ""), note = input("appt:note", tr("Note (optional)", "ملاحظة (اختياري)"), TEXT, "");
    final TextView at = tag(text(tr("When: ", "الميعاد: ") + when(apptAt)), "appt:when");
    add.addView(title); add.addView(note); add.addView(at);
    // Opens a date picker, then a time picker, both starting at the chosen time.
    add.addView(btn("appt:pick", tr("Choose date and time", "اختيار اليوم والساعة"), () -> {
      final Calendar c = Calendar.getInstance(); c.setTimeInMillis(apptAt);
      new DatePickerDialog(SharedTheme.context(activity), (picker, y, m, d) -> new TimePickerDialog(SharedTheme.context(activity), (tp, h, min) -> {
        // Seconds and milliseconds are set to zero. Only the label is updated, not the page, so
        // the typed title and note stay.
        c.set(y, m, d, h, min, 0); c.set(Calendar.MILLISECOND, 0); apptAt = c.getTimeInMillis(); at.setText(tr("When: ", "الميعاد: ") + when(apptAt));
      }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false).show(), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show();
    }));
    // On success apptAt goes back to 0 before the redraw, so the next appointment starts again at
    // tomorrow 09:00.
    add.addView(btn("appt:add", tr("Add appointment", "إضافة الموعد"), () -> attempt(() -> Appointments.add(activity, read(title), read(note), apptAt,
        System.currentTimeMillis()), () -> { apptAt = 0; appointments(); }, tr("Saved. Its alarm is set.", "اتحفظ واتظبط التنبيه بتاعه."))));

    // now is read once, to mark appointments at or before this moment as passed.
    LinearLayout list = section(p, tr("Appointments", "المواعيد")); long now = System.currentTimeMillis();
    List<Appointments.Item> items = Appointments.all(activity);
    if (items.isEmpty()) list.addView(text(tr("No appointments.", "مفيش مواعيد.")));
    for (final Appointments.Item a : items)
      list.addView(line(a.title + "\n" + when(a.at) + (a.at <= now ? tr(" (passed)", " (عدى)") : "") + (a.note.isEmpty() ? "" : "\n" + a.note),
          btn("appt:remove", tr("Remove", "حذف"), () -> attempt(() -> Appointments.remove(activity, a.id), this::appointments, done()))));
    // Shown under its title; back from the Workspace returns home.
    frame.show(tr("Appointments", "المواعيد"), p);
  }

  // ---- habits and moods ----
  void life() {
    // today is read once as SalaryStore's day number and used for marks, streaks and mood on this
    // page.
    final int today = SalaryStore.today(System.currentTimeMillis()); LinearLayout p = page();
    LinearLayout habits = section(p, tr("Habits", "العادات"));
    for (final Life.Habit h : Life.habits(activity)) {
      // The button below shows "Unmark" when today is already in the habit's days.
      boolean marked = h.days.contains(today);
      habits.addView(tag(frame.text(h.name, 15, true), "life:habit_name"));
      habits.addView(tag(text(tr("Streak: ", "أيام متتالية: ") + num(String.valueOf(Life.streak(h, today))) + tr(" · last 7 days: ", " · آخر 7 أيام: ")
          + num(Life.doneLast7(h, today) + "/7")), "life:streak"));
      // The same toggle call both marks and unmarks today.
      habits.addView(row(btn("life:toggle", marked ? tr("Unmark today", "إلغاء علامة النهارده") : tr("Done today", "اتعملت النهارده"),
              () -> attempt(() -> Life.toggle(activity, h.id, today), this::life, done())),
          btn("life:remove", tr("Remove", "حذف"), () -> attempt(() -> Life.removeHabit(activity, h.id), this::life, done()))));
    }
    final EditText name = input("life:habit", tr("New habit", "عادة جديدة"), TEXT, "");
    habits.addView(name);
    habits.addView(btn("life:add", tr("Add habit", "إضافة عادة"), () -> attempt(() -> Life.addHabit(activity, read(name)), this::life, done())));

    // m is null when today has no mood yet, and then the scale hint is shown.
    LinearLayout mood = section(p, tr("Today's mood", "مزاج النهارده")); Life.Mood m = Life.mood(activity, today);
    mood.addView(tag(text(m == null ? tr("Not recorded yet. 1 is bad, 5 is great.", "لسه متسجلش. 1 وحش و5 ممتاز.")
        : num(m.level + "/5") + (m.note.isEmpty() ? "" : " · " + m.note)), "life:mood"));
    // The note starts with the saved one, so tapping a new level keeps it unless it is edited.
    final EditText note = input("life:mood_note", tr("Note (optional)", "ملاحظة (اختياري)"), TEXT, m == null ? "" : m.note);
    mood.addView(note);
    // Starts an empty row; the level buttons are added with their own equal weights.
    LinearLayout levels = row();
    for (int i = 1; i <= 5; i++) {
      // Each button saves its level, 1 to 5, with the note as typed at tap time.
      final int level = i; Button b = btn("life:mood" + i, num(String.valueOf(i)), () -> attempt(() -> Life.setMood(activity, today, level, read(note)), this::life, done()));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); lp.setMarginEnd(dp(4)); levels.addView(b, lp);
    }
    mood.addView(levels);
    LinearLayout recent = section(p, tr("Last 7 days", "آخر 7 أيام"));
    // Asks for the moods of the last 7 days from today.
    List<Life.Mood> moods = Life.recentMoods(activity, today, 7);
    if (moods.isEmpty()) recent.addView(text(tr("No moods recorded.", "مفيش مزاج متسجل.")));
    for (Life.Mood x : moods) recent.addView(text(date(x.date) + ": " + num(x.level + "/5") + (x.note.isEmpty() ? "" : " · " + x.note)));
    frame.show(tr("Habits and moods", "العادات والمزاج"), p);
  }

  // ---- salary settings ----
  void salary() {
    // The settings and the pay mode are read once per draw; every change redraws the page with
    // fresh values.
    final SalaryEngine.Settings s = SalaryStore.load(activity); final boolean hourly = s.mode == SalaryEngine.HOURLY;
    final int today = SalaryStore.today(System.currentTimeMillis()); LinearLayout p = page();
    LinearLayout pay = section(p, tr("Pay", "المرتب"));
    pay.addView(tag(text(hourly ? tr("Mode: hourly pay (amount per hour).", "النظام: بالساعة (المبلغ للساعة).")
        : tr("Mode: monthly salary (amount per work period).", "النظام: مرتب شهري (المبلغ لفترة العمل).")), "salary:mode_text"));
    // The button switches to the other mode and redraws.
    pay.addView(btn("salary:mode", hourly ? tr("Switch to monthly salary", "التحويل لمرتب شهري") : tr("Switch to hourly pay", "التحويل للأجر بالساعة"),
        () -> attempt(() -> SalaryStore.setMode(activity, hourly ? SalaryEngine.MONTHLY : SalaryEngine.HOURLY), this::salary, done())));
    // Steps are read from the key for the current mode, payH or payM, so each mode keeps its own
    // list.
    List<SalaryEngine.Step> steps = SalaryStore.steps(SalaryStore.raw(activity), hourly ? "payH" : "payM");
    // With no steps in hourly mode and a Money rate above zero, that rate is shown as the one in
    // use.
    if (steps.isEmpty()) pay.addView(text(hourly && Money.rate(activity) > 0
        ? tr("No steps: the hourly rate from Money is used: ", "مفيش مراحل: بيتحسب أجر الساعة من الفلوس: ") + money(Money.rate(activity))
        : tr("No pay entered yet.", "لسه مفيش مرتب متسجل.")));
    for (final SalaryEngine.Step st : steps)
      pay.addView(line(tr("From ", "من ") + date(st.from) + ": " + money(st.amount),
          btn("salary:remove_step", tr("Remove", "حذف"), () -> attempt(() -> SalaryStore.removeStep(activity, st.from), this::salary, done()))));
    // The default start is the first day of the previous month: set day 1, then go back one month.
    Calendar first = Calendar.getInstance(); first.set(Calendar.DATE, 1); first.add(Calendar.MONTH, -1);
    final EditText from = input("salary:step_from", tr("From date dd/mm/yyyy", "من تاريخ يوم/شهر/سنة"), DATE, RecordCore.day(first.getTimeInMillis())),
        amount = input("salary:step_amount", hourly ? tr("Amount per hour", "المبلغ للساعة") : tr("Salary per period", "المرتب للفترة"), AMOUNT, "");
    pay.addView(row(from, amount));
    pay.addView(btn("salary:add_step", tr("Add pay step", "إضافة مرحلة مرتب"), () -> attempt(() -> SalaryStore.addStep(activity, ymd(read(from)), read(amount)), this::salary, done())));

    LinearLayout rules = section(p, tr("Work rules", "قواعد الشغل"));
    // The target is shown with plain(), so 8.0 appears as "8".
    setting(rules, "salary:target", tr("Target hours per day", "ساعات اليوم المطلوبة"), plain(s.targetHours), AMOUNT, t -> SalaryStore.setTarget(activity, t), this::salary);
    rules.addView(text(tr("Days off:", "أيام الإجازة:")));
    // Seven day-off switches, Sunday to Saturday, indexed 1 to 7 into dayOff.
    for (int d = 1; d <= 7; d++) {
      final int day = d;
      rules.addView(toggle("salary:off" + d, (en() ? DAYS_EN : DAYS_AR)[d], s.dayOff[d], on -> SalaryStore.setDayOff(activity, day, on), this::salary));
    }
    rules.addView(toggle("salary:overtime", tr("Pay overtime", "حساب الأوفرتايم"), s.overtime, on -> SalaryStore.setOvertime(activity, on), this::salary));
    // The field starts empty when the overtime rate is 0 or less; the label says empty means the
    // rate comes from the pay.
    setting(rules, "salary:ot_rate", tr("Overtime rate per hour (empty: from the pay)", "سعر ساعة الأوفرتايم (فاضي: من المرتب)"),
        s.overtimeRate > 0 ? Money.format(s.overtimeRate) : "", AMOUNT, t -> SalaryStore.setOvertimeRate(activity, t), this::salary);
    setting(rules, "salary:ot_mult", tr("Overtime multiplier (1 to 5)", "مضاعف الأوفرتايم (1 لـ 5)"), plain(s.overtimeMultiplier), AMOUNT,
        t -> SalaryStore.setOvertimeMultiplier(activity, t), this::salary);
    setting(rules, "salary:off_mult", tr("Day-off work multiplier (1 to 5)", "مضاعف الشغل يوم الإجازة (1 لـ 5)"), plain(s.dayOffMultiplier), AMOUNT,
        t -> SalaryStore.setDayOffMultiplier(activity, t), this::salary);
    rules.addView(toggle("salary:absence", tr("Deduct absent days", "خصم أيام الغياب"), s.absenceDeduction, on -> SalaryStore.setAbsence(activity, on), this::salary));
    rules.addView(toggle("salary:short", tr("Deduct short hours", "خصم الساعات الناقصة"), s.shortDeduction, on -> SalaryStore.setShort(activity, on), this::salary));

    LinearLayout manual = section(p, tr("Bonuses and deductions", "مكافآت وخصومات"));
    // A positive amount shows "+", anything else "−" with its absolute value.
    for (final SalaryStore.Manual m : SalaryStore.manual(activity))
      manual.addView(line(date(m.date) + ": " + (m.cents > 0 ? "+ " : "− ") + money(Math.abs(m.cents)) + (m.note.isEmpty() ? "" : " · " + m.note),
          btn("salary:remove_manual", tr("Remove", "حذف"), () -> attempt(() -> SalaryStore.removeManual(activity, m.id), this::salary, done()))));
    // Both date fields start at today in dd/mm/yyyy, through SalaryReport.d.
    final EditText mDate = input("salary:manual_date", tr("Date dd/mm/yyyy", "التاريخ يوم/شهر/سنة"), DATE, SalaryReport.d(today)),
        mAmount = input("salary:manual_amount", tr("Amount", "المبلغ"), AMOUNT, ""), mNote = input("salary:manual_note", tr("Note (optional)", "ملاحظة (اختياري)"), TEXT, "");
    manual.addView(row(mDate, mAmount)); manual.addView(mNote);
    manual.addView(row(btn("salary:add_bonus", tr("Add bonus", "إضافة مكافأة"), () -> attempt(() -> SalaryStore.addManual(activity, ymd(read(mDate)), true, read(mAmount), read(mNote)), this::salary, done())),
        btn("salary:add_deduction", tr("Add deduction", "إضافة خصم"), () -> attempt(() -> SalaryStore.addManual(activity, ymd(read(mDate)), false, read(mAmount), read(mNote)), this::salary, done()))));

    LinearLayout days = section(p, tr("Days without attendance", "أيام من غير حضور"));
    days.addView(text(tr("A scheduled day with no attendance counts as an absence unless you mark it paid leave.", "يوم الشغل اللي مفيهوش حضور بيتحسب غياب إلا لو علمته إجازة مدفوعة.")));
    // Looks at 91 days, from 30 ahead down to 60 back, newest first, and lists only the days that
    // have a decision.
    for (int i = 30; i >= -60; i--) {
      final int d = SalaryEngine.addDays(today, i); String v = SalaryStore.dayDecision(activity, d);
      // An empty decision means none, and that day gets no row.
      if (v.isEmpty()) continue;
      // "leave" shows as paid leave; any other non-empty value shows as absent with deduction.
      days.addView(line(date(d) + ": " + ("leave".equals(v) ? tr("Paid leave", "إجازة مدفوعة") : tr("Absent with deduction", "غياب بخصم")),
          btn("salary:clear_day", tr("Clear", "مسح"), () -> attempt(() -> SalaryStore.setDayDecision(activity, d, ""), this::salary, done()))));
    }
    // Both buttons below read this one date at tap time and store "leave" or "absent" for it.
    final EditText day = input("salary:day", tr("Date dd/mm/yyyy", "التاريخ يوم/شهر/سنة"), DATE, SalaryReport.d(today));
    days.addView(day);
    days.addView(row(btn("salary:leave", tr("Paid leave", "إجازة مدفوعة"), () -> attempt(() -> SalaryStore.setDayDecision(activity, ymd(read(day)), "leave"), this::salary, done())),
        btn("salary:absent", tr("Absent with deduction", "غياب بخصم"), () -> attempt(() -> SalaryStore.setDayDecision(activity, ymd(read(day)), "absent"), this::salary, done()))));
    frame.show(tr("Salary settings", "إعدادات المرتب"), p);
  }

  // ---- end-of-day check ----
  void dayCheck() {
    // While the check is on, it is scheduled again on every visit to this page.
    boolean on = DayCheck.enabled(activity);
    if (on) DayCheck.schedule(activity);
    LinearLayout p = page(); LinearLayout c = section(p, tr("Did you work today?", "هل حضرت النهاردة؟"));
    c.addView(text(tr("At 9 PM, if no arrival is recorded today and the day has no decision yet, a notification asks: paid leave or absence with deduction? (monthly salary only)",
        "الساعة 9 بالليل، لو مفيش حضور متسجل النهارده ولسه مفيش قرار لليوم، هيجيلك إشعار: إجازة مدفوعة ولا غياب بخصم؟ (للمرتب الشهري بس)")));
    // Turning the switch on also asks for notification permission. A failure redraws the page
    // through toggle().
    c.addView(toggle("daycheck:switch", tr("End-of-day check", "سؤال آخر اليوم"), on, enable -> {
      DayCheck.setEnabled(activity, enable);
      if (enable) DayCheck.askNotificationPermission(activity);
    }, this::dayCheck));
    frame.show(tr("End-of-day check", "سؤال آخر اليوم"), p);
  }

  // ---- private vault (premium) ----
  /** Key derivation (PBKDF2) is slow: runs off the main thread, then reports back on it. One at a time. */
  private void slow(Slow work, Done then) {
    // While a job runs, another call returns at once, so repeated taps start no second derivation.
    if (busy) return;
    busy = true; frame.status(tr("Please wait…", "استنى شوية…"));
    new Thread(() -> {
      boolean ok = false; Exception error = null;
      // The error is captured here and given to the callback instead of being thrown on the worker
      // thread.
      try { ok = work.run(); } catch (Exception e) { error = e; }
      final boolean result = ok; final Exception failure = error;
      // busy is cleared on the main thread before the callback, so the callback may start another
      // slow job.
      activity.runOnUiThread(() -> { busy = false; then.run(result, failure); });
    }).start();
  }
  /**
   * The PIN is trimmed and its digits normalised by RecordCore.asciiDigits before it is checked.
   */
  private String pinText(EditText e) { return RecordCore.asciiDigits(read(e).trim()); }
  private String waitText(int seconds) { return tr("Too many wrong PINs. Wait ", "محاولات غلط كتير. استنى ") + num(String.valueOf(seconds)) + tr(" seconds.", " ثانية."); }
  /** A vault change; a Locked vault goes back to the unlock step. */
  private void vaultDo(Job job, String message) {
    // Vault.Locked means the session ended; the PIN is locked, the edit dropped, and the page goes
    // back to unlock.
    try { job.run(); }
    catch (Vault.Locked e) { pin.lock(); editing = null; vault(); frame.status(tr("The vault locked. Enter your PIN.", "الخزنة اتقفلت. اكتب الرقم السري.")); return; }
    catch (Exception e) { frame.status(problem(e)); return; }
    vault(); frame.status(message);
  }

  void vault() {
    // Without premium the offer is shown and no vault page is drawn.
    if (!frame.premium()) { frame.offerPremium(); return; }
    LinearLayout p = page(); String title = tr("Private vault", "الخزنة الخاصة");
    // Three states: no PIN set, set but locked, unlocked.
    if (!pin.isSet()) {
      LinearLayout c = section(p, tr("Choose a PIN", "اختار رقم سري"));
      c.addView(text(tr("6 digits. Only this PIN opens the vault; if you forget it, the vault can only be erased.",
          "6 أرقام. الرقم ده بس اللي بيفتح الخزنة، ولو نسيته مفيش غير إنك تمسحها.")));
      final EditText a = input("vault:pin", tr("New PIN (6 digits)", "الرقم السري الجديد (6 أرقام)"), PIN, ""), b = input("vault:pin2", tr("The PIN again", "الرقم السري تاني"), PIN, "");
      c.addView(a); c.addView(b);
      c.addView(btn("vault:setup", tr("Set PIN", "حفظ الرقم السري"), () -> {
        final String x = pinText(a);
        // Length and match are checked before the slow setup starts, so a bad entry gives no wait.
        if (!Vault.Pin.validPin(x)) frame.status(tr("The PIN must be exactly 6 digits.", "الرقم السري لازم 6 أرقام بالظبط."));
        else if (!x.equals(pinText(b))) frame.status(tr("The two PINs differ. Nothing changed.", "الرقمين مش زي بعض. مفيش حاجة اتغيرت."));
        else slow(() -> { pin.setup(x); return true; }, (ok, e) -> {
          // The page is redrawn in both cases, so on success the locked or unlocked view replaces
          // the setup form.
          vault(); frame.status(ok ? tr("The vault is ready.", "الخزنة جاهزة.") : tr("Could not set up the vault. Nothing changed.", "تعذر تجهيز الخزنة. مفيش حاجة اتغيرت."));
        });
      }));
    } else if (!pin.unlocked()) {
      // The wait is read when the page is drawn and again on the tap.
      LinearLayout c = section(p, tr("Locked", "مقفولة")); int wait = pin.waitSeconds();
      if (wait > 0) c.addView(tag(text(waitText(wait)), "vault:wait"));
      final EditText a = input("vault:pin", tr("PIN", "الرقم السري"), PIN, ""); c.addView(a);
      c.addView(btn("vault:unlock", tr("Unlock", "فتح"), () -> {
        final String x = pinText(a);
        // While a wait is running, the tap only shows the seconds left; no unlock is tried.
        if (pin.waitSeconds() > 0) frame.status(waitText(pin.waitSeconds()));
        else if (!Vault.Pin.validPin(x)) frame.status(tr("The PIN is 6 digits.", "الرقم السري 6 أرقام."));
        else slow(() -> pin.unlock(x), (ok, e) -> {
          vault();
          // An exception means the vault could not be opened; false means a wrong PIN, which may
          // start a wait.
          if (e != null) frame.status(tr("The vault could not be opened. Nothing changed.", "تعذر فتح الخزنة. مفيش حاجة اتغيرت."));
          else if (!ok) frame.status(pin.waitSeconds() > 0 ? waitText(pin.waitSeconds()) : tr("Wrong PIN. Tries left before a wait: ", "الرقم السري غلط. المحاولات الباقية قبل الانتظار: ")
              + num(String.valueOf(pin.triesBeforeWait())));
          else frame.status(tr("Unlocked.", "اتفتحت."));
        });
      }));
      // Erasing asks for confirmation first. Erase also clears the edit and the shown secrets, and
      // then the page asks for a new PIN.
      c.addView(btn("vault:forgot", tr("Forgot the PIN? Erase the vault", "نسيت الرقم السري؟ امسح الخزنة"), () -> new SharedTheme.Builder(activity)
          .setTitle(tr("Erase the vault?", "مسح الخزنة؟"))
          .setMessage(tr("All notes and secrets in it are deleted for good. Then you choose a new PIN.", "كل الملاحظات والأسرار اللي فيها هتتمسح نهائيًا، وبعدها تختار رقم سري جديد."))
          .setNegativeButton(LegacyText.ui(activity, "إلغاء"), null)
          .setPositiveButton(tr("Erase", "مسح"), (d, w) -> { pin.erase(); editing = null; revealed.clear(); vault(); frame.status(tr("The vault was erased.", "الخزنة اتمسحت.")); })
          .show()));
    } else {
      List<Vault.Item> items;
      // A Locked error during listing locks and redraws. Other errors leave items null, so the
      // form still shows with a read message.
      try { items = Vault.list(activity, pin); }
      catch (Vault.Locked e) { pin.lock(); vault(); return; }
      catch (Exception e) { items = null; }
      // The item being edited is copied when the page is drawn, so the buttons use the item the
      // form was filled from.
      final Vault.Item edit = editing;
      LinearLayout form = section(p, edit == null ? tr("Add", "إضافة") : tr("Edit: ", "تعديل: ") + edit.title);
      final EditText t = input("vault:title", tr("Title", "العنوان"), TEXT, edit == null ? "" : edit.title),
          b = input("vault:body", tr("Content", "المحتوى"), TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, edit == null ? "" : edit.body);
      form.addView(t); form.addView(b);
      // A null id makes put add a new item; otherwise it replaces the edited one.
      final String id = edit == null ? null : edit.id;
      // editing is cleared inside the job after put, so a failed save keeps the form in edit mode.
      form.addView(row(btn("vault:save_note", tr("Save as note", "حفظ كملاحظة"), () -> vaultDo(() -> { Vault.put(activity, pin, id, "note", read(t), read(b)); editing = null; }, done())),
          btn("vault:save_secret", tr("Save as secret", "حفظ كسر"), () -> vaultDo(() -> { Vault.put(activity, pin, id, "secret", read(t), read(b)); editing = null; }, done()))));
      if (edit != null) form.addView(btn("vault:cancel", LegacyText.ui(activity, "إلغاء"), () -> { editing = null; vault(); }));
      LinearLayout list = section(p, tr("Items", "المحتويات"));
      if (items == null) list.addView(text(tr("The vault could not be read. Nothing changed.", "تعذر قراءة الخزنة. مفيش حاجة اتغيرت.")));
      else if (items.isEmpty()) list.addView(text(tr("The vault is empty.", "الخزنة فاضية.")));
      if (items != null) for (final Vault.Item it : items) {
        // Notes are open; a secret is open only after Show added its id to revealed.
        boolean secret = "secret".equals(it.kind), open = !secret || revealed.contains(it.id);
        list.addView(tag(frame.text(it.title + (secret ? tr(" (secret)", " (سر)") : ""), 15, true), "vault:item"));
        list.addView(tag(text(open ? it.body : "••••••"), "vault:body_text"));
        LinearLayout actions = row();
        if (secret) actions.addView(btn("vault:reveal", open ? tr("Hide", "إخفاء") : tr("Show", "إظهار"), () -> {
          // remove returns false when the id was not there, and then it is added, so one button
          // both shows and hides.
          if (!revealed.remove(it.id)) revealed.add(it.id);
          vault();
        }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        actions.addView(btn("vault:edit", tr("Edit", "تعديل"), () -> { editing = it; vault(); }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The removed id is also dropped from revealed.
        actions.addView(btn("vault:remove", tr("Remove", "حذف"), () -> vaultDo(() -> { Vault.remove(activity, pin, it.id); revealed.remove(it.id); }, done())), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        list.addView(actions);
      }
      // Locking clears the edit and the shown secrets, so unlocking again starts with every secret
      // hidden.
      p.addView(btn("vault:lock", tr("Lock the vault", "قفل الخزنة"), () -> { pin.lock(); editing = null; revealed.clear(); vault(); frame.status(tr("Locked.", "اتقفلت.")); }));
    }
    // The title is the same in every state, so the status set after a redraw stays on screen.
    frame.show(title, p);
  }
}
