// Stand-in for SmartRefreshLayout 1.x: pull-down refresh only, with the members this app uses.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshInitializer;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import app.search.OnRefreshListener;
import state.RefreshState;

/**
 * Holds the content (its XML children) under a header. Pulling the content down while it is
 * scrolled to the top moves both down; let go past the header's height it refreshes: mState
 * becomes Refreshing, mLastOpenTime the time, the header stays open and mRefreshListener is told.
 * A finish task closes it. Load more is not offered; mEnableLoadMore is kept for the callers.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private static DefaultRefreshInitializer initializer;
    private static DefaultRefreshHeaderCreator headerCreator;

    /** Time in ms at which the current refresh opened. */
    public long mLastOpenTime;
    public RefreshState mState = RefreshState.None;
    /** Told when a refresh starts. */
    public OnRefreshListener mRefreshListener;
    /** Pull down to refresh is on. */
    public boolean mEnableRefresh = true;
    /** Load more is on (not offered by this stand-in). */
    public boolean mEnableLoadMore;

    private final RefreshHeader header;
    private final int touchSlop;
    private boolean noMoreData;
    private boolean dragging;
    private float downY;
    private int offset;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        if (initializer != null) {
            initializer.initialize(context, this);
        }
        header = headerCreator != null ? headerCreator.createRefreshHeader(context, this) : new ClassicsHeader(context);
        View headerView = header.getView();
        headerView.setVisibility(View.INVISIBLE);
        addView(headerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static void setDefaultRefreshInitializer(DefaultRefreshInitializer refreshInitializer) {
        initializer = refreshInitializer;
    }

    public static void setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator creator) {
        headerCreator = creator;
    }

    /** Marks that no more data can be loaded (load more only). */
    public void setNoMoreData(boolean noMoreData) {
        // Only stored here; the library also tells the footer, which this stub lacks.
        this.noMoreData = noMoreData;
    }

    @Override
    public boolean autoRefresh() {
        if (!mEnableRefresh || mState != RefreshState.None) {
            return false;
        }
        // Opens at once; the library animates the header open first, so there the listener is told
        // after a delay.
        startRefresh();
        return true;
    }

    /** Goes to the given state: the header follows it, None closes it and Refreshing holds it open. */
    public void moveTo(RefreshState state) {
        RefreshState old = mState;
        mState = state;
        if (state == RefreshState.None) {
            setOffset(0);
        } else if (state == RefreshState.Refreshing) {
            setOffset(threshold());
        }
        if (old != state) {
            header.onStateChanged(this, old, state);
        }
    }

    private void startRefresh() {
        mLastOpenTime = System.currentTimeMillis();
        moveTo(RefreshState.Refreshing);
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh(this);
        }
    }

    private int threshold() {
        int height = header.getView().getMeasuredHeight();
        return height > 0 ? height : (int) (60 * getResources().getDisplayMetrics().density);
    }

    private void setOffset(int value) {
        offset = value;
        View headerView = header.getView();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationY(child == headerView ? value - headerView.getMeasuredHeight() : value);
        }
        headerView.setVisibility(value > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean contentCanScrollUp() {
        View headerView = header.getView();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }

    private boolean startDrag(float y) {
        if (mEnableRefresh && mState == RefreshState.None && y - downY > touchSlop && !contentCanScrollUp()) {
            dragging = true;
            downY = y;
            moveTo(RefreshState.PullDownToRefresh);
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragging || startDrag(ev.getY());
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                return mEnableRefresh && mState == RefreshState.None;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDrag(ev.getY())) {
                    // Capped at twice the header height; the library's default cap is 2.5 times.
                    // Pulling 300px with a 60px header gives min(120, 150) = 120.
                    int limit = threshold() * 2;
                    setOffset((int) Math.min(limit, Math.max(0f, (ev.getY() - downY) / 2)));
                    moveTo(offset >= threshold() ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && mState == RefreshState.ReleaseToRefresh) {
                        startRefresh();
                    } else {
                        moveTo(RefreshState.None);
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
