package eg.shifti.online;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eg.shifti.R;
import eg.shifti.TestScreen;
import eg.shifti.example.Screen1;
import eg.shifti.local.CloudBridge;

import static org.junit.Assert.*;

/**
 * The online jobs O1–O8 as a user runs them: the example screen's Workspace → OnlineTools → login form
 * and OnlinePanel → RestAuth, FirebaseSession, CloudBackup, AiClient → the stand-in servers. Server
 * state is read back over the stand-in's REST API with the signed-in account's own token.
 * Conscrypt is off: it cannot set up the JDK's TLS, which the stand-in server and the clients use.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OnlineJobsTest {
  private static final String PASS = "secret-12", OWNER = "owner@shifti.test", HOME = "حسابي والرسائل",
      EMAIL = "البريد الإلكتروني", PASSWORD = "كلمة المرور،", NAME = "اسمك في شِفتي", TRIAL = "ابدأ تجربة 7 أيام";
  private static final long DAY = 86_400_000L;
  private Screen1 screen;

  /** O1 + O2: sign up with the profile made on first open, wrong password, reset, sign out, sign in with heartbeat, edit name, entry login. */
  @Test public void accountSignUpSignInProfileAndEntryLogin() throws Exception {
    screen = TestScreen.start();
    String mail = mail("a");
    login(mail, true, "Mona"); await(HOME);
    String uid = auth("uid");
    JSONObject profile = (JSONObject) server("profiles/" + uid);
    assertEquals("Mona", profile.getString("displayName"));
    long created = profile.getLong("createdAt");
    // The home's own requests (unread alert) are not cut off by the token refresh it starts.
    settle(); assertNull(seen("الاتصال لم يكتمل"));
    // A user's home: support, delete, no owner access.
    assertNotNull(seen("تواصل مع الدعم")); assertNotNull(seen("حذف حسابي")); assertNull(seen("دخول المالك"));

    click("تسجيل الخروج");
    assertNull(seen(HOME)); assertEquals("", auth("uid"));

    TestScreen.tap("ws:account"); type(EMAIL, mail); type(PASSWORD, "wrong-pass"); click("تسجيل الدخول");
    TestScreen.await(() -> screen.lastStatus.contains("[INVALID_PASSWORD]"));
    assertTrue(screen.lastStatus.startsWith("البريد أو كلمة المرور غلط"));
    assertEquals("", auth("uid"));
    click("إرسال رابط تغيير كلمة المرور");
    TestScreen.await(() -> screen.lastStatus.equals("لو البريد عليه حساب، اتبعت رابط تغيير كلمة المرور."));

    type(PASSWORD, PASS); click("تسجيل الدخول"); await(HOME);
    assertEquals(uid, auth("uid"));
    TestScreen.await(() -> ((JSONObject) server("profiles/" + uid)).optLong("lastSeen") > created);

    click("اسمي وملفي"); await("Mona"); click("تعديل اسمي");
    type("من حرف", "Mona Adel"); click("مراجعة"); click("حفظ الاسم");
    await("Mona Adel");
    assertEquals("Mona Adel", ((JSONObject) server("profiles/" + uid)).getString("displayName"));

    // Entry login while signed in: the Workspace goes home and the panel stays closed.
    back(); back(); assertNull(seen(HOME));
    TestScreen.tap("ws:records"); assertNull(TestScreen.find("ws:check_in"));
    screen.OnlineTools1.EntryOpen();
    TestScreen.await(() -> TestScreen.find("ws:check_in") != null);
    assertNull(seen(HOME));
  }

  /** Screen1 as its blocks: records the events OnlineTools raises. */
  public static class Blocks extends Screen1 {
    final List<String> events = new ArrayList<>();
    @Override public boolean dispatchEvent(AndroidNonvisibleComponent c, String name, Object... args) {
      if (c == OnlineTools1) events.add(name + Arrays.asList(args));
      return super.dispatchEvent(c, name, args);
    }
  }

  /** O1 without RestAuth: the form hands sign-in, sign-up and reset to the blocks, and nothing is sent. */
  @Test public void withoutRestTheFormHandsRequestsToTheBlocks() {
    standin.Servers.start();
    Blocks blocks;
    OnlineTools.sdkProviderForTests = true;
    try { blocks = Robolectric.buildActivity(Blocks.class).setup().get(); } finally { OnlineTools.sdkProviderForTests = false; }
    screen = blocks; TestScreen.idle();
    String mail = mail("b");
    TestScreen.tap("ws:account"); type(EMAIL, mail); type(PASSWORD, PASS); click("تسجيل الدخول");
    type(PASSWORD, PASS); click("إنشاء حساب مجاني");
    click("إرسال رابط تغيير كلمة المرور");
    assertTrue(blocks.events.toString(), blocks.events.containsAll(Arrays.asList("LoginRequested[" + mail + ", " + PASS + "]",
        "SignupRequested[" + mail + ", " + PASS + "]", "ResetRequested[" + mail + "]")));
    assertEquals("", blocks.lastStatus);
    assertNotNull(seen("إنشاء حساب مجاني"));
  }

  /** O3 + O4: support message, owner PIN gate, support inbox, private reply, announcement, users, details, block/unblock, receipts, unread alert. */
  @Test public void ownerAndUserMessagesReceiptsAndBlocking() throws Exception {
    screen = TestScreen.start();
    String mail = mail("m"), note = "Need help " + System.nanoTime();
    login(mail, true, "Mona"); await(HOME);
    String uid = auth("uid");
    click("تواصل مع الدعم"); type("اكتب رسالتك", note); click("إرسال"); await("اتبعت لصاحب التطبيق");
    signOut();

    owner(true);
    click("صندوق الدعم"); clickIn(note, "رد خاص");
    await("رسالة إلى " + uid.substring(0, 8));
    type("اكتب الرسالة", "Private hi"); click("مراجعة قبل الإرسال"); click("إرسال"); await("تم إرسال الرسالة وحفظها.");
    back(); click("رسالة لكل المستخدمين"); await("رسالة عامة");
    type("اكتب الرسالة", "Hello all"); click("مراجعة قبل الإرسال"); click("إرسال"); await("تم إرسال الرسالة وحفظها.");
    back(); click("المستخدمين: منح أو سحب البريميوم"); await("ملفات التطبيق: ");
    clickIn("UID: " + uid, "حالة الحساب وتفاصيل البريميوم"); await("الخدمات المتصلة مفعلة");
    click("إيقاف الخدمات المتصلة"); click("تأكيد"); await("تم حفظ حالة الحساب.");
    assertEquals("blocked", ((JSONObject) server("accountStatus/" + uid)).getString("state"));
    back(); clickIn("UID: " + uid, "حالة الحساب وتفاصيل البريميوم"); await("الخدمات المتصلة موقوفة");
    click("إعادة تفعيل الخدمات المتصلة"); click("تأكيد"); await("تم حفظ حالة الحساب.");
    assertEquals("active", ((JSONObject) server("accountStatus/" + uid)).getString("state"));
    signOut();

    login(mail, false, null); await(HOME);
    await("لديك 1 رسالة خاصة غير مقروءة"); await("رسالة عامة غير مقروءة");
    click("رسائلي الخاصة"); await("Private hi"); click("فتح الرسالة"); await("رسالة من مالك شِفتي");
    String id = ((JSONObject) server("direct/" + uid)).keys().next();
    TestScreen.await(() -> server("receipts/" + uid) instanceof JSONObject);
    assertTrue(((JSONObject) server("receipts/" + uid)).getJSONObject("direct").getLong(id) > 0);
    click("تم"); back(); await("رسالة عامة غير مقروءة"); settle();
    assertNull(seen("رسالة خاصة غير مقروءة"));
    signOut();

    owner(false);
    click("المستخدمين: منح أو سحب البريميوم"); clickIn("UID: " + uid, "حالة الحساب وتفاصيل البريميوم");
    await("خاصة • " + id);
    click("إيقاف الخدمات المتصلة"); click("تأكيد"); await("تم حفظ حالة الحساب.");
    signOut();
    login(mail, false, null);
    await("الحساب موقوف عن الخدمات المتصلة.");
    assertNull(seen(HOME));
  }

  /** O5: trial once (a second start from a stale page refused), premium reaching the Workspace, requests with payment instructions, owner decisions, grant and revoke. */
  @Test public void premiumTrialRequestsAndOwnerDecisions() throws Exception {
    Screen1 other = TestScreen.start();
    screen = TestScreen.start();
    owner(true);
    click("تعليمات الدفع (انستا باي)");
    type("name@instapay", "shifti@instapay"); type("رقم المحفظة", "01000000000"); click("حفظ");
    await("تم الحفظ. المستخدم اللي يطلب بريميوم هيشوف: انستا باي المحفظة");
    back(); click("تعليمات الدفع (انستا باي)"); await("shifti@instapay"); await("01000000000");
    signOut();

    String mail1 = mail("t"), mail2 = mail("r");
    login(mail1, true, "Trial"); await(HOME);
    String uid1 = auth("uid");
    back();
    // The same account on a second screen opens the premium page before the trial starts.
    other.OnlineTools1.Open(); type(EMAIL, mail1); type(PASSWORD, PASS); click("تسجيل الدخول"); await(HOME);
    click("بريميوم"); await("الخطة المجانية");
    View stale = button(TRIAL);

    TestScreen.tap("ws:reports");
    assertTrue(((TextView) TestScreen.find("ws:status")).getText().toString().startsWith("الميزة دي للبريميوم."));
    await("الخطة المجانية"); click(TRIAL); await("التجربة المجانية شغالة");
    assertTrue(Math.abs(CloudBridge.premiumDeadline() - System.currentTimeMillis() - 7 * DAY) < 120_000);
    stale.performClick(); await("تعذر بدء التجربة (ربما استُخدمت من قبل).");
    for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) if (d.isShowing() && activity(d.getContext()) == other) d.dismiss();
    TestScreen.idle();
    assertNull(find(text(TRIAL, true)));
    assertTrue(Math.abs(CloudBridge.premiumDeadline() - System.currentTimeMillis() - 7 * DAY) < 120_000);
    back(); back();
    TestScreen.tap("ws:reports"); assertNotNull(TestScreen.find("ws:chart_weeks"));

    TestScreen.tap("ws:back"); TestScreen.tap("ws:premium"); await("التجربة المجانية شغالة");
    type("ملاحظة اختيارية", "Please"); click("اطلب بريميوم");
    await("الحالة: قيد المراجعة."); await("انستا باي: shifti@instapay"); await("محفظة موبايل: 01000000000");
    signOut();
    // Signed out, the Workspace offers premium again; the form it opens leads to the premium page.
    TestScreen.tap("ws:reports");
    assertNull(TestScreen.find("ws:chart_weeks"));
    assertTrue(((TextView) TestScreen.find("ws:status")).getText().toString().startsWith("الميزة دي للبريميوم."));
    type(EMAIL, mail2); type(PASSWORD, PASS); click("إنشاء حساب مجاني"); type(NAME, "Rana"); click("حفظ الاسم");
    await("الخطة المجانية");
    String uid2 = auth("uid");
    click("اطلب بريميوم"); await("الحالة: قيد المراجعة."); await("انستا باي: shifti@instapay");
    signOut();

    owner(false);
    click("طلبات البريميوم"); await("ملاحظة: Please");
    clickIn("UID: " + uid2, "موافقة (30 يوم)"); awaitIn("UID: " + uid2, "تمت الموافقة");
    clickIn("UID: " + uid1, "رفض"); awaitIn("UID: " + uid1, "اترفض");
    assertEquals("approved", ((JSONObject) server("premiumRequests/" + uid2)).getString("status"));
    assertEquals("denied", ((JSONObject) server("premiumRequests/" + uid1)).getString("status"));
    assertTrue(Math.abs(grant(uid2) - System.currentTimeMillis() - 30 * DAY) < 120_000);
    assertEquals(0, grant(uid1));
    back(); click("المستخدمين: منح أو سحب البريميوم");
    clickIn("UID: " + uid2, "سحب البريميوم"); await("تم سحب البريميوم.");
    assertEquals(0, grant(uid2));
    clickIn("UID: " + uid2, "منح بريميوم 30 يوم"); await("تم منح البريميوم.");
    assertTrue(grant(uid2) > System.currentTimeMillis() + 29 * DAY);
    clickIn("UID: " + uid2, "حالة الحساب وتفاصيل البريميوم"); await("الخدمات المتصلة مفعلة");
    TestScreen.await(() -> find(text("بريميوم لحد ", false), true) != null);
    signOut();

    // The granted account's premium reaches the Workspace on sign-in.
    login(mail2, false, null); await(HOME);
    TestScreen.await(() -> CloudBridge.premiumDeadline() > System.currentTimeMillis() + 29 * DAY);
    back(); TestScreen.tap("ws:reports"); assertNotNull(TestScreen.find("ws:chart_weeks"));
    // Leaves no premium account in CloudBridge for later tests.
    TestScreen.tap("ws:back"); TestScreen.tap("ws:account"); await(HOME); signOut();
    assertEquals(0, CloudBridge.premiumDeadline());
  }

  /** O6 + O7 + O8: AI chat (local chip, counted answer), cloud backup save/info/restore/erase, delete account. */
  @Test public void aiChatCloudBackupAndDeleteAccount() throws Exception {
    screen = TestScreen.start();
    TestScreen.tap("ws:check_in");
    SharedPreferences local = screen.getSharedPreferences(screen.TinyDB1.Namespace(), Context.MODE_PRIVATE);
    String arrival = null;
    for (String k : local.getAll().keySet()) if (k.endsWith("check_in")) arrival = k;
    assertNotNull(arrival);
    String mail = mail("c");
    login(mail, true, "Sara"); await(HOME);
    String uid = auth("uid");

    click("اسأل شِفتي AI"); await("الأسئلة المتبقية النهاردة: 10");
    click("ساعاتي (على موبايلك)"); await("محسوب على موبايلك من سجلاتك");
    type("اسأل شِفتي AI", "ازاي أوفر في المصروف؟");
    find(v -> v instanceof ImageButton && "إرسال".equals(String.valueOf(v.getContentDescription()))).performClick(); TestScreen.idle();
    click("تمام");
    await("سؤالك (4 كلمة): \"ازاي أوفر في المصروف؟\"");
    await("الأسئلة المتبقية النهاردة: 9");
    assertEquals(1, ((JSONObject) server("ai_usage/" + uid)).getInt("count"));
    back();

    click("النسخ الاحتياطي السحابي"); await("لسه مفيش نسخة سحابية.");
    click("احفظ نسخة في السحابة دلوقتي"); await("اتحفظت واتأكدنا منها.");
    back(); click("النسخ الاحتياطي السحابي"); await("آخر نسخة سحابية: ");
    // This phone loses its data; the cloud copy brings the day back.
    local.edit().clear().commit();
    click("استعادة من السحابة"); click("إضافة السجلات الناقصة");
    assertTrue(screen.lastStatus, screen.lastStatus.startsWith("تمت الاستعادة"));
    assertTrue(local.contains(arrival));
    assertTrue(((TextView) TestScreen.find("ws:today")).getText().toString().startsWith("الحضور: "));
    click("مسح نسختي من السحابة"); click("امسح"); await("النسخة السحابية اتمسحت.");
    assertEquals(JSONObject.NULL, server("sync_v1/" + uid));

    back(); click("حذف حسابي"); click("كمّل"); click("امسح نهائيًا");
    TestScreen.await(() -> "الحساب اتمسح.".equals(ShadowToast.getTextOfLatestToast()));
    assertNull(seen(HOME)); assertEquals("", auth("uid"));
    TestScreen.tap("ws:account"); type(EMAIL, mail); type(PASSWORD, PASS); click("تسجيل الدخول");
    TestScreen.await(() -> screen.lastStatus.contains("[EMAIL_NOT_FOUND]"));
  }

  // ---- accounts ----
  private static String mail(String who) { return who + System.nanoTime() + "@shifti.test"; }

  /** From the Workspace's account button: the login form, then sign in, or sign up and name the profile. */
  private void login(String email, boolean create, String name) {
    TestScreen.tap("ws:account"); type(EMAIL, email); type(PASSWORD, PASS);
    click(create ? "إنشاء حساب مجاني" : "تسجيل الدخول");
    if (create) { type(NAME, name); click("حفظ الاسم"); }
  }

  /** Signs the owner in (up, the first time in this JVM) and opens owner mode through the PIN gate. */
  private void owner(boolean firstPin) {
    screen.lastStatus = "";
    login(OWNER, false, null);
    TestScreen.await(() -> seen(HOME) != null || screen.lastStatus.contains("EMAIL_NOT_FOUND"));
    if (seen(HOME) == null) { type(PASSWORD, PASS); click("إنشاء حساب مجاني"); type(NAME, "Owner"); click("حفظ الاسم"); await(HOME); }
    assertNull(seen("حذف حسابي"));
    click("دخول المالك"); type("PIN المالك", "123456");
    if (firstPin) {
      type("اكتب الـPIN تاني", "654321"); click("حفظ وفتح"); await("الـPINين مش زي بعض.");
      type("اكتب الـPIN تاني", "123456"); click("حفظ وفتح");
    } else {
      type("PIN المالك", "000000"); click("فتح"); await("الـPIN غلط.");
      type("PIN المالك", "123456"); click("فتح");
    }
    await("وضع المالك شغّال");
  }

  private void signOut() { while (seen("تسجيل الخروج") == null) back(); click("تسجيل الخروج"); assertNull(seen(HOME)); }

  private String auth(String key) { return screen.getSharedPreferences("shifti_rest_auth_v1", Context.MODE_PRIVATE).getString(key, ""); }

  /** The stand-in database's value at path, read with the signed-in account's ID token. */
  private Object server(String path) {
    try {
      URL url = new URL(screen.getString(R.string.database_url) + "/" + path + ".json?auth=" + URLEncoder.encode(auth("id"), "UTF-8"));
      HttpURLConnection c = (HttpURLConnection) url.openConnection();
      try { return new JSONTokener(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).nextValue(); }
      finally { c.disconnect(); }
    } catch (Exception e) { throw new AssertionError(e); }
  }

  private long grant(String uid) throws Exception {
    Object e = server("entitlements/" + uid);
    JSONObject g = e instanceof JSONObject ? ((JSONObject) e).optJSONObject("grant") : null;
    return g == null ? 0 : g.getLong("until");
  }

  private static Context activity(Context c) {
    while (c instanceof android.content.ContextWrapper && !(c instanceof android.app.Activity)) c = ((android.content.ContextWrapper) c).getBaseContext();
    return c;
  }

  // ---- the showing dialogs, newest first ----
  private static View find(Predicate<View> match) { return find(match, false); }
  private static View find(Predicate<View> match, boolean newestOnly) {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--) {
      Dialog d = shown.get(i);
      if (!d.isShowing() || d.getWindow() == null) continue;
      View v = walk(d.getWindow().getDecorView(), match);
      if (v != null || newestOnly) return v;
    }
    return null;
  }
  private static View walk(View v, Predicate<View> match) {
    if (v.isShown() && match.test(v)) return v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      View c = walk(((ViewGroup) v).getChildAt(i), match); if (c != null) return c; }
    return null;
  }
  private static Predicate<View> text(String s, boolean exact) {
    return v -> v instanceof TextView && (exact ? ((TextView) v).getText().toString().equals(s) : ((TextView) v).getText().toString().contains(s));
  }
  private static TextView seen(String s) { return (TextView) find(text(s, false)); }
  private static TextView await(String s) {
    try { TestScreen.await(() -> seen(s) != null); } catch (AssertionError e) { throw new AssertionError("never shown: " + s); }
    return seen(s);
  }
  private static View button(String label) { TestScreen.await(() -> find(text(label, true)) != null); return find(text(label, true)); }
  private static void click(String label) { button(label).performClick(); TestScreen.idle(); }
  /** Taps the button labelled label in the card that shows anchor. */
  private static void clickIn(String anchor, String label) {
    TestScreen.await(() -> seen(anchor) != null && walk((View) seen(anchor).getParent(), text(label, true)) != null);
    walk((View) seen(anchor).getParent(), text(label, true)).performClick(); TestScreen.idle();
  }
  private static void awaitIn(String anchor, String s) {
    TestScreen.await(() -> seen(anchor) != null && walk((View) seen(anchor).getParent(), text(s, false)) != null);
  }
  private static void type(String hint, String value) {
    Predicate<View> field = v -> v instanceof EditText && String.valueOf(((EditText) v).getHint()).contains(hint);
    TestScreen.await(() -> find(field) != null);
    ((EditText) find(field)).setText(value);
  }
  /** The panel's back arrow (newer than the Workspace's). */
  private static void back() { find(v -> v instanceof ImageButton && "رجوع".contentEquals(String.valueOf(v.getContentDescription()))).performClick(); TestScreen.idle(); }
  /** Lets replies still on the loopback arrive, for checks that something did not appear. */
  private static void settle() { long end = System.currentTimeMillis() + 500; while (System.currentTimeMillis() < end) { TestScreen.idle(); try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); } } }
}
