/*
 * Runs a full-screen account dialog on top of an activity: it checks the signed-in account, then
 * offers a menu of messages, support, cloud backup, premium status, owner tools and an AI chat.
 * open() builds the dialog and views. Every page method starts with base(), which bumps an epoch
 * counter, clears the content and draws a header; the page then adds its cards and buttons and
 * sets a back route. Server reads and writes go through the session, usually after fresh()
 * refreshes the token. Their replies pass through result() or plain(), which move to the UI thread
 * and drop any reply whose epoch is stale or whose dialog is gone. Cloud and AI work runs on plain
 * threads that post their outcome back with runOnUiThread and check the epoch the same way.
 */
package eg.shifti.online;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import eg.shifti.local.AmbientBackdrop;
import eg.shifti.local.AmbientOverlay;
import eg.shifti.local.CloudBridge;
import eg.shifti.local.DisplayTime;
import eg.shifti.local.Glyph;
import eg.shifti.local.LegacyText;
import eg.shifti.local.Palette;
import eg.shifti.local.RecordCore;
import eg.shifti.local.SharedTheme;
import eg.shifti.local.ShiftiBackdrop;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

/**
 * Holds one host activity together with its session and auth callbacks. open() may be called again
 * on the same instance: it replaces the dialog and every view, while fields such as premiumAt,
 * premiumUid, startAi and startPremium carry over until a page or load() changes them.
 */
public final class OnlinePanel {
    /**
     * Callbacks supplied by the host. fresh() waits for refreshToken to run its Runnable before
     * any server call, so a refreshToken that never calls back leaves the page on its pending
     * text. deleteAccount reports through ok() or fail(), and deleteAccountNow moves both back to
     * the UI thread.
     */
    public interface SessionActions { void refreshToken(Runnable done); void logout(); void deleteAccount(RestAuth.Simple password); }
    /** Bundled Cairo typeface, or the default one when the asset cannot be loaded. */
    private Typeface font;
    /**
     * Receives the value field of a server reply, or JSONObject.NULL when the reply object itself
     * is null. An exception it throws is caught by result() or plain() and shown as a status
     * message.
     */
    private interface Handler { void ok(Object value) throws Exception; }
    /**
     * A cloud task that cloudWork runs on a worker thread with a just-refreshed token. If it
     * throws any exception, cloudWork shows the cloudError text and skips the success step.
     */
    private interface CloudJob { void run(CloudBackup cloud, String token) throws Exception; }

    private static final int NAVY = Color.rgb(16, 29, 51);
    private static final int TEAL = Color.rgb(0, 142, 152);
    private static final int BG = Color.rgb(243, 246, 251);
    private final Activity activity;
    private final FirebaseSession session;
    private final SessionActions auth;
    /**
     * Set by load() when the session uid equals the server's owner value. Owner tools also need
     * ownerUnlocked, which load() clears on every run, so each account refresh asks for the PIN
     * again.
     */
    private boolean owner = false;
    private boolean ownerUnlocked = false;
    /**
     * Title text for compose(). Callers set it just before calling compose(uid): a display name
     * from users(), or the first 8 characters of the sender uid from supportList().
     */
    private String selectedRecipient = "";
    private Dialog dialog;
    /**
     * Created in open() only when animations are allowed, so it can be null. aiPage hides it and
     * base() shows it again.
     */
    private View overlayView;
    /**
     * Root of the dialog. It stacks the scroll view, then the optional overlay, then the AI
     * composer bar with bottom gravity, so the bar stays in place while content scrolls under it.
     */
    private FrameLayout hostView;
    private AmbientBackdrop ambient;
    private ScrollView scrollView;
    private LinearLayout content, header;
    private ImageButton backIcon;
    /**
     * Back route of the current page, used by both the header icon and the hardware back key.
     * base() clears it, and while it is null back dismisses the whole panel.
     */
    private Runnable backTo;
    /**
     * Page generation counter; async work captures it and drops its result once the value has
     * moved on.
     * A cloudWork callback applies its result only while this still equals the value captured when
     * the job started.
     */
    private int epoch = 0;
    /**
     * Status line that every base() creates right under the header. info() writes here, so a late
     * message always lands on the current page's line.
     */
    private TextView status;

    /**
     * One-shot request from wantAi(). The next home() clears it and goes straight to the AI page
     * instead of drawing the menu.
     */
    private boolean startAi = false;
    /**
     * Composer bar for the AI page. It lives in hostView, not in content, so base()'s
     * removeAllViews leaves it in place and base() only hides it.
     */
    private LinearLayout aiBar;
    /**
     * True from aiAsk until its reply reaches the UI thread, and send checks it so only one
     * question is in flight. base() resets it, so a reply dropped by a page change cannot leave
     * sending locked.
     */
    private boolean aiBusy;
    /**
     * Past exchanges as {role, text} pairs with the roles user and model, copied into each
     * request. Only successful answers are added, the list is trimmed to 6 entries, and aiPage
     * clears it.
     */
    private final ArrayList<String[]> aiHist = new ArrayList<>();
    private boolean aiFromDrawer;      // فتح الشات من القائمة الجانبية، فنعود إليها لا إلى الرئيسية
    /**
     * Time and uid of the last refreshPremium() run; together they throttle the entitlement check
     * per account.
     */
    private long premiumAt;
    private String premiumUid = "";
    private boolean startPremium;

    /**
     * Only stores references and loads the font. No network call and no view is made until open().
     */
    public OnlinePanel(Activity activity, FirebaseSession session, SessionActions auth) {
        this.activity = activity;
        this.session = session;
        this.auth = auth;
        try {
            font = Typeface.createFromAsset(activity.getAssets(), "Cairo-Regular.ttf");
        } catch (Exception e) {
            font = Typeface.DEFAULT;
        }
    }

    /**
     * From API 26 the system answers directly. Before that, the global animator duration scale is
     * read with 1 as the default, so only an explicit scale of 0 turns the ambient animation and
     * overlay off.
     */
    private boolean animationAllowed() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ValueAnimator.areAnimatorsEnabled() : Settings.Global.getFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel: 14 dp at density 2.75 gives 38.5 +
     * 0.5 = 39 px after the int cast.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Base label for every page: the theme text colour, the bundled font, and gravity plus text
     * direction chosen by the app language, so Arabic reads right to left.
     */
    private TextView text(String value, int size) {
        TextView t = new TextView(activity);
        t.setText(value);
        t.setTextSize(size);
        t.setTextColor(SharedTheme.text(activity));
        t.setTypeface(font);
        t.setGravity(LegacyText.english(activity) ? Gravity.LEFT : Gravity.RIGHT);
        t.setPadding(0, dp(6), 0, dp(6));
        t.setTextDirection(LegacyText.english(activity) ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
        return t;
    }

    /**
     * The style is chosen from the label text itself. isPrimary() picks a filled teal button and
     * iconKind() picks the icon and the red sign-out look, so renaming a label can change how its
     * button looks.
     */
    private Button button(String value, View.OnClickListener click) {
        Button b = new Button(activity);
        b.setText(value);
        b.setTypeface(font);
        b.setAllCaps(false);
        b.setTextSize(15);
        boolean english = LegacyText.english(activity);
        boolean primaryAction = isPrimary(value);
        boolean danger = iconKind(value) == Glyph.LOGOUT;
        // Start-aligned by default so the icon, label and chevron line up; primary buttons switch
        // to centered text below.
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        b.setMinHeight(dp(52));
        b.setMinimumHeight(dp(52));
        b.setPadding(dp(14), dp(6), dp(14), dp(6));
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(14));
        if (primaryAction) {
            g.setColor(Palette.teal());
            b.setTextColor(Color.WHITE);
            b.setGravity(Gravity.CENTER);
        } else {
            g.setColor(Palette.button());
            g.setStroke(dp(1), danger ? Color.rgb(120, 50, 60) : Palette.stroke());
            b.setTextColor(danger ? Color.rgb(255, 140, 150) : Color.rgb(240, 244, 250));
        }
        b.setBackground(g);
        // Non-primary buttons get a leading icon for their kind and a trailing direction arrow.
        int kind = iconKind(value);
        if (!primaryAction) {
            Drawable leading = (kind > 0)
                    ? new Glyph(kind, dp(22), danger ? Color.rgb(255, 120, 130)
                    : Palette.accent2(), false) : null;
            b.setCompoundDrawablesRelativeWithIntrinsicBounds(leading, null, new Glyph(Glyph.CHEV, dp(20),
                    Palette.muted(), !english), null);
            b.setCompoundDrawablePadding(dp(12));
        }
        b.setOnClickListener(click);
        // Every button fills the width with an 8 dp gap above it, so buttons added one after
        // another to content form a vertical list.
        LinearLayout.LayoutParams b_lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        b_lp.topMargin = dp(8);
        b.setLayoutParams(b_lp);
        return b;
    }

    /** Labels that get the filled teal primary style. */
    private static boolean isPrimary(String t) {
        // Matches substrings in both languages. Grant Premium 30 days and Grant Premium (90 days)
        // are both primary, while Request Premium is not, because none of the listed phrases
        // appears in it.
        return t.contains("مراجعة قبل الإرسال") || t.contains("ابدأ تجربة")
                || t.contains("Start 7-day trial") || t.contains("Review before")
                || t.contains("منح بريميوم") || t.contains("Grant Premium");
    }

    /** 0 = none, 1 = refresh, 2 = sign out/exit, 3 = messages, 4 = premium, 5 = profile,
     *  27 = account disable/enable, 12 = edit. */
    private static int iconKind(String t) {
        // Checks run in order and the first match wins. Users: grant or revoke Premium contains
        // premium, so it gets the star before revoke can choose the gear. Message all users gets
        // mail before user can choose the person icon. Lowercasing with Locale.ROOT changes only
        // Latin letters, so the Arabic phrases match as written.
        if (t == null) return 0;
        String s = t.toLowerCase(Locale.ROOT);
        if (s.contains("خروج") || s.contains("sign out") || s.contains("log out")) return Glyph.LOGOUT;
        if (s.contains("تحديث") || s.contains("refresh")) return Glyph.REFRESH;
        if (s.contains("بريميوم") || s.contains("premium") || s.contains("مميز")) return Glyph.STAR;
        if (s.contains("رسائ") || s.contains("رسال") || s.contains("صندوق")
                || s.contains("message") || s.contains("inbox")
                || s.contains("mail") || s.contains("public") || s.contains("private")
                || s.contains("إعلان") || s.contains("announce")
                || s.contains("دعم") || s.contains("support")) return Glyph.MAIL;
        if (s.contains("تعديل") || s.contains("edit")) return Glyph.PENCIL;
        if (s.contains("اسم") || s.contains("profile") || s.contains("مستخدم")
                || s.contains("user") || s.contains("حالة الحساب")) return Glyph.PERSON;
        if (s.contains("إيقاف") || s.contains("تفعيل") || s.contains("disable")
                || s.contains("enable") || s.contains("سحب") || s.contains("revoke")
                || s.contains("قفل") || s.contains("lock") || s.contains("دفع")
                || s.contains("payment")) return Glyph.GEAR;
        return 0;
    }

