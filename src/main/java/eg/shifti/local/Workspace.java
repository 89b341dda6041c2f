/*
 * Builds and runs a full-screen dialog, made in code, that shows the home, records, backups,
 * reminders, voice, reports and settings pages, and it hosts WorkspacePages through the Frame
 * interface. Each page begins with base(), which empties the single content layout, draws a header
 * with a back route and adds a fresh status line. The page method is kept in current so refresh()
 * can redraw it. Reads and most commands go to Actions by id. Check-in, check-out and the reminder
 * time are written through Storage: a capture() ticket is taken first and checked with valid()
 * just before put. Page methods assume build() has already made dialog, scroll and content;
 * showHome and rebuild make sure of that.
 */
package eg.shifti.local;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.appinventor.components.runtime.TinyDB;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * The app's main screen ("the new interface"): a full-screen themed dialog over the App Inventor
 * screen, built in code. Home (today, check in / check out, hour cards) with the menu, records,
 * backups, reminders, voice commands, reports, settings and the account, plus the pages of
 * WorkspacePages. LocalTools hands it Actions (reads and runs by id; ids it does not handle reach
 * the blocks as WorkspaceAction) and Storage (scope tickets and TinyDB access routed through its
 * gate). Buttons carry the tag "ws:" + id so tests can find them.
 */
public final class Workspace implements WorkspacePages.Frame {
  /** Reads and runs by id, answered by LocalTools. */
  public interface Actions { String read(String id); void run(String id); }
  /** Scope tickets and routed TinyDB access; put stores the value JSON-encoded like TinyDB. */
  public interface Storage {
    /**
     * capture hands out a token for the current data scope, and valid reports whether that token
     * still holds. attend and pickReminder take one before their reads or before the picker waits
     * for the user, and they write only if it is still valid. get returns the fallback for a
     * missing key; stored() parses whatever comes back.
     */
    Object capture(); boolean valid(Object token); Object get(String key, Object fallback);
    void put(String key, Object value); Map<String, Object> records();
  }

  /**
   * Set once in the constructor; every page and helper reads them.
   */
  private final Activity activity; private final Actions actions; private final Storage storage;
  /**
   * Loaded once; when the asset cannot be read, Typeface.DEFAULT is used instead.
   */
  private final WorkspacePages pages; private Typeface font;
  /**
   * Each build() replaces dialog, scroll and content. Each base() replaces status, so status()
   * writes to the line on the page now shown.
   */
  private Dialog dialog; private ScrollView scroll; private LinearLayout content; private TextView status;
  /** back: where the back button goes (null closes); current: the own page refresh() rebuilds. */
  private Runnable back, current; private String title = "", note = "";

  /**
   * Builds WorkspacePages with this object as its Frame, so those pages draw through card(),
   * text(), button() and field() here and show their pages through show().
   */
  Workspace(Activity activity, Actions actions, Storage storage) {
    this.activity = activity; this.actions = actions; this.storage = storage;
    // Any exception while loading the font asset is caught here, so a missing file leaves the
    // default typeface and does not stop the Workspace from opening.
    try { font = Typeface.createFromAsset(activity.getAssets(), "Cairo-Regular.ttf"); } catch (Exception e) { font = Typeface.DEFAULT; }
    pages = new WorkspacePages(activity, this);
  }

  /** Opens (or brings back) the Workspace on its home. Storage reaches the database through LocalTools. */
  void open(TinyDB db) { Palette.apply(activity, premium()); DayCheck.schedule(activity); showHome(); }
  /** Records or settings changed: mirrors the records for DayCheck and rebuilds the page on screen. */
  void refresh() { mirror(); if (dialog != null && dialog.isShowing() && current != null) current.run(); }
  /**
   * Goes to home like open(), but without applying the palette or scheduling DayCheck.
   */
  void authenticatedHome() { showHome(); }
  /**
   * A new dialog is built only when none is showing, so calling this while the Workspace is open
   * reuses the visible dialog. mirror() runs before home() so DayCheck sees the same records the
   * page is about to show.
   */
  private void showHome() { if (dialog == null || !dialog.isShowing()) build(); mirror(); home(); }
  /**
   * Any failure while reading or mirroring records is dropped, so a bad record set does not stop
   * home from drawing.
   */
  private void mirror() { try { DayCheck.mirror(activity, storage.records()); } catch (Exception ignored) { } }

  // ---- Frame and small view helpers ----
  private boolean en() { return LegacyText.english(activity); }
  /**
   * Picks the language at call time. Text drawn after a language change follows it, but views
   * already on screen keep the old text until they are rebuilt.
   */
  private String tr(String english, String arabic) { return en() ? english : arabic; }
  /**
   * Passes text through DisplayTime.numerals for the current language. It is used on numbers, days
   * and times shown to the user.
   */
  private String num(String text) { return DisplayTime.numerals(text, en()); }
  /**
   * Converts dp to pixels, rounding to the nearest pixel. Example: 14 dp at density 2.75 gives
   * 38.5 + .5 = 39.0, so 39 px.
   */
  private int dp(int v) { return (int) (v * activity.getResources().getDisplayMetrics().density + .5f); }
  /**
   * Returns the same view with its own type, so a tag can wrap a view where it is made. The "ws:"
   * prefix sets these views apart from the "wp:" tags in WorkspacePages.
   */
  private static <V extends View> V tag(V view, String id) { view.setTag("ws:" + id); return view; }

