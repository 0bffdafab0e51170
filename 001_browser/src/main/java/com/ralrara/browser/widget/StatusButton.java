/*
 * An ImageView that shows a result count and moves through four looks: normal, disabled, pressed
 * and highlighted. setHighlighted(n) stores the count and switches to HIGHLIGHTED when n is above
 * 0, or to DISABLED otherwise. highlight and unhighlight then move between PRESSED and HIGHLIGHTED
 * while a count is present. onDraw writes the count near the bottom-right corner only in the
 * HIGHLIGHTED and PRESSED states. A touch shows the pressed image while held and restores the
 * earlier state when lifted.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralrara.browser.utils.MLog;

public class StatusButton extends ImageView implements View.OnTouchListener {
    static final String TAG = "StatusButton";
    private Paint _txtPaint;
    protected Drawable _image;
    protected Drawable _pressedImage;
    protected Drawable _disabledImage;
    private Drawable _highlightImage;
    /**
     * The result count; the DISABLED state resets it to 0, and highlight and unhighlight test it.
     */
    private int _n;
    private String _nResults;
    public static enum STATUS {
        NORMAL, DISABLED, PRESSED, HIGHLIGHTED
    }

    private STATUS _status = STATUS.NORMAL;
    STATUS _oldstatus;
    boolean _isHighlighted = false;

    int nrOffX = 16;
    int nrOffY = 6;

    public StatusButton(Context context) {
        super(context);
        init();
    }

    public StatusButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StatusButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setHighlightImage(Drawable image) {
        _highlightImage = image;
    }

    public void setImage(Drawable image) {
        _image = image;
        setImageDrawable(image);
        postInvalidate();
    }

    public void setPressedImage(Drawable image) {
        _pressedImage = image;
        postInvalidate();
    }

    public void setDisabledImage(Drawable image) {
        _disabledImage = image;
        postInvalidate();
    }

    /**
     * For example, with a count of 3 this returns to HIGHLIGHTED; with a count of 0 it goes to
     * DISABLED.
     */
    public void unhighlight() {
        MLog.i(TAG, "unhighlight");
        if (_n > 0) setStatus(STATUS.HIGHLIGHTED);
        else
            setStatus(STATUS.DISABLED);
    }

    /**
     * Does nothing when there is no count, so an empty button never looks pressed.
     */
    public void highlight() {
        MLog.i(TAG, "highlight");
        if (_n > 0) setStatus(STATUS.PRESSED);
    }

    /**
     * Swaps the image to the one stored for the new state. DISABLED also clears the count, so a
     * later highlight() has no effect until setHighlighted is called again.
     */
    public void setStatus(STATUS status) {
        MLog.i(TAG, "status: ", _status, " new status ", status);
        this._status = status;

        switch (status) {
            case NORMAL:
                setImageDrawable(_image);
                break;
            case DISABLED:
                setImageDrawable(_disabledImage);
                _n = 0;
                break;
            case PRESSED:
                setImageDrawable(_pressedImage);
                break;
            case HIGHLIGHTED:
                setImageDrawable(_highlightImage);
                break;
        }
    }

    public void setEnabled(boolean enabled) {
        _isHighlighted = false;
        super.setEnabled(enabled);
    }

    /**
     * setHighlighted(3) stores "3" and shows the highlight image. setHighlighted(0) switches to
     * DISABLED, and the old text stays stored but is not drawn.
     */
    public void setHighlighted(int n) {
        _n = n;
        if (n > 0) {
            _nResults = Integer.toString(n);
            setStatus(STATUS.HIGHLIGHTED);
        } else {
            setStatus(STATUS.DISABLED);
        }
    }

    /**
     * Re-applies the stored count, for example to bring the highlight back after a state change.
     */
    public void setHighlighted() {
        setHighlighted(_n);
    }

    /**
     * The count is drawn 16 px from the right and 6 px from the bottom, with its left edge at that
     * point.
     */
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draws the number of results on the button
        if (_status == STATUS.HIGHLIGHTED || _status == STATUS.PRESSED) {

            int w = getWidth();
            int h = getHeight();

            if (_nResults != null)
                canvas.drawText(_nResults, w - nrOffX, h - nrOffY, _txtPaint);

        }
    }

    /**
     * ACTION_DOWN remembers the current state before showing the pressed image, and ACTION_UP
     * restores that state through setStatus. Without a pressed image, touches change nothing, and
     * returning false keeps click handling working.
     */
    public boolean onTouch(View v, MotionEvent evt) {
        MLog.i(TAG, "touch handler");
        ImageView view = (ImageView) v;
        if (_pressedImage != null) {
            if (evt.getAction() == MotionEvent.ACTION_DOWN) {
                _oldstatus = _status;
                view.setImageDrawable(_pressedImage);
            } else if (evt.getAction() == MotionEvent.ACTION_UP) {
                setStatus(_oldstatus);
            }
        }
        return false;
    }

    private void init() {

        // paint for the result count
        _txtPaint = new Paint();
        _txtPaint.setAntiAlias(true);
        _txtPaint.setColor(Color.BLACK);
        _txtPaint.setTextSize(10);
        _txtPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // Keeps the drawable given in the layout as the normal image; with the one-argument
        // constructor this is usually null.
        _image = this.getDrawable();

        MLog.disable(TAG);
        setOnTouchListener(this);

    }

}
