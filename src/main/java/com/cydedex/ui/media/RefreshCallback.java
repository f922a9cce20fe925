/*
 * Runs when a channel switch refreshes, and only while the fragment is active. It rebuilds the
 * options menu and resets the fragment to its initial status, reloading day data first for a
 * MediaPlaybackHost.
 */
package com.cydedex.ui.media;

import com.cydedex.ui.media.play.BasePlayFragment;

class RefreshCallback implements BasePlayFragment.OnRefreshCallback {
    final GridItemSelectListener selectListener;

    RefreshCallback(GridItemSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public void onRefresh() {
        if (this.selectListener.fragment.isActive()) {
            this.selectListener.fragment.setHasOptionsMenu(false);
            this.selectListener.fragment.setHasOptionsMenu(true);
            if (this.selectListener.fragment instanceof MediaPlaybackHost) {
                this.selectListener.fragment.loadDayData(true);
                this.selectListener.resetToInitial();
                return;
            }
            this.selectListener.resetToInitial();
        }
    }
}
