/*
 * A Drawable that fills its bounds with a diagonal gradient and then animates on top of it about
 * eight times a second. In the dark variant it first lets AmbientStyle draw a themed animation; if
 * AmbientStyle declines, or in the light variant, it draws six drifting circles and two pulsing
 * crosshair marks instead. start() sets the time origin and schedules run() through the drawable
 * callback, and run() invalidates and reschedules itself until stop() clears the flag and
 * unschedules it. The static gear helper is also used by AmbientStyle for its gear theme.
 */
package eg.shifti.local;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/** Animated backdrop drawable: a gradient fill with drifting circles and faint crosshair marks. */
public final class AmbientBackdrop extends Drawable implements Runnable {
	private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final boolean dark;
	private final int frameMillis = 125;
	private long start;
	private boolean active;

	public AmbientBackdrop() { this(true); }
	public AmbientBackdrop(boolean dark) { this.dark = dark; }

	public void start() {
		// Repeated start calls return here, so they neither reset the animation clock nor begin a
		// second reschedule chain.
		if (active) return;
		active = true;
		start = SystemClock.uptimeMillis();
		scheduleSelf(this, start + frameMillis);
		invalidateSelf();
	}

	public void stop() {
		active = false;
		unscheduleSelf(this);
	}

	@Override public void run() {
		if (!active) return;
		invalidateSelf();
		scheduleSelf(this, SystemClock.uptimeMillis() + frameMillis);
	}

	@Override public void draw(Canvas c) {
		Rect b = getBounds();
		float w = b.width(), h = b.height();
		p.setStyle(Paint.Style.FILL);
		p.setShader(new LinearGradient(0, 0, w, h,
				dark ? Palette.page() : new int[] { 0xfff5f8fb, 0xffe8f4f9, 0xfff1eefc },
				null, Shader.TileMode.CLAMP));
		c.drawRect(b, p);
		p.setShader(null);
		// Elapsed seconds since start() drive every phase below; if start() was never called,
		// start is 0 and t counts from boot uptime instead.
		double t = (SystemClock.uptimeMillis() - start) / 1000.0;
		// an active themed style draws instead of the default field below
		if (dark && AmbientStyle.draw(c, p, w, h, t, w / 360f, 48)) return;
		for (int i = 0; i < 6; i++) {
			float x = w * (0.12f + i * 0.153f) + (float) Math.sin(t * 0.16 + i) * w * 0.025f;
			// The vertical position wraps through % 1.0, so at 0.008 per second each circle takes
			// 125 s to rise the full height, and i*0.173 staggers their starting heights.
			float y = h * (float) (1.0 - ((t * 0.008 + i * 0.173) % 1.0));
			// The radius cycles over three sizes: 2.5%, 4.2% and 5.9% of the width.
			float r = w * (0.025f + (i % 3) * 0.017f);
			p.setColor(i % 2 == 0 ? Palette.fill(18) : Palette.fill2(17));
			c.drawCircle(x, y, r, p);
			// Each circle is drawn twice, first as a tinted fill and then as a 1 px outline, and
			// the style is switched back to FILL for the next iteration.
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(1f);
			p.setColor(Palette.fill(34));
			c.drawCircle(x, y, r, p);
			p.setStyle(Paint.Style.FILL);
		}
		for (int i = 0; i < 2; i++) {
			float x = w * (0.27f + i * 0.5f), y = h * (0.2f + i * 0.46f);
			// The sine term runs from 0 to 2, so the mark's alpha swings between 12 and 36 and is
			// then packed into the top byte over the accent's RGB.
			int a = 12 + (int) ((Math.sin(t * 0.7 + i) + 1) * 12);
			p.setColor((a << 24) | (Palette.accent() & 0x00FFFFFF));
			c.drawCircle(x, y, 2f, p);
			c.drawLine(x - 5, y, x + 5, y, p);
			c.drawLine(x, y - 5, x, y + 5, p);
		}
	}

	// Theme gear motif.
	static void gear(Canvas c, Paint p, float cx, float cy, float r, int teeth, float degrees, int alpha) {
		Path gear = new Path();
		double step = Math.PI * 2 / teeth;
		double rot = Math.toRadians(degrees);
		for (int i = 0; i < teeth; i++) {
			double a = rot + i * step;
			// Each tooth is a quad that leaves radius r at angle a, reaches 1.18r by 0.10 of the
			// slice, holds until 0.45, and drops back to r at 0.55; the remainder of the slice is
			// covered by the full circle drawn afterwards.
			float outer = r * 1.18f;
			gear.moveTo(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r);
			gear.lineTo(cx + (float) Math.cos(a + step * 0.10) * outer, cy + (float) Math.sin(a + step * 0.10) * outer);
			gear.lineTo(cx + (float) Math.cos(a + step * 0.45) * outer, cy + (float) Math.sin(a + step * 0.45) * outer);
			gear.lineTo(cx + (float) Math.cos(a + step * 0.55) * r, cy + (float) Math.sin(a + step * 0.55) * r);
		}
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(2f);
		p.setColor(Palette.fill(alpha));
		c.drawPath(gear, p);
		c.drawCircle(cx, cy, r, p);
		c.drawCircle(cx, cy, r * 0.35f, p);
		// The style is reset to FILL so that callers sharing this paint continue with filled
		// shapes.
		p.setStyle(Paint.Style.FILL);
	}

	@Override public void setAlpha(int alpha) { p.setAlpha(alpha); }
	@Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); }
	@Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
