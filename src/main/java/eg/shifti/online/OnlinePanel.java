package eg.shifti.online;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import eg.shifti.local.AmbientBackdrop;
import eg.shifti.local.AmbientOverlay;
import eg.shifti.local.Glyph;
import eg.shifti.local.LegacyText;
import eg.shifti.local.Palette;
import eg.shifti.local.SharedTheme;
import eg.shifti.local.ShiftiBackdrop;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public final class OnlinePanel {
    public interface SessionActions { void refreshToken(Runnable done); void logout(); void deleteAccount(RestAuth.Simple password); }
    /** Bundled Cairo typeface, or the default one when the asset cannot be loaded. */
    private Typeface font;
    private interface Handler { void ok(Object value) throws Exception; }

    private static final int NAVY = Color.rgb(16, 29, 51);
    private static final int TEAL = Color.rgb(0, 142, 152);
    private static final int BG = Color.rgb(243, 246, 251);
    private final Activity activity;
    private final FirebaseSession session;
    private final SessionActions auth;
    private boolean owner = false;
    private boolean ownerUnlocked = false;
    private String selectedRecipient = "";
    private Dialog dialog;
    private View overlayView;
    private FrameLayout hostView;
    private AmbientBackdrop ambient;
    private ScrollView scrollView;
    private LinearLayout content, header;
    private ImageButton backIcon;
    private Runnable backTo;
    private int epoch = 0;
    private TextView status;

    private boolean startAi = false;
    private LinearLayout aiBar;
    private boolean aiBusy;
    private final ArrayList<String[]> aiHist = new ArrayList<>();
    private boolean aiFromDrawer;
    private long premiumAt;
    private boolean startPremium;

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
     * On API 26 and above the system's animator switch decides; older versions read the global
     * animator duration scale, which defaults to 1 when unset, so animation stays on unless the
     * scale is 0.
     */
    private boolean animationAllowed() {
        return Build.VERSION.SDK_INT >= 26 ? ValueAnimator.areAnimatorsEnabled() : Settings.Global.getFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
    }

    /**
     * Rounds to the nearest pixel. At density 2.625, dp(6) is 15.75 + 0.5, giving 16 px.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + .5f);
    }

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
     * The label must not be null, because isPrimary calls contains on it before any check.
     */
    private Button button(String value, View.OnClickListener click) {
        Button b = new Button(activity);
        b.setText(value);
        b.setTypeface(font);
        b.setAllCaps(false);
        b.setTextSize(15);
        boolean english = LegacyText.english(activity);
        boolean primaryAction = isPrimary(value);
        boolean danger = iconKind(value) == 2;
        // Primary buttons override this with CENTER below.
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Both minimums are set so neither the text view's height nor the view's height can fall
        // under 52dp.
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
            b.setCompoundDrawablesRelativeWithIntrinsicBounds(leading, null, new Glyph(40, dp(20),
                    Palette.muted(), !english), null);
            b.setCompoundDrawablePadding(dp(12));
        }
        b.setOnClickListener(click);
        LinearLayout.LayoutParams b_lp = new LinearLayout.LayoutParams(-1, -2);
        b_lp.topMargin = dp(8);
        b.setLayoutParams(b_lp);
        return b;
    }

    /** Labels that get the filled teal primary style. */
    private static boolean isPrimary(String t) {
        return t.contains("مراجعة قبل الإرسال") || t.contains("ابدأ تجربة")
                || t.contains("Start 7-day trial") || t.contains("Review before")
                || t.contains("منح بريميوم") || t.contains("Grant Premium");
    }

    /** 0 = none, 1 = refresh, 2 = sign out/exit, 3 = messages, 4 = premium, 5 = profile,
     *  27 = account disable/enable, 12 = edit. */
    private static int iconKind(String t) {
        if (t == null) return 0;
        String s = t.toLowerCase(Locale.ROOT);
        if (s.contains("خروج") || s.contains("sign out") || s.contains("log out")) return 2;
        if (s.contains("تحديث") || s.contains("refresh")) return 1;
        if (s.contains("بريميوم") || s.contains("premium") || s.contains("مميز")) return 4;
        if (s.contains("رسائ") || s.contains("رسال") || s.contains("صندوق")
                || s.contains("message") || s.contains("inbox")
                || s.contains("mail") || s.contains("public") || s.contains("private")
                || s.contains("إعلان") || s.contains("announce")
                || s.contains("دعم") || s.contains("support")) return 3;
        if (s.contains("تعديل") || s.contains("edit")) return 12;
        if (s.contains("اسم") || s.contains("profile") || s.contains("مستخدم")
                || s.contains("user") || s.contains("حالة الحساب")) return 5;
        if (s.contains("إيقاف") || s.contains("تفعيل") || s.contains("disable")
                || s.contains("enable") || s.contains("سحب") || s.contains("revoke")
                || s.contains("قفل") || s.contains("lock") || s.contains("دفع")
                || s.contains("payment")) return 27;
        return 0;
    }

    /**
     * The card is appended to content, so open() must have run first.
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
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(14);
        c.setLayoutParams(lp);
        content.addView(c);
        return c;
    }

    public void open() {
        // Each opening starts a new epoch; replies from earlier epochs are ignored.
        epoch++;
        // Views are rebuilt for each dialog, so any bar kept from an earlier dialog is dropped.
        aiBar = null;
        dialog = new Dialog(activity, SharedTheme.dark(activity)
                ? android.R.style.Theme_Material_NoActionBar
                : android.R.style.Theme_Material_Light_NoActionBar) {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                super.onWindowFocusChanged(hasFocus);
                // The ambient animation runs only while the window has focus and animations are
                // enabled.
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
        // The top inset is the larger of 24dp and the status bar plus 8dp. With a 63 px bar at
        // density 2.625 that is max(63, 84), so 84 px.
        content.setPadding(dp(18), Math.max(dp(24), statusBarPx() + dp(8)), dp(18), dp(32));
        content.setLayoutDirection(LegacyText.english(activity) ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
        scrollView.addView(content);
        hostView = new FrameLayout(activity);
        hostView.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));
        if (animationAllowed()) {
            overlayView = new AmbientOverlay(activity, SharedTheme.dark(activity));
            hostView.addView(overlayView, new FrameLayout.LayoutParams(-1, -1));
        }
        dialog.setContentView(hostView);
        dialog.getWindow().setLayout(-1, -1);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // Both the down and the up of Back are consumed, but only the up acts, so one
                // press triggers once.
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
                // Replies still in flight for this dialog are ignored from now on.
                epoch++;
                if (ambient != null) ambient.stop();
            }
        });
        dialog.show();
        // The full-screen size is applied again now that the window is shown.
        dialog.getWindow().setLayout(-1, -1);
        load();
    }

    private int statusBarPx() {
        // Returns 0 when the platform has no such resource.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    private void base(String title) {
        // Requests started for the previous screen are invalidated. Callers must therefore issue
        // new requests after base(), not before.
        epoch++;
        // Each screen has to call setBack after base() to get its own back route. Without one,
        // Back closes the panel.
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
        // This needs content from open(), despite the null check above.
        content.removeAllViews();
        boolean english = LegacyText.english(activity);
        header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutDirection(english ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);

        backIcon = new ImageButton(activity);
        backIcon.setImageDrawable(new Glyph(0, dp(24), Color.WHITE, english));
        backIcon.setContentDescription(label("Back", "رجوع"));
        backIcon.setBackground(Glyph.drop(Palette.teal(), !english));
        backIcon.setScaleType(ImageView.ScaleType.CENTER);
        LinearLayout.LayoutParams btn_lp = new LinearLayout.LayoutParams(dp(56), dp(56));
        btn_lp.setMarginEnd(dp(6));
        backIcon.setLayoutParams(btn_lp);
        backIcon.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (backTo != null) backTo.run();
            else if (dialog != null) dialog.dismiss();
        }});
        header.addView(backIcon);
        TextView heading = text(title, 22);
        header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(header);
        // status is recreated empty for each screen, so info() writes to the current screen only.
        status = text("", 13);
        content.addView(status);
    }

    private void setBack(Runnable back) { backTo = back; }

    private void info(String message) {
        // Before the first base() this does nothing.
        if (status != null) status.setText(message);
    }

    private FirebaseSession.Result result(final Handler next) {
        // The epoch is captured when the callback is created, not when the request completes.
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
                            // A null response becomes JSONObject.NULL. A response without "value"
                            // passes null.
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

    private String arabicError(String code) {
        // Only codes containing "denied" or "expired" ask the user to sign in again. Every other
        // non-null code gets the connection message.
        if (code.contains("denied") || code.contains("expired")) return LegacyText.ui(activity,
                "الجلسة انتهت أو الصلاحية غير متاحة. سجّل الدخول من جديد.");
        return LegacyText.ui(activity, "الاتصال لم يكتمل. الحضور المحلي متاح، حاول التحديث.");
    }

    private void fresh(final Runnable ready) {
        final int startEpoch = epoch;
        // There is no error path here: ready runs only if the refresh calls back while the epoch
        // is unchanged and the dialog is showing.
        auth.refreshToken(new Runnable() { @Override public void run() {
            activity.runOnUiThread(new Runnable() { @Override public void run() {
                if (startEpoch != epoch || dialog == null || !dialog.isShowing()) return;
                ready.run();
            }});
        }});
    }

    /** Establishes account state before any role-dependent surface is composed. */
    private void load() {
        // base() runs first so that the epoch captured by fresh and result belongs to this screen.
        base(LegacyText.ui(activity, "حساب شِفتي"));
        info(LegacyText.ui(activity, "جار التحقق من الحساب..."));
        fresh(new Runnable() { @Override public void run() {
            session.owner(result(new Handler() { @Override public void ok(Object value) {
                // The owner flag is true only when the returned value's string form equals the
                // current uid.
                owner = session.uid().equals(String.valueOf(value));
                ownerUnlocked = false;
                // A blocked state stops only non-owner accounts.
                session.accountStatus(result(new Handler() { @Override public void ok(Object status) {
                    // Status values that are not a JSONObject, or states other than "blocked",
                    // continue to the profile check.
                    if (!owner && status instanceof JSONObject
                            && ((JSONObject) status).optString("state").equals("blocked")) {
                        info(LegacyText.ui(activity,
                                "الحساب موقوف عن الخدمات المتصلة. سجلات الحضور المحلية متاحة."));
                    } else ensureProfile();
                }}));
            }}));
        }});
    }

    private void ensureProfile() {
        session.profile(result(new Handler() { @Override public void ok(Object value) throws Exception {
            // An existing profile object is followed by a heartbeat before home is shown. Any
            // other value, including null, asks for a name.
            if (value instanceof JSONObject) {
                session.heartbeat(result(new Handler() { @Override public void ok(Object ignored) { home(); }}));
                return;
            }
            final EditText name = new EditText(SharedTheme.context(activity)); name.setTypeface(font);
            name.setHint(LegacyText.ui(activity, "اسمك في شِفتي، حتى 80 حرف"));
            new SharedTheme.Builder(activity)
                    .setTitle(LegacyText.ui(activity, "ملف الحساب")).setView(name).setCancelable(false)
                    .setNegativeButton(LegacyText.ui(activity, "العودة للحضور"), new DialogInterface.OnClickListener() {
                        // This closes the whole panel, not only this prompt. The prompt cannot be
                        // cancelled any other way.
                        @Override public void onClick(DialogInterface d, int which) { dialog.dismiss(); }
                    }).setPositiveButton(LegacyText.ui(activity, "حفظ الاسم"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int which) {
                            String value = name.getText().toString().trim();
                            // The name is trimmed first, so whitespace alone counts as empty. The
                            // trimmed name must be 1 to 80 characters long.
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

    public void wantAi() {
        startAi = true;
    }

    public void wantPremium() {
        startPremium = true;
    }

}
