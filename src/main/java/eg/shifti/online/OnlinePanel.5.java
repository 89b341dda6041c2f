package eg.shifti.online;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import eg.shifti.local.LegacyText;
import eg.shifti.local.SharedTheme;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

public final class OnlinePanel {
    private interface Handler { void ok(Object value) throws Exception; }
    private final Activity activity;
    private final FirebaseSession session;
    private final SessionActions auth;
    private Dialog dialog;
    private LinearLayout content;
    private boolean aiFromDrawer;
    private boolean startPremium;
    private boolean startAi = false;
    private boolean owner = false;
    private boolean ownerUnlocked = false;
    private String selectedRecipient = "";

    /**
     * Page generation counter; async work captures it and drops its result once the value has
     * moved on.
     */
    private int epoch = 0;

    /**
     * Owner-only list of support messages, newest first.
     */
    private void supportList() {
        base(label("Support inbox", "صندوق الدعم"));
        setBack(() -> home());
        fresh(() -> session.supportInbox(result(o -> {
            // A null or non-object result counts as an empty inbox.
            if (!(o instanceof JSONObject)) { info(label("No support messages.", "مفيش رسائل دعم.")); return; }
            // JSONObject keys carry no order, so the ids are copied into a list for sorting; a
            // message without createdAt reads as 0 and sorts last.
            JSONObject all = (JSONObject)o; ArrayList<String> ids = new ArrayList<>(); Iterator<String> it = all.keys(); while (it.hasNext()) ids.add(it.next());
            // newest first
            Collections.sort(ids, (a,b) -> Long.compare(all.optJSONObject(b).optLong("createdAt"), all.optJSONObject(a).optLong("createdAt")));
            // Math.min keeps substring in range for sender uids shorter than 8 characters.
            // selectedRecipient keeps only the shortened uid, while compose receives the full one.
            for (String id : ids) { JSONObject m = all.getJSONObject(id); String from = m.optString("senderUid"); LinearLayout c = card(); c.addView(text(date(m.optLong("createdAt")) + " • " + from.substring(0, Math.min(8, from.length())), 13)); c.addView(text(m.optString("text"), 16)); c.addView(button(label("Reply privately", "رد خاص"), v -> { selectedRecipient = from.substring(0, Math.min(8, from.length())); compose(from); })); }
        })));
    }

