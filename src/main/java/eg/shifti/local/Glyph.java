/*
 * Draws small line icons as Android Drawables. The constructor fixes the shape kind, pixel size,
 * colour and direction flag, sets up one rounded stroke paint and sets the bounds to a square of
 * that size. draw lays every shape out as fractions of that size: some parts go straight to the
 * canvas, and the rest collect into one Path that is stroked at the end. The static drop method
 * returns a separate drawable that paints a filled, shaded drop sized from whatever bounds its
 * host gives it.
 */
package eg.shifti.local;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Small stroked vector glyphs drawn in code, tinted with one colour. */
public final class Glyph extends Drawable {
    /**
     * Each value is a case label in draw, so values must stay distinct. The numbering has gaps,
     * and any int without a case, such as 6, draws the small default dot.
     */
    public static final int BACK = 0, REFRESH = 1, LOGOUT = 2, MAIL = 3, STAR = 4,
            PERSON = 5, GLOBE = 10, THEME = 11, PENCIL = 12, NOTE = 13,
            EXPORT = 14, IMPORT = 15, CALENDAR = 16, BELL = 17, CLOCK = 18,
            CLOSE = 20, LIST = 21, BARS = 22, HEART = 23, COIN = 24,
            CALC = 25, SPARK = 26, GEAR = 27, CLOUD = 28, PLAY = 29, STOP = 30,
            TRASH = 31, CHEV = 40;

