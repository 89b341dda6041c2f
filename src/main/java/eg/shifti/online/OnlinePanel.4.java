package eg.shifti.online;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import eg.shifti.local.CloudBridge;
import eg.shifti.local.LegacyText;
import eg.shifti.local.SharedTheme;

import java.io.IOException;

/**
 * Builds the online pages into the content layout. Cloud work is guarded by epoch, so a late reply
 * cannot write onto a screen the user has left.
 */
public final class OnlinePanel {
    private final Activity activity;
    private final FirebaseSession session;
    private LinearLayout content;
    private Typeface font;
    /**
     * A cloudWork callback applies its result only while this still equals the value captured when
     * the job started.
     */
    private int epoch = 0;

    private interface Handler { void ok(Object payload) throws Exception; }

    private interface CloudJob { void run(CloudBackup cloud, String token) throws Exception; }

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
     * Shows the pending text, then runs the job on a background thread. The outcome is posted back
     * to the UI thread. The ui step runs only when the job threw nothing. Otherwise the mapped
     * error text replaces the status.
     */
    private void cloudWork(TextView st, String pending, CloudJob job, Runnable ui) {
        st.setText(pending);
        // Captured before any async step, so the check on the UI thread compares against the
        // screen that started the job.
        final int e = epoch;
        fresh(() -> {
            final String token = session.token();
            final CloudBackup cloud;
            // If building the client fails, the error is shown and no thread is started.
            try {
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
                // Copied into a final local so the UI lambda can capture it.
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
     * Matches on substrings of the message, and the first match wins. A null message becomes
     * "null" and falls through to the generic text. The "backup hash mismatch" thrown by cloudSave
     * contains "hash", so it reads as a damaged copy.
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

    private CloudBackup cloud() {
        return new CloudBackup(new CloudBackup.UrlDb(session.root()), session.uid());
    }

    private void cloudInfo(TextView st) {
        // A one-element holder, because the lambda cannot assign a local. The job writes it on the
        // worker thread, and the ui step reads it only after success.
        final CloudBackup.Info[] r = new CloudBackup.Info[1];
        // A null info means no backup exists. Size is whole KB by integer division, so 1536 bytes
        // shows as 1 KB.
        cloudWork(st, label("Checking...", "جار الفحص..."), (cloud, token) -> r[0] = cloud.info(token),
                () -> st.setText(r[0] == null
                        ? label("No cloud backup yet.", "لسه مفيش نسخة سحابية.")
                        : label("Last cloud copy: ", "آخر نسخة سحابية: ") + date(r[0].created)
                        + " (" + r[0].bytes / 1024L + " KB)"));
    }

    /**
     * The first account to save or restore claims the phone in private prefs. A different account
     * is refused until the user confirms the data is theirs. After that, the stored uid is
     * replaced and the action reruns through again.
     */
    private boolean deviceOwned(TextView st, Runnable again) {
        SharedPreferences p = activity.getSharedPreferences("shifti_owner_v1", Context.MODE_PRIVATE);
        String u = session.uid();
        String o = p.getString("uid", "");
        // An empty stored uid means the phone is unclaimed. commit writes synchronously, so the
        // claim is stored before returning true.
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

    private void cloudSave(TextView st) {
        if (!deviceOwned(st, () -> cloudSave(st))) return;
        final String json;
        try {
            // The JSON is built on the UI thread before the job starts, so the upload and the
            // later comparison use the same snapshot.
            json = CloudBridge.backupJson();
        } catch (Exception e) {
            st.setText(label("Local data is not ready. Open the home screen first.",
                    "بيانات الموبايل مش جاهزة. افتح الشاشة الرئيسية الأول."));
            return;
        }
        final CloudBackup.Info[] r = new CloudBackup.Info[1];
        cloudWork(st, label("Saving...", "جار الحفظ..."), (cloud, token) -> {
            r[0] = cloud.upload(json, token);
            // Reads the copy back and compares it with the exact string sent. Save reports success
            // only if the round trip matches.
            if (!cloud.download(token).equals(json))
                throw new IOException("backup hash mismatch");
        }, () -> st.setText(label("Saved and verified. Size ", "اتحفظت واتأكدنا منها. الحجم ")
                + r[0].bytes / 1024L + " KB"));
    }

    private void cloudRestore(TextView st) {
        if (!deviceOwned(st, () -> cloudRestore(st))) return;
        final String[] r = new String[1];
        cloudWork(st, label("Downloading...", "جار التحميل..."),
                (cloud, token) -> r[0] = cloud.download(token),
                () -> {
                    try {
                        st.setText(label("Downloaded and verified. Confirm to add the missing days.",
                                "اتحملت واتأكدنا منها. أكد عشان نضيف الأيام الناقصة."));
                        // The status is set first, so a failure here overwrites it with the
                        // unusable-copy text.
                        CloudBridge.restoreJson(r[0]);
                    } catch (Exception e) {
                        st.setText(label("This cloud copy cannot be used here.",
                                "النسخة دي مينفعش تتستخدم هنا."));
                    }
                });
    }

    private void cloudErase(TextView st) {
        cloudWork(st, label("Erasing...", "جار المسح..."),
                (cloud, token) -> cloud.eraseAll(token),
                () -> st.setText(label("Cloud copy erased.", "النسخة السحابية اتمسحت.")));
    }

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
            // The limit applies after trimming, and counts Java chars, so whitespace alone is
            // rejected.
            if (body.isEmpty() || body.length() > 2000) {
                info(label("Write 1 to 2000 characters.", "اكتب من 1 لـ 2000 حرف."));
                return;
            }
            fresh(() -> {
                try {
                    // The input is cleared only in the success callback, so a failed send keeps
                    // the text.
                    session.support(body, result(payload -> {
                        input.setText("");
                        info(label("Sent to the owner.", "اتبعت لصاحب التطبيق"));
                    }));
                } catch (Exception e) { info(label("Could not send.", "تعذر الإرسال.")); }
            });
        }));
    }

}
