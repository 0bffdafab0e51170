/*
 * Checks, under Robolectric, that TouchListView reorders rows only through the grabber. Four 50px
 * rows fill y 0–200 of a 400px-high list, and the drag and drop listeners append their from and to
 * rows to one shared log. Three gestures run in turn: a full drag from row 0 that ends below the
 * rows, a touch outside the grabber, and a drag from row 1 that is cancelled.
 */
package com.ralrara.browser.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchListViewTest {
    /**
     * The same id is set on every row's grabber view and passed to TouchListView, which ties the
     * drag handle to the list.
     */
    private static final int GRABBER = 0x7f0f0001;
    private final List<String> calls = new ArrayList<String>();

    /**
     * Rows are 50px high with a 50px grabber at the left. Only a touch starting on a grabber drags;
     * the target never passes the last row; a cancel drops the row where it was.
     */
    @Test
    public void draggingTheGrabberReportsTargetsAndDrop() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TouchListView list = new TouchListView(activity, GRABBER);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return 4; }
            public Object getItem(int position) { return position; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(parent.getContext());
                // A fixed 50px height puts row n at y 50n to 50n+50, and the expected targets
                // below rely on this.
                row.setLayoutParams(new AbsListView.LayoutParams(400, 50));
                View grabber = new View(parent.getContext());
                grabber.setId(GRABBER);
                row.addView(grabber, new LinearLayout.LayoutParams(50, 50));
                return row;
            }
        });
        list.setDragListener(new TouchListView.DragListener() {
            public void drag(int from, int to) { calls.add("drag " + from + ">" + to); }
        });
        list.setDropListener(new TouchListView.DropListener() {
            public void drop(int from, int to) { calls.add("drop " + from + ">" + to); }
        });
        activity.setContentView(list, new ViewGroup.LayoutParams(400, 400));
        shadowOf(Looper.getMainLooper()).idle();

        touch(list, MotionEvent.ACTION_DOWN, 25, 25);
        touch(list, MotionEvent.ACTION_MOVE, 25, 125);
        // y=390 lies below the last row's bottom at 200, so the target must stay at 3 rather than
        // go past it.
        touch(list, MotionEvent.ACTION_MOVE, 25, 390);
        touch(list, MotionEvent.ACTION_UP, 25, 390);
        // 0>0 is the starting row, 0>2 comes from y=125 inside row 2 (100–150), and 0>3 from the
        // clamped y=390; the up drops at the last target.
        assertEquals("[drag 0>0, drag 0>2, drag 0>3, drop 0>3]", calls.toString());

        calls.clear();
        // x=200 is inside row 0 but outside its 50px grabber, so neither listener may fire even
        // though the finger moves 150px.
        touch(list, MotionEvent.ACTION_DOWN, 200, 25);
        touch(list, MotionEvent.ACTION_MOVE, 200, 175);
        touch(list, MotionEvent.ACTION_UP, 200, 175);
        assertEquals("[]", calls.toString());

        touch(list, MotionEvent.ACTION_DOWN, 25, 75);
        touch(list, MotionEvent.ACTION_MOVE, 25, 175);
        // Row 1 (y 50–100) is dragged to y=175 in row 3, but the cancel drops it back at 1 instead
        // of at the last target.
        touch(list, MotionEvent.ACTION_CANCEL, 25, 175);
        assertEquals("[drag 1>1, drag 1>3, drop 1>1]", calls.toString());
    }

    /**
     * Each event gets a down time equal to its event time. x and y are in the list's own
     * coordinates because the event goes directly to the view.
     */
    private static void touch(View v, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