    /**
     * Only BACK and CHEV read left; every other kind ignores it.
     */
    private final int kind, size; private final boolean left;
    /**
     * One paint serves every stroke, dot and circle, so setAlpha and setColorFilter change the
     * whole glyph.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Stroke width is 9% of size with a 2px floor: size 24 gives 2.16, while size 16 gives 1.44,
     * raised to 2.
     */
    public Glyph(int kind, int size, int color, boolean left) {
        this.kind = kind; this.size = size; this.left = left;
        p.setColor(color); p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(Math.max(2f, size * 0.09f)); setBounds(0, 0, size, size);
    }
    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
    /**
     * draw uses the size field rather than getBounds, so shapes always span 0..size from the
     * canvas origin.
     */
    @Override public void draw(Canvas c) {
        // m is a 14% inset; for size 24 it is 3.36, and arc then covers 3.36..20.64.
        float m = size * 0.14f, s = size, mid = s / 2;
        // Cases that only draw on the canvas leave a empty, so the final drawPath strokes nothing
        // for them.
        Path a = new Path(); RectF arc = new RectF(m, m, s - m, s - m);
        switch (kind) {
            // The shaft runs from the far side to x, and d points both arms back toward the shaft.
            // For s 24 with left set, x is 3.36 and arm is 7.2, so the arms end at (10.56, 4.8)
            // and (10.56, 19.2).
            case BACK: { float x = left ? m : s * 0.86f, arm = s * 0.3f,
                    d = left ? 1f : -1f; a.moveTo(left ? s * 0.86f : m, mid);
                    a.lineTo(x, mid); a.moveTo(x + d * arm, mid - arm);
                    a.lineTo(x, mid); a.lineTo(x + d * arm, mid + arm); break; }
            // The arc starts at 40° and sweeps 270° clockwise, as y points down, which leaves a
            // gap near the top right. The path then adds a hooked polyline near that gap.
            case REFRESH: c.drawArc(arc, 40, 270, false, p);
                a.moveTo(s * 0.62f, s * 0.04f); a.lineTo(s * 0.86f, s * 0.26f);
                a.lineTo(s * 0.54f, s * 0.34f); break;
            // Draws a bracket open to the right, then a horizontal arrow. head serves as both x
            // and y for the lower tip, so (0.7s, 0.7s) mirrors (0.7s, 0.3s) about mid.
            case LOGOUT: { float door = s * 0.45f;
                    a.moveTo(door, m); a.lineTo(m, m); a.lineTo(m, s - m);
                    a.lineTo(door, s - m); a.moveTo(s * 0.35f, mid); a.lineTo(s - m, mid);
                    float head = s * 0.7f; a.moveTo(head, s * 0.3f);
                    a.lineTo(s - m, mid); a.lineTo(head, head);
                    break; }
            // Draws a rounded envelope from 25% to 75% height, with a V flap that dips to 58%.
            case MAIL: c.drawRoundRect(new RectF(m, s * 0.25f, s - m, s * 0.75f),
                    s * 0.08f, s * 0.08f, p); a.moveTo(m, s * 0.3f);
                a.lineTo(mid, s * 0.58f); a.lineTo(s - m, s * 0.3f); break;
            // Five points lie on radius 0.4s, starting straight up. Each step adds 144°, so i = 1
            // sits at 54°, and skipping every other vertex makes a closed pentagram.
            case STAR: for (int i = 0; i < 5; i++) {
                    double ang = -Math.PI / 2 + i * 4 * Math.PI / 5;
                    float px = (float) (mid + Math.cos(ang) * s * 0.4f);
                    float py = (float) (mid + Math.sin(ang) * s * 0.4f);
                    if (i == 0) a.moveTo(px, py); else a.lineTo(px, py);
                } a.close(); break;
            // The shoulder oval reaches 1.1s, but its centre is at 0.84s. The upper half, from
            // 180° sweeping 180°, therefore stays inside the square.
            case PERSON:
                c.drawCircle(mid, s * 0.33f, s * 0.18f, p);
                c.drawArc(new RectF(s * 0.2f, s * 0.58f, s * 0.8f, s * 1.1f),
                        180, 180, false, p);
                break;
            // The negative sweep draws the inner arc counter-clockwise, from 235° back to 45°. It
            // runs inside a rect shifted right of the outer arc.
            case THEME:
                c.drawArc(arc, 60, 240, false, p);
                c.drawArc(new RectF(s * 0.34f, m, s - m * 0.4f, s - m),
                        235, -190, false, p); break;
            // r equals 0.36s and also sets the oval's left edge, so the oval spans 0.36s..0.64s,
            // centred on mid. The line across the middle runs margin to margin.
            case GLOBE: { float r = s * 0.36f;
                    c.drawCircle(mid, mid, r, p);
                    c.drawOval(new RectF(r, m, s * 0.64f, s * 0.86f), p);
                    a.moveTo(m, mid); a.lineTo(s * 0.86f, mid); break; }
            // The closed path outlines a slanted body with a point at the lower left. A separate
            // stroke crosses it near the upper end.
            case PENCIL:
                a.moveTo(s * 0.2f, s * 0.8f); a.lineTo(s * 0.24f, s * 0.6f);
                a.lineTo(s * 0.65f, s * 0.19f); a.lineTo(s * 0.81f, s * 0.35f);
                a.lineTo(s * 0.4f, s * 0.76f); a.close();
                a.moveTo(s * 0.58f, s * 0.26f); a.lineTo(s * 0.74f, s * 0.42f); break;
            // The three lines inside the rounded rect are evenly spaced, and the last one is
            // shorter.
            case NOTE: c.drawRoundRect(new RectF(s * 0.22f, m * 0.8f, s * 0.78f,
                    s - m * 0.8f), s * 0.06f, s * 0.06f, p);
                    a.moveTo(s * 0.34f, s * 0.36f); a.lineTo(s * 0.66f, s * 0.36f);
                    a.moveTo(s * 0.34f, s * 0.52f); a.lineTo(s * 0.66f, s * 0.52f);
                    a.moveTo(s * 0.34f, s * 0.68f); a.lineTo(s * 0.54f, s * 0.68f);
                    break;
            // EXPORT and IMPORT share the open tray from 0.55s down to the bottom inset. They
            // differ only in where the arrowhead sits: at 0.12s here, and at 0.64s for IMPORT.
            case EXPORT: a.moveTo(mid, s * 0.64f); a.lineTo(mid, s * 0.12f);
                    a.moveTo(s * 0.3f, s * 0.3f); a.lineTo(mid, s * 0.12f);
                    a.lineTo(s * 0.7f, s * 0.3f); a.moveTo(m, s * 0.55f);
                    a.lineTo(m, s - m); a.lineTo(s - m, s - m); a.lineTo(s - m, s * 0.55f);
                    break;
            case IMPORT: a.moveTo(mid, s * 0.12f); a.lineTo(mid, s * 0.64f);
                    a.moveTo(s * 0.3f, s * 0.46f); a.lineTo(mid, s * 0.64f);
                    a.lineTo(s * 0.7f, s * 0.46f); a.moveTo(m, s * 0.55f);
                    a.lineTo(m, s - m); a.lineTo(s - m, s - m); a.lineTo(s - m, s * 0.55f);
                    break;
            // The two short posts run from 0.1s to 0.28s, so they rise above the box top at 0.2s.
            // The header rule sits at 0.4s.
            case CALENDAR: c.drawRoundRect(new RectF(m, s * 0.2f, s - m, s - m),
                    s * 0.08f, s * 0.08f, p); a.moveTo(m, s * 0.4f);
                    a.lineTo(s - m, s * 0.4f);
                    a.moveTo(s * 0.34f, s * 0.1f); a.lineTo(s * 0.34f, s * 0.28f);
                    a.moveTo(s * 0.66f, s * 0.1f); a.lineTo(s * 0.66f, s * 0.28f);
                    break;
            // The outline runs along the base, up the right side, over a cubic dome and down the
            // left side, then closes. A short separate line sits below at 0.84s.
            case BELL: a.moveTo(s * 0.22f, s * 0.72f); a.lineTo(s * 0.78f, s * 0.72f);
                    a.lineTo(s * 0.7f, s * 0.6f); a.lineTo(s * 0.7f, s * 0.42f);
                    a.cubicTo(s * 0.7f, s * 0.2f, s * 0.3f, s * 0.2f, s * 0.3f, s * 0.42f);
                    a.lineTo(s * 0.3f, s * 0.6f); a.close();
                    a.moveTo(s * 0.42f, s * 0.84f); a.lineTo(s * 0.58f, s * 0.84f);
                    break;
            // One hand runs up from the centre to 0.3s, and the other runs down-right to (0.66s,
            // 0.6s).
            case CLOCK: c.drawCircle(mid, mid, s * 0.36f, p);
                    a.moveTo(mid, s * 0.3f); a.lineTo(mid, mid);
                    a.lineTo(s * 0.66f, s * 0.6f); break;
            case CLOSE: a.moveTo(s * 0.24f, s * 0.24f); a.lineTo(s * 0.76f, s * 0.76f);
                    a.moveTo(s * 0.76f, s * 0.24f); a.lineTo(s * 0.24f, s * 0.76f); break;
            // Rows sit at 0.28s, 0.50s and 0.72s. With the round cap, drawPoint makes each bullet
            // a dot as wide as the stroke.
            case LIST: for (int i = 0; i < 3; i++) {
                    float y = s * (0.28f + i * 0.22f);
                    a.moveTo(s * 0.3f, y); a.lineTo(s * 0.82f, y);
                    c.drawPoint(s * 0.16f, y, p);
                } break;
            // The three bars share the baseline 0.82s and end at different heights.
            case BARS: a.moveTo(s * 0.22f, s * 0.82f); a.lineTo(s * 0.22f, s * 0.5f);
                    a.moveTo(mid, s * 0.82f); a.lineTo(mid, s * 0.2f);
                    a.moveTo(s * 0.78f, s * 0.82f); a.lineTo(s * 0.78f, s * 0.64f); break;
            // Two mirrored cubics run from the bottom point up to the notch at 0.34s and back
            // down.
            case HEART: a.moveTo(mid, s * 0.82f);
                    a.cubicTo(s * 0.05f, s * 0.52f, s * 0.2f, s * 0.12f, mid, s * 0.34f);
                    a.cubicTo(s * 0.8f, s * 0.12f, s * 0.95f, s * 0.52f, mid, s * 0.82f);
                    break;
            // r, 0.36s, also serves as a control x of the S-curve inside the circle.
            case COIN: { float r = s * 0.36f; c.drawCircle(mid, mid, r, p);
                    a.moveTo(s * 0.6f, s * 0.38f);
                    a.cubicTo(s * 0.4f, s * 0.28f, r, s * 0.46f, mid, mid);
                    a.cubicTo(s * 0.64f, s * 0.54f, s * 0.6f, s * 0.72f, s * 0.4f, s * 0.62f);
                    break; }
            // A display line sits above two rows of three dots, made by drawPoint like LIST.
            case CALC: c.drawRoundRect(new RectF(s * 0.2f, m * 0.8f, s * 0.8f,
                    s - m * 0.8f), s * 0.08f, s * 0.08f, p);
                    a.moveTo(s * 0.3f, s * 0.3f); a.lineTo(s * 0.7f, s * 0.3f);
                    c.drawPoint(s * 0.35f, s * 0.52f, p); c.drawPoint(mid, s * 0.52f, p);
                    c.drawPoint(s * 0.65f, s * 0.52f, p); c.drawPoint(s * 0.35f, s * 0.7f, p);
                    c.drawPoint(mid, s * 0.7f, p); c.drawPoint(s * 0.65f, s * 0.7f, p);
                    break;
            // The closed path alternates between tips at the insets and inner corners at
            // 0.4s/0.6s, giving four points.
            case SPARK: a.moveTo(mid, m); a.lineTo(s * 0.6f, s * 0.4f);
                    a.lineTo(s - m, mid); a.lineTo(s * 0.6f, s * 0.6f); a.lineTo(mid, s - m);
                    a.lineTo(s * 0.4f, s * 0.6f); a.lineTo(m, mid); a.lineTo(s * 0.4f, s * 0.4f);
                    a.close(); break;
            // Eight spokes run every 45° from 0.26s to 0.4s. The second circle has radius 0.26s,
            // so every spoke starts on it.
            case GEAR: c.drawCircle(mid, mid, s * 0.15f, p);
                    for (int i = 0; i < 8; i++) { double ang = i * Math.PI / 4;
                        a.moveTo((float) (mid + Math.cos(ang) * s * 0.26f),
                                (float) (mid + Math.sin(ang) * s * 0.26f));
                        a.lineTo((float) (mid + Math.cos(ang) * s * 0.4f),
                                (float) (mid + Math.sin(ang) * s * 0.4f)); }
                    c.drawCircle(mid, mid, s * 0.26f, p); break;
            // Three cubics form the left lobe, a top arch whose controls sit at the inset m and
            // the right lobe. close then draws the flat base back to the start.
            case CLOUD: a.moveTo(s * 0.26f, s * 0.72f);
                    a.cubicTo(s * 0.04f, s * 0.72f, s * 0.04f, s * 0.4f, s * 0.28f, s * 0.42f);
                    a.cubicTo(s * 0.3f, m, s * 0.72f, m, s * 0.74f, s * 0.42f);
                    a.cubicTo(s * 0.98f, s * 0.4f, s * 0.98f, s * 0.72f, s * 0.74f, s * 0.72f);
                    a.close(); break;
            case PLAY: a.moveTo(s * 0.3f, s * 0.2f); a.lineTo(s * 0.8f, mid);
                    a.lineTo(s * 0.3f, s * 0.8f); a.close(); break;
            case STOP:
                    c.drawRoundRect(new RectF(s * 0.24f, s * 0.24f, s * 0.76f, s * 0.76f),
                            s * 0.08f, s * 0.08f, p); break;
            // With left set the tip is at 0.36s, pointing left; otherwise it is at 0.64s.
            case CHEV: a.moveTo(left ? s * 0.62f : s * 0.38f, s * 0.24f);
                    a.lineTo(left ? s * 0.36f : s * 0.64f, mid);
                    a.lineTo(left ? s * 0.62f : s * 0.38f, s * 0.76f); break;
            default: c.drawCircle(mid, mid, s * 0.12f, p); break;
        }
        // This must stay after the switch, because it is the only place the collected path gets
        // stroked.
        c.drawPath(a, p);
    }
    /**
     * Paint.setAlpha replaces the alpha channel of the colour passed to the constructor.
     */
    @Override public void setAlpha(int alpha) { p.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); }
    /**
     * Antialiased strokes leave transparent pixels, so the drawable reports itself translucent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    /** A water-drop glyph whose pointed corner sits top-left, or top-right when rtl. */
    public static Drawable drop(int color, boolean rtl) {
        // Each call builds its own paints and alpha. The drawable overrides no intrinsic size, so
        // its size comes from the bounds set on it.
        return new Drawable() {
            private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint hi = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint mist = new Paint(Paint.ANTI_ALIAS_FLAG);
            // setAlpha only stores this value. draw folds it into every paint alpha and into the
            // halo gradient colours.
            private int alpha = 255;

            @Override public void draw(Canvas c) {
                Rect b = getBounds();
                // Using the shorter side keeps the drop round and centred. Bounds of 40×30 give s
                // 30, r 15 and bubble 10.8.
                float s = Math.min(b.width(), b.height());
                float r = s / 2f;
                float bubble = r * 0.72f;
                float cx = b.exactCenterX(), cy = b.exactCenterY();
                // The halo has radius r, with stops at 0.45, 0.75 and 1. At alpha 255 the stop
                // alphas are 110, 55 and 0. Inside 0.45 the clamp keeps the first colour, whose
                // green is raised by 40 up to 255.
                mist.setShader(new android.graphics.RadialGradient(cx, cy, r, new int[]{
                        Color.argb((int) (alpha * 110 / 255f), Color.red(color),
                                Math.min(255, Color.green(color) + 40), Color.blue(color)),
                        Color.argb((int) (alpha * 55 / 255f), Color.red(color),
                                Color.green(color), Color.blue(color)),
                        Color.argb(0, Color.red(color), Color.green(color), Color.blue(color))},
                        new float[]{0.45f, 0.75f, 1f}, android.graphics.Shader.TileMode.CLAMP));
                c.drawCircle(cx, cy, r, mist);
                // The body is a circle of radius bubble.
                Path body = new Path();
                body.addCircle(cx, cy, bubble, Path.Direction.CW);
                // The triangle joins the top of the circle, the corner of its bounding square and
                // the side point. The union fills the gap to that corner, making the pointed
                // corner.
                Path tail = new Path();
                if (rtl) {
                    tail.moveTo(cx, cy - bubble);
                    tail.lineTo(cx + bubble, cy - bubble);
                    tail.lineTo(cx + bubble, cy);
                } else {
                    tail.moveTo(cx, cy - bubble);
                    tail.lineTo(cx - bubble, cy - bubble);
                    tail.lineTo(cx - bubble, cy);
                }
                tail.close();
                // UNION merges both outlines into one fillable path.
                body.op(tail, Path.Op.UNION);
                // bright adds 70/80/70 to red, green and blue, capped at 255. deepest halves red
                // and keeps two-thirds of green and blue. Colour (40, 120, 200) gives bright (110,
                // 200, 255) and deepest (20, 80, 133).
                int bright = Color.rgb(Math.min(255, Color.red(color) + 70),
                        Math.min(255, Color.green(color) + 80), Math.min(255, Color.blue(color) + 70));
                int deepest = Color.rgb(Color.red(color) / 2, Color.green(color) * 2 / 3,
                        Color.blue(color) * 2 / 3);
                // The gradient centre sits up and left of the body centre, with radius 1.5 ×
                // bubble. The light side stays upper left whatever rtl is.
                fill.setShader(new android.graphics.RadialGradient(
                        cx - bubble * 0.3f, cy - bubble * 0.35f, bubble * 1.5f,
                        new int[]{bright, color, deepest}, new float[]{0f, 0.55f, 1f},
                        android.graphics.Shader.TileMode.CLAMP));
                // The paint alpha scales the shader output, so this fades the whole gradient.
                fill.setAlpha(alpha);
                c.drawPath(body, fill);

                hi.setColor(Color.WHITE);
                hi.setAlpha((int) (alpha * 190 / 255f));
                // save/restore keeps the −35° rotation to this one oval. Without the restore,
                // later draws would be rotated too.
                c.save();
                c.rotate(-35f, cx - bubble * 0.38f, cy - bubble * 0.64f);
                c.drawOval(new RectF(cx - bubble * 0.62f, cy - bubble * 0.74f,
                        cx - bubble * 0.14f, cy - bubble * 0.54f), hi);
                c.restore();
                // The same paint is reused at a lower alpha for a small dot near the top.
                hi.setAlpha((int) (alpha * 150 / 255f));
                c.drawCircle(cx, cy - bubble * 0.74f, bubble * 0.06f, hi);

                // A short white stroke is drawn on radius 0.72 × bubble, from 35° to 105°, which
                // lies along the lower part. Its width has a floor of 1.5px.
                rim.setStyle(Paint.Style.STROKE);
                rim.setStrokeWidth(Math.max(1.5f, bubble * 0.07f));
                rim.setColor(Color.WHITE);
                rim.setAlpha((int) (alpha * 70 / 255f));
                c.drawArc(new RectF(cx - bubble * 0.72f, cy - bubble * 0.72f,
                        cx + bubble * 0.72f, cy + bubble * 0.72f), 35f, 70f, false, rim);
            }
            @Override public void setAlpha(int a) { alpha = a; }
            // Only the body fill takes the filter; the halo, highlights and rim keep their own
            // colours.
            @Override public void setColorFilter(ColorFilter cf) { fill.setColorFilter(cf); }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }
}
