// Stand-in for SmartRefreshLayout 1.x: pull-down refresh only, with the members (shrunk names included) this app uses.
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

import app.search.SearchListener;
import state.RefreshStatus;

/**
 * Holds the content (its XML children) under a header. Pulling the content down while it is
 * scrolled to the top moves both down; let go past the header's height it refreshes: x0 becomes
 * Refreshing, z0 the time, the header stays open and a0 is told. A finish task closes it. Load
 * more is not offered; C is kept for the callers.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private static DefaultRefreshInitializer initializer;
    private static DefaultRefreshHeaderCreator headerCreator;

    /** Time in ms at which the current refresh opened. */
    public long z0;
    public RefreshStatus x0 = RefreshStatus.None;
    /** Told when a refresh starts. */
    public SearchListener a0;
    /** Pull down to refresh is on. */
    public boolean T = true;
    /** Load more is on (not offered by this stand-in). */
    public boolean C;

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
    public void r(boolean noMoreData) {
        this.noMoreData = noMoreData;
    }

    @Override
    public boolean autoRefresh() {
        if (!T || x0 != RefreshStatus.None) {
            return false;
        }
        startRefresh();
        return true;
    }

    /** Goes to the given state: the header follows it, None closes it and Refreshing holds it open. */
    public void moveTo(RefreshStatus state) {
        RefreshStatus old = x0;
        x0 = state;
        if (state == RefreshStatus.None) {
            setOffset(0);
        } else if (state == RefreshStatus.Refreshing) {
            setOffset(threshold());
        }
        if (old != state) {
            header.onStateChanged(this, old, state);
        }
    }

    private void startRefresh() {
        z0 = System.currentTimeMillis();
        moveTo(RefreshStatus.Refreshing);
        if (a0 != null) {
            a0.onRefresh(this);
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
        if (T && x0 == RefreshStatus.None && y - downY > touchSlop && !contentCanScrollUp()) {
            dragging = true;
            downY = y;
            moveTo(RefreshStatus.PullDownToRefresh);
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
                return T && x0 == RefreshStatus.None;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDrag(ev.getY())) {
                    int limit = threshold() * 2;
                    setOffset((int) Math.min(limit, Math.max(0f, (ev.getY() - downY) / 2)));
                    moveTo(offset >= threshold() ? RefreshStatus.ReleaseToRefresh : RefreshStatus.PullDownToRefresh);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && x0 == RefreshStatus.ReleaseToRefresh) {
                        startRefresh();
                    } else {
                        moveTo(RefreshStatus.None);
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
