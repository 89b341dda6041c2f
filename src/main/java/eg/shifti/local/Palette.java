/*
 * Holds a fixed set of color themes and one shared current theme that the UI reads through static
 * getters. apply() sets current from the id saved in shared preferences, or forces the first theme
 * when disabled. choose() only saves the id, so apply() must run afterwards before the change
 * shows. The derived color getters return fixed values while the first theme is current and
 * otherwise blend the current theme's colors with mix(). style() maps the current id to a
 * background animation constant.
 */
package eg.shifti.local;

import android.content.Context;

import java.util.Locale;

/** Small theme/palette holder. */
public final class Palette {
    /** Background animation styles returned by style(). */
    public static final int BUBBLES = 0;
    public static final int EMBERS = 1;
    public static final int PETALS = 2;
    public static final int STARS = 3;
    public static final int WAVES = 4;
    public static final int RAIN = 5;
    public static final int GLOW = 6;
    public static final int SPARKLE = 7;
    public static final int NEON = 8;
    /** Gear background for the Steel theme. */
    public static final int GEARS = 9;

    /**
     * An immutable record of one theme; instances exist only in ALL, so identity comparison
     * against ALL[0] is reliable.
     */
    public static final class Theme {
        /**
         * id is the key stored in preferences and matched by byId() and style(); ar and en hold
         * the two display labels, in Arabic and English in every entry.
         */
        public final String id, ar, en;
        /**
         * Each array holds three packed ARGB colors built by colors(); the getters read card[2],
         * page[0] and action[1].
         */
        public final int[] page, card, action;
        public final int accent, accent2;
        /** Whether this theme draws the gear background. */
        public final boolean gears;
        Theme(String id, String ar, String en, int[] page, int[] card, int[] action, int acc, int acc2,
              boolean gears) {
            this.id = id; this.ar = ar; this.en = en; this.page = page; this.card = card;
            this.action = action; this.accent = acc; this.accent2 = acc2; this.gears = gears;
        }
    }

    /**
     * Order matters: index 0 is the fallback for byId(), the result of apply(c, false), and the
     * trigger for the fixed-color branch of the derived getters. Only the steel entry sets gears
     * to true.
     */
    public static final Theme[] ALL = {
            new Theme("turquoise", "فيروزي (الأساسي)", "Turquoise (default)",
                    colors(-16184032, -15264975, -15983306), colors(-15254695, -15126699, -14017973), colors(-15368569, -15319184, -14085297), -12000299, -12724791, false),
            new Theme("ruby", "أحمر ياقوتي", "Ruby red",
                    colors(-15071992, -14022126, -15333358), colors(-11921888, -12971482, -14020834), colors(-6611919, -10743248, -13758684), -38022, -30080, false),
            new Theme("pink", "وردي", "Rose pink",
                    colors(-14743014, -13955289, -15135970), colors(-10870966, -12117953, -13429960), colors(-4902785, -9560231, -12905392), -33080, -22822, false),
            new Theme("violet", "بنفسجي", "Violet",
                    colors(-15791580, -15069382, -15594962), colors(-12966800, -13821092, -14543800), colors(-9814064, -12639087, -14413233), -4809473, -3294977, false),
            new Theme("ocean", "أزرق المحيط", "Ocean blue",
                    colors(-16446174, -16115139, -16312780), colors(-15582613, -15782310, -15981753), colors(-14716975, -15578476, -16045476), -10700545, -7549953, false),
            new Theme("emerald", "أخضر زمردي", "Emerald green",
                    colors(-16444400, -16113640, -16246769), colors(-15445956, -15712464, -15978460), colors(-14770578, -15701173, -16106197), -11541600, -8589124, false),
            new Theme("sunset", "برتقالي الغروب", "Sunset orange",
                    colors(-14742011, -13757432, -14872822), colors(-10736108, -11918320, -13100273), colors(-3120097, -7718126, -11722744), -23987, -16774, false),
            new Theme("gold", "ذهبي", "Gold",
                    colors(-15462390, -14607860, -15199478), colors(-11912684, -12964336, -13884660), colors(-5010659, -9218022, -12767475), -11930, -7783, false),
            new Theme("steel", "فولاذي بالتروس", "Steel with gears",
                    colors(-16052718, -15459807, -15789288), colors(-13945020, -14537673, -15064533), colors(-11771273, -13746610, -14998224), -5652010, -3614490, true),
            new Theme("neon", "نيون", "Neon night",
                    colors(-16120300, -15398358, -16117974), colors(-12969365, -14019240, -15068603), colors(-2088038, -8773712, -14413205), -45096, -11538177, false)
    };