    /**
     * Two confirmations: deleteAccountNow runs only from the second dialog's positive button.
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
     * Cloud data is erased before the login is deleted. If erasing fails, the login is left alone
     * so the user can sign in and retry.
     */
    private void deleteAccountNow() {
        base(label("Delete account", "حذف الحساب"));
        TextView st = text(label("Deleting...", "جار المسح..."), 15); content.addView(st);
        // Snapshot of the epoch, checked on the UI thread once the erase finishes.
        int e = epoch;
        fresh(() -> {
            // The token is read on the UI thread before the background thread starts.
            String token = session.token();
            // A failure to build the client is reported on the page, and no thread is started.
            final CloudBackup c; try { c = cloud(); } catch (Exception ex) { st.setText(cloudError(ex)); return; }
            // Erasing is network work, so it runs off the UI thread; its result is posted back
            // with runOnUiThread.
            new Thread(() -> {
                Exception fe = null;
                try { c.eraseAccountData(token); }
                catch (Exception ex) { fe = ex; }
                final Exception fe2 = fe;
                activity.runOnUiThread(() -> {
                // the page was left meanwhile
                if (e != epoch) return;
                if (fe2 != null) { st.setText(label("Could not erase your cloud data, so the account was NOT deleted. Try again.", "معرفناش نمسح بياناتك السحابية، فالحساب لسه موجود. جرب تاني.")); return; }
                // Reached only after a successful erase, so the fail message can say the cloud
                // data is already gone.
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
     */
    private void home() { final boolean ownerMode = owner && ownerUnlocked; refreshPremium(); if (startPremium) { startPremium = false; premiumPage(); return; } if (startAi) { startAi = false; aiFromDrawer = true; aiPage(); return; } aiFromDrawer = false; base(ownerMode ? LegacyText.ui(activity, "لوحة المالك") : label("My account and messages", "حسابي والرسائل")); info(LegacyText.ui(activity, "حسابك على السحابة منفصل عن سجلات حضورك على الموبايل.")); if (!owner) content.addView(button(label("Delete my account", "حذف حسابي"), v -> deleteAccountFlow())); if (owner && !ownerUnlocked) content.addView(button(label("Owner access", "دخول المالك"), v -> ownerGate())); if (ownerMode) { LinearLayout c = card(); c.addView(text(label("Owner mode is ON", "وضع المالك شغّال"), 20)); c.addView(text(label("This panel is shown only to the owner account on this phone after the PIN. Normal users never see it, and the server rejects any owner action from other accounts.", "اللوحة دي بتظهر لحساب المالك بس على الموبايل ده بعد الـPIN. المستخدمين العاديين مبيشوفوهاش، والسيرفر بيرفض أي أمر مالك من حساب تاني."), 13)); c.addView(row("Lock owner mode", "قفل وضع المالك", () -> { ownerUnlocked = false; home(); })); content.addView(section(label("Premium control", "التحكم في البريميوم"))); content.addView(row("Users: grant or revoke Premium", "المستخدمين: منح أو سحب البريميوم", () -> users())); content.addView(row("Premium requests", "طلبات البريميوم", () -> premiumRequestsPage())); content.addView(row("Payment instructions (InstaPay)", "تعليمات الدفع (انستا باي)", () -> paymentEditor())); content.addView(text(label("Color themes: Premium users and the owner. Free users keep the default look.", "ثيمات الألوان: لمستخدمي البريميوم والمالك. المجاني بيفضل على الشكل الأساسي."), 12)); content.addView(section(label("Support and messages", "الدعم والرسائل"))); content.addView(row("Support inbox", "صندوق الدعم", () -> supportList())); content.addView(row("Message all users", "رسالة لكل المستخدمين", () -> compose(""))); content.addView(row("Announcements", "الإعلانات", () -> inbox(true))); content.addView(row("My private messages", "رسائلي الخاصة", () -> inbox(false))); } else { content.addView(section(label("Support", "الدعم"))); content.addView(row("Contact support", "تواصل مع الدعم", () -> supportCompose())); content.addView(section(label("Messages", "الرسائل"))); content.addView(row("Announcements", "الإعلانات", () -> inbox(true))); content.addView(row("My private messages", "رسائلي الخاصة", () -> inbox(false))); } content.addView(section(label("Tools", "الأدوات"))); content.addView(row("Ask Shifti AI", "اسأل شِفتي AI", () -> aiPage())); content.addView(row("Cloud backup", "النسخ الاحتياطي السحابي", () -> cloudPage())); content.addView(section(label("My account", "حسابي"))); content.addView(row("My name and profile", "اسمي وملفي", () -> profilePage())); content.addView(row(ownerMode ? "Premium (owner: everything open)" : "Premium", "بريميوم", () -> premiumPage())); content.addView(row("Refresh connection", "تحديث الاتصال", () -> load())); content.addView(row("Sign out", "تسجيل الخروج", () -> { session.clear(); auth.logout(); dialog.dismiss(); })); unreadAlert(); }

    /**
     * Changing this file name makes previously stored PIN data unreachable.
     */
    private SharedPreferences ownerPrefs() { return activity.getSharedPreferences("shifti_owner_pin_v1", Activity.MODE_PRIVATE); }
    /**
     * PBKDF2 with HMAC-SHA1, 50,000 iterations, 256-bit key, so 32 bytes come back. Changing any
     * parameter makes stored hashes stop matching.
     */
    private byte[] ownerHash(String pin, byte[] salt) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 50000, 256)).getEncoded();
    }

}
