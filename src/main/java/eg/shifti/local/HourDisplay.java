package eg.shifti.local;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Rounding and bidi wrapping for displayed hour values. */
public final class HourDisplay {
    private HourDisplay() {}

    /** One-decimal half-away-from-zero rounding; scientific notation is never produced. */
    public static String plain(double hours) {
        if (Double.isNaN(hours) || Double.isInfinite(hours) || hours < 0)
            throw new IllegalArgumentException("invalid hours");
        // BigDecimal.valueOf takes the shortest decimal form, so 2.25 becomes "2.3" and 3.0
        // becomes "3".
        return BigDecimal.valueOf(hours).setScale(1, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    /** The rounded value in the chosen numerals, wrapped in a left-to-right isolate. */
    public static String value(double hours, boolean english) {
        String digits = DisplayTime.numerals(plain(hours), english);
        // U+2066 and U+2069 isolate the number, so surrounding right-to-left text cannot reorder
        // it.
        return "\u2066" + digits + "\u2069";
    }
}
