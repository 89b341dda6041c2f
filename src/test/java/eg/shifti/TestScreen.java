package eg.shifti;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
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
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import eg.shifti.example.Screen1;
import eg.shifti.local.RecordCore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Drives the example screen in tests as a user would: start, find, tap, answer dialogs and pickers. */
public final class TestScreen {
  private TestScreen() { }
  /** Hints of the login form's fields, the stand-in accounts' password, the panel's home and trial button. */
  public static final String EMAIL = "البريد الإلكتروني", PASSWORD = "كلمة المرور،", NAME = "اسمك في شِفتي", PASS = "secret-12",
      HOME = "حسابي والرسائل", TRIAL = "ابدأ تجربة 7 أيام";

  /** Starts the stand-in servers and the example screen, with the Workspace open. */
  public static Screen1 start() {
    standin.Servers.start();
    Screen1 screen = Robolectric.buildActivity(Screen1.class).setup().get();
    idle();
    return screen;
  }

  public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Idles the main looper until the condition holds; network replies reach it from other threads. */
  public static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
      idle();
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  /** The view with this tag in the newest showing dialog that holds it. */
  public static View find(Object tag) {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--) {
      Dialog d = shown.get(i);
      if (!d.isShowing() || d.getWindow() == null) continue;
      View v = d.getWindow().getDecorView().findViewWithTag(tag);
      if (v != null) return v;
    }
    return null;
  }

  public static void tap(Object tag) {
    View v = find(tag);
    if (v == null) throw new AssertionError("no view tagged " + tag);
    v.performClick();
    idle();
  }

  /** The newest alert dialog still showing, or null. */
  public static AlertDialog alert() {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    return d != null && d.isShowing() ? d : null;
  }

  /** Presses a button (DialogInterface.BUTTON_POSITIVE, …) of the newest alert dialog. */
  public static void press(int which) {
    AlertDialog d = alert();
    if (d == null) throw new AssertionError("no dialog showing");
    d.getButton(which).performClick();
    idle();
  }

  /** Picks an item of the newest alert dialog's list. */
  public static void choose(int index) {
    shadowOf(alert()).clickOnItem(index);
    idle();
  }

  /** Waits for the file picker the screen starts and answers it with this file, as the user choosing it. */
  public static Intent pick(Activity screen, File file) {
    try { await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null); } catch (AssertionError e) { throw new AssertionError("no picker was started"); }
    ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
    shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    idle();
    return started.intent;
  }

  /** Sets the time on the newest time picker and presses its OK button. */
  public static void pickTime(int hour, int minute) {
    TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog(); d.updateTime(hour, minute);
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle();
  }

  /** The system back key on the newest showing dialog. */
  public static void back() {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) {
      shown.get(i).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      shown.get(i).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      idle(); return;
    }
  }

  /** The shown views under root that match, in layout order. */
  public static List<View> views(View root, Predicate<View> match) { List<View> out = new ArrayList<>(); collect(root, match, out); return out; }
  private static void collect(View v, Predicate<View> match, List<View> out) {
    if (v.isShown() && match.test(v)) out.add(v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), match, out);
  }
  /** The shown views that match in the newest showing dialog holding any (with newestOnly, in the newest showing dialog alone). */
  public static List<View> views(Predicate<View> match, boolean newestOnly) {
    List<View> out = new ArrayList<>(); List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0 && out.isEmpty(); i--) {
      Dialog d = shown.get(i);
      if (!d.isShowing() || d.getWindow() == null) continue;
      out = views(d.getWindow().getDecorView(), match);
      if (newestOnly) break;
    }
    return out;
  }
  /** The first shown view that matches, newest dialog first, or null. */
  public static View view(Predicate<View> match) { List<View> v = views(match, false); return v.isEmpty() ? null : v.get(0); }
  /** A text's user-visible digits as Latin ones, with a decimal point. */
  public static String latin(CharSequence text) { return RecordCore.asciiDigits(text.toString()).replace('\u066B', '.'); }
  /** Matches text views whose text (Latin digits) is s, or holds it unless exact. */
  public static Predicate<View> shows(String s, boolean exact) {
    return v -> v instanceof TextView && (exact ? latin(((TextView) v).getText()).equals(s) : latin(((TextView) v).getText()).contains(s));
  }
  /** The newest shown text view whose text (Latin digits) holds part, or null. */
  public static TextView byText(String part) { return (TextView) view(shows(part, false)); }
  /** Waits until a text holding part shows, and returns its view. */
  public static TextView await(String part) {
    try { await(() -> byText(part) != null); } catch (AssertionError e) { throw new AssertionError("never shown: " + part); }
    return byText(part);
  }
  /** The text (Latin digits) of the view with this tag. */
  public static String text(String tag) { View v = find(tag); assertNotNull("no view tagged " + tag, v); return latin(((TextView) v).getText()); }
  /** Waits for the button labelled exactly so and returns it. */
  public static View button(String label) { await(() -> view(shows(label, true)) != null); return view(shows(label, true)); }
  public static void click(String label) { button(label).performClick(); idle(); }
  /** Types into the field with this tag, or else the shown one whose hint holds it (waiting for it). */
  public static void type(String tagOrHint, String value) {
    Predicate<View> field = v -> v instanceof EditText && (tagOrHint.equals(v.getTag()) || String.valueOf(((EditText) v).getHint()).contains(tagOrHint));
    await(() -> view(field) != null);
    ((EditText) view(field)).setText(value);
  }

  /** A new unique e-mail address for the stand-in server. */
  public static String mail(String who) { return who + System.nanoTime() + "@shifti.test"; }
  /** From the Workspace's account button: the login form, then sign in, or sign up and name the profile. */
  public static void login(String email, boolean create, String name) {
    tap("ws:account"); type(EMAIL, email); type(PASSWORD, PASS);
    click(create ? "إنشاء حساب مجاني" : "تسجيل الدخول");
    if (create) { type(NAME, name); click("حفظ الاسم"); }
  }
  /** Signs a new account up from the Workspace and names its profile; returns its e-mail once the panel's home shows. */
  public static String signUp(String name) { String m = mail("u"); login(m, true, name); await(HOME); return m; }
  /** Taps a premium job as a free account: the Workspace says it is premium and the panel opens on the premium page. */
  public static void gated(String tag) {
    tap(tag);
    assertTrue(text("ws:status"), text("ws:status").startsWith("الميزة دي للبريميوم."));
    button(TRIAL);
  }
  /** Starts the 7-day trial on the premium page and waits until it runs. */
  public static void startTrial() { click(TRIAL); await("التجربة المجانية شغالة"); }
  /** Premium through the real trial: the gated tap offers the premium page, the trial starts, back on the Workspace. */
  public static void trial(String tag) { gated(tag); startTrial(); back(); back(); }

  /** A finished past day, stored with the tags check-in / check-out write; returns its day. */
  public static String seedDay(Screen1 s, int daysBack, int inHour, int outHour) {
    Calendar c = Calendar.getInstance(); c.add(Calendar.DATE, -daysBack); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
    c.set(Calendar.HOUR_OF_DAY, inHour); long in = c.getTimeInMillis(); c.set(Calendar.HOUR_OF_DAY, outHour); long out = c.getTimeInMillis();
    String d = RecordCore.day(in);
    s.TinyDB1.StoreValue(d + "check_in", RecordCore.stamp(in)); s.TinyDB1.StoreValue(d + "in_ms", in); s.TinyDB1.StoreValue(d + "day_ms", in);
    s.TinyDB1.StoreValue(d + "check_out", RecordCore.stamp(out)); s.TinyDB1.StoreValue(d + "out_ms", out); s.TinyDB1.StoreValue(d + "hours", (out - in) / 3600000.0);
    return d;
  }
  /** The text of one entry of a zip file. */
  public static String entry(File zip, String name) throws Exception {
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) if (e.getName().equals(name)) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    throw new AssertionError("no " + name + " in " + zip);
  }
  /** The alarm set whose operation matches, or null. */
  public static ShadowAlarmManager.ScheduledAlarm alarm(Context c, Predicate<PendingIntent> which) {
    for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
      if (a.operation != null && which.test(a.operation)) return a;
    return null;
  }
}
