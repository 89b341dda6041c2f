/*
 * A non-interactive View that draws an ambient animation as an overlay, with frames driven by a
 * main-looper Handler every 125 ms. sync() is the single on/off decision: the loop runs only while
 * the view is attached, shown and focused, its window is visible, and system animations are
 * enabled. The attach, focus and visibility callbacks all route into sync(). run() rechecks the
 * conditions on every frame, invalidates and reposts itself. onDraw uses the time since the loop
 * began to place either a themed style (dark only) or the default bubbles.
 */
package eg.shifti.local;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

/** Animated overlay view; it runs only while shown, focused and with animations enabled. */
public final class AmbientOverlay extends View implements Runnable {
	private static final int FRAME_MS = 125;
	private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final boolean dark;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long begun;
	private boolean running, attached;

	public AmbientOverlay(Context c, boolean dark) {
		super(c);
		this.dark = dark;
		setClickable(false);
		setFocusable(false);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		setWillNotDraw(false);
	}

	private boolean allowed() {
		// On O and later the framework reports whether animators are enabled; earlier versions
		// read the global animator duration scale, and a missing setting counts as 1 (enabled).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return ValueAnimator.areAnimatorsEnabled();
		return Settings.Global.getFloat(getContext().getContentResolver(),
			Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
	}

	private void sync() {
		boolean want = attached && isShown() && hasWindowFocus() && getWindowVisibility() == VISIBLE && allowed();
		// Only a stopped loop restarts, so repeated sync calls while running neither reset begun
		// nor post a second callback chain.
		if (want && !running) {
			running = true;
			begun = SystemClock.uptimeMillis();
			handler.post(this);
		} else if (!want) {
			running = false;
			handler.removeCallbacks(this);
		}
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		// The check is posted to the view's own queue so sync runs after the attach callback has
		// returned rather than inside it.
		post(new Runnable() { public void run() { sync(); } });
	}
	@Override protected void onDetachedFromWindow() {
		attached = false;
		running = false;
		handler.removeCallbacks(this);
		super.onDetachedFromWindow();
	}
	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		sync();
	}
	@Override protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// The handler field is assigned only after the View constructor returns, so this guard
		// skips calls that arrive before field initialization.
		if (handler != null) sync();
	}
	@Override public void run() {
		if (!running) return;
		// When any condition lapses between frames, sync() stops the loop and removes pending
		// callbacks instead of posting another frame.
		if (!attached || !isShown() || !hasWindowFocus() || !allowed()) { sync(); return; }
		invalidate();
		handler.postDelayed(this, FRAME_MS);
	}
	@Override protected void onDraw(Canvas c) {
		super.onDraw(c);
		float w = getWidth(), h = getHeight();
		if (w <= 0 || h <= 0) return;
		double t = (SystemClock.uptimeMillis() - begun) / 1000.0;
		// an active themed style draws instead of the default field below
		if (dark && AmbientStyle.draw(c, p, w, h, t, getResources().getDisplayMetrics().density, 64)) return;
		for (int i = 0; i < 6; i++) {
			float x = w * (0.09f + i * 0.164f) + (float) Math.sin(t * 0.30 + i) * w * 0.035f;
			// At 0.035 per second a bubble takes about 28.6 s to rise the full height before
			// wrapping back to the bottom.
			float y = h * (float) (1.0 - ((t * 0.035 + i * 0.173) % 1.0));
			float r = w * (0.023f + (i % 3) * 0.012f);
			p.setStyle(Paint.Style.FILL);
			p.setColor(dark ? Palette.fill(26) : 0x193E8CA6);
			c.drawCircle(x, y, r, p);
			p.setStyle(Paint.Style.STROKE);
			// The outline width is one density unit, so it stays about one dp thick on any screen.
			p.setStrokeWidth(getResources().getDisplayMetrics().density);
			p.setColor(dark ? Palette.fill(102) : 0x555282AC);
			c.drawCircle(x, y, r, p);
		}
		p.setStyle(Paint.Style.FILL);
		for (int i = 0; i < 2; i++) {
			// The alpha swings between 18 and 54 and is packed over a fixed RGB, so these two dots
			// ignore the palette.
			int a = 18 + (int) ((Math.sin(t * 0.9 + i) + 1.0) * 18);
			p.setColor((a << 24) | 0x008FFFEA);
			c.drawCircle(w * (0.20f + i * 0.62f), h * (0.23f + i * 0.51f), 2f * getResources().getDisplayMetrics().density, p);
		}
	}
	@Override public boolean onTouchEvent(MotionEvent event) { return false; }
}
