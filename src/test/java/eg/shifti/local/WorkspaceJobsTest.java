/*
 * Drives Screen1's Workspace as a user would, through TestScreen's helpers: taps by view tag,
 * answers to dialogs, time pickers and file pickers, and speech results. Results are checked in
 * the raw tags of the TinyDB1 store and in the shown texts. Shown texts are read with Latin
 * digits, because the screen may show Arabic-Indic ones. Each test starts its own screen.
 * freshScreen wipes the TinyDB1 preferences and starts again, so each restore path writes into an
 * empty namespace. Tests that need a clock read the real time, so day keys come from today().
 */
package eg.shifti.local;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import eg.shifti.example.Screen1;

import static eg.shifti.TestScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Workspace's local jobs (home, records, export, backups, reminders, voice, settings, reports) as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceJobsTest {
  /**
   * Holds the files that the file pickers are answered with; JUnit deletes them after each test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Today's day key as RecordCore spells it, the prefix of every tag for today.
   */
  private static String today() { return RecordCore.day(System.currentTimeMillis()); }
  /**
   * Reads a raw tag with "" as the default, so a missing tag compares equal to "".
   */
  private static String get(Screen1 s, String tag) { return String.valueOf(s.TinyDB1.GetValue(tag, "")); }
  /**
   * The dialog's message with ASCII digits, so checks can match text such as "7:30".
   */
  private static String message(AlertDialog d) { return RecordCore.asciiDigits(String.valueOf(shadowOf(d).getMessage())); }
  /**
   * Index of the first item of the newest alert's list that holds part; fails with the whole list
   * when none does.
   */
  private static int itemIndex(String part) {
    CharSequence[] items = shadowOf(alert()).getItems();
    for (int i = 0; i < items.length; i++) if (items[i].toString().contains(part)) return i;
    throw new AssertionError("no item " + part + " in " + Arrays.toString(items));
  }
  /** Wipes the phone's attendance data and starts a new screen, as after reinstalling. */
  private static Screen1 freshScreen(Screen1 old) {
    // Clears the preferences file that TinyDB1 keeps, before the new screen loads it.
    old.getSharedPreferences("TinyDB1", Context.MODE_PRIVATE).edit().clear().commit();
    Screen1 s = start(); assertEquals("", get(s, today() + "check_in")); return s;
  }

  /**
   * Check-out before check-in is refused and writes nothing; a repeated check-in or check-out
   * leaves the first stamp as it was.
   */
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
    // The stored hours are the stamp difference in hours; for example, 09:00 to 17:00 gives 8.0.
    assertEquals((RecordCore.parseStamp(out) - RecordCore.parseStamp(in)) / 3600000.0, Double.parseDouble(get(s, day + "hours")), 1e-9);
    assertTrue(text("ws:today").contains("ساعات العمل"));
    tap("ws:check_out");
    assertTrue(text("ws:status").contains("الانصراف متسجل النهارده بالفعل"));
    assertEquals(out, get(s, day + "check_out"));

    // One day counted. The seconds between the two taps show as 0 hours for the week.
    assertTrue(text("ws:metric:days").endsWith(": 1"));
    assertTrue(text("ws:metric:week").endsWith(": 0"));
    // The remaining value sits between U+2066 and U+2069 isolate marks and may use the Arabic
    // decimal separator.
    assertTrue(text("ws:remaining").matches(".*: \u2066[0-9.\u066b]+\u2069"));
    tap("ws:records");
    String history = text("ws:history");
    // The history shows the day, then the arrival label, then the stamp as ReportDisplay.stamp
    // formats it, each on its own line.
    assertTrue(history, history.contains(day + "\nحضور\n" + RecordCore.asciiDigits(ReportDisplay.stamp(in, false))));
    assertTrue(history, history.contains("انصراف\n" + RecordCore.asciiDigits(ReportDisplay.stamp(out, false))));
  }

  @Test public void historyFollowsThePickedPeriodAndItsStartDay() {
    Screen1 s = start();
    // Seventy days back lies outside the period that holds today, so the records page first hides
    // it.
    String old = seedDay(s, 70, 9, 17);
    tap("ws:records");
    assertFalse(text("ws:history").contains(old));

    tap("ws:pick_period");
    // The seeded day with its "dd/" replaced by "01/"; for example, 12/01/2024 gives 01/01/2024 as
    // its period's first day.
    String first = "01/" + old.substring(3);     // periods start on day 1 until set otherwise
    choose(itemIndex(first + " - "));
    assertTrue(text("ws:history").startsWith("الفترة: " + first));
    assertTrue(text("ws:history").contains(old + "\nحضور"));

    tap("ws:period_start");
    // Item 14 is day 15, because the list starts at day 1.
    choose(14);
    assertTrue(message(alert()).contains("يوم 15"));
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("15", get(s, "shifti_period_start_day_v1"));
    assertTrue(text("ws:history").matches("(?s)الفترة: 15/../.... - 14/../....\n.*"));   // back to the period holding today
    assertFalse(text("ws:history").contains(old));
  }

  /**
   * Checks past-day edits: a check-out earlier than the check-in is refused, and an accepted edit
   * keeps the first stamp, recomputes the hours and logs an audit entry. Today can only be
   * corrected where a stamp exists.
   */
  @Test public void editPastRecordKeepsOriginalAndAuditAndCorrectsToday() throws Exception {
    Screen1 s = start();
    String day = seedDay(s, 3, 9, 17), in = get(s, day + "check_in"), out = get(s, day + "check_out");
    tap("ws:records");
    tap("ws:edit_past");
    choose(itemIndex(day));
    // Item 1 edits the check-out; 08:00 falls before the seeded 09:00 check-in.
    choose(1);                                   // departure before arrival is refused
    pickTime(8, 0);
    assertTrue(s.lastStatus.contains("الانصراف يجب ألا يسبق الحضور"));
    assertEquals(out, get(s, day + "check_out"));

    tap("ws:edit_past");
    choose(itemIndex(day));
    choose(0);
    pickTime(7, 30);
    // The confirmation shows the new time unpadded after two spaces; the stored stamp below is
    // zero-padded with seconds.
    assertTrue(message(alert()).contains(day + "  7:30"));
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(day + " 07:30:00", get(s, day + "check_in"));
    assertEquals(in, get(s, day + "original_check_in"));
    // The edited check-in changes the hours: 07:30 to 17:00 gives 9.5.
    assertEquals(9.5, Double.parseDouble(get(s, day + "hours")), 1e-9);
    assertTrue(RecordCore.present(get(s, day + "edited_at")));
    JSONArray audit = new JSONArray(get(s, day + "audit_v1"));
    assertEquals(1, audit.length());
    assertEquals(in, audit.getJSONObject(0).getString("before"));
    assertEquals(day + " 07:30:00", audit.getJSONObject(0).getString("after"));
    tap("ws:edit_past");
    choose(itemIndex(day));
    choose(2);
    // The third item shows the original arrival, 9:00, not the edited 7:30.
    assertTrue(message(alert()).contains(day + "  9:00"));

    String t = today();                          // correct today: only an existing stamp, never a future time
    tap("ws:edit_out");
    // Today has no check-out yet, so any picked time is refused.
    pickTime(0, 0);
    assertTrue(s.lastStatus.contains("لا يوجد وقت مسجل لتعديله اليوم"));
    tap("ws:back");
    tap("ws:check_in");
    String todayIn = get(s, t + "check_in");
    tap("ws:records");
    tap("ws:edit_in");
    // Midnight is earlier than any check-in made today, so the edit is accepted and the first
    // stamp moves to original_check_in.
    pickTime(0, 0);
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(t + " 00:00:00", get(s, t + "check_in"));
    assertEquals(todayIn, get(s, t + "original_check_in"));
  }

  @Test public void recordsExportToExcelAndPdf() throws Exception {
    Screen1 s = start();
    String day = seedDay(s, 1, 9, 17);
    tap("ws:records");
    File xlsx = tmp.newFile("r.xlsx"), pdf = tmp.newFile("r.pdf");
    tap("ws:export_excel");
    // The screen writes the export only after the picker returns a file; pick answers the picker
    // with the temporary file.
    pick(s, xlsx);
    assertEquals("تم حفظ ملف التصدير في المكان الذي اخترته", s.lastStatus);
    String sheet = entry(xlsx, "xl/worksheets/sheet1.xml");
    // The seeded 09:00 to 17:00 day shows as 8.00 hours in the sheet.
    assertTrue(sheet.contains(">" + day + "<") && sheet.contains("<v>8.00</v>"));
    tap("ws:export_pdf");
    assertTrue(pick(s, pdf).getStringExtra(Intent.EXTRA_TITLE).endsWith(".pdf"));
    assertEquals("تم حفظ ملف التصدير في المكان الذي اخترته", s.lastStatus);
    // A PDF header and a page count of at least one.
    assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).matches("(?s)%PDF.*/Count [1-9].*"));

    tap("ws:export_excel");                      // a cancelled picker writes nothing
    // Answers the picker with RESULT_CANCELED and no data.
    ShadowActivity.IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
    shadowOf(s).receiveResult(started.intent, Activity.RESULT_CANCELED, null); idle();
    assertTrue(s.lastStatus.contains("تم إلغاء العملية"));
  }

  /**
   * Covers each backup path: a local snapshot, a plain JSON file and a passphrase-sealed file,
   * each restored into an empty store. A last restore checks that a day the phone already holds
   * keeps its own tags.
   */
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
    pick(a, json);
    tap("ws:encrypted_export");
    // "too short" has 9 characters, under the minimum of 12 named in the status; no picker is
    // started.
    field().setText("too short");
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(a.lastStatus.contains("أقل من 12"));
    assertNull(shadowOf(a).peekNextStartedActivityForResult());
    tap("ws:encrypted_export");
    field().setText("correct horse battery");
    press(DialogInterface.BUTTON_POSITIVE);
    pick(a, sealed);
    // The stamp's plain text must not appear anywhere in the sealed bytes.
    assertFalse(new String(Files.readAllBytes(sealed.toPath()), StandardCharsets.ISO_8859_1).contains(in));

    Screen1 b = freshScreen(a);                  // local snapshot into an empty namespace
    tap("ws:backups"); tap("ws:local_snapshots");
    choose(itemIndex("manual_"));
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(in, get(b, day + "check_in"));
    assertEquals(out, get(b, day + "check_out"));

    Screen1 c = freshScreen(b);                  // plain file into an empty namespace
    tap("ws:backups"); tap("ws:restore_json");
    pick(c, json);
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(in, get(c, day + "check_in"));
    assertEquals(out, get(c, day + "check_out"));

    Screen1 d = freshScreen(c);                  // encrypted: wrong passphrase refused, right one restores
    tap("ws:backups"); tap("ws:encrypted_restore");
    pick(d, sealed);
    field().setText("wrong horse battery");
    press(DialogInterface.BUTTON_POSITIVE);
    // Waits, polling the main looper, until the refusal shows, instead of checking it at once.
    await(() -> d.lastStatus.contains("عبارة المرور غير صحيحة"));
    assertEquals("", get(d, day + "check_in"));
    tap("ws:encrypted_restore");
    pick(d, sealed);
    field().setText("correct horse battery");
    press(DialogInterface.BUTTON_POSITIVE);
    // A correct passphrase first opens a restore confirmation; only pressing its positive button
    // writes the tags.
    await(() -> alert() != null && String.valueOf(shadowOf(alert()).getTitle()).contains("استعادة نسخة"));
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(in, get(d, day + "check_in"));
    assertEquals(out, get(d, day + "check_out"));

    Screen1 e = freshScreen(d);                  // a day already held keeps its own tags
    tap("ws:check_in");
    String own = get(e, day + "check_in");
    tap("ws:backups"); tap("ws:restore_json");
    pick(e, json);
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(own, get(e, day + "check_in"));
    // The backup's check-out for this day stays out too, because the phone already holds the day.
    assertEquals("", get(e, day + "check_out"));
  }

  /**
   * Without the notification permission, picking a time stores the hour and minute unpadded but
   * sets no alarm.
   */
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
    // Once the permission is granted, scheduling sets an alarm at the next 07:30, which lies after
    // now.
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
  /**
   * The reminder alarm, picked by its PendingIntent's request code.
   */
  private static ShadowAlarmManager.ScheduledAlarm reminder(Context s) { return alarm(s, p -> shadowOf(p).getRequestCode() == 7318); }

  /**
   * NATIVE graphics mode makes Bitmap and Canvas draw real pixels for the alpha checks below.
   */
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test public void languageAndDarkModeApplyToTheWorkspace() {
    Screen1 s = start();
    tap("ws:settings");
    tap("ws:language");
    // One tap switches the language to English; the button then names the other language.
    assertTrue(LegacyText.english(s));
    assertEquals("العربية", text("ws:language"));
    tap("ws:back");
    assertEquals("Check in", text("ws:check_in"));
    assertTrue(text("ws:today").startsWith("No arrival recorded today."));
    tap("ws:check_out");
    assertEquals("Check in first.", text("ws:status"));

    // Dark mode is on at start, and one tap turns it off.
    assertTrue(SharedTheme.dark(s));
    tap("ws:settings");
    tap("ws:dark");
    assertFalse(SharedTheme.dark(s));
    assertEquals("Dark mode", text("ws:dark"));
    // The page's backdrop drawn again stays opaque, and setAlpha fades it.
    View page = find("ws:dark"); while (!(page.getParent() instanceof ScrollView)) page = (View) page.getParent();
    Drawable backdrop = page.getBackground(); backdrop.setBounds(0, 0, 400, 200);
    Bitmap b = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888); Canvas c = new Canvas(b);
    // Draws, erases and draws again on the same canvas, so the check reads a second draw of the
    // same drawable.
    backdrop.draw(c); b.eraseColor(0); backdrop.draw(c);
    assertEquals(255, Color.alpha(b.getPixel(360, 20)));
    backdrop.setAlpha(128); b.eraseColor(0); backdrop.draw(c);
    // Half alpha, with a tolerance of 2 for rounding.
    assertEquals(128, Color.alpha(b.getPixel(360, 20)), 2);
  }

  /** Voice, reports and colour themes stay closed for a free account and open after the real 7-day trial. */
  @Test public void premiumJobsClosedUntilTrialThenVoiceChecksIn() {
    Screen1 s = start();
    signUp("Tester");
    back();                                      // close the panel's home
    // The gated tap opens the premium page, not the reports, so no daily chart exists.
    gated("ws:reports");
    assertNull(find("ws:chart_daily"));
    back(); back();
    tap("ws:settings");
    gated("ws:theme:ruby");
    back(); back();
    // The gated theme tap leaves the chosen theme unchanged.
    assertEquals("turquoise", Palette.chosen(s));
    tap("ws:back");
    trial("ws:voice");
    // The gated voice tap only led to the premium page, so no recognizer was started.
    assertNull(shadowOf(s).peekNextStartedActivityForResult());

    tap("ws:voice");
    assertTrue(text("ws:status").startsWith("قول أمر واحد"));
    // Answers the recognizer with a check-in command; the check-in is stored just as a tap on
    // check-in would store it.
    hear(s, "سجل حضور");
    assertTrue(RecordCore.present(get(s, today() + "check_in")));
    assertTrue(text("ws:status").startsWith("تم تسجيل الحضور"));
    tap("ws:voice");
    hear(s, "blah blah");
    assertTrue(text("ws:status").startsWith("مفهمتش الأمر"));
    // A thousands comma, a sentence's closing period and a dotted time keep their whole value.
    tap("ws:voice"); hear(s, "دفعت 1,500 جنيه على اكل");
    tap("ws:voice"); hear(s, "قبضت 200.");
    List<Money.Entry> money = Money.all(s);
    // "1,500" gives 150000 cents and "200." gives 20000. A set is compared because the test does
    // not fix the order of Money.all.
    assertEquals(Set.of(150000L, 20000L), Set.of(money.get(0).cents, money.get(1).cents));
    assertTrue(money.stream().anyMatch(e -> e.cents == 150000 && e.category.equals("اكل")));
    // "بكره" and "10.45" must give a time of 10:45 with the title "دكتور".
    tap("ws:voice"); hear(s, "موعد دكتور بكره الساعه 10.45");
    Calendar at = Calendar.getInstance(); at.setTimeInMillis(Appointments.all(s).get(0).at);
    assertEquals(Arrays.asList("دكتور", 10, 45), Arrays.asList(Appointments.all(s).get(0).title, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));

    tap("ws:reports");
    assertNotNull(find("ws:chart_daily"));
    tap("ws:back");
    tap("ws:settings");
    tap("ws:theme:ruby");
    assertEquals("ruby", Palette.current().id);
    // The chosen theme's button gains a check mark.
    assertTrue(text("ws:theme:ruby").endsWith("✓"));
  }
  private static void hear(Screen1 s, String words) {
    // Takes the recognizer the screen started and answers it with the one phrase, as the user
    // speaking it.
    ShadowActivity.IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
    shadowOf(s).receiveResult(started.intent, Activity.RESULT_OK,
        new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(words))));
    idle();
  }
  /**
   * The first EditText in the newest dialog that holds one, here the passphrase field.
   */
  private static EditText field() { EditText f = (EditText) view(v -> v instanceof EditText); assertNotNull(f); return f; }
}
