package eg.shifti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import eg.shifti.example.Screen1;

import static org.robolectric.Shadows.shadowOf;

/** Drives the example screen in tests as a user would: start, find, tap, answer dialogs and pickers. */
public final class TestScreen {
  private TestScreen() { }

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

  /** Answers the file picker the screen started last with this file, as the user choosing it. */
  public static Intent pick(Activity screen, File file) {
    ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
    if (started == null) throw new AssertionError("no picker was started");
    shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    idle();
    return started.intent;
  }
}
