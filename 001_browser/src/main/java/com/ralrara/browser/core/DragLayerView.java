/*
 * A view that strokes the left half of an oval, from 90 degrees sweeping 180, sized from the
 * screen's horizontal density, and tests whether an offset lies in a small square around the
 * origin.
 */
package com.ralrara.browser.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.ralrara.browser.utils.MLog;

public class DragLayerView extends View {

	private static final String TAG = DragLayerView.class.getName();

	public static final double RADIUS_IN_INCHES = 0.78;

	private final int radiusInPixels;

	private RectF rect;

	private Paint pathPaint;

	public DragLayerView(Context context) {
		super(context);
		MLog.enable(TAG);
		float xdpi = context.getResources().getDisplayMetrics().xdpi;
		// Converts 0.78 inches to pixels, rounded to nearest: at xdpi 160, 124.8 + 0.5 gives 125.
		this.radiusInPixels = (int) (xdpi * RADIUS_IN_INCHES + 0.5);
		MLog.i(TAG, "DragLayerView: xdpi: ", xdpi, " radiusInPixels: ",
				this.radiusInPixels);
		pathPaint = new Paint();
		rect = new RectF(10, 10, 2 * radiusInPixels, 2 * radiusInPixels);
	}

	public int getRadiusInPixels() {
		return this.radiusInPixels;
	}

	@Override
	protected void onDraw(Canvas c) {
		this.pathPaint.setStyle(Paint.Style.STROKE);
		this.pathPaint.setStrokeWidth(4);
		this.pathPaint.setColor(Color.BLACK);
		c.drawArc(this.rect, 90, 180, false, this.pathPaint);
	}

	/**
	 * Signs are folded, so a point is inside when both |x| and |y| are below radiusInPixels / 2
	 * with integer division; for radius 125 the limit is 62, so (-50, 30) is inside and (62, 0) is
	 * not.
	 */
	public boolean isInside(int x, int y) {
		if (y < 0)
			y = -y;
		if (x < 0)
			x = -x;
		return (x < radiusInPixels / 2 && y < radiusInPixels / 2);
	}
}
