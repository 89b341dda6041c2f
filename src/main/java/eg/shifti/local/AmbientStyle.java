/*
 * Holds the themed procedural animations shared by AmbientBackdrop and AmbientOverlay. draw()
 * reads the current style from Palette and paints a fixed set of shapes whose position, size and
 * opacity depend on elapsed seconds t, the canvas size, a size scale s and a peak alpha. It
 * returns true once it has drawn, and false for BUBBLES or any unknown style so the caller draws
 * its own default field. A single static Path is reset before each use and reused across frames,
 * which assumes calls never overlap.
 */
package eg.shifti.local;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/** Themed ambient backdrops: one procedural canvas per style.
 *  The gear motif is only one of nine. */
final class AmbientStyle {
	private static final Path path = new Path();

	private AmbientStyle() {}

	/**
	 * This returns the fractional part in [0,1), also for negative inputs: frac(-0.25) = 0.75.
	 * That lets every moving coordinate below wrap around the canvas.
	 */
	private static float frac(double v) {
		return (float) (v - Math.floor(v));
	}

	// draw the active style. Returns false when the theme has no
	// ambient canvas so the caller keeps its plain default field
	static boolean draw(Canvas c, Paint p, float w, float h, double t, float s, int alpha) {
		int style = Palette.style();
		if (style == Palette.BUBBLES) return false;
		// FILL is the default, and every case that switches to STROKE switches back before
		// returning, so callers find the paint in the style they expect.
		p.setStyle(Paint.Style.FILL);
		switch (style) {
			// embers: dots rising up the screen
			case Palette.EMBERS:
				for (int i = 0; i < 14; i++) {
					float rise = frac(t * 0.05 + i * 0.071);
					// frac(0.11 + i*0.37) scatters the 14 embers across the width (i=1 gives 0.48,
					// i=2 gives 0.85), and the sine adds a sway of ±2% of the width.
					float x = w * frac(0.11 + i * 0.37) + (float) Math.sin(t * 0.9 + i) * w * 0.02f;
					float y = h * (1f - rise);
					float r = (1.2f + (i % 3)) * s;
					// The flicker factor stays between 0.2 and 1, so with alpha 64, rise 0.5 and
					// full flicker, a = 32.
					int a = (int) (alpha * (1f - rise) * (0.6 + 0.4 * Math.sin(t * 5 + i)));
					if (a < 0) a = 0;
					p.setColor((a << 24) | ((i % 2 == 0 ? Palette.accent() : Palette.accent2())
						& 0x00FFFFFF));
					c.drawCircle(x, y, r, p);
				}
				return true;
			// drifting, rotating ovals
			case Palette.PETALS:
				for (int i = 0; i < 10; i++) {
					// Petals wrap independently on both axes, crossing the width in about 83 s and
					// the height in 50 s.
					float x = w * frac(i * 0.13 + t * 0.012);
					float y = h * frac(i * 0.097 + t * 0.020);
					float r = (5 + (i % 3) * 2) * s;
					c.save();
					c.translate(x, y);
					// Each petal turns at 30 degrees per second and is offset 40 degrees from its
					// neighbour; the ellipse is twice as wide as it is tall and centred on the
					// translated origin.
					c.rotate((float) (t * 30 + i * 40));
					p.setColor((alpha << 24) | ((i % 2 == 0 ? Palette.accent() : Palette.accent2())
						& 0x00FFFFFF));
					c.drawOval(new RectF(-r, -r * 0.5f, r, r * 0.5f), p);
					c.restore();
				}
				return true;
			// motes: sparkles that bloom and fade
			case Palette.STARS:
				for (int i = 0; i < 16; i++) {
					// Positions are fixed and only brightness animates; bloom stays between 0.35
					// and 1, so with alpha 64 a sparkle ranges from alpha 22 to 64.
					float x = w * frac(i * 0.618 + 0.07);
					float y = h * frac(i * 0.382 + 0.13 + (i % 3) * 0.11);
					double bloom = 0.35 + 0.65 * Math.abs(Math.sin(t * 0.8 + i * 1.7));
					p.setColor((int) (alpha * bloom) << 24 | (Palette.accent() & 0x00FFFFFF));
					p.setStrokeWidth(0.8f * s);
					float arm = (1.5f + (i % 3)) * s;
					c.drawCircle(x, y, s * 0.9f, p);
					c.drawLine(x - arm * 2, y, x + arm * 2, y, p);
					c.drawLine(x, y - arm * 2, x, y + arm * 2, p);
				}
				return true;
			// waves: sweeping sine lines near the bottom
			case Palette.WAVES:
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(1.5f * s);
				for (int line = 0; line < 3; line++) {
					path.reset();
					// The three lines sit at 76%, 83% and 90% of the height, each built from 18
					// straight segments.
					float base = h * (0.76f + line * 0.07f);
					path.moveTo(0, base);
					for (int step = 1; step <= 18; step++) {
						float x = step * w / 18f;
						// Odd-numbered lines move their phase in the opposite direction, and the
						// amplitude is 1.2% of the height.
						float wave = (float) Math.sin(step * 0.7 * (1 + line * 0.4) + t * (0.5 + line * 0.2) * (line % 2 == 0 ? 1 : -1));
						path.lineTo(x, base + wave * h * 0.012f);
					}
					// Opacity steps down per line to 100%, 80% and then 60% of alpha.
					p.setColor((int) (alpha * (1f - line * 0.2)) << 24
						| ((line % 2 == 0 ? Palette.accent() : Palette.accent2()) & 0x00FFFFFF));
					c.drawPath(path, p);
				}
				p.setStyle(Paint.Style.FILL);
				return true;
			// streaks: short lines falling down the screen
			case Palette.RAIN:
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(1.2f * s);
				for (int i = 0; i < 12; i++) {
					float x = w * frac(i * 0.083 + 0.03);
					// i % 3 selects a speed factor of 0.6, 0.9 or 1.2; each streak fades to 40% of
					// alpha as it nears the bottom.
					float fall = frac(t * 0.12 * (0.6 + (i % 3) * 0.3) + i * 0.17);
					float y = h * fall;
					p.setColor((int) (alpha * (1f - fall * 0.6)) << 24 | (Palette.accent() & 0x00FFFFFF));
					c.drawLine(x, y, x, y + h * 0.045f, p);
				}
				p.setStyle(Paint.Style.FILL);
				return true;
			// domes: slow shifting glows
			case Palette.GLOW:
				for (int i = 0; i < 4; i++) {
					float x = w * (0.2f + i * 0.22f) + (float) Math.sin(t * 0.12 + i * 2) * w * 0.08f;
					float y = h * (0.25f + (i % 2) * 0.4f) + (float) Math.cos(t * 0.1 + i) * h * 0.05f;
					float r = w * (0.14f + (i % 2) * 0.04f);
					// Glows use 40% of the peak alpha, for example 64*0.40 gives 25.
					p.setColor((i % 2 == 0 ? Palette.accent() : Palette.accent2()) & 0x00FFFFFF
						| ((int) (alpha * 0.40) << 24));
					c.drawCircle(x, y, r, p);
				}
				return true;
			// pulsing diamond nodes
			case Palette.SPARKLE:
				for (int i = 0; i < 12; i++) {
					float x = w * frac(i * 0.43 + 0.05);
					float y = h * frac(i * 0.29 + 0.21 + (i % 2) * 0.17);
					float pulse = (float) Math.abs(Math.sin(t * 0.9 + i * 2.3));
					// The pulse runs from 0 to 1, so the diamond's half-height grows from 2s to 6s
					// and its half-width is 0.6 of that.
					float r = (2f + pulse * 4f) * s;
					p.setColor((int) (alpha * (0.25 + 0.75 * pulse)) << 24
						| ((i % 2 == 0 ? Palette.accent() : Palette.accent2()) & 0x00FFFFFF));
					path.reset();
					path.moveTo(x, y - r);
					path.lineTo(x + r * 0.6f, y);
					path.lineTo(x, y + r);
					path.lineTo(x - r * 0.6f, y);
					path.close();
					c.drawPath(path, p);
				}
				return true;
			// beams: slow slanted light shafts from above
			case Palette.NEON:
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(1.4f * s);
				for (int i = 0; i < 6; i++) {
					// x sweeps from -0.2w to 1.2w so each beam enters and leaves off-screen; the
					// line then slants left by 0.3h over the full height.
					float x = w * (-0.2f + frac(i * 0.2 + t * 0.03) * 1.4f);
					p.setColor(alpha << 24 | ((i % 2 == 0 ? Palette.accent() : Palette.accent2())
						& 0x00FFFFFF));
					c.drawLine(x, 0, x - h * 0.3f, h, p);
				}
				p.setStyle(Paint.Style.FILL);
				return true;
			// gears: the theme motif
			case Palette.GEARS: {
				// The four gears differ in size and tooth count, and their rotation rates in
				// degrees per second alternate direction, so neighbouring gears appear to mesh.
				AmbientBackdrop.gear(c, p, w * 0.84f, h * 0.16f, w * 0.15f, 12, (float) (t * 6), alpha);
				AmbientBackdrop.gear(c, p, w * 0.66f, h * 0.29f, w * 0.09f, 8, (float) (-t * 9 + 11), alpha);
				AmbientBackdrop.gear(c, p, w * 0.12f, h * 0.78f, w * 0.19f, 14, (float) (t * 4), alpha);
				AmbientBackdrop.gear(c, p, w * 0.34f, h * 0.90f, w * 0.10f, 9, (float) (-t * 7), alpha);
				return true;
			}
			default:
				return false;
		}
	}
}
