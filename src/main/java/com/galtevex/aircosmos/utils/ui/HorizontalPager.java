/*
 * Keeps at most three pages in a row, each as wide as the pager, at x = (screen - _first) * width,
 * and moves between them by scrolling the pager itself. onInterceptTouchEvent and onTouchEvent
 * decide when a horizontal drag starts and follow it. On release, snapTo picks the target screen,
 * reports the change to the listener and rebuilds the neighbour set through fillPages. A Scroller
 * then animates the scroll, advanced frame by frame in computeScroll. setNbChild must come before
 * setOnScreenSwitchListener, which is the call that builds the first pages.
 */
package com.galtevex.aircosmos.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side, one screen wide each, swiped horizontally. Pages are built through the
 * listener's getView: the shown one and its two neighbours, so a swipe always finds the next page
 * ready. A drag past half a page, or a fling, switches to the neighbour in that direction.
 */
public class HorizontalPager extends ViewGroup {

    public interface OnScreenSwitchListener {
        /**
         * The page that was shown has been left.
         */
        void onExitView(int screen, View view);

        /**
         * The page is now the shown one; also called for the initial page.
         */
        void onDisplayView(int screen, View view);

        /**
         * Builds the page of this screen; convertView is a page no longer kept, or null.
         */
        View getView(int screen, View convertView);
    }

    /**
     * Length of the snap animation, in milliseconds.
     */
    private static final int SNAP_DURATION = 300;
    /**
     * Fling speed, in dp per second, above which a release moves one page whatever the position;
     * the constructor converts it to pixels.
     */
    private static final int SNAP_VELOCITY_DP = 600;

    private OnScreenSwitchListener _listener;
    /**
     * Index of the leftmost screen; scroll offsets are counted from it.
     */
    private int _first;
    /**
     * Number of screens; at 0 no page is built and touch events are ignored.
     */
    private int _count;
    /**
     * The shown screen, kept within _first.._first + _count - 1 once a listener is set.
     */
    private int _current;
    /**
     * The built pages, keyed by screen index.
     */
    private final SparseArray<View> _pages = new SparseArray<View>();
    private final Scroller _scroller;
    private VelocityTracker _velocityTracker;
    private final int _touchSlop;
    private final int _snapVelocity;
    /**
     * Start of the gesture; it is used to tell a horizontal move from a vertical one.
     */
    private float _downX;
    private float _downY;
    /**
     * x of the last handled move, so each move scrolls only by its own delta.
     */
    private float _lastX;
    /**
     * True while the finger drives the scroll; it stops onLayout from resetting the scroll
     * position.
     */
    private boolean _dragging;

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        _scroller = new Scroller(context);
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        _snapVelocity = Math.round(SNAP_VELOCITY_DP * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Screens are numbered first to first + count - 1. Takes effect with the next
     * setOnScreenSwitchListener.
     */
    public void setNbChild(int first, int count) {
        _first = first;
        _count = count;
    }

    /**
     * Drops any page built before, then builds and shows initialScreen.
     */
    public void setOnScreenSwitchListener(OnScreenSwitchListener listener, int initialScreen) {
        _listener = listener;
        // Stops any snap in progress, so it cannot scroll over the new pages.
        _scroller.abortAnimation();
        _pages.clear();
        removeAllViews();
        if (_count > 0) {
            // Clamps initialScreen into range: with first 5 and count 3, an initial 9 gives 7 and
            // an initial 2 gives 5.
            _current = Math.max(_first, Math.min(_first + _count - 1, initialScreen));
            fillPages();
            // Before the first layout getWidth is 0, so this offset is 0; onLayout scrolls again
            // once the width is known.
            scrollTo(offsetOf(_current), 0);
            _listener.onDisplayView(_current, _pages.get(_current));
        }
    }

    private int offsetOf(int screen) {
        return (screen - _first) * getWidth();
    }

    /**
     * Keeps the pages of the current screen and its neighbours, building the missing ones.
     */
    private void fillPages() {
        // Only the last page dropped in this pass is offered for reuse; any other dropped pages
        // are let go.
        View recycled = null;
        // Walks backwards because removeAt shifts the later entries down.
        for (int k = _pages.size() - 1; k >= 0; k--) {
            if (Math.abs(_pages.keyAt(k) - _current) > 1) {
                recycled = _pages.valueAt(k);
                removeView(recycled);
                _pages.removeAt(k);
            }
        }
        // Builds current - 1 through current + 1, cut at both ends of the range. With first 5,
        // count 3 and current 5, only 5 and 6 are built. The recycled view goes to the first page
        // built, and null to the rest.
        int last = Math.min(_first + _count - 1, _current + 1);
        for (int screen = Math.max(_first, _current - 1); screen <= last; screen++) {
            if (_pages.get(screen) == null) {
                View page = _listener.getView(screen, recycled);
                recycled = null;
                _pages.put(screen, page);
                addView(page);
            }
        }
    }

    private void snapTo(int screen) {
        // Limits the target to one screen on either side of the current one and to the valid
        // range; from current 6 in 5..9, a request for 9 becomes 7.
        screen = Math.max(Math.max(_first, _current - 1), Math.min(Math.min(_first + _count - 1, _current + 1), screen));
        if (screen != _current) {
            int previous = _current;
            _current = screen;
            // onExitView runs before fillPages, and the page left is a neighbour of the new
            // current, so it is still in _pages when reported.
            _listener.onExitView(previous, _pages.get(previous));
            fillPages();
            _listener.onDisplayView(_current, _pages.get(_current));
        }
        // This runs even when the screen is unchanged, and then slides the pages back to the
        // current one.
        _scroller.startScroll(getScrollX(), 0, offsetOf(_current) - getScrollX(), 0, SNAP_DURATION);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every child is measured to exactly the pager's own size, whatever its layout params.
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int k = 0; k < _pages.size(); k++) {
            // Pages are placed by screen index, not by child order, so a recycled view re-added at
            // the end still lands in its own slot.
            int left = (_pages.keyAt(k) - _first) * width;
            _pages.valueAt(k).layout(left, 0, left + width, b - t);
        }
        // Re-aligns the scroll after a size change, but not while a drag or a snap controls the
        // scroll position.
        if (_count > 0 && !_dragging && _scroller.isFinished()) {
            scrollTo(offsetOf(_current), 0);
        }
    }

