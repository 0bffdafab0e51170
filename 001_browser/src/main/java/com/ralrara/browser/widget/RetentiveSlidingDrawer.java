package com.ralrara.browser.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.ralrara.browser.utils.MLog;

import java.util.Date;

/**
 * Sliding drawer that remembers an open request made while it is closing
 * and reopens once it has closed.
 */
public final class RetentiveSlidingDrawer extends SlidingDrawer {
    private volatile boolean reopen;
    private volatile long last;
    private static final String TAG = "RetentiveSlidingDrawer";

    public RetentiveSlidingDrawer(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        MLog.enable(TAG);
    }

    public RetentiveSlidingDrawer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        MLog.enable(TAG);
    }

    /**
     * After closing, a pending open request no older than 2500 ms opens the drawer again. The flag
     * is cleared either way, so an older request is dropped.
     */
    protected void closeDrawer() {
        super.closeDrawer();
        if(reopen) {
            final long now = (new Date()).getTime();
            if(now - last <= 2500) { // reopen only if requested within the last 2.5 seconds
                super.animateOpen();
            }
            reopen = false;
        }
    }

    /**
     * While the drawer closes, the request is only recorded; repeated calls refresh its timestamp.
     * While it opens, the request is already being met.
     */
    public void animateOpen() {
        if(isMoving() && isOpened()) {
            reopen = true;
            last = (new Date()).getTime();
        } else
            super.animateOpen();
    }
}