  /**
   * Compares the deadline with the clock on every call and caches nothing, so premium features
   * stop as soon as the deadline passes.
   */
  @Override public boolean premium() { return CloudBridge.premiumDeadline() > System.currentTimeMillis(); }
  /**
   * Shows the offer in the status line. When CloudBridge.openPremium() returns false, a second
   * line says the online account is not available.
   */
  @Override public void offerPremium() {
    String offer = tr("This is a Premium feature. Start the 7-day trial or request Premium from your account.",
        "الميزة دي للبريميوم. ابدأ تجربة 7 أيام أو اطلب البريميوم من حسابك.");
    status(CloudBridge.openPremium() ? offer : offer + "\n" + tr("The online account is not available right now.", "الحساب المتصل غير متاح حاليًا."));
  }
  /**
   * Runs the action only while premium() holds; otherwise it shows the offer and does nothing
   * else.
   */
  private void gated(Runnable action) { if (premium()) action.run(); else offerPremium(); }
  @Override public Map<String, Object> records() { return storage.records(); }
  /**
   * Keeps the text in note so base() can show it again when the same page is redrawn. A null
   * becomes an empty string. Before the first base() there is no status view, so only note
   * changes.
   */
  @Override public void status(String text) { note = text == null ? "" : text; if (status != null) status.setText(note); }
  /**
   * Sets current to null so refresh() does not redraw a WorkspacePages page; those pages redraw
   * themselves after each change. Back from them goes to home.
   */
  @Override public void show(String heading, View page) { current = null; base(heading, this::home); content.addView(page); }

