package eg.shifti.online;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import eg.shifti.local.CloudBridge;
import eg.shifti.local.SharedTheme;

import org.json.JSONObject;

// This file shows one part of the OnlinePanel class. It covers the premium screens: trial,
// granted access, the free plan, the AI question counter, and premium requests.
// Members used here but declared elsewhere in the class:
//   private int dp(int i)
//   private TextView text(String s, int i)
//   private Button button(String s, View.OnClickListener listener)
//   private LinearLayout card()
//   private void base(String s)
//   private void setBack(Runnable backTo)
//   private void info(String s)
//   private void fresh(Runnable ready)
//   private void home()
//   private String label(String s, String s1)
//   private String date(long l)
//   private void showPayment(LinearLayout box)
public final class OnlinePanel {

    private final Activity activity;
    private final FirebaseSession session;

    private boolean owner = false;
    private Dialog dialog;
    private TextView status;
    private int epoch = 0;
    private Typeface font;

    private interface Handler { void ok(Object value) throws Exception; }

    /** Plain guarded result: current-panel + live-dialog + human errors. */
    private FirebaseSession.Result plain(final Handler h, final String failEn, final String failAr) {
        // The epoch is captured when the callback is built, so a reply that arrives after the
        // panel has moved on (epoch changed) or after the dialog closed is dropped without
        // touching the UI.
        final int e = epoch;
        return new FirebaseSession.Result() {
            public void complete(final JSONObject value, final String error) {
                activity.runOnUiThread(new Runnable() { public void run() {
                    if (e != epoch || dialog == null || !dialog.isShowing()) return;
                    if (error != null) { info(label(failEn, failAr)); return; }
                    // Handlers get the "value" field, not the whole reply; a null reply becomes
                    // JSONObject.NULL, and a missing field reaches the handler as null. A handler
                    // that throws shows the same failure text as a server error.
                    try { h.ok(value == null ? JSONObject.NULL : value.opt("value")); }
                    catch (Exception ex) { info(label(failEn, failAr)); }
                }});
            }
        };
    }

    private String until(long at) { return date(at); }

    private void premiumPage() {
        base(label("Premium", "بريميوم"));
        setBack(new Runnable() { public void run() { home(); } });
        info(label("Loading...", "جار التحميل..."));
        final String expected = session.uid();
        fresh(new Runnable() { public void run() {
            // If the signed-in user changed while fresh() was running, this page was meant for
            // another account and is not built.
            if (!expected.equals(session.uid())) return;
            try {
                // Entitlement is only requested after the heartbeat succeeds. renderPremium reads
                // session.serverTime(), and a heartbeat failure stops here with the server-time
                // message.
                session.heartbeat(plain(new Handler() { public void ok(Object seen) throws Exception {
                    session.entitlement(plain(new Handler() { public void ok(Object raw)
                            throws Exception {
                        // A missing or non-object entitlement is rendered as an empty object: no
                        // trial and no grant, so the free plan is shown.
                        renderPremium(raw instanceof JSONObject ? (JSONObject) raw : new JSONObject());
                    }}, "Premium is not enabled on the server yet. Nothing was changed.",
                        "البريميوم لسه مش مفعّل على السيرفر. لم يتغير أي شيء."));
                }}, "Could not read server time. Try again.", "تعذر قراءة وقت السيرفر. حاول مرة أخرى."));
            } catch (Exception e) { info(label("Could not load.", "تعذر التحميل.")); }
        }});
    }

