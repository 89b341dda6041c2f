package eg.shifti.local;

import android.content.Context;

import java.security.KeyStore;

/**
 * Biometric vault unlock state: a key-store key under ALIAS that wraps the vault session key, and
 * the wrapped key kept in the PREFS file. disable removes both and never throws.
 */
public final class Biometric {
    static final String ALIAS = "shifti_vault_bio";
    static final String PREFS = "shifti_vault_bio";

    private Biometric(){}

    /** Every error is swallowed, so a vault wipe or erase always completes. */
    public static void disable(Context c) {
        try { c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit(); } catch (Throwable ignored) {}
        try { KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
            if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS); } catch (Throwable ignored) {}
    }
}
