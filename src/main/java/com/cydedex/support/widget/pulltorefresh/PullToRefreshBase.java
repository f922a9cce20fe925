/*
 * Stacks a header band, the scrolling view and a footer band vertically; both bands start at
 * height 0. onInterceptTouchEvent watches drags and claims one once it passes touch slop toward an
 * end that the mode allows and the view is ready at. onTouchEvent then sets that band's height to
 * half of any further travel. On release past the threshold the band is held open and the listener
 * is called; otherwise the band closes. While refreshing is set both methods step aside until
 * onRefreshComplete clears it.
 */
package com.cydedex.support.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A scrolling view (getRefreshableView) with pull-to-refresh at its ends. Dragging down when it
 * shows its first row, or up when it shows its last, opens a loading band; letting go past the
 * threshold keeps the band showing and calls onPullDownToRefresh or onPullUpToRefresh, until
 * onRefreshComplete closes it. Which ends react is set by setMode.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            // BOTH counts for either end.
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Resistance: the band opens by half the finger's travel. */
    private static final float FRICTION = 2f;

    private final T refreshableView;
    private final FrameLayout headerBand;
    private final FrameLayout footerBand;
    private final int touchSlop;
    private final int threshold;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;

    private float downY;
    /** 1 pulling the start, -1 pulling the end, 0 not pulling. */
    private int pulling = 0;
    private boolean refreshing = false;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 56 dp: at density 2 a band of 112 px, so 224 px of travel after the claim, is needed to
        // refresh.
        threshold = (int) (56 * context.getResources().getDisplayMetrics().density);
        headerBand = createBand(context);
        footerBand = createBand(context);
        refreshableView = createRefreshableView(context, attrs);
        addView(headerBand, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Weight 1 gives the scrolling view all space the bands leave, so opening a band shrinks
        // it.
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(footerBand, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    private static FrameLayout createBand(Context context) {
        FrameLayout band = new FrameLayout(context);
        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        int size = (int) (32 * context.getResources().getDisplayMetrics().density);
        // A 32 dp indeterminate spinner centred in the band.
        band.addView(progress, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        return band;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the view shows its first row at the top. */
    protected abstract boolean isReadyForPullStart();

    /** True when the view shows its last row at the bottom. */
    protected abstract boolean isReadyForPullEnd();

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @SuppressWarnings("unchecked")
    public void setOnRefreshListener(OnRefreshListener2 listener) {
        this.listener = listener;
    }

    /** Closes the loading band after a refresh. */
    public void onRefreshComplete() {
        // Also closes the band after a short release or a cancel.
        refreshing = false;
        pulling = 0;
        setBandHeight(headerBand, 0);
        setBandHeight(footerBand, 0);
    }

    private static void setBandHeight(View band, int height) {
        LayoutParams lp = (LayoutParams) band.getLayoutParams();
        // Layout params change only for a new height, avoiding a layout pass when a move repeats
        // the same height.
        if (lp.height != height) {
            lp.height = height;
            band.setLayoutParams(lp);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing or disabled nothing is intercepted, so the child scrolls normally.
        if (refreshing || mode == Mode.DISABLED) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // The start end is checked first: a downward drag past slop while the first row
                // shows.
                if (dy > touchSlop && mode.allowsStart() && isReadyForPullStart()) {
                    pulling = 1;
                    // Resetting downY makes the band grow from the point of claim, not from
                    // touch-down.
                    downY = ev.getY();
                    return true;
                }
                if (dy < -touchSlop && mode.allowsEnd() && isReadyForPullEnd()) {
                    pulling = -1;
                    downY = ev.getY();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a claimed pull, or while refreshing, events get the default handling.
        if (pulling == 0 || refreshing) {
            return super.onTouchEvent(event);
        }
        float dy = event.getY() - downY;
        // The sign of pulling makes either pull positive: an end pull of dy −300 gives 150 px, and
        // dragging back past the start gives 0.
        int height = (int) Math.max(0, pulling * dy / FRICTION);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                setBandHeight(pulling == 1 ? headerBand : footerBand, height);
                return true;
            case MotionEvent.ACTION_UP:
                // Without a listener a release always closes the band.
                if (height >= threshold && listener != null) {
                    refreshing = true;
                    // The band stays at threshold height while the refresh runs.
                    setBandHeight(pulling == 1 ? headerBand : footerBand, threshold);
                    if (pulling == 1) {
                        listener.onPullDownToRefresh(this);
                    } else {
                        listener.onPullUpToRefresh(this);
                    }
                } else {
                    // A release short of the threshold closes the band.
                    onRefreshComplete();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                onRefreshComplete();
                return true;
        }
        return true;
    }
}
