/*
 * A single callback, onRefresh, with no arguments and no result, for code that is told to refresh.
 */
package com.cydedex.support.refresh;

public interface OnRefreshListener {
    void onRefresh();
}
