/*
 * Keeps a local ledger of income and expense entries plus a rate, with all money held as whole
 * cents in a long, in a private SharedPreferences file. Text amounts go through parse, which also
 * accepts Arabic-Indic digits and separators, and are shown with pretty or format. Entries are one
 * JSON array under "entries": add and remove load the list with all, change it and write the whole
 * list back with save, and month sums it for one calendar month. earnings multiplies a rate by
 * hours, and rate and setRate keep the rate under "rate".
 */
package eg.shifti.local;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** مالية محلية: إيرادات/مصروفات + أجر يُحسب منه الأتعاب. */
public final class Money {
    static final String PREFS = "shifti_money_v1";
    /**
     * add refuses to grow past this many entries, and all reads no more than this many.
     */
    static final int MAX = 2000;
    static final long LIMIT = 100000000000L; // 1e9 ج × 100 قرش

    static SharedPreferences prefs(Context context){ return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /** حوّل "123.45" (أو بأرقام هندية/فاصلة) إلى قروش صحيحة. */
    public static long parse(String s){
        if(s == null) throw new IllegalArgumentException("amount");
        StringBuilder b = new StringBuilder();
        for(char c : s.trim().toCharArray()){
            // Arabic-Indic (U+0660 to U+0669) and Extended Arabic-Indic (U+06F0 to U+06F9) digits
            // become ASCII digits. The Arabic decimal separator becomes '.', and the Arabic
            // thousands separator, commas and spaces are dropped, so "1,500" reads as 1500.
            if(c >= '٠' && c <= '٩') c = (char)('0' + (c - '٠'));
            else if(c >= '۰' && c <= '۹') c = (char)('0' + (c - '۰'));
            else if(c == '٫' || c == '.') c = '.';
            else if(c == '٬' || c == ',' || c == ' ') continue;
            b.append(c);
        }
        String t = b.toString();
        // Allows 1 to 11 whole digits and 1 or 2 decimals; anything else, including a sign or
        // empty input, is rejected.
        if(!t.matches("[0-9]{1,11}(\\.[0-9]{1,2})?")) throw new IllegalArgumentException("amount");
        int dot = t.indexOf('.');
        long whole = Long.parseLong(dot < 0 ? t : t.substring(0, dot));
        // A single decimal digit means tenths: "12.5" gives 1200 + 5×10 = 1250 cents, while
        // "12.05" gives 1205.
        long frac = dot < 0 ? 0 : Long.parseLong(t.substring(dot+1)) * (t.length()-dot-1 == 1 ? 10 : 1);
        long v = whole * 100L + frac;
        // Zero is rejected, and so is anything above LIMIT. Eleven digits can exceed it:
        // 99999999999 would be 9999999999900 cents and fails.
        if(v <= 0 || v > LIMIT) throw new IllegalArgumentException("amount");
        return v;
    }

    /** عرض بأرقام لاتينية مع فواصل آلاف "1,500.50 ج". */
    public static String pretty(long cents){
        long v = Math.abs(cents);
        String whole = String.valueOf(v / 100);
        StringBuilder grouped = new StringBuilder();
        for(int i=0;i<whole.length();i++){
            // A comma goes before each digit that has a multiple of three digits after it; for
            // "1500", i=1 leaves 3, which gives "1,500".
            if(i > 0 && (whole.length()-i) % 3 == 0) grouped.append(',');
            grouped.append(whole.charAt(i));
        }
        StringBuilder s = new StringBuilder(cents < 0 ? "-" : "").append(grouped);
        long f = v % 100;
        // Cents appear only when non-zero and are padded to two digits: 150005 gives "1,500.05 ج"
        // and 150000 gives "1,500 ج".
        if(f != 0) s.append('.').append(f < 10 ? "0" : "").append(f);
        return s.append(" ج").toString();
    }

    /**
     * Gives the same number as pretty without grouping or the currency suffix, so 150050 gives
     * "1500.50".
     */
    public static String format(long cents){
        long v = Math.abs(cents);
        StringBuilder s = new StringBuilder(cents < 0 ? "-" : "").append(v/100);
        long f = v % 100;
        if(f != 0) s.append('.').append(f < 10 ? "0" : "").append(f);
        return s.toString();
    }

    /** إدخال مالي بسيط مع فئة/ملاحظة اختيارية. */
    public static final class Entry { public String id, category, note; public boolean income; public long cents, at; }

    public static List<Entry> all(Context context){
        ArrayList<Entry> out = new ArrayList<>();
        try{
            // A malformed entry or missing field throws and ends reading, keeping the entries read
            // before it. Entries with non-positive cents or an id outside [A-Za-z0-9-]{1,64} are
            // skipped.
            JSONArray arr = new JSONArray(prefs(context).getString("entries","[]"));
            for(int i=0;i<arr.length() && i<MAX;i++){
                JSONObject o = arr.getJSONObject(i);
                Entry e = new Entry();
                e.id = o.getString("id"); e.income = o.getBoolean("income"); e.cents = o.getLong("cents");
                e.category = o.optString("category",""); e.note = o.optString("note","");
                e.at = o.getLong("at");
                if(e.cents > 0 && e.id.matches("[A-Za-z0-9-]{1,64}")) out.add(e);
            }
        }catch(Exception ignored){}
        // Sorts newest first by at. Collections.sort is stable, so entries with equal times keep
        // their stored order.
        Collections.sort(out, new Comparator<Entry>(){ public int compare(Entry a, Entry b){ return a.at<b.at?1:a.at>b.at?-1:0; } });
        return out;
    }

    /**
     * Replaces the stored array with exactly the given list, so entries that all skipped are not
     * written back by add or remove.
     */
    static void save(Context context, List<Entry> items) throws JSONException{
        JSONArray arr = new JSONArray();
        for(Entry e : items) arr.put(new JSONObject().put("id", e.id).put("income", e.income).put("cents", e.cents)
            .put("category", e.category).put("note", e.note).put("at", e.at));
        if(!prefs(context).edit().putString("entries", arr.toString()).commit()) throw new IllegalStateException("save");
    }

    public static Entry add(Context context, boolean income, String amount, String category, String note, long atMillis) throws Exception{
        long cents = parse(amount);
        category = category == null ? "" : category.trim();
        note = note == null ? "" : note.trim();
        if(category.length() > 30 || note.length() > 200) throw new IllegalArgumentException("text");
        List<Entry> all = all(context);
        // The cap counts the entries all could read, not the stored array length.
        if(all.size() >= MAX) throw new IllegalArgumentException("limit");
        // A full UUID string matches the id pattern that all requires.
        Entry e = new Entry(); e.id = UUID.randomUUID().toString(); e.income = income; e.cents = cents;
        e.category = category; e.note = note; e.at = atMillis;
        // The new entry is appended after the sorted list; all sorts again on the next read.
        all.add(e); save(context, all); return e;
    }

    public static void remove(Context context, String id) throws Exception{
        List<Entry> all = all(context);
        // Removes every entry with this id, and the list is saved even when none matched.
        for(Iterator<Entry> it = all.iterator(); it.hasNext();) if(it.next().id.equals(id)) it.remove();
        save(context, all);
    }

    /** مجموع إيرادات/مصروفات شهر الوقت المعطى: [دخل, خرج]. */
    public static long[] month(Context context, long anyMillisInMonth){
        // Year and month are compared in the default Calendar time zone, for both the target and
        // each entry.
        Calendar tgt = Calendar.getInstance(); tgt.setTimeInMillis(anyMillisInMonth);
        long inc = 0, out = 0;
        Calendar c = Calendar.getInstance();
        for(Entry e : all(context)){
            c.setTimeInMillis(e.at);
            if(c.get(Calendar.YEAR)==tgt.get(Calendar.YEAR) && c.get(Calendar.MONTH)==tgt.get(Calendar.MONTH)){
                if(e.income) inc += e.cents; else out += e.cents;
            }
        }
        // Returns {income, expense} in cents.
        return new long[]{ inc, out };
    }

    /** الأجر بالقروش. 0 = مش مفعّل. */
    public static long rate(Context context){ return Math.max(0, prefs(context).getLong("rate", 0)); }
    public static void setRate(Context context, String amount) throws Exception{
        // Null or blank input stores 0, which rate treats as off; any other text goes through
        // parse, so "0" is rejected.
        long v = amount == null || amount.trim().isEmpty() ? 0 : parse(amount);
        if(!prefs(context).edit().putLong("rate", v).commit()) throw new IllegalStateException("save");
    }

    /** الحساب الخالص: ساعات × الأجر. صفر لو الأجر مش مفعّل أو الساعات مش منطقية. */
    public static long earnings(long rateCents, double hours){
        // Returns 0 for a non-positive rate, for non-positive or NaN hours, or for more than
        // 100000 hours. Otherwise it rounds to the nearest cent, so 5000 × 7.5 gives 37500.
        if(rateCents <= 0 || hours <= 0 || Double.isNaN(hours) || hours > 100000) return 0;
        return Math.round(rateCents * hours);
    }
    private Money(){}
}