    @Override
    public void computeScroll() {
        // Each frame of a snap moves the scroll one step and asks for another frame, until the
        // Scroller ends.
        if (_scroller.computeScrollOffset()) {
            scrollTo(_scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (_count == 0) {
            return false;
        }
        // The intercepted events are tracked too, so the fling velocity covers the whole gesture.
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            _downX = _lastX = ev.getX();
            _downY = ev.getY();
            // A page still sliding is caught by the finger
            if (!_scroller.isFinished()) {
                _scroller.abortAnimation();
                _dragging = true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = Math.abs(ev.getX() - _downX);
            // The drag is taken only when horizontal travel passes the touch slop and exceeds
            // vertical travel. Returning true then takes the rest of the gesture from the child
            // page.
            if (!_dragging && dx > _touchSlop && dx > Math.abs(ev.getY() - _downY)) {
                _dragging = true;
                // Reset here so the first scroll starts from this point and does not jump by the
                // slop distance.
                _lastX = ev.getX();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            endDrag();
            break;
        }
        return _dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (_count == 0) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            _downX = _lastX = ev.getX();
            _downY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            // On this path no child took the touch, so the gesture arrives here directly and no
            // vertical check is made.
            if (!_dragging && Math.abs(ev.getX() - _downX) > _touchSlop) {
                _dragging = true;
                _lastX = ev.getX();
            }
            if (_dragging) {
                // The drag reaches no further than the neighbour pages
                int min = offsetOf(Math.max(_first, _current - 1));
                int max = offsetOf(Math.min(_first + _count - 1, _current + 1));
                // When the finger moves right, x grows and the scroll value falls, which reveals
                // the page on the left.
                int x = getScrollX() + Math.round(_lastX - ev.getX());
                scrollTo(Math.max(min, Math.min(max, x)), 0);
                _lastX = ev.getX();
            }
            break;
        case MotionEvent.ACTION_UP:
            if (_dragging) {
                // Velocity in pixels per second, the same unit as _snapVelocity.
                _velocityTracker.computeCurrentVelocity(1000);
                float velocity = _velocityTracker.getXVelocity();
                // A positive velocity means the finger moved right, so the left neighbour is
                // chosen; at density 2 this takes more than 1200 px/s.
                if (velocity > _snapVelocity) {
                    snapTo(_current - 1);
                } else if (velocity < -_snapVelocity) {
                    snapTo(_current + 1);
                } else {
                    // Otherwise the page nearest to the scroll position wins: with width 1000,
                    // first 0 and scrollX 1600, round(1.6) gives screen 2, which snapTo then
                    // clamps to a neighbour.
                    snapTo(_first + Math.round((float) getScrollX() / getWidth()));
                }
            }
            endDrag();
            break;
        case MotionEvent.ACTION_CANCEL:
            if (_dragging) {
                // A cancelled drag slides back to the current page.
                snapTo(_current);
            }
            endDrag();
            break;
        }
        // The pager always consumes the event, so it keeps receiving the rest of any gesture that
        // reaches it.
        return true;
    }

    private void trackVelocity(MotionEvent ev) {
        if (_velocityTracker == null) {
            _velocityTracker = VelocityTracker.obtain();
        }
        _velocityTracker.addMovement(ev);
    }

    /**
     * Runs at the end of each gesture; the tracker is recycled here and obtained again on the next
     * event.
     */
    private void endDrag() {
        _dragging = false;
        if (_velocityTracker != null) {
            _velocityTracker.recycle();
            _velocityTracker = null;
        }
    }
}
