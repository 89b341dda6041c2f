package eg.shifti.online;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import eg.shifti.local.DisplayTime;
import eg.shifti.local.LegacyText;
import eg.shifti.local.RecordCore;
import eg.shifti.local.SharedTheme;
import java.util.Iterator;

import org.json.JSONObject;

public final class OnlinePanel {
    /**
     * Callbacks may throw, so JSON parsing inside them needs no local try/catch; whatever is
     * thrown leaves ok() and goes back to the caller of the handler.
     */
    private interface Handler { void ok(Object o) throws Exception; }

    private final Activity activity;
    private final FirebaseSession session;
    private Typeface font;
    private LinearLayout content;
    private String selectedRecipient = "";

    private String date(long time) {
        // Any stored language other than exactly "en", or none at all, gives Arabic formatting.
        boolean english = activity.getSharedPreferences("shifti_ui_v1", Activity.MODE_PRIVATE).getString("language", "ar").equals("en");
        return DisplayTime.numerals(RecordCore.day(time) + "  " + DisplayTime.clock(time, english), english);
    }

    private void openMessage(final boolean announcement, final String id, JSONObject value) {
        new SharedTheme.Builder(activity)
            .setTitle(LegacyText.ui(activity, "رسالة من مالك شِفتي"))
            .setMessage(value.optString("text") + "\n\n" + date(value.optLong("createdAt")))
            .setPositiveButton(LegacyText.ui(activity, "تم"), null)
            .show();
        fresh(new Runnable() { public void run() {
            session.receipts(result(new Handler() { public void ok(Object data) throws Exception {
                String folder = announcement ? "public" : "direct";
                // Marks the message read only when the receipts snapshot has no entry for this id
                // in its folder ("public" for announcements, "direct" otherwise). Reopening a
                // message already read writes nothing again. Any non-object snapshot, including an
                // empty one, also triggers the write.
                if (!(data instanceof JSONObject) || ((JSONObject)data).optJSONObject(folder) == null || !((JSONObject)data).optJSONObject(folder).has(id)) session.read(announcement, id, result(new Handler() { public void ok(Object ignored) { } }));
            }}));
        }});
    }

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
                    // Counts every stored profile, not current connections, as the summary text
                    // says.
                    int total = profiles.length();
                    int recent = 0;
                    // Cutoff is now minus 7 × 86,400,000 = 604,800,000 ms. A profile with no
                    // lastSeen reads as 0 and is never counted as recent.
                    long week = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
                    while (keys.hasNext()) {
                        final String uid = keys.next();
                        // getJSONObject throws if a value under a uid is not an object, which
                        // abandons the whole list rather than skipping that entry.
                        JSONObject profile = profiles.getJSONObject(uid);
                        if (profile.optLong("lastSeen") >= week) recent++;
                        final String name = profile.optString("displayName");
                        LinearLayout user = card();
                        user.addView(text(name, 18));
                        user.addView(text("UID: " + uid, 11));
                        user.addView(text(LegacyText.ui(activity, "آخر نشاط: ") + date(profile.optLong("lastSeen")), 13));
                        // The title in compose() reads selectedRecipient, not its argument, so the
                        // display name must be set before compose() is called.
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
        // The block, unblock, grant and revoke buttons are never shown for the signed-in account's
        // own uid.
        if (!uid.equals(session.uid())) {
            content.addView(button(LegacyText.ui(activity, "إيقاف الخدمات المتصلة"), new View.OnClickListener() { public void onClick(View v) { changeState(uid, true); } }));
            content.addView(button(LegacyText.ui(activity, "إعادة تفعيل الخدمات المتصلة"), new View.OnClickListener() { public void onClick(View v) { changeState(uid, false); } }));
            content.addView(button(label("Grant Premium (30 days)", "منح بريميوم (30 يوم)"), new View.OnClickListener() { public void onClick(View v) { grant(uid, 30); } }));
            content.addView(button(label("Grant Premium (90 days)", "منح بريميوم (90 يوم)"), new View.OnClickListener() { public void onClick(View v) { grant(uid, 90); } }));
            content.addView(button(label("Grant Premium (1 year)", "منح بريميوم (سنة)"), new View.OnClickListener() { public void onClick(View v) { grant(uid, 365); } }));
            content.addView(button(label("Revoke Premium", "سحب البريميوم"), new View.OnClickListener() { public void onClick(View v) { revoke(uid); } }));
        }
        fresh(new Runnable() { public void run() {
            session.userEntitlement(uid, result(new Handler() { public void ok(Object data) {
                JSONObject entitlement = data instanceof JSONObject ? (JSONObject)data : null;
                JSONObject grant = entitlement != null ? entitlement.optJSONObject("grant") : null;
                // A grant counts only while "until" is in the future. An expired grant falls
                // through to the trial check. Any "trial" object shows the trial text, whether the
                // trial is still running or used up.
                info(grant != null && grant.optLong("until") > System.currentTimeMillis() ? label("Premium until ", "بريميوم لحد ") + date(grant.optLong("until")) : entitlement != null && entitlement.optJSONObject("trial") != null ? label("On the 7-day trial or trial used. No owner grant.", "على التجربة أو خلصت التجربة. مفيش منحة من المالك.") : label("No Premium. Free plan.", "مفيش بريميوم. الخطة المجانية."));
            }}));
            session.statuses(result(new Handler() { public void ok(Object data) {
                JSONObject statuses = data instanceof JSONObject ? (JSONObject)data : null;
                JSONObject status = statuses != null ? statuses.optJSONObject(uid) : null;
                // Only the exact state "blocked" shows services as stopped. A missing entry or any
                // other state shows them as active.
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
                            // Each receipt value is read as the time the message was read. Direct
                            // receipts are listed before public ones.
                            receiptsCard.addView(text(LegacyText.ui(activity, folder.equals("direct") ? "خاصة" : "عامة") + " • " + messageId + LegacyText.ui(activity, "\nقُرئت: ") + date(group.optLong(messageId)), 13));
                            found = true;
                        }
                    }
                }
                if (!found) receiptsCard.addView(text(LegacyText.ui(activity, "لا توجد إيصالات قراءة. عدم وجود إيصال لا يثبت عدم وصول الرسالة."), 14));
            }}));
        }});
    }

    private void changeState(final String uid, final boolean blocked) {
        new SharedTheme.Builder(activity)
            .setTitle(LegacyText.ui(activity, blocked ? "إيقاف الحساب؟" : "تفعيل الحساب؟"))
            .setMessage(LegacyText.ui(activity, "هذا يغير الخدمات المتصلة فقط، ولا يمسح حضور المستخدم من جهازه."))
            .setNegativeButton(LegacyText.ui(activity, "إلغاء"), null)
            .setPositiveButton(LegacyText.ui(activity, "تأكيد"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                // The catch covers only exceptions thrown while starting the call. A failure
                // delivered later goes through result().
                fresh(new Runnable() { public void run() { try {
                    session.state(uid, blocked, result(new Handler() { public void ok(Object data) { info(LegacyText.ui(activity, "تم حفظ حالة الحساب.")); }}));
                } catch (Exception ignored) { info(LegacyText.ui(activity, "تعذر حفظ الحالة.")); } } });
            }})
            .show();
    }

    private void compose(final String recipient) {
        // An empty recipient means a broadcast to all users.
        base(recipient.isEmpty() ? LegacyText.ui(activity, "رسالة عامة") : LegacyText.ui(activity, "رسالة إلى ") + selectedRecipient);
        final EditText input = new EditText(SharedTheme.context(activity));
        input.setMinLines(4); input.setMaxLines(12); input.setTypeface(font);
        input.setGravity(Gravity.TOP | (LegacyText.english(activity) ? Gravity.LEFT : Gravity.RIGHT));
        input.setHint(LegacyText.ui(activity, "اكتب الرسالة، حتى 4000 حرف"));
        content.addView(input);
        content.addView(button(LegacyText.ui(activity, "مراجعة قبل الإرسال"), new View.OnClickListener() { public void onClick(View v) {
            // The 1–4000 limit applies to the trimmed text and counts Java chars, so whitespace
            // alone is rejected.
            final String body = input.getText().toString().trim();
            if (body.isEmpty() || body.length() > 4000) { info(LegacyText.ui(activity, "اكتب رسالة من 1 إلى 4000 حرف.")); return; }
            new SharedTheme.Builder(activity)
                .setTitle(LegacyText.ui(activity, recipient.isEmpty() ? "إرسال لكل المستخدمين؟" : "إرسال الرسالة الخاصة؟"))
                .setMessage(body)
                .setNegativeButton(LegacyText.ui(activity, "رجوع للتعديل"), null)
                .setPositiveButton(LegacyText.ui(activity, "إرسال"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    fresh(new Runnable() { public void run() { try {
                        // The input is cleared only after the send reports success, so the text
                        // survives a failed send.
                        session.send(recipient, body, result(new Handler() { public void ok(Object data) { input.setText(""); info(LegacyText.ui(activity, "تم إرسال الرسالة وحفظها.")); }}));
                    } catch (Exception ignored) { info(LegacyText.ui(activity, "تعذر إرسال الرسالة.")); } } });
                }})
                .show();
        }}));
        setBack(new Runnable() { public void run() { home(); } });
    }
}
