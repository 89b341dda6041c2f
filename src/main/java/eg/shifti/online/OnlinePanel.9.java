package eg.shifti.online;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import eg.shifti.local.Palette;
import eg.shifti.local.SharedTheme;
import java.util.Iterator;

import org.json.JSONObject;

public final class OnlinePanel {

    public interface SessionActions {
        void refreshToken(Runnable done);
        void logout();
        void deleteAccount(RestAuth.Simple auth);
    }

    private final Activity activity;
    private final FirebaseSession session;
    private Typeface font;
    private LinearLayout content;

    private void showPayment(final LinearLayout box) {
        session.paymentInstructions(new FirebaseSession.Result() {
            public void complete(final JSONObject j, final String err) {
                // Views are changed on the UI thread whichever thread the result comes back on.
                activity.runOnUiThread(new Runnable() { public void run() {
                    // On an error or a missing result, both entries are empty and only the
                    // contact-the-owner line is shown. Index 0 is the InstaPay entry and index 1
                    // the wallet entry.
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

    private void premiumRequestsPage() {
        base(label("Premium requests", "طلبات البريميوم"));
        setBack(new Runnable() { public void run() { home(); } });
        fresh(new Runnable() { public void run() {
            session.users(result(new Handler() {
                public void ok(Object v) throws Exception {
                    // If the users data isn't an object, every card falls back to its uid as the
                    // name.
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
                            // The 20-card cap counts pending cards as well, and pending ones are
                            // never capped. With 25 pending requests, all 25 are shown and no
                            // decided request appears.
                            for (int pass = 0; pass < 2; pass++) {
                            // A fresh iterator is needed for each pass, because the first pass
                            // leaves the previous one exhausted.
                            keys = reqs.keys();
                            while (keys.hasNext()) {
                                final String uid = keys.next();
                                JSONObject rq = reqs.getJSONObject(uid);
                                boolean pending = rq.optString("status").equals("pending");
                                // Skips cards that don't belong to this pass: pass 0 takes only
                                // pending requests and pass 1 only decided ones.
                                if (pending != (pass == 0)) continue;
                                if (!pending && shown >= 20) continue;
                                shown++;
                                JSONObject prof = profs.optJSONObject(uid);
                                // Without a profile the uid stands in for the name. A profile
                                // lacking displayName gives an empty name line.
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
                                                            session.decidePremium(uid, true,
                                                                plain(new Handler() { public void ok(Object y) {
                                                                    // Reloads the page so the decided request moves out
                                                                    // of the pending cards.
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
                                    // Any decided status other than "approved" is shown as denied.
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
                        // On an error the fields stay empty and show their hints.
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
                // The newline separates the two entries in the stored text, so any newline inside
                // a value is turned into a space.
                String iv = ip.getText().toString().replace("\n", " ").trim();
                String wv = wl.getText().toString().replace("\n", " ").trim();
                // Stored format is "I:" and "W:" entries, with a newline only when both are
                // present. "a@instapay" and "010" give "I:a@instapay\nW:010", one value alone
                // gives just its entry, and both empty store "".
                final String t = (iv.isEmpty() ? "" : "I:" + iv)
                        + (iv.isEmpty() || wv.isEmpty() ? "" : "\n")
                        + (wv.isEmpty() ? "" : "W:" + wv);
                fresh(new Runnable() { public void run() {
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

    private View row(String en, String ar, final Runnable r) {
        return button(label(en, ar), new View.OnClickListener() {
            public void onClick(View v) { r.run(); }
        });
    }

    private interface Handler { void ok(Object value) throws Exception; }
    private interface CloudJob { void run(CloudBackup backup, String token) throws Exception; }

    /** Filled accent-coloured circle with an up arrow drawn on it. */
    private static final class SendGlyph extends Drawable {
        private final Paint paint = new Paint(
                Paint.ANTI_ALIAS_FLAG);
        /**
         * Stroke width of the arrow, in the same units as the bounds.
         */
        private final float s;
        SendGlyph(float s) { this.s = s; }
        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            float cx = b.exactCenterX(), cy = b.exactCenterY();
            // The radius comes from the shorter side, so the circle fits inside non-square bounds.
            float r = Math.min(b.width(), b.height()) / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Palette.accent());
            c.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            // The arrow colour is fixed and does not follow the palette; only the circle uses the
            // accent colour.
            paint.setColor(0xFF06201F);
            paint.setStrokeWidth(s);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Shaft runs from 0.36r below the centre to 0.38r above it. The head arms meet at
            // 0.40r above and reach 0.32r sideways and down. With r = 20, the tip is 8 above
            // centre and the arm ends are 6.4 across and 1.6 above.
            c.drawLine(cx, cy + r * 0.36f, cx, cy - r * 0.38f, paint);
            float head = r * 0.32f;
            c.drawLine(cx, cy - r * 0.40f, cx - head, cy - r * 0.08f, paint);
            c.drawLine(cx, cy - r * 0.40f, cx + head, cy - r * 0.08f, paint);
        }
        /**
         * Alpha and colour filters are ignored, so tinting or fading the drawable leaves the glyph
         * unchanged.
         */
        @Override public void setAlpha(int a) { }
        @Override public void setColorFilter(ColorFilter cf) { }
        /**
         * Reported as translucent because the area outside the circle is left transparent.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
