/*
 * Wraps a ListView for PullToRefreshBase, forwarding adapter and item-click setup to that inner
 * list, and allows a pull only when the list sits at one of its edges. The two static edge checks
 * are package-visible so the expandable variant can share them.
 */
package com.cydedex.support.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/** A ListView with pull-to-refresh at both ends (see PullToRefreshBase). */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new ListView(context);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    @Override
    protected boolean isReadyForPullStart() {
        return isAtStart(getRefreshableView());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return isAtEnd(getRefreshableView());
    }

    /**
     * An empty list counts as being at the start. Otherwise item 0 must be visible with its top
     * not above the top padding: with 8px padding, a first child at top 5 is partly scrolled away,
     * so the result is false.
     */
    static boolean isAtStart(ListView list) {
        if (list.getChildCount() == 0) {
            return true;
        }
        return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
    }

    static boolean isAtEnd(ListView list) {
        int count = list.getCount();
        // With no rows, or no laid-out children, the list is at both ends, so an empty list can be
        // pulled either way.
        if (list.getChildCount() == 0 || count == 0) {
            return true;
        }
        View last = list.getChildAt(list.getChildCount() - 1);
        // The last adapter item must be visible and end within the padded height. With height 800
        // and bottom padding 10, a last child ending at 795 gives false because 795 > 790.
        return list.getLastVisiblePosition() == count - 1 && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
    }
}
