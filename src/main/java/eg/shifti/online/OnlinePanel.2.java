package eg.shifti.online;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import eg.shifti.local.CloudBridge;
import eg.shifti.local.LegacyText;
import eg.shifti.local.Palette;
import eg.shifti.local.SharedTheme;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class OnlinePanel {
    private interface Handler { void ok(Object v) throws Exception; }

    private final Activity activity;
    private final FirebaseSession session;
    private Dialog dialog;
    private Typeface font;
    private LinearLayout content;
    private FrameLayout hostView;
    private LinearLayout aiBar;
    private ScrollView scrollView;
    private boolean owner = false;
    private long premiumAt;

    private void refreshPremium() {
        // Runs at most once a minute. The stamp is set before the async calls, so a slow or failed
        // check is not retried within that minute.
        if (System.currentTimeMillis() - premiumAt < 60000) return;
        premiumAt = System.currentTimeMillis();
        final String uid = session.uid();
        CloudBridge.account(uid);
        // Owner accounts skip the server check and get ten years of premium in ms
        // (10L*365*86400000 = 315,360,000,000). The leading long keeps the product from
        // overflowing int.
        if (owner) { CloudBridge.premium(10L * 365 * 86400000L); return; }
        fresh(new Runnable() { @Override public void run() {
            try {
                session.heartbeat(plain(new Handler() { @Override public void ok(Object ignored) throws Exception {
                    session.entitlement(plain(new Handler() { @Override public void ok(Object v) throws Exception {
                        // Drops the answer if the signed-in user changed while the requests were
                        // in flight, so one account's entitlement never lands on another.
                        if (!uid.equals(session.uid())) return;
                        // A non-object result counts as an empty entitlement, which means no trial
                        // and no grant.
                        publishPremium(v instanceof JSONObject ? (JSONObject) v : new JSONObject());
                    } }, "", ""));
                } }, "", ""));
            } catch (Exception ignored) {}
        } });
    }

    private void publishPremium(JSONObject ent) {
        long now = session.serverTime();
        // Without a server time nothing is published, and the last published premium value stays.
        if (now <= 0) return;
        JSONObject trial = ent.optJSONObject("trial");
        JSONObject grant = ent.optJSONObject("grant");
        long startedAt = trial == null ? 0L : trial.optLong("startedAt");
        long grantUntil = grant == null ? 0L : grant.optLong("until");
        // A trial start up to two minutes ahead of the server clock is treated as starting now.
        // For example, startedAt = now + 90,000 moves now to startedAt. Larger gaps are left as
        // they are.
        if (startedAt > now && startedAt - now < 120_000L) now = startedAt;
        Entitlement.State state = Entitlement.evaluate(startedAt, grantUntil, now);
        // Publishes the remaining milliseconds, clamped at zero, or zero when premium features are
        // closed.
        CloudBridge.premium(Entitlement.premiumFeaturesOpen(state) ? Math.max(0L, state.expiresAt - now) : 0L);
    }

    /**
     * Upward shift (zero or negative) that keeps the composer's bottom above the keyboard;
     * no shift while the keyboard is hidden.
     */
    static int aiShift(int screen, int imeBottom, int composerBottom) {
        // Example: screen 2400, keyboard 900, composer bottom 1600 gives 2400-900-1600 = -100, so
        // the bar moves up 100 px. A composer already above the keyboard gives a positive value,
        // which min turns into 0.
        return imeBottom > 0 ? Math.min(0, screen - imeBottom - composerBottom) : 0;
    }
    private void aiKb() {
        if (aiBar == null || hostView == null || aiBar.getVisibility() != View.VISIBLE) return;
        // Resets first so the measured position has no earlier shift in it and repeated calls
        // don't add up.
        aiBar.setTranslationY(0f);
        int bottom = 0;
        // Before API 30 bottom stays 0, so only the resting padding is applied.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets ins = hostView.getRootWindowInsets();
            if (ins != null) bottom = ins.getInsets(WindowInsets.Type.ime()).bottom;
        }
        float extra = dp(12);
        if (bottom <= 0) { content.setPadding(dp(18), dp(24), dp(18), aiBar.getHeight() + dp(12)); return; }
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // Where the composer really is now, not where it started.
        int[] at = new int[2]; aiBar.getLocationOnScreen(at);
        int shift = aiShift(dm.heightPixels, bottom, at[1] + aiBar.getHeight());
        aiBar.setTranslationY(shift);
        // Padding grows by the lift, so the last message can still scroll above the raised bar.
        content.setPadding(dp(18), dp(24), dp(18), aiBar.getHeight() - shift + (int) extra);
        aiScroll();
    }
    private String aiLocal(String mode) {
        String ctx;
        try { ctx = CloudBridge.aiContext(); }
        catch (Exception e) { return label("Local data is not ready. Open the home screen first.", "بيانات الموبايل مش جاهزة. افتح الشاشة الرئيسية الأول."); }
        ArrayList<String> apts = new ArrayList<>(), categories = new ArrayList<>();
        HashMap<String, String> facts = new HashMap<>();
        // Context lines are key=value. Lines without '=' are skipped. The split is at the first
        // '=', so a value may contain '='.
        for (String line : ctx.split("\n")) {
            int eq = line.indexOf('='); if (eq < 0) continue;
            String key = line.substring(0, eq), value = line.substring(eq + 1);
            if (key.equals("appointment_upcoming")) apts.add(value);
            else if (key.startsWith("spent_on_")) categories.add(key.substring(9, key.length() - 4).replace("uncategorized", label("no category", "من غير تصنيف")) + ": " + value + " ج");
            else facts.put(key, value);
        }
        String note = label("\n(Calculated on your phone from your own records. Not AI, nothing was sent.)", "\n(محسوب على موبايلك من سجلاتك. مش AI ومفيش حاجة اتبعتت.)");
        StringBuilder sb = new StringBuilder();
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
        // trim removes the leading newline that the appointment list starts with.
        return sb.toString().trim() + note;
    }
    private void aiRecover() {
        if (aiBar == null || hostView == null || aiBar.getVisibility() != View.VISIBLE || dialog == null || dialog.getWindow() == null) return;
        try {
            // -1 is MATCH_PARENT in both directions.
            dialog.getWindow().setLayout(-1, -1);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            aiBar.setTranslationY(0f);
            aiBar.requestLayout();
            hostView.requestLayout();
        } catch (Exception ignored) {}
        aiKbSoon();
    }
    private void aiHideKeyboard() {
        try {
            InputMethodManager m = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View v = dialog != null && dialog.getCurrentFocus() != null ? dialog.getCurrentFocus() : hostView;
            if (m != null && v != null) m.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception ignored) {}
    }
    /**
     * Several passes because the keyboard animation and inset updates arrive at varying times.
     * This is harmless because aiKb resets the shift each time.
     */
    private void aiKbSoon() { int[] d = {50, 200, 450, 800}; for (int ms : d) hostView.postDelayed(new Runnable() { @Override public void run() { aiKb(); } }, ms); }
    private void aiNotice(final Runnable yes) {
        final SharedPreferences p = activity.getSharedPreferences("shifti_ai_notice", Activity.MODE_PRIVATE);
        // The acknowledgement is stored per user and only on OK. Cancel leaves it unset and does
        // not run the action.
        final String k = "ok_" + session.uid();
        if (p.getBoolean(k, false)) { yes.run(); return; }
        // Hides the keyboard so it doesn't cover the notice.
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
    private TextView aiBubble(String text, boolean isUser) {
        TextView v = new TextView(activity);
        v.setText(text); v.setTextSize(16); v.setTypeface(font); v.setTextIsSelectable(true); v.setLineSpacing(0, 1.15f); v.setTextDirection(LegacyText.english(activity) ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL); v.setPadding(dp(14), dp(10), dp(14), dp(10));
        GradientDrawable bg = new GradientDrawable(); bg.setCornerRadius(dp(18));
        int fg;
        if (isUser) { bg.setColor(Palette.accent()); fg = 0xFF06201F; }
        else { bg.setColor(0xFF171C33); bg.setStroke(dp(1), Palette.fill(0x33)); fg = SharedTheme.text(activity); }
        v.setTextColor(fg); v.setBackground(bg);
        // Bubbles are capped at 82% of the screen width.
        v.setMaxWidth((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.82f));
        return v;
    }
    private void aiAdd(LinearLayout messages, TextView bubble, boolean isUser) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.topMargin = dp(10); lp.gravity = isUser ? Gravity.START : Gravity.END; messages.addView(bubble, lp); aiScroll(); }
    /**
     * Posted so the scroll happens after the new bubble has been laid out and measured.
     */
    private void aiScroll() { if (scrollView != null) scrollView.post(new Runnable() { @Override public void run() { View c = scrollView.getChildAt(0); if (c != null) scrollView.scrollTo(0, Math.max(0, c.getHeight() - scrollView.getHeight())); } }); }
    private TextView aiChip(String text, View.OnClickListener listener) {
        TextView v = new TextView(activity); v.setText(text); v.setTextSize(15); v.setTypeface(font); v.setTextColor(SharedTheme.text(activity)); v.setGravity(Gravity.CENTER_VERTICAL); v.setMinHeight(dp(48)); v.setPadding(dp(16), dp(8), dp(16), dp(8)); v.setTextDirection(LegacyText.english(activity) ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
        GradientDrawable bg = new GradientDrawable(); bg.setCornerRadius(dp(16)); bg.setColor(Palette.surface()); bg.setStroke(dp(1), Palette.fill(0x55)); v.setBackground(bg);
        v.setClickable(true); v.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(8); v.setLayoutParams(lp); return v;
    }
}
