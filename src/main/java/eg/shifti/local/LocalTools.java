/*
 * Adds attendance-record features to an App Inventor app as a non-visible component: correcting
 * check-in and check-out times, choosing work periods, building reports, backing up, restoring and
 * scheduling reminders, all on the SharedPreferences file named by one TinyDB namespace. Every
 * storage path starts with route, which binds that TinyDB to a StoreGate and StorageRoute pair on
 * the UI thread. Flows that span dialogs or other activities capture a ticket at the start and
 * re-check it with currentScope before each step that acts. Edits and restores re-check their
 * ticket inside synchronized(storageGate) and save an encrypted local snapshot before writing.
 * Document pickers and speech recognition share one activity-result request code, and the fields
 * mode, pending, pendingTicket and pendingNamespace carry state from the launch to resultReturned.
 */
package eg.shifti.local;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import com.google.appinventor.components.runtime.ActivityResultListener;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.TinyDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Raises its events only by name through EventDispatcher: Status carries each message built by
 * status(), DataChanged follows changes to records or the selected period, and PushAction,
 * StorageScopeInvalidated and WorkspaceAction pass user choices on to event handlers.
 */
public class LocalTools extends AndroidNonvisibleComponent implements ActivityResultListener {

  private final Activity activity;
  /**
   * pending holds export bytes while the create-document picker is open. mode names the kind of
   * picker result expected ("", "export", "restore" or "restore_encrypted") and is cleared as soon
   * as a result arrives.
   */
  private byte[] pending; private String mode = "";
  /**
   * Captured when a picker is launched; resultReturned compares them with the current scope and
   * namespace before acting on the returned file.
   */
  private String pendingNamespace = ""; private StoreGate.Ticket pendingTicket;
  /**
   * Set by confirmRestore from the backup's "extras" object and consumed and cleared by
   * mergeLocked once the user confirms.
   */
  private JSONObject pendingExtras;
  /**
   * request is the single code from form.registerForActivityResult; resultReturned ignores results
   * with any other code.
   */
  private final int request; private String pushStatus = "";
  /**
   * One ticket per legacy picker key. It is put in by CapturePicker, taken out by ConsumePicker
   * and cleared on SessionChanged.
   */
  private final Map<String, StoreGate.Ticket> pickerTickets = new HashMap<String, StoreGate.Ticket>();
  /**
   * storageGate, storageRoute and database are set together on the first route call. selectedMonth
   * starts at the current month and chooses which period the reports and salary exports cover.
   */
  private StoreGate storageGate; private StorageRoute storageRoute; private TinyDB database; private String selectedMonth = RecordCore.currentMonth(System.currentTimeMillis()); private Workspace workspace; private boolean voicePending;

  /**
   * Throws unless called on the main looper. route and SessionChanged depend on this, so worker
   * threads must hop back through runOnUiThread before touching storage, as the encryption threads
   * below do.
   */
  private void requireUiThread() {
    if (Looper.myLooper() != Looper.getMainLooper())
      throw new IllegalStateException("storage routing must run on UI thread");
  }
  /**
   * On the first call, binds this component to one TinyDB: it creates the gate from that namespace
   * and a StorageRoute whose Binding reads and sets the namespace, clears cached flow state and
   * raises DataChanged. Later calls with the same component only call capture again, and any other
   * TinyDB instance throws. The method is synchronized and restricted to the UI thread, so the
   * lazy setup happens once.
   */
  private synchronized void route(final TinyDB db) {
    requireUiThread();
    if (storageRoute == null) {
      storageGate = new StoreGate(db.Namespace());
      database = db;
      storageRoute = new StorageRoute(storageGate,
          new StorageRoute.Binding() {
            @Override public String namespace() { return db.Namespace(); }
            @Override public void namespace(String name) throws Exception {
              // The setter Namespace(String) is invoked by reflection. Any failure, such as a
              // missing method or an exception inside it, propagates as a checked exception to
              // StorageRoute.
              db.getClass().getMethod("Namespace", String.class).invoke(db, name);
            }
            @Override public void clearCaches() {
              // Drops the pending export bytes and the picker mode, and resets the period to the
              // month containing the current time.
              pending = null; mode = ""; selectedMonth = RecordCore.currentMonth(System.currentTimeMillis());
            }
            @Override public void refresh() { EventDispatcher.dispatchEvent(LocalTools.this, "DataChanged"); }
          });
    } else if (database != db) {
      throw new IllegalStateException("unexpected database component");
    }
    // Runs on every route call, the first included. The ticket returned here is discarded; callers
    // that need one use captureScope.
    storageRoute.capture();
  }
  /**
   * Lets blocks bind the storage component before any other call. Every other entry point routes
   * too, so this only makes the binding, and the error for a wrong component, happen early.
   */
  public void InitStorage(TinyDB db) { route(db); }

  /**
   * The request code returned by registerForActivityResult serves both speech recognition and
   * every document picker. resultReturned tells them apart through voicePending first and mode
   * second.
   */
  public LocalTools(ComponentContainer c) { super(c.$form()); activity = c.$context(); request = form.registerForActivityResult(this); }

  /**
   * Picks the English or Arabic text with LegacyText.english, keeps it in pushStatus, and reports
   * it through Status.
   */
  public void PushStatus(boolean supported) {
    String value = LegacyText.english(activity)
        ? supported
        ? "Android notifications are enabled. Remote delivery still needs a device test."
        : "Android notifications are disabled. You can keep using attendance without notifications."
        : supported
        ? "إشعارات Android مسموحة. وصول الإشعار عن بُعد يحتاج اختبارًا على الجهاز."
        : "إشعارات Android غير مسموحة. يمكنك استخدام الحضور بدونها.";
    pushStatus = value; status(value);
  }
  /**
   * The error argument is not shown; the user sees only a fixed message in the current language.
   */
  public void PushError(String error) {
    status(LegacyText.english(activity)
        ? "Remote notifications are unavailable right now. Local attendance is unchanged."
        : "الإشعارات عن بُعد غير متاحة حاليًا. الحضور المحلي لم يتغير.");
  }

  /**
   * Shows an explanation dialog and requests no permission itself. The neutral and positive
   * buttons only raise PushAction with "status" or "permission" for the event handler to act on,
   * and the negative button just closes.
   */
  public void PushSettings() {
    new SharedTheme.Builder(activity)
        .setTitle(LegacyText.english(activity) ? "App announcements" : "إشعارات التطبيق")
        .setMessage(LegacyText.english(activity)
            ? "The app owner can send general announcements through Firebase. Android permission is required. No attendance records are included in these announcements. You can turn notifications off in Android settings. Delivery is not guaranteed when offline or restricted by your device."
            : "صاحب التطبيق يمكنه إرسال إعلانات عامة من Firebase. يلزم إذن إشعارات Android. هذه الإعلانات لا تتضمن سجلات حضورك. يمكنك إيقاف الإشعارات من إعدادات Android. الوصول غير مضمون بدون إنترنت أو مع قيود الجهاز.")
        .setNegativeButton(LegacyText.ui(activity, "إلغاء"), null)
        .setNeutralButton(LegacyText.english(activity) ? "Check status" : "فحص الحالة", new android.content.DialogInterface.OnClickListener() {
          @Override public void onClick(android.content.DialogInterface d, int w) { EventDispatcher.dispatchEvent(LocalTools.this, "PushAction", "status"); }
        })
        .setPositiveButton(LegacyText.english(activity) ? "Allow notifications" : "السماح بالإشعارات", new android.content.DialogInterface.OnClickListener() {
          @Override public void onClick(android.content.DialogInterface d, int w) { EventDispatcher.dispatchEvent(LocalTools.this, "PushAction", "permission"); }
        })
        .show();
  }

  /**
   * Routes first so storageRoute exists, then returns a fresh ticket. Flows keep this ticket and
   * pass it back to currentScope before each later step.
   */
  private StoreGate.Ticket captureScope(TinyDB db) { route(db); return storageRoute.capture(); }

  /**
   * Returns true only when routing succeeds and storageGate.valid accepts the ticket. Any
   * exception, including a different TinyDB or a call off the UI thread, counts as invalid. On
   * false it also reports a Status message, so callers can simply return.
   */
  private boolean currentScope(TinyDB db, StoreGate.Ticket t) {
    try { route(db); if (storageGate.valid(t)) return true; } catch (Exception ignored) { }
    status(LegacyText.english(activity)
        ? "Account or data scope changed. Reopen this action."
        : "الحساب أو نطاق البيانات اتغير. افتح العملية من جديد.");
    return false;
  }

  /**
   * Re-registers the current account with the gate, then throws away every flow state held here
   * and announces the change. A ticket held by an open dialog must then pass currentScope against
   * the gate's new state.
   */
  public void SessionChanged() {
    requireUiThread();
    // If nothing has been routed yet, there is no gate and no ticket to drop.
    if (storageGate == null) return;
    synchronized (storageGate) {
      StoreGate.Ticket t = storageGate.current();
      storageGate.switchAccount(t.uid, t.namespace);
      // After this, a pending export or restore fails at the pendingTicket check in
      // resultReturned, and ConsumePicker finds no ticket for any picker that was already open.
      pending = null; pendingTicket = null; pickerTickets.clear(); mode = "";
      selectedMonth = RecordCore.currentMonth(System.currentTimeMillis());
      EventDispatcher.dispatchEvent(this, "StorageScopeInvalidated");
    }
  }

