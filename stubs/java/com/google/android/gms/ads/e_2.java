/*
 * Stand-in for the ad library's ad view (obfuscated name kept). Ads are a service that is not
 * rebuilt here: once a request is loaded the view shows a plain grey bar with the word "Reklama"
 * in the size it was given.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public final class e_2 extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private d_2 size;
	private String unitId;
	private boolean loaded;
	private boolean paused;

	public e_2(Context context) {
		super(context);
	}

	/** Sets the ad size. */
	public void a(d_2 s) {
		size = s;
	}

	/** Sets the ad unit id. */
	public void a(String id) {
		unitId = id;
	}

	/** Loads an ad for the request: here the placeholder bar. */
	public void a(c_2 request) {
		loaded = unitId != null && size != null;
		requestLayout();
		invalidate();
	}

	/** Destroys the ad. */
	public void a() {
		loaded = false;
		invalidate();
	}

	/** Pauses the ad. */
	public void b() {
		paused = true;
	}

	/** Resumes the ad. */
	public void c() {
		paused = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int h = loaded ? (int) (size.height * density) : 0;
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!loaded) {
			return;
		}
		canvas.drawColor(paused ? Color.DKGRAY : Color.GRAY);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(getHeight() / 2f);
		canvas.drawText("Reklama", getWidth() / 2f, getHeight() * 0.7f, paint);
	}
}
