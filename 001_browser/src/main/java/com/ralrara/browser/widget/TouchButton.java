/*
 * An ImageView that keeps normal, pressed and disabled drawables and swaps between them.
 * setEnabled picks the normal or disabled image, and the touch listener shows the pressed image
 * from ACTION_DOWN until ACTION_UP. At ACTION_UP it chooses again from the enabled flag.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Image button that shows a pressed image while touched and a disabled image when disabled.
 */

public class TouchButton extends ImageView implements View.OnTouchListener {

    protected Drawable _image;
    protected Drawable _pressedImage;
    protected Drawable _disabledImage;
    static final String TAG = TouchButton.class.getName();

    public TouchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TouchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TouchButton(Context context) {
        super(context);
        init();
    }

    public void setDrawables(Drawable image, Drawable pressed, Drawable disabled) {
        this._image = image;
        setImageDrawable(image);
        this._pressedImage = pressed;
        this._disabledImage = disabled;
        postInvalidate();
    }

    public void setImage(Drawable image) {
        this._image = image;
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

    private void init() {
        setOnTouchListener(this);
        // Keeps the drawable from the layout as the normal image, so a button inflated with a
        // source image works without setImage.
        _image = this.getDrawable();
    }

    /**
     * A missing drawable leaves the current image in place, and the image is swapped before the
     * enabled flag itself changes.
     */
    public void setEnabled(boolean enabled) {
        if(enabled) {
            if(_image != null)
                setImageDrawable(_image);
        } else {
            if(_disabledImage != null)
                setImageDrawable(_disabledImage);
        }
        super.setEnabled(enabled);
    }

    /**
     * Touch has no effect unless a pressed image is set. Returning false lets the click listener
     * still receive the gesture.
     */
    public boolean onTouch(View v, MotionEvent evt) {
        ImageView view = (ImageView) v;
        if (_pressedImage != null) {
            if (evt.getAction() == MotionEvent.ACTION_DOWN) {
                view.setImageDrawable(_pressedImage);
            } else if (evt.getAction() == MotionEvent.ACTION_UP) {
                if(view.isEnabled())
                    view.setImageDrawable(_image);
                else
                    view.setImageDrawable(_disabledImage);
            }
        }
        return false;
    }

}
