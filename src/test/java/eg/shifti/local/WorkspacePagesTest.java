/*
 * Drives each Workspace page of the example screen under Robolectric as a user would: tapping
 * tagged views, typing into fields and reading back page texts, the status line and what the page
 * classes store. Each test begins with a fresh screen from start(). Results are checked both on
 * screen and through static readers such as Money.rate, SalaryStore.load and DayCheck.enabled.
 * Alarms are found in the shadow AlarmManager by the scheme of their saved intent, and salary
 * exports are checked in files made by the temporary folder rule.
 */
package eg.shifti.local;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import eg.shifti.example.Screen1;

import static eg.shifti.TestScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Workspace's pages (money, appointments, habits and moods, salary, end-of-day check, vault) as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class WorkspacePagesTest {
  /**
   * Gives the salary test fresh files for the PDF and Excel exports; JUnit deletes the folder
   * after each test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Entries show in the list and the month's totals, removal takes one out, a bad amount changes nothing, the rate prices the month's hours. */
  @Test public void moneyEntriesTotalsAndHourlyRate() {
    Screen1 s = start();
    // The seeded day is kept as text to match the date shown on each money entry, and its hours
    // are the 8 that the rate prices later.
    String day = seedDay(s, 0, 8, 16);
    tap("ws:money");
    assertTrue(text("wp:money:earnings").startsWith("حدد أجر الساعة"));
    type("wp:money:amount", "250.5"); type("wp:money:category", "food"); tap("wp:money:expense");
    type("wp:money:amount", "1000"); tap("wp:money:income");
    // Worked totals: 1,000 income minus 250.50 expense leaves 749.50; a whole amount shows without
    // decimals and the others with two, with a thousands comma.
    String both = "الدخل: 1,000 ج\nالمصروف: 250.50 ج\nالباقي: 749.50 ج";
    assertEquals(both, text("wp:money:totals"));
    assertEquals(2, count("wp:money:remove"));
    assertNotNull(byText("− 250.50 ج · food · " + day));

    // Three decimal places are refused just like zero below, and neither changes the totals or the
    // row count.
    type("wp:money:amount", "12.345"); tap("wp:money:expense");
    assertEquals("اكتب مبلغ صحيح أكبر من صفر. مفيش حاجة اتغيرت.", text("ws:status"));
    type("wp:money:amount", "0"); tap("wp:money:income");
    assertTrue(text("ws:status").startsWith("اكتب مبلغ صحيح"));
    assertEquals(both, text("wp:money:totals"));
    assertEquals(2, count("wp:money:remove"));

    tap("wp:money:remove");                      // the newest: the income
    // With the income gone the balance is 0 − 250.50, shown as a negative remainder.
    assertEquals("الدخل: 0 ج\nالمصروف: 250.50 ج\nالباقي: -250.50 ج", text("wp:money:totals"));
    assertEquals(1, count("wp:money:remove"));

    // A positive width shows the rate field is laid out with a size, not merely present in the
    // tree.
    assertTrue(find("wp:money:rate").getWidth() > 0);
    type("wp:money:rate", "50"); tap("wp:money:rate_save");
    // 8 hours at 50 an hour gives 400; the hour count sits between the Unicode left-to-right
    // isolate and pop directional isolate marks so it keeps its direction inside the Arabic text.
    assertEquals("ساعات الشهر ده: \u20668\u2069\nالأتعاب: 400 ج", text("wp:money:earnings"));
    type("wp:money:rate", "x"); tap("wp:money:rate_save");
    assertTrue(text("ws:status").endsWith("مفيش حاجة اتغيرت."));
    // The typed 50 is held as 5000, a factor of a hundred, and the refused x leaves it there.
    assertEquals(5000, Money.rate(s));
  }

  /** An appointment for tomorrow is listed with its alarm; a past time is refused; removal drops both. */
  @Test public void appointmentAlarmSetRefusedAndRemoved() {
    Screen1 s = start();
    // Tomorrow at exactly 09:00:00.000, the moment the add is expected to use when nothing has
    // been picked, since the alarm time is compared to the millisecond.
    Calendar t = Calendar.getInstance(); t.add(Calendar.DATE, 1); t.set(Calendar.HOUR_OF_DAY, 9); t.set(Calendar.MINUTE, 0); t.set(Calendar.SECOND, 0); t.set(Calendar.MILLISECOND, 0);
    tap("ws:appointments");
    assertNotNull(byText("مفيش مواعيد."));
    type("wp:appt:title", "Dentist"); tap("wp:appt:add");
    assertEquals("اتحفظ واتظبط التنبيه بتاعه.", text("ws:status"));
    assertNotNull(byText("Dentist\n" + RecordCore.day(t.getTimeInMillis())));
    assertEquals(t.getTimeInMillis(), alarmAt(s, "shifti-appt"));

    // Yesterday, with 10:00 picked below, is before now, so that add must be refused.
    Calendar y = Calendar.getInstance(); y.add(Calendar.DATE, -1);
    tap("wp:appt:pick");
    DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
    date.updateDate(y.get(Calendar.YEAR), y.get(Calendar.MONTH), y.get(Calendar.DATE));
    // The dialog's OK button is clicked and the looper run so the page has the chosen date before
    // the time is picked.
    date.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle();
    pickTime(10, 0);
    assertTrue(text("wp:appt:when").contains(RecordCore.day(y.getTimeInMillis())));
    type("wp:appt:title", "Late"); tap("wp:appt:add");
    assertEquals("الوقت ده عدى. اختار وقت بعده. مفيش حاجة اتغيرت.", text("ws:status"));
    // Only the first appointment is still listed and the refused title never appears.
    assertEquals(1, count("wp:appt:remove"));
    assertNull(byText("Late\n"));

    tap("wp:appt:remove");
    assertNotNull(byText("مفيش مواعيد."));
    // Removal cancels the alarm as well, so no alarm with the appointment scheme is left.
    assertEquals(0, alarmAt(s, "shifti-appt"));
  }

  /** A habit marked today has a streak of 1 (and 0 again when unmarked); today's mood shows with its note. */
  @Test public void habitStreakAndTodaysMood() {
    start();
    tap("ws:life");
    type("wp:life:habit", "Read"); tap("wp:life:add");
    assertEquals("Read", text("wp:life:habit_name"));
    // A new habit starts with no streak and none of the last seven days marked.
    assertEquals("أيام متتالية: 0 · آخر 7 أيام: 0/7", text("wp:life:streak"));
    tap("wp:life:toggle");
    assertEquals("أيام متتالية: 1 · آخر 7 أيام: 1/7", text("wp:life:streak"));
    // A second toggle unmarks today, bringing both counts back to zero.
    tap("wp:life:toggle");
    assertEquals("أيام متتالية: 0 · آخر 7 أيام: 0/7", text("wp:life:streak"));

    assertTrue(text("wp:life:mood").startsWith("لسه متسجلش"));
    type("wp:life:mood_note", "calm"); tap("wp:life:mood4");
    assertEquals("4/5 · calm", text("wp:life:mood"));
    // The mood also shows in the dated list, labelled with SalaryReport.d of today's value from
    // SalaryStore.today.
    assertNotNull(byText(SalaryReport.d(SalaryStore.today(System.currentTimeMillis())) + ": 4/5 · calm"));
  }

  /**
   * The salary export is premium; with the trial it asks for pay first, then a pay step and target
   * give the statement as PDF, and as Excel (a branch of its own, and the one whose cells can be read).
   */
  @Test public void salarySettingsFeedThePremiumSalaryExport() throws Exception {
    Screen1 s = start();
    signUp("Tester"); back();
    tap("ws:records");
    trial("ws:export_salary_pdf");
    tap("ws:export_salary_pdf");
    assertEquals("ضيف مرتبك من إعدادات المرتب الأول.", s.lastStatus);
    // With no pay saved the export stops at a status and starts no file picker.
    assertNull(shadowOf(s).peekNextStartedActivityForResult());

    tap("ws:back"); tap("ws:salary");
    assertNotNull(byText("لسه مفيش مرتب متسجل."));
    type("wp:salary:step_amount", "6000"); tap("wp:salary:add_step");
    // The step is dated the first of the previous month, which is the date the listed row shows.
    Calendar first = Calendar.getInstance(); first.set(Calendar.DATE, 1); first.add(Calendar.MONTH, -1);
    assertNotNull(byText("من " + RecordCore.day(first.getTimeInMillis()) + ": 6,000 ج"));
    // Each salary setting field must be laid out with a width; the failure message names the field
    // that is not.
    for (String f : new String[] {"target", "ot_rate", "ot_mult", "off_mult"}) assertTrue(f, find("wp:salary:" + f).getWidth() > 0);
    type("wp:salary:target", "25"); tap("wp:salary:target_save");
    assertTrue(text("ws:status").startsWith("ساعات اليوم لازم أكبر من 0"));
    // After 25 hours a day is refused, 7 is saved and read back as the double 7.0 from the stored
    // settings.
    type("wp:salary:target", "7"); tap("wp:salary:target_save");
    assertEquals("7", text("wp:salary:target"));
    assertEquals(7.0, SalaryStore.load(s).targetHours, 0);

    tap("ws:back"); tap("ws:records"); tap("ws:export_salary_pdf");
    File pdf = tmp.newFile("salary.pdf"), xlsx = tmp.newFile("salary.xlsx");
    // The suggested file title carries a number between the name and the extension.
    assertTrue(pick(s, pdf).getStringExtra(Intent.EXTRA_TITLE).matches("Shifti-salary-[0-9]+\\.pdf"));
    assertEquals("تم حفظ ملف التصدير في المكان الذي اخترته", s.lastStatus);
    // ISO-8859-1 maps each byte to one character, so the binary PDF can be matched as text; the
    // pattern needs the PDF header and a page count of at least one.
    assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).matches("(?s)%PDF.*/Count [1-9].*"));
    // Cleared so the next check proves the Excel export set the status itself and not the earlier
    // PDF one.
    s.lastStatus = "";
    tap("ws:export_salary_xlsx");
    assertTrue(pick(s, xlsx).getStringExtra(Intent.EXTRA_TITLE).matches("Shifti-salary-[0-9]+\\.xlsx"));
    assertEquals("تم حفظ ملف التصدير في المكان الذي اخترته", s.lastStatus);
    // An .xlsx file is a zip, so the first worksheet's XML is read out of it to check cell text.
    String sheet = entry(xlsx, "xl/worksheets/sheet1.xml");
    assertTrue(sheet, sheet.contains(">شِفتي، كشف المرتب<") && sheet.contains(">مرتب شهري<") && sheet.contains(">الصافي لحد دلوقتي<"));
    // The basic-pay label must be followed by a cell holding digits, separators and the currency
    // sign.
    assertTrue(sheet, sheet.matches("(?s).*>الأساسي<.*?>[0-9,.]+ ج<.*"));
  }

  /** A start sets the 9 PM check once, and none while the switch is off; the switch cancels and schedules it; a check-in is mirrored for it. */
  @Test public void dayCheckScheduleAndMirroredCheckIn() {
    // Today's 21:00, moved to tomorrow when that moment is now or already past, is where the check
    // alarm must be set.
    Calendar nine = Calendar.getInstance(); nine.set(Calendar.HOUR_OF_DAY, 21); nine.set(Calendar.MINUTE, 0); nine.set(Calendar.SECOND, 0); nine.set(Calendar.MILLISECOND, 0);
    if (nine.getTimeInMillis() <= System.currentTimeMillis()) nine.add(Calendar.DATE, 1);
    Screen1 s = start();
    assertEquals(nine.getTimeInMillis(), alarmAt(s, "shifti-daycheck"));
    tap("ws:day_check");
    tap("wp:daycheck:switch");
    assertFalse(DayCheck.enabled(s));
    assertEquals(0, alarmAt(s, "shifti-daycheck"));
    // A restart while the switch is off must not schedule the check again.
    start();
    assertEquals(0, alarmAt(s, "shifti-daycheck"));
    tap("ws:day_check");
    tap("wp:daycheck:switch");
    assertTrue(DayCheck.enabled(s));
    assertEquals(nine.getTimeInMillis(), alarmAt(s, "shifti-daycheck"));
    // Another start with the check already set must leave exactly one alarm for this scheme, not
    // two.
    start();
    assertEquals(1, shadowOf((AlarmManager) s.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
        .filter(a -> a.operation != null && "shifti-daycheck".equals(shadowOf(a.operation).getSavedIntent().getScheme())).count());

    tap("ws:check_in");
    // The check-in is mirrored into the DayCheck preferences as today's day text under last_in.
    assertEquals(RecordCore.day(System.currentTimeMillis()), s.getSharedPreferences(DayCheck.PREFS, Context.MODE_PRIVATE).getString("last_in", ""));
  }

  /** Closed without premium; PIN entered twice, items kept across lock and unlock, five wrong PINs wait, erase starts over. */
  @Test public void vaultPinItemsLockoutAndErase() {
    Screen1 s = start();
    signUp("Tester"); back();
    trial("ws:vault");
    tap("ws:vault");
    // Mismatched PINs are refused before any vault is set up.
    type("wp:vault:pin", "123456"); type("wp:vault:pin2", "123450"); tap("wp:vault:setup");
    assertEquals("الرقمين مش زي بعض. مفيش حاجة اتغيرت.", text("ws:status"));
    type("wp:vault:pin2", "123456"); tap("wp:vault:setup");
    // Setup answers later, so the test waits until the open vault's title field appears.
    await(() -> find("wp:vault:title") != null);
    assertEquals("الخزنة جاهزة.", text("ws:status"));
    type("wp:vault:title", "Bank"); type("wp:vault:body", "branch 12"); tap("wp:vault:save_note");
    type("wp:vault:title", "Card"); type("wp:vault:body", "4321"); tap("wp:vault:save_secret");
    tap("wp:vault:lock");
    assertNull(byText("Bank"));
    unlock("123456");
    assertNotNull(find("wp:vault:lock"));
    // The note's body is shown while the secret's body stays hidden behind its label until
    // revealed.
    assertNotNull(byText("Card (سر)")); assertNotNull(byText("branch 12")); assertNull(byText("4321"));
    tap("wp:vault:reveal");
    assertNotNull(byText("4321"));

    tap("wp:vault:lock");
    // The first four wrong PINs each report the attempts left, counting from 4 down to 1.
    for (int left = 4; left >= 1; left--) { unlock("000000"); assertEquals("الرقم السري غلط. المحاولات الباقية قبل الانتظار: " + left, text("ws:status")); }
    unlock("000000");
    // The fifth starts a 30-second wait; 29 is accepted in case a second passes before the status
    // is written.
    assertTrue(text("ws:status").matches("محاولات غلط كتير\\. استنى (30|29) ثانية\\."));
    assertNotNull(find("wp:vault:wait"));
    // During the wait even the right PIN does not open the vault.
    unlock("123456");
    assertNull(find("wp:vault:lock"));

    tap("wp:vault:forgot");
    // Confirms the erase dialog; the vault returns to first setup, which shows the second PIN
    // field.
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("الخزنة اتمسحت.", text("ws:status"));
    assertNotNull(find("wp:vault:pin2"));
    type("wp:vault:pin", "654321"); type("wp:vault:pin2", "654321"); tap("wp:vault:setup");
    await(() -> find("wp:vault:title") != null);
    // A new PIN opens a vault holding none of the old items.
    assertNotNull(byText("الخزنة فاضية."));
  }

  // ---- helpers ----
  /** Types a PIN on the locked vault and waits for the answer. */
  private static void unlock(String pin) {
    // Waits until the vault opens or the status leaves the waiting text, which covers both success
    // and refusal.
    type("wp:vault:pin", pin); tap("wp:vault:unlock");
    await(() -> find("wp:vault:lock") != null || !text("ws:status").equals("استنى شوية…"));
  }
  /**
   * Counts the views whose tag equals the given one; for the remove tags this is the number of
   * listed rows.
   */
  private static int count(String tag) { return views(v -> tag.equals(v.getTag()), true).size(); }
  /** When the alarm whose intent has this scheme goes off, 0 when none is set. */
  private static long alarmAt(Context c, String scheme) {
    // Matches alarms by the scheme of the intent saved in their PendingIntent.
    ShadowAlarmManager.ScheduledAlarm a = alarm(c, p -> scheme.equals(shadowOf(p).getSavedIntent().getScheme()));
    return a == null ? 0 : a.triggerAtTime;
  }
}
