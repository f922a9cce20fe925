/*
 * Routes every touch on the RecyclerView through handle, which both the intercept and the touch
 * callbacks call. DOWN records the start point and the row under the finger. MOVE decides once,
 * after passing the touch slop, whether the gesture is a horizontal swipe, then makes the row's
 * foreground follow the finger. UP settles a swipe, treats a tap as closing an open row or
 * choosing one of its options, or reports a row click. At most one row is open at a time, tracked
 * by openForeground and openPosition. Swiping another row, tapping, or starting to scroll the list
 * closes it.
 */
package com.cydedex.support.widget.recycle;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipe-to-reveal rows for a RecyclerView. A row's foreground view slides left over its background
 * to show the option views (e.g. delete); a slide past half of them leaves the row open, less
 * closes it. A tap on an open row's option reports it; a tap elsewhere closes the open row. A tap
 * on a closed row reports the row. With isFoot(true) the last row (a footer) neither slides nor
 * reports.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    public interface OnRowClickListener {
        /**
         * Called with the adapter position of a tapped row, only when no row is open.
         */
        void onRowClicked(int position);

        void onIndependentViewClicked(int independentViewID, int position);
    }

    public interface OnSwipeOptionsClickListener {
        void onSwipeOptionClicked(int viewID, int position);
    }

    /**
     * Duration of every slide animation: opening, closing and restoring after a cancel.
     */
    private static final long ANIMATION_MS = 150;

    private final RecyclerView recyclerView;
    /**
     * Pixels a finger must travel before a touch counts as a drag rather than a tap.
     */
    private final int touchSlop;
    private boolean hasFoot = false;
    private OnRowClickListener rowClickListener;
    private OnSwipeOptionsClickListener optionsListener;
    private final List<Integer> optionViewIds = new ArrayList<>();
    private int foregroundId = View.NO_ID;
    private int backgroundId = View.NO_ID;

    /**
     * Per-gesture state, reset or recomputed on every ACTION_DOWN.
     */
    private float downX;
    private float downY;
    private boolean swiping;
    private boolean moved;
    private View touchedRow;
    private View touchedForeground;
    private int touchedPosition = RecyclerView.NO_POSITION;
    private float startTranslation;

    /**
     * Open-row state outlives single gestures and is cleared only by closeOpenRow or by closing
     * that same row with a swipe.
     */
    private View openForeground;
    private int openPosition = RecyclerView.NO_POSITION;

    public RecyclerTouchListener(Activity activity, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Closing on DRAGGING keeps an open row from scrolling away with its options
                    // showing.
                    closeOpenRow();
                }
            }
        });
    }

    public void isFoot(boolean hasFoot) {
        this.hasFoot = hasFoot;
    }

    public RecyclerTouchListener setClickable(OnRowClickListener listener) {
        rowClickListener = listener;
        return this;
    }

    /**
     * Replaces any earlier ids. The order decides which option optionAt checks first.
     */
    public RecyclerTouchListener setSwipeOptionViews(Integer... viewIds) {
        optionViewIds.clear();
        for (Integer id : viewIds) {
            optionViewIds.add(id);
        }
        return this;
    }

    /**
     * Swiping requires the options listener to be non-null, so a row never slides until this has
     * been called with one.
     */
    public RecyclerTouchListener setSwipeable(int foregroundId, int backgroundId, OnSwipeOptionsClickListener listener) {
        this.foregroundId = foregroundId;
        this.backgroundId = backgroundId;
        optionsListener = listener;
        return this;
    }

    private boolean isFooter(int position) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // With no adapter, or isFoot(false), no row counts as a footer.
        return hasFoot && adapter != null && position == adapter.getItemCount() - 1;
    }

    /** How far the foreground slides: the width of the option views, else of the background. */
    private int revealWidth(View row) {
        // For example, visible options 80 and 60 pixels wide give 140. With none visible, the
        // background width is used. With no background either, 0 means the row cannot slide.
        int width = 0;
        for (int id : optionViewIds) {
            View option = row.findViewById(id);
            if (option != null && option.getVisibility() == View.VISIBLE) {
                width += option.getWidth();
            }
        }
        if (width == 0 && row.findViewById(backgroundId) != null) {
            width = row.findViewById(backgroundId).getWidth();
        }
        return width;
    }

    private void closeOpenRow() {
        if (openForeground != null) {
            // The state is cleared at once, without waiting for the animation to finish.
            openForeground.animate().translationX(0).setDuration(ANIMATION_MS).start();
        }
        openForeground = null;
        openPosition = RecyclerView.NO_POSITION;
    }

    /** The option view of the touched row under the point, or null. */
    private View optionAt(View row, float x, float y) {
        // The event point is relative to the RecyclerView, so the list's window offset is added to
        // compare it with the option's global visible rectangle.
        Rect rect = new Rect();
        for (int id : optionViewIds) {
            View option = row.findViewById(id);
            if (option != null && option.getVisibility() == View.VISIBLE) {
                option.getGlobalVisibleRect(rect);
                int[] origin = new int[2];
                recyclerView.getLocationInWindow(origin);
                if (rect.contains((int) x + origin[0], (int) y + origin[1])) {
                    return option;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Returning true here takes the rest of the gesture away from the list's children and
        // sends it to onTouchEvent.
        return handle(e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        handle(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private boolean handle(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = e.getX();
                downY = e.getY();
                swiping = false;
                moved = false;
                // Null when the touch lands between rows or below the last one.
                touchedRow = recyclerView.findChildViewUnder(e.getX(), e.getY());
                touchedPosition = touchedRow == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(touchedRow);
                // Footer rows and rows lacking the foreground id get no foreground, so they can
                // never start a swipe.
                touchedForeground = touchedRow == null || isFooter(touchedPosition) ? null : touchedRow.findViewById(foregroundId);
                // Lets a swipe on an open row continue from where it rests. For example, a row
                // open at -140 dragged 50 right sits at -90.
                startTranslation = touchedForeground == null ? 0 : touchedForeground.getTranslationX();
                // DOWN is never intercepted, so the RecyclerView still receives it and can scroll
                // normally.
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = e.getX() - downX;
                float dy = e.getY() - downY;
                // The decision is made once per gesture. A mostly vertical first movement leaves
                // swiping false until the next DOWN.
                if (!moved && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    moved = true;
                    if (touchedForeground != null && optionsListener != null && Math.abs(dx) > Math.abs(dy)) {
                        swiping = true;
                        if (openPosition != touchedPosition) {
                            closeOpenRow();
                        }
                        // Stops ancestors such as a pull-to-refresh container from taking over the
                        // horizontal drag.
                        recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (swiping) {
                    int reveal = revealWidth(touchedRow);
                    // The offset is clamped between -reveal and 0, so the row only slides left.
                    // With reveal 140 and start 0, dx -200 gives -140 and dx +30 gives 0.
                    float translation = Math.max(-reveal, Math.min(0, startTranslation + dx));
                    touchedForeground.setTranslationX(translation);
                }
                return swiping;
            }
            case MotionEvent.ACTION_UP: {
                if (swiping) {
                    int reveal = revealWidth(touchedRow);
                    // The row is kept open past half the reveal width. With reveal 140, a
                    // translation of -80 is below -70 and opens; -60 closes.
                    if (touchedForeground.getTranslationX() < -reveal / 2f) {
                        touchedForeground.animate().translationX(-reveal).setDuration(ANIMATION_MS).start();
                        openForeground = touchedForeground;
                        openPosition = touchedPosition;
                    } else {
                        touchedForeground.animate().translationX(0).setDuration(ANIMATION_MS).start();
                        // The open-row state is cleared only if the row swiped shut was the open
                        // one.
                        if (openPosition == touchedPosition) {
                            openForeground = null;
                            openPosition = RecyclerView.NO_POSITION;
                        }
                    }
                    swiping = false;
                    return true;
                }
                // A drag that did not become a swipe, such as a scroll, or a touch outside any
                // row, reports nothing.
                if (moved || touchedRow == null || touchedPosition == RecyclerView.NO_POSITION) {
                    return false;
                }
                if (openPosition != RecyclerView.NO_POSITION) {
                    // An option counts only when the tap is on the open row itself. A tap anywhere
                    // else just closes that row.
                    View option = openPosition == touchedPosition ? optionAt(touchedRow, e.getX(), e.getY()) : null;
                    // Saved before closeOpenRow resets openPosition to NO_POSITION.
                    int position = openPosition;
                    closeOpenRow();
                    if (option != null && optionsListener != null) {
                        optionsListener.onSwipeOptionClicked(option.getId(), position);
                    }
                    // The tap is consumed, so closing a row never also reports a row click.
                    return true;
                }
                if (rowClickListener != null && !isFooter(touchedPosition)) {
                    rowClickListener.onRowClicked(touchedPosition);
                }
                return false;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (swiping) {
                    // On cancel the row returns to the offset it had at DOWN. The open-row state
                    // is left as it was.
                    touchedForeground.animate().translationX(startTranslation).setDuration(ANIMATION_MS).start();
                }
                swiping = false;
                return false;
            }
        }
        return false;
    }
}
