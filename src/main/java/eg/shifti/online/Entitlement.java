package eg.shifti.online;

import java.util.TimeZone;

/**
 * Premium entitlement from the server's own stamps: a 7-day trial counted from its start stamp, an
 * owner's grant until its "until", a live grant ahead of a trial; and the free accounts' daily
 * count of AI questions, which resets at midnight Cairo time.
 */
public final class Entitlement {
    private Entitlement() {}

    public enum Status { FREE, TRIAL, PREMIUM_GRANT }

    public static final class State {
        public final Status status;
        /** When the trial or grant ends (ms), 0 for FREE. */
        public final long expiresAt;
        State(Status status, long expiresAt) { this.status = status; this.expiresAt = expiresAt; }
    }

    public static final long TRIAL_MS = 7L * 86400000L;
    public static final int FREE_AI_PER_DAY = 10;

    /**
     * All three times are server ms. A trial counts only from a start at or before now (the panel
     * moves now onto stamps under two minutes ahead), so a stamp in the future opens nothing.
     */
    public static State evaluate(long trialStartedAt, long grantUntil, long now) {
        if (grantUntil > now) return new State(Status.PREMIUM_GRANT, grantUntil);
        if (trialStartedAt > 0 && trialStartedAt <= now && now < trialStartedAt + TRIAL_MS)
            return new State(Status.TRIAL, trialStartedAt + TRIAL_MS);
        return new State(Status.FREE, 0L);
    }

    public static boolean premiumFeaturesOpen(State state) { return state != null && state.status != Status.FREE; }

    /** Day number of ms in Cairo time: days since 1970-01-01 there. ai_usage/<uid> keeps {day, count} in it. */
    public static long day(long ms) {
        return Math.floorDiv(ms + TimeZone.getTimeZone("Africa/Cairo").getOffset(ms), 86400000L);
    }

    /** Free AI questions left today: a count from an earlier day no longer counts. */
    public static int remaining(long day, int count, long nowMs) {
        return day == day(nowMs) ? Math.max(0, FREE_AI_PER_DAY - Math.max(0, count)) : FREE_AI_PER_DAY;
    }
}
