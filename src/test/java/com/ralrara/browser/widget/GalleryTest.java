/*
 * Checks, under Robolectric, how the widget-package Gallery routes touches on one page that holds
 * two HLTouchText buttons side by side. A quick tap at x=300 must land on the right button and
 * reach the gallery's click listener. Holding at x=100 past the long-press timeout must fire only
 * the left button's long-click listener. The listeners write into local collections, which the
 * assertions then read.
 */
package com.ralrara.browser.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** A tap hands its button to the click listener; a long press calls that button's own listener only. */
    @Test
    public void tapAndLongPressReachTheButtonUnderTheFinger() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final List<String> longPressed = new ArrayList<String>();
        final LinearLayout page = new LinearLayout(activity);
        // The page is the gallery's only item and fills its whole 400x100 area, so touch
        // coordinates map straight onto the buttons.
        page.setLayoutParams(new android.widget.Gallery.LayoutParams(400, 100));
        HLTouchText[] buttons = new HLTouchText[2];
        for (int i = 0; i < 2; i++) {
            final String name = "button" + i;
            buttons[i] = new HLTouchText(activity);
            buttons[i].setLongClickListener(new HLTouchText.LongClickListener() {
                public void onLongClick() {
                    longPressed.add(name);
                }
            });
            // Width 0 with weight 1 splits the 400px page evenly: button0 covers x 0–200 and
            // button1 covers x 200–400.
            page.addView(buttons[i], new LinearLayout.LayoutParams(0, 100, 1));
        }
        Gallery gallery = new Gallery(activity, null);
        gallery.setAdapter(new BaseAdapter() {
            public int getCount() { return 1; }
            public Object getItem(int position) { return page; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) { return page; }
        });
        // A one-element array lets the anonymous listener store the view it receives; it stays
        // null if no click is delivered.
        final View[] clicked = new View[1];
        gallery.setClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicked[0] = v;
            }
        });
        activity.setContentView(gallery, new ViewGroup.LayoutParams(400, 100));
        // Runs the pending layout so the gallery, page and buttons have bounds before any event is
        // dispatched.
        shadowOf(Looper.getMainLooper()).idle();

        long down = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 50, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 300, 50, 0));
        assertSame(buttons[1], clicked[0]);
        assertEquals(0, longPressed.size());

        clicked[0] = null;
        down = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Advances the looper clock past the long-press timeout, so any callback delayed by that
        // timeout runs before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        gallery.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 50, 0));
        assertEquals("[button0]", longPressed.toString());
        // The long press must consume the gesture, so the up after it delivers no click.
        assertEquals(null, clicked[0]);
    }
}
