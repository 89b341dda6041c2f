package eg.shifti.local;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decides which backup tags a restore writes. A day (the tags whose key starts with a d/M/yyyy date,
 * in any digit spelling) is added only when no local tag has that date, so parts of two records never
 * mix; every other tag is added only when its key is missing.
 */
public final class BackupPolicy {
    private BackupPolicy(){}

    /** Throws when the backup holds one date under two spellings (ambiguous date). */
    public static Map<String, String> additions(Map<String, ?> current, Map<String, String> backup) throws IOException {
        Set<String> localDays = new HashSet<>();
        for (String key : current.keySet()) { String d = day(key); if (d != null) localDays.add(date(d)); }
        Map<String, String> spelling = new HashMap<>(), out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : backup.entrySet()) {
            String key = e.getKey(), d = day(key);
            if (d == null) { if (!current.containsKey(key)) out.put(key, e.getValue()); continue; }
            String date = date(d), seen = spelling.put(date, d);
            if (seen != null && !seen.equals(d)) throw new IOException("ambiguous date " + date);
            if (!localDays.contains(date)) out.put(key, e.getValue());
        }
        return out;
    }

    static final Pattern PREFIX = Pattern.compile("^[0-9]{1,2}/[0-9]{1,2}/[0-9]{4}");

    /** The date prefix as spelled in the key, or null when the key is no day tag. */
    static String day(String key) {
        Matcher m = PREFIX.matcher(RecordCore.asciiDigits(key)); // digit conversion keeps positions
        return m.find() && RecordCore.parseDay(m.group()) != null ? key.substring(0, m.end()) : null;
    }
    /** The date as ASCII dd/MM/yyyy, the same for every spelling. */
    static String date(String day) { return RecordCore.day(RecordCore.parseDay(day).getTime()); }
}
