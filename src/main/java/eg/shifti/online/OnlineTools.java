/*
 * Handles account sign-in for the online panel inside an App Inventor non-visible component, and
 * reports progress to the blocks side through events such as Status, StorageSessionChanged and
 * CurrentUserRequested. Open and EntryOpen start an attempt, and then either pass the REST user's
 * uid to Identity or ask the blocks for one. Identity either opens the panel or, on the entry
 * path, refreshes a native token before requesting the home screen. The login form tries RestAuth
 * first, then EmailAuth, then blocks events. The authEpoch counter is shared by all of these
 * paths: each asynchronous callback captures it and drops its result once it has changed.
 */
package eg.shifti.online;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;

import eg.shifti.local.CloudBridge;
import eg.shifti.local.LegacyText;
import eg.shifti.local.SharedTheme;

/**
 * Wraps the App Inventor form as a non-visible component and keeps the auth state for this screen.
 */
public final class OnlineTools extends AndroidNonvisibleComponent {

  /** When set, no RestAuth is created and the native session runs without its provider. */
  public static boolean sdkProviderForTests;

  private final Activity activity;
  private final FirebaseSession session = new FirebaseSession();
  private final OnlinePanel panel;
  /**
   * Stays null when REST auth could not be built or sdkProviderForTests is set, and every path
   * that uses it checks for null first.
   */
  private RestAuth rest;
  /**
   * Stays null if construction failed; nativeRefresh then fails the session immediately.
   */
  private AndroidNativeSession nativeSession;
  @SuppressWarnings("unused") private boolean nativeFailed;
  private Runnable pending;
  private long waitingAt;
  private Dialog loginDialog;
  /**
   * The uid most recently passed to Identity or confirmed by a token lease; an empty string means
   * there is none.
   */
  private String identity = "";
  /**
   * True from EntryOpen until its refresh dispatches AuthHomeRequested; Open, ClearSession and
   * failSession reset it.
   */
  private boolean entryLogin = false;
  /**
   * Generation counter for auth attempts. Open, EntryOpen, AuthFailed, ClearSession and
   * failSession bump it, so callbacks that captured an older value ignore their result.
   */
  private int authEpoch = 0;
  private final android.os.Handler authTimer = new android.os.Handler();

  public OnlineTools(ComponentContainer container) {
    super(container.$form());
    activity = container.$context();
    // The opener is registered before panel is assigned, so a call arriving during construction
    // sees a null panel and returns.
    CloudBridge.opener(new CloudBridge.Opener() {
      public void openAi() {
        if (panel == null) return;
        panel.wantAi();
        Open();
      }
      public void openPremium() {
        if (panel == null) return;
        panel.wantPremium();
        Open();
      }
    });
    try {
      // Any failure here leaves rest null, and sign-in then falls back to EmailAuth or to blocks
      // events.
      if (!sdkProviderForTests) rest = new RestAuth(activity);
    } catch (Throwable ignored) {
      rest = null;
    }
    try {
      NativeSessionOwner.Scope nativeScope = new NativeSessionOwner.Scope() {
        public void invalidated(String uid, long epoch) {
          // A token refresh re-reads the same account; only another account (or none) ends the session.
          if (uid.equals(session.uid())) return;
          session.clear();
          EventDispatcher.dispatchEvent(OnlineTools.this, "StorageSessionChanged");
        }
      };
      // With REST available, the native session gets the REST provider; without it, the session
      // runs on its own.
      nativeSession = rest != null
          ? new AndroidNativeSession(activity, nativeScope, rest.provider())
          : new AndroidNativeSession(activity, nativeScope);
    } catch (Throwable ignored) {
      // nativeFailed records that native session construction threw.
      nativeSession = null;
      nativeFailed = true;
    }

    panel = new OnlinePanel(activity, session, new OnlinePanel.SessionActions() {
      public void refreshToken(Runnable ready) {
        // Refreshes against the current identity, so an empty identity makes nativeRefresh fail
        // the session.
        nativeRefresh(identity, ready);
      }
      public void deleteAccount(final RestAuth.Simple done) {
        if (rest == null) { done.fail("NO_REST", "unavailable"); return; }
        // On success, local state is cleared on the UI thread the same way logout clears it,
        // except that signOut is not called.
        rest.deleteAccount(new RestAuth.Simple() {
          public void fail(String code, String detail) { done.fail(code, detail); }
          public void ok() {
            activity.runOnUiThread(new Runnable() { public void run() {
              pending = null;
              if (nativeSession != null) nativeSession.beforeAuthentication();
              session.clear();
              CloudBridge.account("");
              EventDispatcher.dispatchEvent(OnlineTools.this, "LogoutRequested");
              done.ok();
            }});
          }
        });
      }
      public void logout() {
        pending = null;
        if (rest != null) rest.signOut();
        if (nativeSession != null) nativeSession.beforeAuthentication();
        session.clear();
        CloudBridge.account("");
        EventDispatcher.dispatchEvent(OnlineTools.this, "LogoutRequested");
      }
    });
  }

