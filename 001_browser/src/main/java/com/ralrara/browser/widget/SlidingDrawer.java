package com.ralrara.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * android.widget.SlidingDrawer that also tells whether the user showed or hid it by dragging or
 * by tapping the handle, tells when it is first laid out after being attached, and ends every
 * close in the overridable closeDrawer().
 */
public class SlidingDrawer extends android.widget.SlidingDrawer {
    public interface OnManualActionListener {
        void onShowByDrag();
        void onShowByClick();
        void onHideByDrag();
        void onHideByClick();
    }

    public interface OnAttachListener {
        void onAttached();
    }

    private static final int NONE = 0, CLICK = 1, DRAG = 2;
    private OnDrawerOpenListener openListener;
    private OnDrawerCloseListener closeListener;
    private OnManualActionListener manualListener;
    private OnAttachListener attachListener;
    /** How the user's last touch on the handle ended; reported when the drawer then opens or closes. */
    private int manual = NONE;
    private boolean dragged;
    private float downX, downY;
    private boolean attachPending;
    private final int touchSlop;

    private final Runnable notifyAttached = new Runnable() {
        public void run() {
            if (attachListener != null) attachListener.onAttached();
        }
    };

    public SlidingDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        super.setOnDrawerOpenListener(new OnDrawerOpenListener() {
            public void onDrawerOpened() {
                int m = manual;
                manual = NONE;
                if (manualListener != null && m != NONE) {
                    if (m == DRAG) manualListener.onShowByDrag(); else manualListener.onShowByClick();
                }
                if (openListener != null) openListener.onDrawerOpened();
            }
        });
        super.setOnDrawerCloseListener(new OnDrawerCloseListener() {
            public void onDrawerClosed() {
                closeDrawer();
            }
        });
    }

    /** Runs once the drawer has closed, after the animation or at once from close(). */
    protected void closeDrawer() {
        int m = manual;
        manual = NONE;
        if (manualListener != null && m != NONE) {
            if (m == DRAG) manualListener.onHideByDrag(); else manualListener.onHideByClick();
        }
        if (closeListener != null) closeListener.onDrawerClosed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragged = false;
                manual = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    dragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Still tracking the handle here, so the drawer now moves by the user's hand.
                if (isMoving()) manual = dragged ? DRAG : CLICK;
                break;
        }
        return super.onTouchEvent(ev);
    }

    // Moves made by code are not the user's, even after a drag that snapped back.
    @Override
    public void open() {
        manual = NONE;
        super.open();
    }

    @Override
    public void close() {
        manual = NONE;
        super.close();
    }

    @Override
    public void animateOpen() {
        manual = NONE;
        super.animateOpen();
    }

    @Override
    public void animateClose() {
        manual = NONE;
        super.animateClose();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachPending = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Posted so the listener sees the measured content and may change other layouts.
        if (attachPending) {
            attachPending = false;
            post(notifyAttached);
        }
    }

    @Override
    public void setOnDrawerOpenListener(OnDrawerOpenListener l) {
        openListener = l;
    }

    @Override
    public void setOnDrawerCloseListener(OnDrawerCloseListener l) {
        closeListener = l;
    }

    public void setOnManualActionListener(OnManualActionListener l) {
        manualListener = l;
    }

    public void setOnAttachListener(OnAttachListener l) {
        attachListener = l;
    }

    public void destroy() {
        removeCallbacks(notifyAttached);
        openListener = null;
        closeListener = null;
        manualListener = null;
        attachListener = null;
    }
}
