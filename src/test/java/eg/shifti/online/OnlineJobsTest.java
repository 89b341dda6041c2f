package eg.shifti.online;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eg.shifti.R;
import eg.shifti.example.Screen1;
import eg.shifti.local.CloudBridge;

import static eg.shifti.TestScreen.*;
import static org.junit.Assert.*;

/**
 * The online jobs as a user runs them: the example screen's Workspace → OnlineTools → login form
 * and OnlinePanel → RestAuth, FirebaseSession, CloudBackup, AiClient → the stand-in servers. Server
 * state is read back over the stand-in's REST API with the signed-in account's own token.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
  private static final String OWNER = "owner@shifti.test";
  private static final long DAY = 86_400_000L;
  private Screen1 screen;

  /** Sign up with the profile made on first open, wrong password, reset, sign out, sign in with heartbeat, edit name, entry login. */
  @Test public void accountSignUpSignInProfileAndEntryLogin() throws Exception {
    screen = start();
    String mail = signUp("Mona");
    String uid = auth("uid");
    JSONObject profile = (JSONObject) server("profiles/" + uid);
    assertEquals("Mona", profile.getString("displayName"));
    long created = profile.getLong("createdAt");
    // The home's own requests (unread alert) are not cut off by the token refresh it starts.
    settle(); assertNull(byText("الاتصال لم يكتمل"));
    // A user's home: support, delete, no owner access.
    assertNotNull(byText("تواصل مع الدعم")); assertNotNull(byText("حذف حسابي")); assertNull(byText("دخول المالك"));

    click("تسجيل الخروج");
    assertNull(byText(HOME)); assertEquals("", auth("uid"));

    tap("ws:account"); type(EMAIL, mail); type(PASSWORD, "wrong-pass"); click("تسجيل الدخول");
    await(() -> screen.lastStatus.contains("[INVALID_PASSWORD]"));
    assertTrue(screen.lastStatus.startsWith("البريد أو كلمة المرور غلط"));
    assertEquals("", auth("uid"));
    click("إرسال رابط تغيير كلمة المرور");
    await(() -> screen.lastStatus.equals("لو البريد عليه حساب، اتبعت رابط تغيير كلمة المرور."));

    type(PASSWORD, PASS); click("تسجيل الدخول"); await(HOME);
    assertEquals(uid, auth("uid"));
    await(() -> ((JSONObject) server("profiles/" + uid)).optLong("lastSeen") > created);

    click("اسمي وملفي"); await("Mona"); click("تعديل اسمي");
    type("من حرف", "Mona Adel"); click("مراجعة"); click("حفظ الاسم");
    await("Mona Adel");
    assertEquals("Mona Adel", ((JSONObject) server("profiles/" + uid)).getString("displayName"));

    // Entry login while signed in: the Workspace goes home and the panel stays closed.
    arrow(); arrow(); assertNull(byText(HOME));
    tap("ws:records"); assertNull(find("ws:check_in"));
    screen.OnlineTools1.EntryOpen();
    await(() -> find("ws:check_in") != null);
    assertNull(byText(HOME));
    // A sign-in failure reported while an entry login's token refresh is on its way: the stale refresh is dropped and the failure stands.
    screen.OnlineTools1.EntryOpen(); screen.OnlineTools1.AuthFailed("Google sign-in failed"); idle();
    assertEquals("Google sign-in failed", screen.lastStatus);
  }

  /** Screen1 as its blocks: records the events OnlineTools raises. */
  public static class Blocks extends Screen1 {
    final List<String> events = new ArrayList<>();
    @Override public boolean dispatchEvent(AndroidNonvisibleComponent c, String name, Object... args) {
      if (c == OnlineTools1) events.add(name + Arrays.asList(args));
      return super.dispatchEvent(c, name, args);
    }
  }

  /** Without RestAuth: the form hands sign-in, sign-up and reset to the blocks, and nothing is sent. */
  @Test public void withoutRestTheFormHandsRequestsToTheBlocks() {
    standin.Servers.start();
    Blocks blocks;
    OnlineTools.sdkProviderForTests = true;
    try { blocks = Robolectric.buildActivity(Blocks.class).setup().get(); } finally { OnlineTools.sdkProviderForTests = false; }
    screen = blocks; idle();
    String mail = mail("b");
    tap("ws:account"); type(EMAIL, mail); type(PASSWORD, PASS); click("تسجيل الدخول");
    type(PASSWORD, PASS); click("إنشاء حساب مجاني");
    click("إرسال رابط تغيير كلمة المرور");
    assertTrue(blocks.events.toString(), blocks.events.containsAll(Arrays.asList("LoginRequested[" + mail + ", " + PASS + "]",
        "SignupRequested[" + mail + ", " + PASS + "]", "ResetRequested[" + mail + "]")));
    assertEquals("", blocks.lastStatus);
    assertNotNull(byText("إنشاء حساب مجاني"));
  }

  /** Support message, owner PIN gate, support inbox, private reply, announcement, users, details, block/unblock, receipts, unread alert. */
  @Test public void ownerAndUserMessagesReceiptsAndBlocking() throws Exception {
    screen = start();
    String mail = signUp("Mona"), note = "Need help " + System.nanoTime();
    String uid = auth("uid");
    click("تواصل مع الدعم"); type("اكتب رسالتك", note); click("إرسال"); await("اتبعت لصاحب التطبيق");
    signOut();

    owner(true);
    click("صندوق الدعم"); clickIn(note, "رد خاص");
    await("رسالة إلى " + uid.substring(0, 8));
    type("اكتب الرسالة", "Private hi"); click("مراجعة قبل الإرسال"); click("إرسال"); await("تم إرسال الرسالة وحفظها.");
    arrow(); click("رسالة لكل المستخدمين"); await("رسالة عامة");
    type("اكتب الرسالة", "Hello all"); click("مراجعة قبل الإرسال"); click("إرسال"); await("تم إرسال الرسالة وحفظها.");
    arrow(); click("المستخدمين: منح أو سحب البريميوم"); await("ملفات التطبيق: ");
    clickIn("UID: " + uid, "حالة الحساب وتفاصيل البريميوم"); await("الخدمات المتصلة مفعلة");
    click("إيقاف الخدمات المتصلة"); click("تأكيد"); await("تم حفظ حالة الحساب.");
    assertEquals("blocked", ((JSONObject) server("accountStatus/" + uid)).getString("state"));
    arrow(); clickIn("UID: " + uid, "حالة الحساب وتفاصيل البريميوم"); await("الخدمات المتصلة موقوفة");
    click("إعادة تفعيل الخدمات المتصلة"); click("تأكيد"); await("تم حفظ حالة الحساب.");
    assertEquals("active", ((JSONObject) server("accountStatus/" + uid)).getString("state"));
    signOut();

    login(mail, false, null); await(HOME);
    await("لديك 1 رسالة خاصة غير مقروءة"); await("رسالة عامة غير مقروءة");
    click("رسائلي الخاصة"); await("Private hi"); click("فتح الرسالة"); await("رسالة من مالك شِفتي");
    String id = ((JSONObject) server("direct/" + uid)).keys().next();
    await(() -> server("receipts/" + uid) instanceof JSONObject);
    assertTrue(((JSONObject) server("receipts/" + uid)).getJSONObject("direct").getLong(id) > 0);
    click("تم"); arrow(); await("رسالة عامة غير مقروءة"); settle();
    assertNull(byText("رسالة خاصة غير مقروءة"));
    signOut();

    owner(false);
    click("المستخدمين: منح أو سحب البريميوم"); clickIn("UID: " + uid, "حالة الحساب وتفاصيل البريميوم");
    await("خاصة • " + id);
    click("إيقاف الخدمات المتصلة"); click("تأكيد"); await("تم حفظ حالة الحساب.");
    signOut();
    login(mail, false, null);
    await("الحساب موقوف عن الخدمات المتصلة.");
    assertNull(byText(HOME));
  }

  /** Trial once (a second start from a stale page refused), premium reaching the Workspace, requests with payment instructions, owner decisions, grant and revoke. */
  @Test public void premiumTrialRequestsAndOwnerDecisions() throws Exception {
    Screen1 other = start();
    screen = start();
    owner(true);
    click("تعليمات الدفع (انستا باي)");
    type("name@instapay", "shifti@instapay"); type("رقم المحفظة", "01000000000"); click("حفظ");
    await("تم الحفظ. المستخدم اللي يطلب بريميوم هيشوف: انستا باي المحفظة");
    arrow(); click("تعليمات الدفع (انستا باي)"); await("shifti@instapay"); await("01000000000");
    signOut();

    String mail1 = signUp("Trial"), mail2 = mail("r");
    String uid1 = auth("uid");
    arrow();
    // The same account on a second screen opens the premium page before the trial starts.
    other.OnlineTools1.Open(); type(EMAIL, mail1); type(PASSWORD, PASS); click("تسجيل الدخول"); await(HOME);
    click("بريميوم"); await("الخطة المجانية");
    View stale = button(TRIAL);

    gated("ws:reports"); await("الخطة المجانية"); startTrial();
    assertTrue(Math.abs(CloudBridge.premiumDeadline() - System.currentTimeMillis() - 7 * DAY) < 120_000);
    stale.performClick(); await("تعذر بدء التجربة (ربما استُخدمت من قبل).");
    for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) if (d.isShowing() && activity(d.getContext()) == other) d.dismiss();
    idle();
    assertNull(view(shows(TRIAL, true)));
    assertTrue(Math.abs(CloudBridge.premiumDeadline() - System.currentTimeMillis() - 7 * DAY) < 120_000);
    arrow(); arrow();
    tap("ws:reports"); assertNotNull(find("ws:chart_weeks"));

    tap("ws:back"); tap("ws:premium"); await("التجربة المجانية شغالة");
    type("ملاحظة اختيارية", "Please"); click("اطلب بريميوم");
    await("الحالة: قيد المراجعة."); await("انستا باي: shifti@instapay"); await("محفظة موبايل: 01000000000");
    signOut();
    // Signed out, the Workspace offers premium again; the form it opens leads to the premium page.
    tap("ws:reports");
    assertNull(find("ws:chart_weeks"));
    assertTrue(text("ws:status").startsWith("الميزة دي للبريميوم."));
    type(EMAIL, mail2); type(PASSWORD, PASS); click("إنشاء حساب مجاني"); type(NAME, "Rana"); click("حفظ الاسم");
    await("الخطة المجانية");
    String uid2 = auth("uid");
    // The trial started on the page the gate opened reaches the Workspace at once.
    startTrial(); back(); back();
    tap("ws:reports"); assertNotNull(find("ws:chart_weeks"));
    tap("ws:back"); tap("ws:premium"); await("التجربة المجانية شغالة");
    click("اطلب بريميوم"); await("الحالة: قيد المراجعة."); await("انستا باي: shifti@instapay");
    signOut();

    owner(false);
    click("طلبات البريميوم"); await("ملاحظة: Please");
    clickIn("UID: " + uid2, "موافقة (30 يوم)"); awaitIn("UID: " + uid2, "تمت الموافقة", false);
    clickIn("UID: " + uid1, "رفض"); awaitIn("UID: " + uid1, "اترفض", false);
    assertEquals("approved", ((JSONObject) server("premiumRequests/" + uid2)).getString("status"));
    assertEquals("denied", ((JSONObject) server("premiumRequests/" + uid1)).getString("status"));
    assertTrue(Math.abs(grant(uid2) - System.currentTimeMillis() - 30 * DAY) < 120_000);
    assertEquals(0, grant(uid1));
    arrow(); click("المستخدمين: منح أو سحب البريميوم");
    clickIn("UID: " + uid2, "سحب البريميوم"); await("تم سحب البريميوم.");
    assertEquals(0, grant(uid2));
    clickIn("UID: " + uid2, "منح بريميوم 30 يوم"); await("تم منح البريميوم.");
    assertTrue(grant(uid2) > System.currentTimeMillis() + 29 * DAY);
    clickIn("UID: " + uid2, "حالة الحساب وتفاصيل البريميوم"); await("الخدمات المتصلة مفعلة");
    await(() -> !views(shows("بريميوم لحد ", false), true).isEmpty());
    signOut();

    // The granted account's premium reaches the Workspace on sign-in.
    login(mail2, false, null); await(HOME);
    await(() -> CloudBridge.premiumDeadline() > System.currentTimeMillis() + 29 * DAY);
    arrow(); tap("ws:reports"); assertNotNull(find("ws:chart_weeks"));
    // Leaves no premium account in CloudBridge for later tests.
    tap("ws:back"); tap("ws:account"); await(HOME); signOut();
    assertEquals(0, CloudBridge.premiumDeadline());
  }

  /** AI chat (local chip, counted answer), cloud backup save/info/restore/erase, delete account. */
  @Test public void aiChatCloudBackupAndDeleteAccount() throws Exception {
    screen = start();
    tap("ws:check_in");
    SharedPreferences local = screen.getSharedPreferences(screen.TinyDB1.Namespace(), Context.MODE_PRIVATE);
    String arrival = null;
    for (String k : local.getAll().keySet()) if (k.endsWith("check_in")) arrival = k;
    assertNotNull(arrival);
    // Signed out, the Workspace's AI item asks for an account, then opens the chat with today's quota.
    String mail = mail("u");
    tap("ws:ai"); type(EMAIL, mail); type(PASSWORD, PASS); click("إنشاء حساب مجاني"); type(NAME, "Sara"); click("حفظ الاسم");
    await("الأسئلة المتبقية النهاردة: 10");
    String uid = auth("uid");
    click("ساعاتي (على موبايلك)"); await("محسوب على موبايلك من سجلاتك");
    type("اسأل شِفتي AI", "ازاي أوفر في المصروف؟");
    view(v -> v instanceof ImageButton && "إرسال".equals(String.valueOf(v.getContentDescription()))).performClick(); idle();
    click("تمام");
    await("سؤالك (4 كلمة): \"ازاي أوفر في المصروف؟\"");
    await("الأسئلة المتبقية النهاردة: 9");
    assertEquals(1, ((JSONObject) server("ai_usage/" + uid)).getInt("count"));
    arrow();                                     // the chat opened from the Workspace closes the panel
    tap("ws:account"); await(HOME);

    click("النسخ الاحتياطي السحابي"); await("لسه مفيش نسخة سحابية.");
    click("احفظ نسخة في السحابة دلوقتي"); await("اتحفظت واتأكدنا منها.");
    arrow(); click("النسخ الاحتياطي السحابي"); await("آخر نسخة سحابية: ");
    // This phone loses its data; the cloud copy brings the day back.
    local.edit().clear().commit();
    click("استعادة من السحابة"); click("إضافة السجلات الناقصة");
    assertTrue(screen.lastStatus, screen.lastStatus.startsWith("تمت الاستعادة"));
    assertTrue(local.contains(arrival));
    assertTrue(text("ws:today").startsWith("الحضور: "));
    click("مسح نسختي من السحابة"); click("امسح"); await("النسخة السحابية اتمسحت.");
    assertEquals(JSONObject.NULL, server("sync_v1/" + uid));

    arrow(); click("حذف حسابي"); click("كمّل"); click("امسح نهائيًا");
    await(() -> "الحساب اتمسح.".equals(ShadowToast.getTextOfLatestToast()));
    assertNull(byText(HOME)); assertEquals("", auth("uid"));
    tap("ws:account"); type(EMAIL, mail); type(PASSWORD, PASS); click("تسجيل الدخول");
    await(() -> screen.lastStatus.contains("[EMAIL_NOT_FOUND]"));
  }

  // ---- accounts ----
  /** Signs the owner in (up, the first time in this JVM) and opens owner mode through the PIN gate. */
  private void owner(boolean firstPin) {
    screen.lastStatus = "";
    login(OWNER, false, null);
    await(() -> byText(HOME) != null || screen.lastStatus.contains("EMAIL_NOT_FOUND"));
    if (byText(HOME) == null) { type(PASSWORD, PASS); click("إنشاء حساب مجاني"); type(NAME, "Owner"); click("حفظ الاسم"); await(HOME); }
    assertNull(byText("حذف حسابي"));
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

  private void signOut() { while (byText("تسجيل الخروج") == null) arrow(); click("تسجيل الخروج"); assertNull(byText(HOME)); }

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

  // ---- the showing dialogs ----
  /** Taps the button labelled label in the card that shows anchor. */
  private static void clickIn(String anchor, String label) { awaitIn(anchor, label, true).performClick(); idle(); }
  /** Waits for a text (label, when exact) in the card that shows anchor. */
  private static View awaitIn(String anchor, String s, boolean exact) {
    Supplier<List<View>> in = () -> byText(anchor) == null ? List.of() : views((View) byText(anchor).getParent(), shows(s, exact));
    await(() -> !in.get().isEmpty()); return in.get().get(0);
  }
  /** The panel's back arrow (newer than the Workspace's). */
  private static void arrow() { view(v -> v instanceof ImageButton && "رجوع".contentEquals(String.valueOf(v.getContentDescription()))).performClick(); idle(); }
  /** Lets replies still on the loopback arrive, for checks that something did not appear. */
  private static void settle() { long end = System.currentTimeMillis() + 500; while (System.currentTimeMillis() < end) { idle(); try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); } } }
}
