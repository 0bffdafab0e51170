/*
 * A horizontal row of image views, one per page, each padded by 2 dip; setTotal grows or shrinks
 * the row and setSelected repaints every dot.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrara.browser.toolbar.ResourceMappings;
import com.ralrara.browser.utils.DisplayUtils;

/**
 * Page indicator: one dot per page in a row, the selected page's dot on.
 */
public class Dots extends LinearLayout {
    public Dots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Surplus dots are removed from the end; new dots start off, so call setSelected again after a
     * change.
     */
    public void setTotal(int total) {
        while (getChildCount() > total) removeViewAt(getChildCount() - 1);
        int pad = DisplayUtils.dip(getContext(), 2);
        while (getChildCount() < total) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(pad, pad, pad, pad);
            dot.setImageResource(ResourceMappings.drawable.off_dot);
            addView(dot);
        }
    }

    /**
     * An index outside 0 to count - 1 turns every dot off.
     */
    public void setSelected(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(
                    i == index ? ResourceMappings.drawable.on_dot : ResourceMappings.drawable.off_dot);
        }
    }
}
