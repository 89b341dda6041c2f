package eg.shifti.online;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import eg.shifti.local.CloudBridge;
import eg.shifti.local.LegacyText;
import eg.shifti.local.Palette;
import eg.shifti.local.SharedTheme;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class OnlinePanel {
  private final Activity activity;
  private final FirebaseSession session;
  private Dialog dialog;
  private LinearLayout content;
  private View overlayView;
  private FrameLayout hostView;
  private Typeface font;
  private final ArrayList<String[]> aiHist = new ArrayList<>();
  private LinearLayout aiBar;
  private boolean aiBusy;
  private boolean aiFromDrawer;      // فتح الشات من القائمة الجانبية، فنعود إليها لا إلى الرئيسية
  /**
   * Incremented elsewhere; background replies capture it and drop their result when it has
   * changed, so a late reply never writes into a page that was rebuilt.
   */
  private int epoch = 0;

  /** صفحة شِفتي AI: الشات وشريط الكتابة في أسفل الشاشة. */
  private void aiPage() {
    base(label("Shifti AI", "شِفتي AI"));
    setBack(() -> {
      if (aiFromDrawer && dialog != null) dialog.dismiss();
      else home();
    });
    final boolean en = LegacyText.english(activity);
    // Each visit starts a new conversation, so earlier turns are never sent as context.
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
    // Returns before the input bar and counter are built, so nothing can be sent.
    if (!AiClient.configured()) {
      content.addView(text(label(
          "Shifti AI is not connected to its free server yet. It will work as soon as the server is set up. Nothing is sent now.",
          "شِفتي AI لسه مش متوصل بالسيرفر المجاني. هيشتغل أول ما السيرفر يتجهز. مفيش حاجة بتتبعت دلوقتي."),
          15));
      return;
    }
    final LinearLayout chat = new LinearLayout(activity);
    chat.setOrientation(LinearLayout.VERTICAL);
    content.addView(chat, new LinearLayout.LayoutParams(-1, -2));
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
    // Caps a question at 1000 characters before it reaches the server.
    field.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(1000) });
    field.setPadding(dp(16), dp(8), dp(16), dp(8));
    GradientDrawable box = new GradientDrawable();
    box.setCornerRadius(dp(24));
    box.setColor(0xFF171C33);
    box.setStroke(dp(1), Palette.fill(102));
    field.setBackground(box);
    final Runnable firstMessage = new Runnable() {
      @Override public void run() {
        // The chat's tag marks the first message; the welcome text and chips are cleared only
        // once.
        if (chat.getTag() == null) {
          chat.setTag("started");
          chat.removeAllViews();
        }
      }
    };
    final Runnable send = new Runnable() {
      @Override public void run() {
        final String q = field.getText().toString().trim();
        if (q.isEmpty() || aiBusy) return;
        aiNotice(new Runnable() {
          @Override public void run() {
            // Checked again because the callback may run after another request has already
            // started.
            if (aiBusy) return;
            field.setText("");
            firstMessage.run();
            aiAdd(chat, aiBubble(q, true), true);
            final TextView answer = aiBubble(label("Thinking...", "بفكر..."), false);
            aiAdd(chat, answer, false);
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
    // These chips are answered by aiLocal on the device; they never set aiBusy or use a question
    // from the daily count.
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
    for (final String q : examples) {
      chat.addView(aiChip(q, new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Example chips only fill the field; the user still has to press send.
          field.setText(q);
          field.setSelection(q.length());
          field.requestFocus();
        }
      }));
    }
    // The bar is reused across visits, but if the host view was replaced it is detached from the
    // old parent and rebuilt here.
    if (aiBar != null && aiBar.getParent() != hostView) {
      if (aiBar.getParent() instanceof ViewGroup) {
        ((ViewGroup) aiBar.getParent()).removeView(aiBar);
      }
      aiBar = null;
    }
    if (aiBar == null) {
      aiBar = new LinearLayout(activity);
      aiBar.setOrientation(LinearLayout.VERTICAL);
      hostView.addView(aiBar, new FrameLayout.LayoutParams(
          -1, -2, Gravity.BOTTOM));
      aiBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override public void onLayoutChange(View protectedBar, int left1, int top1, int right1, int bottom1,
            int left0, int top0, int right0, int bottom0) {
          if (aiBar.getVisibility() != View.VISIBLE) return;
          // Pads the content by the bar's height plus how far it is lifted, so the last bubble is
          // not hidden under it. For example, a 120px bar at translationY -300 gives 420px plus
          // dp(12).
          int protectedHeight = bottom1 - top1
              + (int) -aiBar.getTranslationY() + dp(12);
          content.setPadding(dp(18), dp(24), dp(18), protectedHeight);
        }
      });
    }
    // The reused bar may still hold the previous visit's views.
    aiBar.removeAllViews();
    aiBar.setVisibility(View.VISIBLE);
    aiBar.setBackgroundColor(Palette.navy());
    aiBar.setPadding(dp(12), dp(6), dp(12), dp(8));
    aiBar.setLayoutDirection(en ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
    aiBar.addView(left);
    // The bar shares a FrameLayout with the content, so it must be drawn on top.
    aiBar.bringToFront();
    LinearLayout sendRow = new LinearLayout(activity);
    sendRow.setOrientation(LinearLayout.HORIZONTAL);
    sendRow.setGravity(Gravity.CENTER_VERTICAL);
    sendRow.setLayoutDirection(en ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
    sendRow.addView(field, new LinearLayout.LayoutParams(0, -2, 1f));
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
    dialog.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    hostView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        aiKbSoon();
        // Passes the insets on so the view's default handling still runs.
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
    aiLeft(left);
  }

  private void aiLeft(final TextView left) {
    final int e = epoch;
    // عداد الاستخدام بيتقري من ai_usage/<uid>.
    fresh(new Runnable() { @Override public void run() {
      final String token = session.token(), uid = session.uid(),
          root = session.root();
      new Thread(new Runnable() { @Override public void run() {
        // -1 means unknown and shows as "unknown"; any read or parse failure leaves it there.
        int fr = -1;
        try {
          String rec = new CloudBackup.UrlDb(root).get("ai_usage/" + uid, token);
          // A missing record, returned as null or as the JSON text null, means no use yet today,
          // so the full 10 remain.
          if (rec == null || rec.trim().equals("null")) fr = 10;
          else { JSONObject r = new JSONObject(rec);
            fr = Entitlement.remaining(r.optLong("day"), r.optInt("count"), System.currentTimeMillis()); }
        } catch (Exception ignored) {}
        final int remainingFinal = fr;
        activity.runOnUiThread(new Runnable() { @Override public void run() {
          if (e != epoch) return;
          // An active premium deadline overrides the count.
          left.setText(CloudBridge.premiumDeadline() > System.currentTimeMillis()
              ? label("Questions today: unlimited", "الأسئلة النهاردة: بلا حدود")
              : remainingFinal >= 0
                  ? label("Questions left today: ", "الأسئلة المتبقية النهاردة: ") + remainingFinal
                  : label("Questions left today: unknown", "الأسئلة المتبقية النهاردة: مش معروف"));
        } });
      } }).start();
    } });
  }

  private void aiAsk(final String q, final String ctx, final TextView out, final TextView left) {
    if (q.isEmpty()) { out.setText(label("Write a question first.", "اكتب سؤال الأول.")); return; }
    // Set before the request starts, so a second send is refused until the reply arrives.
    aiBusy = true;
    out.setText(label("Thinking...", "بفكر..."));
    final int e = epoch;
    final String lang = LegacyText.english(activity) ? "en" : "ar";
    // The background thread gets a copy, because aiHist is changed on the UI thread while the
    // request runs.
    final List<String[]> hist = new ArrayList<>(aiHist);
    fresh(new Runnable() { @Override public void run() {
      final String token = session.token();
      new Thread(new Runnable() { @Override public void run() {
        boolean ok;
        String answer;
        int remaining;
        try {
          AiClient.Reply rp = AiClient.ask("https://ai.example", token, q, ctx, lang, hist);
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
        // Cleared before the epoch check so a stale reply still frees the send button.
        activity.runOnUiThread(new Runnable() { @Override public void run() { aiBusy = false;
          if (e != epoch) return;
          // Only successful turns go into the history, so failed questions are never sent back as
          // context.
          if (fok) {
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

  private String aiError(String code) {
    if (code.equals("limit")) return label("You used today's 10 questions. They reset at midnight Cairo time.",
        "خلصت أسئلة النهاردة (10). بترجع الساعة 12 بالليل بتوقيت القاهرة.");
    if (code.equals("auth")) return label("Please sign in again.", "سجّل الدخول من جديد.");
    if (code.equals("ai_unavailable")) return label(
        "The AI did not answer. This question was counted. Try again in a minute.",
        "الذكاء الاصطناعي ما ردّش. السؤال ده اتحسب. جرّب كمان دقيقة.");
    if (code.equals("not_configured")) return label("Shifti AI is not connected yet.", "شِفتي AI لسه مش متوصل.");
    // Any code not listed above is reported as a connection failure.
    return label("No connection. Nothing was counted.", "مفيش اتصال. مفيش حاجة اتحسبت.");
  }

}
