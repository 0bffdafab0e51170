/*
 * A TextView that shows a number wrapped in parentheses.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Displays a notification count in parentheses, e.g. "(3)".
 */
public class StatusText extends TextView {

        public StatusText(Context context, AttributeSet attrs, int defStyle) {
                super(context, attrs, defStyle);
        }

        public StatusText(Context context, AttributeSet attrs) {
                super(context, attrs);
        }

        public StatusText(Context context) {
                super(context);
        }

        /**
         * The number is formatted as it is, so 3 gives "(3)" and -1 gives "(-1)".
         */
        public void setStatusText(int n)
        {
                super.setText("(" + n + ")");
        }
}