  /**
   * Takes over the click of an App Inventor picker found by reflection. Each tap captures a scope
   * ticket under the key and then calls the picker's LaunchPicker, so the picker's later result
   * can be checked with ConsumePicker. Reflection failures while binding are rethrown as
   * IllegalStateException.
   */
  public void BindLegacyPicker(final TinyDB db, final Object picker, final String key) {
    route(db);
    try {
      Object value = picker.getClass().getMethod("getView").invoke(picker);
      // getView must return an Android View. Anything else is handled like a reflection failure
      // and ends in the IllegalStateException below.
      if (!(value instanceof View)) throw new IllegalStateException("picker view");
      ((View) value).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          // The ticket is stored before the picker opens. If capturing or launching throws, the
          // ticket is removed again and a message is shown, so no stale ticket can be consumed
          // later.
          try { CapturePicker(db, key);
            picker.getClass().getMethod("LaunchPicker").invoke(picker);
          } catch (Exception ignored) { pickerTickets.remove(key);
            status(LegacyText.english(activity)
                ? "Unable to open time picker. Data is unchanged."
                : "تعذر فتح اختيار الوقت. البيانات لم تتغير.");
          }
        }
      });
    } catch (Exception e) { throw new IllegalStateException("picker routing unavailable", e); }
  }
  public void CapturePicker(TinyDB db, String key) {
    // String.matches must match the whole key, so only the three exact names pass: "EditIn" is
    // accepted, while "editin" or "EditInX" throws IllegalArgumentException.
    if (!key.matches("EditIn|EditOut|ReminderTime")) throw new IllegalArgumentException("picker");
    pickerTickets.put(key, captureScope(db));
  }
  public boolean ConsumePicker(TinyDB db, String key) {
    // remove makes each ticket single-use. A second ConsumePicker for the same key returns false
    // without calling currentScope, and so without a Status message.
    StoreGate.Ticket t = pickerTickets.remove(key); return t != null && currentScope(db, t);
  }

  /**
   * Reads one value by passing a freshly captured ticket to storageRoute.operation, whose
   * Operation callback does the actual TinyDB.GetValue. Any failure, including a wrong component
   * or a non-UI thread, is rethrown as IllegalStateException instead of returning fallback.
   */
  public Object RoutedGet(final TinyDB db, final String key, final Object fallback) {
    try { route(db); return storageRoute.operation(storageRoute.capture(),
      new StoreGate.Operation<Object>() {
        @Override public Object run(StoreGate.Ticket ticket) {
          return db.GetValue(key, fallback);
        }
      }); }
    catch (Exception e) { throw new IllegalStateException("storage scope unavailable", e); }
  }
  /**
   * Write counterpart of RoutedGet: StoreValue runs inside storageRoute.operation with a fresh
   * ticket, and failures surface as IllegalStateException.
   */
  public void RoutedPut(final TinyDB db, final String key, final Object value) {
    try { route(db); storageRoute.operation(storageRoute.capture(),
      new StoreGate.Operation<Void>() {
        @Override public Void run(StoreGate.Ticket ticket) {
          db.StoreValue(key, value); return null;
        }
      }); }
    catch (Exception e) { throw new IllegalStateException("storage scope unavailable", e); }
  }
  /**
   * Does nothing until OpenWorkspace has created the Workspace.
   */
  public void AuthenticatedHome() { if (workspace != null) workspace.authenticatedHome(); }

  /**
   * The work is posted to the UI thread, so blocks may call this from any thread.
   */
  public void ApplyTheme() { activity.runOnUiThread(new Runnable() { @Override public void run() {
    SharedTheme.activity(activity);
  } }); }
  /**
   * Uses the same reflective getView lookup as BindLegacyPicker, but a failure only reports
   * Status, and a result that is not a View is skipped without any message.
   */
  public void StyleSurface(Object holder) {
    try { Object view = holder.getClass().getMethod("getView").invoke(holder);
      if (view instanceof View) ((View) view).setBackground(SharedTheme.card(activity));
    } catch (Exception e) { status(LegacyText.ui(activity, "تعذر توحيد شكل أحد الكروت. وظائفه وبياناته لم تتغير.")); }
  }
  public String DisplayStamp(String stored) { return shown(stored); }

  /**
   * Parses through double, so stored text such as "9" or "9.0" gives 9 and "9.7" truncates to 9. A
   * non-numeric value, or the IllegalStateException RoutedGet throws when routing fails, yields
   * fallback.
   */
  private int storedInt(TinyDB db, String key, int fallback) {
    try { return (int) Double.parseDouble(String.valueOf(RoutedGet(db, key, fallback))); }
    catch (Exception e) { return fallback; }
  }
  private void status(String value) { EventDispatcher.dispatchEvent(this, "Status", value); }
  /**
   * Takes the gate lock so that all keys are read as one batch, never interleaved with an edit or
   * merge that holds the same lock.
   */
  private Map<String, Object> records(TinyDB db) {
    route(db); synchronized (storageGate) { return recordsLocked(db); }
  }
  /**
   * The key set comes from the namespace's SharedPreferences file, but each value is read back
   * through RoutedGet with "" as fallback. The map therefore holds what TinyDB.GetValue returns
   * for each key.
   */
  private Map<String, Object> recordsLocked(TinyDB db) {
    Map<String, Object> out = new HashMap<String, Object>();
    for (String key : preferences(db).getAll().keySet()) out.put(key, RoutedGet(db, key, ""));
    return out;
  }
  /**
   * RecordCore.storedDay can throw, and here the exception reaches the caller. CorrectToday calls
   * the same method but catches the exception and reports a message instead.
   */
  public String TodayKey(TinyDB db) { return RecordCore.storedDay(records(db), RecordCore.day(System.currentTimeMillis())); }

  private void voiceListen() {
    // A recognition that is already running is not started again. The flag is cleared only in
    // resultReturned or when the launch itself fails.
    if (voicePending) return;
    try {
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, LegacyText.english(activity) ? "en-US" : "ar-EG");
      intent.putExtra(RecognizerIntent.EXTRA_PROMPT, LegacyText.english(activity) ? "Say one command" : "قول أمر واحد");
      intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
      // Set before startActivityForResult so that resultReturned, which receives results for the
      // shared request code, sends this result to the voice branch.
      voicePending = true;
      activity.startActivityForResult(intent, request);
    } catch (ActivityNotFoundException e) { voicePending = false; if (workspace != null) workspace.voiceFailed("no_recognizer"); }
    catch (Exception e) { voicePending = false; if (workspace != null) workspace.voiceFailed("error"); }
  }

  /**
   * Builds the Workspace on the first call, registers the CloudBridge host callbacks, and opens
   * the Workspace on db. Any exception, including a routing failure, leaves the existing screens
   * in place and only reports Status.
   */
  public void OpenWorkspace(final TinyDB db) {
    try {
      route(db);
      // The Workspace and its two callback objects are built once. The callbacks read the database
      // field when they run, not the db argument of this first call.
      if (workspace == null) {
      workspace = new Workspace(activity, new Workspace.Actions() {
        @Override public String read(String id) {
          if (id.equals("history")) return History(database);
          if (id.equals("period")) return SelectedMonth(database);
          if (id.equals("period_setting")) return PeriodSetting(database);
          // Returns the selected period as "start,last" date numbers. The last day is one calendar
          // day before the next period's boundary; for example, a next boundary on March 25 makes
          // March 24 the last day. Any failure returns "".
          if (id.equals("period_range")) {
            try { int day = startDay(database); Date start = RecordCore.boundary(selectedMonth, day);
              Date end = RecordCore.boundary(RecordCore.shiftMonth(selectedMonth, 1), day);
              Calendar last = Calendar.getInstance(); last.setTime(end); last.add(Calendar.DATE, -1);
              return SalaryStore.dateNum(start) + "," + SalaryStore.dateNum(last.getTime());
            } catch (Exception e) { return ""; }
          }
          if (id.equals("reminder_status")) return ReminderStatus();
          // Everything after the 7-character "metric:" prefix is the metric kind, so "metric:week"
          // calls Metric with "week" and gets the result as plain text through HourDisplay.plain.
          if (id.startsWith("metric:"))
            return HourDisplay.plain(Metric(database, id.substring(7)));
          return "";
        }
        @Override public void run(String id) {
          // Exact ids are tested in order before the generic "edit_" prefix. That is why
          // "edit_past" must stay above the startsWith test; otherwise it would be split on ':'
          // and fail to parse.
          if (id.equals("voice_listen")) voiceListen();
          else if (id.equals("push_settings")) PushSettings();
          else if (id.equals("pick_period")) SelectMonth(database);
          else if (id.equals("edit_past")) EditRecord(database);
          else if (id.equals("export_excel")) ExportExcel(database);
          else if (id.equals("export_pdf")) ExportPDF(database);
          else if (id.equals("export_salary_pdf")) ExportSalary(database, true);
          else if (id.equals("export_salary_xlsx")) ExportSalary(database, false);
          else if (id.equals("period_start")) ConfigurePeriod(database);
          else if (id.equals("create_backup")) CreateBackup(database);
          else if (id.equals("export_json")) ExportBackup(database);
          else if (id.equals("restore_json")) RestoreBackup(database);
          else if (id.equals("background_disable")) DisableReminder();
          else if (id.equals("background_schedule")) ScheduleReminder(storedInt(database, "shifti_reminder_hour", 9), storedInt(database, "shifti_reminder_minute", 0));
          else if (id.equals("notification_status")) status(ReminderStatus());
          else if (id.equals("encrypted_export")) ExportEncryptedBackup(database);
          else if (id.equals("encrypted_restore")) RestoreEncryptedBackup(database);
          else if (id.equals("local_snapshots")) RestoreLocalSnapshot(database);
          else if (id.startsWith("edit_")) { String[] parts = id.split(":"); CorrectToday(database, parts[0].equals("edit_in"), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])); }
          else EventDispatcher.dispatchEvent(LocalTools.this, "WorkspaceAction", id);
        }
      }, new Workspace.Storage() {
        @Override public Object capture() { return captureScope(database); }
        // Tokens that are not tickets are rejected without a message. Real tickets go through
        // currentScope, which reports a message when the ticket is no longer valid.
        @Override public boolean valid(Object token) { return token instanceof StoreGate.Ticket && currentScope(database, (StoreGate.Ticket) token); }
        @Override public Object get(String key, Object fallback) { return RoutedGet(database, key, fallback); }
        @Override public void put(String key, Object value) { RoutedPut(database, key, value); }
        @Override public Map<String, Object> records() { return LocalTools.this.records(database); }
      });
      }
      database = db;
      // Registered again on every open. Backup and restore requests arriving through CloudBridge
      // use the same backup and confirmRestore paths as the local buttons, so they go through the
      // same format checks and confirmation dialog.
      CloudBridge.host(new CloudBridge.Host() {
        @Override public String aiContext() throws Exception { return weeklyContext(database); }
        @Override public String backupJson() throws Exception { return backup(database).toString(); }
        @Override public void restoreJson(String json) throws Exception { confirmRestore(json, database); }
      });
      workspace.open(db);
    } catch (Exception e) { status(LegacyText.ui(activity, "تعذر فتح الواجهة الجديدة. الواجهة الأصلية متاحة ولم تتغير البيانات.")); }
  }
  public void RefreshWorkspace() { if (workspace != null) workspace.refresh(); }

  /**
   * Builds the history text: a period label, then the records that fall inside the selected period
   * and start day, rendered by ReportDisplay. Any failure returns a fixed message instead of
   * throwing.
   */
  public String History(TinyDB db) {
    try {
      Map<String, Object> all = records(db);
      String period = RecordCore.periodLabel(selectedMonth, startDay(db));
      return (LegacyText.english(activity) ? "Period: " : "الفترة: ")
          + DisplayTime.numerals(period, LegacyText.english(activity))
          + "\n\n" + ReportDisplay.history(RecordCore.inPeriod(all, selectedMonth, startDay(db)), LegacyText.english(activity));
    } catch (Exception e) { return LegacyText.ui(activity, "تعذر قراءة السجلات. لم تتغير البيانات."); }
  }
  /**
   * The records are already limited to the selected period, so the kind "month" is mapped to
   * "total" over those filtered records, and other kinds pass through unchanged. On failure it
   * reports Status and returns 0.
   */
  public double Metric(TinyDB db, String kind) {
    try {
      return RecordCore.metric(RecordCore.inPeriod(records(db), selectedMonth, startDay(db)),
                               kind.equals("month") ? "total" : kind, System.currentTimeMillis());
    }
    catch (Exception e) { status(LegacyText.ui(activity, "تعذر حساب الإحصائيات. لم تتغير البيانات.")); return 0; }
  }
  /**
   * Falls back to day 1 when the stored start day is missing, cannot be parsed, or lies outside 1
   * to 31. For example, "15.0" gives 15, while "0" or "32" gives 1. The RoutedGet call sits
   * outside the try, so routing failures still throw.
   */
  private int startDay(TinyDB db) {
    Object stored=RoutedGet(db, "shifti_period_start_day_v1", 1); int day=1;
    try { day=(int) Double.parseDouble(String.valueOf(stored)); } catch (Exception ignored) { }
    return day < 1 || day > 31 ? 1 : day;
  }
  public String SelectedMonth(TinyDB db) { return RecordCore.periodLabel(selectedMonth, startDay(db)); }
  public String PeriodSetting(TinyDB db) {
    return (LegacyText.english(activity)
        ? "Work periods start on day " + startDay(db) + " and end the day before the next period."
        : "بداية شهر العمل: يوم " + DisplayTime.numerals(startDay(db) + "", false) + ". ينتهي قبل بداية الشهر التالي بيوم.");
  }
  /**
   * Moves selectedMonth to the period that contains today under the current start day. It runs
   * after the start day is saved so that the selection matches the new boundaries.
   */
  public void InitPeriod(TinyDB db) { selectedMonth = RecordCore.periodForDay(RecordCore.day(System.currentTimeMillis()), startDay(db)); }
  /**
   * Two-step flow: the user picks a day from a list, then confirms in a second dialog. The scope
   * ticket is checked before each step, because either dialog can stay open across an account or
   * namespace change.
   */
  public void ConfigurePeriod(final TinyDB db) {
    final StoreGate.Ticket flowTicket = captureScope(db);
    // Item index w stands for day w + 1, so the 31 labels cover days 1 through 31.
    String[] labels = new String[31];
    for (int i = 0; i < 31; i++) labels[i] = (LegacyText.english(activity)
        ? "Period starts on day " + (i + 1)
        : "بداية الفترة: يوم " + DisplayTime.numerals((i + 1) + "", false));
    new SharedTheme.Builder(activity).setTitle(LegacyText.ui(activity, "بداية شهر العمل"))
      .setItems(labels, new android.content.DialogInterface.OnClickListener() {
        @Override public void onClick(android.content.DialogInterface d, int w) {
          if (!currentScope(db, flowTicket)) return;
          final int day = w + 1;
          new SharedTheme.Builder(activity).setTitle(LegacyText.ui(activity, "تأكيد بداية شهر العمل"))
            .setMessage(LegacyText.english(activity)
                ? "Each period will start on day " + day + " and end the day before the next. Short months use their last available day. Original attendance records will not change."
                : "ستبدأ كل فترة يوم " + DisplayTime.numerals(day + "", false) + "، وتنتهي قبل البداية التالية بيوم. في الشهور الأقصر نستخدم آخر يوم متاح. لن تتغير سجلات الحضور الأصلية.")
            .setNegativeButton(LegacyText.ui(activity, "إلغاء"), null)
            .setPositiveButton(LegacyText.ui(activity, "حفظ"), new android.content.DialogInterface.OnClickListener() {
              @Override public void onClick(android.content.DialogInterface d2, int w2) {
                if (!currentScope(db, flowTicket)) return;
                // The day is stored as an int through RoutedPut; startDay later reads it back via
                // its double parse.
                RoutedPut(db, "shifti_period_start_day_v1", day);
                InitPeriod(db);
                EventDispatcher.dispatchEvent(LocalTools.this, "DataChanged");
              }
            }).show();
        }
      }).setNegativeButton(LegacyText.ui(activity, "إلغاء"), null).show();
  }

  /**
   * Finds each date-time written as dd/dd/dddd followed by hh:mm and optional :ss, in Western or
   * Arabic-Indic digits, and replaces it with its display form from shown. quoteReplacement stops
   * a '$' or '\' in the replacement from being treated as a group reference.
   */
  private String displayText(String original) {
    java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(
        "[0-9٠-٩]{2}/[0-9٠-٩]{2}/[0-9٠-٩]{4} +[0-9٠-٩]{2}:[0-9٠-٩]{2}(?::[0-9٠-٩]{2})?").matcher(original);
    StringBuffer out = new StringBuffer();
    while (matcher.find())
      matcher.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(
          shown(matcher.group())));
    matcher.appendTail(out); return out.toString();
  }
  /**
   * Formats a stored stamp for display, then converts its digits to the numerals of the current
   * language.
   */
  private String shown(Object stored) {
    boolean english = LegacyText.english(activity);
    return DisplayTime.numerals(DisplayTime.stamp(stored, english), english);
  }

  /**
   * The months list and the labels array are parallel, so the index the user taps picks the
   * matching period. The records and start day are read once, when the list is built.
   */
  public void SelectMonth(final TinyDB db) {
    final StoreGate.Ticket flowTicket = captureScope(db);
    final java.util.ArrayList<String> months = RecordCore.periods(records(db), System.currentTimeMillis(), startDay(db));
    String[] labels = new String[months.size()];
    for (int i = 0; i < labels.length; i++) labels[i] = RecordCore.periodLabel(months.get(i), startDay(db));
    new SharedTheme.Builder(activity).setTitle(LegacyText.ui(activity, "كل شهر لوحده"))
        .setItems(labels, new android.content.DialogInterface.OnClickListener() {
          @Override public void onClick(android.content.DialogInterface d, int w) {
            if (!currentScope(db, flowTicket)) return;
            selectedMonth = months.get(w);
            EventDispatcher.dispatchEvent(LocalTools.this, "DataChanged");
          }
        }).setNegativeButton(LegacyText.ui(activity, "إلغاء"), null).show();
  }

  public void EditRecord(final TinyDB db) {
    final StoreGate.Ticket flowTicket = captureScope(db);
    final java.util.ArrayList<String> days = RecordCore.days(records(db));
    // An empty record set reports a message and shows no dialog, so setItems is never given an
    // empty list.
    if (days.isEmpty()) { status(LegacyText.ui(activity, "لا توجد سجلات لتعديلها")); return; }
    new SharedTheme.Builder(activity).setTitle(LegacyText.ui(activity, "اختار السجل"))
        .setItems(days.toArray(new String[0]), new android.content.DialogInterface.OnClickListener() {
          @Override public void onClick(android.content.DialogInterface d, int w) {
            if (!currentScope(db, flowTicket)) return;
            final String day = days.get(w);
            chooseSide(db, day);
          }
        }).setNegativeButton(LegacyText.ui(activity, "إلغاء"), null).show();
  }

  /**
   * Item 0 edits check-in, 1 edits check-out and 2 shows the audit log. A new ticket is captured
   * here, so scope is checked again from this dialog onward.
   */
  private void chooseSide(final TinyDB db, final String day) {
    final StoreGate.Ticket flowTicket = captureScope(db);
    new SharedTheme.Builder(activity)
        .setTitle(day).setItems(new String[] { LegacyText.ui(activity, "تعديل الحضور"), LegacyText.ui(activity, "تعديل الانصراف"), LegacyText.ui(activity, "عرض سجل التعديلات") }, new android.content.DialogInterface.OnClickListener() {
      @Override public void onClick(android.content.DialogInterface d, int w) {
        if (!currentScope(db, flowTicket)) return;
        if (w == 2) { audit(db, day); return; }
        pickTime(db, day, w == 0);
      }
    }).setNegativeButton(LegacyText.ui(activity, "إلغاء"), null).show();
  }

  /**
   * Reads the day's audit log, a JSON array of objects with "at", "field", "before" and "after",
   * and shows one "field: before ← after" entry per change.
   */
  private void audit(TinyDB db, String day) {
    String stored=String.valueOf(RoutedGet(db, day+"audit_v1", ""));
    StringBuilder out=new StringBuilder();
    try { JSONArray items=new JSONArray(stored);
      for(int i=0;i<items.length();i++){ JSONObject item=items.getJSONObject(i);
        out.append(shown(item.optString("at"))).append("\n").append(LegacyText.ui(activity, item.optString("field"))).append(": ").append(shown(item.optString("before"))).append(" ← ").append(shown(item.optString("after"))).append("\n\n"); } }
    catch (Exception ignored) { }
    if(out.length()==0) out.append(LegacyText.ui(activity, "لا توجد تعديلات موثقة في هذه النسخة."));
    new SharedTheme.Builder(activity).setTitle((LegacyText.english(activity)
        ? "Edit history " : "سجل التعديلات ")
        + DisplayTime.numerals(day, LegacyText.english(activity))).setMessage(out.toString()).setPositiveButton(LegacyText.ui(activity, "تم"), null).show();
  }

  private void pickTime(final TinyDB db, final String day, final boolean isIn) {
    final StoreGate.Ticket flowTicket = captureScope(db);
    String key = isIn ? "check_in" : "check_out";
    // An edit only changes a time that exists. A day with no stored value for this side is
    // refused, so editing never creates a new check-in or check-out.
    if (!RecordCore.present(RoutedGet(db, day + key, ""))) {
      status(LegacyText.ui(activity, "الوقت غير مسجل. لا ينشئ التعديل حضورًا أو انصرافًا جديدًا."));
      return;
    }
    long currentTime = RecordCore.timestamp(records(db), day, isIn);
    Calendar now = Calendar.getInstance();
    // The picker starts at the stored time when RecordCore can parse it, otherwise at the current
    // time.
    if (currentTime > 0) now.setTimeInMillis(currentTime);
    new TimePickerDialog(SharedTheme.context(activity), new TimePickerDialog.OnTimeSetListener() {
      @Override public void onTimeSet(TimePicker p, int h, int min) {
        if (!currentScope(db, flowTicket)) return;
        Calendar chosen = Calendar.getInstance();
        // The date comes from the record's day and only hour and minute come from the picker;
        // seconds and milliseconds are zeroed so the result is a whole minute.
        chosen.setTime(RecordCore.parseDay(day));
        chosen.set(Calendar.HOUR_OF_DAY, h);
        chosen.set(Calendar.MINUTE, min);
        chosen.set(Calendar.SECOND, 0); chosen.set(Calendar.MILLISECOND, 0);
        long chosenTime = chosen.getTimeInMillis();
        if (chosenTime > System.currentTimeMillis()) {
          status(LegacyText.ui(activity, "لا يمكن تسجيل وقت مستقبلي")); return;
        }
        Map<String, Object> currentRecords = records(db);
        long otherTime = RecordCore.timestamp(currentRecords, day, !isIn);
        boolean otherPresent = RecordCore.present(currentRecords.get(day + (isIn ? "check_out" : "check_in")));
        // If the other side is recorded but its time cannot be parsed (timestamp 0 or less), the
        // order cannot be checked, so the edit is refused.
        if (otherPresent && otherTime <= 0) {
          status(LegacyText.ui(activity, "صيغة الوقت القديم غير معروفة. لم نغير السجل.")); return;
        }
        // Check-in may not come after check-out. For example, with check-out stored at 17:00,
        // choosing a check-in of 18:00 is rejected, while exactly 17:00 passes and gives zero
        // hours.
        if (otherPresent && (isIn ? chosenTime > otherTime : chosenTime < otherTime)) {
          status(LegacyText.ui(activity, "الانصراف يجب ألا يسبق الحضور. لم نغير السجل.")); return;
        }
        // The current stored text is kept so saveEditLocked can later detect whether the record
        // changed while the confirmation dialog was open.
        final String before = String.valueOf(RoutedGet(db, day + key, ""));
        new SharedTheme.Builder(activity).setTitle(LegacyText.ui(activity, "تأكيد تعديل السجل"))
            .setMessage(day + "\n" + (isIn ? LegacyText.ui(activity, "الحضور") : LegacyText.ui(activity, "الانصراف")) + "\n"
                + shown(before) + "\n" + LegacyText.ui(activity, "إلى") + "\n"
                + shown(RecordCore.stamp(chosenTime))
                + "\n" + LegacyText.ui(activity, "سيحفظ أصل السجل ويوثق التعديل."))
            .setNegativeButton(LegacyText.ui(activity, "إلغاء"), null)
            .setPositiveButton(LegacyText.ui(activity, "حفظ التعديل"), new android.content.DialogInterface.OnClickListener() {
              @Override public void onClick(android.content.DialogInterface dialog, int which) {
                if (!currentScope(db, flowTicket)) return;
                saveEdit(db, day, isIn, chosenTime, before, flowTicket);
              }
            }).show();
      }
    }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false).show();
  }

  /**
   * Validates a new time for today's check-in or check-out, confirms it in a dialog, and saves it
   * through the same saveEdit path as edits to past days. Each rejection reports Status and writes
   * nothing.
   */
  public void CorrectToday(final TinyDB db, final boolean isIn, int hour, int minute) {
    final StoreGate.Ticket flowTicket = captureScope(db);
    final String key = isIn ? "check_in" : "check_out", day;
    // storedDay throws when it cannot resolve today's record to a single stored day. The user is
    // then sent to the full record editor and nothing is changed.
    try { day = RecordCore.storedDay(records(db), RecordCore.day(System.currentTimeMillis())); }
    catch (Exception e) {
      status(LegacyText.ui(activity,
          "يوجد أكثر من سجل لنفس التاريخ. افتح السجل واختر اليوم المحدد، لم نغير أي بيانات.")); return;
    }
    if (!RecordCore.present(RoutedGet(db, day + key, "")))
      { status(LegacyText.ui(activity, "لا يوجد وقت مسجل لتعديله اليوم")); return; }
    if (hour < 0 || hour > 23 || minute < 0 || minute > 59)
      { status(LegacyText.ui(activity, "وقت غير صالح")); return; }
    // Calendar.getInstance() starts from the current date, so the chosen time is today at
    // hour:minute, with seconds and milliseconds zeroed.
    final Calendar chosen = Calendar.getInstance();
    chosen.set(Calendar.HOUR_OF_DAY, hour); chosen.set(Calendar.MINUTE, minute);
    chosen.set(Calendar.SECOND, 0); chosen.set(Calendar.MILLISECOND, 0);
    final long chosenTime = chosen.getTimeInMillis();
    Map<String, Object> currentRecords = records(db);
    long otherTime = RecordCore.timestamp(currentRecords, day, !isIn);
    boolean otherPresent = RecordCore.present(currentRecords.get(
        day + (isIn ? "check_out" : "check_in")));
    // Rejects a future time, an unparseable time on the other side, or a wrong order. For example,
    // choosing a check-out of 08:00 after a check-in of 09:00 fails the chosenTime < otherTime
    // test.
    if (chosenTime > System.currentTimeMillis()
        || (otherPresent && (otherTime <= 0 || (isIn
        ? chosenTime > otherTime : chosenTime < otherTime))))
      { status(LegacyText.ui(activity, "موعد غير صالح أو وقت قديم غير معروف. لم يتغير السجل.")); return; }
    final String before = String.valueOf(RoutedGet(db, day + key, ""));
    new SharedTheme.Builder(activity).setTitle(LegacyText.ui(activity, "تأكيد تعديل السجل"))
        .setMessage(shown(before) + "\n" + LegacyText.ui(activity, "إلى") + "\n"
            + shown(RecordCore.stamp(chosenTime)))
        .setNegativeButton(LegacyText.ui(activity, "إلغاء"), null)
        .setPositiveButton(LegacyText.ui(activity, "حفظ التعديل"), new android.content.DialogInterface.OnClickListener() {
          @Override public void onClick(android.content.DialogInterface dialog, int which) {
            if (!currentScope(db, flowTicket)) return;
            saveEdit(db, day, isIn, chosenTime, before, flowTicket);
          }
        }).show();
  }

  /**
   * Routes on the UI thread, then checks the ticket again inside the gate lock, so the write
   * cannot start after a scope change or overlap a merge or records read.
   */
  private void saveEdit(final TinyDB db, final String day, final boolean isIn, final long chosenTime, final String before, StoreGate.Ticket ticket) {
    route(db); synchronized (storageGate) {
      if (!currentScope(db, ticket)) return;
      saveEditLocked(db, day, isIn, chosenTime, before);
    }
  }
  private void saveEditLocked(TinyDB db, String day, boolean isIn, long chosenTime, String before) {
    try {
      String key=isIn?"check_in":"check_out";
      // Compares the stored text with the value shown in the dialog. If another edit or a restore
      // changed it meanwhile, nothing is written and the user is told to reopen the edit.
      if (!String.valueOf(RoutedGet(db, day + key, "")).equals(before)) {
        status(LegacyText.ui(activity, "السجل اتغير. افتح التعديل من جديد.")); return;
      }
      Map<String, Object> records = records(db);
      long otherTime = RecordCore.timestamp(records, day, !isIn);
      boolean otherPresent = RecordCore.present(records.get(day + (isIn ? "check_out" : "check_in")));
      // The time checks run again on fresh records, because the other side may have changed since
      // the dialog was confirmed.
      if (chosenTime > System.currentTimeMillis()
          || (otherPresent && (otherTime <= 0 || (isIn
          ? chosenTime > otherTime : chosenTime < otherTime)))) {
        status(LegacyText.ui(activity, "تعذر اعتماد الموعد. لم يتغير السجل.")); return;
      }
      // The encrypted snapshot comes before any change. If it throws, the catch reports Status and
      // no key is written.
      snapshot(db, "before_edit");
      String side=isIn?"check_in":"check_out", stamp = RecordCore.stamp(chosenTime);
      String audit = String.valueOf(RoutedGet(db, day+"audit_v1","")); JSONArray logs;
      // Audit text that cannot be parsed is replaced by a new array, so the stored log then holds
      // only this change.
      try { logs = new JSONArray(audit); } catch (Exception e) { logs = new JSONArray(); }
      JSONObject item = new JSONObject(); item.put("at", RecordCore.stamp(System.currentTimeMillis()));
      item.put("field", isIn ? "حضور" : "انصراف"); item.put("before", before); item.put("after", stamp);
      logs.put(item);
      SharedPreferences.Editor editor = preferences(db).edit();
      // The pre-edit value is kept under original_<side> only the first time; later edits of the
      // same side leave it untouched.
      if (!RecordCore.present(RoutedGet(db, day+"original_"+side, "")))
        editor.putString(day+"original_"+side, JSONObject.quote(before));
      // String values are stored JSON-quoted through JSONObject.quote, and millisecond values as
      // plain digits, which are also valid JSON. This is the same single-value form that
      // confirmRestore accepts.
      editor.putString(day+"audit_v1", JSONObject.quote(logs.toString()))
        .putString(day+side, JSONObject.quote(stamp)).putString(day + (isIn?"in_ms":"out_ms"), Long.toString(chosenTime))
        .putString(day+"edited_at", JSONObject.quote(RecordCore.stamp(System.currentTimeMillis())));
      // Editing check-in also moves the day's day_ms value to the new check-in time.
      if (isIn) editor.putString(day+"day_ms", Long.toString(chosenTime));
      // When the other side exists, its milliseconds are rewritten and hours recomputed from both
      // times. For example, 09:00 in and 17:30 out differ by 30,600,000 ms, and dividing by
      // 3,600,000.0 gives 8.5.
      if (otherPresent)
        editor.putString(day + (isIn ? "out_ms" : "in_ms"), Long.toString(otherTime)).putString(day+"hours", Double.toString(((isIn ? otherTime - chosenTime : chosenTime - otherTime) / 3600000.0)));
      // Every key goes into one editor and one commit, so they are written together or not at all.
      // A false result becomes an exception and the user sees the failure message.
      if (!editor.commit()) throw new IOException("atomic edit failed");
      RefreshWorkspace();
      status(LegacyText.ui(activity, "تم تصحيح السجل وحفظ أصله وتوثيق التعديل"));
      EventDispatcher.dispatchEvent(this, "DataChanged");
    } catch (Exception e) { status(LegacyText.ui(activity, "تعذر إكمال التعديل. احتفظنا بنسخة محلية قبل المحاولة.")); }
  }

  /**
   * Opens the SharedPreferences file named by the TinyDB namespace. Routing first makes sure the
   * component is the bound one and the call runs on the UI thread.
   */
  private SharedPreferences preferences(TinyDB db) {
    route(db); return activity.getSharedPreferences(db.Namespace(), Activity.MODE_PRIVATE);
  }

  private JSONObject backup(TinyDB db) throws Exception {
    route(db); synchronized (storageGate) { return backupLocked(db); }
  }
  /**
   * Copies every stored entry into "values" and adds a format tag, the package name, a creation
   * time and BackupExtras data. Any value that is not a String stops the whole backup with an
   * IOException instead of leaving it out.
   */
  private JSONObject backupLocked(TinyDB db) throws Exception {
    JSONObject values = new JSONObject();
    for (Map.Entry<String, ?> entry : preferences(db).getAll().entrySet()) {
      if (!(entry.getValue() instanceof String)) throw new IOException("unsupported storage value");
      values.put(entry.getKey(), entry.getValue());
    }
    JSONObject root = new JSONObject(); root.put("format", "shifti-local-backup-v1");
    root.put("package", activity.getPackageName()); root.put("created", System.currentTimeMillis());
    root.put("values", values); root.put("extras", BackupExtras.export(activity)); return root;
  }

  /**
   * Saves an encrypted backup as <reason>_<millis>.device-encrypted under the app's files
   * directory. The file is then verified by reading it back and comparing its decrypted text with
   * the decrypted in-memory ciphertext; a mismatch throws.
   */
  private File snapshot(TinyDB db, String reason) throws Exception {
    File dir = new File(activity.getFilesDir(), "shifti_backups");
    if (!dir.exists() && !dir.mkdirs()) throw new IOException("backup folder");
    long stamp = System.currentTimeMillis();
    String encrypted = new SecureFields().encrypt(backup(db).toString(), "shifti-local-snapshot-v2");
    File file = new File(dir, reason + "_" + stamp + ".device-encrypted");
    FileOutputStream out = new FileOutputStream(file);
    // getFD().sync() forces the bytes to storage before the file is read back, so the check reads
    // what is actually on disk.
    try { out.write(encrypted.getBytes("UTF-8")); out.getFD().sync(); } finally { out.close(); }
    // The cap is 8 × 1024 × 1024 = 8,388,608 bytes. A larger snapshot stays on disk, but the call
    // fails and the caller treats it as an error.
    if (file.length() > 8 * 1024 * 1024) throw new IOException("snapshot too large");
    FileInputStream in = new FileInputStream(file); ByteArrayOutputStream read = new ByteArrayOutputStream();
    // The read-back is bounded by the same 8,388,608-byte limit, counted as bytes accumulate.
    try { byte[] chunk=new byte[8192]; int count; while ((count=in.read(chunk)) != -1) { if (read.size()+count>8*1024*1024) throw new IOException("snapshot read bound"); read.write(chunk,0,count); } }
    finally { in.close(); }
    String decrypted = new SecureFields().decrypt(read.toString("UTF-8"), "shifti-local-snapshot-v2");
    String original = new SecureFields().decrypt(encrypted, "shifti-local-snapshot-v2");
    if (!original.equals(decrypted)) throw new IOException("snapshot readback mismatch");
    return file;
  }

  /**
   * Lists snapshots in the backups folder for the user to pick. The chosen file is decrypted if
   * needed and passed to confirmRestore, which previews it and asks for confirmation before
   * writing anything.
   */
  public void RestoreLocalSnapshot(final TinyDB db) {
    final StoreGate.Ticket flowTicket = captureScope(db);
    try {
      File dir = new File(activity.getFilesDir(), "shifti_backups"); File[] listed = dir.listFiles();
      final java.util.ArrayList<File> files = new java.util.ArrayList<File>();
      if (listed != null) for (File f : listed)
        if (f.isFile() && (f.getName().endsWith(".device-encrypted") || f.getName().endsWith(".json"))) files.add(f);
      // Sorted by lastModified, newest first, so index 0 is the most recent snapshot.
      Collections.sort(files, new Comparator<File>() { public int compare(File a, File b)
        { return Long.compare(b.lastModified(), a.lastModified()); } });
      if (files.isEmpty())
        { status(LegacyText.ui(activity, "لا توجد نسخ محلية محفوظة.")); return; }
      String[] names = new String[files.size()];
      for (int i=0;i<names.length;i++) names[i]=files.get(i).getName();
      new SharedTheme.Builder(activity).setTitle(LegacyText.ui(activity, "اختيار نسخة محلية للمعاينة"))
        .setItems(names, new android.content.DialogInterface.OnClickListener() {
          @Override public void onClick(android.content.DialogInterface d, int w) {
            if (!currentScope(db, flowTicket)) return;
            // Files over 8 MiB are refused before reading. A .json file is treated as plain text,
            // and anything else goes through SecureFields.decrypt.
            try { File file=files.get(w); if (file.length() > 8*1024*1024) throw new IOException("too large");
              FileInputStream in=new FileInputStream(file); ByteArrayOutputStream out=new ByteArrayOutputStream();
              try { byte[] buffer=new byte[8192]; int count; while((count=in.read(buffer))!=-1) out.write(buffer,0,count); }
              finally { in.close(); }
              String json = out.toString("UTF-8"); if (file.getName().endsWith(".device-encrypted")) json = new SecureFields().decrypt(json, "shifti-local-snapshot-v2");
              confirmRestore(json, db);
            } catch (Exception e) { status(LegacyText.ui(activity, "تعذر فتح النسخة المحلية أو مفتاح الجهاز غير متاح. البيانات الحالية لم تتغير.")); }
          }
        }).setNegativeButton(LegacyText.ui(activity, "إلغاء"), null).show();
    } catch (Exception e) { status(LegacyText.ui(activity, "تعذر عرض النسخ المحلية. البيانات لم تتغير.")); }
  }

  /**
   * Saves an encrypted in-app snapshot and reports its file name. Nothing is written outside the
   * app's files directory.
   */
  public void CreateBackup(TinyDB db) {
    try { File file = snapshot(db, "manual");
      status((LegacyText.english(activity)
          ? "A local snapshot was saved inside the app. Export a backup to keep a copy outside the app too.\n"
          : "تم إنشاء نسخة محلية داخل التطبيق. استخدم تصدير النسخة لحفظها خارج التطبيق أيضًا.\n")
          + file.getName());
    } catch (Exception e) { status(LegacyText.ui(activity, "تعذر حفظ النسخة المحلية. لم تتغير السجلات.")); }
  }

  /**
   * Asks for a passphrase and exports the backup encrypted with BackupCrypto to a file the user
   * picks. The scope ticket is checked when the button is pressed and again after encryption
   * finishes, before the file picker is opened.
   */
  public void ExportEncryptedBackup(final TinyDB db) {
    final StoreGate.Ticket flowTicket = captureScope(db);
    final EditText input = new EditText(SharedTheme.context(activity));
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    input.setHint(LegacyText.ui(activity, "عبارة مستقلة لا تقل عن 12 حرفًا"));
    new SharedTheme.Builder(activity).setTitle(LegacyText.ui(activity, "تصدير نسخة مشفرة"))
        .setMessage(LegacyText.ui(activity, "احتفظ بعبارة المرور خارج الهاتف في مكان آمن. فقدها يمنع استعادة هذا الملف، وتغيير كلمة مرور الحساب لا يسترجعها. لن نحفظ العبارة داخل التطبيق. هذه نسخة من TinyDB فقط، وليست نسخة الحساب أو الرسائل أو إعداد تنبيه Android."))
        .setView(input).setNegativeButton(LegacyText.ui(activity, "إلغاء"), null)
        .setPositiveButton(LegacyText.ui(activity, "تشفير وتصدير"), new android.content.DialogInterface.OnClickListener() {
          @Override public void onClick(android.content.DialogInterface d, int w) {
            if (!currentScope(db, flowTicket)) return;
            // The field is emptied right away, so the passphrase lives on only in the char array,
            // which is zeroed on every path.
            final char[] pass = input.getText().toString().toCharArray(); input.setText("");
            // Passphrases shorter than 12 characters are refused, so 11 characters fail and 12
            // pass.
            if (pass.length < 12) { Arrays.fill(pass, '\0'); status(LegacyText.ui(activity, "عبارة المرور أقل من 12 حرفًا. لم نصدر نسخة.")); return; }
            final byte[] plain;
            // The backup is built here on the UI thread, because backup routes and takes the gate
            // lock. Only the encryption runs on the worker thread.
            try { plain = backup(db).toString().getBytes("UTF-8"); }
            catch (Exception e) { Arrays.fill(pass, '\0'); status(LegacyText.ui(activity, "تعذر إعداد النسخة. البيانات لم تتغير.")); return; }
            new Thread(new Runnable() { @Override public void run() { try {
              final byte[] encrypted = BackupCrypto.encrypt(plain, pass);
              // saveDocument routes and must run on the UI thread, so the result hops back there,
              // and scope is checked once more because it may have changed during encryption.
              activity.runOnUiThread(new Runnable() { @Override public void run() {
                if (currentScope(db, flowTicket)) saveDocument(encrypted, "application/octet-stream", "Shifti-encrypted-" + System.currentTimeMillis() + ".shifti"); } });
            } catch (Exception e) { activity.runOnUiThread(new Runnable() { @Override public void run() {
              status(LegacyText.ui(activity, "تعذر تشفير النسخة. لم نكتب ملفًا غير مشفر بدلًا منها.")); } }); }
            finally { Arrays.fill(pass, '\0'); Arrays.fill(plain, (byte) 0); } } }).start();
          }
        }).show();
  }

  /**
   * Takes a snapshot first, then saves the backup as JSON indented by 2 spaces. A failing snapshot
   * stops the export.
   */
  public void ExportBackup(TinyDB db) {
    try { snapshot(db, "before_export"); saveDocument(backup(db).toString(2).getBytes("UTF-8"), "application/json", "Shifti-backup-" + System.currentTimeMillis() + ".json");
    } catch (Exception e) { status(LegacyText.ui(activity, "تعذر إعداد تصدير النسخة الاحتياطية")); }
  }
  /**
   * Needs an already-bound database. It stores the bytes, a ticket and the namespace, sets mode to
   * "export" and opens the system create-document picker; resultReturned writes the bytes to the
   * chosen Uri. If anything fails, the pending bytes and mode are cleared.
   */
  private void saveDocument(byte[] bytes, String type, String name) {
    try {
      if (database == null) throw new IllegalStateException("database not initialized");
      pendingTicket = captureScope(database);
      pending = bytes; mode = "export"; pendingNamespace = database == null ? "" : database.Namespace();
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType(type); intent.putExtra(Intent.EXTRA_TITLE, name); activity.startActivityForResult(intent, request);
    } catch (Exception e) { pending = null; mode = ""; status(LegacyText.ui(activity, "لا يوجد منتقي ملفات متاح. لم نحفظ ملف التصدير.")); }
  }
  public void RestoreEncryptedBackup(TinyDB db) {
    try {
      // Arms the result handler for an encrypted restore. Any file type may be chosen; the content
      // is read and decrypted in readEncrypted.
      route(db); database = db; pendingTicket=captureScope(db); mode = "restore_encrypted"; pendingNamespace = db.Namespace();
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*"); activity.startActivityForResult(intent, request);
    } catch (Exception e) { status(LegacyText.ui(activity, "تعذر فتح منتقي الملفات. لم تتغير البيانات.")); }
  }
  public void RestoreBackup(TinyDB db) {
    try {
      // Same arming as the encrypted restore, but the picker is limited to application/json and
      // the result goes to readRestore.
      route(db); database = db; pendingTicket=captureScope(db); mode = "restore"; pendingNamespace = db.Namespace();
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("application/json"); activity.startActivityForResult(intent, request);
    } catch (Exception e) { status(LegacyText.ui(activity, "تعذر فتح منتقي الملفات")); }
  }

  /**
   * RecordCore builds the spreadsheet bytes from all records, not only the selected period; the
   * bytes then go through the same save-document path.
   */
  public void ExportExcel(TinyDB db) {
    try { saveDocument(RecordCore.xlsx(records(db), LegacyText.english(activity)),
      "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
      "Shifti-records-" + System.currentTimeMillis() + ".xlsx");
    } catch (Exception e) { status(LegacyText.ui(activity, "تعذر إعداد ملف Excel")); }
  }
  /**
   * Lays out each line with a StaticLayout 515 points wide at x = 40 on 595 × 842 pages, which
   * leaves 40 points on the right as well. A new page starts when the next block would pass y =
   * 795, and each page begins at y = 35.
   */
  private byte[] pdfFromLines(java.util.List<String> lines) throws Exception {
    PdfDocument document = new PdfDocument(); try {
      TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG); paint.setTextSize(14);
      paint.setColor(Color.rgb(23, 43, 58)); PdfDocument.Page page = null; int y = 0, number = 0;
      for (String line : lines) {
        StaticLayout layout = new StaticLayout(line, paint, 515, LegacyText.english(activity) ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE, 1.15f, 3, false);
        // A single line taller than the usable height still goes on a fresh page by itself and is
        // drawn past the bottom limit.
        if (page == null || y + layout.getHeight() > 795) {
          if (page != null) document.finishPage(page);
          page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++number).create());
          y = 35;
        }
        Canvas canvas = page.getCanvas(); canvas.save(); canvas.translate(40, y); layout.draw(canvas); canvas.restore();
        // 7 points of extra space separate each block from the next.
        y += layout.getHeight() + 7;
      }
      if (page != null) document.finishPage(page);
      ByteArrayOutputStream output = new ByteArrayOutputStream(); document.writeTo(output); return output.toByteArray();
    } finally { document.close(); }
  }
  /**
   * Builds a salary report for the selected period as PDF or spreadsheet. It stops with a message
   * when no pay settings exist, and any failure reports Status without writing a file.
   */
  public void ExportSalary(TinyDB db, boolean pdf) {
    try {
      route(db); int day = startDay(db); Date start = RecordCore.boundary(selectedMonth, day);
      Date end = RecordCore.boundary(RecordCore.shiftMonth(selectedMonth, 1), day); Calendar last = Calendar.getInstance();
      // The period is converted to inclusive date numbers, with the last day one day before the
      // next boundary, as in the Workspace period_range read.
      last.setTime(end); last.add(Calendar.DATE, -1); int from = SalaryStore.dateNum(start), to = SalaryStore.dateNum(last.getTime());
      SalaryEngine.Settings settings = SalaryStore.load(activity); if (settings.pay.isEmpty()) {
        status(LegacyText.english(activity) ? "Add your salary in Salary settings first." : "ضيف مرتبك من إعدادات المرتب الأول."); return; }
      SalaryEngine.Result result = SalaryStore.run(activity, records(db), from, to, SalaryStore.today(System.currentTimeMillis()), 0);
      boolean english = LegacyText.english(activity); java.util.List<String[]> rows = SalaryReport.rows(activity,
        result, settings, SalaryReport.d(from) + " - " + SalaryReport.d(to), from, to, english);
      if (pdf) { java.util.List<String> lines = new java.util.ArrayList<String>();
        // Each row is flattened into lines: column 0 alone when column 1 is empty, otherwise
        // "column 0: column 1". A non-empty column 2 gets a line of its own. For example, {"Net",
        // "1000", ""} gives one line, "Net: 1000".
        for (String[] row : rows) { lines.add(row[1].isEmpty() ? row[0] : row[0] + ": " + row[1]); if (!row[2].isEmpty()) lines.add(row[2]); }
        saveDocument(pdfFromLines(lines), "application/pdf", "Shifti-salary-" + System.currentTimeMillis() + ".pdf");
      } else saveDocument(RecordCore.xlsxRows(rows, english), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "Shifti-salary-" + System.currentTimeMillis() + ".xlsx");
    } catch (Exception e) { status(LegacyText.english(activity) ? "Could not prepare the salary file. Nothing changed." : "تعذر إعداد ملف المرتب. مفيش حاجة اتغيرت."); }
  }

  /**
   * Builds key=value lines about work hours, salary, money and appointments for the CloudBridge
   * host. Each optional block sits in its own try, so a failure drops only that block's remaining
   * lines, and the result is cut to 2000 characters.
   */
  private String weeklyContext(TinyDB db) {
    Map<String, Object> records = records(db); long now = System.currentTimeMillis();
    StringBuilder out = new StringBuilder();
    // These metrics use all records, not only the selected period.
    out.append("hours_last_7_days=").append(String.format(java.util.Locale.US, "%.1f", RecordCore.metric(records, "week", now)));
    out.append("\nhours_this_month=").append(String.format(java.util.Locale.US, "%.1f", RecordCore.metric(records, "month", now)));
    out.append("\ndays_recorded=").append((int) RecordCore.metric(records, "days", now));
    out.append("\naverage_hours_per_day=").append(String.format(java.util.Locale.US, "%.1f", RecordCore.metric(records, "average", now))).append("\n");
    try {
      // The salary lines appear only when pay settings exist, and they cover the selected period,
      // like ExportSalary.
      if (!SalaryStore.load(activity).pay.isEmpty()) {
        int day = startDay(db); Date start = RecordCore.boundary(selectedMonth, day), end = RecordCore.boundary(RecordCore.shiftMonth(selectedMonth, 1), day);
        Calendar last = Calendar.getInstance(); last.setTime(end); last.add(Calendar.DATE, -1);
        SalaryEngine.Result result = SalaryStore.run(activity, records, SalaryStore.dateNum(start), SalaryStore.dateNum(last.getTime()), SalaryStore.today(now), 0);
        out.append("estimated_salary_so_far_egp=").append(Money.format(result.net)).append("\n");
        out.append("overtime_hours=").append(String.format(java.util.Locale.US, "%.1f", result.overtimeHours)).append("\n");
        out.append("absent_days=").append(result.absentDays.size()).append("\n");
      }
    } catch (Exception ignored) { }
    try {
      SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
      // The date line is added at the front after the hour and salary lines are built, so it comes
      // first in the output.
      out.insert(0, "today=" + day.format(new Date(now)) + "\n");
      long[] totals = Money.month(activity, now);
      out.append("money_this_month_income_egp=").append(Money.format(totals[0])).append("\n");
      out.append("money_this_month_spent_egp=").append(Money.format(totals[1])).append("\n");
      Calendar today = Calendar.getInstance(); today.setTimeInMillis(now); Calendar entryDate = Calendar.getInstance();
      Map<String, Long> byCategory = new LinkedHashMap<String, Long>();
      java.util.List<Money.Entry> money = Money.all(activity);
      for (Money.Entry entry : money) {
        entryDate.setTimeInMillis(entry.at);
        // Only expenses from the current calendar year and month are summed per category; an empty
        // category counts as "uncategorized".
        if (!entry.income && entryDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)
            && entryDate.get(Calendar.MONTH) == today.get(Calendar.MONTH)) {
          String category = entry.category.isEmpty() ? "uncategorized" : entry.category;
          Long previous = byCategory.get(category); byCategory.put(category, (previous == null ? 0L : previous) + entry.cents);
        }
      }
      java.util.List<Map.Entry<String, Long>> categories = new java.util.ArrayList<Map.Entry<String, Long>>(byCategory.entrySet());
      Collections.sort(categories, new Comparator<Map.Entry<String, Long>>() {
        public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) { return b.getValue().compareTo(a.getValue()); }
      });
      // Categories are sorted by amount, largest first, and the post-increment stops after six:
      // counts 0 to 5 are written, and at 6 the loop breaks.
      int categoryCount = 0; for (Map.Entry<String, Long> entry : categories) {
        if (categoryCount++ >= 6) break;
        // Newlines in user text become spaces, so each value stays on its own key=value line.
        out.append("spent_on_").append(entry.getKey().replace('\n', ' ')).append("_egp=").append(Money.format(entry.getValue())).append("\n");
      }
      // The first eight entries in the order Money.all returns them are listed, without filtering
      // by month or type.
      int moneyCount = 0; for (Money.Entry entry : money) {
        if (moneyCount++ >= 8) break;
        out.append("recent_").append(entry.income ? "income" : "expense").append("=").append(day.format(new Date(entry.at))).append(" ").append(Money.format(entry.cents)).append(entry.category.isEmpty() ? "" : " " + entry.category.replace('\n', ' ')).append("\n");
      }
      java.util.List<Appointments.Item> appointments = new java.util.ArrayList<Appointments.Item>(Appointments.all(activity));
      Collections.sort(appointments, new Comparator<Appointments.Item>() {
        public int compare(Appointments.Item left, Appointments.Item right) { return left.at < right.at ? -1 : left.at > right.at ? 1 : 0; }
      });
      int appointmentCount = 0; for (Appointments.Item item : appointments) {
        // The window runs from 7 days back (604,800,000 ms) to 30 days ahead of now. Appointments
        // outside it are skipped and do not count toward the limit.
        long min=now-7L*24*3600000, max=now+30L*24*3600000;
        if(item.at<min||item.at>max)continue;
        // At most 10 appointments are written, earliest first, because of the ascending sort
        // above.
        if (appointmentCount++ >= 10) break;
        out.append(item.at >= now ? "appointment_upcoming=" : "appointment_past=").append(minute.format(new Date(item.at))).append(" ").append(item.title.replace('\n', ' ')).append("\n");
      }
    } catch (Exception ignored) { }
    // Cut to at most 2000 characters, which can end partway through a line.
    String result = out.toString(); return result.length() > 2000 ? result.substring(0, 2000) : result;
  }

  /**
   * Writes every recorded day as a block of lines: date, check-in, check-out or a "not recorded"
   * text, hours, and the last-edit time if one exists. It paginates with the same constants as
   * pdfFromLines, and the finally block closes the document on every path.
   */
  public void ExportPDF(TinyDB db) {
    PdfDocument document = new PdfDocument();
    try {
      Map<String, Object> records = records(db);
      java.util.ArrayList<String> lines = new java.util.ArrayList<String>();
      lines.add(LegacyText.ui(activity, "شِفتي، سجل الحضور والانصراف"));
      lines.add(shown(RecordCore.stamp(System.currentTimeMillis())));
      for (String day : RecordCore.days(records)) {
        lines.add(DisplayTime.numerals(day, LegacyText.english(activity)));
        lines.add(LegacyText.ui(activity, "الحضور: ") + shown(records.get(day+"check_in")));
        lines.add(LegacyText.ui(activity, "الانصراف: ") + (RecordCore.present(records.get(day+"check_out")) ? shown(records.get(day+"check_out")) : LegacyText.ui(activity, "لم يسجل")));
        // A negative hours value from RecordCore is shown as "not available" instead of a number.
        double hours = RecordCore.hours(records, day);
        lines.add(LegacyText.ui(activity, "ساعات العمل: ") + (hours < 0
            ? LegacyText.ui(activity, "غير متاحة")
            : HourDisplay.value(hours, LegacyText.english(activity))));
        if (RecordCore.present(records.get(day+"edited_at")))
          lines.add(LegacyText.ui(activity, "آخر تعديل: ") + shown(records.get(day+"edited_at")));
        lines.add("________________________");
      }
      // With no days, the PDF holds only the title, the timestamp and a "no records yet" line.
      if (RecordCore.days(records).isEmpty()) lines.add(LegacyText.ui(activity, "لا توجد سجلات بعد"));
      TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG); paint.setTextSize(14);
      paint.setColor(Color.rgb(23, 43, 58));
      PdfDocument.Page current = null; int y = 0, pageNumber = 0;
      for (String line : lines) {
        StaticLayout layout = new StaticLayout(line, paint, 515, LegacyText.english(activity) ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE, 1.15f, 3, false);
        if (current == null || y + layout.getHeight() > 795) {
          if (current != null) document.finishPage(current);
          current = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++pageNumber).create());
          y = 35;
        }
        Canvas canvas = current.getCanvas();
        canvas.save(); canvas.translate(40, y); layout.draw(canvas); canvas.restore();
        y += layout.getHeight() + 7;
      }
      if (current != null) document.finishPage(current);
      ByteArrayOutputStream pdf = new ByteArrayOutputStream();
      document.writeTo(pdf);
      saveDocument(pdf.toByteArray(), "application/pdf", "Shifti-records-" + System.currentTimeMillis() + ".pdf");
    } catch (Exception e) {
      status(LegacyText.ui(activity, "تعذر إعداد PDF. لم تتغير السجلات."));
    } finally {
      document.close();
    }
  }

  /**
   * Handles results for the shared request code: a pending voice recognition takes priority,
   * otherwise the result is treated as a document picker result for the saved mode. Every document
   * path checks that a ticket exists, that it is still valid, and that the namespace matches the
   * one saved at launch.
   */
  @Override public void resultReturned(int req, int result, Intent data) {
    if (req != request) return;
    if (voicePending) {
      // The first of up to three recognition results is passed on. A cancelled or empty result
      // tells the Workspace "cancel".
      voicePending = false; String text = null;
      if (result == Activity.RESULT_OK && data != null) {
        ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (results != null && !results.isEmpty()) text = results.get(0);
      }
      if (workspace != null) { if (text != null) workspace.voiceHeard(text); else workspace.voiceFailed("cancel"); }
      return;
    }
    // A cancelled picker or a missing Uri clears the pending bytes and mode and reports that
    // nothing changed.
    if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
      pending = null; mode = ""; status(LegacyText.ui(activity, "تم إلغاء العملية. لم تتغير البيانات.")); return;
    }
    // The mode is read and cleared before any check, so a rejected or failing result cannot be
    // replayed for a later, unrelated picker result.
    Uri uri = data.getData(); String chosen = mode; mode = "";
    // Without a bound database or a stored ticket, or when the ticket is no longer valid, the
    // pending bytes are dropped. currentScope has already reported a message in the invalid-ticket
    // case.
    if (database == null || pendingTicket == null || !currentScope(database, pendingTicket))
      { pending = null; return; }
    pendingTicket = null;
    // Even with a valid ticket, a namespace different from the one saved at launch cancels the
    // operation.
    if (database!=null && !pendingNamespace.equals(database.Namespace())) {
      pending=null; status(LegacyText.english(activity)
          ? "The active data scope changed. Reopen this operation."
          : "نطاق البيانات اتغير. افتح العملية من جديد.");
      return;
    }
    try {
      if (chosen.equals("export")) {
        if (pending == null) throw new IOException("no export");
        // Mode "wt" truncates the target first, so choosing an existing larger file does not leave
        // old bytes after the export.
        OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt");
        if (out == null) throw new IOException("no stream");
        // The pending bytes are released in finally, so a failed write also needs a new export.
        try { out.write(pending); out.flush(); } finally { out.close(); pending = null; }
        status(LegacyText.ui(activity, "تم حفظ ملف التصدير في المكان الذي اخترته"));
      } else if (chosen.equals("restore")) readRestore(uri, database);
      else if (chosen.equals("restore_encrypted")) readEncrypted(uri, database);
    } catch (Exception e) { pending = null; status(LegacyText.ui(activity, "فشلت العملية. راجع صلاحية الملف أو المساحة المتاحة. لم نحذف السجلات.")); }
  }

  /**
   * Reads the chosen JSON into memory, refusing anything over 5 × 1024 × 1024 = 5,242,880 bytes
   * while reading, then hands the text to confirmRestore.
   */
  private void readRestore(Uri uri, TinyDB db) throws Exception {
    InputStream in = activity.getContentResolver().openInputStream(uri); if (in == null) throw new IOException("no file");
    ByteArrayOutputStream out = new ByteArrayOutputStream(); try { byte[] buffer=new byte[8192]; int count;
      while ((count=in.read(buffer))!=-1) { if (out.size()+count>5*1024*1024) throw new IOException("too large"); out.write(buffer,0,count); }
    } finally { in.close(); }
    confirmRestore(new String(out.toByteArray(), "UTF-8"), db);
  }

  /**
   * Reads the encrypted file with a byte cap, asks for the passphrase, and decrypts on a worker
   * thread. The JSON is then previewed through confirmRestore on the UI thread, only while the
   * ticket and the namespace saved here are both unchanged.
   */
  private void readEncrypted(Uri uri, TinyDB db) throws Exception {
    final StoreGate.Ticket flowTicket = captureScope(db);
    InputStream in = activity.getContentResolver().openInputStream(uri); if (in == null) throw new IOException("no file");
    ByteArrayOutputStream out = new ByteArrayOutputStream(); try { byte[] buffer=new byte[8192]; int count;
      // Uses its own byte cap, separate from the 5 MiB limit for plain JSON, checked as bytes
      // accumulate.
      while ((count=in.read(buffer))!=-1) { if (out.size()+count>6291584) throw new IOException("too large"); out.write(buffer,0,count); }
    } finally { in.close(); }
    byte[] encrypted = out.toByteArray(); final String namespace = db.Namespace();
    final EditText input = new EditText(SharedTheme.context(activity));
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    new SharedTheme.Builder(activity).setTitle(LegacyText.ui(activity, "فتح النسخة المشفرة"))
      .setMessage(LegacyText.ui(activity, "اكتب عبارة المرور المستقلة للنسخة. لن نغيّر أي سجل قبل فك التشفير والتحقق والمعاينة."))
      .setView(input).setNegativeButton(LegacyText.ui(activity, "إلغاء"), null)
      .setPositiveButton(LegacyText.ui(activity, "فتح ومعاينة"), new android.content.DialogInterface.OnClickListener() {
        @Override public void onClick(android.content.DialogInterface d, int w) {
          if (!currentScope(db, flowTicket)) return;
          final char[] pass = input.getText().toString().toCharArray(); input.setText("");
          new Thread(new Runnable() { @Override public void run() {
            // The decrypted bytes are zeroed once the String is built, and the passphrase array is
            // zeroed in finally on every path.
            try { byte[] plain=BackupCrypto.decrypt(encrypted, pass); final String json=new String(plain, "UTF-8");
              Arrays.fill(plain, (byte) 0); activity.runOnUiThread(new Runnable() { @Override public void run() {
                try { if (!currentScope(db, flowTicket)) return;
                  // A namespace change is turned into an exception, so it shows the same "invalid
                  // content" message as a backup that fails parsing.
                  if(!namespace.equals(db.Namespace())) throw new IllegalStateException("namespace changed");
                  confirmRestore(json, db); }
                catch (Exception e)
                { status(LegacyText.ui(activity, "محتوى النسخة غير صالح لهذا التطبيق. لم تتغير البيانات.")); } } }); }
            catch (Exception e) { activity.runOnUiThread(new Runnable() { @Override public void run() {
              status(LegacyText.ui(activity, "عبارة المرور غير صحيحة أو الملف تالف. لم تتغير البيانات.")); } }); }
            finally { Arrays.fill(pass, '\0'); } } }).start();
        }
      }).show();
  }

  /**
   * Checks a backup's JSON and shows a preview with the value count and the number of existing
   * keys whose values differ. Nothing is written here; merge runs only from the confirm button.
   * Throws IOException or JSONException for a backup that fails the checks.
   */
  private void confirmRestore(String value, final TinyDB db) throws Exception {
    final StoreGate.Ticket flowTicket = captureScope(db);
    final String namespace = db.Namespace();
    JSONObject root = new JSONObject(value);
    // Only backups with the expected format tag and this app's package name are accepted.
    if (!root.optString("format").equals("shifti-local-backup-v1") || !root.optString("package").equals(activity.getPackageName()))
      throw new IOException("wrong backup");
    // The extras are held in pendingExtras until mergeLocked uses them. More than 50,000 values
    // rejects the whole file.
    final JSONObject values = root.getJSONObject("values"); pendingExtras = root.optJSONObject("extras"); if (values.length() > 50000) throw new IOException("too many tags");
    Map<String, ?> current = preferences(db).getAll(); int differing = 0;
    for (Iterator<String> keys = values.keys(); keys.hasNext();) {
      // Each key must have 1 to 512 characters and each value must be a String; one bad entry
      // rejects the whole backup.
      String key = keys.next(); if(key.length()==0||key.length()>512||!(values.get(key) instanceof String)) throw new IOException("bad value");
      // Each value must be exactly one JSON value. Wrapping it in brackets checks this:
      // "\"09:00\"" parses to an array of length 1, while "1,2" gives length 2 and text that is
      // not JSON throws.
      if (new JSONArray("[" + values.getString(key) + "]").length()!=1) throw new IOException("invalid JSON value");
      // Only keys present on both sides with unequal text count as differing. Keys that exist only
      // in the backup are not counted here.
      if (current.containsKey(key) && !current.get(key).equals(values.getString(key))) differing++;
    }
    AlertDialog.Builder dialog = new SharedTheme.Builder(activity).setTitle(LegacyText.ui(activity, "استعادة نسخة احتياطية"))
        .setMessage((LegacyText.english(activity)
            ? "Values: " + values.length() + "\nDifferent existing values: " + differing
            + "\nOnly missing days will be added. Existing days will not change, so parts of two records cannot mix. A local snapshot will be saved first."
            : "عدد القيم: " + DisplayTime.numerals(values.length() + "", false) + "\nقيم مختلفة موجودة: " + DisplayTime.numerals(differing + "", false)
            + "\nسنضيف الأيام غير الموجودة فقط. الأيام الموجودة حاليًا لن تتغير، حتى لا تختلط أجزاء سجلين. سيتم حفظ نسخة محلية أولًا."))
        .setNegativeButton(LegacyText.ui(activity, "إلغاء"), null)
        .setPositiveButton(LegacyText.ui(activity, "إضافة السجلات الناقصة"), new android.content.DialogInterface.OnClickListener() {
          @Override public void onClick(android.content.DialogInterface d, int w) {
            if (!currentScope(db, flowTicket)) return;
            // The namespace saved when the preview was built must still be active when the user
            // confirms; otherwise the restore is cancelled.
            if (!namespace.equals(db.Namespace())) {
              status(LegacyText.english(activity)
                  ? "Data scope changed. Restore was cancelled."
                  : "نطاق البيانات اتغير. تم إلغاء الاستعادة.");
              return;
            }
            merge(db, values, flowTicket);
          }
        });
    dialog.show();
  }

  /**
   * Routes and then re-checks the ticket inside the gate lock before merging, like saveEdit.
   */
  private void merge(TinyDB db, JSONObject values, StoreGate.Ticket ticket) {
    route(db); synchronized(storageGate) {
      if(!currentScope(db, ticket)) return;
      mergeLocked(db, values);
    }
  }
  /**
   * BackupPolicy.additions chooses which backup values are written against the current contents. A
   * snapshot and the extras merge come before the single commit, and the status message counts
   * added values and values kept as they were.
   */
  private void mergeLocked(TinyDB db, JSONObject values) {
    try {
      SharedPreferences preferences = preferences(db); Map<String, String> backupValues = new LinkedHashMap<String, String>();
      for (Iterator<String> keys = values.keys(); keys.hasNext();) { String key=keys.next(); backupValues.put(key, values.getString(key)); }
      Map<String, String> accepted = BackupPolicy.additions(preferences.getAll(), backupValues);
      // A failing snapshot stops the restore before anything is written. Extras are merged before
      // the preferences commit, so a later commit failure can leave extras added while the records
      // stay unchanged.
      snapshot(db, "before_restore"); int extrasAdded = BackupExtras.merge(activity, pendingExtras); pendingExtras = null;
      SharedPreferences.Editor editor = preferences.edit();
      for (Map.Entry<String, String> entry : accepted.entrySet()) editor.putString(entry.getKey(), entry.getValue());
      // All accepted values go in one commit, so they are written together or not at all.
      if (!editor.commit()) throw new IOException("commit failed");
      status(LegacyText.english(activity)
          ? "Restored without changing existing days. Added values: " + accepted.size()
          + ". Kept as-is: " + (values.length() - accepted.size())
          : "تمت الاستعادة دون تغيير الأيام الموجودة. القيم المضافة: " + DisplayTime.numerals(accepted.size() + "", false) + "، القيم المحفوظة كما هي: " + DisplayTime.numerals((values.length() - accepted.size()) + "", false)
          + (extrasAdded > 0 ? "، ومواعيد وفلوس ومرتب مضافة: " + DisplayTime.numerals(extrasAdded + "", false) : ""));
      EventDispatcher.dispatchEvent(this, "DataChanged");
    } catch (Exception e) { status(LegacyText.ui(activity, "تعذر إكمال الاستعادة. لم نعتمد نسخة بتاريخ ملتبس أو كتابة غير مؤكدة. النسخة المحلية السابقة محفوظة إن بدأت الكتابة.")); }
  }

  /**
   * On API 24 (N) and later, reports whether notifications are enabled for the app. Older versions
   * always get the "available" message.
   */
  public String ReminderStatus() {
    NotificationManager manager = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
    return LegacyText.ui(activity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.areNotificationsEnabled()
        ? "إذن الإشعارات غير متاح. اسمح به من إعدادات التطبيق ثم أعد جدولة التذكير."
        : "إذن الإشعارات متاح. عمل التنبيه بالخلفية يحتاج اختبارًا على هذا الجهاز.");
  }

  /**
   * Checks the time, asks for the notification permission where Android requires it at runtime,
   * stores the reminder settings and asks ReminderReceiver to schedule. Any exception reports that
   * background scheduling failed.
   */
  public void ScheduleReminder(int hour, int minute) {
    try {
      if (hour < 0 || hour > 23 || minute < 0 || minute > 59)
        { status(LegacyText.ui(activity, "اختار وقت التذكير أولًا")); return; }
      // On API 33 (TIRAMISU) and later, a missing POST_NOTIFICATIONS permission triggers the
      // system request and a message; the user must tap schedule again after granting it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
          && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 8271);
        status(LegacyText.ui(activity, "اسمح بالإشعارات ثم اضغط جدولة التذكير مرة أخرى.")); return;
      }
      // The reminder settings live in their own SharedPreferences file, not in the TinyDB
      // namespace, so backups and restores of records do not include them.
      activity.getSharedPreferences("shifti_alarm_v1", Activity.MODE_PRIVATE)
          .edit().putBoolean("enabled", true).putInt("hour", hour).putInt("minute", minute).commit();
      ReminderReceiver.schedule(activity);
      status(LegacyText.ui(activity, "تمت جدولة إشعار Android محلي تقريبي. يحتاج اختبارًا والجهاز مقفول. قيود البطارية قد تؤخره."));
    } catch (Exception e) { status(LegacyText.ui(activity, "تعذرت جدولة إشعار الخلفية. التذكير داخل التطبيق ما زال متاحًا.")); }
  }

  /**
   * Stores enabled = false, then cancels the alarm registered with the intent
   * ReminderReceiver.intent returns. A failure only points the user to the app's notification
   * settings.
   */
  public void DisableReminder() {
    try {
      activity.getSharedPreferences("shifti_alarm_v1", Activity.MODE_PRIVATE).edit().putBoolean("enabled", false).commit();
      AlarmManager alarms = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
      alarms.cancel(ReminderReceiver.intent(activity)); status(LegacyText.ui(activity, "تم إلغاء إشعار الخلفية"));
    } catch (Exception e) { status(LegacyText.ui(activity, "راجع إعدادات إشعارات التطبيق لإيقاف التنبيه")); }
  }
}
