/*
 * Turns the gallery's gesture callbacks into button events by hit-testing its page children
 * itself. A tap finds the button under the finger and passes it to the click listener; otherwise
 * the stock gallery handles the tap. A long press gives haptic feedback and calls the button's own
 * long-click listener. destroy drops the listener and the adapter.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * android.widget.Gallery of toolbar pages, each a ViewGroup of buttons. A tap hands the tapped
 * button to the click listener; a long press calls the pressed button's HLTouchText
 * LongClickListener.
 */
public class Gallery extends android.widget.Gallery {
    private View.OnClickListener clickListener;

    public Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClickListener(View.OnClickListener l) {
        clickListener = l;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // When nothing is hit or no listener is set, the tap goes to the stock gallery behaviour.
        View button = buttonAt(e);
        if (button != null && clickListener != null) {
            clickListener.onClick(button);
            return true;
        }
        return super.onSingleTapUp(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        View button = buttonAt(e);
        // A long press is handled only for an HLTouchText that has a long-click listener; other
        // views get nothing.
        if (button instanceof HLTouchText && ((HLTouchText) button).getLongClickListener() != null) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            ((HLTouchText) button).getLongClickListener().onLongClick();
        }
    }

    /** The visible button, a child of a page, under the event; null if none. */
    private View buttonAt(MotionEvent e) {
        int x = (int) e.getX(), y = (int) e.getY();
        // Children are checked from last to first, so when pages overlap the one added last wins.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View page = getChildAt(i);
            if (!(page instanceof ViewGroup) || !contains(page, x, y)) continue;
            ViewGroup buttons = (ViewGroup) page;
            // Converts to the page's own coordinates: x 500 on a page whose left is 480 and
            // scrollX is 0 gives px 20.
            int px = x - page.getLeft() + page.getScrollX(), py = y - page.getTop() + page.getScrollY();
            for (int j = buttons.getChildCount() - 1; j >= 0; j--) {
                View b = buttons.getChildAt(j);
                if (b.getVisibility() == VISIBLE && contains(b, px, py)) return b;
            }
        }
        return null;
    }

    private static boolean contains(View v, int x, int y) {
        return x >= v.getLeft() && x < v.getRight() && y >= v.getTop() && y < v.getBottom();
    }

    /**
     * Clears the listener and adapter so the gallery no longer holds pages or callbacks.
     */
    public void destroy() {
        clickListener = null;
        setOnItemSelectedListener(null);
        setAdapter(null);
    }
}
