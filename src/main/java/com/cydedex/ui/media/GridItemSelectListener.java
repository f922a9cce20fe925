/*
 * Handles a pick from the multi-channel grid. A new channel updates the fragment's channel index,
 * the controller, both timelines and the activity, selects today, hides the grid and asks the
 * fragment to switch. A refused switch falls back to the initial status. Picking the current
 * channel only hides the grid.
 */
package com.cydedex.ui.media;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.cydedex.ui.adapter.ChannelAdapter;
import com.cydedex.ui.media.callback.CameraViewCallback.PlayStatus;

class GridItemSelectListener implements ChannelAdapter.ChannelSelectListener {
    final CameraPlayBaseFragment fragment;

    GridItemSelectListener(CameraPlayBaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Turning the options menu off and then on changes its value twice, which makes the host
     * rebuild the menu.
     */
    final void resetToInitial() {
        this.fragment.setStatus(PlayStatus.STATUS_INITIAL);
        this.fragment.setHasOptionsMenu(false);
        this.fragment.setHasOptionsMenu(true);
    }

    @Override
    public void onChannelSelected(View itemView, int channelIndex) {
        if (this.fragment.channelIndex != channelIndex) {
            this.fragment.channelIndex = channelIndex;
            this.fragment.mViewContoller.setChannel(channelIndex);
            this.fragment.mPortTimeView.setRange(this.fragment);
            this.fragment.mLandTimeView.setRange(this.fragment);
            this.fragment.selectToday();
            this.fragment.onChannelChanged(this.fragment.channelIndex);
            FragmentActivity activity = this.fragment.getActivity();
            if (activity instanceof CameraPlayActivity) {
                ((CameraPlayActivity) activity).onChannelSelected(this.fragment.channelIndex);
            }
            this.fragment.mScrollGridViewMultiRow.setVisibility(8);
            // The callback keeps this listener to reach the fragment once the switch refreshes.
            if (!this.fragment.switchChannel(this.fragment.channelIndex, new RefreshCallback(this))) {
                resetToInitial();
            }
            return;
        }
        this.fragment.mScrollGridViewMultiRow.setVisibility(8);
    }
}