  /**
   * The 14 dp top margin keeps the cards added one after another apart.
   */
  @Override public LinearLayout card() {
    LinearLayout c = new LinearLayout(activity); c.setOrientation(LinearLayout.VERTICAL);
    c.setPadding(dp(16), dp(12), dp(16), dp(12)); c.setBackground(SharedTheme.card(activity));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(14); c.setLayoutParams(lp);
    return c;
  }
  /**
   * Text direction follows the language, so mixed Arabic and Latin text lines up from the right in
   * Arabic. The size is in sp, the default unit of setTextSize.
   */
  @Override public TextView text(String value, float size, boolean bold) {
    TextView t = new TextView(activity); t.setText(value); t.setTextSize(size); t.setTextColor(SharedTheme.text(activity));
    t.setTypeface(font, bold ? Typeface.BOLD : Typeface.NORMAL); t.setPadding(0, dp(4), 0, dp(4)); t.setGravity(Gravity.START);
    t.setTextDirection(en() ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
    return t;
  }
  /**
   * The shared style for every button here and in WorkspacePages. setAllCaps(false) keeps labels
   * as written, and the 50 dp minimum height is set on the widget and on the view.
   */
  @Override public Button button(String label, final Runnable action) {
    Button b = new Button(activity); b.setText(label); b.setAllCaps(false); b.setTypeface(font); b.setTextSize(15);
    b.setTextColor(SharedTheme.INK); b.setMinHeight(dp(50)); b.setMinimumHeight(dp(50)); b.setPadding(dp(14), dp(6), dp(14), dp(6));
    b.setBackground(new ShiftiBackdrop(Palette.action(), dp(14), false));
    b.setOnClickListener(v -> action.run());
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(8); b.setLayoutParams(lp);
    return b;
  }
  /**
   * The hint colour depends on dark mode; text direction follows the language, like text().
   */
  @Override public EditText field(String hint, int inputType) {
    EditText e = new EditText(SharedTheme.context(activity)); e.setHint(hint); e.setInputType(inputType); e.setTypeface(font);
    e.setTextColor(SharedTheme.text(activity)); e.setHintTextColor(SharedTheme.dark(activity) ? SharedTheme.MUTED : -12560264);
    e.setTextDirection(en() ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL); e.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    return e;
  }
  /** A menu button with a leading glyph, tagged "ws:" + id. */
  private Button item(int glyph, String id, String label, Runnable action) {
    // Aligns the label to the start so the glyph and the text sit together. A relative start
    // drawable moves to the right side in Arabic layouts.
    Button b = tag(button(label, action), id); b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    b.setCompoundDrawablesRelativeWithIntrinsicBounds(new Glyph(glyph, dp(22), Palette.accent2(), false), null, null, null);
    b.setCompoundDrawablePadding(dp(12));
    return b;
  }
  /** A button running a LocalTools id, tagged "ws:" + id. */
  private Button act(String id, String label) { return tag(button(label, () -> actions.run(id)), id); }
  /**
   * Adds the card to content at once, so the order of section() calls is the order on screen.
   */
  private LinearLayout section(String heading) { LinearLayout c = card(); c.addView(text(heading, 17, true)); content.addView(c); return c; }

  // ---- the dialog ----
  private void build() {
    // Picks the dark or light Material theme once per build, so a mode change needs rebuild().
    boolean dark = SharedTheme.dark(activity);
    dialog = new Dialog(activity, dark ? android.R.style.Theme_Material_NoActionBar : android.R.style.Theme_Material_Light_NoActionBar);
    scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.setBackgroundColor(SharedTheme.background(activity));
    content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
    // In dark mode the backdrop takes the palette's page colours; in light mode it uses the fixed
    // colours written here.
    content.setBackground(new ShiftiBackdrop(dark ? Palette.page() : new int[]{-657157, -1314310, -984326}, 0f, true));
    // Looks up the system status-bar height resource; the id is 0 when the system has none, and
    // then only the dp(8) is added.
    int bar = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
    // Below the status bar, at least 24dp from the top.
    content.setPadding(dp(18), Math.max(dp(24), (bar > 0 ? activity.getResources().getDimensionPixelSize(bar) : 0) + dp(8)), dp(18), dp(32));
    // The layout direction is set only when the dialog is built, which is one more reason a
    // language change goes through rebuild().
    content.setLayoutDirection(en() ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
    scroll.addView(content); dialog.setContentView(scroll);
    // Back acts once, on release: the page's back route, or closing on home.
    dialog.setOnKeyListener((d, code, event) -> {
      // The down event is consumed too, so the Dialog does not handle back by itself and close
      // while a page with a back route is shown.
      if (code != KeyEvent.KEYCODE_BACK) return false;
      if (event.getAction() == KeyEvent.ACTION_UP) goBack();
      return true;
    });
    // Sizes the window to fill the screen once the dialog is shown.
    dialog.show(); dialog.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
  }
  /**
   * Home is the only page that passes null as its back route, so back on home closes the dialog;
   * other pages go where base() was told.
   */
  private void goBack() { if (back != null) back.run(); else if (dialog != null) dialog.dismiss(); }
  /** Rebuilds the dialog (language, dark mode or colours changed) and shows the page again. */
  private void rebuild(Runnable page) { if (dialog != null) dialog.dismiss(); SharedTheme.activity(activity); build(); page.run(); }

  /** Starts a page: header with its back route and title, then the status line. The status survives rebuilds of the same page. */
  private void base(String heading, Runnable backTo) {
    // The status is cleared only when the title changes. A redraw of the same page keeps the
    // message, while moving to another page starts with an empty line.
    if (!heading.equals(title)) note = "";
    // Each page starts empty and scrolled to the top.
    title = heading; back = backTo; content.removeAllViews(); scroll.scrollTo(0, 0);
    LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
    ImageButton icon = tag(new ImageButton(activity), "back");
    // The icon is a close glyph when there is no back route (home) and a back arrow otherwise;
    // en() is passed so the arrow can follow the language.
    icon.setImageDrawable(new Glyph(backTo == null ? Glyph.CLOSE : Glyph.BACK, dp(24), Color.WHITE, en()));
    icon.setBackground(Glyph.drop(Palette.teal(), !en())); icon.setContentDescription(tr("Back", "رجوع"));
    icon.setOnClickListener(v -> goBack());
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(56), dp(56)); lp.setMarginEnd(dp(6));
    // The title takes the width left after the 56 dp icon, because of its zero width and weight 1.
    header.addView(icon, lp); header.addView(text(heading, 22, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    content.addView(header);
    // A new status view on every page, filled with the note kept from before.
    status = tag(text(note, 13, false), "status"); content.addView(status);
  }

  // ---- home ----
  private void home() {
    // current is set before drawing, so refresh() redraws home.
    current = this::home; base(tr("SHIFTI", "شِفتي"), null);
    long now = System.currentTimeMillis(); boolean english = en();
    Map<String, Object> rec = storage.records(); String day = null;
    // storedDay throws when more than one record uses today's date; day then stays null and the
    // message below is shown.
    try { day = RecordCore.storedDay(rec, RecordCore.day(now)); } catch (Exception ignored) { }
    LinearLayout today = section(tr("Today ", "النهارده ") + num(RecordCore.day(now)));
    String state;
    if (day == null) state = tr("More than one record uses today's date. Fix it from Records.", "يوجد أكثر من سجل بتاريخ النهارده. صححه من السجل.");
    else if (!RecordCore.present(rec.get(day + "check_in"))) state = tr("No arrival recorded today.", "لسه مسجلتش حضور النهارده.");
    else {
      // clock() shows "Unknown" for a timestamp of zero or less, so an unreadable arrival still
      // draws.
      state = tr("Arrival: ", "الحضور: ") + clock(RecordCore.timestamp(rec, day, true));
      if (RecordCore.present(rec.get(day + "check_out"))) {
        // A negative result from RecordCore.hours is shown as unavailable instead of a number.
        double h = RecordCore.hours(rec, day);
        state += "\n" + tr("Departure: ", "الانصراف: ") + clock(RecordCore.timestamp(rec, day, false))
            + "\n" + tr("Work hours: ", "ساعات العمل: ") + (h < 0 ? tr("Unavailable", "غير متاحة") : HourDisplay.value(h, english));
      } else state += "\n" + tr("Departure not recorded yet.", "الانصراف لسه متسجلش.");
    }
    today.addView(tag(text(state, 15, false), "today"));
    today.addView(item(Glyph.PLAY, "check_in", tr("Check in", "تسجيل الحضور"), () -> attend(true)));
    today.addView(item(Glyph.STOP, "check_out", tr("Check out", "تسجيل الانصراف"), () -> attend(false)));

    LinearLayout cards = section(tr("Your hours", "ساعاتك"));
    // These four metrics arrive as text from Actions and only get their numerals converted here.
    cards.addView(tag(text(tr("Last 7 days: ", "آخر 7 أيام: ") + num(actions.read("metric:week")), 15, false), "metric:week"));
    cards.addView(tag(text(tr("This work period: ", "فترة العمل الحالية: ") + num(actions.read("metric:month")), 15, false), "metric:month"));
    cards.addView(tag(text(tr("Days recorded: ", "أيام مسجلة: ") + num(actions.read("metric:days")), 15, false), "metric:days"));
    cards.addView(tag(text(tr("Daily average: ", "متوسط اليوم: ") + num(actions.read("metric:average")), 15, false), "metric:average"));
    // remaining() catches its own errors, so this line cannot stop home from drawing.
    cards.addView(tag(text(tr("Still to go this period: ", "باقي على هدف الفترة: ") + remaining(rec, now), 15, false), "remaining"));

    LinearLayout menu = section(tr("Menu", "القائمة"));
    menu.addView(item(Glyph.LIST, "records", tr("Records and export", "السجل والتصدير"), this::recordsPage));
    menu.addView(item(Glyph.COIN, "money", tr("Money", "الفلوس"), pages::money));
    menu.addView(item(Glyph.CALENDAR, "appointments", tr("Appointments", "المواعيد"), pages::appointments));
    menu.addView(item(Glyph.HEART, "life", tr("Habits and moods", "العادات والمزاج"), pages::life));
    menu.addView(item(Glyph.CALC, "salary", tr("Salary settings", "إعدادات المرتب"), pages::salary));
    // Reports are checked here; voice checks inside voice(), and the vault checks inside
    // WorkspacePages.vault().
    menu.addView(item(Glyph.BARS, "reports", tr("Reports and charts (Premium)", "التقارير والرسوم (بريميوم)"), () -> gated(this::reports)));
    menu.addView(item(Glyph.SPARK, "voice", tr("Voice command (Premium)", "أمر صوتي (بريميوم)"), this::voice));
    menu.addView(item(Glyph.NOTE, "vault", tr("Private vault (Premium)", "الخزنة الخاصة (بريميوم)"), pages::vault));
    menu.addView(item(Glyph.EXPORT, "backups", tr("Backups", "النسخ الاحتياطية"), this::backups));
    menu.addView(item(Glyph.BELL, "reminders", tr("Reminders", "التذكير"), this::reminders));
    menu.addView(item(Glyph.CLOCK, "day_check", tr("End-of-day check", "سؤال آخر اليوم"), pages::dayCheck));
    menu.addView(item(Glyph.GEAR, "settings", tr("Language and appearance", "اللغة والشكل"), this::settings));

    LinearLayout account = section(tr("Account", "الحساب"));
    // Chooses the text once, when home is drawn; it changes on the next redraw after premium
    // starts or ends.
    account.addView(text(premium()
        ? tr("Premium until ", "بريميوم لحد ") + num(RecordCore.day(CloudBridge.premiumDeadline()))
        : tr("Free plan. Premium adds reports and charts, salary export to PDF and Excel, the private vault, voice commands and colour themes.",
            "النسخة المجانية. البريميوم فيه التقارير والرسوم، تصدير المرتب PDF وExcel، الخزنة الخاصة، الأوامر الصوتية وألوان الثيمات."), 13, false));
    // Account sign-in is handed to LocalTools by its id.
    account.addView(item(Glyph.PERSON, "account", tr("Sign in and account", "تسجيل الدخول والحساب"), () -> actions.run("account")));
    // When CloudBridge cannot open the assistant, the user gets a status line instead of nothing.
    account.addView(item(Glyph.SPARK, "ai", tr("AI assistant", "المساعد الذكي"), () -> {
      if (!CloudBridge.openAi()) status(tr("The online account is not available right now.", "الحساب المتصل غير متاح حاليًا.")); }));
    account.addView(item(Glyph.STAR, "premium", tr("Premium", "بريميوم"), () -> {
      if (!CloudBridge.openPremium()) status(tr("The online account is not available right now.", "الحساب المتصل غير متاح حاليًا.")); }));
  }
  /**
   * Zero or negative means no usable time, shown as "Unknown".
   */
  private String clock(long ms) { return ms <= 0 ? tr("Unknown", "غير معروف") : num(DisplayTime.clock(ms, en())); }

  /** Hours still to go: the period total against the target hours of the period's working days. */
  private String remaining(Map<String, Object> rec, long now) {
    // Any failure on the way, such as a bad range string or a salary error, ends in "Unavailable"
    // and not in an exception.
    try {
      // The range is read as two integers split at a comma. A missing second part or a non-number
      // throws and is caught below.
      String[] range = actions.read("period_range").split(",");
      // Runs the salary computation over the period only to get scheduledDays.
      SalaryEngine.Result r = SalaryStore.run(activity, rec, Integer.parseInt(range[0]), Integer.parseInt(range[1]), SalaryStore.today(now), 0);
      // The target is scheduled days times target hours a day. Example: 22 scheduled days with 8
      // target hours give 176 hours, compared with the month's recorded hours by
      // HomeMetrics.remaining.
      return HourDisplay.value(HomeMetrics.remaining(Double.parseDouble(actions.read("metric:month")),
          r.scheduledDays * SalaryStore.load(activity).targetHours), en());
    } catch (Exception e) { return tr("Unavailable", "غير متاحة"); }
  }

  /**
   * Check in or out now. The ticket is taken on the tap and checked before writing; the day's
   * tags are those saveEditLocked writes: the stamp, in_ms and day_ms for arrival; the stamp,
   * out_ms, in_ms and hours for departure. The time is cut to whole seconds, as the stamp is.
   */
  private void attend(boolean in) {
    // The ticket is taken before anything is read, so a scope change at any point before the
    // writes is caught by valid() below.
    Object ticket = storage.capture();
    // Example: 1700000123456 ms becomes 1700000123000 ms.
    long now = System.currentTimeMillis() / 1000 * 1000;
    Map<String, Object> rec = storage.records(); String day;
    // A duplicate date stops the action before any write.
    try { day = RecordCore.storedDay(rec, RecordCore.day(now)); }
    catch (Exception e) { status(tr("More than one record uses today's date. Fix it from Records. Nothing changed.", "يوجد أكثر من سجل بتاريخ النهارده. صححه من السجل، لم يتغير شيء.")); return; }
    // Both flags come from the same records map, so the checks below all see one snapshot.
    boolean hasIn = RecordCore.present(rec.get(day + "check_in")), hasOut = RecordCore.present(rec.get(day + "check_out"));
    // Read for both directions but used only for check-out, where it must be above zero and not
    // later than now.
    long inMs = RecordCore.timestamp(rec, day, true);
    if (in && hasIn) { status(tr("Arrival is already recorded today. Use Records to correct it.", "الحضور متسجل النهارده بالفعل. للتصحيح افتح السجل.")); return; }
    if (!in && !hasIn) { status(tr("Check in first.", "سجل الحضور الأول.")); return; }
    if (!in && hasOut) { status(tr("Departure is already recorded today. Use Records to correct it.", "الانصراف متسجل النهارده بالفعل. للتصحيح افتح السجل.")); return; }
    // An arrival time in the future or unreadable would give wrong or negative hours, so the write
    // is refused.
    if (!in && (inMs <= 0 || inMs > now)) { status(tr("Today's arrival time is unreadable. Nothing changed.", "وقت حضور النهارده غير مفهوم. لم يتغير شيء.")); return; }
    // The ticket is checked after every read and right before the first put.
    if (!storage.valid(ticket)) { status(tr("Account or data scope changed. Try again.", "الحساب أو نطاق البيانات اتغير. حاول تاني.")); return; }
    try {
      // On arrival, in_ms and day_ms both get the same whole-second time as the stamp.
      if (in) { storage.put(day + "check_in", RecordCore.stamp(now)); storage.put(day + "in_ms", now); storage.put(day + "day_ms", now); }
      else {
        storage.put(day + "check_out", RecordCore.stamp(now)); storage.put(day + "out_ms", now);
        // Hours come from milliseconds: an arrival 9 h 30 min earlier gives 34,200,000 / 3,600,000
        // = 9.5. in_ms is written back with the value read.
        storage.put(day + "in_ms", inMs); storage.put(day + "hours", (now - inMs) / 3600000.0);
      }
    } catch (Exception e) { status(tr("Could not save. Try again.", "تعذر الحفظ. حاول تاني.")); return; }
    // Home is redrawn before the status is set. If the tap came from another page, base() clears
    // the note when the title changes, so setting the status afterwards keeps the message visible.
    mirror(); home();
    status((in ? tr("Arrival recorded at ", "تم تسجيل الحضور الساعة ") : tr("Departure recorded at ", "تم تسجيل الانصراف الساعة ")) + clock(now));
  }

  // ---- records ----
  private void recordsPage() {
    // current is set so refresh() redraws this page after LocalTools changes the records.
    current = this::recordsPage; base(tr("Records", "السجل"), this::home);
    LinearLayout period = section(num(actions.read("period")));
    period.addView(text(actions.read("period_setting"), 13, false));
    period.addView(act("pick_period", tr("Choose a work period", "اختيار فترة العمل")));
    period.addView(act("period_start", tr("Work-period start day", "بداية شهر العمل")));
    LinearLayout edit = section(tr("Corrections", "التصحيح"));
    edit.addView(act("edit_past", tr("Edit a past record or view its edits", "تعديل سجل سابق أو عرض تعديلاته")));
    // These two buttons open a time picker here instead of running an id directly.
    edit.addView(tag(button(tr("Correct today's arrival", "تصحيح حضور النهارده"), () -> correct(true)), "edit_in"));
    edit.addView(tag(button(tr("Correct today's departure", "تصحيح انصراف النهارده"), () -> correct(false)), "edit_out"));
    LinearLayout export = section(tr("Export", "التصدير"));
    export.addView(act("export_excel", tr("Records to Excel", "السجلات Excel")));
    export.addView(act("export_pdf", tr("Records to PDF", "السجلات PDF")));
    // The premium check runs before the id ever reaches LocalTools.
    export.addView(tag(button(tr("Salary statement PDF (Premium)", "كشف المرتب PDF (بريميوم)"), () -> gated(() -> actions.run("export_salary_pdf"))), "export_salary_pdf"));
    export.addView(tag(button(tr("Salary statement Excel (Premium)", "كشف المرتب Excel (بريميوم)"), () -> gated(() -> actions.run("export_salary_xlsx"))), "export_salary_xlsx"));
    // The history text is read once when the page is drawn.
    section(tr("History", "السجل")).addView(tag(text(actions.read("history"), 14, false), "history"));
  }
  /** Picks a time for today's arrival or departure; LocalTools checks and confirms it. */
  private void correct(final boolean in) {
    // The picker opens at the current time with a 12-hour face.
    Calendar now = Calendar.getInstance();
    // The id holds the hour and minute without padding. Example: 8:05 becomes "edit_in:8:5";
    // LocalTools checks and applies it.
    new TimePickerDialog(SharedTheme.context(activity), (picker, h, m) -> actions.run((in ? "edit_in:" : "edit_out:") + h + ":" + m),
        now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false).show();
  }

  // ---- backups ----
  private void backups() {
    // Each button here only forwards its id to LocalTools.
    current = this::backups; base(tr("Backups", "النسخ الاحتياطية"), this::home);
    LinearLayout local = section(tr("On this phone", "على الموبايل"));
    local.addView(act("create_backup", tr("Save a local snapshot", "حفظ نسخة محلية")));
    local.addView(act("local_snapshots", tr("Restore a local snapshot", "استعادة نسخة محلية")));
    LinearLayout file = section(tr("Backup file", "ملف النسخة"));
    file.addView(act("export_json", tr("Export backup file", "تصدير ملف النسخة")));
    file.addView(act("restore_json", tr("Restore backup file", "استعادة ملف النسخة")));
    LinearLayout secret = section(tr("Encrypted (passphrase of 12+ characters)", "مشفرة (عبارة مرور 12 حرف أو أكتر)"));
    secret.addView(act("encrypted_export", tr("Export encrypted backup", "تصدير نسخة مشفرة")));
    secret.addView(act("encrypted_restore", tr("Restore encrypted backup", "استعادة نسخة مشفرة")));
  }

  // ---- reminders ----
  private int stored(String key, int fallback) {
    // Parsed as a double first, so a stored "9.0" gives 9. A missing key, null or non-number gives
    // the fallback.
    try { return (int) Double.parseDouble(String.valueOf(storage.get(key, fallback))); } catch (Exception e) { return fallback; }
  }
  /**
   * current is set so refresh() and pickReminder() bring this page back.
   */
  private void reminders() {
    current = this::reminders; base(tr("Reminders", "التذكير"), this::home);
    LinearLayout c = section(tr("Daily reminder", "التذكير اليومي"));
    c.addView(text(actions.read("reminder_status"), 13, false));
    // Locale.US keeps the format digits plain before num() converts them. Example: hour 9 and
    // minute 0 give "09:00".
    c.addView(tag(text(tr("Reminder time: ", "ميعاد التذكير: ")
        + num(String.format(Locale.US, "%02d:%02d", stored("shifti_reminder_hour", 9), stored("shifti_reminder_minute", 0))), 15, false), "reminder_time"));
    c.addView(tag(button(tr("Choose reminder time", "اختيار ميعاد التذكير"), this::pickReminder), "reminder_pick"));
    c.addView(act("background_schedule", tr("Schedule reminder", "جدولة التذكير")));
    c.addView(act("background_disable", tr("Turn reminder off", "إيقاف التذكير")));
    c.addView(act("notification_status", tr("Notification status", "حالة الإشعارات")));
    c.addView(act("push_settings", tr("App announcements", "إشعارات التطبيق")));
  }
  /** The chosen time goes to the tags background_schedule reads, then the reminder is scheduled. */
  private void pickReminder() {
    // The ticket is taken when the picker opens. If the scope changes while it is open, the chosen
    // time is dropped without a message.
    final Object ticket = storage.capture();
    new TimePickerDialog(SharedTheme.context(activity), (picker, h, m) -> {
      if (!storage.valid(ticket)) return;
      // Writes the picker's 24-hour values to the keys that stored() and background_schedule read.
      storage.put("shifti_reminder_hour", h); storage.put("shifti_reminder_minute", m);
      // Schedules with the new time, then redraws so the shown time and status match.
      actions.run("background_schedule"); reminders();
    }, stored("shifti_reminder_hour", 9), stored("shifti_reminder_minute", 0), false).show();
  }

  // ---- voice ----
  private void voice() {
    // The hint is shown before listening starts; the result comes back later through voiceHeard or
    // voiceFailed.
    gated(() -> {
      status(tr("Say one command, e.g. \"check in\", \"spent 50 on lunch\", \"appointment tomorrow at 5 dentist\".",
          "قول أمر واحد، زي: \"حضور\"، \"صرفت 50 على أكل\"، \"موعد بكره الساعة 5 دكتور\"."));
      actions.run("voice_listen");
    });
  }
  /**
   * Premium is checked again, because the result arrives after the tap and the deadline may have
   * passed.
   */
  void voiceHeard(String heard) {
    if (!premium()) { offerPremium(); return; }
    long now = System.currentTimeMillis();
    // A null command means the parser did not understand; the words heard are echoed back so the
    // user can see them.
    VoiceCommands.Command c = VoiceCommands.parse(heard, now);
    if (c == null) { status(tr("Command not understood: ", "مفهمتش الأمر: ") + heard); return; }
    try {
      // Check-in and check-out go through attend(), which keeps all its checks and sets its own
      // status.
      if (c.type == VoiceCommands.IN || c.type == VoiceCommands.OUT) attend(c.type == VoiceCommands.IN);
      else if (c.type == VoiceCommands.APPOINTMENT) {
        // The appointment has an empty note; now is passed as the time it was made.
        Appointments.add(activity, c.title, "", c.at, now);
        status(tr("Appointment added: ", "تمت إضافة الموعد: ") + c.title + " " + num(RecordCore.day(c.at)) + " " + num(DisplayTime.clock(c.at, en())));
      } else {
        // The amount is passed as Money's formatted text made from the parsed cents, the same kind
        // of text typed on the money page.
        Money.add(activity, c.type == VoiceCommands.INCOME, Money.format(c.cents), c.category, "", now);
        status((c.type == VoiceCommands.INCOME ? tr("Income added: ", "تمت إضافة دخل: ") : tr("Expense added: ", "تمت إضافة مصروف: "))
            + num(Money.pretty(c.cents)) + (c.category.isEmpty() ? "" : " " + c.category));
      }
    } catch (Exception e) { status(tr("The command could not be saved. Nothing changed.", "تعذر حفظ الأمر. لم يتغير شيء.")); }
  }
  /**
   * Only the reason codes "no_recognizer" and "cancel" get their own messages; every other reason
   * gets the general failure text.
   */
  void voiceFailed(String reason) {
    status("no_recognizer".equals(reason) ? tr("No speech recognizer is available on this phone.", "مفيش خدمة تعرّف على الكلام على الموبايل ده.")
        : "cancel".equals(reason) ? tr("Nothing was heard.", "مسمعتش أي أمر.") : tr("Voice recognition failed. Try again.", "التعرف على الصوت فشل. حاول تاني."));
  }

  // ---- reports ----
  private void reports() {
    // A duplicate date makes the metrics throw; the catch shows the message, and any sections
    // added before the throw stay on the page.
    current = this::reports; base(tr("Reports and charts", "التقارير والرسوم"), this::home);
    Map<String, Object> rec = storage.records(); long now = System.currentTimeMillis();
    try {
      // From the labels, weeks[0] is the last 7 days and weeks[1] the 7 before; daily holds 14
      // values.
      double[] weeks = HomeMetrics.weeks(rec, now), daily = HomeMetrics.daily(rec, now, 14);
      LinearLayout w = section(tr("This week against last week", "الأسبوع ده قصاد اللي قبله"));
      w.addView(text(tr("Last 7 days: ", "آخر 7 أيام: ") + HourDisplay.value(weeks[0], en())
          + "\n" + tr("The 7 days before: ", "الـ7 أيام اللي قبلها: ") + HourDisplay.value(weeks[1], en()), 15, false));
      // The older week comes first, so the current week is the last bar and gets the highlight
      // colour.
      w.addView(tag(chart(new double[]{weeks[1], weeks[0]}), "chart_weeks"));
      double total = 0, best = 0; int worked = 0;
      // Days with zero hours count in the total but not in worked. Example: 8, 0 and 6 give total
      // 14, worked 2 and average 7; with no worked days the average is 0, which avoids dividing by
      // zero.
      for (double h : daily) { total += h; best = Math.max(best, h); if (h > 0) worked++; }
      LinearLayout d = section(tr("Daily hours, last 14 days", "ساعات كل يوم، آخر 14 يوم"));
      d.addView(tag(chart(daily), "chart_daily"));
      d.addView(text(tr("Days worked: ", "أيام شغل: ") + num(worked + "") + "\n" + tr("Longest day: ", "أطول يوم: ") + HourDisplay.value(best, en())
          + "\n" + tr("Average per day worked: ", "متوسط يوم الشغل: ") + HourDisplay.value(worked == 0 ? 0 : total / worked, en()), 15, false));
    } catch (Exception e) { status(tr("More than one record uses the same date. Fix it from Records.", "يوجد أكثر من سجل بنفس التاريخ. صححه من السجل.")); }
  }
  /** Bars oldest to newest, newest in the accent's second colour; right to left in Arabic. */
  private View chart(final double[] values) {
    // The direction is captured when the chart is made; a language change rebuilds the page
    // anyway.
    final boolean rtl = !en();
    View v = new View(activity) {
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      @Override protected void onDraw(Canvas c) {
        // The largest value sets the scale. When every value is 0 or less, max stays 0 and no bar
        // gets height.
        double max = 0; for (double x : values) max = Math.max(max, x);
        // Each value gets an equal slot; room leaves 6 dp so a full bar stays under the top.
        float slot = getWidth() / (float) values.length, room = getHeight() - dp(6);
        // A faint 2 dp baseline is drawn across the full width first.
        paint.setColor(Palette.fill(0x40)); c.drawRect(0, getHeight() - dp(2), getWidth(), getHeight(), paint);
        for (int i = 0; i < values.length; i++) {
          // Bar height is value / max × room; values 4 and 8 with room 100 give 50 and 100. In
          // Arabic, k mirrors the slot, so the newest bar ends up on the left.
          float bar = max <= 0 ? 0 : (float) (values[i] / max * room); int k = rtl ? values.length - 1 - i : i;
          paint.setColor(i == values.length - 1 ? Palette.accent2() : Palette.accent());
          // Each bar is inset by 18% of its slot on both sides, leaving a gap between bars.
          c.drawRoundRect(new RectF(k * slot + slot * .18f, getHeight() - bar, (k + 1) * slot - slot * .18f, getHeight()), dp(4), dp(4), paint);
        }
      }
    };
    // A fixed 140 dp height; the width fills the card.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(140)); lp.topMargin = dp(8); v.setLayoutParams(lp);
    return v;
  }

  // ---- settings ----
  private void settings() {
    // current is set so refresh() redraws this page.
    current = this::settings; base(tr("Language and appearance", "اللغة والشكل"), this::home);
    LinearLayout c = section(tr("Language and mode", "اللغة والوضع"));
    // The label names the other language, and a tap switches to it.
    c.addView(tag(button(en() ? "العربية" : "English", () -> ui("language", null, en() ? "ar" : "en")), "language"));
    final boolean dark = SharedTheme.dark(activity);
    // dark is read once when the page is built; the rebuild after a tap draws the next label.
    c.addView(tag(button(dark ? tr("Light mode", "الوضع الفاتح") : tr("Dark mode", "الوضع الداكن"), () -> ui("dark", !dark, null)), "dark"));
    LinearLayout themes = section(tr("Colour themes (Premium)", "ألوان الثيمات (بريميوم)"));
    // The check mark is given to the theme whose id matches the current palette.
    String chosen = Palette.current().id;
    for (final Palette.Theme theme : Palette.ALL)
      themes.addView(tag(button((en() ? theme.en : theme.ar) + (theme.id.equals(chosen) ? " ✓" : ""), () -> gated(() -> {
        // Choose, apply, then rebuild, so the dialog is made again with the new colours on this
        // page.
        Palette.choose(activity, theme.id); Palette.apply(activity, premium()); rebuild(this::settings);
      })), "theme:" + theme.id));
  }
  /** Writes shifti_ui_v1 (read by LegacyText and SharedTheme) and rebuilds the Workspace. */
  private void ui(String key, Boolean flag, String value) {
    // Written with commit(), which saves before returning, so rebuild() reads the new language or
    // mode.
    android.content.SharedPreferences.Editor e = activity.getSharedPreferences("shifti_ui_v1", Activity.MODE_PRIVATE).edit();
    (flag != null ? e.putBoolean(key, flag) : e.putString(key, value)).commit();
    // Rebuilding the whole dialog is needed because layout direction and theme are set only in
    // build().
    rebuild(this::settings);
  }
}
