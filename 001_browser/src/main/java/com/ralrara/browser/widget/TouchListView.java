package com.ralrara.browser.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ralrara.browser.toolbar.ResourceMappings;

/**
 * ListView whose rows are reordered by dragging their grabber view. A touch that starts on a
 * row's grabber lifts an image of the row that follows the finger and opens a gap where the row
 * would land. DragListener.drag(from, to) is told the start (to == from) and each new target;
 * DropListener.drop(from, to) on release (to == from when cancelled). The adapter moves the data.
 */
public class TouchListView extends ListView {
    public interface DragListener {
        void drag(int from, int to);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    private DragListener dragListener;
    private DropListener dropListener;
    private int grabberId = View.NO_ID;
    private int normalHeight, expandedHeight;
    private final Paint dragPaint = new Paint();
    private Bitmap dragImage;
    private int dragLeft, dragOffset, dragY, gap;
    /** Position of the dragged row, -1 when no drag is on. */
    private int from = -1, to;

    public TouchListView(Context context, int grabberId) {
        super(context);
        this.grabberId = grabberId;
        dragPaint.setColor(0);
    }

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceMappings.styleable.TouchListView);
        normalHeight = a.getDimensionPixelSize(ResourceMappings.styleable.TouchListView_normal_height, 0);
        expandedHeight = a.getDimensionPixelSize(ResourceMappings.styleable.TouchListView_expanded_height, 0);
        grabberId = a.getResourceId(ResourceMappings.styleable.TouchListView_grabber, View.NO_ID);
        dragPaint.setColor(a.getColor(ResourceMappings.styleable.TouchListView_dragndrop_background, 0));
        a.recycle();
    }

    public void setDragListener(DragListener l) {
        dragListener = l;
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean startDrag(int x, int y) {
        int pos = pointToPosition(x, y);
        if (pos == INVALID_POSITION || grabberId == View.NO_ID) return false;
        View row = getChildAt(pos - getFirstVisiblePosition());
        View grabber = row.findViewById(grabberId);
        if (grabber == null || row.getWidth() == 0 || row.getHeight() == 0) return false;
        Rect r = new Rect();
        grabber.getDrawingRect(r);
        offsetDescendantRectToMyCoords(grabber, r);
        if (!r.contains(x, y)) return false;
        dragImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragImage));
        dragLeft = row.getLeft();
        dragOffset = y - row.getTop();
        dragY = y;
        // The gap a row opens when expanded from its normal height; else the dragged row's height.
        gap = expandedHeight > normalHeight ? expandedHeight - normalHeight : row.getHeight();
        from = to = pos;
        if (dragListener != null) dragListener.drag(from, to);
        invalidate();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (from < 0) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragY = (int) ev.getY();
                int h = getHeight();
                if (dragY < h / 6) scrollListBy(-h / 12);
                else if (dragY > h * 5 / 6) scrollListBy(h / 12);
                int target = positionAt(dragY);
                if (target != to) {
                    to = target;
                    if (dragListener != null) dragListener.drag(from, to);
                }
                shiftRows();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int f = from, t = ev.getActionMasked() == MotionEvent.ACTION_UP ? to : from;
                from = -1;
                dragImage = null;
                shiftRows();
                invalidate();
                if (dropListener != null) dropListener.drop(f, t);
                break;
        }
        return true;
    }

    /** Position of the row whose laid-out slot holds y; the first or last shown row beyond them. */
    private int positionAt(int y) {
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            if (y < getChildAt(i).getBottom()) return getFirstVisiblePosition() + i;
        }
        return getFirstVisiblePosition() + n - 1;
    }

    /** Moves the rows at and after the landing place down by the gap; all back when no drag is on. */
    private void shiftRows() {
        int first = getFirstVisiblePosition();
        int landing = to > from ? to + 1 : to;
        for (int i = 0; i < getChildCount(); i++) {
            int p = first + i;
            getChildAt(i).setTranslationY(from >= 0 && to != from && p >= landing ? gap : 0);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        shiftRows();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragImage != null) {
            int top = dragY - dragOffset;
            canvas.drawRect(dragLeft, top, dragLeft + dragImage.getWidth(), top + dragImage.getHeight(), dragPaint);
            canvas.drawBitmap(dragImage, dragLeft, top, null);
        }
    }
}