  /**
   * An invalid URL only reports a status message and is not rethrown, so the component keeps
   * working without the online database.
   */
  public void Configure(String url) {
    try {
      session.configure(url);
    } catch (Exception ex) {
      status(LegacyText.ui(activity,
          "رابط قاعدة البيانات غير صالح. الحضور المحلي متاح."));
    }
  }

  public void Open() {
    // Bumping the epoch drops any refresh still running from an earlier attempt. For example, an
    // entry refresh that captured epoch 3 sees 4 here and returns without dispatching.
    authEpoch++; pending = null; entryLogin = false;
    if (rest != null && rest.user() != null) Identity(rest.user().uid);
    else EventDispatcher.dispatchEvent(this, "CurrentUserRequested");
  }

  /**
   * Same as Open, except the later Identity call takes the refresh-then-home path instead of
   * opening the panel.
   */
  public void EntryOpen() {
    authEpoch++; pending = null; entryLogin = true;
    if (rest != null && rest.user() != null) Identity(rest.user().uid);
    else EventDispatcher.dispatchEvent(this, "CurrentUserRequested");
  }

  public void Identity(final String uid) {
    // The event fires before identity changes, so the blocks side sees the session change even
    // when the uid is the same.
    EventDispatcher.dispatchEvent(this, "StorageSessionChanged");
    identity = uid;
    if (loginDialog != null) loginDialog.dismiss();
    if (entryLogin) {
      // The callback dispatches only if this attempt is still current: same epoch, same uid, and
      // entryLogin not cleared meanwhile. A second EntryOpen or a ClearSession makes it a no-op.
      final int epoch = authEpoch;
      nativeRefresh(uid, new Runnable() { public void run() {
        if (epoch != authEpoch || !uid.equals(identity) || !entryLogin) return;
        entryLogin = false;
        EventDispatcher.dispatchEvent(OnlineTools.this, "AuthHomeRequested");
      }});
    } else panel.open();
  }

  public void AuthFailed(String reason) {
    // Cancels the current attempt and shows the login form, unless one is already on screen, so
    // repeated failures do not stack dialogs.
    authEpoch++; pending = null;
    status(reason);
    if (loginDialog == null || !loginDialog.isShowing()) LoginForm();
  }

