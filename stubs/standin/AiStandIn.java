// Stand-in for the Shifti AI proxy (AiClient.PROXY_URL): a plain stand-in that answers from the
// question and the key=value context lines it gets, with the free accounts' 10-a-day count kept
// in the database stand-in at ai_usage/<uid> as {day, count}.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** POST {message, context, lang, history} with "Authorization: Bearer <ID token>"; replies {reply, remaining}. */
final class AiStandIn {
    /** Question words (English and Arabic) and the context keys they ask about. */
    private static final String[][] TOPICS = {
        {"hour|ساع", "hours"}, {"day|يوم|أيام|ايام", "days"}, {"average|avg|متوسط", "average"},
        {"salary|pay|wage|مرتب|راتب|قبض", "salary"}, {"overtime|إضافي|اضافي", "overtime"}, {"absent|غياب|غبت", "absent"},
        {"spen|money|income|expense|صرف|فلوس|دخل|مصروف", "money"}, {"appointment|meeting|موعد|مواعيد|ميعاد", "appointment"}};
    private final AuthStandIn auth;
    private final DatabaseStandIn db;

    AiStandIn(AuthStandIn auth, DatabaseStandIn db) { this.auth = auth; this.db = db; }

    void handle(HttpExchange x) throws Exception {
        String header = x.getRequestHeaders().getFirst("Authorization"), raw = Servers.body(x);
        String uid = header != null && header.startsWith("Bearer ") ? auth.uidOf(header.substring(7).trim()) : null;
        if (!x.getRequestMethod().equals("POST")) { Servers.send(x, 405, "{\"error\":\"method\"}"); return; }
        if (uid == null) { Servers.send(x, 401, "{\"error\":\"auth\"}"); return; }
        JSONObject in;
        try { in = new JSONObject(raw); } catch (Exception e) { Servers.send(x, 400, "{\"error\":\"bad_request\"}"); return; }
        String question = in.optString("message").trim();
        if (question.isEmpty()) { Servers.send(x, 400, "{\"error\":\"bad_request\"}"); return; }
        int left = db.spendAi(uid, System.currentTimeMillis());
        if (left == -2) { Servers.send(x, 429, "{\"error\":\"limit\",\"remaining\":0}"); return; }
        JSONObject out = new JSONObject().put("reply", answer(question, in.optString("context"), !"ar".equals(in.optString("lang")), in.optJSONArray("history")));
        if (left >= 0) out.put("remaining", left);
        Servers.send(x, 200, out.toString());
    }

    /** The context facts the question's topics name, or a short summary of the question when none match. */
    static String answer(String question, String context, boolean en, JSONArray history) {
        StringBuilder facts = new StringBuilder();
        for (String line : context.split("\n")) {
            int eq = line.indexOf('='); if (eq < 1) continue;
            String key = line.substring(0, eq).trim();
            for (String[] t : TOPICS)
                if (key.contains(t[1]) && Pattern.compile(t[0], Pattern.CASE_INSENSITIVE).matcher(question).find()) {
                    facts.append("\n• ").append(key.replace('_', ' ')).append(": ").append(line.substring(eq + 1).trim()); break; }
        }
        if (facts.length() > 0) return (en ? "From your records:" : "من سجلاتك:") + facts;
        String[] words = question.split("\\s+");
        StringBuilder gist = new StringBuilder();
        for (int i = 0; i < Math.min(12, words.length); i++) gist.append(i > 0 ? " " : "").append(words[i]);
        if (words.length > 12) gist.append(" …");
        int turns = history == null ? 0 : history.length() / 2, lines = context.isEmpty() ? 0 : context.split("\n").length;
        return en ? "You asked (" + words.length + " words): \"" + gist + "\". " + (lines == 0 ? "No app data came with the question"
                    : "None of the " + lines + " data lines sent covers it") + ", so there is no number to answer with." + (turns > 0 ? " Earlier turns: " + turns + "." : "")
                  : "سؤالك (" + words.length + " كلمة): \"" + gist + "\". " + (lines == 0 ? "مفيش بيانات من التطبيق اتبعتت مع السؤال"
                    : "مفيش سطر من الـ" + lines + " سطر المبعوتين بيجاوب عليه") + "، فمفيش رقم أجاوب بيه." + (turns > 0 ? " الردود السابقة: " + turns + "." : "");
    }
}
