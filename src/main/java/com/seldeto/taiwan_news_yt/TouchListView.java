/*
 * Turns a touch that lands on a row's visible drag handle into a drag. onInterceptTouchEvent
 * records the row under the finger in dragFrom and claims the gesture. onTouchEvent then consumes
 * every following event and, on release, reports either a removal or a move to the row under the
 * finger. dragFrom is the only state the two methods share, and it is reset on every down, up and
 * cancel, so a touch outside a handle falls through to normal list scrolling and clicks.
 */
package com.seldeto.taiwan_news_yt;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows are dragged by their handle (id iconDrag): dropped on another row they move
 * there, dragged out past the right quarter they are removed.
 */
public class TouchListView extends ListView {

    /**
     * Receives the start and end list positions of a drag. It is called only when they differ, and
     * to is first clamped into the adapter's range.
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    /**
     * Row height in pixels, used to estimate the drop row when the finger is released where no row
     * is found. With 0 there is no estimate, and to stays INVALID_POSITION until the clamp turns
     * it into 0.
     */
    private int itemHeight;
    private int dragFrom = INVALID_POSITION;

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setItemHeight(int height) {
        itemHeight = height;
    }

    /** Rows span the list: their layout (channel_item) is shared with a grid cell, which wraps its content. */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        LayoutParams params = super.generateLayoutParams(attrs);
        params.width = LayoutParams.MATCH_PARENT;
        return params;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            dragFrom = INVALID_POSITION;
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            // pointToPosition gives an adapter position, while getChildAt indexes only the visible
            // children, hence the subtraction of the first visible position.
            View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            View handle = row == null ? null : row.findViewById(R.id.iconDrag);
            if (handle != null && handle.getVisibility() == VISIBLE) {
                Rect r = new Rect();
                handle.getDrawingRect(r);
                // The drawing rect is in the handle's own coordinates. Shifting it into the list's
                // coordinates lets it be compared with the event's x and y.
                offsetDescendantRectToMyCoords(handle, r);
                if (r.contains((int) ev.getX(), (int) ev.getY())) {
                    dragFrom = position;
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION) return super.onTouchEvent(ev);
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP) {
            int from = dragFrom;
            dragFrom = INVALID_POSITION;
            // A release beyond three quarters of the width removes the row; with a width of 800
            // that is any x above 600.
            if (ev.getX() > getWidth() * 3 / 4) {
                if (removeListener != null) removeListener.remove(from);
            } else {
                int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (to == INVALID_POSITION && itemHeight > 0) {
                    // Estimates the row from its height: first visible 10, y 250 and itemHeight
                    // 100 give row 12. The clamp below keeps the result inside 0..count-1.
                    to = getFirstVisiblePosition() + (int) ev.getY() / itemHeight;
                }
                to = Math.max(0, Math.min(to, getCount() - 1));
                if (to != from && dropListener != null) dropListener.drop(from, to);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            dragFrom = INVALID_POSITION;
        }
        // Returning true for every event of an active drag keeps the gesture here, so the list
        // neither scrolls nor clicks meanwhile.
        return true;
    }
}
