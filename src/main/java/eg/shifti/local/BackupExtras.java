package eg.shifti.local;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores outside the TinyDB namespace that travel in every backup under "extras":
 * {"appointments":[{id,title,note,at}], "money":[{id,income,cents,category,note,at}],
 *  "salary":[{id,d,c,n}] (SalaryStore manual items), "life":{Life's own blob}}.
 * Merging adds only items whose id is missing, written in each store's own layout.
 */
public final class BackupExtras {
    static final String ID = "[A-Za-z0-9-]{1,64}";

    private BackupExtras(){}

    /** Each store is read through its tolerant reader; one that still fails is left out, never thrown. */
    public static JSONObject export(Context c) {
        JSONObject x = new JSONObject();
        try { JSONArray a = new JSONArray();
            for (Appointments.Item i : Appointments.all(c)) a.put(appt(i));
            x.put("appointments", a); } catch (Exception ignored) {}
        try { JSONArray a = new JSONArray();
            for (Money.Entry e : Money.all(c)) a.put(money(e));
            x.put("money", a); } catch (Exception ignored) {}
        try { JSONArray a = new JSONArray();
            for (SalaryStore.Manual m : SalaryStore.manual(c)) a.put(new JSONObject().put("id", m.id).put("d", m.date).put("c", m.cents).put("n", m.note));
            x.put("salary", a); } catch (Exception ignored) {}
        try { x.put("life", new JSONObject(Life.exportJson(c))); } catch (Exception ignored) {}
        return x;
    }

    static JSONObject appt(Appointments.Item i) throws Exception {
        return new JSONObject().put("id", i.id).put("title", i.title).put("note", i.note).put("at", i.at);
    }
    static JSONObject money(Money.Entry e) throws Exception {
        return new JSONObject().put("id", e.id).put("income", e.income).put("cents", e.cents)
            .put("category", e.category).put("note", e.note).put("at", e.at);
    }

    /** Returns how many items were added; a failed commit throws. */
    public static int merge(Context c, JSONObject x) throws Exception {
        if (x == null) return 0;
        int added = 0;
        JSONArray in = x.optJSONArray("appointments");
        if (in != null) {
            List<Appointments.Item> items = Appointments.all(c); Set<String> ids = new HashSet<>();
            for (Appointments.Item i : items) ids.add(i.id);
            int before = items.size();
            for (int k = 0; k < in.length() && items.size() < Appointments.MAX; k++) {
                JSONObject o = in.optJSONObject(k); if (o == null) continue;
                Appointments.Item i = new Appointments.Item(); i.id = o.optString("id");
                i.title = o.optString("title").trim(); i.note = o.optString("note").trim(); i.at = o.optLong("at");
                if (i.id.matches(ID) && i.title.length() > 0 && i.title.length() <= 80 && i.note.length() <= 300 && ids.add(i.id)) items.add(i);
            }
            if (items.size() > before) {
                Appointments.save(c, items);
                long now = System.currentTimeMillis();
                for (Appointments.Item i : items.subList(before, items.size())) Appointments.schedule(c, i, now);
                added += items.size() - before;
            }
        }
        in = x.optJSONArray("money");
        if (in != null) {
            List<Money.Entry> items = Money.all(c); Set<String> ids = new HashSet<>();
            for (Money.Entry e : items) ids.add(e.id);
            int before = items.size();
            for (int k = 0; k < in.length() && items.size() < Money.MAX; k++) {
                JSONObject o = in.optJSONObject(k); if (o == null) continue;
                Money.Entry e = new Money.Entry(); e.id = o.optString("id"); e.income = o.optBoolean("income");
                e.cents = o.optLong("cents"); e.category = o.optString("category"); e.note = o.optString("note"); e.at = o.optLong("at");
                if (e.id.matches(ID) && e.cents > 0 && e.cents <= Money.LIMIT && e.category.length() <= 30 && e.note.length() <= 200 && ids.add(e.id)) items.add(e);
            }
            if (items.size() > before) {
                Money.save(c, items);
                added += items.size() - before;
            }
        }
        in = x.optJSONArray("salary");
        if (in != null) {
            JSONObject root = SalaryStore.raw(c); JSONArray man = root.optJSONArray("man");
            if (man == null) man = new JSONArray();
            Set<String> ids = new HashSet<>();
            for (int k = 0; k < man.length(); k++) { JSONObject o = man.optJSONObject(k); if (o != null) ids.add(o.optString("id")); }
            int before = man.length();
            for (int k = 0; k < in.length() && man.length() < 500; k++) {
                JSONObject o = in.optJSONObject(k); if (o == null) continue;
                String id = o.optString("id"); int d = o.optInt("d"); long cents = o.optLong("c"); String n = o.optString("n");
                if (id.length() > 0 && id.length() <= 64 && SalaryStore.valid(d) && cents != 0 && Math.abs(cents) <= Money.LIMIT && n.length() <= 60 && ids.add(id))
                    man.put(new JSONObject().put("id", id).put("d", d).put("c", cents).put("n", n));
            }
            if (man.length() > before) {
                if (!SalaryStore.prefs(c).edit().putString("s", root.put("man", man).toString()).commit()) throw new IllegalStateException("save");
                added += man.length() - before;
            }
        }
        JSONObject life = x.optJSONObject("life");
        if (life != null) added += Life.merge(c, life.toString());
        return added;
    }
}