    /**
     * volatile so a theme set by apply() on one thread is visible to getters running on another.
     */
    static volatile Theme current = ALL[0];

    static int[] colors(int a, int b, int c) { return new int[]{a, b, c}; }
    /**
     * Compares the id against literals that must match the ids in ALL exactly; any id not listed,
     * including the first theme's, yields BUBBLES.
     */
    public static int style() {
        String id = current.id;
        if (id.equals("ruby")) return EMBERS;
        if (id.equals("pink")) return PETALS;
        if (id.equals("violet")) return STARS;
        if (id.equals("ocean")) return WAVES;
        if (id.equals("emerald")) return RAIN;
        if (id.equals("sunset")) return GLOW;
        if (id.equals("gold")) return SPARKLE;
        if (id.equals("steel")) return GEARS;
        if (id.equals("neon")) return NEON;
        return BUBBLES;
    }
    /**
     * For themes other than the first, darkens card[2] by blending 15% toward opaque black.
     * stroke() builds on this value, so it inherits the same branch.
     */
    public static int surface() { return current == ALL[0] ? -15455684 : mix(current.card[2], 0xFF000000, 0.15f); }
    public static int stroke() { return current == ALL[0] ? -14273458 : mix(surface(), current.accent, 0.35f); }
    /**
     * Blends a fixed base color 30% toward the theme accent, so muted text follows each theme's
     * hue.
     */
    public static int muted() { return current == ALL[0] ? -6904386 : mix(-4668712, current.accent, 0.30f); }
    public static int navy() { return current == ALL[0] ? -15721165 : mix(current.page[0], current.accent, 0.06f); }
    public static int button() { return current == ALL[0] ? -15459276 : mix(current.card[2], 0xFF000000, 0.25f); }
    public static int teal() { return current == ALL[0] ? -16737375 : mix(current.action[1], current.accent, 0.35f); }
    public static int primary() { return current == ALL[0] ? -16740712 : mix(current.action[1], current.accent, 0.20f); }

    public static Theme current() { return current; }
    /**
     * Linear scan over ALL. An unknown id returns the first theme, and so does null, because
     * String.equals(null) is false.
     */
    public static Theme byId(String id) {
        for (Theme t : ALL) if (t.id.equals(id)) return t;
        return ALL[0];
    }
    /**
     * Returns the raw stored string, which may be any id; callers pass it through byId() to
     * resolve it.
     */
    public static String chosen(Context c) { return c.getSharedPreferences("shifti_ui_v1", Context.MODE_PRIVATE).getString("theme", "turquoise"); }
    /**
     * Stores byId(id).id, so an unknown id is saved as the first theme's id. commit() writes
     * synchronously. current is left unchanged until apply() runs.
     */
    public static void choose(Context c, String id) { c.getSharedPreferences("shifti_ui_v1", Context.MODE_PRIVATE).edit().putString("theme", byId(id).id).commit(); }
    /**
     * When enabled is false the saved choice is ignored but kept, so re-enabling restores it.
     */
    public static void apply(Context c, boolean enabled) { current = enabled ? byId(chosen(c)) : ALL[0]; }
    public static int accent() { return current.accent; }
    public static int accent2() { return current.accent2; }
    /**
     * These getters return the theme's own arrays, not copies; writing into them changes the
     * shared theme for every reader.
     */
    public static int[] action() { return current.action; }
    public static int[] card() { return current.card; }
    public static int[] page() { return current.page; }

    /**
     * Masks off alpha before formatting, e.g. 0x80102030 gives "#102030".
     */
    public static String hex(int color) { return String.format(Locale.US, "#%06X", color & 0xFFFFFF); }
    /**
     * alpha is expected in 0..255. It replaces the accent's alpha byte while keeping its RGB, e.g.
     * fill(0x40) gives the accent at quarter opacity.
     */
    public static int fill(int alpha) { return (alpha << 24) | (current.accent & 0xFFFFFF); }
    public static int fill2(int alpha) { return (alpha << 24) | (current.accent2 & 0xFFFFFF); }
    /** Linear interpolation between two packed colors, fraction 0..1 of the "to" color; result is opaque. */
    static int mix(int from, int to, float fraction) {
        float keep = 1f - fraction;
        return 0xFF000000
                | ((int) (((from >> 16) & 0xFF) * keep + ((to >> 16) & 0xFF) * fraction) << 16)
                | ((int) (((from >> 8) & 0xFF) * keep + ((to >> 8) & 0xFF) * fraction) << 8)
                | (int) ((from & 0xFF) * keep + (to & 0xFF) * fraction);
    }
    private Palette() {}
}
