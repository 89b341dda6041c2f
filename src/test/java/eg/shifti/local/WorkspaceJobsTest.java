package eg.shifti.local;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import eg.shifti.example.Screen1;

import static eg.shifti.TestScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Workspace's local jobs (home, records, export, backups, reminders, voice, settings, reports) as a user drives them. */
@RunWith(RobolectricTestRunner.class) @ConscryptMode(ConscryptMode.Mode.OFF)
public class WorkspaceJobsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static String today() { return RecordCore.day(System.currentTimeMillis()); }
  private static String text(String tag) { View v = find(tag); assertNotNull("no view tagged " + tag, v); return RecordCore.asciiDigits(((TextView) v).getText().toString()); }
  private static String get(Screen1 s, String tag) { return String.valueOf(s.TinyDB1.GetValue(tag, "")); }
  /** A finished past day, stored with the tags check-in / check-out write. */
  private static String seedDay(Screen1 s, int daysBack, int inHour, int outHour) {
    Calendar c = Calendar.getInstance(); c.add(Calendar.DATE, -daysBack); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
    c.set(Calendar.HOUR_OF_DAY, inHour); long in = c.getTimeInMillis(); c.set(Calendar.HOUR_OF_DAY, outHour); long out = c.getTimeInMillis();
    String d = RecordCore.day(in);
    s.TinyDB1.StoreValue(d + "check_in", RecordCore.stamp(in)); s.TinyDB1.StoreValue(d + "in_ms", in); s.TinyDB1.StoreValue(d + "day_ms", in);
    s.TinyDB1.StoreValue(d + "check_out", RecordCore.stamp(out)); s.TinyDB1.StoreValue(d + "out_ms", out); s.TinyDB1.StoreValue(d + "hours", (out - in) / 3600000.0);
    return d;
  }
  /** Sets the time on the newest time picker and presses its OK button. */
  private static void pickTime(int hour, int minute) {
    TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog(); d.updateTime(hour, minute);
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle();
  }
  private static String message(AlertDialog d) { return RecordCore.asciiDigits(String.valueOf(shadowOf(d).getMessage())); }
  private static int itemIndex(String part) {
    CharSequence[] items = shadowOf(alert()).getItems();
    for (int i = 0; i < items.length; i++) if (items[i].toString().contains(part)) return i;
    throw new AssertionError("no item " + part + " in " + Arrays.toString(items));
  }
  /** Waits for the file picker the screen started and answers it with this file. */
  private static void save(Screen1 s, File f) {
    await(() -> shadowOf(s).peekNextStartedActivityForResult() != null);
    pick(s, f);
  }
  /** Wipes the phone's attendance data and starts a new screen, as after reinstalling. */
  private static Screen1 freshScreen(Screen1 old) {
    old.getSharedPreferences("TinyDB1", Context.MODE_PRIVATE).edit().clear().commit();
    Screen1 s = start(); assertEquals("", get(s, today() + "check_in")); return s;
  }

  @Test public void homeCheckInAndOutWritesTodayAndRefusesRepeats() {
    Screen1 s = start();
    String day = today();
    tap("ws:check_out");
    assertTrue(text("ws:status").contains("سجل الحضور الأول"));
    assertEquals("", get(s, day + "check_out"));

    tap("ws:check_in");
    String in = get(s, day + "check_in");
    assertEquals(RecordCore.day(RecordCore.parseStamp(in)), day);
    assertTrue(text("ws:status").startsWith("تم تسجيل الحضور"));
    assertTrue(text("ws:today").contains("الانصراف لسه متسجلش"));
    tap("ws:check_in");
    assertTrue(text("ws:status").contains("الحضور متسجل النهارده بالفعل"));
    assertEquals(in, get(s, day + "check_in"));

    tap("ws:check_out");
    String out = get(s, day + "check_out");
    assertTrue(RecordCore.parseStamp(out) >= RecordCore.parseStamp(in));
    assertEquals((RecordCore.parseStamp(out) - RecordCore.parseStamp(in)) / 3600000.0, Double.parseDouble(get(s, day + "hours")), 1e-9);
    assertTrue(text("ws:today").contains("ساعات العمل"));
    tap("ws:check_out");
    assertTrue(text("ws:status").contains("الانصراف متسجل النهارده بالفعل"));
    assertEquals(out, get(s, day + "check_out"));

    assertTrue(text("ws:metric:days").endsWith(": 1"));
    assertTrue(text("ws:metric:week").endsWith(": 0"));
    assertTrue(text("ws:remaining").matches(".*: \u2066[0-9.\u066b]+\u2069"));
    tap("ws:records");
    String history = text("ws:history");
    assertTrue(history, history.contains(day + "\nحضور\n" + RecordCore.asciiDigits(ReportDisplay.stamp(in, false))));
    assertTrue(history, history.contains("انصراف\n" + RecordCore.asciiDigits(ReportDisplay.stamp(out, false))));
  }

  @Test public void historyFollowsThePickedPeriodAndItsStartDay() {
    Screen1 s = start();
    String old = seedDay(s, 70, 9, 17);
    tap("ws:records");
    assertFalse(text("ws:history").contains(old));

    tap("ws:pick_period");
    String first = "01/" + old.substring(3);     // periods start on day 1 until set otherwise
    choose(itemIndex(first + " - "));
    assertTrue(text("ws:history").startsWith("الفترة: " + first));
    assertTrue(text("ws:history").contains(old + "\nحضور"));

    tap("ws:period_start");
    choose(14);
    assertTrue(message(alert()).contains("يوم 15"));
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("15", get(s, "shifti_period_start_day_v1"));
    assertTrue(text("ws:history").matches("(?s)الفترة: 15/../.... - 14/../....\n.*"));   // back to the period holding today
    assertFalse(text("ws:history").contains(old));
  }

  @Test public void editPastRecordKeepsOriginalAndAuditAndCorrectsToday() throws Exception {
    Screen1 s = start();
    String day = seedDay(s, 3, 9, 17), in = get(s, day + "check_in"), out = get(s, day + "check_out");
    tap("ws:records");
    tap("ws:edit_past");
    choose(itemIndex(day));
    choose(1);                                   // departure before arrival is refused
    pickTime(8, 0);
    assertTrue(s.lastStatus.contains("الانصراف يجب ألا يسبق الحضور"));
    assertEquals(out, get(s, day + "check_out"));

    tap("ws:edit_past");
    choose(itemIndex(day));
    choose(0);
    pickTime(7, 30);
    assertTrue(message(alert()).contains(day + "  7:30"));
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(day + " 07:30:00", get(s, day + "check_in"));
    assertEquals(in, get(s, day + "original_check_in"));
    assertEquals(9.5, Double.parseDouble(get(s, day + "hours")), 1e-9);
    assertTrue(RecordCore.present(get(s, day + "edited_at")));
    JSONArray audit = new JSONArray(get(s, day + "audit_v1"));
    assertEquals(1, audit.length());
    assertEquals(in, audit.getJSONObject(0).getString("before"));
    assertEquals(day + " 07:30:00", audit.getJSONObject(0).getString("after"));
    tap("ws:edit_past");
    choose(itemIndex(day));
    choose(2);
    assertTrue(message(alert()).contains(day + "  9:00"));

    String t = today();                          // correct today: only an existing stamp, never a future time
    tap("ws:edit_out");
    pickTime(0, 0);
    assertTrue(s.lastStatus.contains("لا يوجد وقت مسجل لتعديله اليوم"));
    tap("ws:back");
    tap("ws:check_in");
    String todayIn = get(s, t + "check_in");
    tap("ws:records");
    tap("ws:edit_in");
    pickTime(0, 0);
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(t + " 00:00:00", get(s, t + "check_in"));
    assertEquals(todayIn, get(s, t + "original_check_in"));
  }

  /** Only Excel: Robolectric has no PdfDocument (its natives are missing), so the PDF export cannot run here. */
  @Test public void recordsExportToExcel() throws Exception {
    Screen1 s = start();
    String day = seedDay(s, 1, 9, 17);
    tap("ws:records");
    File xlsx = tmp.newFile("r.xlsx");
    tap("ws:export_excel");
    save(s, xlsx);
    String sheet = null;
    try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(xlsx.toPath()))) {
      for (ZipEntry e; (e = zip.getNextEntry()) != null; )
        if (e.getName().equals("xl/worksheets/sheet1.xml")) sheet = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
    }
    assertNotNull(sheet);
    assertTrue(sheet.contains(">" + day + "<") && sheet.contains("<v>8.00</v>"));

    tap("ws:export_excel");                      // a cancelled picker writes nothing
    ShadowActivity.IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
    shadowOf(s).receiveResult(started.intent, Activity.RESULT_CANCELED, null); idle();
    assertTrue(s.lastStatus.contains("تم إلغاء العملية"));
  }

  @Test public void backupsSnapshotJsonAndEncryptedRestoreOnlyMissingDays() throws Exception {
    Screen1 a = start();
    String day = today();
    tap("ws:check_in"); tap("ws:check_out");
    String in = get(a, day + "check_in"), out = get(a, day + "check_out");
    tap("ws:backups");
    tap("ws:create_backup");
    assertTrue(a.lastStatus.contains("manual_"));
    File json = tmp.newFile("b.json"), sealed = tmp.newFile("b.shifti");
    tap("ws:export_json");
    save(a, json);
    tap("ws:encrypted_export");
    field().setText("too short");
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(a.lastStatus.contains("أقل من 12"));
    assertNull(shadowOf(a).peekNextStartedActivityForResult());
    tap("ws:encrypted_export");
    field().setText("correct horse battery");
    press(DialogInterface.BUTTON_POSITIVE);
    save(a, sealed);
    assertFalse(new String(Files.readAllBytes(sealed.toPath()), StandardCharsets.ISO_8859_1).contains(in));

    Screen1 b = freshScreen(a);                  // local snapshot into an empty namespace
    tap("ws:backups"); tap("ws:local_snapshots");
    choose(itemIndex("manual_"));
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(in, get(b, day + "check_in"));
    assertEquals(out, get(b, day + "check_out"));

    Screen1 c = freshScreen(b);                  // plain file into an empty namespace
    tap("ws:backups"); tap("ws:restore_json");
    save(c, json);
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(in, get(c, day + "check_in"));
    assertEquals(out, get(c, day + "check_out"));

    Screen1 d = freshScreen(c);                  // encrypted: wrong passphrase refused, right one restores
    tap("ws:backups"); tap("ws:encrypted_restore");
    save(d, sealed);
    field().setText("wrong horse battery");
    press(DialogInterface.BUTTON_POSITIVE);
    await(() -> d.lastStatus.contains("عبارة المرور غير صحيحة"));
    assertEquals("", get(d, day + "check_in"));
    tap("ws:encrypted_restore");
    save(d, sealed);
    field().setText("correct horse battery");
    press(DialogInterface.BUTTON_POSITIVE);
    await(() -> alert() != null && String.valueOf(shadowOf(alert()).getTitle()).contains("استعادة نسخة"));
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(in, get(d, day + "check_in"));
    assertEquals(out, get(d, day + "check_out"));

    Screen1 e = freshScreen(d);                  // a day already held keeps its own tags
    tap("ws:check_in");
    String own = get(e, day + "check_in");
    tap("ws:backups"); tap("ws:restore_json");
    save(e, json);
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(own, get(e, day + "check_in"));
    assertEquals("", get(e, day + "check_out"));
  }

  @Test public void reminderTimeSchedulesAndDisableCancels() {
    Screen1 s = start();
    tap("ws:reminders");
    tap("ws:reminder_pick");
    pickTime(7, 30);                             // no notification permission yet: asks for it
    assertEquals("7", get(s, "shifti_reminder_hour"));
    assertEquals("30", get(s, "shifti_reminder_minute"));
    assertTrue(s.lastStatus.contains("اسمح بالإشعارات"));
    assertNull(reminder(s));
    assertTrue(text("ws:reminder_time").endsWith("07:30"));

    shadowOf(s.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    tap("ws:background_schedule");
    ShadowAlarmManager.ScheduledAlarm alarm = reminder(s);
    assertNotNull(alarm);
    Calendar at = Calendar.getInstance(); at.setTimeInMillis(alarm.getTriggerAtMs());
    assertEquals(7, at.get(Calendar.HOUR_OF_DAY)); assertEquals(30, at.get(Calendar.MINUTE));
    assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
    assertTrue(s.lastStatus.contains("تمت جدولة"));

    tap("ws:background_disable");
    assertNull(reminder(s));
    assertTrue(s.lastStatus.contains("تم إلغاء إشعار الخلفية"));
    tap("ws:notification_status");
    assertTrue(s.lastStatus.startsWith("إذن الإشعارات متاح"));
  }
  private static ShadowAlarmManager.ScheduledAlarm reminder(Activity s) {
    for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) s.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
      PendingIntent p = a.operation;
      if (p != null && shadowOf(p).getRequestCode() == 7318) return a;
    }
    return null;
  }

  @Test public void languageAndDarkModeApplyToTheWorkspace() {
    Screen1 s = start();
    tap("ws:settings");
    tap("ws:language");
    assertTrue(LegacyText.english(s));
    assertEquals("العربية", text("ws:language"));
    tap("ws:back");
    assertEquals("Check in", text("ws:check_in"));
    assertTrue(text("ws:today").startsWith("No arrival recorded today."));
    tap("ws:check_out");
    assertEquals("Check in first.", text("ws:status"));

    assertTrue(SharedTheme.dark(s));
    tap("ws:settings");
    tap("ws:dark");
    assertFalse(SharedTheme.dark(s));
    assertEquals("Dark mode", text("ws:dark"));
  }

  /** Voice, reports and colour themes stay closed for a free account and open after the real 7-day trial. */
  @Test public void premiumJobsClosedUntilTrialThenVoiceChecksIn() {
    Screen1 s = start();
    tap("ws:account");
    signUp();
    back();                                      // close the panel's home
    tap("ws:reports");
    assertTrue(text("ws:status").contains("الميزة دي للبريميوم"));
    assertNull(find("ws:chart_daily"));
    closePremiumPage();
    tap("ws:settings");
    tap("ws:theme:ruby");
    closePremiumPage();
    assertEquals("turquoise", Palette.chosen(s));
    tap("ws:back");
    tap("ws:voice");
    assertNull(shadowOf(s).peekNextStartedActivityForResult());
    await(() -> byText("ابدأ تجربة 7 أيام") != null);
    byText("ابدأ تجربة 7 أيام").performClick();
    await(() -> byText("التجربة المجانية شغالة") != null);
    back(); back();

    tap("ws:voice");
    assertTrue(text("ws:status").startsWith("قول أمر واحد"));
    hear(s, "سجل حضور");
    assertTrue(RecordCore.present(get(s, today() + "check_in")));
    assertTrue(text("ws:status").startsWith("تم تسجيل الحضور"));
    tap("ws:voice");
    hear(s, "blah blah");
    assertTrue(text("ws:status").startsWith("مفهمتش الأمر"));

    tap("ws:reports");
    assertNotNull(find("ws:chart_daily"));
    tap("ws:back");
    tap("ws:settings");
    tap("ws:theme:ruby");
    assertEquals("ruby", Palette.current().id);
    assertTrue(text("ws:theme:ruby").endsWith("✓"));
  }
  private static void hear(Screen1 s, String words) {
    ShadowActivity.IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
    shadowOf(s).receiveResult(started.intent, Activity.RESULT_OK,
        new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(words))));
    idle();
  }
  /** Signs up a new account in the login form and names its profile; the panel then shows. */
  private static void signUp() {
    List<EditText> fields = all(EditText.class, null);
    fields.get(0).setText("ws" + System.nanoTime() + "@shifti.test"); fields.get(1).setText("secret123");
    byText("إنشاء حساب مجاني").performClick();
    await(() -> alert() != null && alert().getButton(DialogInterface.BUTTON_POSITIVE) != null
        && "حفظ الاسم".contentEquals(alert().getButton(DialogInterface.BUTTON_POSITIVE).getText()));
    field().setText("Tester");
    press(DialogInterface.BUTTON_POSITIVE);
    await(() -> byText("تسجيل الخروج") != null);
  }
  /** The gated tap opened the panel on its premium page: wait for it, then back to the Workspace. */
  private static void closePremiumPage() {
    await(() -> byText("ابدأ تجربة 7 أيام") != null);
    back(); back();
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
  /** Views of a type (with exactly this text, unless null) in the newest showing dialog holding any, in layout order. */
  private static <V extends View> List<V> all(Class<V> type, String text) {
    List<V> out = new ArrayList<>(); List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0 && out.isEmpty(); i--)
      if (shown.get(i).isShowing() && shown.get(i).getWindow() != null) collect(shown.get(i).getWindow().getDecorView(), type, text, out);
    return out;
  }
  private static EditText field() { List<EditText> v = all(EditText.class, null); assertFalse(v.isEmpty()); return v.get(0); }
  private static TextView byText(String text) { List<TextView> v = all(TextView.class, text); return v.isEmpty() ? null : v.get(0); }
  private static <V extends View> void collect(View v, Class<V> type, String part, List<V> out) {
    if (type.isInstance(v) && (part == null || ((TextView) v).getText().toString().equals(part))) out.add(type.cast(v));
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, part, out);
  }
}
