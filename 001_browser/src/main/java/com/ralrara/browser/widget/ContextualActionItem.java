/*
 * A plain holder whose three fields are filled by setters and read directly by ContextualAction; a
 * null listener leaves its row without a click handler.
 */
package com.ralrara.browser.widget;

import android.graphics.drawable.Drawable;

/**
 * One icon-and-title entry of a ContextualAction; read when it is added.
 */
public class ContextualActionItem {
    public interface OnActionItemClickListener {
        void onItemClick();
    }

    String title;
    Drawable icon;
    OnActionItemClickListener listener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }
}
