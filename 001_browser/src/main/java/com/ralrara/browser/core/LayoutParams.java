/*
 * Layout parameters for a non-focusable TYPE_PHONE overlay window that lets touches outside it
 * pass through. A start position is derived from an integer slot; the wider constructors then set
 * the real size and may replace x or y with explicit values or with sentinels resolved against the
 * default display.
 */
package com.ralrara.browser.core;

import android.graphics.PixelFormat;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

public class LayoutParams extends WindowManager.LayoutParams {
	
	public static final int LEFT = 0, CENTER = Integer.MIN_VALUE,
			RIGHT = Integer.MAX_VALUE, TOP = 0, BOTTOM = Integer.MAX_VALUE;

	/**
	 * Distinct from CENTER (MIN_VALUE), it tells the wider constructors to keep the slot-derived
	 * coordinate.
	 */
	public static final int AUTO_POSITION = Integer.MIN_VALUE + 1;

	public int minWidth;

	public int minHeight;

	public int maxWidth;

	public int maxHeight;

	public int threshold;

	private WindowManager mWindowManager;

	public LayoutParams(WindowManager wm, int position) {
		// Starts as a 200 square. The wider constructors overwrite width and height later, but x
		// and y have already been derived from this initial size.
		super(200, 200, TYPE_PHONE, FLAG_NOT_TOUCH_MODAL
				| FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
		this.mWindowManager = wm;
		this.setFocusFlag(false);
		this.flags &= ~FLAG_LAYOUT_NO_LIMITS;
		this.x = getX(position, this.width);
		this.y = getY(position, this.height);
		this.gravity = Gravity.LEFT | Gravity.TOP;
		this.threshold = 10;
		this.minWidth = 0;
		this.minHeight = 0;
		this.maxWidth = Integer.MAX_VALUE;
		this.maxHeight = Integer.MAX_VALUE;
	}

	public LayoutParams(WindowManager wm, int position, int width, int height) {
		this(wm, position);
		this.width = width;
		this.height = height;
	}

	public LayoutParams(WindowManager wm, int position, int width, int height,
			int x, int y) {
		this(wm, position, width, height);
		if (x != AUTO_POSITION) {
			this.x = x;
		}
		if (y != AUTO_POSITION) {
			this.y = y;
		}
		Display d = wm.getDefaultDisplay();
		int screenW = d.getWidth();
		int screenH = d.getHeight();
		// Sentinels are resolved with the final width and height; for example, a screen 480 wide,
		// width 200 and x CENTER give (480 - 200) / 2 = 140. LEFT and TOP are 0 and need no
		// resolving.
		if (this.x == RIGHT) {
			this.x = screenW - width;
		} else if (this.x == CENTER) {
			this.x = (screenW - width) / 2;
		}
		if (this.y == BOTTOM) {
			this.y = screenH - height;
		} else if (this.y == CENTER) {
			this.y = (screenH - height) / 2;
		}
	}

	public LayoutParams(WindowManager wm, int position, int width, int height,
			int x, int y, int minWidth, int minHeight) {
		this(wm, position, width, height, x, y);
		this.minWidth = minWidth;
		this.minHeight = minHeight;
	}

	public LayoutParams(WindowManager wm, int position, int width, int height,
			int x, int y, int minWidth, int minHeight, int threshold) {
		this(wm, position, width, height, x, y, minWidth, minHeight);
		this.threshold = threshold;
	}

	private int getX(int position, int width) {
		Display d = this.mWindowManager.getDefaultDisplay();
		int screenW = d.getWidth();
		// Staggers windows by slot: with a screen 480 wide and the initial width 200, slot 0 gives
		// 100 % 280 = 100 and slot 2 gives 300 % 280 = 20.
		return (100 * position + 100) % (screenW - width);
	}

	private int getY(int position, int height) {
		Display d = this.mWindowManager.getDefaultDisplay();
		int screenW = d.getWidth();
		int screenH = d.getHeight();
		// Uses the x already computed and the initial width of 200; for slot 0 on a 480 by 800
		// screen, (100 + 0 + 100) % 600 = 200.
		return (this.x + position * 100 * 200 / (screenW - this.width) + 100)
				% (screenH - height);
	}

	private void setFocusFlag(boolean focus) {
		if (focus) {
			// True toggles FLAG_NOT_FOCUSABLE; the constructor only passes false, which sets it.
			this.flags ^= FLAG_NOT_FOCUSABLE;
		} else {
			this.flags |= FLAG_NOT_FOCUSABLE;
		}
	}

}
