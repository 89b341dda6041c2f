package eg.shifti.local;

import java.util.HashMap;
import java.util.Map;

/**
 * Where the local and online components meet: LocalTools registers the Host (AI context, backup
 * JSON, restore), OnlineTools registers the Opener (AI chat, premium page), and the online panel
 * publishes the signed-in account and its premium deadline, kept per account.
 */
public final class CloudBridge {
    public interface Host { String aiContext() throws Exception; String backupJson() throws Exception; void restoreJson(String json) throws Exception; }
    public interface Opener { void openAi(); void openPremium(); }
    private CloudBridge() {}

    private static volatile Host host;
    private static volatile Opener opener;
    /** Guarded by the class lock. "" means no account is signed in. */
    private static String account = "";
    private static final Map<String, Long> deadlines = new HashMap<>();

    public static void host(Host h) { host = h; }
    public static void opener(Opener o) { opener = o; }

    private static Host ready() {
        Host h = host;
        if (h == null) throw new IllegalStateException("local data not ready");
        return h;
    }
    public static String aiContext() throws Exception { return ready().aiContext(); }
    public static String backupJson() throws Exception { return ready().backupJson(); }
    public static void restoreJson(String json) throws Exception { ready().restoreJson(json); }

    /** Opens the AI chat or the premium page; false when no online component is registered. */
    public static boolean openAi() { Opener o = opener; if (o == null) return false; o.openAi(); return true; }
    public static boolean openPremium() { Opener o = opener; if (o == null) return false; o.openPremium(); return true; }

    /** The account later premium() calls and premiumDeadline() answer for; "" (or null) on sign-out. */
    public static synchronized void account(String uid) { account = uid == null ? "" : uid; }

    /**
     * Remaining premium of the current account as a duration; it is kept as the absolute deadline
     * now + remainingMs, and 0 (or less) clears it. Nothing is kept while no account is set.
     */
    public static synchronized void premium(long remainingMs) {
        if (account.isEmpty()) return;
        if (remainingMs > 0) deadlines.put(account, System.currentTimeMillis() + remainingMs);
        else deadlines.remove(account);
    }

    /** Absolute premium deadline in ms of the current account, 0 when it has none. */
    public static synchronized long premiumDeadline() {
        Long d = deadlines.get(account);
        return d == null ? 0L : d;
    }
}