    private void renderPremium(JSONObject raw) throws Exception {
        long now = session.serverTime();
        // Stops before CloudBridge.premium is called, so the stored lifetime keeps its previous
        // value when server time is unknown.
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
        // 2592000000 ms is 30 × 86,400,000, which is 30 days. For example, an owner with 3 days of
        // trial left stores 30 days. A non-owner stores expiresAt minus now, and an inactive user
        // stores 0.
        long lifetime = active ? Math.max(owner ? 2592000000L : 0L, state.expiresAt - now) : 0L;
        CloudBridge.premium(lifetime);

        LinearLayout box = card();
        if (state.status == Entitlement.Status.PREMIUM_GRANT) {
            box.addView(text(label("Premium (granted by the owner)", "بريميوم (ممنوح من المالك)"), 20));
            box.addView(text(label("Active until ", "ساري حتى ") + until(state.expiresAt), 14));
        } else if (state.status == Entitlement.Status.TRIAL) {
            box.addView(text(label("Free trial active", "التجربة المجانية شغالة"), 20));
            box.addView(text(label("Ends ", "تنتهي ") + until(state.expiresAt), 14));
        } else {
            box.addView(text(label("Free plan", "الخطة المجانية"), 20));
            // A nonzero start stamp means a trial was used, so the start button is only offered
            // when no stamp exists.
            if (trialStart > 0) {
                box.addView(text(label("Your 7-day trial has ended.", "انتهت تجربتك (7 أيام)."), 14));
            } else {
                box.addView(text(label("Start a free 7-day trial. No payment. It can only be started once.",
                        "ابدأ تجربة مجانية 7 أيام. بدون دفع. تُبدأ مرة واحدة فقط."), 14));
                box.addView(button(label("Start 7-day trial", "ابدأ تجربة 7 أيام"), new View.OnClickListener() {
                    public void onClick(View v) {
                        try { session.startTrial(plain(new Handler() { public void ok(Object s) {
                            // Rebuilds the whole page so the new trial is read back from the
                            // server rather than assumed.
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
        // Clears the "Loading..." line now that the cards are built.
        info("");
        final TextView quota = text(label("Checking today's free question count...",
                "جار قراءة عدد أسئلة اليوم المجانية..."), 13);
        ai.addView(quota);
        // Keeps the possibly adjusted server time, so the daily counter uses the same clock as the
        // entitlement check.
        final long nowMs = now;
        session.aiUsage(new FirebaseSession.Result() { public void complete(final JSONObject value,
                final String error) { activity.runOnUiThread(new Runnable() { public void run() {
            // This callback does not go through plain(); a failure only changes the quota line.
            if (error != null) { quota.setText(label("Daily count unavailable right now.",
                    "عدد اليوم غير متاح الآن.")); return; }
            Object usageRaw = value == null ? null : value.opt("value");
            // A missing or malformed usage record counts as day 0 with count 0 when the remaining
            // questions are computed.
            long day = 0; int count = 0;
            if (usageRaw instanceof JSONObject) {
                JSONObject q = (JSONObject) usageRaw; day = q.optLong("day"); count = q.optInt("count"); }
            int left = Entitlement.remaining(day, count, nowMs);
            quota.setText(label("Free questions left today: " + left + " of 10 (counter only, AI is not active).",
                    "الأسئلة المجانية المتبقية اليوم: " + left + " من 10 (عداد فقط، الذكاء الاصطناعي غير مفعّل)."));
        }});}});
    }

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

    private static String strOf(Object value) {
        // Both Java null and JSONObject.NULL become an empty string.
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    /**
     * Shows the user's current premium request status. A pending request shows the
     * payment details; otherwise the user can send a new request with an optional note.
     */
    private void premiumRequestCard() {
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
            // A missing or non-object request reads as the empty state and falls through to the
            // "no request yet" text.
            String state = current instanceof JSONObject
                    ? ((JSONObject) current).optString("status") : "";
            // A pending request returns before the note field and button are added, so this card
            // cannot send a second request while one is pending.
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
            final EditText note = new EditText(SharedTheme.context(activity));
            note.setTypeface(font); note.setTextSize(15); note.setMinHeight(dp(48));
            // The filter caps the note at 200 characters as it is typed. setMaxLines limits the
            // visible height only.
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
        String upi = "", wa = "";
        // Null input yields two empty strings, the same result as text without either line.
        if (note == null) return new String[] { upi, wa };
        for (String raw : note.split("\n")) {
            // Trimming also drops a trailing carriage return from CRLF text before the prefix
            // test. The prefixes are case-sensitive.
            String line = raw.trim();
            // A later line with the same prefix overwrites an earlier one. For example, "I: a\nI:
            // b" gives "b".
            if (line.startsWith("I:")) upi = line.substring(2).trim();
            else if (line.startsWith("W:")) wa = line.substring(2).trim();
        }
        // Index 0 holds the "I:" value and index 1 the "W:" value. For example, "I: x\nW: 9" gives
        // {"x", "9"}.
        return new String[] { upi, wa };
    }

}