  /**
   * Builds the dialog fresh on each call and stores it in loginDialog so that Identity can dismiss
   * it and AuthFailed can test isShowing.
   */
  public void LoginForm() {
    LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    // Converts 20dp to pixels; at density 2.0 that gives 40px of padding on each side.
    int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
    body.setPadding(pad, pad, pad, pad);
    body.setLayoutDirection(LegacyText.english(activity)
        ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
    final EditText email = new EditText(SharedTheme.context(activity)); email.setHint(LegacyText.ui(activity, "البريد الإلكتروني")); email.setTextDirection(android.view.View.TEXT_DIRECTION_LTR); email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    body.addView(email);
    final EditText password = new EditText(SharedTheme.context(activity)); password.setHint(LegacyText.ui(activity, "كلمة المرور، 6 أحرف على الأقل للتسجيل الجديد")); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    body.addView(password);
    Button login = new Button(activity); login.setText(LegacyText.ui(activity, "تسجيل الدخول")); body.addView(login);
    Button signup = new Button(activity); signup.setText(LegacyText.ui(activity, "إنشاء حساب مجاني")); body.addView(signup);
    Button reset = new Button(activity); reset.setText(LegacyText.ui(activity, "إرسال رابط تغيير كلمة المرور")); body.addView(reset);

    if (GoogleSignIn.available()) {
      Button google = new Button(activity);
      google.setText(LegacyText.english(activity) ? "Continue with Google" : "المتابعة بحساب جوجل");
      body.addView(google);
      google.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        // Clears any half-built session before starting Google sign-in, as the email buttons do.
        beforeAuth();
        status(LegacyText.english(activity) ? "Opening Google sign-in" : "جارٍ فتح تسجيل جوجل");
        GoogleSignIn.start(activity, new GoogleSignIn.Result() {
          public void success(final String uid) {
            activity.runOnUiThread(new Runnable() { public void run() { Identity(uid); }});
          }
          public void failure(final String code) {
            activity.runOnUiThread(new Runnable() { public void run() {
              status((LegacyText.english(activity)
                  ? "Google sign-in failed. Try email and password. ["
                  : "تعذّر تسجيل الدخول بجوجل. جرّب البريد وكلمة المرور. [") + code + "]");
            }});
          }
        });
      }});
    }

    login.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      String mail = email.getText().toString().trim(); String secret = password.getText().toString();
      // Sign-in accepts any non-empty password, while sign-up below requires at least 6
      // characters; both require a trimmed address that matches the platform email pattern.
      if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches() || secret.isEmpty()) {
        status(LegacyText.ui(activity, "اكتب البريد وكلمة المرور")); return;
      }
      // The password box is emptied before the request starts, so the secret stays only in the
      // local variable passed on.
      password.setText(""); beforeAuth(); nativeAuth(mail, secret, false);
    }});
    signup.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      String mail = email.getText().toString().trim(); String secret = password.getText().toString();
      if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches() || secret.length() < 6) {
        status(LegacyText.ui(activity, "اكتب البريد وكلمة مرور من 6 أحرف على الأقل")); return;
      }
      password.setText(""); beforeAuth(); nativeAuth(mail, secret, true);
    }});
    reset.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      String mail = email.getText().toString().trim();
      if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) { status(LegacyText.ui(activity, "\u0627\u0643\u062a\u0628 \u0627\u0644\u0628\u0631\u064a\u062f \u0623\u0648\u0644\u064b\u0627")); return; }
      resetPassword(mail);
    }});
    // The negative button has no listener.
    loginDialog = new SharedTheme.Builder(activity)
        .setTitle(LegacyText.ui(activity, "حساب شِفتي"))
        .setView(body)
        .setNegativeButton(LegacyText.ui(activity, "الحضور بدون حساب"), null)
        .create();
    loginDialog.show();
    // The window is styled after show() and only when one exists.
    if (loginDialog.getWindow() != null) {
      loginDialog.getWindow().setBackgroundDrawable(SharedTheme.card(activity));
      SharedTheme.colors(loginDialog.getWindow().getDecorView());
    }
  }

  private String authMessage(String code, String detail) {
    // Maps the auth error code (and lower-cased detail) to a user message, keeping the code as a tag.
    boolean en = LegacyText.english(activity);
    // Null inputs become empty strings, so a null code still yields a tag, for example "Sign-in
    // failed. []".
    if (code == null) code = "";
    if (detail == null) detail = ""; else detail = detail.toLowerCase();
    String base;
    // Branches are checked in order and the first substring match wins. For example, code
    // "ERROR_WEAK_PASSWORD" reaches the weak-password message, and a null code with detail "Socket
    // Timeout" reaches the no-connection message because detail is lower-cased first.
    if (code.contains("EMAIL_ALREADY") || code.contains("COLLISION")
        || code.contains("EMAIL_EXISTS")) {
      base = en ? "This email already has an account. Use Sign in."
          : "البريد ده عليه حساب بالفعل. استخدم تسجيل الدخول.";
    } else if (code.contains("WEAK")) {
      base = en ? "Password is too weak (6+ characters)."
          : "كلمة المرور ضعيفة (6 أحرف على الأقل).";
    } else if (code.contains("NETWORK") || detail.contains("network")
        || detail.contains("timeout")) {
      base = en ? "No connection. Check the internet and try again."
          : "مفيش اتصال. افحص الإنترنت وحاول تاني.";
    } else if (code.contains("INVALID_CREDENTIAL") || code.contains("INVALID_PASSWORD")
        || code.contains("EMAIL_NOT_FOUND") || code.contains("WRONG_PASSWORD")
        || code.contains("USER_NOT_FOUND") || code.contains("INVALID_LOGIN")) {
      base = en ? "Wrong email or password, or no account yet. Tap Create free account first."
          : "البريد أو كلمة المرور غلط، أو مفيش حساب. اضغط إنشاء حساب مجاني أولًا.";
    } else if (code.contains("INVALID_EMAIL") || code.contains("BADLY")) {
      base = en ? "Email format is not valid." : "شكل البريد غير صحيح.";
    } else if (code.contains("USER_DISABLED")) {
      base = en ? "This account is disabled." : "الحساب ده متوقف.";
    } else if (code.contains("TOO_MANY") || detail.contains("blocked")) {
      base = en ? "Too many attempts. Wait a few minutes."
          : "محاولات كتير. استنى دقائق.";
    } else {
      base = en ? "Sign-in failed." : "تعذر تسجيل الدخول.";
    }
    return base + " [" + code + "]";
  }

  /**
   * The backends are tried in a fixed order: RestAuth when present, then EmailAuth, then a blocks
   * event that carries the email and password.
   */
  private void nativeAuth(final String mail, final String secret, final boolean create) {
    if (rest != null) {
      status(LegacyText.english(activity) ? "Connecting..." : "جارٍ الاتصال...");
      RestAuth.Result result = new RestAuth.Result() {
        public void ok(final String uid, boolean created) {
          // Results are moved onto the UI thread before Identity or status runs.
          activity.runOnUiThread(new Runnable() { public void run() { Identity(uid); }});
        }
        public void fail(final String code, final String detail) {
          activity.runOnUiThread(new Runnable() { public void run() {
            status(authMessage(code, detail));
          }});
        }
      };
      if (create) rest.signUp(mail, secret, result);
      else rest.signIn(mail, secret, result);
      return;
    }
    if (!EmailAuth.available()) {
      // Without REST or native email auth, hand the request to the blocks side.
      EventDispatcher.dispatchEvent(this, create ? "SignupRequested" : "LoginRequested", mail, secret);
      return;
    }
    status(LegacyText.english(activity) ? "Connecting..." : "جارٍ الاتصال...");
    EmailAuth.start(mail, secret, create, new EmailAuth.Result() {
      public void success(final String uid, final boolean created) {
        activity.runOnUiThread(new Runnable() { public void run() { Identity(uid); }});
      }
      public void failure(final String code, final String detail) {
        activity.runOnUiThread(new Runnable() { public void run() {
          // Failures with an SDK_ prefix report the message and also re-dispatch the request to
          // the blocks side; other failures only report it.
          if (code != null && code.startsWith("SDK_")) {
            // SDK-level failures also fall back to the blocks-side request.
            status(authMessage(code, detail));
            EventDispatcher.dispatchEvent(OnlineTools.this,
                create ? "SignupRequested" : "LoginRequested", mail, secret);
          } else status(authMessage(code, detail));
        }});
      }
    });
  }

  private void resetPassword(String mail) {
    // Without REST, the blocks side handles the reset through the ResetRequested event.
    if (rest == null) {
      EventDispatcher.dispatchEvent(this, "ResetRequested", mail);
      return;
    }
    rest.reset(mail, new RestAuth.Simple() {
      public void ok() {
        activity.runOnUiThread(new Runnable() { public void run() {
          // The success text does not say whether the account exists.
          status(LegacyText.english(activity)
              ? "If this email has an account, a reset link was sent."
              : "لو البريد عليه حساب، اتبعت رابط تغيير كلمة المرور.");
        }});
      }
      public void fail(final String code, final String detail) {
        activity.runOnUiThread(new Runnable() { public void run() {
          status(authMessage(code, detail));
        }});
      }
    });
  }

  public void Notify(String message) { status(message); }

  public void SupplyToken(String token) {}

  public void TokenFailed() {}

  public void SupplySession(String uid, String ignored) {}

  /**
   * Signs out, clears the session, notifies the blocks side, then bumps the epoch and removes any
   * timer callbacks, so in-flight refreshes and entry callbacks are dropped.
   */
  public void ClearSession() {
    if (rest != null) rest.signOut();
    beforeAuth();
    EventDispatcher.dispatchEvent(this, "StorageSessionChanged");
    authEpoch++; authTimer.removeCallbacksAndMessages(null); pending = null; identity = ""; entryLogin = false; session.clear();
  }

  private void failSession() {
    // Bumping the epoch here makes late callbacks from the failed attempt ignore themselves.
    authEpoch++; entryLogin = false; pending = null; session.clear();
    status(LegacyText.ui(activity,
        "تعذر التحقق من الجلسة. سجّل الدخول من جديد."));
  }

  private void beforeAuth() {
    session.clear();
    if (nativeSession != null) nativeSession.beforeAuthentication();
  }

  /**
   * Obtains a native token lease for expectedUid and stores it in session, then runs ready. ready
   * runs only after a matching, valid lease is stored; every failure path goes to failSession
   * instead.
   */
  private void nativeRefresh(String expectedUid, final Runnable ready) {
    final int epoch = authEpoch;
    final String expected = expectedUid == null ? "" : expectedUid;
    // A null or empty expected uid, or a missing native session, fails at once without any native
    // call.
    if (nativeSession == null || expected.isEmpty()) { failSession(); return; }
    // identityChanged is called before refresh, and a throw from either call fails the session.
    try { nativeSession.identityChanged(); }
    catch (Throwable ignored) { failSession(); return; }
    try {
      nativeSession.refresh(new NativeTokenBridge.Result() {
        public void complete(TokenLease.Lease lease) {
          // A lease from a superseded attempt is dropped, as its failure is. Otherwise it must
          // belong to the expected uid and be valid before it is stored.
          if (epoch != authEpoch) return;
          if (!expected.equals(lease.uid) || !nativeSession.valid(lease)) { failSession(); return; }
          try {
            session.session(lease.uid, lease.token);
            identity = lease.uid;
          } catch (Exception ex) { failSession(); return; }
          if (ready != null) ready.run();
        }
        // A failure from an attempt that is no longer current is ignored, so it cannot clear a
        // newer session.
        public void failed() { if (epoch == authEpoch) failSession(); }
      });
    } catch (Throwable ignored) { failSession(); }
  }

  private void status(String message) {
    // Every user message goes out through the Status event, and the component shows none of it
    // itself.
    EventDispatcher.dispatchEvent(this, "Status", message);
  }
}
