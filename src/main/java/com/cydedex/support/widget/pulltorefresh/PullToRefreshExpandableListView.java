/*
 * Supplies PullToRefreshBase with a plain ExpandableListView as its scrolling child and decides
 * when a pull may start by reusing the ListView edge checks, which apply here because
 * ExpandableListView is a ListView.
 */
package com.cydedex.support.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/** An ExpandableListView with pull-to-refresh at both ends (see PullToRefreshBase). */
public class PullToRefreshExpandableListView extends PullToRefreshBase<ExpandableListView> {

    public PullToRefreshExpandableListView(Context context) {
        super(context);
    }

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
        // The attributes are not passed on, so XML attributes configure only the outer
        // pull-to-refresh view and the inner list is built with defaults.
        return new ExpandableListView(context);
    }

    @Override
    protected boolean isReadyForPullStart() {
        return PullToRefreshListView.isAtStart(getRefreshableView());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return PullToRefreshListView.isAtEnd(getRefreshableView());
    }
}
