package eg.shifti.local;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import eg.shifti.example.Screen1;

import static eg.shifti.TestScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Workspace's pages (money, appointments, habits and moods, salary, end-of-day check, vault) as a
 * user drives them. Conscrypt is off: the stand-in server and the clients use the JDK's TLS.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WorkspacePagesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** L9: entries show in the list and the month's totals, removal takes one out, a bad amount changes nothing, the rate prices the month's hours. */
  @Test public void moneyEntriesTotalsAndHourlyRate() {
    Screen1 s = start();
    Calendar c = Calendar.getInstance(); c.set(Calendar.HOUR_OF_DAY, 8); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
    long in = c.getTimeInMillis(), out = in + 8 * 3600000L; String day = RecordCore.day(in);
    s.TinyDB1.StoreValue(day + "check_in", RecordCore.stamp(in)); s.TinyDB1.StoreValue(day + "in_ms", in); s.TinyDB1.StoreValue(day + "day_ms", in);
    s.TinyDB1.StoreValue(day + "check_out", RecordCore.stamp(out)); s.TinyDB1.StoreValue(day + "out_ms", out); s.TinyDB1.StoreValue(day + "hours", 8.0);
    tap("ws:money");
    assertTrue(str("wp:money:earnings").startsWith("حدد أجر الساعة"));
    type("wp:money:amount", "250.5"); type("wp:money:category", "food"); tap("wp:money:expense");
    type("wp:money:amount", "1000"); tap("wp:money:income");
    String both = "الدخل: 1,000 ج\nالمصروف: 250.50 ج\nالباقي: 749.50 ج";
    assertEquals(both, str("wp:money:totals"));
    assertEquals(2, count("wp:money:remove"));
    assertNotNull(byText("− 250.50 ج · food · " + day));

    type("wp:money:amount", "12.345"); tap("wp:money:expense");
    assertEquals("اكتب مبلغ صحيح أكبر من صفر. مفيش حاجة اتغيرت.", str("ws:status"));
    type("wp:money:amount", "0"); tap("wp:money:income");
    assertTrue(str("ws:status").startsWith("اكتب مبلغ صحيح"));
    assertEquals(both, str("wp:money:totals"));
    assertEquals(2, count("wp:money:remove"));

    tap("wp:money:remove");                      // the newest: the income
    assertEquals("الدخل: 0 ج\nالمصروف: 250.50 ج\nالباقي: -250.50 ج", str("wp:money:totals"));
    assertEquals(1, count("wp:money:remove"));

    type("wp:money:rate", "50"); tap("wp:money:rate_save");
    assertEquals("ساعات الشهر ده: \u20668\u2069\nالأتعاب: 400 ج", str("wp:money:earnings"));
    type("wp:money:rate", "x"); tap("wp:money:rate_save");
    assertTrue(str("ws:status").endsWith("مفيش حاجة اتغيرت."));
    assertEquals(5000, Money.rate(s));
  }

  /** L10: an appointment for tomorrow is listed with its alarm; a past time is refused; removal drops both. */
  @Test public void appointmentAlarmSetRefusedAndRemoved() {
    Screen1 s = start();
    Calendar t = Calendar.getInstance(); t.add(Calendar.DATE, 1); t.set(Calendar.HOUR_OF_DAY, 9); t.set(Calendar.MINUTE, 0); t.set(Calendar.SECOND, 0); t.set(Calendar.MILLISECOND, 0);
    tap("ws:appointments");
    assertNotNull(byText("مفيش مواعيد."));
    type("wp:appt:title", "Dentist"); tap("wp:appt:add");
    assertEquals("اتحفظ واتظبط التنبيه بتاعه.", str("ws:status"));
    assertNotNull(byText("Dentist\n" + RecordCore.day(t.getTimeInMillis())));
    assertEquals(t.getTimeInMillis(), alarm(s, "shifti-appt"));

    Calendar y = Calendar.getInstance(); y.add(Calendar.DATE, -1);
    tap("wp:appt:pick");
    DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
    date.updateDate(y.get(Calendar.YEAR), y.get(Calendar.MONTH), y.get(Calendar.DATE));
    date.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle();
    TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
    time.updateTime(10, 0); time.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle();
    assertTrue(str("wp:appt:when").contains(RecordCore.day(y.getTimeInMillis())));
    type("wp:appt:title", "Late"); tap("wp:appt:add");
    assertEquals("الوقت ده عدى. اختار وقت بعده. مفيش حاجة اتغيرت.", str("ws:status"));
    assertEquals(1, count("wp:appt:remove"));
    assertNull(byText("Late\n"));

    tap("wp:appt:remove");
    assertNotNull(byText("مفيش مواعيد."));
    assertEquals(0, alarm(s, "shifti-appt"));
  }

  /** L11: a habit marked today has a streak of 1 (and 0 again when unmarked); today's mood shows with its note. */
  @Test public void habitStreakAndTodaysMood() {
    start();
    tap("ws:life");
    type("wp:life:habit", "Read"); tap("wp:life:add");
    assertEquals("Read", str("wp:life:habit_name"));
    assertEquals("أيام متتالية: 0 · آخر 7 أيام: 0/7", str("wp:life:streak"));
    tap("wp:life:toggle");
    assertEquals("أيام متتالية: 1 · آخر 7 أيام: 1/7", str("wp:life:streak"));
    tap("wp:life:toggle");
    assertEquals("أيام متتالية: 0 · آخر 7 أيام: 0/7", str("wp:life:streak"));

    assertTrue(str("wp:life:mood").startsWith("لسه متسجلش"));
    type("wp:life:mood_note", "calm"); tap("wp:life:mood4");
    assertEquals("4/5 · calm", str("wp:life:mood"));
    assertNotNull(byText(SalaryReport.d(SalaryStore.today(System.currentTimeMillis())) + ": 4/5 · calm"));
  }

  /**
   * L5: the salary export is premium; with the trial it asks for pay first, then a pay step and target
   * give the statement. It is read from the Excel export: PdfDocument draws nothing under Robolectric.
   */
  @Test public void salarySettingsFeedThePremiumSalaryExport() throws Exception {
    Screen1 s = start();
    tap("ws:records");
    trial(s, "ws:export_salary_pdf");
    tap("ws:export_salary_pdf");
    assertEquals("ضيف مرتبك من إعدادات المرتب الأول.", s.lastStatus);
    assertNull(shadowOf(s).peekNextStartedActivityForResult());

    tap("ws:back"); tap("ws:salary");
    assertNotNull(byText("لسه مفيش مرتب متسجل."));
    type("wp:salary:step_amount", "6000"); tap("wp:salary:add_step");
    Calendar first = Calendar.getInstance(); first.set(Calendar.DATE, 1); first.add(Calendar.MONTH, -1);
    assertNotNull(byText("من " + RecordCore.day(first.getTimeInMillis()) + ": 6,000 ج"));
    type("wp:salary:target", "25"); tap("wp:salary:target_save");
    assertTrue(str("ws:status").startsWith("ساعات اليوم لازم أكبر من 0"));
    type("wp:salary:target", "7"); tap("wp:salary:target_save");
    assertEquals("7", str("wp:salary:target"));
    assertEquals(7.0, SalaryStore.load(s).targetHours, 0);

    tap("ws:back"); tap("ws:records"); tap("ws:export_salary_xlsx");
    File xlsx = tmp.newFile("salary.xlsx");
    await(() -> shadowOf(s).peekNextStartedActivityForResult() != null);
    Intent picker = pick(s, xlsx);
    assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).startsWith("Shifti-salary-"));
    assertEquals("تم حفظ ملف التصدير في المكان الذي اخترته", s.lastStatus);
    String sheet = entry(xlsx, "xl/worksheets/sheet1.xml");
    assertTrue(sheet, sheet.contains(">شِفتي، كشف المرتب<") && sheet.contains(">مرتب شهري<") && sheet.contains(">الصافي لحد دلوقتي<"));
    assertTrue(sheet, sheet.matches("(?s).*>الأساسي<.*?>[0-9,.]+ ج<.*"));
  }

  /** L7: the switch cancels and schedules the 9 PM check; a check-in is mirrored for it. */
  @Test public void dayCheckScheduleAndMirroredCheckIn() {
    Screen1 s = start();
    tap("ws:day_check");
    Calendar nine = Calendar.getInstance(); nine.set(Calendar.HOUR_OF_DAY, 21); nine.set(Calendar.MINUTE, 0); nine.set(Calendar.SECOND, 0); nine.set(Calendar.MILLISECOND, 0);
    if (nine.getTimeInMillis() <= System.currentTimeMillis()) nine.add(Calendar.DATE, 1);
    tap("wp:daycheck:switch");
    assertFalse(DayCheck.enabled(s));
    assertEquals(0, alarm(s, "shifti-daycheck"));
    tap("wp:daycheck:switch");
    assertTrue(DayCheck.enabled(s));
    assertEquals(nine.getTimeInMillis(), alarm(s, "shifti-daycheck"));

    tap("ws:back"); tap("ws:check_in");
    assertEquals(RecordCore.day(System.currentTimeMillis()), s.getSharedPreferences(DayCheck.P, Context.MODE_PRIVATE).getString("last_in", ""));
  }

  /** L12: closed without premium; PIN entered twice, items kept across lock and unlock, five wrong PINs wait, erase starts over. */
  @Test public void vaultPinItemsLockoutAndErase() {
    Screen1 s = start();
    trial(s, "ws:vault");
    tap("ws:vault");
    type("wp:vault:pin", "123456"); type("wp:vault:pin2", "123450"); tap("wp:vault:setup");
    assertEquals("الرقمين مش زي بعض. مفيش حاجة اتغيرت.", str("ws:status"));
    type("wp:vault:pin2", "123456"); tap("wp:vault:setup");
    await(() -> find("wp:vault:title") != null);
    assertEquals("الخزنة جاهزة.", str("ws:status"));
    type("wp:vault:title", "Bank"); type("wp:vault:body", "branch 12"); tap("wp:vault:save_note");
    type("wp:vault:title", "Card"); type("wp:vault:body", "4321"); tap("wp:vault:save_secret");
    tap("wp:vault:lock");
    assertNull(byText("Bank"));
    unlock("123456");
    assertNotNull(find("wp:vault:lock"));
    assertNotNull(byText("Card (سر)")); assertNotNull(byText("branch 12")); assertNull(byText("4321"));
    tap("wp:vault:reveal");
    assertNotNull(byText("4321"));

    tap("wp:vault:lock");
    for (int left = 4; left >= 1; left--) { unlock("000000"); assertEquals("الرقم السري غلط. المحاولات الباقية قبل الانتظار: " + left, str("ws:status")); }
    unlock("000000");
    assertTrue(str("ws:status").matches("محاولات غلط كتير\\. استنى (30|29) ثانية\\."));
    assertNotNull(find("wp:vault:wait"));
    unlock("123456");
    assertNull(find("wp:vault:lock"));

    tap("wp:vault:forgot");
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("الخزنة اتمسحت.", str("ws:status"));
    assertNotNull(find("wp:vault:pin2"));
    type("wp:vault:pin", "654321"); type("wp:vault:pin2", "654321"); tap("wp:vault:setup");
    await(() -> find("wp:vault:title") != null);
    assertNotNull(byText("الخزنة فاضية."));
  }

  // ---- helpers ----
  /**
   * Premium through the real trial: signs a new account up (OnlineTools1.Open() → login form → sign
   * up → profile name), checks that the gated tap only offers the premium page, starts the 7-day
   * trial there and closes the panel, back on the Workspace.
   */
  private static void trial(Screen1 s, String gated) {
    s.OnlineTools1.Open(); idle();
    List<EditText> fields = all(EditText.class);
    fields.get(0).setText("wp" + System.nanoTime() + "@shifti.test"); fields.get(1).setText("secret123");
    byText("إنشاء حساب مجاني").performClick(); idle();
    await(() -> alert() != null && "حفظ الاسم".contentEquals(alert().getButton(DialogInterface.BUTTON_POSITIVE).getText()));
    all(EditText.class).get(0).setText("Tester");
    press(DialogInterface.BUTTON_POSITIVE);
    await(() -> byText("تسجيل الخروج") != null);
    back();
    tap(gated);
    assertTrue(str("ws:status").startsWith("الميزة دي للبريميوم"));
    await(() -> byText("ابدأ تجربة 7 أيام") != null);
    byText("ابدأ تجربة 7 أيام").performClick();
    await(() -> byText("التجربة المجانية شغالة") != null);
    back(); back();
  }
  /** The text of one entry of a zip file. */
  private static String entry(File zip, String name) throws Exception {
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) if (e.getName().equals(name)) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    throw new AssertionError("no " + name + " in " + zip);
  }
  /** Types a PIN on the locked vault and waits for the answer. */
  private static void unlock(String pin) {
    type("wp:vault:pin", pin); tap("wp:vault:unlock");
    await(() -> find("wp:vault:lock") != null || !str("ws:status").equals("استنى شوية…"));
  }
  /** The text of a tagged view, with Latin digits and decimal point. */
  private static String str(String tag) {
    View v = find(tag); assertNotNull("no view tagged " + tag, v);
    return RecordCore.asciiDigits(((TextView) v).getText().toString()).replace('\u066B', '.');
  }
  private static void type(String tag, String value) { View v = find(tag); assertNotNull("no view tagged " + tag, v); ((EditText) v).setText(value); }
  private static int count(String tag) { int n = 0; for (View v : all(View.class)) if (tag.equals(v.getTag())) n++; return n; }
  /** The newest showing view whose text (Latin digits) holds this, or null. */
  private static TextView byText(String part) {
    for (TextView v : all(TextView.class)) if (RecordCore.asciiDigits(v.getText().toString()).replace('\u066B', '.').contains(part)) return v;
    return null;
  }
  /** Views of a type in the newest showing dialog, in layout order. */
  private static <V extends View> List<V> all(Class<V> type) {
    List<V> out = new ArrayList<>(); List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0 && out.isEmpty(); i--)
      if (shown.get(i).isShowing() && shown.get(i).getWindow() != null) collect(shown.get(i).getWindow().getDecorView(), type, out);
    return out;
  }
  private static <V extends View> void collect(View v, Class<V> type, List<V> out) {
    if (type.isInstance(v)) out.add(type.cast(v));
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
  }
  /** The system back key on the newest showing dialog. */
  private static void back() {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) {
      shown.get(i).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      shown.get(i).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      idle(); return;
    }
  }
  /** When the alarm whose intent has this scheme goes off, 0 when none is set. */
  private static long alarm(Context c, String scheme) {
    for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
      if (a.operation != null && scheme.equals(shadowOf(a.operation).getSavedIntent().getScheme())) return a.triggerAtTime;
    return 0;
  }
}
