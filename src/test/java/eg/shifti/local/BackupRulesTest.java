/*
 * Tests the rules behind the backup jobs, run under Robolectric so the store tests get a real
 * application context. BackupPolicy.additions decides which backup tags join the local map.
 * BackupCrypto seals and opens the passphrase file. BackupExtras exports the four extra stores and
 * merges them back. Each test builds its own inputs. The third test clears every store in STORES
 * between export and merge, so the merge sees empty stores.
 */
package eg.shifti.local;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static eg.shifti.local.RecordRulesTest.ar;
import static eg.shifti.local.RecordRulesTest.digits;
import static org.junit.Assert.*;

/** Rules the backup jobs rest on: which restored tags are added, the passphrase file, the extra stores. */
@RunWith(RobolectricTestRunner.class)
public class BackupRulesTest {
    /**
     * SharedPreferences names of the four extra stores; the extras test clears each one to
     * simulate a phone without them.
     */
    static final String[] STORES = {Money.PREFS, Appointments.PREFS, SalaryStore.PREFS, Life.PREFS};

    /**
     * The local map spells 05/03/2024 in Arabic-Indic digits, so the backup's Latin spelling of
     * the same day must add none of that day's tags.
     */
    @Test public void restoreKeepsLocalDaysAddsMissingTagsAndRefusesAmbiguousDates() throws Exception {
        Map<String, Object> local = new HashMap<>();
        local.put(ar("05/03/2024") + "check_in", ar("05/03/2024 08:00")); local.put("reminder", "\"20:00\"");
        Map<String, String> backup = new LinkedHashMap<>();
        backup.put("05/03/2024check_in", "\"05/03/2024 07:00\""); backup.put("05/03/2024check_out", "\"05/03/2024 15:00\"");
        backup.put("06/03/2024check_in", "\"06/03/2024 08:00\""); backup.put("06/03/2024check_out", "\"06/03/2024 16:00\"");
        backup.put("reminder", "\"07:00\""); backup.put("lang", "\"en\"");
        // Expected: 06/03 comes in whole because no spelling of it exists locally; "reminder" is
        // dropped because it is already local; "lang" is added because it is missing.
        Map<String, String> added = BackupPolicy.additions(local, backup);
        // Comparing as a list also checks that the additions keep the backup's own insertion
        // order.
        assertEquals(Arrays.asList("06/03/2024check_in", "06/03/2024check_out", "lang"), Arrays.asList(added.keySet().toArray()));
        assertEquals("\"06/03/2024 16:00\"", added.get("06/03/2024check_out"));
        // The backup itself now holds 07/03/2024 in Persian and in Latin digits, and additions
        // must throw rather than pick one spelling.
        backup.put(digits("07/03/2024", '\u06F0') + "check_in", "x"); backup.put("07/03/2024check_out", "y");
        try { BackupPolicy.additions(local, backup); fail("one date under two spellings"); }
        catch (IOException e) { assertTrue(e.getMessage(), e.getMessage().contains("ambiguous date")); }
    }

    @Test public void passphraseFileRoundTripsAndRefusesWrongPassOrChangedBytes() throws Exception {
        // Both the plaintext and the passphrase hold Arabic letters, so the check covers non-ASCII
        // bytes and chars as well as ASCII.
        byte[] plain = "{\"values\":{\"05/03/2024check_in\":\"x\"},\"note\":\"\u0645\u0631\u062d\u0628\u0627\"}".getBytes(StandardCharsets.UTF_8);
        char[] pass = "correct horse \u0628\u0627\u0628".toCharArray();
        byte[] blob = BackupCrypto.encrypt(plain, pass);
        assertArrayEquals(plain, BackupCrypto.decrypt(blob, pass));
        // Bounds the bytes added to the plaintext by sealing at 128.
        assertTrue(blob.length - plain.length <= 128);
        assertFalse(Arrays.equals(blob, BackupCrypto.encrypt(plain, pass))); // fresh salt and IV each time
        // The wrong passphrase differs from the right one only in its last letter.
        try { BackupCrypto.decrypt(blob, "correct horse \u0628\u0627\u062a".toCharArray()); fail("wrong passphrase"); } catch (Exception expected) { }
        for (int at : new int[] {blob.length - 1, 10}) { // ciphertext/tag, then the salt in the header
            // Flips a single bit at each chosen offset, on a copy so the original blob stays
            // valid.
            byte[] bad = blob.clone(); bad[at] ^= 1;
            try { BackupCrypto.decrypt(bad, pass); fail("changed byte " + at); } catch (Exception expected) { }
        }
        // Only the first 20 bytes are kept; decrypt must throw rather than return anything.
        try { BackupCrypto.decrypt(Arrays.copyOf(blob, 20), pass); fail("truncated"); } catch (Exception expected) { }
    }

    /**
     * Seeds exactly one record in each extra store. The habit toggle and the mood each count as a
     * separate merged item.
     */
    @Test public void extrasMergeIntoEmptyStoresOnceAndExportSurvivesOddData() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        Money.add(c, true, "150.5", "salary", "march", now);
        Appointments.add(c, "Dentist", "", now + 86400000L, now);
        SalaryStore.addManual(c, 20240305, true, "200", "bonus");
        Life.toggle(c, Life.addHabit(c, "Read").id, 20240305); Life.setMood(c, 20240305, 4, "ok");
        // Re-parsed from its text, so the merge reads JSON that went through a string and that the
        // clears below cannot change.
        JSONObject x = new JSONObject(BackupExtras.export(c).toString());
        for (String s : STORES) c.getSharedPreferences(s, Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(5, BackupExtras.merge(c, x)); // money, appointment, salary item, habit, mood
        // "150.5" is stored as 15050 cents; "200" below becomes 20000.
        assertEquals(15050, Money.all(c).get(0).cents);
        assertEquals("Dentist", Appointments.all(c).get(0).title);
        assertEquals(20000, SalaryStore.manual(c).get(0).cents);
        assertEquals(Arrays.asList(20240305), Life.habits(c).get(0).days);
        assertEquals(4, Life.mood(c, 20240305).level);
        // A second merge adds nothing and creates no duplicate money entry.
        assertEquals(0, BackupExtras.merge(c, x));
        assertEquals(1, Money.all(c).size());

        // Writes unreadable data into three stores: wrong field types, a cut-off JSON array, and
        // an int under a key. Export must still succeed.
        c.getSharedPreferences(Appointments.PREFS, Context.MODE_PRIVATE).edit().putString("list", "[{\"id\":\"bad id!\",\"title\":1,\"at\":\"x\"}]").commit();
        c.getSharedPreferences(SalaryStore.PREFS, Context.MODE_PRIVATE).edit().putString("s", "[1,2").commit();
        c.getSharedPreferences(Life.PREFS, Context.MODE_PRIVATE).edit().putInt("d", 7).commit();
        JSONObject odd = BackupExtras.export(c);
        // The untouched money store still exports its one entry, while the broken appointment list
        // exports none.
        assertEquals(1, odd.getJSONArray("money").length());
        assertEquals(0, odd.getJSONArray("appointments").length());
        // A long stored under "entries" in the money prefs makes export yield an empty money array
        // instead of throwing.
        c.getSharedPreferences(Money.PREFS, Context.MODE_PRIVATE).edit().putLong("entries", 3).commit();
        assertEquals(0, BackupExtras.export(c).getJSONArray("money").length());
    }
}
