/*
 * Checks Entitlement's premium and AI quota rules against fixed clock values, and CloudBridge's
 * premium deadline kept per account. Each evaluate result is checked for its status, its expiry
 * and whether premium features open.
 */
package eg.shifti.online;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;

import eg.shifti.local.CloudBridge;

import static eg.shifti.online.Entitlement.Status.*;
import static org.junit.Assert.*;

/** Premium and AI quota rules: trial and grant, daily free questions, premium per account in CloudBridge. */
public class EntitlementRulesTest {
    /**
     * One day in milliseconds and a fixed start instant, so results do not depend on the real
     * clock.
     */
    static final long DAY = 86400000L, START = 1_700_000_000_000L;

    static void is(Entitlement.Status status, long expires, Entitlement.State s) {
        assertEquals(status, s.status); assertEquals(expires, s.expiresAt);
        // Every status but FREE must open premium features.
        assertEquals(status != FREE, Entitlement.premiumFeaturesOpen(s));
    }

    @Test public void trialLastsSevenDaysFromItsStartAndALiveGrantOutranksIt() {
        is(TRIAL, START + 7 * DAY, Entitlement.evaluate(START, 0, START));
        // The trial covers seven days from its start up to one millisecond before the end; at
        // exactly start plus seven days it is over.
        is(TRIAL, START + 7 * DAY, Entitlement.evaluate(START, 0, START + 7 * DAY - 1));
        is(FREE, 0, Entitlement.evaluate(START, 0, START + 7 * DAY));
        is(FREE, 0, Entitlement.evaluate(START, 0, START - 1));          // a start stamp ahead of now
        is(FREE, 0, Entitlement.evaluate(0, 0, START));
        // A grant still running outranks the trial, and its end becomes the expiry.
        is(PREMIUM_GRANT, START + DAY, Entitlement.evaluate(START, START + DAY, START + 1));
        is(PREMIUM_GRANT, START + 30 * DAY, Entitlement.evaluate(START - 30 * DAY, START + 30 * DAY, START));
        // A grant ending at or before now falls back to the trial.
        is(TRIAL, START + 7 * DAY, Entitlement.evaluate(START, START, START + 1)); // ended grant
        is(FREE, 0, Entitlement.evaluate(START - 8 * DAY, START - 1, START));
        assertFalse(Entitlement.premiumFeaturesOpen(null));
    }

    @Test public void freeQuestionsAreTenADayAndResetAtCairoMidnight() {
        // Midnight of a fixed date in Cairo, so the day boundary is tested in that zone whatever
        // the JVM default is.
        long midnight = LocalDate.of(2024, 3, 5).atStartOfDay(ZoneId.of("Africa/Cairo")).toInstant().toEpochMilli();
        long today = Entitlement.day(midnight), before = Entitlement.day(midnight - 1);
        assertEquals(today - 1, before);
        // Ten a day minus the used count, held between 0 and 10: 3 used leaves 7, 12 leaves 0 and
        // a negative count leaves 10.
        assertEquals(10, Entitlement.remaining(today, 0, midnight));
        assertEquals(7, Entitlement.remaining(today, 3, midnight + DAY - 1));
        assertEquals(0, Entitlement.remaining(today, 12, midnight));
        assertEquals(10, Entitlement.remaining(today, -4, midnight));
        // Uses counted on an earlier day only limit that day; from midnight the full ten are back.
        assertEquals(0, Entitlement.remaining(before, 10, midnight - 1));
        assertEquals(10, Entitlement.remaining(before, 10, midnight));
    }

    @Test public void bridgeKeepsPremiumPerAccountAndNeedsALocalHost() throws Exception {
        CloudBridge.host(null);
        try { CloudBridge.aiContext(); fail(); } catch (IllegalStateException expected) { }
        try { CloudBridge.backupJson(); fail(); } catch (IllegalStateException expected) { }
        try { CloudBridge.restoreJson("{}"); fail(); } catch (IllegalStateException expected) { }
        // Fresh account keys on each run, so premium stored by an earlier run cannot match.
        String a = "a" + System.nanoTime(), b = "b" + System.nanoTime();
        CloudBridge.account(a);
        long from = System.currentTimeMillis(); CloudBridge.premium(3600000L); long to = System.currentTimeMillis();
        long deadline = CloudBridge.premiumDeadline();
        // The deadline is one hour past some moment within the call.
        assertTrue(deadline >= from + 3600000L && deadline <= to + 3600000L);
        CloudBridge.account(b);
        assertEquals(0, CloudBridge.premiumDeadline());
        CloudBridge.account(a);
        assertEquals(deadline, CloudBridge.premiumDeadline());
        CloudBridge.premium(0);
        assertEquals(0, CloudBridge.premiumDeadline());
        // With no account set, the premium call keeps no deadline.
        CloudBridge.account(null); CloudBridge.premium(3600000L);
        assertEquals(0, CloudBridge.premiumDeadline());
        CloudBridge.account(b);
        assertEquals(0, CloudBridge.premiumDeadline());
        // Clears the account so later tests start with none.
        CloudBridge.account(null);
    }
}
