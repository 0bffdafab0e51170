/*
 * A vertical LinearLayout holding a StatusButton above a TextView label. The image, state and
 * click methods forward to the button, and the text methods go to the label, so callers use it
 * like one StatusButton with a caption. Both children are created in init from the context saved
 * by the constructors.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrara.browser.utils.MLog;

/**
 * A StatusButton with a text label below it.
 */

public class StatusComboWidget extends LinearLayout {

    StatusButton sb;
    TextView sl;
    Context _ctx;
    static final String TAG = "StatusComboWidget";

    public StatusComboWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be stored before init, because init builds the children from it.
        _ctx = context;
        init();
    }

    public StatusComboWidget(Context context) {
        super(context);
        _ctx = context;
        init();
    }

    public void setStatus(StatusButton.STATUS status) {
        sb.setStatus(status);
    }

    public void unhighlight() {
        sb.unhighlight();
    }

    public void highlight() {
        sb.highlight();
    }

    /**
     * Only the button changes; super is not called, so the layout and the label keep their own
     * enabled state.
     */
    public void setEnabled(boolean enabled) {
        sb.setEnabled(enabled);
    }

    public void setHighlighted(int n) {
        sb.setHighlighted(n);
    }

    public void setHighlighted() {
        sb.setHighlighted();
    }

    public void setImage(Drawable image) {
        sb.setImage(image);
    }

    public void setPressedImage(Drawable image) {
        sb.setPressedImage(image);
    }

    public void setHighlightImage(Drawable image) {
        sb.setHighlightImage(image);
    }

    public void setDisabledImage(Drawable image) {
        sb.setDisabledImage(image);
    }

    public void setText(String s) {
        sl.setText(s);
    }

    public void setTextColor(int color) {
        sl.setTextColor(color);
    }

    public void setTextSize(float size) {
        sl.setTextSize(size);
    }

    /**
     * The listener goes to the button, so taps on the label do not fire it.
     */
    public void setOnClickListener(View.OnClickListener clicker) {
        sb.setOnClickListener(clicker);
    }

    /**
     * The button wraps its content, while the label fills the width and centres its text under the
     * button.
     */
    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lpc.gravity = Gravity.CENTER_HORIZONTAL;

        sb = new StatusButton(_ctx);
        sl = new TextView(_ctx);
        sl.setTextSize(10);

        sb.setLayoutParams(lp);
        sl.setLayoutParams(lpc);
        sl.setGravity(Gravity.CENTER_HORIZONTAL);

        addView(sb);
        addView(sl);

        MLog.disable(TAG);
    }

}
