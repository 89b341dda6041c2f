/*
 * Keeps habits and daily mood entries in one JSON object, stored as a string under key "d" in a
 * private SharedPreferences file. Each mutating method reads the whole object through raw, edits
 * it in memory and stores it back with write, so every change is a read-modify-write with no
 * locking between calls. Habits live in array "h" as {id, n, d}, where d is a list of int dates;
 * moods live in object "m", keyed by the date as a string, with {l, n}. merge unions a copy
 * produced by exportJson into the current data and counts what it added.
 */
package eg.shifti.local;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Life {
    /**
     * Changing this name points every read and write at a different, empty store.
     */
    static final String PREFS = "shifti_life_v1";
    /**
     * addHabit and merge refuse to grow past this many habits, and habits reads no more than this
     * many entries.
     */
    static final int MAX_HABITS = 30;

    private Life(){}

    static SharedPreferences prefs(Context context){ return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
    /**
     * Missing data yields "{}", and unparsable data is replaced by an empty object, so callers
     * never see an exception here; the next write then replaces the unreadable string.
     */
    static JSONObject raw(Context context){ try{ return new JSONObject(prefs(context).getString("d","{}")); }catch(Exception e){ return new JSONObject(); } }
    /**
     * commit is synchronous and returns false on failure; turning that into an exception lets
     * callers report a failed save instead of assuming success.
     */
    static void write(Context context, JSONObject d) throws JSONException{ if(!prefs(context).edit().putString("d", d.toString()).commit()) throw new IllegalStateException("save"); }

    /* ---------- Habits ---------- */
    public static final class Habit { public String id, name; public List<Integer> days = new ArrayList<>(); }

    /**
     * Skips non-object entries and entries with an empty id or name, and reads at most 5000 day
     * values per habit; day values are not checked with SalaryStore.valid here.
     */
    public static List<Habit> habits(Context context){
        ArrayList<Habit> out = new ArrayList<>();
        JSONArray arr = raw(context).optJSONArray("h");
        if(arr == null) return out;
        for(int i=0;i<arr.length() && i<MAX_HABITS;i++){
            JSONObject o = arr.optJSONObject(i); if(o == null) continue;
            Habit x = new Habit(); x.id = o.optString("id"); x.name = o.optString("n");
            if(x.id.length()==0 || x.name.length()==0) continue;
            JSONArray ds = o.optJSONArray("d");
            if(ds != null) for(int j=0;j<ds.length() && j<5000;j++) x.days.add(ds.optInt(j));
            out.add(x);
        }
        return out;
    }

    public static Habit addHabit(Context context, String name) throws Exception{
        name = name == null ? "" : name.trim();
        // A null name counts as empty; the trimmed name must be 1 to 40 characters.
        if(name.length()==0 || name.length()>40) throw new IllegalArgumentException("name");
        JSONObject d = raw(context); JSONArray arr = d.optJSONArray("h"); if(arr == null) arr = new JSONArray();
        if(arr.length() >= MAX_HABITS) throw new IllegalArgumentException("limit");
        // The id is the first 12 characters of a random UUID string, meaning 8 hex digits, a dash
        // and 3 more hex digits; it is not checked against existing ids.
        String id = UUID.randomUUID().toString().substring(0,12);
        arr.put(new JSONObject().put("id", id).put("n", name).put("d", new JSONArray()));
        // d.put returns d itself, so the whole object with the updated array is written.
        write(context, d.put("h", arr));
        Habit x = new Habit(); x.id = id; x.name = name; return x;
    }

    /**
     * Rebuilds "h" without every entry whose id matches; the data is written even when nothing
     * matched.
     */
    public static void removeHabit(Context context, String id) throws Exception{
        JSONObject d = raw(context); JSONArray old = d.optJSONArray("h"); JSONArray out = new JSONArray();
        if(old != null) for(int i=0;i<old.length();i++){
            JSONObject o = old.optJSONObject(i); if(o != null && !id.equals(o.optString("id"))) out.put(o);
        }
        write(context, d.put("h", out));
    }

    /** عكس تمييز يوم عادة. يرجع true لو اتعلم. */
    public static boolean toggle(Context context, String id, int ymd) throws Exception{
        if(!SalaryStore.valid(ymd)) throw new IllegalArgumentException("date");
        JSONObject d = raw(context); JSONArray arr = d.optJSONArray("h");
        boolean marked = false;
        // Every habit entry with this id is toggled, not just the first; if none matches, the
        // unchanged data is still written and false is returned.
        if(arr != null) for(int i=0;i<arr.length();i++){
            JSONObject o = arr.optJSONObject(i); if(o == null || !id.equals(o.optString("id"))) continue;
            JSONArray ds = o.optJSONArray("d"); if(ds == null) ds = new JSONArray();
            JSONArray n2 = new JSONArray(); boolean had = false;
            // Copies the day list without ymd, removing every copy of it; had records whether it
            // was present, so a marked day is cleared and an unmarked day is appended.
            for(int j=0;j<ds.length();j++){ if(ds.optInt(j)==ymd) had = true; else n2.put(ds.optInt(j)); }
            if(!had){ n2.put(ymd); marked = true; }
            // This throw happens before write, so hitting the limit leaves the stored data
            // untouched.
            if(n2.length() > 5000) throw new IllegalArgumentException("limit");
            o.put("d", n2);
        }
        write(context, d);
        return marked;
    }

    /** سلسلة متتالية تنتهي اليوم (أو أمس لو اليوم ناقص لسه). */
    public static int streak(Habit h, int today){
        java.util.Set<Integer> s = new java.util.HashSet<>(h.days);
        // If today is not marked, counting starts at addDays(today, -1), so an unfinished today
        // does not break the run. For example, days {D-2, D-1} with today D unmarked gives 2, and
        // marking D gives 3.
        int d = s.contains(today) ? today : SalaryEngine.addDays(today, -1);
        int n = 0;
        while(s.contains(d)){ n++; d = SalaryEngine.addDays(d, -1); }
        return n;
    }

    /** عدد الأيام المنفذة آخر 7 أيام. */
    public static int doneLast7(Habit h, int today){
        java.util.Set<Integer> s = new java.util.HashSet<>(h.days);
        int n = 0;
        // Checks today and the six days before it, so the result is 0 to 7; duplicate days count
        // once because of the set.
        for(int i=0;i<7;i++) if(s.contains(SalaryEngine.addDays(today, -i))) n++;
        return n;
    }

    /* ---------- Mood ---------- */
    public static final class Mood { public int date; public int level; public String note; }

    /** تسجيل مزاج يوم: level 1..5. */
    public static void setMood(Context context, int ymd, int level, String note) throws Exception{
        if(!SalaryStore.valid(ymd) || level < 1 || level > 5) throw new IllegalArgumentException("mood");
        note = note == null ? "" : note.trim();
        if(note.length() > 200) throw new IllegalArgumentException("note");
        JSONObject d = raw(context); JSONObject m = d.optJSONObject("m"); if(m == null) m = new JSONObject();
        // At most 800 days are kept, but a day that already has a mood can still be overwritten
        // once the cap is reached.
        if(m.length() >= 800 && !m.has(String.valueOf(ymd))) throw new IllegalArgumentException("limit");
        // Replaces any earlier entry for the same day.
        m.put(String.valueOf(ymd), new JSONObject().put("l", level).put("n", note));
        write(context, d.put("m", m));
    }

    public static Mood mood(Context context, int ymd){
        JSONObject m = raw(context).optJSONObject("m"); if(m == null) return null;
        JSONObject o = m.optJSONObject(String.valueOf(ymd)); if(o == null) return null;
        Mood x = new Mood(); x.date = ymd; x.level = o.optInt("l"); x.note = o.optString("n");
        // Returns null for a missing day or a stored level outside 1 to 5, so callers only see
        // levels that setMood accepts.
        return (x.level < 1 || x.level > 5) ? null : x;
    }

    /** مزاج آخر N يوم. */
    public static List<Mood> recentMoods(Context context, int today, int days){
        ArrayList<Mood> out = new ArrayList<>();
        // Walks from today back through days-1 earlier days, newest first, skipping days with no
        // mood. Each day rereads storage through mood, and days of zero or less gives an empty
        // list.
        for(int i=0;i<days;i++){ Mood x = mood(context, SalaryEngine.addDays(today, -i)); if(x != null) out.add(x); }
        return out;
    }

    /* ---------- Export / merge ---------- */
    public static String exportJson(Context context){ return prefs(context).getString("d","{}"); }

    /** دمج: عادات بمعرّفات جديدة تُضاف، الأيام تتحد، المزاج اللي مش عندنا يتضاف. */
    public static int merge(Context context, String json){
        // The result counts one per new habit, one per new day on an existing habit and one per
        // new mood day. Any exception, including malformed JSON or a failed write, makes it return
        // 0.
        try{
            JSONObject in = new JSONObject(json);
            JSONObject cur = raw(context);
            JSONArray ih = in.optJSONArray("h"), mh = cur.optJSONArray("h");
            if(mh == null) mh = new JSONArray();
            int added = 0;
            if(ih != null) for(int i=0;i<ih.length();i++){
                JSONObject o = ih.optJSONObject(i); if(o == null) continue;
                String id = o.optString("id");
                // Imported habits need an id of 1 to 64 characters and a name of 1 to 40; others
                // are skipped.
                if(id.length()==0 || id.length()>64 || o.optString("n").length()==0 || o.optString("n").length()>40) continue;
                JSONObject target = null;
                // There is no break, so if several current entries share the id, the last one is
                // updated. A non-object entry in the current array throws here and ends the merge
                // with 0.
                for(int j=0;j<mh.length();j++) if(id.equals(mh.getJSONObject(j).optString("id"))) target = mh.getJSONObject(j);
                if(target == null){
                    // A new id is dropped once the cap is reached, while habits that already exist
                    // are still merged.
                    if(mh.length() >= MAX_HABITS) continue;
                    // A new habit's valid days are copied once each, up to 5000, and count as one
                    // addition.
                    JSONArray nd = new JSONArray(), se = o.optJSONArray("d"); java.util.Set<Integer> seen = new java.util.HashSet<>();
                    if(se != null) for(int j=0;j<se.length() && nd.length()<5000;j++){ int day = se.optInt(j); if(SalaryStore.valid(day) && seen.add(day)) nd.put(day); }
                    mh.put(new JSONObject().put("id", id).put("n", o.optString("n")).put("d", nd));
                    added++;
                } else {
                    // For a known id only the days are unioned, and the current name is kept. Each
                    // valid, new day adds 1: current {A} with imported {A, B, B} adds 1 for B.
                    JSONArray ds = target.optJSONArray("d"); if(ds == null) ds = new JSONArray();
                    java.util.Set<Integer> have = new java.util.HashSet<>();
                    for(int j=0;j<ds.length();j++) have.add(ds.optInt(j));
                    JSONArray se = o.optJSONArray("d");
                    // Stops adding once the list holds 5000 days.
                    if(se != null) for(int j=0;j<se.length() && ds.length()<5000;j++){
                        int day = se.optInt(j);
                        if(SalaryStore.valid(day) && have.add(day)){ ds.put(day); added++; }
                    }
                    target.put("d", ds);
                }
            }
            cur.put("h", mh);
            JSONObject mcur = cur.optJSONObject("m"); JSONObject min = in.optJSONObject("m");
            if(mcur == null) mcur = new JSONObject();
            if(min != null){
                java.util.Iterator<String> it = min.keys();
                // Moods stop being imported once 800 days are stored.
                while(it.hasNext() && mcur.length() < 800){
                    String k = it.next();
                    // A day that already has a mood keeps it; imports never overwrite.
                    if(mcur.has(k)) continue;
                    JSONObject o = min.optJSONObject(k);
                    if(o == null || o.optInt("l")<1 || o.optInt("l")>5) continue;
                    // The key must parse as an int and pass SalaryStore.valid.
                    try{ if(!SalaryStore.valid(Integer.parseInt(k))) continue; }catch(Exception ex){ continue; }
                    // A note longer than 200 characters is replaced by an empty one, not
                    // shortened.
                    mcur.put(k, new JSONObject().put("l", o.optInt("l")).put("n", o.optString("n").length()>200? "" : o.optString("n")));
                    added++;
                }
            }
            cur.put("m", mcur);
            // Nothing is written when nothing was added, so merging an export that is already
            // included leaves storage untouched.
            if(added > 0) write(context, cur);
            return added;
        }catch(Exception e){ return 0; }
    }
}