    /**
     * Appends a new vertical card to content at once and returns it for the caller to fill. Its
     * background comes from the shared theme, and the 14 dp top margin spaces stacked cards.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable g = new GradientDrawable();
        g.setColor(Color.WHITE);
        g.setCornerRadius(dp(18));
        g.setStroke(dp(1), Color.rgb(218, 233, 238));
        c.setBackground(SharedTheme.card(activity));
        c.setElevation(dp(2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(14);
        c.setLayoutParams(lp);
        content.addView(c);
        return c;
    }

    /**
     * Must run on the UI thread. Every call builds a new dialog and view tree, then load() decides
     * what the first page shows.
     */
    public void open() {
        // Each opening starts a new epoch; replies from earlier epochs are ignored.
        epoch++;
        // The previous bar belongs to the previous hostView, so it is forgotten here and aiPage
        // builds a new one in the new host.
        aiBar = null;
        dialog = new Dialog(activity, SharedTheme.dark(activity)
                ? android.R.style.Theme_Material_NoActionBar
                : android.R.style.Theme_Material_Light_NoActionBar) {
            // Regaining focus, for example when a confirm dialog on top closes, reapplies the AI
            // composer's window settings. The ambient animation runs only while the panel has
            // focus and animations are allowed.
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                super.onWindowFocusChanged(hasFocus);
                if (hasFocus) aiRecover();
                if (ambient != null) {
                    if (hasFocus && animationAllowed()) ambient.start();
                    else ambient.stop();
                }
            }
        };
        scrollView = new ScrollView(activity);
        scrollView.setBackgroundColor(SharedTheme.background(activity));
        scrollView.setFillViewport(true);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackground(new ShiftiBackdrop(SharedTheme.dark(activity)
                ? Palette.page() : new int[]{0xFFF3F6FB, 0xFFEDF9FA, 0xFFF3F6FB}, 0f, true));
        // Top padding clears the status bar: the larger of 24 dp and the bar height plus 8 dp. At
        // density 2 with a 48 px bar that is max(48, 64) = 64 px.
        content.setPadding(dp(18), Math.max(dp(24), statusBarPx() + dp(8)), dp(18), dp(32));
        content.setLayoutDirection(LegacyText.english(activity) ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
        scrollView.addView(content);
        hostView = new FrameLayout(activity);
        hostView.addView(scrollView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        if (animationAllowed()) {
            overlayView = new AmbientOverlay(activity, SharedTheme.dark(activity));
            hostView.addView(overlayView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        dialog.setContentView(hostView);
        dialog.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        // Every back event is consumed. The action runs only on ACTION_UP, so one press acts once
        // rather than on both down and up.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                // Back follows the current screen's back route, or closes the panel.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (backTo != null) backTo.run(); else if (dialog != null) dialog.dismiss();
                }
                return true;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dismissed) {
                // Bumping epoch on dismiss makes every still-pending result(), plain(), fresh() or
                // worker-thread callback drop its reply.
                epoch++;
                if (ambient != null) ambient.stop();
            }
        });
        dialog.show();
        // The full-screen layout is applied again once the dialog is showing, so the shown window
        // gets the full-screen size too.
        dialog.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        load();
    }

    /**
     * Reads the platform status bar dimension by name. On a system without it the result is 0, and
     * the padding falls back to 24 dp.
     */
    private int statusBarPx() {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * First step of every page. Bumping epoch invalidates callbacks started by the previous page.
     * The AI bar, overlay, padding and soft input mode that aiPage changes are put back before the
     * content is cleared and a new header and status line are drawn.
     */
    private void base(String title) {
        epoch++;
        backTo = null;
        aiBusy = false;
        if (aiBar != null) {
            aiBar.setTranslationY(0);
            aiBar.setVisibility(View.GONE);
        }
        if (overlayView != null) overlayView.setVisibility(View.VISIBLE);
        if (content != null) {
            content.setPadding(dp(18), Math.max(dp(24), statusBarPx() + dp(8)),
                    dp(18), dp(32));
        }
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        }
        // Removes the previous page's views; the AI bar survives because it is a child of
        // hostView, not of content.
        content.removeAllViews();
        boolean english = LegacyText.english(activity);
        header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutDirection(english ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);

        backIcon = new ImageButton(activity);
        backIcon.setImageDrawable(new Glyph(Glyph.BACK, dp(24), Color.WHITE, english));
        backIcon.setContentDescription(label("Back", "رجوع"));
        backIcon.setBackground(Glyph.drop(Palette.teal(), !english));
        backIcon.setScaleType(ImageView.ScaleType.CENTER);
        LinearLayout.LayoutParams btn_lp = new LinearLayout.LayoutParams(dp(56), dp(56));
        btn_lp.setMarginEnd(dp(6));
        backIcon.setLayoutParams(btn_lp);
        // Same rule as the back key: run the page's route if one is set, otherwise close the
        // panel.
        backIcon.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (backTo != null) backTo.run();
            else if (dialog != null) dialog.dismiss();
        }});
        header.addView(backIcon);
        TextView heading = text(title, 22);
        header.addView(heading, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        content.addView(header);
        status = text("", 13);
        content.addView(status);
    }

    private void setBack(Runnable back) { backTo = back; }

    private void info(String message) {
        if (status != null) status.setText(message);
    }

    /**
     * The epoch is captured when the wrapper is made, so the wrapper must be created when the
     * request is sent, not ahead of time. Server errors go through arabicError(). On success the
     * handler runs on the UI thread and gets response.opt("value"), or JSONObject.NULL for a null
     * response.
     */
    private FirebaseSession.Result result(final Handler next) {
        final int startEpoch = epoch;
        return new FirebaseSession.Result() {
            @Override public void complete(final JSONObject response, final String error) {
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Replies from an older epoch or for a closed dialog are dropped.
                        if (startEpoch != epoch || dialog == null || !dialog.isShowing()) return;
                        if (error != null) {
                            info(arabicError(error));
                            return;
                        }
                        try {
                            next.ok(response == null ? JSONObject.NULL : response.opt("value"));
                        } catch (Exception e) {
                            info(LegacyText.ui(activity,
                                    "تعذر عرض البيانات. سجلات الحضور لم تتغير."));
                        }
                    }
                });
            }
        };
    }

    /**
     * Picks one of two messages by substring: a code containing denied or expired gets the
     * sign-in-again text, and any other code gets the connection text.
     */
    private String arabicError(String code) {
        if (code.contains("denied") || code.contains("expired")) return LegacyText.ui(activity,
                "الجلسة انتهت أو الصلاحية غير متاحة. سجّل الدخول من جديد.");
        return LegacyText.ui(activity, "الاتصال لم يكتمل. الحضور المحلي متاح، حاول التحديث.");
    }

    /**
     * Runs ready on the UI thread after auth.refreshToken finishes, but only while the page that
     * asked is still current and the dialog is showing. Callers read session.token() inside ready.
     */
    private void fresh(final Runnable ready) {
        final int startEpoch = epoch;
        auth.refreshToken(new Runnable() { @Override public void run() {
            activity.runOnUiThread(new Runnable() { @Override public void run() {
                if (startEpoch != epoch || dialog == null || !dialog.isShowing()) return;
                ready.run();
            }});
        }});
    }

    /** Establishes account state before any role-dependent surface is composed. */
    private void load() {
        // Call chain: base, token refresh, owner lookup, account status, then ensureProfile(),
        // which ends in home(). Any error stops the chain with a status message, and no back route
        // is set, so back closes the panel.
        base(LegacyText.ui(activity, "حساب شِفتي"));
        info(LegacyText.ui(activity, "جار التحقق من الحساب..."));
        fresh(new Runnable() { @Override public void run() {
            session.owner(result(new Handler() { @Override public void ok(Object value) {
                // String.valueOf turns the stored owner value into text for the uid comparison.
                // Clearing ownerUnlocked means each load needs the PIN again.
                owner = session.uid().equals(String.valueOf(value));
                ownerUnlocked = false;
                // A blocked state stops only non-owner accounts.
                session.accountStatus(result(new Handler() { @Override public void ok(Object status) {
                    // A status that is not an object, or any state other than blocked, lets the
                    // chain continue to the profile step.
                    if (!owner && status instanceof JSONObject
                            && ((JSONObject) status).optString("state").equals("blocked")) {
                        info(LegacyText.ui(activity,
                                "الحساب موقوف عن الخدمات المتصلة. سجلات الحضور المحلية متاحة."));
                    } else ensureProfile();
                }}));
            }}));
        }});
    }

    /**
     * If a profile exists, a heartbeat is recorded and home is drawn. If not, a non-cancelable
     * dialog asks for a name; saving creates the profile and then draws home, and the other button
     * closes the whole panel.
     */
    private void ensureProfile() {
        session.profile(result(new Handler() { @Override public void ok(Object value) throws Exception {
            if (value instanceof JSONObject) {
                session.heartbeat(result(new Handler() { @Override public void ok(Object ignored) { home(); }}));
                return;
            }
            // The field has no length filter, so the 80-character limit is enforced only by the
            // check in the save handler.
            final EditText name = new EditText(SharedTheme.context(activity)); name.setTypeface(font);
            name.setHint(LegacyText.ui(activity, "اسمك في شِفتي، حتى 80 حرف"));
            new SharedTheme.Builder(activity)
                    .setTitle(LegacyText.ui(activity, "ملف الحساب")).setView(name).setCancelable(false)
                    .setNegativeButton(LegacyText.ui(activity, "العودة للحضور"), new DialogInterface.OnClickListener() {
                        // dialog here is the panel's field, not d, so this button closes the whole
                        // account panel.
                        @Override public void onClick(DialogInterface d, int which) { dialog.dismiss(); }
                    }).setPositiveButton(LegacyText.ui(activity, "حفظ الاسم"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int which) {
                            String value = name.getText().toString().trim();
                            // Checked after trim, so spaces alone count as empty and 81 characters
                            // is refused; a refusal only writes the status line and creates
                            // nothing.
                            if (value.isEmpty() || value.length() > 80) {
                                info(LegacyText.ui(activity, "اكتب اسمًا من 1 إلى 80 حرف ثم حدّث الجلسة."));
                                return;
                            }
                            try {
                                session.createProfile(value, result(new Handler() { @Override public void ok(Object ignored) { home(); }}));
                            } catch (Exception e) {
                                info(LegacyText.ui(activity, "تعذر حفظ ملف الحساب."));
                            }
                        }
                    }).show();
        }}));
    }

    /**
     * Sets the one-shot flag that the next home() consumes, so it takes effect only if set before
     * home() next runs.
     */
    public void wantAi() {
        startAi = true;
    }

    public void wantPremium() {
        startPremium = true;
    }


    private void refreshPremium() {
        // Runs at most once a minute per account. The stamp is set before the async calls, so a
        // slow or failed check is not retried within that minute.
        final String uid = session.uid();
        // A second call 30 000 ms later for the same uid returns at once; a different uid, or 60
        // 000 ms or more since the stamp, runs the check again.
        if (uid.equals(premiumUid) && System.currentTimeMillis() - premiumAt < 60000) return;
        premiumAt = System.currentTimeMillis(); premiumUid = uid;
        // The account is handed to CloudBridge before the owner shortcut below can end the method.
        CloudBridge.account(uid);
        // The owner skips the server check and gets ten years: 10 × 365 × 86 400 000 = 315 360 000
        // 000 ms.
        if (owner) { CloudBridge.premium(10L * 365 * 86400000L); return; }
        fresh(new Runnable() { @Override public void run() {
            try {
                // The heartbeat comes first, and the entitlement is read only after it succeeds.
                // plain() with empty texts means a failure just blanks the status line.
                // publishPremium() then needs a positive session.serverTime().
                session.heartbeat(plain(new Handler() { @Override public void ok(Object ignored) throws Exception {
                    session.entitlement(plain(new Handler() { @Override public void ok(Object v) throws Exception {
                        // Drops the answer if the signed-in account changed while the calls were
                        // running.
                        if (!uid.equals(session.uid())) return;
                        publishPremium(v instanceof JSONObject ? (JSONObject) v : new JSONObject());
                    } }, "", ""));
                } }, "", ""));
            } catch (Exception ignored) {}
        } });
    }

    /**
     * Same calculation as renderPremium() but without drawing: the trial start and grant end go to
     * Entitlement.evaluate at server time. Grace example: a start 90 000 ms ahead moves now up to
     * it, but 150 000 ms ahead does not. CloudBridge receives the remaining open time, or 0.
     */
    private void publishPremium(JSONObject ent) {
        long now = session.serverTime();
        // With no server time there is no decision, so CloudBridge keeps whatever value it had.
        if (now <= 0) return;
        JSONObject trial = ent.optJSONObject("trial");
        JSONObject grant = ent.optJSONObject("grant");
        long startedAt = trial == null ? 0L : trial.optLong("startedAt");
        long grantUntil = grant == null ? 0L : grant.optLong("until");
        if (startedAt > now && startedAt - now < 120_000L) now = startedAt;
        Entitlement.State state = Entitlement.evaluate(startedAt, grantUntil, now);
        CloudBridge.premium(Entitlement.premiumFeaturesOpen(state) ? Math.max(0L, state.expiresAt - now) : 0L);
    }

    /**
     * Upward shift (zero or negative) that keeps the composer's bottom above the keyboard;
     * no shift while the keyboard is hidden.
     */
    static int aiShift(int screen, int imeBottom, int composerBottom) {
        // Example: screen 2400, keyboard 900 and composer bottom 2300 give 2400 − 900 − 2300 =
        // −800, a move up by 800 px. With the composer bottom at 1400 the sum is +100, and min
        // keeps 0.
        return imeBottom > 0 ? Math.min(0, screen - imeBottom - composerBottom) : 0;
    }
    /**
     * Recomputes the composer position. Translation is cleared first, so the screen position read
     * below is the unshifted one and the repeated calls from aiKbSoon() replace the shift rather
     * than add to it.
     */
    private void aiKb() {
        if (aiBar == null || hostView == null || aiBar.getVisibility() != View.VISIBLE) return;
        aiBar.setTranslationY(0f);
        int bottom = 0;
        // The keyboard height comes from window insets only on API 30 and later. On older versions
        // bottom stays 0, the hidden-keyboard branch runs, and the ADJUST_RESIZE mode handles the
        // resize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets ins = hostView.getRootWindowInsets();
            if (ins != null) bottom = ins.getInsets(WindowInsets.Type.ime()).bottom;
        }
        // With no keyboard, the bottom padding equals the bar height plus 12 dp, so the last
        // bubble can scroll clear of the bar.
        if (bottom <= 0) { content.setPadding(dp(18), dp(24), dp(18), aiBar.getHeight() + dp(12)); return; }
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // Where the composer really is now, not where it started.
        int[] at = new int[2]; aiBar.getLocationOnScreen(at);
        // Real display metrics cover the whole screen, matching the screen coordinates that
        // getLocationOnScreen reports.
        int shift = aiShift(dm.heightPixels, bottom, at[1] + aiBar.getHeight());
        aiBar.setTranslationY(shift);
        // Padding grows by the shift: a 150 px bar moved up 800 px leaves 950 px plus 12 dp below
        // the content, so the newest message stays above both the bar and the keyboard.
        content.setPadding(dp(18), dp(24), dp(18), aiBar.getHeight() - shift + dp(12));
        aiScroll();
    }
    /**
     * Answers the three local chips from CloudBridge.aiContext() with no network call. Each line
     * is key=value split at the first '=', so a value may itself contain '='. Lines without '='
     * are skipped. Appointment lines collect in order, and every other key is kept in facts, where
     * a later duplicate replaces an earlier one.
     */
    private String aiLocal(String mode) {
        String ctx;
        try { ctx = CloudBridge.aiContext(); }
        catch (Exception e) { return label("Local data is not ready. Open the home screen first.", "بيانات الموبايل مش جاهزة. افتح الشاشة الرئيسية الأول."); }
        ArrayList<String> apts = new ArrayList<>(), categories = new ArrayList<>();
        HashMap<String, String> facts = new HashMap<>();
        for (String line : ctx.split("\n")) {
            int eq = line.indexOf('='); if (eq < 0) continue;
            String key = line.substring(0, eq), value = line.substring(eq + 1);
            // Category keys lose their 9-character spent_on_ prefix and their last 4 characters,
            // so spent_on_food_egp becomes food; uncategorized is swapped for the translated
            // no-category label.
            if (key.equals("appointment_upcoming")) apts.add(value);
            else if (key.startsWith("spent_on_")) categories.add(key.substring(9, key.length() - 4).replace("uncategorized", label("no category", "من غير تصنيف")) + ": " + value + " ج");
            else facts.put(key, value);
        }
        String note = label("\n(Calculated on your phone from your own records. Not AI, nothing was sent.)", "\n(محسوب على موبايلك من سجلاتك. مش AI ومفيش حاجة اتبعتت.)");
        StringBuilder sb = new StringBuilder();
        // The spent and hours modes read fixed keys. Any other mode, such as appts, lists the
        // appointments or says there are none in the next 30 days.
        if (mode.equals("spent")) {
            sb.append(label("This month: spent ", "الشهر ده: صرفت ")).append(facts.get("money_this_month_spent_egp"))
              .append(label(" EGP, income ", "  ج، وداخل ")).append(facts.get("money_this_month_income_egp")).append(label(" EGP.", "  ج."));
            if (!categories.isEmpty()) { sb.append("\n"); for (String c : categories) sb.append("\n").append(c); }
        } else if (mode.equals("hours")) {
            sb.append(label("Last 7 days: ", "آخر 7 أيام: ")).append(facts.get("hours_last_7_days"))
              .append(label(" h. This month: ", "  ساعة. الشهر ده: ")).append(facts.get("hours_this_month"))
              .append(label(" h over ", "  ساعة في ")).append(facts.get("days_recorded"))
              .append(label(" days (average ", "  يوم (متوسط ")).append(facts.get("average_hours_per_day")).append(label(" h/day).", "  ساعة في اليوم)."));
            if (facts.get("estimated_salary_so_far_egp") != null)
                sb.append(label("\nEstimated salary so far: ", "\nالمرتب التقديري لحد دلوقتي: ")).append(facts.get("estimated_salary_so_far_egp")).append(" ج");
        } else {
            if (!apts.isEmpty()) for (String a : apts) sb.append("\n").append(a);
            else sb.append(label("No appointments in the next 30 days.", "مفيش مواعيد في الـ30 يوم الجايين."));
        }
        // Trimming removes the leading newline the lists start with before the note is appended.
        return sb.toString().trim() + note;
    }
    /**
     * Runs when the panel window regains focus. While the AI bar is showing, it reapplies the
     * full-size layout and resize mode, clears the shift and re-measures through aiKbSoon();
     * errors while reapplying are swallowed and the re-measure still runs.
     */
    private void aiRecover() {
        if (aiBar == null || hostView == null || aiBar.getVisibility() != View.VISIBLE || dialog == null || dialog.getWindow() == null) return;
        try {
            dialog.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            aiBar.setTranslationY(0f);
            aiBar.requestLayout();
            hostView.requestLayout();
        } catch (Exception ignored) {}
        aiKbSoon();
    }
    /**
     * Hides the keyboard before the notice dialog appears. It uses the focused view's window
     * token, or hostView's when nothing has focus.
     */
    private void aiHideKeyboard() {
        try {
            InputMethodManager m = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View v = dialog != null && dialog.getCurrentFocus() != null ? dialog.getCurrentFocus() : hostView;
            if (m != null && v != null) m.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception ignored) {}
    }
    /**
     * Calls aiKb() at 50, 200, 450 and 800 ms, because the keyboard slides in over time and its
     * inset changes along the way. Each call redoes the full computation, so the last one wins.
     */
    private void aiKbSoon() { int[] d = {50, 200, 450, 800}; for (int ms : d) hostView.postDelayed(new Runnable() { @Override public void run() { aiKb(); } }, ms); }
    /**
     * Consent gate before questions are sent. The flag is stored per account under ok_ plus the
     * uid in its own preferences file. Once it is accepted, yes runs at once. Cancel stores
     * nothing and sends nothing, so the notice comes back on the next try.
     */
    private void aiNotice(final Runnable yes) {
        final SharedPreferences p = activity.getSharedPreferences("shifti_ai_notice", Activity.MODE_PRIVATE);
        final String k = "ok_" + session.uid();
        if (p.getBoolean(k, false)) { yes.run(); return; }
        aiHideKeyboard();
        new SharedTheme.Builder(activity)
            .setTitle(label("Before you ask", "قبل ما تسأل"))
            .setMessage(aiNoticeText())
            .setNegativeButton(label("Cancel", "إلغاء"), null)
            .setPositiveButton(label("OK", "تمام"), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) { p.edit().putBoolean(k, true).apply(); yes.run(); } })
            .show();
    }
    private String aiNoticeText() {
        return label(
            "Shifti AI sends your question and the last 3 exchanges of this chat to the free Google Gemini service so it can answer. Google may use what you send to improve its products and people at Google may read it, so never write passwords, card numbers, ID numbers, salary or other personal numbers. Shifti AI does NOT see your app data (hours, pay, spending, appointments). Nothing is saved on the phone or on our server. Up to 10 questions a day.",
            "شِفتي AI بيبعت سؤالك وآخر 3 رسايل في الشات لخدمة Gemini المجانية من جوجل عشان يرد عليك. جوجل ممكن تستخدم اللي بتبعته لتحسين منتجاتها وممكن حد من جوجل يقراه، فمتكتبش باسوردات ولا أرقام بطاقة ولا هوية ولا مرتب ولا أرقام شخصية. شِفتي AI مبيشوفش بيانات التطبيق (ساعات ومرتب ومصروف ومواعيد). مفيش حاجة بتتحفظ على الموبايل ولا على السيرفر بتاعنا. لحد 10 أسئلة في اليوم."
        );
    }
    /**
     * User bubbles use the accent colour with dark text; model bubbles are dark with a thin
     * stroke. Width is capped at 82% of the screen, so on a 1080 px screen the bubble wraps at 885
     * px. The text is selectable so answers can be copied.
     */
    private TextView aiBubble(String text, boolean isUser) {
        TextView v = new TextView(activity);
        v.setText(text); v.setTextSize(16); v.setTypeface(font); v.setTextIsSelectable(true); v.setLineSpacing(0, 1.15f); v.setTextDirection(LegacyText.english(activity) ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL); v.setPadding(dp(14), dp(10), dp(14), dp(10));
        GradientDrawable bg = new GradientDrawable(); bg.setCornerRadius(dp(18));
        int fg;
        if (isUser) { bg.setColor(Palette.accent()); fg = 0xFF06201F; }
        else { bg.setColor(0xFF171C33); bg.setStroke(dp(1), Palette.fill(0x33)); fg = SharedTheme.text(activity); }
        v.setTextColor(fg); v.setBackground(bg);
        v.setMaxWidth((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.82f));
        return v;
    }
    /**
     * User bubbles sit on the end side and model bubbles on the start side, following the chat's
     * layout direction; the view then scrolls to the newest one.
     */
    private void aiAdd(LinearLayout messages, TextView bubble, boolean isUser) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp.topMargin = dp(10); lp.gravity = isUser ? Gravity.END : Gravity.START; messages.addView(bubble, lp); aiScroll(); }
    /**
     * Posted so it runs after the new bubble is laid out. It scrolls to the child height minus the
     * viewport height, or to 0 when everything fits.
     */
    private void aiScroll() { if (scrollView != null) scrollView.post(new Runnable() { @Override public void run() { View c = scrollView.getChildAt(0); if (c != null) scrollView.scrollTo(0, Math.max(0, c.getHeight() - scrollView.getHeight())); } }); }
    /**
     * Tappable full-width row, used both for local answers and for example questions, with a 48 dp
     * minimum height.
     */
    private TextView aiChip(String text, View.OnClickListener listener) {
        TextView v = new TextView(activity); v.setText(text); v.setTextSize(15); v.setTypeface(font); v.setTextColor(SharedTheme.text(activity)); v.setGravity(Gravity.CENTER_VERTICAL); v.setMinHeight(dp(48)); v.setPadding(dp(16), dp(8), dp(16), dp(8)); v.setTextDirection(LegacyText.english(activity) ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
        GradientDrawable bg = new GradientDrawable(); bg.setCornerRadius(dp(16)); bg.setColor(Palette.surface()); bg.setStroke(dp(1), Palette.fill(0x55)); v.setBackground(bg);
        v.setClickable(true); v.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(8); v.setLayoutParams(lp); return v;
    }

  /** صفحة شِفتي AI: الشات وشريط الكتابة في أسفل الشاشة. */
  private void aiPage() {
    base(label("Shifti AI", "شِفتي AI"));
    // If the chat was opened through wantAi(), back closes the panel; if it was opened from the
    // menu, back returns to home().
    setBack(() -> {
      if (aiFromDrawer && dialog != null) dialog.dismiss();
      else home();
    });
    final boolean en = LegacyText.english(activity);
    // A new page starts a new conversation, so no earlier exchange goes with the next question.
    aiHist.clear();
    if (overlayView != null) overlayView.setVisibility(View.GONE);
    LinearLayout signature = new LinearLayout(activity);
    signature.setOrientation(LinearLayout.HORIZONTAL);
    signature.setGravity(Gravity.CENTER);
    signature.setLayoutDirection(en ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
    TextView prefix = text(en ? "by " : "من ", 12);
    prefix.setTextColor(0xFF8F98B5);
    TextView romio = text("Elio", 17);
    romio.setTextColor(0xFFE6D3A3);
    romio.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
    romio.setLetterSpacing(0.06f);
    romio.setTextDirection(View.TEXT_DIRECTION_LTR);
    signature.addView(prefix);
    signature.addView(romio);
    content.addView(signature);
    // Without a configured proxy, only a notice is shown and the method returns before the chat
    // and composer exist; the bar stays hidden from base().
    if (!AiClient.configured()) {
      content.addView(text(label(
          "Shifti AI is not connected to its free server yet. It will work as soon as the server is set up. Nothing is sent now.",
          "شِفتي AI لسه مش متوصل بالسيرفر المجاني. هيشتغل أول ما السيرفر يتجهز. مفيش حاجة بتتبعت دلوقتي."),
          15));
      return;
    }
    final LinearLayout chat = new LinearLayout(activity);
    chat.setOrientation(LinearLayout.VERTICAL);
    content.addView(chat, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    // Quota line shown in the composer bar; aiLeft() and each answer update it.
    final TextView left = text(label("Questions left today: checking...",
        "الأسئلة المتبقية النهاردة: جار الفحص..."), 12);
    left.setTextColor(0xFF8F98B5); left.setPadding(0, 0, 0, 0);
    final EditText field = new EditText(SharedTheme.context(activity));
    field.setTypeface(font); field.setTextSize(16);
    field.setMinHeight(dp(48));
    field.setMaxLines(4);
    field.setInputType(android.text.InputType.TYPE_CLASS_TEXT
        | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    field.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    field.setTextColor(SharedTheme.text(activity));
    field.setHintTextColor(0xFF7F88A5);
    field.setHint(label("Ask Shifti AI", "اسأل شِفتي AI"));
    field.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(1000) });
    field.setPadding(dp(16), dp(8), dp(16), dp(8));
    GradientDrawable box = new GradientDrawable();
    box.setCornerRadius(dp(24));
    box.setColor(0xFF171C33);
    box.setStroke(dp(1), Palette.fill(102));
    field.setBackground(box);
    // On the first question or chip of this page, the welcome text, privacy text and chips are
    // cleared. The chat's tag marks that this has happened, so later messages keep the
    // conversation.
    final Runnable firstMessage = new Runnable() {
      @Override public void run() {
        if (chat.getTag() == null) {
          chat.setTag("started");
          chat.removeAllViews();
        }
      }
    };
    // Empty text and the busy state are checked here and again after the notice, since the consent
    // dialog can stay open while another request starts.
    final Runnable send = new Runnable() {
      @Override public void run() {
        final String q = field.getText().toString().trim();
        if (q.isEmpty() || aiBusy) return;
        aiNotice(new Runnable() {
          @Override public void run() {
            if (aiBusy) return;
            field.setText("");
            firstMessage.run();
            aiAdd(chat, aiBubble(q, true), true);
            final TextView answer = aiBubble(label("Thinking...", "بفكر..."), false);
            aiAdd(chat, answer, false);
            // ctx is null, so questions go out without any app data; only aiLocal() reads local
            // records.
            aiAsk(q, null, answer, left);
          }
        });
      }
    };
    TextView welcomeTitle = text(label("How can I help with your work and money?",
        "أقدر أساعدك إزاي في شغلك وفلوسك؟"), 21);
    welcomeTitle.setGravity(Gravity.CENTER); welcomeTitle.setPadding(0, dp(36), 0, dp(12));
    chat.addView(welcomeTitle);
    TextView privacy = text(label(
        "Shifti AI does not see your hours, pay, spending or appointments, to protect your privacy. Ask general questions and do not write personal numbers.",
        "شِفتي AI مبيشوفش ساعاتك ولا مرتبك ولا مصروفك ولا مواعيدك عشان خصوصيتك. اسأل أسئلة عامة ومتكتبش أرقامك الشخصية."), 12);
    privacy.setTextColor(0xFF8F98B5);
    privacy.setPadding(0, dp(8), 0, dp(4));
    chat.addView(privacy);
    // الأسئلة دي بتتجاوب من aiLocal على الموبايل، مش من الذكاء الاصطناعي.
    final String[][] localActions = {
        {"spent", label("How much did I spend this month? (on your phone)", "صرفت كام الشهر ده؟ (على موبايلك)")},
        {"hours", label("My hours (on your phone)", "ساعاتي (على موبايلك)")},
        {"appts", label("My upcoming appointments (on your phone)", "مواعيدي الجاية (على موبايلك)")}};
    // Local chips run entirely on the phone: they show no notice, use no quota and leave aiBusy
    // unchanged.
    for (final String[] action : localActions) {
      chat.addView(aiChip(action[1], new View.OnClickListener() {
        @Override public void onClick(View v) {
          firstMessage.run();
          aiAdd(chat, aiBubble(action[1], true), true);
          aiAdd(chat, aiBubble(aiLocal(action[0]), false), false);
        }
      }));
    }
    String[] examples = {
        label("How can I save money?", "ازاي أوفر في المصروف؟"),
        label("Plan my overtime this month", "ساعدني أنظم أوفر تايم الشهر ده")};
    // Example chips only fill the field and focus it; nothing is sent until the user taps send.
    for (final String q : examples) {
      chat.addView(aiChip(q, new View.OnClickListener() {
        @Override public void onClick(View v) {
          field.setText(q);
          field.setSelection(q.length());
          field.requestFocus();
        }
      }));
    }
    // The bar is reused only while it is still a child of this hostView. Otherwise it is detached
    // from whatever holds it and rebuilt.
    if (aiBar != null && aiBar.getParent() != hostView) {
      if (aiBar.getParent() instanceof ViewGroup) {
        ((ViewGroup) aiBar.getParent()).removeView(aiBar);
      }
      aiBar = null;
    }
    if (aiBar == null) {
      aiBar = new LinearLayout(activity);
      aiBar.setOrientation(LinearLayout.VERTICAL);
      // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, its own height, pinned to the
      // bottom of the host.
      hostView.addView(aiBar, new FrameLayout.LayoutParams(
          -1, -2, Gravity.BOTTOM));
      // After every layout of the bar, the content's bottom padding becomes the bar height plus
      // the upward shift plus 12 dp. A 150 px bar shifted by −300 gives 450 px plus 12 dp.
      aiBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override public void onLayoutChange(View protectedBar, int left1, int top1, int right1, int bottom1,
            int left0, int top0, int right0, int bottom0) {
          if (aiBar.getVisibility() != View.VISIBLE) return;
          int protectedHeight = bottom1 - top1
              + (int) -aiBar.getTranslationY() + dp(12);
          content.setPadding(dp(18), dp(24), dp(18), protectedHeight);
        }
      });
    }
    // Children are rebuilt on every visit, so the quota line and field belong to this page's
    // closures.
    aiBar.removeAllViews();
    aiBar.setVisibility(View.VISIBLE);
    aiBar.setBackgroundColor(Palette.navy());
    aiBar.setPadding(dp(12), dp(6), dp(12), dp(8));
    aiBar.setLayoutDirection(en ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
    aiBar.addView(left);
    // Keeps the bar drawn above the scroll view and the overlay.
    aiBar.bringToFront();
    LinearLayout sendRow = new LinearLayout(activity);
    sendRow.setOrientation(LinearLayout.HORIZONTAL);
    sendRow.setGravity(Gravity.CENTER_VERTICAL);
    sendRow.setLayoutDirection(en ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
    sendRow.addView(field, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    ImageButton sendButton = new ImageButton(activity);
    sendButton.setBackground(null);
    sendButton.setImageDrawable(new SendGlyph(dp(2)));
    sendButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    sendButton.setPadding(dp(4), dp(4), dp(4), dp(4));
    sendButton.setContentDescription(label("Send", "إرسال"));
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { send.run(); }
    });
    LinearLayout.LayoutParams sendButtonParams =
        new LinearLayout.LayoutParams(dp(52), dp(52));
    sendButtonParams.setMarginStart(dp(8));
    sendRow.addView(sendButton, sendButtonParams);
    aiBar.addView(sendRow);
    // Lets the window shrink for the keyboard while this page is open; base() restores the
    // unspecified mode for other pages.
    dialog.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    // Each inset change, such as the keyboard appearing, schedules the staged re-measure and then
    // lets the view apply the insets as usual.
    hostView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        aiKbSoon();
        return v.onApplyWindowInsets(insets);
      }
    });
    field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean focused) {
        aiKbSoon();
      }
    });
    field.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { aiKbSoon(); }
    });
    // Fills the quota line once the page is built.
    aiLeft(left);
  }

  /**
   * Reads the usage record directly over the database URL on a worker thread, using the refreshed
   * token. It writes the line on the UI thread only if the page is still current. A future premium
   * deadline shows unlimited; otherwise the line shows the count, or unknown when the read failed.
   */
  private void aiLeft(final TextView left) {
    final int e = epoch;
    // عداد الاستخدام بيتقري من ai_usage/<uid>.
    fresh(new Runnable() { @Override public void run() {
      final String token = session.token(), uid = session.uid(),
          root = session.root();
      new Thread(new Runnable() { @Override public void run() {
        int fr = -1;
        try {
          String rec = new CloudBackup.UrlDb(root).get("ai_usage/" + uid, token);
          // An absent record, meaning a null body or the literal text null, means no question was
          // asked yet, so all 10 are left.
          if (rec == null || rec.trim().equals("null")) fr = 10;
          else { JSONObject r = new JSONObject(rec);
            fr = Entitlement.remaining(r.optLong("day"), r.optInt("count"), System.currentTimeMillis()); }
        } catch (Exception ignored) {}
        // Any read or parse failure leaves fr at −1, which shows as unknown.
        final int remainingFinal = fr;
        activity.runOnUiThread(new Runnable() { @Override public void run() {
          if (e != epoch) return;
          left.setText(CloudBridge.premiumDeadline() > System.currentTimeMillis()
              ? label("Questions today: unlimited", "الأسئلة النهاردة: بلا حدود")
              : remainingFinal >= 0
                  ? label("Questions left today: ", "الأسئلة المتبقية النهاردة: ") + remainingFinal
                  : label("Questions left today: unknown", "الأسئلة المتبقية النهاردة: مش معروف"));
        } });
      } }).start();
    } });
  }

  /**
   * Sends one question on a worker thread. aiBusy is set before any async step, and the history is
   * copied now, so the request carries exactly the exchanges that existed at send time.
   */
  private void aiAsk(final String q, final String ctx, final TextView out, final TextView left) {
    if (q.isEmpty()) { out.setText(label("Write a question first.", "اكتب سؤال الأول.")); return; }
    aiBusy = true;
    out.setText(label("Thinking...", "بفكر..."));
    final int e = epoch;
    final String lang = LegacyText.english(activity) ? "en" : "ar";
    final List<String[]> hist = new ArrayList<>(aiHist);
    fresh(new Runnable() { @Override public void run() {
      final String token = session.token();
      new Thread(new Runnable() { @Override public void run() {
        boolean ok;
        String answer;
        int remaining;
        try {
          // Errors reported as AiClient.AiError carry a code and a remaining count. The code
          // becomes the text shown in the answer bubble.
          AiClient.Reply rp = AiClient.ask(AiClient.PROXY_URL, token, q, ctx, lang, hist);
          answer = rp.text;
          remaining = rp.remaining;
          ok = true;
        } catch (AiClient.AiError err) {
          remaining = err.remaining;
          answer = aiError(err.code);
          ok = false;
        }
        final boolean fok = ok;
        final String fo = answer;
        final int fr = remaining;
        // aiBusy is cleared before the epoch check, so even a reply that arrives after a page
        // change unlocks sending.
        activity.runOnUiThread(new Runnable() { @Override public void run() { aiBusy = false;
          if (e != epoch) return;
          if (fok) {
            // Only successful answers join the history. After the fourth success there are 8
            // entries, and removing from the front leaves the last 6, the three most recent
            // exchanges.
            aiHist.add(new String[]{"user", q}); aiHist.add(new String[]{"model", fo});
            while (aiHist.size() > 6) aiHist.remove(0); // آخر 3 دورات بس
          }
          out.setText(fo);
          aiScroll();
          // الرصيد يتحدّث من الردّ مباشرة، مفيش قراءة إضافية من الداتابيز.
          if (CloudBridge.premiumDeadline() > System.currentTimeMillis())
            left.setText(label("Questions today: unlimited", "الأسئلة النهاردة: بلا حدود"));
          else if (fr >= 0)
            left.setText(label("Questions left today: ", "الأسئلة المتبقية النهاردة: ") + fr);
        } });
      } }).start();
    } });
  }

  /**
   * Maps proxy error codes to text. Any other code falls through to the no-connection text.
   */
  private String aiError(String code) {
    if (code.equals("limit")) return label("You used today's 10 questions. They reset at midnight Cairo time.",
        "خلصت أسئلة النهاردة (10). بترجع الساعة 12 بالليل بتوقيت القاهرة.");
    if (code.equals("auth")) return label("Please sign in again.", "سجّل الدخول من جديد.");
    if (code.equals("ai_unavailable")) return label(
        "The AI did not answer. This question was counted. Try again in a minute.",
        "الذكاء الاصطناعي ما ردّش. السؤال ده اتحسب. جرّب كمان دقيقة.");
    if (code.equals("not_configured")) return label("Shifti AI is not connected yet.", "شِفتي AI لسه مش متوصل.");
    return label("No connection. Nothing was counted.", "مفيش اتصال. مفيش حاجة اتحسبت.");
  }

    /**
     * One status line st is shared by the info check and by the save, restore and erase buttons,
     * each of which writes its own progress and result there. Erase asks for confirmation first.
     */
    private void cloudPage() {
        base(label("Cloud backup", "نسخة احتياطية سحابية"));
        setBack(this::home);
        info(label("Your attendance stays on this phone. A copy is saved to your own account only when you tap Save. Only you can read it. Restore adds missing days only and saves a local snapshot first.",
                "حضورك بيفضل على موبايلك. النسخة السحابية بتتحفظ على حسابك بس لما تدوس حفظ، وانت بس اللي تقدر تشوفها. الاستعادة بتضيف الأيام الناقصة بس وبتحفظ نسخة محلية الأول."));
        TextView st = text(label("Checking...", "جار الفحص..."), 14);
        content.addView(st);
        cloudInfo(st);
        content.addView(button(label("Save a copy to the cloud now", "احفظ نسخة في السحابة دلوقتي"),
                (View v) -> cloudSave(st)));
        content.addView(button(label("Restore from the cloud", "استعادة من السحابة"),
                (View v) -> cloudRestore(st)));
        content.addView(button(label("Erase my cloud copy", "مسح نسختي من السحابة"),
                (View v) -> new SharedTheme.Builder(activity)
                        .setTitle(label("Erase cloud copy", "مسح النسخة السحابية"))
                        .setMessage(label("This deletes your cloud backup only. Data on this phone is not touched.",
                                "ده بيمسح النسخة السحابية بس. اللي على موبايلك مش هيتأثر."))
                        .setNegativeButton(LegacyText.ui(activity, "إلغاء"), null)
                        .setPositiveButton(label("Erase", "امسح"), (d2, w) -> cloudErase(st))
                        .show()));
    }

    /**
     * Shared flow for cloud jobs: show the pending text, refresh the token, build the client on
     * the UI thread, run job on a new thread, then back on the UI thread either show the error or
     * run ui. The epoch captured at the start makes a page change drop the outcome.
     */
    private void cloudWork(TextView st, String pending, CloudJob job, Runnable ui) {
        st.setText(pending);
        final int e = epoch;
        fresh(() -> {
            final String token = session.token();
            final CloudBackup cloud;
            try {
                // Building the client can fail before any thread starts; that error is shown at
                // once.
                cloud = cloud();
            } catch (Exception ex) {
                st.setText(cloudError(ex));
                return;
            }
            new Thread(() -> {
                Exception failure = null;
                try {
                    job.run(cloud, token);
                } catch (Exception ex) {
                    failure = ex;
                }
                final Exception result = failure;
                activity.runOnUiThread(() -> {
                    if (e != epoch) return; // the screen moved on
                    if (result != null) {
                        st.setText(cloudError(result));
                    } else if (ui != null) {
                        ui.run();
                    }
                });
            }).start();
        });
    }

    /**
     * Picks the message by a substring of the exception message. A null message becomes the text
     * null and falls through to the generic message. Order matters: the backup hash mismatch
     * thrown by cloudSave contains hash, so it shows the damaged-copy text.
     */
    private String cloudError(Exception ex) {
        String s = String.valueOf(ex.getMessage());
        if (s.contains("NO_CLOUD_BACKUP")) return label("No cloud backup yet.", "لسه مفيش نسخة سحابية.");
        if (s.contains("PERMISSION")) return label("Not allowed. Sign in again.", "مش مسموح. سجّل الدخول تاني.");
        if (s.contains("too large"))
            return label("Backup is too large for free cloud storage.", "النسخة كبيرة على التخزين المجاني.");
        if (s.contains("hash") || s.contains("missing chunk") || s.contains("base64"))
            return label("The cloud copy is damaged. Nothing was changed here.",
                    "النسخة السحابية فيها خلل. مفيش حاجة اتغيرت عندك.");
        return label("No connection or server problem. Nothing was changed.",
                "مفيش اتصال أو في مشكلة بالسيرفر. مفيش حاجة اتغيرت.");
    }

    /**
     * A new client per call, built for the current uid under the session's database root, so a
     * later account switch is picked up.
     */
    private CloudBackup cloud() {
        return new CloudBackup(new CloudBackup.UrlDb(session.root()), session.uid());
    }

    /**
     * The one-element array carries the job's result from the worker thread to the UI step,
     * because lambdas can capture only effectively final locals. Size is shown in whole KB by
     * integer division, so 5000 bytes shows as 4 KB.
     */
    private void cloudInfo(TextView st) {
        final CloudBackup.Info[] r = new CloudBackup.Info[1];
        cloudWork(st, label("Checking...", "جار الفحص..."), (cloud, token) -> r[0] = cloud.info(token),
                () -> st.setText(r[0] == null
                        ? label("No cloud backup yet.", "لسه مفيش نسخة سحابية.")
                        : label("Last cloud copy: ", "آخر نسخة سحابية: ") + date(r[0].created)
                        + " (" + r[0].bytes / 1024L + " KB)"));
    }

    /**
     * Ties this phone's local data to the first account that saves or restores. commit() writes
     * synchronously, so the binding is stored before any upload. For a different account, the
     * screen explains the block and offers a dialog; confirming rebinds to this uid and runs
     * again. It returns false whenever it shows the dialog, so callers must stop and let again
     * continue.
     */
    private boolean deviceOwned(TextView st, Runnable again) {
        SharedPreferences p = activity.getSharedPreferences("shifti_owner_v1", Context.MODE_PRIVATE);
        String u = session.uid();
        String o = p.getString("uid", "");
        if (o.isEmpty()) { p.edit().putString("uid", u).commit(); return true; }
        if (o.equals(u)) return true;

        st.setText(label(
                "The data on this phone belongs to another Shifti account, so cloud save and restore are off for this account.",
                "البيانات اللي على الموبايل ده بتاعة حساب شِفتي تاني، فالحفظ والاستعادة السحابية مقفولين لحسابك."));
        new SharedTheme.Builder(activity)
                .setTitle(label("Another account's data", "بيانات حساب تاني"))
                .setMessage(label(
                        "This phone's attendance, money and appointments belong to a different Shifti account. Saving them to your cloud, or mixing your cloud copy into them, would mix two people's data. Switch this phone to your account only if the data on it is yours. The other account's cloud copy is not touched.",
                        "الحضور والفلوس والمواعيد على الموبايل ده بتوع حساب شِفتي تاني. لو حفظناهم على سحابتك أو خلطنا نسختك السحابية بيهم هتتخلط بيانات اتنين. غيّر الموبايل لحسابك بس لو البيانات اللي عليه بتاعتك. النسخة السحابية للحساب التاني مش هتتمس."))
                .setNegativeButton(label("Cancel", "إلغاء"), null)
                .setPositiveButton(label("The data is mine", "البيانات دي بتاعتي"), (d2, w) -> {
                    p.edit().putString("uid", u).commit();
                    again.run();
                }).show();
        return false;
    }

    /**
     * Reads the local JSON on the UI thread before the job; if local data is not ready, nothing is
     * sent. The job uploads, downloads again and compares the strings. A mismatch throws, so the
     * saved-and-verified text appears only after a full round trip.
     */
    private void cloudSave(TextView st) {
        if (!deviceOwned(st, () -> cloudSave(st))) return;
        final String json;
        try {
            json = CloudBridge.backupJson();
        } catch (Exception e) {
            st.setText(label("Local data is not ready. Open the home screen first.",
                    "بيانات الموبايل مش جاهزة. افتح الشاشة الرئيسية الأول."));
            return;
        }
        final CloudBackup.Info[] r = new CloudBackup.Info[1];
        cloudWork(st, label("Saving...", "جار الحفظ..."), (cloud, token) -> {
            r[0] = cloud.upload(json, token);
            if (!cloud.download(token).equals(json))
                throw new IOException("backup hash mismatch");
        }, () -> st.setText(label("Saved and verified. Size ", "اتحفظت واتأكدنا منها. الحجم ")
                + r[0].bytes / 1024L + " KB"));
    }

    /**
     * Downloads on the worker thread, then hands the JSON to CloudBridge.restoreJson on the UI
     * thread. If restoreJson throws, the status is replaced with the cannot-be-used text.
     */
    private void cloudRestore(TextView st) {
        if (!deviceOwned(st, () -> cloudRestore(st))) return;
        final String[] r = new String[1];
        cloudWork(st, label("Downloading...", "جار التحميل..."),
                (cloud, token) -> r[0] = cloud.download(token),
                () -> {
                    try {
                        st.setText(label("Downloaded and verified. Confirm to add the missing days.",
                                "اتحملت واتأكدنا منها. أكد عشان نضيف الأيام الناقصة."));
                        CloudBridge.restoreJson(r[0]);
                    } catch (Exception e) {
                        st.setText(label("This cloud copy cannot be used here.",
                                "النسخة دي مينفعش تتستخدم هنا."));
                    }
                });
    }

    /**
     * Unlike save and restore, erase runs without the device ownership check and calls eraseAll
     * for this account's cloud copy.
     */
    private void cloudErase(TextView st) {
        cloudWork(st, label("Erasing...", "جار المسح..."),
                (cloud, token) -> cloud.eraseAll(token),
                () -> st.setText(label("Cloud copy erased.", "النسخة السحابية اتمسحت.")));
    }

    /**
     * Support message to the owner. The 2000-character limit is checked only on send, after
     * trimming, so empty text or 2001 characters shows a hint and sends nothing. On success the
     * field is cleared.
     */
    private void supportCompose() {
        base(label("Write to the owner", "اكتب للمالك"));
        setBack(this::home);
        info(label("Your message goes to the app owner only. He can reply in your private messages.",
                "رسالتك بتروح لصاحب التطبيق بس. وهيرد عليك في رسايلك الخاصة."));
        final EditText input = new EditText(SharedTheme.context(activity));
        input.setMinLines(4);
        input.setMaxLines(12);
        input.setTypeface(font);
        input.setGravity(Gravity.TOP | (LegacyText.english(activity) ? Gravity.LEFT : Gravity.RIGHT));
        input.setHint(label("Write your message, up to 2000 characters", "اكتب رسالتك، لحد 2000 حرف"));
        content.addView(input);
        content.addView(button(label("Send", "إرسال"), (View v) -> {
            String body = input.getText().toString().trim();
            if (body.isEmpty() || body.length() > 2000) {
                info(label("Write 1 to 2000 characters.", "اكتب من 1 لـ 2000 حرف."));
                return;
            }
            fresh(() -> {
                try {
                    // The result wrapper is built inside fresh(), so it captures this page's epoch
                    // at send time.
                    session.support(body, result(payload -> {
                        input.setText("");
                        info(label("Sent to the owner.", "اتبعت لصاحب التطبيق"));
                    }));
                } catch (Exception e) { info(label("Could not send.", "تعذر الإرسال.")); }
            });
        }));
    }

    /**
     * Owner-side list of support messages, newest first by createdAt. Each card shows the date and
     * the first 8 characters of the sender uid, and its reply button opens a private message to
     * the full uid.
     */
    private void supportList() {
        base(label("Support inbox", "صندوق الدعم"));
        setBack(() -> home());
        fresh(() -> session.supportInbox(result(o -> {
            if (!(o instanceof JSONObject)) { info(label("No support messages.", "مفيش رسائل دعم.")); return; }
            JSONObject all = (JSONObject)o; ArrayList<String> ids = new ArrayList<>(); Iterator<String> it = all.keys(); while (it.hasNext()) ids.add(it.next());
            // newest first
            Collections.sort(ids, (a,b) -> Long.compare(all.optJSONObject(b).optLong("createdAt"), all.optJSONObject(a).optLong("createdAt")));
            for (String id : ids) { JSONObject m = all.getJSONObject(id); String from = m.optString("senderUid"); LinearLayout c = card(); c.addView(text(date(m.optLong("createdAt")) + " • " + from.substring(0, Math.min(8, from.length())), 13)); c.addView(text(m.optString("text"), 16)); c.addView(button(label("Reply privately", "رد خاص"), v -> { selectedRecipient = from.substring(0, Math.min(8, from.length())); compose(from); })); }
        })));
    }

    /**
     * Two confirmations are required; only the second one calls deleteAccountNow().
     */
    private void deleteAccountFlow() {
        new SharedTheme.Builder(activity)
            .setTitle(label("Delete your account?", "حذف حسابك؟"))
            .setMessage(label("Deleted for good: your login, your cloud backup and your cloud profile. A few small records stay, tied only to an anonymous account number (no name, no email): whether the free trial was used (so it cannot be restarted), the daily Shifti AI question counter, and premium grant records. Messages you sent to support also stay with support. Attendance saved on this phone is NOT deleted. This cannot be undone.", "اللي بيتمسح نهائيًا: تسجيل الدخول والنسخة السحابية والملف الشخصي. بتفضل كام سجل صغير مربوط برقم حساب مجهول بس (من غير اسم ولا إيميل): هل التجربة المجانية اتستخدمت (عشان متترجعش)، وعداد أسئلة شِفتي AI اليومي، وسجلات منح بريميوم. ورسايل الدعم اللي بعتها بتفضل عند الدعم. الحضور المحفوظ على موبايلك مش هيتمسح. ومفيش رجوع."))
            .setNegativeButton(LegacyText.ui(activity, "إلغاء"), null)
            .setPositiveButton(label("Continue", "كمّل"), (d, w) -> new SharedTheme.Builder(activity)
                .setTitle(label("Last confirmation", "تأكيد أخير"))
                .setMessage(label("Delete the account for good?", "تمسح الحساب نهائيًا؟"))
                .setNegativeButton(LegacyText.ui(activity, "إلغاء"), null)
                .setPositiveButton(label("Delete for good", "امسح نهائيًا"), (d2, w2) -> deleteAccountNow())
                .show())
            .show();
    }

    /**
     * Order matters: cloud data is erased first, and the login is deleted only if that succeeded,
     * so a failed erase leaves the account usable for a retry. No back route is set, so back
     * closes the panel.
     */
    private void deleteAccountNow() {
        base(label("Delete account", "حذف الحساب"));
        TextView st = text(label("Deleting...", "جار المسح..."), 15); content.addView(st);
        int e = epoch;
        fresh(() -> {
            String token = session.token();
            final CloudBackup c; try { c = cloud(); } catch (Exception ex) { st.setText(cloudError(ex)); return; }
            new Thread(() -> {
                Exception fe = null;
                try { c.eraseAccountData(token); }
                catch (Exception ex) { fe = ex; }
                final Exception fe2 = fe;
                activity.runOnUiThread(() -> {
                // the page was left meanwhile
                if (e != epoch) return;
                if (fe2 != null) { st.setText(label("Could not erase your cloud data, so the account was NOT deleted. Try again.", "معرفناش نمسح بياناتك السحابية، فالحساب لسه موجود. جرب تاني.")); return; }
                // The auth callbacks may arrive off the UI thread, so both move their view work
                // back onto it.
                auth.deleteAccount(new RestAuth.Simple() {
                    @Override
                    public void ok() { activity.runOnUiThread(() -> {
                        if (dialog != null) dialog.dismiss();
                        Toast.makeText(activity, label("Account deleted.", "الحساب اتمسح."), Toast.LENGTH_LONG).show();
                    }); }
                    @Override
                    public void fail(String code, String message) { activity.runOnUiThread(() -> st.setText(label("Your cloud data was erased but the login could not be deleted. Sign out and sign in again, then retry.", "بياناتك السحابية اتمسحت بس تسجيل الدخول لسه موجود. اطلع وادخل تاني وكرر المحاولة."))); }
                });
                });
            }).start();
        });
    }

    /**
     * startPremium and startAi are one-shot: each is cleared before navigating, so the next home()
     * draws the normal page. Owner tools need both owner and ownerUnlocked; the delete button
     * appears only for non-owner accounts. Sign out clears the session before logging out.
     * The account is handed to CloudBridge before either early exit, so premium read on those pages lands on it.
     */
    private void home() { final boolean ownerMode = owner && ownerUnlocked; CloudBridge.account(session.uid()); if (startPremium) { startPremium = false; premiumPage(); return; } if (startAi) { startAi = false; aiFromDrawer = true; aiPage(); return; } aiFromDrawer = false; base(ownerMode ? LegacyText.ui(activity, "لوحة المالك") : label("My account and messages", "حسابي والرسائل")); refreshPremium(); info(LegacyText.ui(activity, "حسابك على السحابة منفصل عن سجلات حضورك على الموبايل.")); if (!owner) content.addView(button(label("Delete my account", "حذف حسابي"), v -> deleteAccountFlow())); if (owner && !ownerUnlocked) content.addView(button(label("Owner access", "دخول المالك"), v -> ownerGate())); if (ownerMode) { LinearLayout c = card(); c.addView(text(label("Owner mode is ON", "وضع المالك شغّال"), 20)); c.addView(text(label("This panel is shown only to the owner account on this phone after the PIN. Normal users never see it, and the server rejects any owner action from other accounts.", "اللوحة دي بتظهر لحساب المالك بس على الموبايل ده بعد الـPIN. المستخدمين العاديين مبيشوفوهاش، والسيرفر بيرفض أي أمر مالك من حساب تاني."), 13)); c.addView(row("Lock owner mode", "قفل وضع المالك", () -> { ownerUnlocked = false; home(); })); content.addView(section(label("Premium control", "التحكم في البريميوم"))); content.addView(row("Users: grant or revoke Premium", "المستخدمين: منح أو سحب البريميوم", () -> users())); content.addView(row("Premium requests", "طلبات البريميوم", () -> premiumRequestsPage())); content.addView(row("Payment instructions (InstaPay)", "تعليمات الدفع (انستا باي)", () -> paymentEditor())); content.addView(text(label("Color themes: Premium users and the owner. Free users keep the default look.", "ثيمات الألوان: لمستخدمي البريميوم والمالك. المجاني بيفضل على الشكل الأساسي."), 12)); content.addView(section(label("Support and messages", "الدعم والرسائل"))); content.addView(row("Support inbox", "صندوق الدعم", () -> supportList())); content.addView(row("Message all users", "رسالة لكل المستخدمين", () -> compose(""))); content.addView(row("Announcements", "الإعلانات", () -> inbox(true))); content.addView(row("My private messages", "رسائلي الخاصة", () -> inbox(false))); } else { content.addView(section(label("Support", "الدعم"))); content.addView(row("Contact support", "تواصل مع الدعم", () -> supportCompose())); content.addView(section(label("Messages", "الرسائل"))); content.addView(row("Announcements", "الإعلانات", () -> inbox(true))); content.addView(row("My private messages", "رسائلي الخاصة", () -> inbox(false))); } content.addView(section(label("Tools", "الأدوات"))); content.addView(row("Ask Shifti AI", "اسأل شِفتي AI", () -> aiPage())); content.addView(row("Cloud backup", "النسخ الاحتياطي السحابي", () -> cloudPage())); content.addView(section(label("My account", "حسابي"))); content.addView(row("My name and profile", "اسمي وملفي", () -> profilePage())); content.addView(row(ownerMode ? "Premium (owner: everything open)" : "Premium", "بريميوم", () -> premiumPage())); content.addView(row("Refresh connection", "تحديث الاتصال", () -> load())); content.addView(row("Sign out", "تسجيل الخروج", () -> { session.clear(); auth.logout(); dialog.dismiss(); })); unreadAlert(); }

    /**
     * Per-account keys in this file: s_ for the salt, h_ for the PIN hash, f_ for the wrong-try
     * count and u_ for the locked-until time, each followed by the uid.
     */
    private SharedPreferences ownerPrefs() { return activity.getSharedPreferences("shifti_owner_pin_v1", Activity.MODE_PRIVATE); }
    /**
     * PBKDF2 with HMAC-SHA1, 50 000 iterations and a 256-bit output. The same salt and PIN always
     * give the same bytes, which is what the check compares.
     */
    private byte[] ownerHash(String pin, byte[] salt) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 50000, 256)).getEncoded();
    }

    /**
     * Picks the English or the Arabic text by the app language; every bilingual label goes through
     * it.
     */
    private String label(String enText, String arText){ return LegacyText.english(activity) ? enText : arText; }

    /**
     * PIN screen for the owner; non-owners return before anything is drawn. With no stored hash it
     * shows a setup form with a repeat field; otherwise it shows a single field plus a reset
     * button.
     */
    private void ownerGate(){
        if(!owner) return; base(label("Owner access","دخول المالك")); setBack(new Runnable(){ public void run(){ home(); } });
        final SharedPreferences pf = ownerPrefs(); final String u = session.uid();
        final boolean has = pf.contains("h_"+u);
        info(label(has?"Enter your owner PIN (6 digits).":"First time: choose a 6-digit owner PIN. Only you should know it.", has?"اكتب الـPIN بتاع المالك (6 أرقام).":"أول مرة: اختار PIN للمالك من 6 أرقام. أنت بس اللي تعرفه."));
        final EditText e = new EditText(SharedTheme.context(activity)); e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD); e.setFilters(new android.text.InputFilter[]{ new android.text.InputFilter.LengthFilter(6) }); e.setHint(label("Owner PIN","PIN المالك")); content.addView(e);
        final EditText e2 = new EditText(SharedTheme.context(activity)); e2.setInputType(e.getInputType()); e2.setFilters(e.getFilters()); e2.setHint(label("Repeat the PIN","اكتب الـPIN تاني")); if(!has) content.addView(e2);
        content.addView(button(label(has?"Open":"Save and open", has?"فتح":"حفظ وفتح"), new View.OnClickListener(){ public void onClick(View v){ try{
            // Exactly six ASCII digits. The 6-character filter stops longer input, and this check
            // catches shorter input.
            String p=e.getText().toString(); if(!p.matches("[0-9]{6}")){ info(label("The PIN must be 6 digits.","الـPIN لازم 6 أرقام.")); return; }
            // The lock time is checked before any hashing, so a locked gate does not compare PINs
            // at all.
            if(pf.getLong("u_"+u,0)>System.currentTimeMillis()){ info(label("Too many wrong tries. Wait a little.","غلطت كتير. استنى شوية.")); return; }
            if(!has){ if(!p.equals(e2.getText().toString())){ info(label("The two PINs are different.","الـPINين مش زي بعض.")); return; }
                // Setup: 16 random bytes of salt, with salt and hash stored as Base64 and the
                // failure count set to 0, then owner mode opens.
                byte[] s=new byte[16]; new java.security.SecureRandom().nextBytes(s); pf.edit().putString("s_"+u,Base64.encodeToString(s,Base64.DEFAULT)).putString("h_"+u,Base64.encodeToString(ownerHash(p,s),Base64.DEFAULT)).putInt("f_"+u,0).commit(); ownerUnlocked=true; home(); return; }
            // The stored salt and hash are decoded, the typed PIN is hashed with that salt, and
            // MessageDigest.isEqual compares every byte. Success clears both count and lock. A
            // wrong PIN raises the count, and from the fifth wrong try the gate locks for (tries −
            // 4) × 30 s: 5 gives 30 s, 6 gives 60 s and 7 gives 90 s.
            byte[] s=Base64.decode(pf.getString("s_"+u,""),Base64.DEFAULT), saved=Base64.decode(pf.getString("h_"+u,""),Base64.DEFAULT);
            if(MessageDigest.isEqual(saved,ownerHash(p,s))){ pf.edit().putInt("f_"+u,0).putLong("u_"+u,0L).commit(); ownerUnlocked=true; home(); }
            else { int f=pf.getInt("f_"+u,0)+1; pf.edit().putInt("f_"+u,f).putLong("u_"+u, f>=5?System.currentTimeMillis()+((long)(f-4)*30000L):0L).commit(); info(label("Wrong PIN.","الـPIN غلط.")); }
        }catch(Exception ex){ info(label("Could not check the PIN.","معرفتش أتحقق من الـPIN.")); } } }));
        // Reset removes all four keys and reopens the gate, which now finds no hash and shows the
        // setup form.
        if(has) content.addView(button(label("Forgot the owner PIN? Reset it","نسيت الـPIN؟ إعادة ضبط"), new View.OnClickListener(){ public void onClick(View v){ new SharedTheme.Builder(activity).setTitle(label("Reset the owner PIN?","إعادة ضبط PIN المالك؟")).setMessage(label("You will choose a new one. This only resets the screen lock on this phone. The server still lets only your account act as owner.","هتختار واحد جديد. ده بيعيد ضبط القفل على الموبايل ده بس. السيرفر لسه مش بيسمح غير لحسابك إنه يتصرف كمالك.")).setNegativeButton(label("Cancel","إلغاء"),null).setPositiveButton(label("Reset","إعادة ضبط"), new android.content.DialogInterface.OnClickListener(){ public void onClick(android.content.DialogInterface d,int w){ pf.edit().remove("h_"+u).remove("s_"+u).remove("f_"+u).remove("u_"+u).commit(); ownerGate(); } }).show(); } }));
    }

    /**
     * Small muted heading used between groups of menu rows.
     */
    private TextView section(String label){ TextView t=text(label,12); t.setTextColor(Palette.muted()); t.setPadding(dp(4),dp(10),dp(4),0); return t; }

    /** Shows the signed-in account's profile; editing the name leaves the
     *  device-local attendance untouched. */
    private void profilePage(){
        // The uid is captured when the page opens and rechecked after the token refresh, so a
        // profile is shown only for the account that opened it. The back route is set only once
        // the profile is drawn; until then back closes the panel.
        base(label("My profile","ملفي الشخصي")); final String expected=session.uid();
        info(label("Loading your profile...","جار تحميل ملفك...")); fresh(new Runnable(){public void run(){ if(!expected.equals(session.uid())) return;
            session.profile(result(new Handler(){public void ok(Object v)throws Exception{ if(!(v instanceof JSONObject)){info(label("No profile yet. Return to your account and complete your name.","الملف غير موجود. ارجع للحساب وأكمل اسمك.")); return;} final JSONObject profile=(JSONObject)v;
                content.addView(text(profile.optString("displayName"),24)); content.addView(text(label("Created: ","تاريخ الإنشاء: ")+date(profile.optLong("createdAt")),13));
                content.addView(text(label("Attendance is still device-local. Editing your name does not upload or reassign it.","الحضور لا يزال محفوظًا على الجهاز. تعديل الاسم لا يرفع سجلاته ولا ينقل ملكيتها."),13));
                content.addView(button(label("Edit my name","تعديل اسمي"), new View.OnClickListener(){public void onClick(View v){ editProfileName(expected,profile.optString("displayName")); }}));
                setBack(new Runnable(){public void run(){ home(); }}); info("");
            }}));
        }});
    }

    /**
     * Two dialogs: enter the name, then confirm the cleaned value that ProfilePolicy.name
     * returned. The account is checked against expected at both steps, and any failure there shows
     * the reopen hint. A successful save reloads profilePage().
     */
    private void editProfileName(final String expected,String current){
        // The filter stops typing after 80 characters; ProfilePolicy still decides what is valid.
        final EditText name=new EditText(SharedTheme.context(activity)); name.setText(current); name.setHint(label("1 to 80 characters","من حرف إلى80حرف")); name.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(80)});
        new SharedTheme.Builder(activity).setTitle(label("Edit my name","تعديل اسمي")).setView(name)
            .setNegativeButton(label("Cancel","إلغاء"),null).setPositiveButton(label("Review","مراجعة"), new android.content.DialogInterface.OnClickListener(){public void onClick(android.content.DialogInterface d,int w){
                final String next;
                try{ ProfilePolicy.sameAccount(expected,session.uid()); next=ProfilePolicy.name(name.getText().toString()); }
                catch(Exception e){ info(label("Enter a valid name. If your account changed, reopen your profile.","اكتب اسمًا صالحًا. لو الحساب اتغير افتح الملف من جديد.")); return; }
                new SharedTheme.Builder(activity).setTitle(label("Save this name?","حفظ الاسم ده؟")).setMessage(next)
                    .setNegativeButton(label("Cancel","إلغاء"),null).setPositiveButton(label("Save name","حفظ الاسم"), new android.content.DialogInterface.OnClickListener(){public void onClick(android.content.DialogInterface d2,int w2){
                        fresh(new Runnable(){public void run(){ try{ ProfilePolicy.sameAccount(expected,session.uid()); session.updateProfileName(expected,next, result(new Handler(){public void ok(Object response){ profilePage(); }})); }
                        catch(Exception e){ info(label("The account changed or saving failed. Reopen your profile.","الحساب اتغير أو الحفظ لم يكتمل. افتح الملف من جديد.")); } }});
                }}).show();
            }}).show();
    }

    /** Adds a card for each inbox bucket that holds messages without a read receipt. */
    private void unreadAlert(){ session.receipts(result(new Handler(){public void ok(final Object receipts){ for(final boolean announcement:new boolean[]{true,false})
        session.inbox(announcement,result(new Handler(){public void ok(Object value)throws Exception{ if(!(value instanceof JSONObject)) return;
            // Receipts are read first, then both inboxes, public first. For each inbox, the
            // message ids without a receipt in its public or direct folder are counted: 5 messages
            // with 3 receipts gives a card saying 2. Cards are appended in reply order at the end
            // of the page.
            JSONObject root=(JSONObject)value, reads=receipts instanceof JSONObject?((JSONObject)receipts).optJSONObject(announcement?"public":"direct"):null; int unread=0; for(java.util.Iterator<String> it=root.keys();it.hasNext();){String id=it.next(); if(reads==null || !reads.has(id)) unread++;}
            if(unread>0){ LinearLayout box=card(); box.addView(text(LegacyText.ui(activity,"لديك ")+unread+LegacyText.ui(activity," رسالة ")+LegacyText.ui(activity,announcement?"عامة":"خاصة")+LegacyText.ui(activity," غير مقروءة ضمن آخر 100 رسالة."),16)); box.addView(button(LegacyText.ui(activity,"فتح صندوق الرسائل"), new View.OnClickListener(){public void onClick(View v){ inbox(announcement); }}));} }})); }}));
    }

    /** Lists the messages of one bucket, newest first; each card opens its message. */
    private void inbox(final boolean announcement){
        // The refresh button reloads the same inbox, and back returns to home().
        base(LegacyText.ui(activity,announcement?"الرسائل العامة":"الرسائل الخاصة")); info(LegacyText.ui(activity,"آخر 100 رسالة في هذه الفئة. افتح الرسالة لتأكيد قراءتها.")); content.addView(button(LegacyText.ui(activity,"تحديث الرسائل"), new View.OnClickListener(){public void onClick(View v){ inbox(announcement); }})); setBack(new Runnable(){public void run(){home();}});
        // Sorted newest first by createdAt, comparing b before a.
        fresh(new Runnable(){public void run(){ session.inbox(announcement,result(new Handler(){public void ok(Object value)throws Exception{ if(!(value instanceof JSONObject)){info(LegacyText.ui(activity,"لا توجد رسائل في هذه الفئة.")); return;} final JSONObject root=(JSONObject)value; ArrayList<String> ids=new ArrayList<String>(); for(java.util.Iterator<String> it=root.keys();it.hasNext();ids.add(it.next())); Collections.sort(ids,new Comparator<String>(){public int compare(String a,String b){ return Long.compare(root.optJSONObject(b).optLong("createdAt"),root.optJSONObject(a).optLong("createdAt")); }});
            // Each card shows the date and at most 100 characters of text followed by ..., and its
            // button opens the full message.
            for(final String id:ids){ final JSONObject item=root.getJSONObject(id); LinearLayout card=card(); card.addView(text(LegacyText.ui(activity,"من مالك شِفتي • ")+date(item.optLong("createdAt")),13)); String body=item.optString("text"); if(body.length()>100) body=body.substring(0,100)+"..."; card.addView(text(body,16)); card.addView(button(LegacyText.ui(activity,"فتح الرسالة"), new View.OnClickListener(){public void onClick(View v){ openMessage(announcement,id,item); }})); }
        }})); }});
    }

    /**
     * Calendar day, two spaces, then the clock time, with digits converted by DisplayTime for the
     * app language.
     */
    private String date(long time) {
        boolean english = LegacyText.english(activity);
        return DisplayTime.numerals(RecordCore.day(time) + "  " + DisplayTime.clock(time, english), english);
    }

    /**
     * Shows the message at once, then writes a read receipt only if none exists for this id in its
     * folder, so reopening a message makes no second write. The result of the write is not shown.
     */
    private void openMessage(final boolean announcement, final String id, JSONObject value) {
        new SharedTheme.Builder(activity)
            .setTitle(LegacyText.ui(activity, "رسالة من مالك شِفتي"))
            .setMessage(value.optString("text") + "\n\n" + date(value.optLong("createdAt")))
            .setPositiveButton(LegacyText.ui(activity, "تم"), null)
            .show();
        fresh(new Runnable() { public void run() {
            session.receipts(result(new Handler() { public void ok(Object data) throws Exception {
                String folder = announcement ? "public" : "direct";
                if (!(data instanceof JSONObject) || ((JSONObject)data).optJSONObject(folder) == null || !((JSONObject)data).optJSONObject(folder).has(id)) session.read(announcement, id, result(new Handler() { public void ok(Object ignored) { } }));
            }}));
        }});
    }

    /**
     * Owner list of all profiles with actions for each user. total is the number of profile keys.
     */
    private void users() {
        base(label("Users and Premium control", "المستخدمين والتحكم"));
        setBack(new Runnable() { public void run() { home(); } });
        fresh(new Runnable() { public void run() {
            session.users(result(new Handler() { public void ok(Object data) throws Exception {
                String message;
                if (!(data instanceof JSONObject)) { message = LegacyText.ui(activity, "لم يُنشأ أي ملف مستخدم بعد."); }
                else {
                    JSONObject profiles = (JSONObject)data;
                    Iterator<String> keys = profiles.keys();
                    int total = profiles.length();
                    int recent = 0;
                    // Seven days is 604 800 000 ms, measured on the device clock against each
                    // profile's lastSeen.
                    long weekAgo = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
                    while (keys.hasNext()) {
                        final String uid = keys.next();
                        JSONObject profile = profiles.getJSONObject(uid);
                        if (profile.optLong("lastSeen") >= weekAgo) recent++;
                        final String name = profile.optString("displayName");
                        LinearLayout user = card();
                        user.addView(text(name, 18));
                        user.addView(text("UID: " + uid, 11));
                        user.addView(text(LegacyText.ui(activity, "آخر نشاط: ") + date(profile.optLong("lastSeen")), 13));
                        user.addView(button(LegacyText.ui(activity, "إرسال رسالة خاصة"), new View.OnClickListener() { public void onClick(View v) { selectedRecipient = name; compose(uid); }}));
                        user.addView(button(label("Grant Premium 30 days", "منح بريميوم 30 يوم"), new View.OnClickListener() { public void onClick(View v) { grant(uid, 30); }}));
                        user.addView(button(label("Revoke Premium", "سحب البريميوم"), new View.OnClickListener() { public void onClick(View v) { revoke(uid); }}));
                        user.addView(button(label("Account status and Premium details", "حالة الحساب وتفاصيل البريميوم"), new View.OnClickListener() { public void onClick(View v) { userDetails(uid, name); }}));
                    }
                    message = LegacyText.ui(activity, "ملفات التطبيق: ") + total + LegacyText.ui(activity, ". نشط خلال 7 أيام: ") + recent + LegacyText.ui(activity, ". ليس عدد المتصلين الآن.");
                }
                info(message);
            }}));
        }});
    }

    private void userDetails(final String uid, final String name) {
        base(name);
        setBack(new Runnable() { public void run() { users(); } });
        // Account actions are left out when the selected uid is the owner's own.
        if (!uid.equals(session.uid())) {
            content.addView(button(LegacyText.ui(activity, "إيقاف الخدمات المتصلة"), new View.OnClickListener() { public void onClick(View v) { changeState(uid, true); } }));
            content.addView(button(LegacyText.ui(activity, "إعادة تفعيل الخدمات المتصلة"), new View.OnClickListener() { public void onClick(View v) { changeState(uid, false); } }));
            content.addView(button(label("Grant Premium (30 days)", "منح بريميوم (30 يوم)"), new View.OnClickListener() { public void onClick(View v) { grant(uid, 30); } }));
            content.addView(button(label("Grant Premium (90 days)", "منح بريميوم (90 يوم)"), new View.OnClickListener() { public void onClick(View v) { grant(uid, 90); } }));
            content.addView(button(label("Grant Premium (1 year)", "منح بريميوم (سنة)"), new View.OnClickListener() { public void onClick(View v) { grant(uid, 365); } }));
            content.addView(button(label("Revoke Premium", "سحب البريميوم"), new View.OnClickListener() { public void onClick(View v) { revoke(uid); } }));
        }
        // The three reads run independently, so their cards and the status line appear in whatever
        // order the replies come back.
        fresh(new Runnable() { public void run() {
            session.userEntitlement(uid, result(new Handler() { public void ok(Object data) {
                JSONObject entitlement = data instanceof JSONObject ? (JSONObject)data : null;
                JSONObject grant = entitlement != null ? entitlement.optJSONObject("grant") : null;
                // A grant that ends in the future wins. Otherwise any trial record shows the trial
                // text, and otherwise the free plan. The grant end is compared with the device
                // clock, not server time.
                card().addView(text(grant != null && grant.optLong("until") > System.currentTimeMillis() ? label("Premium until ", "بريميوم لحد ") + date(grant.optLong("until")) : entitlement != null && entitlement.optJSONObject("trial") != null ? label("On the 7-day trial or trial used. No owner grant.", "على التجربة أو خلصت التجربة. مفيش منحة من المالك.") : label("No Premium. Free plan.", "مفيش بريميوم. الخطة المجانية."), 14));
            }}));
            session.statuses(result(new Handler() { public void ok(Object data) {
                JSONObject statuses = data instanceof JSONObject ? (JSONObject)data : null;
                JSONObject status = statuses != null ? statuses.optJSONObject(uid) : null;
                info(LegacyText.ui(activity, status != null && status.optString("state").equals("blocked") ? "الخدمات المتصلة موقوفة" : "الخدمات المتصلة مفعلة"));
            }}));
            session.userReceipts(uid, result(new Handler() { public void ok(Object data) throws Exception {
                LinearLayout receiptsCard = card();
                receiptsCard.addView(text(LegacyText.ui(activity, "إيصالات القراءة"), 18));
                boolean found = false;
                if (data instanceof JSONObject) {
                    JSONObject receipts = (JSONObject)data;
                    String[] folders = new String[] { "direct", "public" };
                    for (int folderIndex = 0; folderIndex < folders.length; folderIndex++) {
                        String folder = folders[folderIndex];
                        JSONObject group = receipts.optJSONObject(folder);
                        if (group == null) continue;
                        Iterator<String> messages = group.keys();
                        while (messages.hasNext()) {
                            String messageId = messages.next();
                            // One line per receipt: the folder, the message id and the read time
                            // stored under that id.
                            receiptsCard.addView(text(LegacyText.ui(activity, folder.equals("direct") ? "خاصة" : "عامة") + " • " + messageId + LegacyText.ui(activity, "\nقُرئت: ") + date(group.optLong(messageId)), 13));
                            found = true;
                        }
                    }
                }
                if (!found) receiptsCard.addView(text(LegacyText.ui(activity, "لا توجد إيصالات قراءة. عدم وجود إيصال لا يثبت عدم وصول الرسالة."), 14));
            }}));
        }});
    }

    /**
     * Confirms before storing the blocked or active state. load() checks the blocked state for
     * non-owner accounts.
     */
    private void changeState(final String uid, final boolean blocked) {
        new SharedTheme.Builder(activity)
            .setTitle(LegacyText.ui(activity, blocked ? "إيقاف الحساب؟" : "تفعيل الحساب؟"))
            .setMessage(LegacyText.ui(activity, "هذا يغير الخدمات المتصلة فقط، ولا يمسح حضور المستخدم من جهازه."))
            .setNegativeButton(LegacyText.ui(activity, "إلغاء"), null)
            .setPositiveButton(LegacyText.ui(activity, "تأكيد"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                fresh(new Runnable() { public void run() { try {
                    session.state(uid, blocked, result(new Handler() { public void ok(Object data) { info(LegacyText.ui(activity, "تم حفظ حالة الحساب.")); }}));
                } catch (Exception ignored) { info(LegacyText.ui(activity, "تعذر حفظ الحالة.")); } } });
            }})
            .show();
    }

    /**
     * An empty recipient sends to all users; otherwise a private message goes to that uid, titled
     * with selectedRecipient.
     */
    private void compose(final String recipient) {
        base(recipient.isEmpty() ? LegacyText.ui(activity, "رسالة عامة") : LegacyText.ui(activity, "رسالة إلى ") + selectedRecipient);
        final EditText input = new EditText(SharedTheme.context(activity));
        input.setMinLines(4); input.setMaxLines(12); input.setTypeface(font);
        input.setGravity(Gravity.TOP | (LegacyText.english(activity) ? Gravity.LEFT : Gravity.RIGHT));
        input.setHint(LegacyText.ui(activity, "اكتب الرسالة، حتى 4000 حرف"));
        content.addView(input);
        content.addView(button(LegacyText.ui(activity, "مراجعة قبل الإرسال"), new View.OnClickListener() { public void onClick(View v) {
            final String body = input.getText().toString().trim();
            // The 4000-character limit is checked after trim. The confirmation dialog then shows
            // the full body before anything is sent, and the field is cleared only after success.
            if (body.isEmpty() || body.length() > 4000) { info(LegacyText.ui(activity, "اكتب رسالة من 1 إلى 4000 حرف.")); return; }
            new SharedTheme.Builder(activity)
                .setTitle(LegacyText.ui(activity, recipient.isEmpty() ? "إرسال لكل المستخدمين؟" : "إرسال الرسالة الخاصة؟"))
                .setMessage(body)
                .setNegativeButton(LegacyText.ui(activity, "رجوع للتعديل"), null)
                .setPositiveButton(LegacyText.ui(activity, "إرسال"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    fresh(new Runnable() { public void run() { try {
                        session.send(recipient, body, result(new Handler() { public void ok(Object data) { input.setText(""); info(LegacyText.ui(activity, "تم إرسال الرسالة وحفظها.")); }}));
                    } catch (Exception ignored) { info(LegacyText.ui(activity, "تعذر إرسال الرسالة.")); } } });
                }})
                .show();
        }}));
        setBack(new Runnable() { public void run() { home(); } });
    }

    /** Plain guarded result: current-panel + live-dialog + human errors. */
    private FirebaseSession.Result plain(final Handler h, final String failEn, final String failAr) {
        // Unlike result(), both server errors and handler exceptions show the caller's own
        // bilingual failure text.
        final int e = epoch;
        return new FirebaseSession.Result() {
            public void complete(final JSONObject value, final String error) {
                activity.runOnUiThread(new Runnable() { public void run() {
                    if (e != epoch || dialog == null || !dialog.isShowing()) return;
                    if (error != null) { info(label(failEn, failAr)); return; }
                    try { h.ok(value == null ? JSONObject.NULL : value.opt("value")); }
                    catch (Exception ex) { info(label(failEn, failAr)); }
                }});
            }
        };
    }

    /**
     * Alias for date(), used for premium end times.
     */
    private String until(long at) { return date(at); }

    /**
     * Same heartbeat-then-entitlement order as refreshPremium(), but with visible error texts, and
     * renderPremium() draws the page. The uid captured at the start is rechecked after the token
     * refresh.
     */
    private void premiumPage() {
        base(label("Premium", "بريميوم"));
        setBack(new Runnable() { public void run() { home(); } });
        info(label("Loading...", "جار التحميل..."));
        final String expected = session.uid();
        fresh(new Runnable() { public void run() {
            if (!expected.equals(session.uid())) return;
            try {
                session.heartbeat(plain(new Handler() { public void ok(Object seen) throws Exception {
                    session.entitlement(plain(new Handler() { public void ok(Object raw)
                            throws Exception {
                        renderPremium(raw instanceof JSONObject ? (JSONObject) raw : new JSONObject());
                    }}, "Premium is not enabled on the server yet. Nothing was changed.",
                        "البريميوم لسه مش مفعّل على السيرفر. لم يتغير أي شيء."));
                }}, "Could not read server time. Try again.", "تعذر قراءة وقت السيرفر. حاول مرة أخرى."));
            } catch (Exception e) { info(label("Could not load.", "تعذر التحميل.")); }
        }});
    }

    /**
     * Computes the state at server time and stores the remaining premium time in CloudBridge. It
     * then draws a status card, an optional request card, a benefits card and the AI quota card.
     */
    private void renderPremium(JSONObject raw) throws Exception {
        long now = session.serverTime();
        if (now <= 0) { info(label("Server time unavailable.", "وقت السيرفر غير متاح.")); return; }
        JSONObject trial = raw.optJSONObject("trial");
        JSONObject grant = raw.optJSONObject("grant");
        long trialStart = trial == null ? 0L : trial.optLong("startedAt");
        long grantUntil = grant == null ? 0L : grant.optLong("until");
        // A trial stamp slightly ahead of the server clock (under two minutes) counts as now.
        if (trialStart > now && trialStart - now < 120000L) now = trialStart;
        Entitlement.State state = Entitlement.evaluate(trialStart, grantUntil, now);
        // Store the remaining premium lifetime locally; the owner gets at least 30 days.
        boolean active = Entitlement.premiumFeaturesOpen(state) || owner;
        // 2 592 000 000 ms is 30 days. With 5 days left the owner still stores 30 days, and with
        // 40 days left it stores 40. A non-owner stores exactly the remaining time, and an
        // inactive state stores 0.
        long lifetime = active ? Math.max(owner ? 2592000000L : 0L, state.expiresAt - now) : 0L;
        CloudBridge.premium(lifetime);

        LinearLayout box = card();
        // Three cases: a grant, a running trial, or the free plan.
        if (state.status == Entitlement.Status.PREMIUM_GRANT) {
            box.addView(text(label("Premium (granted by the owner)", "بريميوم (ممنوح من المالك)"), 20));
            box.addView(text(label("Active until ", "ساري حتى ") + until(state.expiresAt), 14));
        } else if (state.status == Entitlement.Status.TRIAL) {
            box.addView(text(label("Free trial active", "التجربة المجانية شغالة"), 20));
            box.addView(text(label("Ends ", "تنتهي ") + until(state.expiresAt), 14));
        } else {
            box.addView(text(label("Free plan", "الخطة المجانية"), 20));
            // A recorded trial start of any value above 0 means the trial was used, so the start
            // button appears only when no start was ever stored.
            if (trialStart > 0) {
                box.addView(text(label("Your 7-day trial has ended.", "انتهت تجربتك (7 أيام)."), 14));
            } else {
                box.addView(text(label("Start a free 7-day trial. No payment. It can only be started once.",
                        "ابدأ تجربة مجانية 7 أيام. بدون دفع. تُبدأ مرة واحدة فقط."), 14));
                box.addView(button(label("Start 7-day trial", "ابدأ تجربة 7 أيام"), new View.OnClickListener() {
                    public void onClick(View v) {
                        // On success the page reloads to show the new trial state; a failure shows
                        // the may-be-used text.
                        try { session.startTrial(plain(new Handler() { public void ok(Object s) {
                            premiumPage();
                        }}, "Could not start the trial (maybe already used).",
                            "تعذر بدء التجربة (ربما استُخدمت من قبل).")); }
                        catch (Exception e) { info(label("Could not start.", "تعذر البدء.")); }
                    }
                }));
            }
        }

        // Non-owners without a grant can ask the owner for Premium.
        if (!owner && state.status != Entitlement.Status.PREMIUM_GRANT) premiumRequestCard();
        LinearLayout benefits = card();
        benefits.addView(text(label("What Premium opens", "البريميوم بيفتح إيه"), 18));
        benefits.addView(text(label(
                "Advanced reports and charts, salary export to PDF and Excel, the private vault, and voice commands. Everything else in Shifti (attendance, money, appointments, reminders, backup, Shifti AI) is free for everyone, always.",
                "التقارير المتقدمة والرسوم، تصدير المرتب PDF وExcel، الخزنة الخاصة، والأوامر الصوتية. باقي شِفتي (الحضور، الفلوس، المواعيد، التذكيرات، النسخ الاحتياطي، شِفتي AI) مجاني للكل دايما."), 13));
        // Shifti AI daily counter. Free: 10 questions/day.
        LinearLayout ai = card();
        ai.addView(text(label("Shifti AI", "شِفتي AI"), 18));
        ai.addView(text(label(
                "Free: 10 questions a day. Premium and the owner: unlimited. The app never takes payment.",
                "مجاني: 10 أسئلة في اليوم. بريميوم والمالك: بلا حدود. التطبيق مش بياخد أي دفع."), 13));
        info("");
        final TextView quota = text(label("Checking today's free question count...",
                "جار قراءة عدد أسئلة اليوم المجانية..."), 13);
        ai.addView(quota);
        // The server time is kept for the quota, so the day boundary follows the server clock
        // rather than the phone's.
        final long nowMs = now;
        // The reply updates the quota line on the UI thread; an error shows the unavailable text.
        session.aiUsage(new FirebaseSession.Result() { public void complete(final JSONObject value,
                final String error) { activity.runOnUiThread(new Runnable() { public void run() {
            if (error != null) { quota.setText(label("Daily count unavailable right now.",
                    "عدد اليوم غير متاح الآن.")); return; }
            Object usageRaw = value == null ? null : value.opt("value");
            long day = 0; int count = 0;
            if (usageRaw instanceof JSONObject) {
                JSONObject q = (JSONObject) usageRaw; day = q.optLong("day"); count = q.optInt("count"); }
            // Without a usage record, day and count stay 0 for Entitlement.remaining to turn into
            // the number left.
            int left = Entitlement.remaining(day, count, nowMs);
            quota.setText(label("Free questions left today: " + left + " of 10 (counter only, AI is not active).",
                    "الأسئلة المجانية المتبقية اليوم: " + left + " من 10 (عداد فقط، الذكاء الاصطناعي غير مفعّل)."));
        }});}});
    }

    /**
     * The result text comes from plain(), so a refused or failed grant shows the rules-or-owner
     * hint.
     */
    private void grant(final String target, int days) {
        try { session.grantPremium(target, days, plain(new Handler() { public void ok(Object s) {
            info(label("Premium granted.", "تم منح البريميوم."));
        }}, "Could not grant (rules not deployed or not owner).",
            "تعذر المنح (القواعد غير منشورة أو لست المالك).")); }
        catch (Exception e) { info(label("Could not grant.", "تعذر المنح.")); }
    }

    private void revoke(final String target) {
        session.revokePremium(target, plain(new Handler() { public void ok(Object s) {
            info(label("Premium revoked.", "تم سحب البريميوم."));
        }}, "Could not revoke.", "تعذر السحب."));
    }

    /**
     * Turns null and JSONObject.NULL into an empty string, and anything else into its text.
     */
    private static String strOf(Object value) {
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    /**
     * Shows the user's current premium request status. A pending request shows the
     * payment details; otherwise the user can send a new request with an optional note.
     */
    private void premiumRequestCard() {
        // The card is appended now and filled in when the request status arrives.
        LinearLayout box = card();
        box.addView(text(label("Need more? Ask the owner for Premium", "عايز بريميوم؟ اطلبه من المالك"),
                18));
        final TextView status = text(label("Checking your request...", "جار قراءة طلبك..."), 13);
        box.addView(status);
        final LinearLayout extra = new LinearLayout(activity);
        extra.setOrientation(LinearLayout.VERTICAL);
        box.addView(extra);
        session.myPremiumRequest(new FirebaseSession.Result() { public void complete(final JSONObject value,
                final String error) { activity.runOnUiThread(new Runnable() { public void run() {
            if (error != null) { status.setText(label("Request status unavailable right now.",
                    "حالة الطلب غير متاحة دلوقتي.")); return; }
            Object current = value == null ? null : value.opt("value");
            String state = current instanceof JSONObject
                    ? ((JSONObject) current).optString("status") : "";
            // A pending request shows the payment details instead of a new request form, so no
            // second request can be sent from here.
            if (state.equals("pending")) {
                status.setText(label("Status: pending. The owner will review it.",
                        "الحالة: قيد المراجعة. المالك هيراجع طلبك."));
                showPayment(extra);
                return;
            }
            if (state.equals("approved")) status.setText(label(
                    "Your last request was approved. You can ask again if your Premium ended.",
                    "آخر طلب اتقبل. تقدر تطلب تاني لو البريميوم خلص."));
            else if (state.equals("denied")) status.setText(label(
                    "Your last request was declined. You can ask again.",
                    "آخر طلب اترفض. تقدر تطلب تاني."));
            else status.setText(label("No request yet. Premium is free for now, the owner decides.",
                    "لسه مفيش طلب. المالك هو اللي بيوافق."));
            // Every other state, including no request, gets a note field of up to 200 characters
            // and a request button; success reloads premiumPage() to show the pending state.
            final EditText note = new EditText(SharedTheme.context(activity));
            note.setTypeface(font); note.setTextSize(15); note.setMinHeight(dp(48));
            note.setMaxLines(3); note.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(200) });
            note.setHint(label("Optional note, up to 200 characters", "ملاحظة اختيارية، لحد 200 حرف"));
            extra.addView(note);
            extra.addView(button(label("Request Premium", "اطلب بريميوم"), new View.OnClickListener() {
                public void onClick(View v) {
                    try { session.premiumRequest(note.getText().toString(),
                            plain(new Handler() { public void ok(Object s) { premiumPage(); }},
                            "Could not send the request.", "تعذر إرسال الطلب.")); }
                    catch (Exception e) { info(label("Could not send the request.",
                            "تعذر إرسال الطلب.")); }
                }
            }));
        }});}});
    }

    /** Reads the "I:" and "W:" lines of the text; other lines are ignored. */
    private static String[] parsePay(String note) {
        // Example: I:  abc \nW:12345 gives {abc, 12345}. A later line with the same prefix
        // overwrites an earlier one, and null gives two empty strings.
        String instaPay = "", wallet = "";
        if (note == null) return new String[] { instaPay, wallet };
        for (String raw : note.split("\n")) {
            String line = raw.trim();
            if (line.startsWith("I:")) instaPay = line.substring(2).trim();
            else if (line.startsWith("W:")) wallet = line.substring(2).trim();
        }
        return new String[] { instaPay, wallet };
    }

    /**
     * An error, a null reply, or text without either line leaves both values empty and shows only
     * the contact-the-owner line.
     */
    private void showPayment(final LinearLayout box) {
        session.paymentInstructions(new FirebaseSession.Result() {
            public void complete(final JSONObject j, final String err) {
                activity.runOnUiThread(new Runnable() { public void run() {
                    String[] pay = (err == null && j != null)
                            ? parsePay(strOf(j.opt("value")))
                            : new String[] {"", ""};
                    boolean hasAny = !pay[0].isEmpty() || !pay[1].isEmpty();
                    if (!hasAny) {
                        box.addView(text(label("Contact the owner to arrange it.",
                                "تواصل مع المالك."), 14));
                        return;
                    }
                    box.addView(text(label(
                            "How to pay. Payment happens outside the app; the owner approves after he confirms it.",
                            "طريقة الدفع. الدفع بيتم برّه التطبيق، والمالك بيفعّل بعد ما يتأكد."), 13));
                    if (!pay[0].isEmpty()) {
                        box.addView(text(label("InstaPay: ", "انستا باي: ") + pay[0], 15));
                    }
                    if (!pay[1].isEmpty()) {
                        box.addView(text(label("Mobile wallet: ", "محفظة موبايل: ") + pay[1], 15));
                    }
                }});
            }
        });
    }

    /**
     * Reads all profiles first to turn uids into names, then reads the requests.
     */
    private void premiumRequestsPage() {
        base(label("Premium requests", "طلبات البريميوم"));
        setBack(new Runnable() { public void run() { home(); } });
        fresh(new Runnable() { public void run() {
            session.users(result(new Handler() {
                public void ok(Object v) throws Exception {
                    final JSONObject profs = v instanceof JSONObject
                            ? (JSONObject) v : new JSONObject();
                    session.premiumRequests(result(new Handler() {
                        public void ok(Object v2) throws Exception {
                            if (!(v2 instanceof JSONObject)
                                    || ((JSONObject) v2).length() == 0) {
                                info(label("No requests yet.", "مفيش طلبات لسه."));
                                return;
                            }
                            JSONObject reqs = (JSONObject) v2;
                            Iterator<String> keys = reqs.keys();
                            // Pending requests first, then decided ones while fewer than 20 cards are shown.
                            int shown = 0;
                            // Two passes over the same keys: pending requests in the first pass,
                            // decided ones in the second. Decided cards stop once 20 cards in
                            // total are shown, so with 15 pending requests at most 5 decided ones
                            // appear.
                            for (int pass = 0; pass < 2; pass++) {
                            keys = reqs.keys();
                            while (keys.hasNext()) {
                                final String uid = keys.next();
                                JSONObject rq = reqs.getJSONObject(uid);
                                boolean pending = rq.optString("status").equals("pending");
                                if (pending != (pass == 0)) continue;
                                if (!pending && shown >= 20) continue;
                                shown++;
                                JSONObject prof = profs.optJSONObject(uid);
                                // Falls back to the uid when there is no profile for it.
                                String dn = prof == null ? uid : prof.optString("displayName");
                                LinearLayout card = card();
                                card.addView(text(dn, 18));
                                card.addView(text("UID: " + uid, 11));
                                card.addView(text(label("Requested: ", "الطلب: ")
                                        + date(rq.optLong("createdAt")), 13));
                                if (rq.optString("note").length() > 0) {
                                    card.addView(text(label("Note: ", "ملاحظة: ")
                                            + rq.optString("note"), 14));
                                }
                                if (pending) {
                                    card.addView(button(label("Approve (30 days)",
                                            "موافقة (30 يوم)"), new View.OnClickListener() {
                                        public void onClick(View v) {
                                            try {
                                                // Grant premium first; status second.
                                                session.grantPremium(uid, 30, plain(new Handler() {
                                                    public void ok(Object x) {
                                                        try {
                                                            // The request is marked approved only after the
                                                            // grant succeeds. If this second call fails, premium
                                                            // is already granted and the message says so.
                                                            session.decidePremium(uid, true,
                                                                plain(new Handler() { public void ok(Object y) {
                                                                    premiumRequestsPage(); } },
                                                                    "Granted, but the request status was not updated.",
                                                                    "اتمنح لكن حالة الطلب ما اتحدثتش."));
                                                        } catch (Exception e) {
                                                            info(label("Granted, status not updated.",
                                                                    "اتمنح لكن الحالة ما اتحدثتش."));
                                                        }
                                                    }
                                                }, "Could not grant.", "تعذر المنح."));
                                            } catch (Exception e) {
                                                info(label("Could not grant.", "تعذر المنح."));
                                            }
                                        }
                                    }));
                                    card.addView(button(label("Deny", "رفض"),
                                            new View.OnClickListener() {
                                        public void onClick(View v) {
                                            try {
                                                // Deny changes only the request status; it makes no
                                                // grant or revoke.
                                                session.decidePremium(uid, false, plain(
                                                        new Handler() { public void ok(Object x) {
                                                            premiumRequestsPage(); } },
                                                        "Could not update.", "تعذر التحديث."));
                                            } catch (Exception e) {
                                                info(label("Could not update.", "تعذر التحديث."));
                                            }
                                        }
                                    }));
                                } else {
                                    // Decided cards show the outcome with its decidedAt time.
                                    card.addView(text((rq.optString("status").equals("approved")
                                            ? label("Approved ", "تمت الموافقة ")
                                            : label("Denied ", "اترفض ")) + date(rq.optLong("decidedAt")), 13));
                                }
                            }
                            } // pass
                        }
                    }));
                }
            }));
        }});
    }

    // Single-line payment field, limited to 200 characters, appended to the page.
    private EditText payField(String hint) {
        EditText e = new EditText(SharedTheme.context(activity));
        e.setTypeface(font); e.setTextSize(16); e.setMinHeight(dp(48));
        e.setSingleLine(true);
        e.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(200) });
        e.setHint(hint); content.addView(e); return e;
    }

    /**
     * Owner editor for the two payment lines. The fields are pre-filled from the stored text when
     * it arrives, and save writes one combined text that parsePay() reads back.
     */
    private void paymentEditor() {
        base(label("Payment instructions", "تعليمات الدفع"));
        setBack(new Runnable() { public void run() { home(); } });
        content.addView(text(label(
                "Fill one or both. Only the filled ones are shown. Type only the InstaPay address or the wallet number. Never a bank account or card number. Users see them only after they tap Request Premium.",
                "املأ واحدة أو الاتنين. اللي بتملاه بس بيظهر. اكتب عنوان انستا باي أو رقم المحفظة بس. ممنوع رقم حساب بنكي أو كارت. المستخدم بيشوفهم بس بعد ما يضغط اطلب بريميوم."),
                13));
        content.addView(text(label("InstaPay address (optional)", "عنوان انستا باي (اختياري)"), 14));
        final EditText ip = payField("name@instapay");
        content.addView(text(label("Mobile wallet number (optional)", "رقم محفظة الموبايل (اختياري)"), 14));
        final EditText wl = payField(label("Wallet number", "رقم المحفظة"));
        // Pre-fill from the stored instructions.
        fresh(new Runnable() { public void run() {
            session.paymentInstructions(new FirebaseSession.Result() {
                public void complete(final JSONObject j, final String err) {
                    activity.runOnUiThread(new Runnable() { public void run() {
                        if (err == null && j != null) {
                            String[] p = parsePay(strOf(j.opt("value")));
                            ip.setText(p[0]);
                            wl.setText(p[1]);
                        }
                    }});
                }
            });
        }});
        content.addView(button(label("Save", "حفظ"), new View.OnClickListener() {
            public void onClick(View v) {
                // Newlines become spaces so each value stays on its own line in the stored text.
                String iv = ip.getText().toString().replace("\n", " ").trim();
                String wv = wl.getText().toString().replace("\n", " ").trim();
                // Only filled parts are kept, with a newline only when both exist. a alone gives
                // I:a, both give I:a then W:b on the next line, and neither gives an empty text,
                // which users see as the contact-the-owner line.
                final String t = (iv.isEmpty() ? "" : "I:" + iv)
                        + (iv.isEmpty() || wv.isEmpty() ? "" : "\n")
                        + (wv.isEmpty() ? "" : "W:" + wv);
                fresh(new Runnable() { public void run() {
                    // The confirmation names which parts users will now see.
                    session.setPaymentInstructions(t, plain(new Handler() { public void ok(Object v2) {
                        info(label("Saved. Users who request Premium will see: ",
                                "تم الحفظ. المستخدم اللي يطلب بريميوم هيشوف: ")
                                + (iv.isEmpty() ? "" : label("InstaPay", "انستا باي") + " ")
                                + (wv.isEmpty() ? "" : label("wallet", "المحفظة"))
                                + (iv.isEmpty() && wv.isEmpty() ? label("(nothing, contact the owner)",
                                        "(لا شيء، تواصل مع المالك)") : ""));
                    } }, "Could not save. Check the internet connection and that the new database rules are published.",
                            "تعذر الحفظ. اتأكد من الإنترنت ومن إن القواعد الجديدة منشورة."));
                }});
            }
        }));
    }

    /**
     * Menu row: a full-width button with the label chosen by language, which runs r when tapped.
     */
    private View row(String en, String ar, final Runnable r) {
        return button(label(en, ar), new View.OnClickListener() {
            public void onClick(View v) { r.run(); }
        });
    }

    /** Filled accent-coloured circle with an up arrow drawn on it. */
    private static final class SendGlyph extends Drawable {
        private final Paint paint = new Paint(
                Paint.ANTI_ALIAS_FLAG);
        private final float s;
        SendGlyph(float s) { this.s = s; }
        /**
         * Draws a circle whose radius is half the smaller side, then an arrow. The shaft runs from
         * 0.36 r below the centre to 0.38 r above it, and the two head strokes run from 0.40 r
         * above the centre down to 0.08 r above it, 0.32 r to each side. s sets the stroke width,
         * dp(2) in aiPage.
         */
        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            float cx = b.exactCenterX(), cy = b.exactCenterY();
            float r = Math.min(b.width(), b.height()) / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Palette.accent());
            c.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF06201F);
            paint.setStrokeWidth(s);
            paint.setStrokeCap(Paint.Cap.ROUND);
            c.drawLine(cx, cy + r * 0.36f, cx, cy - r * 0.38f, paint);
            float head = r * 0.32f;
            c.drawLine(cx, cy - r * 0.40f, cx - head, cy - r * 0.08f, paint);
            c.drawLine(cx, cy - r * 0.40f, cx + head, cy - r * 0.08f, paint);
        }
        @Override public void setAlpha(int a) { }
        @Override public void setColorFilter(ColorFilter cf) { }
        /**
         * Reported as translucent because the circle leaves the corners of the bounds empty.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
